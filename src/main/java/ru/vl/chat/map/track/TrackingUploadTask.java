/*
 * Uploads a collected track to the tracking server on a background thread. The caller passes the
 * list with setTrack before execute. doInBackground then checks connectivity, turns the list into
 * JSON through TrackPointsJsonConverter, and hands it to the TrackingUploader built in the
 * constructor. The list is cleared in place only when the upload reports success, so skipped or
 * failed runs leave the points for a later task to send.
 */
package ru.vl.chat.map.track;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.vl.chat.Application;

public class TrackingUploadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = TrackingUploadTask.class.getName();
    private final static String TARGET_ENDPOINT_URL = "https://map.example/json/mobile/tracking";

    private final Context context;
    /**
     * Sent as its decimal string, so 42 reaches the converter as "42" and appears in the JSON as
     * "b42".
     */
    private final int udid;

    private TrackingUploader uploader;
    private List<TrackPoint> track;

    public TrackingUploadTask(@NotNull final Context context, @NotNull final int udid) {

        this.context = context;
        this.udid = udid;

        try {
            final URI endpointUri = new URI(TARGET_ENDPOINT_URL);
            uploader = new TrackingUploader(endpointUri);
        } catch (URISyntaxException e) {
            // If this happens, uploader stays null and uploadJSONString returns false, so the
            // track is kept.
            Log.e(TAG, "Broken tracking uri, upload failed", e);
        }
    }

    /**
     * Stores the caller's list itself, and the task later clears this same list.
     */
    public void setTrack(@NotNull final List<TrackPoint> track) {

        this.track = track;
    }

    @Override
    protected Void doInBackground(final Void... params) {

        postTrackPoints();
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {

        super.onPostExecute(result);
    }

    private void postTrackPoints() {

        if (Application.isInDevMode) {
            Log.i(TAG, "Tracking points posting start");
        }

        if (!TrackingUploader.isReady(context)) {
            if (Application.isInDevMode) {
                Log.i(TAG, "Tracking uploader is not ready");
            }
            return;
        }

        if (track != null && !track.isEmpty()) {

            final String jsonString = TrackPointsJsonConverter
                    .convertToJSONString(Integer.toString(udid), track);

            if (jsonString == null || jsonString.length() < 1) {

                if (Application.isInDevMode) {
                    Log.i(TAG, "Converting tracking points to JSON failed");
                }
                return;
            }

            try {
                if (uploadJSONString(jsonString)) {

                    // Locks on the list object, so it only excludes code that synchronizes on the
                    // same list while it is being cleared.
                    synchronized (track) {
                        track.clear();
                    }
                }
            } catch (Exception e) {
                // Any exception here leaves the list untouched, so its points are still there for
                // the next run.
                Log.e(TAG, "Uploading failed", e);
            }
        } else {
            if (Application.isInDevMode) {
                Log.i(TAG, "No tracking points to send");
            }
        }
    }

    private synchronized boolean uploadJSONString(final String json) {

        if (!TrackingUploader.isReady(context)) {
            if (Application.isInDevMode) {
                Log.i(TAG, "Tracking uploader is not ready");
            }
            return false;
        }

        if (Application.isInDevMode) {
            Log.i(TAG, "Start uploading tracking points...");
        }

        boolean isUploaded = false;
        if (uploader != null) {
            isUploaded = uploader.upload(json);
        }

        return isUploaded;
    }
}
