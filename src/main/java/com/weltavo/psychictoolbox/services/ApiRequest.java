/*
 * Fetches text replies from the cards API on background threads and passes them to a caller's
 * Handler. getInstance keeps one object per key in a static map. The map-based getContent turns
 * its parameters into a query string, and the string-based one appends that to the API address,
 * runs an HTTPS GET, reads the body and sends a Message whose Bundle holds the body under the
 * caller's key. On failure the message is still sent, but without that entry.
 * checkInternetConnection is separate and only inspects the device's active network.
 */
package com.weltavo.psychictoolbox.services;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltavo.psychictoolbox.constants.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ApiRequest {
    /**
     * Queries are appended to this with no separator added, so each query must begin with its own
     * '?'.
     */
    private static final String API_URL = Constants.HOST_URL + "/api.php";
    /**
     * Lives for the whole process, and each key maps to a single ApiRequest that is reused by
     * every caller passing that key.
     */
    private static final Map<String, ApiRequest> instances = new HashMap<>();

    /**
     * ApiRequest has no fields of its own, so the key only chooses which cached object comes back.
     */
    public static ApiRequest getInstance(String key) {
        if (instances.containsKey(key)) {
            return instances.get(key);
        }

        ApiRequest apiRequest = new ApiRequest();
        instances.put(key, apiRequest);

        return apiRequest;
    }

    private ApiRequest() {
    }

    /**
     * Checks valid network connection
     *
     * @return boolean - Returns boolean based on network availability
     */
    public boolean checkInternetConnection(Activity activity) {
        // getActiveNetwork returns null when there is no default network, which falls through to
        // false.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);

            // Only these four transports count as connected, and missing capabilities also yield
            // false.
            return networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                );
        }

        return false;
    }

    /**
     * Returns at once; the reply arrives later on whatever Looper the callback Handler is bound
     * to.
     */
    public void getContent(String query, Handler callback, final String key) {
        String url = API_URL + query;

        Thread backgroundThread = new Thread() {
            @Override
            public void run() {
                // what is 1 whether the request works or fails, so a receiver can tell the two
                // apart only by whether the Bundle holds the key.
                Message message = Message.obtain();
                message.what = 1;

                // try-with-resources closes the stream after reading, and a null resource is
                // allowed and simply not closed.
                try (InputStream inputStream = openHttpsConnection(url)) {
                    // Null when the request failed or the reply was not 200.
                    if (inputStream == null) {
                        throw new IOException("No reply from " + url);
                    }
                    String responseString = readStream(inputStream);
                    Bundle responseBundle = new Bundle();
                    responseBundle.putString(key, responseString);
                    message.setData(responseBundle);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent outside the try, so the caller hears back even when the request failed.
                callback.sendMessage(message);
            }
        };

        backgroundThread.start();
    }

    public void getContent(Map<String, String> parameters, Handler callback, final String key) {
        getContent(buildQueryString(parameters), callback, key);
    }

    /**
     * Keys are copied as they are and values are URI-encoded, e.g. {f=oracle, a=deal_cards} gives
     * "?f=oracle&a=deal_cards" in the map's iteration order, and an empty map gives just "?".
     */
    private String buildQueryString(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        query.append("?");

        int paramsSize = parameters.size();
        int counter = 0;
        for (String key : parameters.keySet()) {
            query.append(key);
            query.append("=");
            query.append(Uri.encode(parameters.get(key)));
            if (counter < paramsSize - 1) {
                query.append("&");
            }
            counter++;
        }
        return query.toString();
    }

    /**
     * Returns the body stream only for a 200 reply; any other status, a non-HTTPS URL or an I/O
     * error gives null, which getContent treats as failure.
     */
    private InputStream openHttpsConnection(String url) {
        InputStream inputStream = null;

        try {
            URL requestUrl = new URL(url);
            URLConnection connection = requestUrl.openConnection();

            if (!(connection instanceof HttpsURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }

            HttpsURLConnection httpConnection = (HttpsURLConnection) connection;
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod("GET");

            httpConnection.connect();
            int response = httpConnection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                inputStream = httpConnection.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Line breaks are dropped while joining, so a multi-line reply comes back as one line, decoded
     * with the platform default charset.
     */
    private String readStream(InputStream inputStream) throws IOException {

        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        String line;

        while ((line = in.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

}
