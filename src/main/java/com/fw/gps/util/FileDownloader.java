package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file over HTTP into the app's files directory.
 */
public class FileDownloader {
    /**
     * Stores url at filesDir/subDir/fileName (subDir ends with "/"). Returns the number of bytes
     * stored, or -1 when the download failed.
     */
    public static int downloadFile(String url, String subDir, String fileName) {
        HttpURLConnection connection = null;
        try {
            File dir = new File(Application.getContext().getFilesDir(), subDir);
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            int size = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            }
            return size;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
