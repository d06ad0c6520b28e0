// Stand-in for the Leidian (LD) game SDK: the class the channel looks up by name to see whether the SDK
// is packaged.
package com.ld.sdk;

public final class LDSdk {
    private LDSdk() {
    }
}
