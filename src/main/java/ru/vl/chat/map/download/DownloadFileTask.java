/*
 * Downloads one URL into a file in the background. When allowed, it resumes from a partial temp
 * file. It reports progress to a tracker that can be detached and reattached. The worker writes
 * into a temp file named from the destination and the URL, then renames that file onto the
 * destination. The UI-thread callbacks store the last progress and the result, so a newly attached
 * tracker is replayed both. Intermediate progress is throttled to one update per half second, and
 * for a compressed response it is scaled to compressed units. Failures are logged and become a
 * false result instead of an exception.
 */
package ru.vl.chat.map.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.Nullable;

import ru.vl.chat.R;
import ru.vl.chat.map.util.IoUtil;
import ru.vl.chat.map.util.StringUtil;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = DownloadFileTask.class.getName();

    public String getDestinationFileName() {
        return destinationFileName;
    }

    public interface ProgressTracker {
        void onStart();

        void onProgress(int complete, int total);

        void onComplete();
    }

    /**
     * Minimum gap between intermediate progress updates; the first update and the final one are
     * sent regardless of it.
     */
    private static final int PROGRESS_PUBLISHING_PERIOD = 500; // milliseconds

    private final URL sourceUrl;
    private final String destinationFileName;
    private final File tmpFile;
    private final String taskTitle;
    private final boolean isContinuable;

    /**
     * Last progress received on the UI thread, kept so setProgressTracker can replay it to a
     * tracker attached later.
     */
    private int progressComplete = 0;
    private int progressTotal = 0;
    private ProgressTracker progressTracker;
    /**
     * Null until onPostExecute runs; once set, attaching a tracker fires onComplete at once.
     */
    private Boolean result = null;

    private Handler msgHandler;

    /**
     * Creates the destination's parent directory up front, so a directory that cannot be made
     * throws here instead of inside the background work; a malformed URL also throws, as
     * MalformedURLException is an IOException.
     */
    public DownloadFileTask(String sourceUrl, String destinationFileName, String taskTitle, boolean isContinuable, Handler msgHandler) throws IOException {
        prepareDestinationDirectory(destinationFileName);
        this.sourceUrl = new URL(sourceUrl);
        this.destinationFileName = destinationFileName;
        this.isContinuable = isContinuable;
        // The temp name combines the destination with StringUtil.md5 of the URL, so a resume picks
        // up bytes left by an earlier task with the same URL and destination.
        this.tmpFile = new File(destinationFileName + "." + StringUtil.md5(sourceUrl) + ".tmp");
        this.taskTitle = taskTitle;
        this.msgHandler = msgHandler;
    }

    private void prepareDestinationDirectory(String destinationFileName) throws IOException {
        File destinationDirectory = new File(destinationFileName).getParentFile();
        if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
            throw new IOException("Directory creation failed");
        }
    }

    /**
     * Replays the stored progress to the new tracker and, if the task already finished, its
     * completion too, so a tracker reattached after the work ended still gets onComplete. Passing
     * null detaches it without further calls.
     */
    public void setProgressTracker(@Nullable ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
        trackProgress();
        if ((this.progressTracker != null) && (this.result != null)) {
            this.progressTracker.onComplete();
        }
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    /**
     * AsyncTask runs this instead of onPostExecute after a cancel, so no tracker hears onComplete;
     * the tracker is dropped and a non-continuable temp file is deleted.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        cleanup();
        progressTracker = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressTracker != null) {
            progressTracker.onStart();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Values arrive from publishProgress as the pair complete, total.
        progressComplete = values[0];
        progressTotal = values[1];

        trackProgress();
    }

    private void trackProgress() {
        // Skips updates with an unknown or zero total, which also keeps
        // DownloadTaskManager.onProgress from rejecting them.
        if ((progressTracker != null) && (progressComplete >= 0) && (progressTotal > 0)) {
            progressTracker.onProgress(progressComplete, progressTotal);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Stored before notifying, so a tracker attached after this point still gets onComplete;
        // the current tracker is then dropped.
        this.result = result;

        if (progressTracker != null) {
            progressTracker.onComplete();
        }

        progressTracker = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int currentSize = 0;
        int totalSize = 0;
        int originalContentSize = 0;
        Boolean taskResult;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // A leftover temp file counts as downloaded bytes only for continuable tasks;
            // otherwise currentSize stays 0 and the file is overwritten below.
            if (tmpFile.exists() && isContinuable) {
                currentSize = (int) tmpFile.length();
            }

            URLConnection urlConnection = sourceUrl.openConnection();

            if (currentSize > 0) {
                // Asks only for the missing tail. For example, 1000 bytes on disk sends
                // "bytes=1000-". The tail is asked for unencoded, since a compressed tail cannot
                // be joined to the bytes on disk.
                urlConnection.addRequestProperty("Range", "bytes=" + currentSize + "-");
                urlConnection.addRequestProperty("Accept-Encoding", "identity");
            }

            urlConnection.connect();

            // Only a 206 answer holds the tail alone; any other answer is the whole body, so the
            // download starts over.
            if (currentSize > 0 && !(urlConnection instanceof HttpURLConnection
                    && ((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                currentSize = 0;
            }

            // For a 206 answer this is the tail length, so the sum is the full size: 1000 bytes on
            // disk plus a 4000-byte tail gives 5000. getContentLength gives -1 when the length is
            // unknown.
            int contentSize = urlConnection.getContentLength();
            totalSize = currentSize + contentSize;
            originalContentSize = totalSize;

            inputStream = urlConnection.getInputStream();
            // A GZIPInputStream means the body arrives compressed, so contentSize is the
            // compressed length. A second request with identity encoding reads the uncompressed
            // length, for the space check and the progress ratio, then disconnects without reading
            // the body.
            if (inputStream instanceof GZIPInputStream) {
                // Compressed stream: restart from zero and ask for the uncompressed size separately
                currentSize = 0;
                totalSize = contentSize;

                urlConnection = sourceUrl.openConnection();
                urlConnection.addRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();
                originalContentSize = urlConnection.getContentLength();
                if (urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }

            // Throws before the temp file is opened for writing, and the catch below turns that
            // into a false result.
            checkAvailableSpace(originalContentSize);
            // Appends only when resuming. A full-body answer and the gzip branch reset currentSize,
            // so in those cases the temp file is overwritten.
            outputStream = new FileOutputStream(tmpFile, currentSize > 0);

            flow(inputStream, outputStream, currentSize, totalSize, originalContentSize);

            // flow returns early on cancel, so a partial file must not be renamed onto the
            // destination.
            if (isCancelled()) {
                cleanup();
                taskResult = false;
            } else if (tmpFile.renameTo(new File(destinationFileName))) {
                taskResult = true;
            } else {
                throw new IOException("Destination file writing failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Downloading failed", e);
            // A continuable task keeps its temp file here, so a later run can resume from it.
            cleanup();
            taskResult = false;
        } finally {
            // Closed in finally on every path, output first, and close errors are only logged so
            // they cannot change the result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return taskResult;
    }

    /**
     * Deletes the temp file only for non-continuable tasks; continuable ones keep partial bytes
     * for a later Range request.
     */
    private void cleanup() {
        if (tmpFile.exists() && !isContinuable) {
            IoUtil.deleteQuietly(tmpFile);
        }
    }

    /**
     * currentSize starts at the bytes already on disk, so progress counts from the resume point,
     * not from zero.
     */
    private void flow(InputStream inputStream, OutputStream outputStream, int currentSize, int totalSize, int originalContentSize) throws IOException {
        publishProgress(currentSize, totalSize);

        long lastPublishingTime = System.currentTimeMillis();

        int sizeOfReading;
        byte[] buffer = new byte[1024];
        int ratio = 1;
        // Scales uncompressed bytes written to compressed units. For example, an original of 10 MB
        // over a total of 2 MB gives ratio 5, so 5 MB written reports 1 MB of 2. This is integer
        // division; a smaller or unknown (-1) original keeps ratio 1.
        if (originalContentSize != totalSize) {
            ratio = Math.max(1, originalContentSize / totalSize);
        }
        // Ends when read returns -1 at end of stream.
        while ((sizeOfReading = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, sizeOfReading);
            currentSize += sizeOfReading;

            // Cancel is polled once per buffer, since the task can be cancelled without
            // interrupting this thread; returning here skips the final update.
            if (isCancelled()) {
                return;
            }

            if ((System.currentTimeMillis() - lastPublishingTime) > PROGRESS_PUBLISHING_PERIOD) {
                publishProgress(currentSize / ratio, totalSize);
                lastPublishingTime = System.currentTimeMillis();
            }
        }

        publishProgress(currentSize / ratio, totalSize);
    }

    private void checkAvailableSpace(int originalContentSize) throws IOException {
        // Compares against originalContentSize, which in the gzip case is the uncompressed length,
        // since that is what lands on disk.
        if (IoUtil.calcAvailableSpace(tmpFile.getParentFile()) < originalContentSize) {
            if (msgHandler != null)
            {
                // Warns the UI through the handler before failing; the message carries the string
                // resource id as its object.
                Message msg = msgHandler.obtainMessage(2, R.string.no_external_card_space_warning);
                msgHandler.sendMessage(msg);
            }
            throw new IOException("Not enough space");
        }
    }

}
