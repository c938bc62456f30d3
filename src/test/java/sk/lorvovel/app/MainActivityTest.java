/*
 * Drives MainActivity under Robolectric through clicks and broadcasts and checks what it sends to
 * TrackingService, what it shows and what reaches TripDatabase. setUp calls TestSupport.reset
 * before taking the database singleton, so trips and service state do not carry over between
 * tests. Each helper that acts then runs the paused main looper, so posted work and receiver calls
 * finish before the asserts. Started services are read in start order from the application
 * shadow's queue.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private TripDatabase db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = TripDatabase.getInstance(app);
    }

    /**
     * Clicks produce the actions and status broadcasts set the states. The pause button reads the
     * last state shown, so after PAUSED it sends RESUME.
     */
    @Test
    public void recordButtonsSendTheServiceActionsAndFollowItsState() {
        grantLocation();
        launch();
        click(R.id.btnStartRecord);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, start.getAction());
        assertEquals(TrackingService.class.getName(), start.getComponent().getClassName());

        status(TrackingService.STATE_RECORDING);
        assertFalse(view(R.id.btnStartRecord).isEnabled());
        click(R.id.btnPauseResume);
        assertEquals(TrackingService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
        status(TrackingService.STATE_PAUSED);
        assertEquals("Pokračovať", text(R.id.btnPauseResume));
        click(R.id.btnPauseResume);
        assertEquals(TrackingService.ACTION_RESUME, shadowOf(app).getNextStartedService().getAction());
        click(R.id.btnStopSave);
        assertEquals(TrackingService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        // An idle status that carries the discard flag must both show the toast and re-enable
        // start.
        broadcast(new Intent(TrackingService.BROADCAST_STATUS).putExtra("state", TrackingService.STATE_IDLE).putExtra("zero_points_discarded", true));
        assertEquals("Jazda bez GPS bodov nebola uložená.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnStartRecord).isEnabled());
        assertFalse(view(R.id.btnStopSave).isEnabled());
    }

    @Test
    public void withoutLocationPermissionStartAsksForItInstead() {
        // With no permission granted, launch already asks, and the three-entry array is the API
        // 33+ branch.
        launch();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        click(R.id.btnStartRecord);
        // The start click only asks again, so no service intent is queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveFiguresOfTheRecordingServiceFillTheScreen() {
        grantLocation();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The service is recording before launch, so the disabled start button must come from
        // getCurrentState in onResume, not from a broadcast.
        Robolectric.buildService(TrackingService.class).create().withIntent(new Intent(TrackingService.ACTION_START)).startCommand(0, 1);
        launch();
        assertFalse(view(R.id.btnStartRecord).isEnabled());

        long time = System.currentTimeMillis();
        // The first fix at ±45 m leaves the screen waiting for a fix; the later fixes at ±4 m and
        // ±3 m are counted.
        TestSupport.fix(locationManager, time, 48.1400, 17.1000, 300, 5f, 45f);
        assertEquals("Čakám na GPS fix (±45 m)...", text(R.id.tvCardAccuracy));
        TestSupport.fix(locationManager, time + 1000, 48.1400, 17.1000, 300, 5f, 4f);
        TestSupport.fix(locationManager, time + 2000, 48.1410, 17.1000, 312, 4f, 4f);
        TestSupport.fix(locationManager, time + 3000, 48.1420, 17.1000, 305, 2f, 3f);
        // Last speed 2 m/s × 3.6 = 7.2 km/h and max 5 m/s = 18.0 km/h. Heights 300, 312 and 305
        // give 12 m up and 7 m down.
        assertEquals("7.2 km/h", text(R.id.tvHudSpeed));
        assertEquals("Vzdialenosť: 0.22 km", text(R.id.tvCardTotalDist));
        assertEquals("Max: 18.0 km/h", text(R.id.tvCardMaxSpeed));
        assertEquals("Priemer: 266.9 km/h", text(R.id.tvCardAvgSpeed)); // 222.4 m in 3 moving seconds
        assertEquals("Výška: 305 m", text(R.id.tvCardAltitude));
        assertEquals("Stúpanie: 12 m", text(R.id.tvCardAscent));
        assertEquals("Klesanie: 7 m", text(R.id.tvCardDescent));
        assertEquals("Presnosť: ±3 m", text(R.id.tvCardAccuracy));
        // Only the leading digits are pinned, since the elapsed time depends on the running clock.
        assertTrue(text(R.id.tvCardTripTime).startsWith("Čas: 0:00:0"));

        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int svid = 1; svid <= 9; svid++) {
            // Nine Galileo satellites, with the used-in-fix flag set for svid 1 to 5, give 5/9.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GALILEO, svid, 30f, 45f, 90f, true, true, svid <= 5, false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(satellites.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Satelity: 5/9", text(R.id.tvHudSatellites));
    }

    @Test
    public void batteryLevelReachesTheStrip() {
        launch();
        // Level 30 of scale 200 gives 15 %.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, ((BatteryStripView) view(R.id.batteryStripControls)).getBatteryLevel());
        assertEquals("Batéria: 15 %", text(R.id.tvCardBattery));
    }

    @Test
    public void interruptedTripIsOfferedAndResumed() {
        grantLocation();
        // An unfinished trip that exists before launch makes onCreate show the resume dialog.
        long tripId = db.startNewTrip("Prerušená");
        launch();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_RESUME_TRIP, resume.getAction());
        // The trip id travels as the trip_id extra; reading -1 would mean it was left out.
        assertEquals(tripId, resume.getLongExtra("trip_id", -1));
    }

    @Test
    public void historyListsRenamesAndDeletesTrips() {
        long tripId = db.startNewTrip("Ranná");
        // Two points 60 s apart, 0.001° of latitude, at 5 and 2 m/s. They give 0.11 km, 0:01:00
        // and a max of 18.0 km/h. 12.6 km/h equals their mean speed of 3.5 m/s, and one flow point
        // and one tech point give 50/50.
        db.insertPoint(new TrackPoint(tripId, 48.1400, 17.1000, 140, 5f, 5f, 0));
        db.insertPoint(new TrackPoint(tripId, 48.1410, 17.1000, 150, 2f, 5f, 60_000));
        db.finishTrip(tripId, "/gpx/ranna.gpx");
        launch();
        click(R.id.btnViewTripsSettings);
        Dialog history = ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.lvTrips);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(itemText(row, R.id.tvItemTitle).startsWith("Ranná\n"));
        assertEquals("0.11 km", itemText(row, R.id.tvItemDistance));
        assertEquals("0:01:00 | Priemer 12.6 km/h | Max 18.0 km/h", itemText(row, R.id.tvItemStats));
        assertEquals("Flow 50% | Tech 50% | Tlačenie 0%", itemText(row, R.id.tvItemTerrain));

        // The row fetched before renaming still carries listeners for the same Trip object, so it
        // can drive both rename and delete.
        row.findViewById(R.id.tvItemTitle).performLongClick();
        // The rename dialog's view is its EditText, which the test fills before confirming.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Kopec");
        confirm(rename);
        assertEquals("Kopec", db.getTrip(tripId).getName());
        // A fresh getView shows the new name because the adapter's Trip was renamed in place.
        assertTrue(itemText(list.getAdapter().getView(0, null, list), R.id.tvItemTitle).startsWith("Kopec\n"));

        row.findViewById(R.id.btnItemDelete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(db.getTrip(tripId));
        assertEquals(0, list.getAdapter().getCount());

        history.findViewById(R.id.btnCloseHistory).performClick();
        assertFalse(history.isShowing());
    }

    @Test
    public void recoverySavesUnfinishedTripsButNotWhileRecording() throws Exception {
        long tripId = db.startNewTrip("Neuložená");
        db.insertPoint(new TrackPoint(tripId, 48.1400, 17.1000, 140, 5f, 5f, 0));
        db.insertPoint(new TrackPoint(tripId, 48.1410, 17.1000, 150, 2f, 5f, 60_000));
        launch();
        click(R.id.btnRecoverTripsSettings);
        // Recovery runs on a worker thread, so the toast is awaited by polling.
        awaitToast("Obnovené jazdy: 1");
        assertTrue(new File(db.getTrip(tripId).getGpxPath()).isFile());

        grantLocation();
        // With the service recording, recovery must refuse and leave the service's trip
        // unfinished.
        Robolectric.buildService(TrackingService.class).create().withIntent(new Intent(TrackingService.ACTION_START)).startCommand(0, 1);
        click(R.id.btnRecoverTripsSettings);
        assertEquals("Najprv ukonči prebiehajúci záznam.", ShadowToast.getTextOfLatestToast());
        assertEquals(TrackingService.getCurrentTripId(), db.getUnfinishedTrip().getId());
    }

    @Test
    public void mapInfoFollowsDeleteAndDownloadShowsItsError() throws Exception {
        File mapDir = MapDownloadManager.getPrimaryMapDir(app);
        try (FileOutputStream out = new FileOutputStream(new File(mapDir, "Topo.zip"))) {
            out.write(new byte[2048]);
        }
        launch();
        assertEquals("Offline mapa: Topo.zip (2.0 KB)", text(R.id.tvMapStorageInfo));
        click(R.id.btnDeleteMap);
        assertEquals("Offline mapa nie je stiahnutá.", text(R.id.tvMapStorageInfo));

        // The free space reported for the map folder is too small, so the download ends with the
        // storage error.
        ShadowStatFs.registerStats(mapDir, 1000, 10, 10);
        view(R.id.btnDownloadMap).performClick(); // its answer waits on the main looper
        assertFalse(view(R.id.btnDownloadMap).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.progressBarMapDownload).getVisibility());
        // Polls for up to 500 × 20 ms = 10 s for the callback to re-enable the button.
        for (int i = 0; i < 500 && !view(R.id.btnDownloadMap).isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Nedostatok miesta na úložisku (potrebných min. 25 MB).", text(R.id.tvMapDownloadStatus));
        assertEquals(View.GONE, view(R.id.progressBarMapDownload).getVisibility());
    }

    @Test
    public void showsTheVersion() {
        launch();
        // tvAppVersion is the app name plus BuildConfig.VERSION_NAME, so this expectation follows
        // the build's version name.
        assertEquals("LorvoVel v1.2.22 (5e3caac)", text(R.id.tvAppVersion));
    }

    private void launch() {
        // setup() runs create, start and resume, so onResume's state refresh has already happened.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grantLocation() {
        // The notification permission stays ungranted, yet start proceeds because only fine
        // location decides.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void status(int state) {
        broadcast(new Intent(TrackingService.BROADCAST_STATUS).putExtra("state", state));
    }

    private void broadcast(Intent intent) {
        // Setting the package makes the broadcast reach the receiver that is registered as not
        // exported.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(AlertDialog dialog) {
        // Clicks the positive button, then idles so the work the handler posts runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitToast(String text) throws InterruptedException {
        // Polls for up to 500 × 20 ms, idling the main looper each turn so runOnUiThread work can
        // run.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String itemText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
