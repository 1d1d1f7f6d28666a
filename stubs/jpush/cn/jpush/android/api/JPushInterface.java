/*
 * Stand-in for the JPush push SDK, which no registry here serves. It holds only what the app
 * calls: init makes a registration id that stays the same for the app's life, and nothing is
 * pushed or sent anywhere.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.api.EXTRA_REGISTRATION_ID";

    private static String registrationId = "";

    public static synchronized void init(Context context) {
        if (registrationId.isEmpty()) {
            registrationId = String.format("%016x", new SecureRandom().nextLong());
        }
    }

    public static void onResume(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }
}
