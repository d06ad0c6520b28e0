// Stand-in for the Leidian (LD) game SDK: the answer to an asynchronous call; exception is null on success.
package com.ld.sdk.internal;

public interface LDCallback<T> {
    void done(T result, LDException exception);
}
