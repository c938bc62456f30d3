package sk.lorvovel.app;

/**
 * One stored GPS fix of a trip. Speed is in m/s, accuracy and altitude in metres, the timestamp in
 * milliseconds since the epoch. Only the row id changes after construction.
 */
public class TrackPoint {
    private long id;
    private long tripId;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float accuracy;
    private long timestamp;

    public TrackPoint(long tripId, double latitude, double longitude, double altitude, float speed, float accuracy, long timestamp) {
        this.tripId = tripId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }

    public void setId(long id) { this.id = id; }
    public long getTripId() { return tripId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getSpeed() { return speed; }
    public float getAccuracy() { return accuracy; }
    public long getTimestamp() { return timestamp; }
    /**
     * Example: 5 m/s gives 18 km/h.
     */
    public float getSpeedKmh() { return speed * 3.6f; }
}
