// Stands in for Google Play services' push registration (com.google.android.gms.gcm.GoogleCloudMessaging): a token from the device id, no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * The same device id and sender ids give the same token each call; the real register gets its
     * token from Google's servers over the network.
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder source = new StringBuilder(String.valueOf(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        for (String senderId : senderIds) {
            source.append(':').append(senderId);
        }
        try {
            StringBuilder token = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"))) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
