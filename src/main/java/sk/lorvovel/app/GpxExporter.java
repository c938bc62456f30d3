/*
 * Writes one trip and its track points as a GPX 1.1 document with a Garmin track-point speed
 * extension, in a folder on shared storage or in the app's external files folder. The document
 * goes to a .tmp file first, is then renamed onto the final name, and the media scanner is told
 * about the result. The track description's statistics come from the Trip object, unless its
 * stored distance is near zero; then distance, speeds and terrain shares are recomputed from the
 * points. escapeXml guards the free-text trip name inside the XML.
 */
package sk.lorvovel.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GpxExporter {

    /**
     * Exports the trip data to a GPX file in the "LorvoVel" folder of the shared external storage,
     * falling back to the app-specific external files directory if that folder can't be created.
     */
    public static File exportTripToGpx(Context context, Trip trip, List<TrackPoint> points) throws Exception {
        File exportDir = new File(Environment.getExternalStorageDirectory(), "LorvoVel");
        if (!exportDir.exists()) {
            if (!exportDir.mkdirs()) {
                // Fallback to context.getExternalFilesDir if the export directory can't be created
                exportDir = context.getExternalFilesDir(null);
            }
        }
        // No zone is set on this formatter, so file names use the device's default time zone,
        // unlike the UTC formatter below; two trips starting in the same second get the same name.
        SimpleDateFormat fmtFile = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String fileName = "lorvovel_" + fmtFile.format(new Date(trip.getStartTime())) + ".gpx";
        File gpxFile = new File(exportDir, fileName);

        // Write to a temp file first, then rename it to the target
        File tempFile = new File(exportDir, fileName + ".tmp");

        // The literal Z suffix is only correct because the next line forces this formatter to UTC;
        // metadata and point times both use it.
        SimpleDateFormat fmtIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmtIso.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Try-with-resources closes the writer before the rename below, so the rename moves a
        // fully written, closed file.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<gpx version=\"1.1\" creator=\"LorvoVel\"\n");
            writer.write("     xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
            writer.write("     xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\n");
            writer.write("     xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            writer.write("     xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

            writer.write("  <metadata>\n");
            writer.write("    <name>" + escapeXml(trip.getName()) + "</name>\n");
            writer.write("    <time>" + fmtIso.format(new Date(trip.getStartTime())) + "</time>\n");
            writer.write("  </metadata>\n");

            // Use the stored trip stats, or recompute them from the GPS points if the trip has no distance
            double totalDistKm = trip.getTotalDistanceKm();
            float avgSpeed = trip.getAvgSpeedKmh();
            float maxSpeed = trip.getMaxSpeedKmh();
            int flowPct = trip.getFlowPercent();
            int techPct = trip.getTechnicalPercent();
            int hikePct = trip.getHikePercent();

            // Recomputation happens only when the stored distance is at most 0.001 km (1 m) and
            // there are at least two points, so a trip with one point keeps its stored values.
            if (totalDistKm <= 0.001 && points != null && points.size() > 1) {
                double calcDistM = 0.0;
                float calcMaxKmh = 0f;
                double sumMovingKmh = 0.0;
                int cntMovingKmh = 0;
                int cntHike = 0, cntTech = 0, cntFlow = 0;

                for (int k = 0; k < points.size(); k++) {
                    TrackPoint p = points.get(k);
                    float pKmh = p.getSpeedKmh();
                    if (pKmh > calcMaxKmh) calcMaxKmh = pKmh;

                    // Points at or below 1.5 km/h count as stopped and are left out of the average
                    // and the terrain shares, though they still count toward the maximum; moving
                    // points below 6 km/h are hike, 6 to 15 km/h tech, and above 15 km/h flow.
                    if (pKmh > 1.5f) {
                        sumMovingKmh += pKmh;
                        cntMovingKmh++;
                        if (pKmh < 6f) cntHike++;
                        else if (pKmh <= 15f) cntTech++;
                        else cntFlow++;
                    }

                    if (k > 0) {
                        TrackPoint prev = points.get(k - 1);
                        float[] res = new float[1];
                        // Distances between each consecutive pair are summed in metres, so n
                        // points give n-1 segments.
                        Location.distanceBetween(prev.getLatitude(), prev.getLongitude(), p.getLatitude(), p.getLongitude(), res);
                        calcDistM += res[0];
                    }
                }
                totalDistKm = calcDistM / 1000.0;
                // For speeds 0, 10 and 20 km/h the stopped point is skipped, which gives an
                // average of 15, a maximum of 20, and shares of hike 0, tech 50 and flow 50.
                avgSpeed = cntMovingKmh > 0 ? (float) (sumMovingKmh / cntMovingKmh) : 0f;
                maxSpeed = calcMaxKmh;

                hikePct = cntMovingKmh > 0 ? (int) Math.round(cntHike * 100.0 / cntMovingKmh) : 0;
                techPct = cntMovingKmh > 0 ? Math.min(100 - hikePct, (int) Math.round(cntTech * 100.0 / cntMovingKmh)) : 0;
                // Flow takes the remainder so the three shares always total 100 despite rounding.
                // For example, one point each of hike, tech and flow gives 33, 33, 34. Tech is
                // capped at what hike leaves, so 5 hike and 3 tech points give 63, 37 and 0.
                flowPct = cntMovingKmh > 0 ? 100 - hikePct - techPct : 0;
            }

            writer.write("  <trk>\n");
            writer.write("    <name>" + escapeXml(trip.getName()) + "</name>\n");
            
            String terrainDesc = "Terén: Flow " + flowPct + "%, Tech " + techPct + "%, Tlačenie " + hikePct + "%";
            String metricsDesc = " | Distance: " + String.format(Locale.US, "%.2f", totalDistKm) +
                                 " km | Avg: " + String.format(Locale.US, "%.1f", avgSpeed) +
                                 " km/h | Max: " + String.format(Locale.US, "%.1f", maxSpeed) + " km/h";
            writer.write("    <desc>" + terrainDesc + metricsDesc + "</desc>\n");

            writer.write("    <trkseg>\n");
            for (TrackPoint p : points) {
                // Locale.US keeps a dot as the decimal separator even on devices whose locale uses
                // a comma, which GPX readers need.
                writer.write(String.format(Locale.US, "      <trkpt lat=\"%.6f\" lon=\"%.6f\">\n",
                        p.getLatitude(), p.getLongitude()));
                writer.write(String.format(Locale.US, "        <ele>%.1f</ele>\n", p.getAltitude()));
                writer.write("        <time>" + fmtIso.format(new Date(p.getTimestamp())) + "</time>\n");
                writer.write("        <extensions>\n");
                writer.write("          <gpxtpx:TrackPointExtension>\n");
                // This extension carries getSpeed, not the getSpeedKmh value used for the
                // statistics above.
                writer.write(String.format(Locale.US, "            <gpxtpx:speed>%.2f</gpxtpx:speed>\n", p.getSpeed()));
                writer.write("          </gpxtpx:TrackPointExtension>\n");
                writer.write("        </extensions>\n");
                writer.write("      </trkpt>\n");
            }
            writer.write("    </trkseg>\n");
            writer.write("  </trk>\n");

            writer.write("</gpx>\n");
            writer.flush();
        }

        // Replace the target file with the temp file
        if (gpxFile.exists()) {
            // The name depends only on the trip start time, so exporting the same trip again
            // replaces the earlier file.
            gpxFile.delete();
        }
        if (!tempFile.renameTo(gpxFile)) {
            tempFile.delete();
        }

        // Notify the media scanner about the new file
        try {
            // The scan broadcast makes the new file known to the media store; any exception it
            // throws is ignored, so the export still returns the file.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(gpxFile));
            context.sendBroadcast(scanIntent);
        } catch (Exception e) {}

        return gpxFile;
    }

    private static String escapeXml(String s) {
        // Ampersands are replaced first, so the ampersands of entities added afterwards are not
        // escaped again; for example A&B<C becomes A&amp;B&lt;C.
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
