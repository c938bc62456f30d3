/*
 * Tests TripDatabase directly on a freshly reset singleton: trip listing order, renaming, deleting
 * a trip together with its points, reading points after a given id, rounding of the riding-style
 * shares, and recovery of trips left unfinished. Short sleeps separate trips whose order depends
 * on when they were started.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripDatabaseTest {
    private Application app;
    private TripDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = TripDatabase.getInstance(app);
    }

    @Test
    public void listsNewestFirstRenamesAndDeletesWithPoints() throws Exception {
        long older = db.startNewTrip("Ráno");
        // The 5 ms pause keeps the two trips from sharing a start time, so their newest-first
        // order is well defined.
        Thread.sleep(5);
        long newer = db.startNewTrip("Večer");
        db.insertPoint(new TrackPoint(newer, 48.1, 17.1, 140, 3f, 5f, 1_000));

        List<Trip> trips = db.getAllTrips();
        assertEquals(newer, trips.get(0).getId());
        assertEquals(older, trips.get(1).getId());

        db.updateTripName(older, "Kopec");
        assertEquals("Kopec", db.getTrip(older).getName());

        db.deleteTrip(newer);
        assertNull(db.getTrip(newer));
        assertEquals(0, db.getPointsForTrip(newer).size());
        assertEquals(1, db.getAllTrips().size());
    }

    @Test
    public void pointsAfterAnIdComeInInsertionOrder() {
        long trip = db.startNewTrip("Body");
        // Timestamps fall while insertion goes on, so the result must follow insertion order
        // rather than time. The point with id first is excluded, and id 0 returns all three.
        long first = db.insertPoint(new TrackPoint(trip, 48.1, 17.1, 140, 3f, 5f, 3_000));
        db.insertPoint(new TrackPoint(trip, 48.2, 17.1, 140, 3f, 5f, 2_000));
        db.insertPoint(new TrackPoint(trip, 48.3, 17.1, 140, 3f, 5f, 1_000));

        List<TrackPoint> after = db.getPointsForTripAfter(trip, first);
        assertEquals(2, after.size());
        assertEquals(48.2, after.get(0).getLatitude(), 1e-9);
        assertEquals(48.3, after.get(1).getLatitude(), 1e-9);
        assertEquals(3, db.getPointsForTripAfter(trip, 0).size());
    }

    @Test
    public void sharesSumTo100WhenHikeAndTechnicalBothRoundUp() {
        long trip = db.startNewTrip("Stúpanie");
        for (int i = 0; i < 8; i++) {
            // Five points at 1 m/s (3.6 km/h, hike) and three at 2 m/s (7.2 km/h, technical). 5/8
            // = 62.5 % and 3/8 = 37.5 % would both round up to 101 in total, so technical is
            // expected to drop to 37.
            db.insertPoint(new TrackPoint(trip, 48.1 + i * 0.0001, 17.1, 140, i < 5 ? 1f : 2f, 5f, i * 1000));
        }
        // finishTrip accepts a null GPX path here and returns the finished trip with its computed
        // shares.
        Trip done = db.finishTrip(trip, null);
        assertEquals(63, done.getHikePercent());
        assertEquals(37, done.getTechnicalPercent());
        assertEquals(0, done.getFlowPercent());
    }

    @Test
    public void recoveryFinalizesTripsWithPointsAndDeletesEmptyOnes() throws Exception {
        long done = db.startNewTrip("Hotová");
        db.insertPoint(new TrackPoint(done, 48.1, 17.1, 140, 3f, 5f, 1_000));
        // This trip already has a GPX path, so recovery must leave it as it is.
        db.finishTrip(done, "/gpx/hotova.gpx");
        long empty = db.startNewTrip("Prázdna");
        // The pause makes the interrupted trip start later than the empty one.
        Thread.sleep(5);
        long cut = db.startNewTrip("Prerušená");
        db.insertPoint(new TrackPoint(cut, 48.10, 17.1, 140, 3f, 5f, 1_000));
        // Two points 60 s apart and 0.01° of latitude apart, about 1112 m.
        db.insertPoint(new TrackPoint(cut, 48.11, 17.1, 150, 5f, 5f, 61_000));

        assertEquals(cut, db.getUnfinishedTrip().getId());

        // Only the trip with points is finalized, with its duration, distance and a written GPX
        // file; the empty trip is deleted, and afterwards no unfinished trip remains.
        List<Trip> recovered = db.recoverUnfinishedTrips(app);
        assertEquals(1, recovered.size());
        Trip trip = recovered.get(0);
        assertEquals(cut, trip.getId());
        assertEquals(60, trip.getDurationSeconds());
        assertEquals(1112, trip.getTotalDistanceMeters(), 2);
        assertTrue(new File(trip.getGpxPath()).isFile());
        assertNull(db.getTrip(empty));
        assertNull(db.getUnfinishedTrip());
        assertEquals("/gpx/hotova.gpx", db.getTrip(done).getGpxPath());
    }
}
