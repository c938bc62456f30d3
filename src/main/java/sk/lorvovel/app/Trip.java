/*
 * Holds one trip's summary values as returned by the trip database: distance, speeds, duration,
 * three percentage shares and the GPX file path. Every value is set in the constructor, and only
 * the name can be changed afterwards.
 */
package sk.lorvovel.app;

public class Trip {
    private long id;
    private String name;
    private long startTime;
    private long endTime;
    private double totalDistanceMeters;
    private float maxSpeedKmh;
    private float avgSpeedKmh;
    private long durationSeconds;
    private int hikePercent;
    private int technicalPercent;
    private int flowPercent;
    private String gpxPath;

    /**
     * Assigns the arguments in field order without checks, so callers must pass all twelve values
     * in exactly this order; null name or gpxPath is stored as given.
     */
    public Trip(long id, String name, long startTime, long endTime, double totalDistanceMeters, float maxSpeedKmh, float avgSpeedKmh, long durationSeconds, int hikePercent, int technicalPercent, int flowPercent, String gpxPath) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDistanceMeters = totalDistanceMeters;
        this.maxSpeedKmh = maxSpeedKmh;
        this.avgSpeedKmh = avgSpeedKmh;
        this.durationSeconds = durationSeconds;
        this.hikePercent = hikePercent;
        this.technicalPercent = technicalPercent;
        this.flowPercent = flowPercent;
        this.gpxPath = gpxPath;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    /**
     * The only setter, so renaming is the one change possible after construction.
     */
    public void setName(String name) { this.name = name; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public double getTotalDistanceMeters() { return totalDistanceMeters; }
    /**
     * Divides the stored meters by 1000; for example, 12345 m gives 12.345 km.
     */
    public double getTotalDistanceKm() { return totalDistanceMeters / 1000.0; }
    public float getMaxSpeedKmh() { return maxSpeedKmh; }
    public float getAvgSpeedKmh() { return avgSpeedKmh; }
    public long getDurationSeconds() { return durationSeconds; }
    public int getHikePercent() { return hikePercent; }
    public int getTechnicalPercent() { return technicalPercent; }
    public int getFlowPercent() { return flowPercent; }
    public String getGpxPath() { return gpxPath; }
}
