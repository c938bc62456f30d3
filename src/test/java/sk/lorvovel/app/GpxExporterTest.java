/*
 * Exports trips through GpxExporter and checks the written GPX text: name escaping, UTC times, the
 * coordinate and speed formats, and when the summary figures are recomputed from the points. The
 * three default points are 60 s apart, and each falls in a different terrain class.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GpxExporterTest {
    private final List<TrackPoint> points = Arrays.asList(
            new TrackPoint(1, 48.1400, 17.1000, 140, 1f, 5f, 0),        // 3.6 km/h: hike
            new TrackPoint(1, 48.1410, 17.1000, 150, 2.5f, 5f, 60_000), // 9 km/h: technical
            new TrackPoint(1, 48.1420, 17.1000, 130, 6f, 5f, 120_000)); // 21.6 km/h: flow

    @Test
    public void escapesTheNameAndWritesUtcTimes() throws Exception {
        TimeZone local = TimeZone.getDefault();
        // A zone that is not UTC makes a local-time mistake visible; finally restores the default
        // for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
        String gpx;
        try {
            gpx = export(new Trip(1, "Tom & Jerry <\"Kopec\"> 'A'", 3_600_000, 3_720_000, 222, 21.6f, 11.4f, 120, 33, 33, 34, null));
        } finally {
            TimeZone.setDefault(local);
        }
        assertTrue(gpx.contains("<name>Tom &amp; Jerry &lt;&quot;Kopec&quot;&gt; &apos;A&apos;</name>"));
        // A trip start of 3_600_000 ms is 01:00:00 UTC, and the point at 60_000 ms gives
        // 00:01:00Z.
        assertTrue(gpx.contains("<time>1970-01-01T01:00:00Z</time>"));
        assertTrue(gpx.contains("<time>1970-01-01T00:01:00Z</time>"));
        assertTrue(gpx.contains("<trkpt lat=\"48.141000\" lon=\"17.100000\">"));
        // Speed stays in m/s with two decimals: 2.5 becomes 2.50.
        assertTrue(gpx.contains("<gpxtpx:speed>2.50</gpxtpx:speed>"));
    }

    @Test
    public void statsAreRecomputedOnlyWhenTheStoredDistanceIsZero() throws Exception {
        String stored = export(new Trip(1, "Uložené", 0, 120_000, 5000, 30f, 20f, 120, 10, 20, 70, null));
        // This expectation maps the last three counts to tlačenie 10, tech 20 and flow 70, printed
        // with flow first.
        assertTrue(stored.contains("Terén: Flow 70%, Tech 20%, Tlačenie 10% | Distance: 5.00 km | Avg: 20.0 km/h | Max: 30.0 km/h"));

        String recomputed = export(new Trip(1, "Prázdne", 0, 120_000, 0, 0f, 0f, 0, 0, 0, 0, null));
        // Zero distance triggers recomputation. Two 0.001° steps give 0.22 km, the max is 6 m/s ×
        // 3.6 = 21.6 km/h, and three classes of one point each split 33/33/34, with the leftover
        // point going to flow.
        assertTrue(recomputed.contains("Terén: Flow 34%, Tech 33%, Tlačenie 33% | Distance: 0.22 km | Avg: 11.4 km/h | Max: 21.6 km/h"));
    }

    @Test
    public void recomputedSharesSumTo100WhenHikeAndTechBothRoundUp() throws Exception {
        List<TrackPoint> climb = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            climb.add(new TrackPoint(1, 48.1 + i * 0.0001, 17.1, 140, i < 5 ? 1f : 2f, 5f, i * 1000));
        }
        String gpx = export(new Trip(1, "Stúpanie", 0, 7_000, 0, 0f, 0f, 0, 0, 0, 0, null), climb);
        // Five of eight points are hike (62.5 %) and three are tech (37.5 %). Rounding both up
        // would give 101, so the expected 63 + 37 keeps the sum at 100.
        assertTrue(gpx.contains("Terén: Flow 0%, Tech 37%, Tlačenie 63%"));
    }

    private String export(Trip trip) throws Exception {
        return export(trip, points);
    }

    private String export(Trip trip, List<TrackPoint> trackPoints) throws Exception {
        return new String(Files.readAllBytes(GpxExporter.exportTripToGpx(RuntimeEnvironment.getApplication(), trip, trackPoints).toPath()), "UTF-8");
    }
}
