/*
 * Stores recorded trips and their GPS track points in a local SQLite database reached through one
 * shared helper. A trip row is created when recording starts, points are appended as they arrive,
 * and finishing reads the points back to compute distance, speeds, duration and the shares of time
 * spent in three speed bands, then writes those into the trip row. A trip counts as unfinished
 * while it has no end time or no GPX path. Recovery finds such trips, exports a GPX file for each
 * and finishes them, while trips with no points are deleted.
 */
package sk.lorvovel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TripDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lorvovel.db";
    private static final int DATABASE_VERSION = 1;
    private static TripDatabase instance;

    /**
     * Synchronized so concurrent first calls build only one helper; it keeps the application
     * context rather than the caller's, so no activity is held for the life of the process.
     */
    public static synchronized TripDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TripDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private TripDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; later schema changes must raise the
     * version and go through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTrips = "CREATE TABLE trips (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "start_time INTEGER, " +
                "end_time INTEGER, " +
                "total_distance REAL DEFAULT 0, " +
                "max_speed REAL DEFAULT 0, " +
                "avg_speed REAL DEFAULT 0, " +
                "duration_seconds INTEGER DEFAULT 0, " +
                "hike_percent INTEGER DEFAULT 0, " +
                "technical_percent INTEGER DEFAULT 0, " +
                "flow_percent INTEGER DEFAULT 0, " +
                "gpx_path TEXT" +
                ");";
        db.execSQL(createTrips);

        // Points carry the owning trip's id; every point query filters on it.
        String createPoints = "CREATE TABLE track_points (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "trip_id INTEGER, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "altitude REAL, " +
                "speed REAL, " +
                "accuracy REAL, " +
                "timestamp INTEGER, " +
                "FOREIGN KEY (trip_id) REFERENCES trips(id) ON DELETE CASCADE" +
                ");";
        db.execSQL(createPoints);
        
        // Index for faster queries
        db.execSQL("CREATE INDEX idx_points_trip ON track_points(trip_id);");
    }

    /**
     * Any version change drops both tables and recreates them, so all stored trips and points are
     * lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS track_points");
        db.execSQL("DROP TABLE IF EXISTS trips");
        onCreate(db);
    }

    /**
     * Only the name and start time are set; end_time and gpx_path stay NULL, which is what makes
     * the row match the unfinished-trip queries until it is finished. The return value is the new
     * row id, or -1 if the insert fails.
     */
    public long startNewTrip(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("start_time", System.currentTimeMillis());
        return db.insert("trips", null, cv);
    }

    /**
     * Writes the id back into the point so the caller can pass it as the lastPointId of
     * getPointsForTripAfter and fetch only newer points.
     */
    public long insertPoint(TrackPoint p) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("trip_id", p.getTripId());
        cv.put("latitude", p.getLatitude());
        cv.put("longitude", p.getLongitude());
        cv.put("altitude", p.getAltitude());
        cv.put("speed", p.getSpeed());
        cv.put("accuracy", p.getAccuracy());
        cv.put("timestamp", p.getTimestamp());
        long id = db.insert("track_points", null, cv);
        p.setId(id);
        return id;
    }

    /**
     * Returns the points of a trip whose id is greater than lastPointId, in insertion order, since
     * AUTOINCREMENT ids only grow. Passing 0 returns all of them, and an empty list comes back
     * when nothing is newer.
     */
    public List<TrackPoint> getPointsForTripAfter(long tripId, long lastPointId) {
        List<TrackPoint> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("track_points", null, "trip_id=? AND id>?", 
                new String[]{String.valueOf(tripId), String.valueOf(lastPointId)}, 
                null, null, "id ASC");
        if (c != null && c.moveToFirst()) {
            do {
                TrackPoint pt = new TrackPoint(tripId,
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getDouble(c.getColumnIndexOrThrow("altitude")),
                        c.getFloat(c.getColumnIndexOrThrow("speed")),
                        c.getFloat(c.getColumnIndexOrThrow("accuracy")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp")));
                pt.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                list.add(pt);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return list;
    }

    /**
     * Unlike getPointsForTripAfter this orders by timestamp, so finishTrip measures distance and
     * duration in recorded time order even if points were inserted out of order.
     */
    public List<TrackPoint> getPointsForTrip(long tripId) {
        List<TrackPoint> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("track_points", null, "trip_id=?", 
                new String[]{String.valueOf(tripId)}, null, null, "timestamp ASC");
        if (c != null && c.moveToFirst()) {
            do {
                TrackPoint pt = new TrackPoint(tripId,
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getDouble(c.getColumnIndexOrThrow("altitude")),
                        c.getFloat(c.getColumnIndexOrThrow("speed")),
                        c.getFloat(c.getColumnIndexOrThrow("accuracy")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp")));
                pt.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                list.add(pt);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return list;
    }

    /**
     * Computes the trip statistics from its stored points and saves them in the trip row,
     * returning the row as re-read from the database. A trip with no points is deleted instead and
     * null is returned.
     */
    public Trip finishTrip(long tripId, String gpxPath) {
        List<TrackPoint> points = getPointsForTrip(tripId);
        long endTime = System.currentTimeMillis();

        if (points.isEmpty()) {
            // Discard empty trips
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("trips", "id=?", new String[]{String.valueOf(tripId)});
            return null;
        }

        double totalDist = 0;
        float maxSpeedKmh = 0;
        double speedSumKmh = 0;
        int movingPointsCount = 0;
        
        int hikeCount = 0;
        int techCount = 0;
        int flowCount = 0;

        // Maximum speed counts every point, stopped ones included, while the average and the speed
        // bands use only moving points.
        for (int i = 0; i < points.size(); i++) {
            TrackPoint pt = points.get(i);
            float spdKmh = pt.getSpeedKmh();
            if (spdKmh > maxSpeedKmh) {
                maxSpeedKmh = spdKmh;
            }
            
            // Points at or below 1.5 km/h count as stopped. The bands are: under 6 km/h hike, 6 to
            // 15 km/h inclusive technical, above 15 flow; for example 6.0 is technical and 15.0 is
            // still technical.
            if (spdKmh > 1.5f) { // moving threshold
                speedSumKmh += spdKmh;
                movingPointsCount++;
                
                if (spdKmh < 6.0f) {
                    hikeCount++;
                } else if (spdKmh <= 15.0f) {
                    techCount++;
                } else {
                    flowCount++;
                }
            }

            // Distance in metres is the sum of straight-line steps between consecutive points,
            // moving or not; a single-point trip has distance 0.
            if (i > 0) {
                TrackPoint prev = points.get(i - 1);
                float[] res = new float[1];
                Location.distanceBetween(prev.getLatitude(), prev.getLongitude(),
                                           pt.getLatitude(), pt.getLongitude(), res);
                totalDist += res[0];
            }
        }

        float avgSpeedKmh = movingPointsCount > 0 ? (float) (speedSumKmh / movingPointsCount) : 0;
        long startTime = points.get(0).getTimestamp();
        long finalEndTime = points.get(points.size() - 1).getTimestamp();
        // Duration comes from the first and last point timestamps, not the start_time column, and
        // is at least 1 second: points 500 ms apart give 0 by integer division, raised to 1.
        long durationSec = Math.max(1, (finalEndTime - startTime) / 1000);

        // With no moving points all three shares are 0 rather than summing to 100.
        int hikePct = (movingPointsCount > 0) ? (int) Math.round(hikeCount * 100.0 / movingPointsCount) : 0;
        int techPct = (movingPointsCount > 0) ? Math.min(100 - hikePct, (int) Math.round(techCount * 100.0 / movingPointsCount)) : 0;
        // Flow takes the remainder so the three shares always sum to 100; with 1 hike, 1 technical
        // and 1 flow point, hike and technical round to 33 each and flow gets 34. Technical is
        // capped at what hike leaves, so 5 hike and 3 technical points give 63, 37 and 0.
        int flowPct = (movingPointsCount > 0) ? (100 - hikePct - techPct) : 0;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // end_time is the last point's timestamp, so a finished trip ends when its last fix was
        // recorded.
        cv.put("end_time", finalEndTime);
        cv.put("total_distance", totalDist);
        cv.put("max_speed", maxSpeedKmh);
        cv.put("avg_speed", avgSpeedKmh);
        cv.put("duration_seconds", durationSec);
        cv.put("hike_percent", hikePct);
        cv.put("technical_percent", techPct);
        cv.put("flow_percent", flowPct);
        // A null path leaves any stored gpx_path untouched; if none was stored the trip still
        // matches the unfinished queries afterwards.
        if (gpxPath != null) {
            cv.put("gpx_path", gpxPath);
        }
        db.update("trips", cv, "id=?", new String[]{String.valueOf(tripId)});

        return getTrip(tripId);
    }

    public void updateTripName(long tripId, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        db.update("trips", cv, "id=?", new String[]{String.valueOf(tripId)});
    }

    public void updateTripGpxPath(long tripId, String gpxPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("gpx_path", gpxPath);
        db.update("trips", cv, "id=?", new String[]{String.valueOf(tripId)});
    }

    /**
     * Returns null when no row has this id.
     */
    public Trip getTrip(long tripId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("trips", null, "id=?", new String[]{String.valueOf(tripId)}, null, null, null);
        Trip trip = null;
        if (c != null && c.moveToFirst()) {
            trip = new Trip(
                    c.getLong(c.getColumnIndexOrThrow("id")),
                    c.getString(c.getColumnIndexOrThrow("name")),
                    c.getLong(c.getColumnIndexOrThrow("start_time")),
                    c.getLong(c.getColumnIndexOrThrow("end_time")),
                    c.getDouble(c.getColumnIndexOrThrow("total_distance")),
                    c.getFloat(c.getColumnIndexOrThrow("max_speed")),
                    c.getFloat(c.getColumnIndexOrThrow("avg_speed")),
                    c.getLong(c.getColumnIndexOrThrow("duration_seconds")),
                    c.getInt(c.getColumnIndexOrThrow("hike_percent")),
                    c.getInt(c.getColumnIndexOrThrow("technical_percent")),
                    c.getInt(c.getColumnIndexOrThrow("flow_percent")),
                    c.getString(c.getColumnIndexOrThrow("gpx_path"))
            );
        }
        if (c != null) c.close();
        return trip;
    }

    /**
     * Newest trips first, by start time.
     */
    public List<Trip> getAllTrips() {
        List<Trip> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("trips", null, null, null, null, null, "start_time DESC");
        if (c != null && c.moveToFirst()) {
            do {
                list.add(new Trip(
                        c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("name")),
                        c.getLong(c.getColumnIndexOrThrow("start_time")),
                        c.getLong(c.getColumnIndexOrThrow("end_time")),
                        c.getDouble(c.getColumnIndexOrThrow("total_distance")),
                        c.getFloat(c.getColumnIndexOrThrow("max_speed")),
                        c.getFloat(c.getColumnIndexOrThrow("avg_speed")),
                        c.getLong(c.getColumnIndexOrThrow("duration_seconds")),
                        c.getInt(c.getColumnIndexOrThrow("hike_percent")),
                        c.getInt(c.getColumnIndexOrThrow("technical_percent")),
                        c.getInt(c.getColumnIndexOrThrow("flow_percent")),
                        c.getString(c.getColumnIndexOrThrow("gpx_path"))
                ));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return list;
    }

    /**
     * Returns the most recently started trip that has no end time or no GPX path, or null if none
     * matches.
     */
    public Trip getUnfinishedTrip() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("trips", null, "end_time IS NULL OR end_time = 0 OR gpx_path IS NULL OR length(gpx_path) = 0",
                null, null, null, "start_time DESC", "1");
        Trip trip = null;
        if (c != null && c.moveToFirst()) {
            trip = new Trip(
                    c.getLong(c.getColumnIndexOrThrow("id")),
                    c.getString(c.getColumnIndexOrThrow("name")),
                    c.getLong(c.getColumnIndexOrThrow("start_time")),
                    c.getLong(c.getColumnIndexOrThrow("end_time")),
                    c.getDouble(c.getColumnIndexOrThrow("total_distance")),
                    c.getFloat(c.getColumnIndexOrThrow("max_speed")),
                    c.getFloat(c.getColumnIndexOrThrow("avg_speed")),
                    c.getLong(c.getColumnIndexOrThrow("duration_seconds")),
                    c.getInt(c.getColumnIndexOrThrow("hike_percent")),
                    c.getInt(c.getColumnIndexOrThrow("technical_percent")),
                    c.getInt(c.getColumnIndexOrThrow("flow_percent")),
                    c.getString(c.getColumnIndexOrThrow("gpx_path"))
            );
        }
        if (c != null) c.close();
        return trip;
    }

    /**
     * Exports the points to GPX and then finishes the trip. The Trip given to the exporter is read
     * before finishTrip runs, so its statistics are whatever the row held at that moment.
     */
    public Trip finalizeTrip(Context context, long tripId) {
        List<TrackPoint> points = getPointsForTrip(tripId);
        // A trip with no points is removed and yields null, matching what finishTrip does for
        // empty trips.
        if (points == null || points.isEmpty()) {
            deleteTrip(tripId);
            return null;
        }

        Trip trip = getTrip(tripId);
        if (trip == null) return null;

        String gpxPath = null;
        // Any export failure is swallowed and the trip is still finished with a null path, so its
        // statistics are saved but it stays matched by the unfinished queries and is retried on
        // the next recovery.
        try {
            File gpxFile = GpxExporter.exportTripToGpx(context, trip, points);
            if (gpxFile != null) {
                gpxPath = gpxFile.getAbsolutePath();
            }
        } catch (Exception ignored) {}

        return finishTrip(tripId, gpxPath);
    }

    /**
     * Finalizes every trip matching the unfinished condition, including one that is still being
     * recorded if called at that time. Returns only the trips that had points; empty ones are
     * deleted and left out.
     */
    public List<Trip> recoverUnfinishedTrips(Context context) {
        List<Trip> recoveredList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        
        // Find all unfinished trips or trips without an exported GPX file
        Cursor c = db.query("trips", null, 
                "end_time IS NULL OR end_time = 0 OR gpx_path IS NULL OR length(gpx_path) = 0", 
                null, null, null, "start_time DESC");
                
        // Ids are collected and the cursor closed before any trip is finalized, because finalizing
        // updates and deletes rows of the same table.
        List<Long> unfinishedIds = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                unfinishedIds.add(c.getLong(c.getColumnIndexOrThrow("id")));
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        for (long tripId : unfinishedIds) {
            Trip finalized = finalizeTrip(context, tripId);
            if (finalized != null) {
                recoveredList.add(finalized);
            }
        }
        return recoveredList;
    }

    /**
     * Point rows are deleted explicitly before the trip row, so they are removed whether or not
     * SQLite enforces the foreign key cascade.
     */
    public void deleteTrip(long tripId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("track_points", "trip_id=?", new String[]{String.valueOf(tripId)});
        db.delete("trips", "id=?", new String[]{String.valueOf(tripId)});
    }
}
