/*
 * Broadcasts a media-scan request so that a saved picture file shows up in the device gallery.
 */
package ru.vl.chat.map.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class MediaGalleryUtil {

    private MediaGalleryUtil() {
    }

    /**
     * Asks the media scanner to add the picture to the gallery.
     */
    public static void addPicturetoGalley(final Context context, final String filePath) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(intent);
    }
}
