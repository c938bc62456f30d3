/*
 * Manages offline map archives kept in an osmdroid folder: it finds the first usable archive,
 * formats sizes, deletes the archive and downloads a new one. The primary folder lies under the
 * app's external files directory, the secondary one directly on shared storage. Searches and
 * deletion check primary before secondary, while downloads always go to the primary folder.
 * startDownload runs on its own thread, streams the response into a .tmp file, renames it onto the
 * target name, and posts every progress, success or error report to the main looper through a
 * Handler.
 */
package sk.lorvovel.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class MapDownloadManager {
    private static final String TAG = "LorvoVelMap";

    public static final String DEFAULT_MAP_FILENAME = "OpenTopoMap.zip";
    public static final String DEFAULT_MAP_URL = "https://maps-host.example/maps/OpenTopoMap.zip";

    /**
     * Every method is called on the main thread; onProgress is only called when the server sends a
     * content length, and none is called when the callback is null.
     */
    public interface DownloadCallback {
        void onProgress(int percent, long downloadedBytes, long totalBytes);
        void onSuccess(File mapFile);
        void onError(String errorMessage);
    }

    /**
     * Returns the primary app-specific maps directory.
     */
    public static File getPrimaryMapDir(Context context) {
        File f = context.getExternalFilesDir(null);
        File osm;
        // When app-specific external storage is unavailable, the primary folder is the same path
        // as getSecondaryMapDir. The folder is created on demand, and a failed mkdirs is not
        // reported.
        if (f == null) {
            osm = new File(Environment.getExternalStorageDirectory(), "osmdroid");
        } else {
            osm = new File(f, "osmdroid");
        }
        if (!osm.exists()) {
            osm.mkdirs();
        }
        return osm;
    }

    /**
     * Returns the secondary legacy storage directory path.
     */
    public static File getSecondaryMapDir() {
        return new File(Environment.getExternalStorageDirectory(), "osmdroid");
    }

    /**
     * Searches primary and secondary directories for any valid offline map archive.
     */
    public static File findActiveMapArchive(Context context) {
        File[] searchDirs = new File[]{
                getPrimaryMapDir(context),
                getSecondaryMapDir()
        };
        for (File dir : searchDirs) {
            if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Only non-empty regular files ending in .zip, .sqlite, .mbtiles or .gemf,
                        // in any letter case, qualify, so an unfinished .tmp download is never
                        // picked.
                        if (f.isFile() && f.length() > 0) {
                            String name = f.getName().toLowerCase(Locale.US);
                            if (name.endsWith(".zip") || name.endsWith(".sqlite") || 
                                name.endsWith(".mbtiles") || name.endsWith(".gemf")) {
                                // The first match wins; listFiles gives no defined order, so with
                                // several archives in one folder the chosen one can vary.
                                return f;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Formats size in bytes to readable units (KB or MB).
     */
    public static String formatFileSize(long bytes) {
        // Units are binary: 1536 gives 1.5 KB and 5242880 gives 5.0 MB; zero and negative sizes
        // print as 0 B.
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Deletes the currently active map archive.
     */
    public static boolean deleteMapArchive(Context context) {
        // Only the archive findActiveMapArchive would pick is deleted, so other archives may
        // remain and a later call can find the next one; false means none was found or the delete
        // failed.
        File file = findActiveMapArchive(context);
        if (file != null && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Downloads a map file on a background thread, applying a custom TLS socket factory on Android 4.4
     * and older, streams it to a temporary file and reports progress, success or errors on the main thread.
     */
    public static void startDownload(final Context context, final String urlString, final String targetFileName, final DownloadCallback callback) {
        // A main-looper handler lets callers pass a callback that touches the UI, whatever thread
        // startDownload is called from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                File targetFolder = getPrimaryMapDir(context);
                File targetFile = new File(targetFolder, targetFileName);
                // Data goes to the .tmp file, so an existing map at the target name stays intact
                // until the download finishes.
                File tempFile = new File(targetFolder, targetFileName + ".tmp");

                try {
                    // Check free storage (at least 25 MB) before starting download
                    StatFs stat = new StatFs(targetFolder.getPath());
                    long availableBlocks = stat.getAvailableBlocksLong();
                    // The threshold is 26,214,400 bytes; for example, 6000 free blocks of 4096
                    // bytes give 24,576,000 bytes, so the download is refused before any
                    // connection is made.
                    if (stat.getBlockSizeLong() * availableBlocks < 25 * 1024 * 1024) {
                        postError(mainHandler, callback, "Nedostatok miesta na úložisku (potrebných min. 25 MB).");
                        return;
                    }

                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setRequestProperty("User-Agent", "LorvoVel-MapDownloader/1.0");

                    // Apply the custom TLS socket factory on Android 4.4 (KitKat) and older
                    if (urlConnection instanceof HttpsURLConnection) {
                        // If the factory cannot be created, a warning is logged and the connection
                        // continues with the default factory.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            try {
                                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to apply TLSSocketFactory on KitKat", e);
                            }
                        }
                    }

                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    // Any status other than 200 ends the download with an error that carries the
                    // code, before any temporary file is created.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        postError(mainHandler, callback, "Chyba servera pri sťahovaní (HTTP " + responseCode + ")");
                        return;
                    }

                    // getContentLength returns -1 when the length is unknown or too large for an
                    // int, which turns off progress reports but not the download.
                    long totalBytes = urlConnection.getContentLength();
                    inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    fileOutputStream = new FileOutputStream(tempFile);

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long downloadedBytes = 0;
                    long lastUpdateTime = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        downloadedBytes += bytesRead;
                        fileOutputStream.write(buffer, 0, bytesRead);

                        // lastUpdateTime starts at 0, so the first chunk reports at once; after
                        // that, the spacing keeps the main queue from getting one post per 8 KB
                        // chunk.
                        long currentTime = System.currentTimeMillis();
                        // Report progress at most every 250ms
                        if (totalBytes > 0 && (currentTime - lastUpdateTime > 250)) {
                            lastUpdateTime = currentTime;
                            // For 5,000,000 of 20,000,000 bytes this gives 25; the product is a
                            // long, so large files do not overflow.
                            final int progress = (int) ((downloadedBytes * 100) / totalBytes);
                            final long finalDownloaded = downloadedBytes;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProgress(progress, finalDownloaded, totalBytes);
                                    }
                                }
                            });
                        }
                    }

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Setting the streams to null after closing keeps the finally block from
                    // closing them a second time.
                    fileOutputStream = null;
                    inputStream.close();
                    inputStream = null;

                    // Replace the target file with the tmp file
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    // Success is posted only after the rename, so onSuccess always receives the
                    // file under its final name.
                    if (tempFile.renameTo(targetFile)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(targetFile);
                                }
                            }
                        });
                    } else {
                        postError(mainHandler, callback, "Nepodarilo sa uložiť stiahnutý súbor mapy.");
                    }

                } catch (Exception e) {
                    // On any failure the partial .tmp file is removed, and the exception message
                    // is passed to onError.
                    Log.e(TAG, "Map download error", e);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    postError(mainHandler, callback, "Chyba sťahovania: " + e.getMessage());
                } finally {
                    if (fileOutputStream != null) {
                        try { fileOutputStream.close(); } catch (Exception e) {}
                    }
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (Exception e) {}
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        downloadThread.start();
    }

    /**
     * The null check runs on the main thread, so a null callback simply drops the message.
     */
    private static void postError(Handler handler, final DownloadCallback callback, final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        });
    }
}
