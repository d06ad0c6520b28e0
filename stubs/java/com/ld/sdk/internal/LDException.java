// Stand-in for the Leidian (LD) game SDK: an error of an SDK call.
package com.ld.sdk.internal;

public class LDException extends Exception {
    public LDException(String message) {
        super(message);
    }
}
