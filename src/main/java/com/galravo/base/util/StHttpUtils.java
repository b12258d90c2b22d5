/*
 * Sends blocking HttpURLConnection requests: JSON posts return the response text, downloads and
 * JSON-posts-to-file stream the body into a File, and multipart uploads stream text fields and
 * files. Server requests share openServerConnection for timeouts, POST and headers, while
 * downloadFile opens its own GET connection. Each public method disconnects in finally, and
 * isSuccessful gates every response before its body is read. All byte transfers pass through copy,
 * which feeds a ProgressCounter that turns bytes into percent for an optional IStProgressListener.
 */
package com.galravo.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.galravo.base.business.listener.IStProgressListener;
import com.galravo.base.business.token.StTokenManager;
import com.galravo.base.log.CLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's HTTP client. Every method blocks, so call it from a pool thread. An IO error or a
 * status outside 2xx gives null or false.
 * <p>
 * Requests to the server carry the headers "version" and, once logged in, "token". Plain file
 * downloads carry neither, because their URLs may point to other hosts.
 */
public class StHttpUtils {
    /**
     * Timeouts in milliseconds, 15 s to connect and 60 s of waiting for data while reading, set on
     * every connection this class opens.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    /**
     * Chunk size used by copy; each chunk written advances the progress counter once.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Multipart syntax needs CRLF line ends, not the platform line separator.
     */
    private static final String LINE_END = "\r\n";

    /**
     * Only used to read the saved token for each server request.
     */
    private final Context mContext;

    public StHttpUtils(Context context) {
        mContext = context;
    }

    /**
     * POSTs body (JSON, raw text or "") as application/json.
     *
     * @return the response text, null on failure
     */
    public String postJsonRequestWithVersion(String url, String body, String version) {
        HttpURLConnection connection = null;
        try {
            connection = openJsonPost(url, body, version);
            // The body is read only after a 2xx status; for any other status null is returned
            // without reading the error body.
            return isSuccessful(connection) ? readText(connection.getInputStream()) : null;
        } catch (IOException e) {
            // A connect, write or read failure lands here, a timeout included, since
            // SocketTimeoutException is an IOException.
            CLog.e("POST " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GETs url into file, reporting progress in percent when the length is known. A failed
     * download leaves no file behind.
     */
    public boolean downloadFile(File file, String url, IStProgressListener progressListener) {
        HttpURLConnection connection = null;
        try {
            // GET is the default method here because setRequestMethod is not called.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // A non-2xx status returns false from saveResponse before the file is opened, so file
            // is not touched in that case.
            return saveResponse(connection, file, progressListener);
        } catch (IOException e) {
            CLog.e("download " + url + " failed: " + e);
            // Removes the partly written file after an IO error, so a truncated download is not
            // kept as if complete.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs a JSON body and saves the binary response into file, like downloadFile.
     */
    public boolean postJsonRequestAndDownload(String url, String body, File file, String version,
                                              IStProgressListener progressListener) {
        HttpURLConnection connection = null;
        try {
            // Same flow as downloadFile, but the request is a server POST carrying the JSON body
            // and the server headers.
            connection = openJsonPost(url, body, version);
            return saveResponse(connection, file, progressListener);
        } catch (IOException e) {
            CLog.e("POST " + url + " to file failed: " + e);
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs a multipart/form-data body: each param as a text field (String.valueOf), each file as
     * a file part under its key.
     *
     * @return the response text, null on failure
     */
    public String uploadVideoFiles(String url, Map<String, Object> params, Map<String, File> files, String version) {
        // No listener: a ProgressCounter is still built but never reports.
        return postMultipart(url, params, files, version, null);
    }

    /**
     * POSTs a multipart/form-data body with the text fields of params and one file part, reporting
     * the upload progress in percent.
     *
     * @return the response text, null on failure
     */
    public String uploadFile(String url, Map<String, String> params, String fileKey, File file, String version,
                             IStProgressListener progressListener) {
        // singletonMap gives a one-entry file map, so both upload methods share postMultipart.
        return postMultipart(url, params, Collections.singletonMap(fileKey, file), version, progressListener);
    }

    /**
     * Shared setup for every server request; setDoOutput must be set before getOutputStream can
     * send a body.
     */
    private HttpURLConnection openServerConnection(String url, String version) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("version", version);
        // The token is read from preferences on each request, so a login or clear takes effect on
        // the next call; an empty token sends no header.
        String token = StTokenManager.getToken(mContext);
        if (!TextUtils.isEmpty(token)) {
            connection.setRequestProperty("token", token);
        }
        return connection;
    }

    private HttpURLConnection openJsonPost(String url, String body, String version) throws IOException {
        HttpURLConnection connection = openServerConnection(url, version);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // The body is encoded once up front so the declared length counts bytes, not characters;
        // "é" is 2 bytes in UTF-8.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends Content-Length and streams the body instead of buffering it;
        // writing a different number of bytes makes the request fail.
        connection.setFixedLengthStreamingMode(bytes.length);
        // Closing the output stream ends the request body; the caller reads the response
        // afterwards.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return connection;
    }

    /**
     * The body length is computed first, so large files are streamed and not buffered in memory.
     */
    private String postMultipart(String url, Map<String, ?> params, Map<String, File> files, String version,
                                 IStProgressListener progressListener) {
        // Four dashes plus a UUID without hyphens gives a 36-character boundary, unlikely to occur
        // inside field or file data.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        List<byte[]> fieldParts = new ArrayList<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Each text part is boundary line, disposition header, blank line, value, CRLF;
            // concatenation turns a null value into "null".
            fieldParts.add(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                    + LINE_END
                    + entry.getValue() + LINE_END).getBytes(StandardCharsets.UTF_8));
        }
        List<byte[]> fileHeaders = new ArrayList<>();
        List<File> fileList = new ArrayList<>();
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // A file part's header ends at the blank line; the file bytes and a closing CRLF are
            // written later while streaming.
            fileHeaders.add(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                    + entry.getValue().getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END
                    + LINE_END).getBytes(StandardCharsets.UTF_8));
            // fileHeaders and fileList stay index-aligned, so header i belongs to file i.
            fileList.add(entry.getValue());
        }
        byte[] lineEnd = LINE_END.getBytes(StandardCharsets.UTF_8);
        // The closing delimiter adds "--" after the boundary to end the multipart body.
        byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);

        // Declared length is tail, plus every text part, plus for each file its header, its byte
        // length and one CRLF; one 1000-byte file with a 120-byte header, no fields and the
        // 42-byte tail gives 42 + 120 + 2 + 1000 = 1164.
        long fileBytes = 0;
        long length = tail.length;
        for (byte[] part : fieldParts) {
            length += part.length;
        }
        for (int i = 0; i < fileList.size(); i++) {
            // File.length() is taken here, before streaming; if a file changes size in between,
            // the bytes written no longer match the declared length and the stream rejects the
            // request.
            fileBytes += fileList.get(i).length();
            length += fileHeaders.get(i).length + lineEnd.length;
        }
        length += fileBytes;

        HttpURLConnection connection = null;
        try {
            connection = openServerConnection(url, version);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The fixed length must be set before getOutputStream, which is why the length is
            // summed first.
            connection.setFixedLengthStreamingMode(length);
            try (OutputStream out = connection.getOutputStream()) {
                for (byte[] part : fieldParts) {
                    out.write(part);
                }
                // Progress counts only file bytes, not headers or fields, so 100 is reached when
                // the last file is copied; with a total of 0 nothing is reported.
                ProgressCounter counter = new ProgressCounter(fileBytes, progressListener);
                for (int i = 0; i < fileList.size(); i++) {
                    out.write(fileHeaders.get(i));
                    try (InputStream in = new FileInputStream(fileList.get(i))) {
                        copy(in, out, counter);
                    }
                    // CRLF that separates a file's data from the next boundary.
                    out.write(lineEnd);
                }
                out.write(tail);
            }
            // The response is requested only after the body stream has closed.
            return isSuccessful(connection) ? readText(connection.getInputStream()) : null;
        } catch (IOException e) {
            CLog.e("upload to " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isSuccessful(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Integer division keeps every status from 200 to 299 as success: 204 / 100 = 2, while 304
        // / 100 = 3 fails.
        if (code / 100 != 2) {
            CLog.e("HTTP " + code + " from " + connection.getURL());
            return false;
        }
        return true;
    }

    private static String readText(InputStream in) throws IOException {
        // Re-declaring the stream in the try closes it after reading.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out, null);
            // Response bytes are decoded as UTF-8 whatever charset the server names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static boolean saveResponse(HttpURLConnection connection, File file,
                                        IStProgressListener progressListener) throws IOException {
        if (!isSuccessful(connection)) {
            return false;
        }
        // Parent folders are created before the file is opened; if mkdirs fails, the open throws
        // FileNotFoundException, which the caller's catch handles.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The file is overwritten from its start, and both streams close even if copy throws.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // getContentLength is -1 when the server sends no length, and the counter then stays
            // silent.
            copy(in, out, new ProgressCounter(connection.getContentLength(), progressListener));
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out, ProgressCounter counter) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // read returns -1 at end of stream; only the len bytes actually read are written and
        // counted.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            if (counter != null) {
                counter.add(len);
            }
        }
    }

    /**
     * Turns transferred bytes into percent and reports each new value once.
     */
    private static final class ProgressCounter {
        /**
         * Expected byte count; zero or a negative value disables reporting.
         */
        private final long mTotal;
        private final IStProgressListener mListener;
        private long mDone;
        /**
         * Starts at -1 so the first computed percent, even 0, is reported.
         */
        private int mLastPercent = -1;

        ProgressCounter(long total, IStProgressListener listener) {
            mTotal = total;
            mListener = listener;
        }

        void add(long bytes) {
            mDone += bytes;
            if (mListener == null || mTotal <= 0) {
                return;
            }
            // Long math before the cast keeps large sizes exact: 512 KB of 2 MB gives 524288 * 100
            // / 2097152 = 25.
            int percent = (int) (mDone * 100 / mTotal);
            // Only a change is reported, so a large transfer makes at most 101 calls instead of
            // one per 8 KB chunk.
            if (percent != mLastPercent) {
                mLastPercent = percent;
                mListener.onProgress(percent);
            }
        }
    }
}
