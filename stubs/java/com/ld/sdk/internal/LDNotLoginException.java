// Stand-in for the Leidian (LD) game SDK: a call that needs a signed-in LD user was made without one.
package com.ld.sdk.internal;

public class LDNotLoginException extends LDException {
    public LDNotLoginException() {
        super("not logged in");
    }
}
