/*
 * Static HTTP helpers over HttpURLConnection: a request with an optional string body, a multipart
 * upload of form fields plus one zip file, a zip download extracted into a folder, and a network
 * check. The request methods return a RespModel holding the status code, body and error text. An
 * IOException becomes respCode -1 with its text in errString. An InterruptedIOException that is
 * not a SocketTimeoutException is rethrown so the caller can stop on an interrupt. Every method
 * disconnects in finally.
 */
package com.galdador.android.liquidlife.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RequestHelper {

    /**
     * getResponse uses this for both the connect and read timeouts. getUploadResponse sets
     * neither, and unzipFile sets only a 12000 ms connect timeout.
     */
    private static final int TIMEOUT_CONNECT = 10000; // ms

    /**
     * Headers are set after Content-Type, and setRequestProperty replaces a property of the same
     * name, so a "Content-Type" entry in headers wins.
     */
    public static RespModel getResponse(String tag, String server, String method, String reqBody, String contentType, Map<String, String> headers) throws InterruptedIOException {
        HttpURLConnection connection = null;
        RespModel model = new RespModel();
        try {
            URL serverURL = new URL(server);
            Log.d(tag, "method: " + method + ", url: " + server + ", body: " + reqBody);
            connection = (HttpURLConnection) serverURL.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);

            if(headers != null && headers.size() != 0) {
                Iterator<Map.Entry<String, String>> itHeaders = headers.entrySet().iterator();
                while (itHeaders.hasNext()) {
                    Map.Entry<String, String> entry = itHeaders.next();
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setReadTimeout(TIMEOUT_CONNECT);
            connection.setDoInput(true);

            // With an empty or null body nothing is written. The connection then opens inside
            // setResult when the response code is read.
            if (!TextUtils.isEmpty(reqBody)){
                connection.setDoOutput(true); //設定可寫入POST的內容
                connection.setRequestProperty("charset", "utf-8");

                byte[] postData = reqBody.getBytes("UTF-8");
                connection.connect(); //開始連線

                OutputStream os = connection.getOutputStream(); //將資料寫入
                os.write(postData);
                os.flush();
                os.close();
            }

            Log.d(tag, "Start get response: " + serverURL.getPath());
            // setResult reads the status, body and error stream before the finally block
            // disconnects.
            model.setResult(tag, connection);
            Log.d(tag, "Get result: " + model.getDescription());
        } catch (SocketTimeoutException e) {
            model.respCode = -1;
            model.errString += e.toString();
            Log.e(tag, "SocketTimeoutException err", e);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            model.respCode = -1;
            model.errString += e.toString();
            Log.e(tag, "resp err", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return model;
    }

    private static final String LINE_END = "\r\n";
    /**
     * In multipart each part starts with "--" plus this marker, so it must not occur inside any
     * field value or the zip bytes.
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryAAKZkjzeyRda3iES";

    /**
     * reqBody is iterated without a null check, so it must not be null. zipFile must name a
     * readable file, or the FileInputStream throws an IOException that ends as respCode -1.
     */
    public static RespModel getUploadResponse(String tag, String server, String method, Map<String, String> reqBody, String zipFile, Map<String, String> headers) throws InterruptedIOException {
        HttpURLConnection connection = null;
        RespModel model = new RespModel();
        try {
            URL serverURL = new URL(server);
            Log.d(tag, "method: " + method + ", url: " + server);
            connection = (HttpURLConnection) serverURL.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            if(headers != null && headers.size() != 0) {
                Iterator<Map.Entry<String, String>> itHeaders = headers.entrySet().iterator();
                while (itHeaders.hasNext()) {
                    Map.Entry<String, String> entry = itHeaders.next();
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // getOutputStream connects, so every request property must be set above this line.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            Iterator<Map.Entry<String, String>> itBody = reqBody.entrySet().iterator();
            while (itBody.hasNext()) {
                Map.Entry<String, String> entry = itBody.next();
                Log.d(tag, entry.getKey() + " = " + entry.getValue());
                // writeBytes keeps only the low byte of each char, so field names must be ASCII.
                // Values are sent as UTF-8.
                dos.writeBytes("--" + BOUNDARY + LINE_END);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                dos.writeBytes(LINE_END);
                // For example, entry userId=42 writes "--boundary", then "Content-Disposition:
                // form-data; name="userId"", an empty line and "42", each ended by CRLF.
                dos.write((entry.getValue() + LINE_END).getBytes(StandardCharsets.UTF_8));
            }

            // The part is always named fileUpload with filename fileupload.zip, whatever zipFile
            // is called on disk.
            String filename = "fileupload.zip";
            dos.writeBytes("--" + BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"fileUpload\"; filename=\"" + filename + "\"" + LINE_END);
            dos.writeBytes("Content-Type: application/zip" + LINE_END);
            dos.writeBytes(LINE_END);

            File file = new File(zipFile);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] bs = new byte[4096];
                int len = 0;
                while ((len = fis.read(bs)) != -1) {
                    dos.write(bs, 0, len);
                }
            }
            dos.writeBytes(LINE_END);
            // The trailing "--" after the boundary closes the multipart body. No part may be
            // written after it.
            dos.writeBytes("--" + BOUNDARY + "--");

            dos.flush();

            Log.d(tag, "Start get response: " + serverURL.getPath());
            // The response is read before dos is closed.
            model.setResult(tag, connection);
            dos.close();
            Log.d(tag, "Get result: " + model.getDescription());
        } catch (SocketTimeoutException e) {
            model.respCode = -1;
            model.errString += e.toString();
            Log.e(tag, "SocketTimeoutException err", e);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            model.respCode = -1;
            model.errString += e.toString();
            Log.e(tag, "resp err", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return model;
    }


    /**
     * Returns true on HTTP 200 with Content-Length "0", without extracting anything, or after
     * every entry was read. It returns false for any other status or an IOException. A missing
     * Content-Length, as with chunked replies, still leads to extraction.
     */
    public static boolean unzipFile(String tag, String server, String filePath) throws InterruptedIOException {
        boolean result = false;
        HttpURLConnection connection = null;
        try {
            URL serverURL = new URL(server);
            connection = (HttpURLConnection) serverURL.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(12000);
            int respCode = connection.getResponseCode();
            Log.d(tag, "Get " + server + ", resp code: " + respCode);

            if (respCode == HttpURLConnection.HTTP_OK) {
                String contentLength = connection.getHeaderField("Content-Length");
                Log.d(tag, "contentLength: " + contentLength);
                if("0".equals(contentLength)) {
                    result = true;
                } else {
                    InputStream is = connection.getInputStream();
                    ZipInputStream zipIs = new ZipInputStream(is);
                    ZipEntry zipEntry = null;
                    byte[] bs = new byte[1024];

                    // Checked once before extraction starts. Thread.interrupted also clears the
                    // interrupt flag.
                    if(Thread.interrupted()) {
                        throw new InterruptedIOException("unzip interrupted");
                    }

                    boolean isCreate = new File(filePath).mkdirs();
                    Log.d(tag, "folder " + filePath + " create: " + isCreate);
                    // The separator stops a sibling folder from passing the prefix test:
                    // "/data/out2/a" starts with "/data/out" but not with "/data/out/".
                    String folderPath = new File(filePath).getCanonicalPath() + File.separator;
                    while ((zipEntry = zipIs.getNextEntry()) != null) { //逐個讀取壓縮項內的文件
                        String name = zipEntry.getName();
                        // For example, entry "../x" resolves outside folderPath and is skipped.
                        File saveFile = new File(filePath + "/" + name);
                        // skip entries that would be written outside the target folder
                        if (!saveFile.getCanonicalPath().startsWith(folderPath)) {
                            continue;
                        }
                        // A folder entry is only created; a file's folders are created before it.
                        if (zipEntry.isDirectory()) {
                            saveFile.mkdirs();
                            continue;
                        }
                        // The parent folders are created first, so a file entry that arrives
                        // before its folder entry can still be written.
                        saveFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(saveFile);
                        int len = 0;
                        while((len = zipIs.read(bs)) > 0) {
                            fos.write(bs, 0, len);
                        }
                        fos.close();
                    }

                    zipIs.close();
                    is.close();
                    result = true;
                }
            }
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            Log.e(tag, "resp err", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * Lines are joined without line breaks, so "a\nb" gives "ab". A null stream gives null. The
     * reader uses the platform default charset.
     */
    private static String getInputString(InputStream is) throws IOException {
        String str = null;
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String output;
            StringBuilder sb = new StringBuilder();
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

            is.close();
            str = sb.toString();
        }

        return str;
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * errString starts as "" so each failure step can append to it.
     */
    public static class RespModel {
        public int respCode;
        public String respBody;
        public String errString = "";

        /**
         * For an error status, getInputStream throws. respBody then stays null and the server's
         * error body is appended to errString from getErrorStream. On success, getErrorStream
         * returns null and nothing is added.
         */
        public void setResult(String tag, HttpURLConnection connection) throws InterruptedIOException{
            try {
                respCode = connection.getResponseCode();
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                respCode = -1;
                errString = errString + e.toString();
                Log.e(tag, "get response respCode err: ", e);
            }

            try {
                respBody = getInputString(connection.getInputStream());
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                Log.e(tag, "get response body err: ", e);
            }

            try {
                String errorText = getInputString(connection.getErrorStream());
                if (errorText != null) {
                    errString = errString + errorText;
                }
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                Log.e(tag, "get error stream err: ", e);
            }
        }

        /**
         * respCode is always listed. Body and error text appear only when non-empty, each on its
         * own line.
         */
        public String getDescription() {
            StringBuilder sb = new StringBuilder();
            sb.append("\n").append("respCode: " + respCode);
            if(!TextUtils.isEmpty(respBody)) {
                sb.append("\n").append("respBody: " + respBody);
            }

            if(!TextUtils.isEmpty(errString)) {
                sb.append("\n").append("errString: " + errString);
            }

            return sb.toString();
        }
    }
}
