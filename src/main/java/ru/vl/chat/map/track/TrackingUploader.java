/*
 * Sends a JSON string to a fixed endpoint as an HTTP form POST and reports whether the server
 * answered 200. isReady is a static connectivity check that callers run first. upload wraps the
 * JSON in a form field and delegates to post, which executes the request on the instance's own
 * HttpClient. Encoding, protocol and I/O failures and non-200 statuses are logged and reported as
 * false rather than thrown.
 */
package ru.vl.chat.map.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class TrackingUploader {

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    public static boolean isReady(final Context context) {

        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connManager.getActiveNetworkInfo();
        return (network != null && network.isConnected() && network.isAvailable());
    }

    private static final String TAG = TrackingUploader.class.getName();

    private final URI endpointUri;

    private final HttpClient httpClient = new DefaultHttpClient();

    public TrackingUploader(final URI endpointUri) {

        this.endpointUri = endpointUri;
        // Socket read timeout in milliseconds: 600000 ms is 10 minutes of waiting for response
        // data.
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 600000); // 10 minutes
    }

    public boolean upload(final String json) {

        final boolean isSucceed;

        try {
            final List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // The JSON becomes the value of one form field named json, URL-encoded in the request
            // body.
            params.add(new BasicNameValuePair("json", json));
            final HttpEntity httpEntity = new UrlEncodedFormEntity(params);

            isSucceed = post(httpEntity);
        } catch (Exception e) {
            Log.e(TAG, null, e);
            return false;
        }

        return isSucceed;
    }

    private boolean post(final HttpEntity httpEntity) {

        boolean isSucceed = false;

        final HttpPost postRequest = new HttpPost(endpointUri);
        postRequest.addHeader("content-type", "application/x-www-form-urlencoded");
        postRequest.setEntity(httpEntity);

        HttpResponse response = null;
        try {
            response = httpClient.execute(postRequest);
            final int statusCode = response.getStatusLine().getStatusCode();

            // Only exactly 200 counts as success. Other codes, such as 201 or 204, are logged with
            // their body and return false.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Unexpected response: " + String.valueOf(response.getStatusLine()));
                Log.i(TAG, "Unexpected response said: " + EntityUtils.toString(response.getEntity()));
            } else {
                isSucceed = true;
            }
        } catch (final ClientProtocolException e1) {
            Log.e(TAG, "File posting failed", e1);
        } catch (final IOException e2) {
            Log.e(TAG, "File posting failed", e2);
        } finally {
            // Consuming the entity releases the connection back to the client, so the next request
            // on the same HttpClient can run.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    Log.e(TAG, null, e);
                }
            }
        }

        return isSucceed;
    }
}
