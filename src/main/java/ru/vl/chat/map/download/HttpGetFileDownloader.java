/*
 * Downloads a URL synchronously with Apache HttpClient into a temp file beside the destination,
 * then renames it into place and returns the destination file. Only a 200 answer is accepted, and
 * the reported length is checked against free space before any byte is written. There is no resume
 * or progress reporting, and each call overwrites the same temp file.
 */
package ru.vl.chat.map.download;

import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetFileDownloader implements FileDownloader {
    private final HttpClient httpClient = new DefaultHttpClient();

    @Override
    public File download(URL url, String destinationFileName) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            prepareDestinationDirectory(destinationFileName);
            File tmpFile = new File(destinationFileName + ".tmp");

            HttpResponse httpResponse = httpClient.execute(new HttpGet(url.toString()));
            // Any other status, 206 included, throws before the body is read.
            if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected response code: " + httpResponse.getStatusLine().getStatusCode());
            }

            // A negative length means unknown, and then the space check below cannot fail, since
            // free space is never negative.
            final long totalSize = httpResponse.getEntity().getContentLength();
            checkAvailableSpace(totalSize, tmpFile);

            inputStream = httpResponse.getEntity().getContent();
            outputStream = new FileOutputStream(tmpFile);

            flow(inputStream, outputStream);

            if (!tmpFile.renameTo(new File(destinationFileName))) {
                throw new IOException("Destination file writing failed");
            }
        } finally {
            // Both streams are closed whether the download succeeded or threw.
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }

        return new File(destinationFileName);
    }

    private void prepareDestinationDirectory(String destinationFileName) throws IOException {
        File destinationDirectory = new File(destinationFileName).getParentFile();
        if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
            throw new IOException("Directory creation failed");
        }
    }

    private void flow(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bufferLength;

        // Ends when read returns -1 at end of stream.
        while ((bufferLength = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bufferLength);
        }

        outputStream.flush();
    }

    private void checkAvailableSpace(long totalSize, File file) throws IOException {
        StatFs stat = new StatFs(file.getParent());
        // getAvailableBlocks and getBlockSize return int, so the product is taken in double to
        // avoid int overflow on large volumes.
        if ((double) stat.getAvailableBlocks() * stat.getBlockSize() < totalSize) {
            throw new IOException("Not enough space");
        }
    }

}
