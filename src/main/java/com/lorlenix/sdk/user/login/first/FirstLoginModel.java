/*
 * An empty model with no state or behaviour.
 */
package com.lorlenix.sdk.user.login.first;

/**
 * Declares nothing; it only fills the LoginModel type for the presenter.
 */
public class FirstLoginModel implements LoginContract.LoginModel {

    public FirstLoginModel(){

    }

}
