/*
 * HTTP helpers. openConnection sets timeouts and headers without connecting, and
 * hasUnacceptableContentType tests the response's media type against prefixes. downloadToFile
 * streams the body to a file while a ProgressCallback sets the buffer size, receives the length
 * and can cancel. It always disconnects and deletes the file unless the whole body was written.
 */
package com.mivorio.dev391844.app389807;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public final class ConnectionUtils {

    public interface ProgressCallback {
        /**
         * Must be positive: it sizes the read buffer, and a zero-length buffer makes read return 0
         * without ever reaching the end.
         */
        int getBufferSize();

        // Returns true to cancel the download.
        boolean onProgress(long bytes);

        /**
         * Receives getContentLength, which is -1 when the length is unknown.
         */
        void setTotalBytes(long bytes);
    }

    private ConnectionUtils() {
    }

    public static HttpURLConnection openConnection(String spec, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    // Media type of the response (parameters ignored) starts with one of the given types.
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response with no Content-Type header counts as acceptable.
        if (contentType != null) {
            // For example, "Text/HTML; charset=UTF-8" becomes "text/html", which matches the
            // prefixes "text/" and "text/html".
            String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            for (String mimeType : mimeTypes) {
                if (mediaType.startsWith(mimeType.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        }
        return false;
    }

    // Writes the response body to file in reads of up to getBufferSize() bytes, reporting each;
    // a cancelled or failed download leaves no file.
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        try {
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytes = 0;
                boolean cancelled = false;
                int count;
                // The callback gets the running total after each read; a 2,500-byte body with a
                // 1,024-byte buffer might report 1024, 2048, 2500, though read can return fewer
                // bytes.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    cancelled = callback.onProgress(bytes);
                }
                // complete stays false when a cancel or an exception ends the loop, and the outer
                // finally then deletes the partial file.
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Disconnect runs on every path, and the delete comes after both streams are closed.
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
