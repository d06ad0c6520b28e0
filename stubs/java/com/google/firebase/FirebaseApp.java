// Stand-in for Firebase's FirebaseApp (firebase-common). The SDK only looks this class up by name
// to see whether Firebase is packaged.
package com.google.firebase;

public final class FirebaseApp {
    private FirebaseApp() {
    }
}
