/*
 * Uploads a chat message's photo in three hops. On the image thread it shrinks the photo to fit
 * 1280x1280 and posts it to SettingsManager.uploadUrl(). On the single background worker it stores
 * the returned address in the message row. On the main thread it resends the message, or marks it
 * failed and reports the chat change. rescaleImageToSize and post both block, which is why upload
 * runs them off the main thread.
 */
package ru.vl.chat.com.xabber.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.MessageTable;

/**
 * Sends the photo of a message: rescales it, posts it to the photo host, stores the address the
 * host answers and then sends the message. A failed upload marks the message as an error.
 */
public class UploadChatImage {
    private static final String TAG = UploadChatImage.class.getName();

    /**
     * Writes a JPEG that fits maxWidth x maxHeight, keeping the aspect ratio (never enlarged), to the
     * app's pictures folder and returns its path; null when the file is no image.
     */
    public static String rescaleImageToSize(String fileName, int maxWidth, int maxHeight) throws IOException {
        // decodeFile returns null for a file it cannot decode, which becomes the null result.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if (bitmap == null) {
            return null;
        }
        // Uses the smaller of the two ratios and never more than 1. For example, 4000x3000 in
        // 1280x1280 uses min(0.32, 0.427) = 0.32 and gives 1280x960, while 800x600 stays at
        // 800x600.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // The max(1, ...) keeps a thin image from rounding to zero: 10000x3 at 0.128 gives a
        // height of 0.384, which becomes 1.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(Application.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "scaled_" + new File(fileName).getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            // Quality 85; the finally clause closes the file even when compress throws.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Posts the file as the request body; returns the "url" of the JSON answer.
     */
    static String post(String fileName) throws Exception {
        // The address is read on every call, so a changed setting applies to the next upload.
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsManager.uploadUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "image/jpeg");
        // copy closes both the file and the request stream, which ends the request body.
        copy(new FileInputStream(fileName), connection.getOutputStream());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // An HTTP error status makes getInputStream throw; upload catches that and treats it as a
        // failed upload.
        copy(connection.getInputStream(), answer);
        // A reply without a "url" field throws a JSONException.
        return new JSONObject(answer.toString("UTF-8")).getString("url");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies 8192-byte chunks until read returns -1 at the end of input.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void upload(final MessageItem messageItem) {
        Application.getInstance().runImageLoadingInBackground(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    // When the file cannot be decoded, the original file is posted instead.
                    String scaled = rescaleImageToSize(messageItem.getPhotoPath(), 1280, 1280);
                    url = post(scaled == null ? messageItem.getPhotoPath() : scaled);
                } catch (Exception e) {
                    Log.e(TAG, "upload failed", e);
                }
                // Null after any failure in rescaling or posting; it decides every later branch.
                final String photoUrl = url;
                // After the message's own row is written (same worker), so the address is stored in it.
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The row is updated only when an address came back.
                        if (photoUrl != null) {
                            messageItem.setPhotoUrl(photoUrl);
                            MessageTable.getInstance().updatePhotoUrl(messageItem);
                        }
                        // MessageManager is called on the main thread in both outcomes.
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (photoUrl != null) {
                                    // The message now holds the photo address and is sent again.
                                    MessageManager.getInstance().resendMessage(messageItem);
                                } else {
                                    messageItem.markAsError();
                                    // Reports the change for the message's account and user, so
                                    // the chat can show the error state.
                                    MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(),
                                            messageItem.getChat().getUser(), false);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
