/*
 * Tests MapDownloadManager against a real HTTP server on the loopback interface that serves a
 * 300,000-byte archive at /maps/Topo.zip, with fake free space supplied through ShadowStatFs. The
 * download helper starts a download whose callbacks record the progress percentages, the landed
 * file or the error message, and whether every callback ran on the main looper. It then polls
 * while idling the main looper, because Robolectric runs posted callbacks only when the looper is
 * idled. The other tests call the static archive lookup, delete and size-format helpers on files
 * placed directly in the primary map directory.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadManagerTest {
    /**
     * Filled in setUp with the repeating pattern 0..255, so a byte-for-byte comparison catches
     * shifted, truncated or reordered content.
     */
    private final byte[] archive = new byte[300_000];
    private Application app;
    private File mapDir;
    private HttpServer server;
    private String url;
    private final List<Integer> progress = new ArrayList<>();
    private File downloaded;
    private String error;
    /**
     * Starts true and is only ever ANDed, so one callback off the main looper leaves it false for
     * the rest of the test.
     */
    private boolean callbacksOnMainThread = true;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mapDir = MapDownloadManager.getPrimaryMapDir(app);
        for (int i = 0; i < archive.length; i++) archive[i] = (byte) i;
        // Port 0 lets the OS choose a free port, and the base URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is registered, so a request for /maps/Missing.zip gets the server's
        // default 404 response.
        server.createContext("/maps/Topo.zip", exchange -> {
            // The exact length is sent as the content length, so the client knows the total size.
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(archive);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadLandsAsTheActiveArchive() throws Exception {
        // Robolectric's StatFs uses 4096-byte blocks, so 50,000 available blocks is about 205 MB,
        // well above the 25 MB minimum named in the error text.
        ShadowStatFs.registerStats(mapDir, 100_000, 50_000, 50_000);
        download(url + "Topo.zip");
        assertNull(error);
        assertEquals(new File(mapDir, "Topo.zip"), downloaded);
        assertArrayEquals(archive, Files.readAllBytes(downloaded.toPath()));
        assertEquals(downloaded, MapDownloadManager.findActiveMapArchive(app));
        assertFalse(progress.isEmpty());
        assertTrue(callbacksOnMainThread);
        // A successful download must leave no Topo.zip.tmp beside the finished archive.
        assertFalse(new File(mapDir, "Topo.zip.tmp").exists());
    }

    @Test
    public void serverErrorAndFullStorageEndInErrors() throws Exception {
        ShadowStatFs.registerStats(mapDir, 100_000, 50_000, 50_000);
        // The target name is still Topo.zip, but the server answers 404, which must surface as an
        // error carrying the status code.
        download(url + "Missing.zip");
        assertEquals("Chyba servera pri sťahovaní (HTTP 404)", error);

        // 1,000 blocks of 4096 bytes is about 4 MB, below the 25 MB minimum, so this download must
        // fail on space.
        ShadowStatFs.registerStats(mapDir, 100_000, 1_000, 1_000);
        download(url + "Topo.zip");
        assertEquals("Nedostatok miesta na úložisku (potrebných min. 25 MB).", error);
        // Nothing may land after the failed attempts, so no active archive exists either.
        assertNull(downloaded);
        assertNull(MapDownloadManager.findActiveMapArchive(app));
    }

    @Test
    public void onlyNonEmptyMapFilesAreArchivesAndDeleteRemovesOne() throws Exception {
        // A zero-length .zip, a .tmp leftover and a .txt file are all placed, and none of them may
        // count as an archive, so deleteMapArchive finds nothing and returns false.
        new File(mapDir, "Empty.zip").createNewFile();
        write(new File(mapDir, "Partial.zip.tmp"));
        write(new File(mapDir, "notes.txt"));
        assertNull(MapDownloadManager.findActiveMapArchive(app));
        assertFalse(MapDownloadManager.deleteMapArchive(app));

        // The upper-case extension checks that the map suffix is matched regardless of case.
        File map = new File(mapDir, "Tatry.MBTILES");
        write(map);
        assertEquals(map, MapDownloadManager.findActiveMapArchive(app));
        assertTrue(MapDownloadManager.deleteMapArchive(app));
        assertFalse(map.exists());
    }

    @Test
    public void sizesAreFormattedIn1024Units() {
        // Below 1024 the value is shown as whole bytes. From 1024 up it is divided by 1024 with
        // one decimal, so 1536 / 1024 gives 1.5 KB and 5,242,880 bytes gives 5.0 MB.
        assertEquals("0 B", MapDownloadManager.formatFileSize(0));
        assertEquals("1023 B", MapDownloadManager.formatFileSize(1023));
        assertEquals("1.5 KB", MapDownloadManager.formatFileSize(1536));
        assertEquals("5.0 MB", MapDownloadManager.formatFileSize(5 * 1024 * 1024));
    }

    /**
     * Clears the outcome of the previous call so the wait loop stops only on this call's result;
     * progress is kept and accumulates.
     */
    private void download(String from) throws InterruptedException {
        downloaded = null;
        error = null;
        MapDownloadManager.startDownload(app, from, "Topo.zip", new MapDownloadManager.DownloadCallback() {
            @Override
            public void onProgress(int percent, long downloadedBytes, long totalBytes) {
                onMain();
                progress.add(percent);
            }

            @Override
            public void onSuccess(File mapFile) {
                onMain();
                downloaded = mapFile;
            }

            @Override
            public void onError(String errorMessage) {
                onMain();
                error = errorMessage;
            }
        });
        // Up to 500 rounds of 20 ms, about 10 seconds, stopping as soon as success or an error is
        // recorded. Each round idles the main looper so callbacks posted there run.
        for (int i = 0; i < 500 && downloaded == null && error == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void onMain() {
        callbacksOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
    }

    private void write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the first 100 archive bytes, enough to make a file non-empty.
            out.write(archive, 0, 100);
        }
    }
}
