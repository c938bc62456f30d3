/*
 * Drives TrackingService through start commands and simulated GPS and GNSS events, then checks the
 * trip database, the broadcasts and the service's static getters. setUp resets the process-wide
 * state, grants location permissions, creates the service and opens the shared database. send
 * delivers one start command and idles the main looper. fix spaces fixes one second apart in both
 * location time and the fake clock. Stopping a trip finishes on another thread, so results of a
 * stop are polled for rather than read at once.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private Application app;
    private LocationManager locationManager;
    private ServiceController<TrackingService> service;
    private TripDatabase db;
    /**
     * Location timestamps start at the current wall-clock time, and each fix adds 1000 ms before
     * use.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        service = Robolectric.buildService(TrackingService.class).create();
        db = TripDatabase.getInstance(app);
    }

    @Test
    public void recordsTripAndStopSavesStatsAndGpx() throws Exception {
        send(new Intent(TrackingService.ACTION_START).putExtra("trip_name", "Devín"));
        long tripId = TrackingService.getCurrentTripId();
        // Speeds are in m/s, so 5 m/s × 3.6 = 18 km/h; the other fixes give 7.2, 3.6 and 0.72
        // km/h.
        fix(48.1400, 17.1000, 140, 5f, 4f);   // 18 km/h: flow
        fix(48.1404, 17.1000, 146, 2f, 4f);   // 7.2 km/h: technical
        fix(48.1408, 17.1000, 143, 1f, 4f);   // 3.6 km/h: hike
        fix(48.1408, 17.1000, 143, 0.2f, 4f); // standing: out of the average and the shares
        send(new Intent(TrackingService.ACTION_STOP));

        Trip trip = awaitGpx(tripId);
        assertEquals("Devín", trip.getName());
        // Each 0.0004° step of latitude is about 44.5 m, and the two steps give about 89 m; the
        // last fix does not move.
        assertEquals(89, trip.getTotalDistanceMeters(), 1);
        assertEquals(18f, trip.getMaxSpeedKmh(), 0.01f);
        // The standing fix at 0.72 km/h is left out, so the average is taken over the three moving
        // speeds: 28.8 / 3 = 9.6 km/h.
        assertEquals((18f + 7.2f + 3.6f) / 3, trip.getAvgSpeedKmh(), 0.01f);
        // Four fixes one second apart span 3 seconds.
        assertEquals(3, trip.getDurationSeconds());
        // Three equal shares of 33.3 % must still add up to 100, and the test expects the extra
        // point to go to flow.
        assertEquals(34, trip.getFlowPercent());
        assertEquals(33, trip.getTechnicalPercent());
        assertEquals(33, trip.getHikePercent());
        String gpx = new String(Files.readAllBytes(new File(trip.getGpxPath()).toPath()), "UTF-8");
        // Splitting on "<trkpt " gives one more piece than there are occurrences, so all four
        // fixes, the standing one included, are written to the GPX file.
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        assertEquals(TrackingService.STATE_IDLE, TrackingService.getCurrentState());
    }

    @Test
    public void startWithoutTripNameNamesTripAfterTheDate() {
        send(new Intent(TrackingService.ACTION_START));
        // With no trip_name extra, the stored name begins with "Trip ".
        assertTrue(db.getTrip(TrackingService.getCurrentTripId()).getName().startsWith("Trip "));
    }

    @Test
    public void inaccurateFixesAndFixesWhilePausedAreNotStored() {
        send(new Intent(TrackingService.ACTION_START));
        long tripId = TrackingService.getCurrentTripId();
        // A 45 m accuracy is rejected. The update then reports is_gps_fixed as false, and because
        // the default is true, a missing extra would fail the check.
        fix(48.1400, 17.1000, 140, 5f, 45f);
        Intent waiting = lastBroadcast(TrackingService.BROADCAST_UPDATE);
        assertEquals(false, waiting.getBooleanExtra("is_gps_fixed", true));
        assertEquals(0, db.getPointsForTrip(tripId).size());

        // Only this fix and the one after the resume are stored, giving 2 points. The 0.0001° step
        // of about 11.1 m is measured from the paused fix at 48.1500, not from the stored 48.1400,
        // which would give about 1123 m.
        fix(48.1400, 17.1000, 140, 5f, 10f);
        send(new Intent(TrackingService.ACTION_PAUSE));
        fix(48.1500, 17.1000, 140, 5f, 10f);
        send(new Intent(TrackingService.ACTION_RESUME));
        fix(48.1501, 17.1000, 140, 5f, 10f);
        assertEquals(2, db.getPointsForTrip(tripId).size());
        // Ridden while paused is not distance: only the 11 m after the resume count.
        assertEquals(11.1, TrackingService.getTotalDistanceMeters(), 0.5);
    }

    @Test
    public void stopWithNoPointsDiscardsTheTripAndSaysSo() throws Exception {
        send(new Intent(TrackingService.ACTION_START));
        long tripId = TrackingService.getCurrentTripId();
        send(new Intent(TrackingService.ACTION_STOP));
        // The discard is reported in a broadcast carrying the zero_points_discarded extra,
        // together with the state, and the empty trip row is removed.
        assertEquals(TrackingService.STATE_IDLE, awaitBroadcastWith("zero_points_discarded").getIntExtra("state", -1));
        assertNull(db.getTrip(tripId));
    }

    @Test
    public void startDuringTheSaveOfTheLastTripKeepsTheNewRecordingRunning() throws Exception {
        send(new Intent(TrackingService.ACTION_START));
        // Holding the database keeps the save thread waiting until the new trip has started.
        db.getWritableDatabase().beginTransaction();
        send(new Intent(TrackingService.ACTION_STOP));
        send(new Intent(TrackingService.ACTION_START));
        db.getWritableDatabase().endTransaction();
        // The new START came in before the blocked save finished, so the discard broadcast must
        // report RECORDING, and the service must neither stop itself nor leave the foreground.
        assertEquals(TrackingService.STATE_RECORDING, awaitBroadcastWith("zero_points_discarded").getIntExtra("state", -1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void resumeTripRebuildsStatsAndSkipsTheFirstNewFix() {
        // The trip is built directly in the database: two points 0.001° apart (about 111.2 m), 4 s
        // apart, climbing 8 m, with the higher speed at 7 m/s.
        long tripId = db.startNewTrip("Prerušená");
        long t0 = System.currentTimeMillis() - 60_000;
        db.insertPoint(new TrackPoint(tripId, 48.1400, 17.1000, 100, 5f, 5f, t0));
        db.insertPoint(new TrackPoint(tripId, 48.1410, 17.1000, 108, 7f, 5f, t0 + 4000));
        send(new Intent(TrackingService.ACTION_RESUME_TRIP).putExtra("trip_id", tripId));
        assertEquals(TrackingService.STATE_RECORDING, TrackingService.getCurrentState());
        assertEquals(tripId, TrackingService.getCurrentTripId());
        // After the resume, the distance is rebuilt from the stored points.
        assertEquals(111.2, TrackingService.getTotalDistanceMeters(), 0.5);

        // The first fix after a resume only sets the position, so the 1 km jump is neither stored
        // nor counted.
        fix(48.1500, 17.1000, 120, 3f, 5f);   // 1 km away: seeds the position only
        assertEquals(2, db.getPointsForTrip(tripId).size());
        assertEquals(111.2, TrackingService.getTotalDistanceMeters(), 0.5);

        fix(48.1501, 17.1000, 122, 3f, 5f);
        assertEquals(3, db.getPointsForTrip(tripId).size());
        // 111.2 m from the stored points plus 11.1 m for the 0.0001° step after the seeding fix.
        assertEquals(122.3, TrackingService.getTotalDistanceMeters(), 0.5);
        Intent update = lastBroadcast(TrackingService.BROADCAST_UPDATE);
        // The maximum comes from the stored 7 m/s, which is 25.2 km/h; the new fixes at 3 m/s are
        // slower.
        assertEquals(7f * 3.6f, update.getFloatExtra("max_speed", 0), 0.01f);
        // The ascent is 8 m (100→108) plus 2 m (120→122); the 12 m rise to the seeding fix is not
        // counted.
        assertEquals(10, update.getDoubleExtra("ascent", 0), 0.01);
        assertEquals(4 + 1, update.getLongExtra("moving_time", 0)); // 4 s between stored points, 1 s for the fix
    }

    @Test
    public void newTripAfterAResumedTripStoppedBeforeAnyFixStoresItsFirstFix() {
        // The resume is stopped before any fix arrives, and the new trip's first fix must still be
        // stored, so the resume's skip-first-fix behaviour must not carry into the next trip.
        long resumed = db.startNewTrip("Prerušená");
        db.insertPoint(new TrackPoint(resumed, 48.1400, 17.1000, 100, 5f, 5f, fixTime));
        send(new Intent(TrackingService.ACTION_RESUME_TRIP).putExtra("trip_id", resumed));
        send(new Intent(TrackingService.ACTION_STOP));
        send(new Intent(TrackingService.ACTION_START));
        fix(48.1500, 17.1000, 120, 3f, 5f);
        assertEquals(1, db.getPointsForTrip(TrackingService.getCurrentTripId()).size());
    }

    @Test
    public void satelliteCountsAreBroadcast() {
        send(new Intent(TrackingService.ACTION_START));
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++) {
            // The eighth argument is usedInFix, so satellites 1 and 2 are used and satellite 3 is
            // only visible: 3 in total, 2 used.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid != 3, false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
        Intent satellites = lastBroadcast(TrackingService.BROADCAST_SATELLITES);
        assertEquals(3, satellites.getIntExtra("total_sats", 0));
        assertEquals(2, satellites.getIntExtra("used_sats", 0));
    }

    @Test
    public void destroyWithoutStopRemovesLocationUpdates() {
        send(new Intent(TrackingService.ACTION_START));
        // Starting registers exactly one location listener, and destroying the service without a
        // stop must unregister it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        service.destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    private void send(Intent intent) {
        // Start flags 0 and start id 1; idling afterwards runs any work the command posted to the
        // main looper.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, double longitude, double altitude, float speed, float accuracy) {
        TestSupport.fix(locationManager, fixTime += 1000, latitude, longitude, altitude, speed, accuracy);
    }

    /**
     * Waits up to about 10 seconds for the background save to store a GPX path, then fails naming
     * the trip.
     */
    private Trip awaitGpx(long tripId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Trip trip = db.getTrip(tripId);
            if (trip != null && trip.getGpxPath() != null) return trip;
            Thread.sleep(20);
        }
        throw new AssertionError("trip " + tripId + " was not saved");
    }

    /**
     * Scans from the end, so it returns the most recent broadcast with that action.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Matches by extra alone, whatever the action, and returns the first such intent in the list.
     */
    private Intent awaitBroadcastWith(String extra) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.hasExtra(extra)) return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast with " + extra);
    }
}
