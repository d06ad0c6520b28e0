/*
 * Empty implementation of the pay model contract; it adds no state or behaviour.
 */
package com.lorlenix.sdk.user.order.local;

public class PayModelImpl implements LocalPayContract.PayModel {
}
