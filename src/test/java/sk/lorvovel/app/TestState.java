package sk.lorvovel.app;

import java.lang.reflect.Field;

/** Clears the app's process-wide state, which outlives a single Robolectric test. */
final class TestState {
    private TestState() {}

    static void reset() throws Exception {
        TripDatabase db = (TripDatabase) setStatic(TripDatabase.class, "instance", null);
        if (db != null) db.close();
        setStatic(TrackingService.class, "currentState", TrackingService.STATE_IDLE);
        setStatic(TrackingService.class, "isResumingFirstPoint", false);
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
