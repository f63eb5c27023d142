/*
 * Posts a form-encoded client, user and device identity to a check endpoint and turns the JSON
 * reply into a GMSDKCloudCallback outcome. checkSecret builds the request body once and hands it
 * to a LoadingDataAsyncTask. That task sends it as an HTTP POST off the main thread and reports
 * the raw body through GMSDKNetworkCallback in onPostExecute. When a second URL is given, it is
 * tried first, and the primary url is used only if that request reports fail. A status of 0
 * becomes success, any other status becomes statusError, and a missing status, unparsable JSON or
 * empty reply becomes fail.
 */
package com.belbemex.gomoresdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class GMSDKCloud {

    protected void checkSecret(final String url, final String hiclingUrlString, final String clientId, final String userId, final String deviceId, final String publicKey, final GMSDKCloudCallback cloudCallback) {
        // Builds a body such as client_id=abc&user_id=a+b&device_id=d9. Each key and value is
        // URL-encoded as UTF-8, so a space becomes + and an & inside a value cannot split a field.
        StringBuilder parameters = new StringBuilder();
        try {
            parameters.append(URLEncoder.encode("client_id", "UTF-8"));
            parameters.append("=");
            parameters.append(URLEncoder.encode(clientId, "UTF-8"));
            parameters.append("&");
            parameters.append(URLEncoder.encode("user_id", "UTF-8"));
            parameters.append("=");
            parameters.append(URLEncoder.encode(userId, "UTF-8"));
            parameters.append("&");
            parameters.append(URLEncoder.encode("device_id", "UTF-8"));
            parameters.append("=");
            parameters.append(URLEncoder.encode(deviceId, "UTF-8"));
        } catch (Exception e) {

        }

        // hiclingUrlString must be non-null because equals is called on it. An empty string skips
        // straight to url.
        if (!hiclingUrlString.equals("")) {
            LoadingDataAsyncTask hiclingLoadSubControllersDataTask = new LoadingDataAsyncTask(hiclingUrlString, parameters.toString(), new GMSDKNetworkCallback() {
                @Override
                public void success(String response) {
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        // isNull is true both for a missing key and for a JSON null, so either
                        // case ends in fail rather than success.
                        if (!jsonData.isNull("status")) {
                            // If status is not numeric, getInt throws JSONException, which is
                            // handled below as fail.
                            int statusCode = jsonData.getInt("status");
                            if (statusCode == 0) {
                                cloudCallback.success();
                            }
                            else {
                                cloudCallback.statusError(statusCode);
                            }
                        }
                        else {
                            cloudCallback.fail();
                        }
                    }
                    catch (JSONException e) {
                        cloudCallback.fail();
                    }
                }

                // Only a failed or empty reply from the first endpoint falls back to url. A
                // nonzero status from it goes to statusError and is not retried.
                @Override
                public void fail() {
                    // A fresh task is needed because an AsyncTask instance can be executed only
                    // once. The same body string is reused for the second request.
                    LoadingDataAsyncTask loadSubControllersDataTask = new LoadingDataAsyncTask(url, parameters.toString(), new GMSDKNetworkCallback() {
                        @Override
                        public void success(String response) {
                            try {
                                JSONObject jsonData = new JSONObject(response);
                                if (!jsonData.isNull("status")) {
                                    int statusCode = jsonData.getInt("status");
                                    if (statusCode == 0) {
                                        cloudCallback.success();
                                    }
                                    else {
                                        cloudCallback.statusError(statusCode);
                                    }
                                }
                                else {
                                    cloudCallback.fail();
                                }
                            }
                            catch (JSONException e) {
                                cloudCallback.fail();
                            }
                        }

                        @Override
                        public void fail() {
                            cloudCallback.fail();
                        }
                    });
                    loadSubControllersDataTask.execute();
                }
            });
            hiclingLoadSubControllersDataTask.execute();
        }
        else {
            LoadingDataAsyncTask loadSubControllersDataTask = new LoadingDataAsyncTask(url, parameters.toString(), new GMSDKNetworkCallback() {
                @Override
                public void success(String response) {
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        if (!jsonData.isNull("status")) {
                            int statusCode = jsonData.getInt("status");
                            if (statusCode == 0) {
                                cloudCallback.success();
                            }
                            else {
                                cloudCallback.statusError(statusCode);
                            }
                        }
                        else {
                            cloudCallback.fail();
                        }
                    }
                    catch (JSONException e) {
                        cloudCallback.fail();
                    }
                }

                @Override
                public void fail() {
                    cloudCallback.fail();
                }
            });
            loadSubControllersDataTask.execute();
        }

    }

    /**
     * Each instance performs one POST. The response field is filled on the background thread in
     * doInBackground and read on the main thread in onPostExecute.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Starts empty because an empty string is how onPostExecute tells a failure from a reply.
         */
        String response = "";

        String urlString;
        String parameters;
        GMSDKNetworkCallback networkCallback;

        LoadingDataAsyncTask(String urlString, String parameters, GMSDKNetworkCallback networkCallback) {
            this.urlString = urlString;
            this.parameters = parameters;
            this.networkCallback = networkCallback;
        }

        @Override
        protected Integer doInBackground(String... param) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                // Both timeouts are 15000 ms, that is 15 seconds each for connecting and for
                // reading.
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // The parameters are written as the POST body in UTF-8. doOutput must be set
                // before this call.
                OutputStream outputPath = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputPath, "UTF-8"));
                writer.write(parameters);
                writer.flush();
                writer.close();
                outputPath.close();

                // getResponseCode completes the request and blocks until the server answers or a
                // timeout throws.
                int responseCode = httpURLConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Request is OK, get the echo back from server
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    // Get the echo back from the server
                    String line;
                    // readLine drops line terminators, so a multi-line body is concatenated into
                    // one string with no separators.
                    while ((line = reader.readLine()) != null) {
                        response = response + line;
                    }
                } else {
                    // Request failed, report an empty response
                    response = "";
                }
            } catch (Exception e) {

            }
            // The returned value is ignored; the outcome travels only through the response field.
            return null;
        }

        /**
         * A 200 reply with an empty body is reported as fail, the same as a non-200 code or an
         * exception thrown before any line was read.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Report the result to the callback
            if (!response.equals("")) {
                networkCallback.success(response);
            } else {
                networkCallback.fail();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

    }
}
