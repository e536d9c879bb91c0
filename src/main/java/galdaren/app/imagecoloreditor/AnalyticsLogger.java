/*
 * Sends a named analytics event with an empty parameter bundle, printing instead of rethrowing any
 * exception.
 */
package galdaren.app.imagecoloreditor;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String name){
        Bundle bundle = new Bundle();
        try{
            firebaseAnalytics.logEvent(name,bundle);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
