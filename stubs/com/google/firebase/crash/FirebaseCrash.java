// Stand-in for Firebase Crash reporting (not served here): reports are written to the log only.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
