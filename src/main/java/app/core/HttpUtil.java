/*
 * Blocking HTTP helpers that read a URL's whole body into memory and can write it to a file.
 * Failures come back as null or false instead of exceptions.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpUtil {
    /**
     * Uses 60 × 1000 = 60,000 ms for both the connect and read timeouts.
     */
    public static byte[] fetchBytes(String url) {
        return fetchBytesWithTimeout(url, 60 * 1000);
    }

    /**
     * Returns the body, or null on 404, 403 or any exception, including the IOException that
     * getInputStream raises for other error statuses.
     */
    public static byte[] fetchBytesWithTimeout(String url, int timeoutMs) {
        byte[] r = null;
        try {
            URL u = new URL(url);
            HttpURLConnection http = (HttpURLConnection)u.openConnection();
            http.setConnectTimeout(timeoutMs);
            http.setReadTimeout(timeoutMs);
            int rc = http.getResponseCode();
            if (rc != HttpURLConnection.HTTP_NOT_FOUND && rc != HttpURLConnection.HTTP_FORBIDDEN) {
                http.connect();
                InputStream is = http.getInputStream();
                byte[] body = readAll(is);
                is.close();
                r = body;
            }
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Returns false when nothing was fetched or the write failed; if the fetch fails, the file is
     * not touched.
     */
    public static boolean downloadToFile(String url, File f) {
        byte[] body = fetchBytes(url);
        if (body != null) {
            return writeFile(f, body);
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks; returns null if a read fails, and fetchBytesWithTimeout then
     * returns that null as its result.
     */
    private static byte[] readAll(InputStream is) {
        byte[] buf = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            bos.flush();
            bos.close();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * The sync call forces the bytes to storage before success is reported; on any failure the
     * partial file is deleted so a truncated file is not left behind.
     */
    private static boolean writeFile(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            out.getFD().sync();
            out.close();
            return true;
        } catch (IOException e) {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            file.delete();
            return false;
        }
    }
}
