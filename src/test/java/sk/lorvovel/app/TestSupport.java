/*
 * Helpers shared by the Robolectric tests. reset uses reflection to clear TripDatabase's singleton
 * and TrackingService's static state, which otherwise carry over between tests in one process. fix
 * delivers a simulated GPS location after moving the main looper's clock forward one second, so
 * consecutive fixes are spaced as the service requests them.
 */
package sk.lorvovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

final class TestSupport {
    private TestSupport() {}

    /** Clears the app's process-wide state, which outlives a single Robolectric test. */
    static void reset() throws Exception {
        // setStatic returns the previous value, so the old database can be closed after the
        // singleton is cleared.
        TripDatabase db = (TripDatabase) setStatic(TripDatabase.class, "instance", null);
        if (db != null) db.close();
        setStatic(TrackingService.class, "currentState", TrackingService.STATE_IDLE);
        setStatic(TrackingService.class, "isResumingFirstPoint", false);
    }

    /** Delivers a GPS fix a second after the last one, as the service asks for them. */
    static void fix(LocationManager locationManager, long time, double latitude, double longitude, double altitude, float speed, float accuracy) {
        // Advancing the fake clock by a second first makes the elapsed-realtime stamp below one
        // second later than the previous fix's, and runs any tasks that fall due in that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Idling runs whatever the location listener posted to the main looper before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField sees only fields declared on that exact class; the null receiver reads and
     * writes the static field.
     */
    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
