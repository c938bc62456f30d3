/*
 * Records a GPS trip in a foreground service that is driven by the start, pause, resume, stop and
 * resume-trip actions delivered to onStartCommand. Each fix accepted in onLocationChanged updates
 * running totals for distance, climb, speed and moving time, is stored as a point of the current
 * trip, and is broadcast to the app's own package together with those totals. The state and totals
 * live in static fields so that UI code can read them through the static getters. They keep their
 * values after the service stops, until the next start or resume-trip resets them. Stopping saves
 * the trip and its GPX export on a worker thread, then leaves the foreground and stops the
 * service.
 */
package sk.lorvovel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackingService extends Service implements LocationListener {

    /**
     * Used both to create the channel and to build every notification, so all status updates land
     * on one low-importance channel.
     */
    private static final String CHANNEL_ID = "lorvovel_tracking_channel";
    /**
     * Shared by startForeground and notify, so each update replaces the foreground notification in
     * place instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 9119;

    // Custom Broadcast Intents
    public static final String BROADCAST_UPDATE = "sk.lorvovel.app.LOCATION_UPDATE";
    /**
     * Carries the state, trip ID and total distance; the stop worker also sends it with a
     * zero_points_discarded flag when the stopped trip had no points.
     */
    public static final String BROADCAST_STATUS = "sk.lorvovel.app.STATUS_UPDATE";
    /**
     * Carries the total and used satellite counts from whichever satellite listener is registered.
     */
    public static final String BROADCAST_SATELLITES = "sk.lorvovel.app.SATELLITES_UPDATE";

    // Actions
    public static final String ACTION_START = "sk.lorvovel.app.ACTION_START";
    public static final String ACTION_PAUSE = "sk.lorvovel.app.ACTION_PAUSE";
    public static final String ACTION_RESUME = "sk.lorvovel.app.ACTION_RESUME";
    public static final String ACTION_STOP = "sk.lorvovel.app.ACTION_STOP";
    /**
     * Needs a long "trip_id" extra; without it the action is ignored.
     */
    public static final String ACTION_RESUME_TRIP = "sk.lorvovel.app.ACTION_RESUME_TRIP";

    // Tracker States
    public static final int STATE_IDLE = 0;
    /**
     * Pausing keeps GPS updates running; only this state stores points and grows the totals.
     */
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;

    // Static bindings for UI
    private static int currentState = STATE_IDLE;
    /**
     * Stays -1 until a trip starts in this process; stopping leaves the last trip's ID in place.
     */
    private static long currentTripId = -1;
    private static double totalDistanceMeters = 0;
    /**
     * The previous fix, used as the origin for the next distance and altitude step. It is also
     * updated while paused, so the distance covered during a pause is never added.
     */
    private static Location lastLocation = null;
    /**
     * Set only by resumeInterruptedTrip; the first good fix after that replaces the rebuilt last
     * point instead of being measured against it.
     */
    private static boolean isResumingFirstPoint = false;

    public static int getCurrentState() { return currentState; }
    public static long getCurrentTripId() { return currentTripId; }
    public static double getTotalDistanceMeters() { return totalDistanceMeters; }
    
    // Static statistics for computing UI
    private static float maxSpeedKmh = 0;
    /**
     * Wall-clock millis used for elapsed_time; while it is 0, before the first start, elapsed time
     * is reported as 0.
     */
    private static long startTime = 0;
    /**
     * Whole seconds. Each live moving fix adds one, which relies on the one-second interval
     * requested from the GPS provider.
     */
    private static long movingTimeSeconds = 0;
    private static double totalAscentMeters = 0;
    private static double totalDescentMeters = 0;
    /**
     * Becomes true on the first fix within 30 m accuracy, and is reset to false on start and stop.
     */
    private static boolean isGpsFixAcquired = false;
    
    // GPS Satellites Tracking
    private int satellitesTotal = 0;
    private int satellitesUsed = 0;
    
    private GnssStatus.Callback gnssStatusCallback;

    /**
     * Satellite listener for devices before Android 7.0, where GnssStatus is unavailable; it
     * rereads the full satellite list on each status event.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                if (locationManager != null) {
                    try {
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        if (gpsStatus != null) {
                            int total = 0;
                            int used = 0;
                            // Counts every reported satellite and those flagged as used in the
                            // current fix; for example, 12 visible with 8 used.
                            for (GpsSatellite sat : gpsStatus.getSatellites()) {
                                total++;
                                if (sat.usedInFix()) {
                                    used++;
                                }
                            }
                            satellitesTotal = total;
                            satellitesUsed = used;
                            
                            // setPackage limits delivery to receivers inside this app.
                            Intent intent = new Intent(BROADCAST_SATELLITES);
                            intent.setPackage(getPackageName());
                            intent.putExtra("total_sats", total);
                            intent.putExtra("used_sats", used);
                            sendBroadcast(intent);
                        }
                    } catch (SecurityException e) {
                        // Ignored if permission revoked
                    }
                }
            }
        }
    };

    /**
     * Registers the listener that fits the OS level; it is called on each start or resume-trip and
     * does nothing while the location manager is null.
     */
    private void registerSatelliteListener() {
        if (locationManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Built once per service instance and reused, so the same object can later be
                // passed to unregister.
                if (gnssStatusCallback == null) {
                    gnssStatusCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            // GnssStatus indexes satellites from 0 to count-1, and usedInFix is
                            // checked for each index.
                            int total = status.getSatelliteCount();
                            int used = 0;
                            for (int i = 0; i < total; i++) {
                                if (status.usedInFix(i)) used++;
                            }
                            satellitesTotal = total;
                            satellitesUsed = used;
                            
                            Intent intent = new Intent(BROADCAST_SATELLITES);
                            intent.setPackage(getPackageName());
                            intent.putExtra("total_sats", total);
                            intent.putExtra("used_sats", used);
                            sendBroadcast(intent);
                        }
                    };
                }
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        } catch (SecurityException e) {
            // Permission revoked
        }
    }

    /**
     * Mirrors the version branch of registerSatelliteListener; any exception is swallowed so that
     * stop and destroy carry on.
     */
    private void unregisterSatelliteListener() {
        if (locationManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (gnssStatusCallback != null) {
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                }
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static Location getLastLocation() { return lastLocation; }
    public static boolean isGpsFixAcquired() { return isGpsFixAcquired; }

    /**
     * Set once in onCreate; the satellite helpers return early when it is null.
     */
    private LocationManager locationManager;
    private TripDatabase db;
    /**
     * A partial wake lock keeps the CPU running with the screen off. It stays null if the power
     * service is unavailable, so every use checks for null.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        db = TripDatabase.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // Partial Wake Lock to maintain CPU background execution even with screen turned off
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorvoVel:TrackingWakeLock");
            // Not reference counted, so a single release frees it however many acquire calls came
            // before.
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an intent without an action does nothing.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                String tripName = intent.getStringExtra("trip_name");
                // A blank or whitespace-only name gets a default of "Trip " plus the month
                // abbreviation, day and time in the device locale.
                if (tripName == null || tripName.trim().isEmpty()) {
                    tripName = "Trip " + new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date());
                }
                startTracking(tripName);
            } else if (ACTION_PAUSE.equals(action)) {
                pauseTracking();
            } else if (ACTION_RESUME.equals(action)) {
                resumeTracking();
            } else if (ACTION_STOP.equals(action)) {
                stopTracking();
            } else if (ACTION_RESUME_TRIP.equals(action)) {
                long tripId = intent.getLongExtra("trip_id", -1);
                if (tripId != -1) {
                    resumeInterruptedTrip(tripId);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent and so does not resume recording.
        return START_STICKY;
    }

    private void startForegroundCompat(Notification notification) {
        // Android 10 and later take a foreground-service type here; the location type marks this
        // service as using location while in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Creates a new trip row and resets every static total before requesting fixes, so statistics
     * from an earlier trip never carry into the new one.
     */
    private void startTracking(String tripName) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // The returned ID tags every point inserted by onLocationChanged.
        currentTripId = db.startNewTrip(tripName);
        currentState = STATE_RECORDING;
        totalDistanceMeters = 0;
        maxSpeedKmh = 0;
        lastLocation = null;
        startTime = System.currentTimeMillis();
        movingTimeSeconds = 0;
        totalAscentMeters = 0;
        totalDescentMeters = 0;
        isGpsFixAcquired = false;
        isResumingFirstPoint = false;

        // Enters the foreground with a waiting-for-fix notification before location updates are
        // requested.
        startForegroundCompat(buildNotification("LorvoVel Záznam", "Čakám na GPS fix..."));

        try {
            registerSatelliteListener();
            // Asks for GPS fixes every 1000 ms with no minimum distance, so a fix can arrive each
            // second even when standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // Missing permission
        }
        sendStatusBroadcast();
    }

    /**
     * Continues recording into an existing trip: it rebuilds the totals by replaying the stored
     * points, restores the last point as lastLocation, then requests fixes again.
     */
    private void resumeInterruptedTrip(long tripId) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        currentTripId = tripId;
        currentState = STATE_RECORDING;
        isResumingFirstPoint = true;

        // Load trip to get name
        Trip trip = db.getTrip(tripId);
        
        // Fetch points to restore stats
        List<TrackPoint> existingPoints = db.getPointsForTrip(tripId);
        totalDistanceMeters = 0;
        maxSpeedKmh = 0;
        lastLocation = null;
        totalAscentMeters = 0;
        totalDescentMeters = 0;
        movingTimeSeconds = 0;
        startTime = System.currentTimeMillis(); // Default back

        if (existingPoints != null && !existingPoints.isEmpty()) {
            // Elapsed time counts from the trip's first stored point, not from this resume.
            startTime = existingPoints.get(0).getTimestamp();

            TrackPoint prev = null;
            for (TrackPoint p : existingPoints) {
                // Update peak speed
                float spd = (float) (p.getSpeed() * 3.6);
                if (spd > maxSpeedKmh) {
                    maxSpeedKmh = spd;
                }

                // Add distance & ascent/descent
                if (prev != null) {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in meters into results[0].
                    Location.distanceBetween(
                            prev.getLatitude(), prev.getLongitude(),
                            p.getLatitude(), p.getLongitude(),
                            results
                    );

                    // If moved > 1.5m, it's movement, otherwise jitter
                    if (results[0] > 1.5f || spd > 1.5f) {
                        totalDistanceMeters += results[0];
                    }

                    // Ascent/Descent
                    double altDiff = p.getAltitude() - prev.getAltitude();
                    // Changes within ±1 m are treated as noise: a rise of 0.8 m adds nothing, and
                    // a rise of 2.5 m adds 2.5 m of ascent.
                    if (altDiff > 1.0) {
                        totalAscentMeters += altDiff;
                    } else if (altDiff < -1.0) {
                        totalDescentMeters += Math.abs(altDiff);
                    }

                    // Moving Time: seconds between points; gaps of 2 minutes or more are skipped
                    if (spd > 1.5f) {
                        // For example, points 5000 ms apart at 10 km/h add 5 s, while a 180 s gap,
                        // or timestamps that are equal or out of order, add nothing.
                        long durationBetweenPts = (p.getTimestamp() - prev.getTimestamp()) / 1000;
                        if (durationBetweenPts > 0 && durationBetweenPts < 120) {
                            movingTimeSeconds += durationBetweenPts;
                        }
                    }
                }
                prev = p;
            }

            // Keep the last recorded location
            TrackPoint lastPt = existingPoints.get(existingPoints.size() - 1);
            // Only position, altitude and time are restored; the rebuilt location carries no speed
            // or accuracy.
            lastLocation = new Location(LocationManager.GPS_PROVIDER);
            lastLocation.setLatitude(lastPt.getLatitude());
            lastLocation.setLongitude(lastPt.getLongitude());
            lastLocation.setAltitude(lastPt.getAltitude());
            lastLocation.setTime(lastPt.getTimestamp());
        }

        // Falls back to "Ride" when the trip row cannot be loaded.
        String tName = (trip != null) ? trip.getName() : "Ride";
        startForegroundCompat(buildNotification("LorvoVel Záznam", "Pokračovanie v jazde: " + tName));

        try {
            registerSatelliteListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // Permission revoked
        }
        sendStatusBroadcast();
    }

    /**
     * Only changes the state. GPS updates and broadcasts continue, but onLocationChanged stores
     * nothing and adds nothing to the totals while paused.
     */
    private void pauseTracking() {
        currentState = STATE_PAUSED;
        updateNotification("LorvoVel Pozastavené", String.format(Locale.US, "Vzdialenosť: %.2f km", totalDistanceMeters / 1000.0));
        sendStatusBroadcast();
    }

    /**
     * Returns to recording without resetting the totals; the paused notification text stays until
     * the next recorded fix replaces it.
     */
    private void resumeTracking() {
        currentState = STATE_RECORDING;
        sendStatusBroadcast();
    }

    /**
     * Removes location input first so that no more points are inserted for the trip being
     * finished, then hands the slow saving work to a worker thread.
     */
    private void stopTracking() {
        try {
            unregisterSatelliteListener();
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            // ignore
        }
        
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Captured before the worker starts, so the worker finishes this trip even if a new start
        // replaces currentTripId in the meantime.
        final long tripToFinish = currentTripId;
        currentState = STATE_IDLE;
        isGpsFixAcquired = false;
        // The UI sees STATE_IDLE right away, before saving completes.
        sendStatusBroadcast();

        // Run heavy GPX creation & database finish on background thread
        new Thread(() -> {
            boolean discardedEmpty = false;
            try {
                updateNotification("LorvoVel Ukladanie", "Exportujem GPX záznam...");
                List<TrackPoint> pts = db.getPointsForTrip(tripToFinish);
                // A trip with points is finished, exported to GPX, and has the file path stored on
                // its row; a trip with no points is finished without an export and reported as
                // discarded.
                if (pts != null && !pts.isEmpty()) {
                    Trip tripRecord = db.finishTrip(tripToFinish, null);
                    if (tripRecord != null) {
                        File gpxFile = GpxExporter.exportTripToGpx(TrackingService.this, tripRecord, pts);
                        // Update with file path
                        db.updateTripGpxPath(tripToFinish, gpxFile.getAbsolutePath());
                    }
                } else {
                    // Zero points recorded
                    db.finishTrip(tripToFinish, null);
                    discardedEmpty = true;
                }
            } catch (Exception e) {
                // Any failure is only logged, and the trip can then remain without a GPX path.
                e.printStackTrace();
            } finally {
                // Runs even when export throws, so the service leaves the foreground and stops, unless
                // a new recording started while this trip was being saved.
                if (currentState == STATE_IDLE) {
                    stopForeground(true);
                    stopSelf();
                }
                
                if (discardedEmpty) {
                    // Broadcast explicitly that the stopped trip was discarded, with the current state
                    Intent discardIntent = new Intent(BROADCAST_STATUS);
                    discardIntent.setPackage(getPackageName());
                    // Reports the current state, which may already be RECORDING if a new trip
                    // started while this one was being saved.
                    discardIntent.putExtra("state", currentState);
                    discardIntent.putExtra("zero_points_discarded", true);
                    sendBroadcast(discardIntent);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients reach the service only through start intents
        // and read results from broadcasts or the static getters.
        return null;
    }

    /**
     * Handles every GPS fix in every state: it filters out inaccurate fixes, updates totals and
     * stores a point only while recording, then broadcasts position and totals.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // 1. Check accuracy for GPS fix
        if (location.hasAccuracy() && location.getAccuracy() > 30.0f) {
            updateNotification("LorvoVel Záznam", String.format(Locale.US, "Hľadám GPS signál (presnosť ±%.0fm)...", location.getAccuracy()));
            sendWaitingForGpsBroadcast(location);
            return; // Skip recording this point
        }

        // 2. Vibrate when lock is acquired for the first time
        if (!isGpsFixAcquired) {
            // Set before vibrating, so only the first good fix after a start or stop triggers the
            // vibration.
            isGpsFixAcquired = true;
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    v.vibrate(100); // short vibration
                }
            } catch (Exception e) {}
        }

        float speedKmh = 0;
        if (location.hasSpeed()) {
            // A fix without speed counts as 0 km/h, so it never adds moving time and adds distance
            // only when its step is longer than 1.5 m.
            speedKmh = location.getSpeed() * 3.6f;
        }

        long lastInsertedPointId = -1;

        if (currentState == STATE_RECORDING) {
            // Handle resumption first point jump
            if (isResumingFirstPoint) {
                lastLocation = location;
                isResumingFirstPoint = false;
                return;
            } else {
                if (lastLocation != null) {
                    float dist = lastLocation.distanceTo(location);
                    
                    // Detect movement threshold
                    if (dist > 1.5f || speedKmh > 1.5f) {
                        totalDistanceMeters += dist;
                    }

                    // Ascent / Descent
                    if (lastLocation.hasAltitude() && location.hasAltitude()) {
                        double altDiff = location.getAltitude() - lastLocation.getAltitude();
                        if (altDiff > 1.0) {
                            totalAscentMeters += altDiff;
                        } else if (altDiff < -1.0) {
                            totalDescentMeters += Math.abs(altDiff);
                        }
                    }
                }

                // Update Moving Time (moving if speed > 1.5 km/h)
                if (speedKmh > 1.5f) {
                    movingTimeSeconds += 1;
                }

                if (speedKmh > maxSpeedKmh) {
                    maxSpeedKmh = speedKmh;
                }

                // Create TrackPoint
                long safeTime = location.getTime();
                // Timestamps before 2020 are shifted forward by 1024 weeks (GPS week-number rollover)
                if (safeTime < 1577836800000L) {
                    safeTime += 619315200000L;
                }
                // Fall back to the device clock if the time is more than a day off
                long now = System.currentTimeMillis();
                if (Math.abs(now - safeTime) > 86400000L) {
                    safeTime = now;
                }

                // Missing altitude, speed or accuracy is stored as 0. Speed stays in m/s, which
                // resumeInterruptedTrip relies on when it multiplies by 3.6.
                TrackPoint point = new TrackPoint(
                        currentTripId,
                        location.getLatitude(),
                        location.getLongitude(),
                        location.hasAltitude() ? location.getAltitude() : 0,
                        location.hasSpeed() ? location.getSpeed() : 0, // m/s
                        location.hasAccuracy() ? location.getAccuracy() : 0,
                        safeTime
                );

                // The returned row ID is sent in the location broadcast so receivers can match the
                // stored point.
                lastInsertedPointId = db.insertPoint(point);

                // Update Notification
                updateNotification(
                        String.format(Locale.US, "Speed: %.1f km/h | Dist: %.2f km", speedKmh, totalDistanceMeters / 1000.0),
                        String.format(Locale.US, "Alt: %.0f m | Max: %.1f km/h", location.getAltitude(), maxSpeedKmh)
                );
            }
        }

        // Reached in every state except after the early returns, so while paused or idle the
        // broadcast carries point_id -1 and the next distance step starts from this position.
        lastLocation = location;
        sendLocationBroadcast(location, lastInsertedPointId);
    }

    /**
     * Sends the same payload as sendLocationBroadcast but with is_gps_fixed false and point_id -1,
     * so receivers can show a position while knowing nothing was stored.
     */
    private void sendWaitingForGpsBroadcast(Location location) {
        Intent intent = new Intent(BROADCAST_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("altitude", location.getAltitude());
        intent.putExtra("speed", location.getSpeed()); // m/s
        intent.putExtra("speed_kmh", location.getSpeed() * 3.6f);
        intent.putExtra("accuracy", location.getAccuracy());
        intent.putExtra("bearing", location.getBearing());
        intent.putExtra("total_distance", totalDistanceMeters);
        intent.putExtra("max_speed", maxSpeedKmh);
        intent.putExtra("ascent", totalAscentMeters);
        intent.putExtra("descent", totalDescentMeters);
        intent.putExtra("moving_time", movingTimeSeconds);
        
        long elapsedSeconds = 0;
        if (startTime > 0) {
            // Whole seconds since the start; for example, 90500 ms gives 90.
            elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        }
        intent.putExtra("elapsed_time", elapsedSeconds);
        
        float avgSpeed = 0;
        if (movingTimeSeconds > 0) {
            // Average moving speed: 3000 m over 600 moving seconds is 5 m/s, or 18 km/h. Zero
            // moving time yields 0 instead of dividing by zero.
            avgSpeed = (float) ((totalDistanceMeters / movingTimeSeconds) * 3.6);
        }
        intent.putExtra("avg_speed", avgSpeed);
        
        intent.putExtra("state", currentState);
        intent.putExtra("is_gps_fixed", false);
        intent.putExtra("point_id", -1L); // Flag that no point was recorded
        sendBroadcast(intent);
    }

    /**
     * pointId is the inserted row ID, or -1 when the fix was not stored.
     */
    private void sendLocationBroadcast(Location location, long pointId) {
        Intent intent = new Intent(BROADCAST_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("altitude", location.getAltitude());
        intent.putExtra("speed", location.getSpeed()); // m/s
        intent.putExtra("speed_kmh", location.getSpeed() * 3.6f);
        intent.putExtra("accuracy", location.getAccuracy());
        intent.putExtra("bearing", location.getBearing());
        intent.putExtra("total_distance", totalDistanceMeters);
        intent.putExtra("max_speed", maxSpeedKmh);
        intent.putExtra("ascent", totalAscentMeters);
        intent.putExtra("descent", totalDescentMeters);
        intent.putExtra("moving_time", movingTimeSeconds);
        
        long elapsedSeconds = 0;
        if (startTime > 0) {
            elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        }
        intent.putExtra("elapsed_time", elapsedSeconds);
        
        float avgSpeed = 0;
        if (movingTimeSeconds > 0) {
            avgSpeed = (float) ((totalDistanceMeters / movingTimeSeconds) * 3.6);
        }
        intent.putExtra("avg_speed", avgSpeed);
        
        intent.putExtra("state", currentState);
        intent.putExtra("is_gps_fixed", isGpsFixAcquired);
        intent.putExtra("point_id", pointId); // ID of the newly saved point (-1 if not recorded)
        sendBroadcast(intent);
    }

    /**
     * A lighter broadcast for state changes that carries no position.
     */
    private void sendStatusBroadcast() {
        Intent intent = new Intent(BROADCAST_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra("state", currentState);
        intent.putExtra("trip_id", currentTripId);
        intent.putExtra("total_distance", totalDistanceMeters);
        sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Creates the channel on Android 8.0 and later before every build; creating it again with the
     * same ID does not add a second channel.
     */
    private Notification buildNotification(String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "LorvoVel Záznam trasy",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows active GPS tracking status and metrics");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
        // FLAG_IMMUTABLE is added from Android 6.0, where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
        );

        // Ongoing, so the user cannot swipe it away; the priority takes effect only below Android
        // 8.0, where channels do not exist.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification; this is called from both
     * the main thread and the stop worker.
     */
    private void updateNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(title, text));
        }
    }

    /**
     * Releases the wake lock and stops GPS and satellite updates even when the service is
     * destroyed without a stop action.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        try {
            unregisterSatelliteListener();
            locationManager.removeUpdates(this);
        } catch (Exception e) {}
        super.onDestroy();
    }
}
