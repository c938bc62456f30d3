/*
 * Drives the recording screen. Button clicks become intents to TrackingService, and the service
 * answers with broadcasts. One receiver turns those broadcasts, and battery changes from the
 * system, into button states, live figures and a satellite count. The field state holds the last
 * state the service reported, and the pause button uses it to choose what it sends. onCreate finds
 * the views before it registers the receiver, fills the cards with zeros, and then asks for
 * permissions and offers any unfinished trip. Trip history, recovery and the offline map go
 * through TripDatabase and MapDownloadManager; recovery runs on a worker thread and map progress
 * arrives through a callback.
 */
package sk.lorvovel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Start screen: recording controls, live figures from TrackingService, battery, trip history,
 * recovery of unfinished trips and the offline map archive.
 */
public class MainActivity extends Activity {

    /**
     * Shared instance from TripDatabase.getInstance, used by the history dialog, rename, delete,
     * recovery and the interrupted-trip offer.
     */
    private TripDatabase db;
    /** The state the buttons show, from BROADCAST_STATUS or TrackingService.getCurrentState(). */
    private int state = TrackingService.STATE_IDLE;

    private Button btnStartRecord;
    private Button btnPauseResume;
    private Button btnStopSave;
    private Button btnDownloadMap;
    private ProgressBar progressBarMapDownload;
    private BatteryStripView batteryStrip;

    /**
     * Every branch writes to views, so the receiver must be registered only after onCreate has set
     * the view fields; onDestroy unregisters it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TrackingService.BROADCAST_UPDATE.equals(action)) {
                showLiveStats(intent);
            } else if (TrackingService.BROADCAST_STATUS.equals(action)) {
                // A missing state extra counts as idle, which leaves only the start button
                // enabled.
                showState(intent.getIntExtra("state", TrackingService.STATE_IDLE));
                if (intent.getBooleanExtra("zero_points_discarded", false)) {
                    toast("Jazda bez GPS bodov nebola uložená.");
                }
            } else if (TrackingService.BROADCAST_SATELLITES.equals(action)) {
                setText(R.id.tvHudSatellites, String.format(Locale.US, "Satelity: %d/%d",
                        intent.getIntExtra("used_sats", 0), intent.getIntExtra("total_sats", 0)));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level gives -1 and is skipped, and a zero scale is skipped so it is
                // never divided by. Example: level 30 of scale 200 gives 30 * 100 / 200 = 15 %,
                // and integer division drops any fraction.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0) {
                    int percent = level * 100 / scale;
                    batteryStrip.setBatteryLevel(percent);
                    setText(R.id.tvCardBattery, "Batéria: " + percent + " %");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = TripDatabase.getInstance(this);

        btnStartRecord = findViewById(R.id.btnStartRecord);
        btnPauseResume = findViewById(R.id.btnPauseResume);
        btnStopSave = findViewById(R.id.btnStopSave);
        btnDownloadMap = findViewById(R.id.btnDownloadMap);
        progressBarMapDownload = findViewById(R.id.progressBarMapDownload);
        batteryStrip = findViewById(R.id.batteryStripControls);

        // Passing -1 as the trip id tells sendToService that there is no trip.
        btnStartRecord.setOnClickListener(v -> sendToService(TrackingService.ACTION_START, -1));
        // The state is read when the button is pressed, so the action follows the last state
        // shown: paused sends resume, and any other state sends pause.
        btnPauseResume.setOnClickListener(v -> sendToService(state == TrackingService.STATE_PAUSED
                ? TrackingService.ACTION_RESUME : TrackingService.ACTION_PAUSE, -1));
        btnStopSave.setOnClickListener(v -> sendToService(TrackingService.ACTION_STOP, -1));
        findViewById(R.id.btnViewTripsSettings).setOnClickListener(v -> showTripHistory());
        findViewById(R.id.btnRecoverTripsSettings).setOnClickListener(v -> recoverTrips());
        btnDownloadMap.setOnClickListener(v -> downloadMap());
        findViewById(R.id.btnDeleteMap).setOnClickListener(v -> {
            MapDownloadManager.deleteMapArchive(this);
            showMapInfo();
        });

        setText(R.id.tvAppVersion, "LorvoVel " + BuildConfig.VERSION_NAME);
        // An empty intent makes every getter return its default, so the cards start at 0.0 km/h
        // and 0:00:00 and show the waiting-for-fix text.
        showLiveStats(new Intent());
        showMapInfo();

        IntentFilter filter = new IntentFilter(TrackingService.BROADCAST_UPDATE);
        filter.addAction(TrackingService.BROADCAST_STATUS);
        filter.addAction(TrackingService.BROADCAST_SATELLITES);
        // ACTION_BATTERY_CHANGED is sticky, so registering the receiver delivers the current
        // battery state at once and the strip is filled without waiting for a change.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // From API 33 the receiver must be declared exported or not; as not exported it gets only
        // this app's broadcasts and system broadcasts such as the battery change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Asks at start-up; the returned value is ignored here and checked again when recording
        // starts.
        requestMissingPermissions();
        offerInterruptedTrip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have changed state while the screen was away.
        showState(TrackingService.getCurrentState());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops touching views once the
        // activity is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Asks for the permissions that are not granted yet and returns whether location is granted.
     * A location foreground service cannot start without it.
     */
    private boolean requestMissingPermissions() {
        // Below API 23 permissions are granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // The notification permission exists only from API 33, so it is added to the list only
        // there.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested once, as soon as any entry is missing.
                requestPermissions(permissions, 1);
                break;
            }
        }
        // The answer to the request arrives later, so a call that has just asked still returns
        // false. Only fine location decides the result; the notification permission does not.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ACTION_START and ACTION_RESUME_TRIP bring the service into the foreground, so they need the
     * location permission and, from API 26, a foreground-service start. The others reach the
     * service that is already running.
     */
    private void sendToService(String action, long tripId) {
        Intent intent = new Intent(this, TrackingService.class).setAction(action);
        // Only these two actions start a recording in the foreground.
        boolean startsForeground = TrackingService.ACTION_START.equals(action) || TrackingService.ACTION_RESUME_TRIP.equals(action);
        // -1 means no trip, so the extra is left out.
        if (tripId != -1) {
            intent.putExtra("trip_id", tripId);
        }
        // Without fine location the intent is dropped, after the permission request has been made.
        if (startsForeground && !requestMissingPermissions()) {
            return;
        }
        // From API 26 a service that will go foreground is started with startForegroundService.
        // Pause, resume and stop go through startService on every API level.
        if (startsForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void showState(int newState) {
        state = newState;
        // Start is enabled only when idle, and pause/resume and stop only when not idle, so the
        // two groups are never enabled together.
        btnStartRecord.setEnabled(state == TrackingService.STATE_IDLE);
        btnPauseResume.setEnabled(state != TrackingService.STATE_IDLE);
        btnStopSave.setEnabled(state != TrackingService.STATE_IDLE);
        btnPauseResume.setText(state == TrackingService.STATE_PAUSED ? "Pokračovať" : "Pauza");
    }

    /**
     * Each getter's type must match the type the extra was stored with; a missing extra or a
     * mismatched type yields the given default.
     */
    private void showLiveStats(Intent intent) {
        setText(R.id.tvHudSpeed, String.format(Locale.US, "%.1f km/h", intent.getFloatExtra("speed_kmh", 0)));
        // Distance arrives in metres. Example: 222.4 m / 1000 is shown as 0.22 km.
        setText(R.id.tvCardTotalDist, String.format(Locale.US, "Vzdialenosť: %.2f km", intent.getDoubleExtra("total_distance", 0) / 1000.0));
        setText(R.id.tvCardMaxSpeed, String.format(Locale.US, "Max: %.1f km/h", intent.getFloatExtra("max_speed", 0)));
        setText(R.id.tvCardAvgSpeed, String.format(Locale.US, "Priemer: %.1f km/h", intent.getFloatExtra("avg_speed", 0)));
        setText(R.id.tvCardAltitude, String.format(Locale.US, "Výška: %.0f m", intent.getDoubleExtra("altitude", 0)));
        setText(R.id.tvCardAscent, String.format(Locale.US, "Stúpanie: %.0f m", intent.getDoubleExtra("ascent", 0)));
        setText(R.id.tvCardDescent, String.format(Locale.US, "Klesanie: %.0f m", intent.getDoubleExtra("descent", 0)));
        float accuracy = intent.getFloatExtra("accuracy", 0);
        // Until is_gps_fixed is set, the accuracy appears inside the waiting text. Example: ±45 m
        // shows Čakám na GPS fix (±45 m)...
        setText(R.id.tvCardAccuracy, intent.getBooleanExtra("is_gps_fixed", false)
                ? String.format(Locale.US, "Presnosť: ±%.0f m", accuracy)
                : String.format(Locale.US, "Čakám na GPS fix (±%.0f m)...", accuracy));
        // elapsed_time is read as seconds, the unit formatDuration expects.
        setText(R.id.tvCardTripTime, "Čas: " + formatDuration(intent.getLongExtra("elapsed_time", 0)));
    }

    /**
     * Offers to continue the newest unfinished trip when the service is not recording one.
     */
    private void offerInterruptedTrip() {
        // A running or paused recording already owns a trip, so nothing is offered then.
        if (TrackingService.getCurrentState() != TrackingService.STATE_IDLE) return;
        // Null when no trip is unfinished, and then no dialog is shown.
        final Trip trip = db.getUnfinishedTrip();
        if (trip == null) return;
        // Confirming goes through sendToService, so resuming still needs the location permission.
        // Nie leaves the trip unfinished, where recovery can still find it.
        new AlertDialog.Builder(this)
                .setTitle("Prerušená jazda")
                .setMessage("Pokračovať v jazde „" + trip.getName() + "“?")
                .setPositiveButton("Pokračovať", (dialog, which) -> sendToService(TrackingService.ACTION_RESUME_TRIP, trip.getId()))
                .setNegativeButton("Nie", null)
                .show();
    }

    private void showTripHistory() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_trip_history);
        // One formatter per dialog. Start times are epoch milliseconds, shown in the device's
        // default zone and locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("d. M. yyyy HH:mm", Locale.getDefault());
        // The trip list is read once when the dialog opens. After that, the list changes only
        // through the adapter's own remove and notify calls.
        ArrayAdapter<Trip> adapter = new ArrayAdapter<Trip>(this, R.layout.item_trip, db.getAllTrips()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows may be recycled, so every text and listener is set again below; a reused
                // row never keeps the previous trip.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.item_trip, parent, false);
                }
                final Trip trip = getItem(position);
                TextView title = row.findViewById(R.id.tvItemTitle);
                title.setText(trip.getName() + "\n" + dateFormat.format(new Date(trip.getStartTime())));
                ((TextView) row.findViewById(R.id.tvItemDistance)).setText(String.format(Locale.US, "%.2f km", trip.getTotalDistanceKm()));
                ((TextView) row.findViewById(R.id.tvItemStats)).setText(formatDuration(trip.getDurationSeconds())
                        + String.format(Locale.US, " | Priemer %.1f km/h | Max %.1f km/h", trip.getAvgSpeedKmh(), trip.getMaxSpeedKmh()));
                ((TextView) row.findViewById(R.id.tvItemTerrain)).setText(String.format(Locale.US, "Flow %d%% | Tech %d%% | Tlačenie %d%%",
                        trip.getFlowPercent(), trip.getTechnicalPercent(), trip.getHikePercent()));
                // Inside this anonymous adapter, this is the adapter, so rename and delete refresh
                // the same list the row came from.
                title.setOnLongClickListener(v -> {
                    renameTrip(trip, this);
                    return true;
                });
                row.findViewById(R.id.btnItemDelete).setOnClickListener(v -> deleteTrip(trip, this));
                return row;
            }
        };
        ((ListView) dialog.findViewById(R.id.lvTrips)).setAdapter(adapter);
        dialog.findViewById(R.id.btnCloseHistory).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void renameTrip(final Trip trip, final ArrayAdapter<Trip> adapter) {
        final EditText input = new EditText(this);
        input.setText(trip.getName());
        new AlertDialog.Builder(this)
                .setTitle("Premenovať jazdu")
                .setView(input)
                .setPositiveButton("Uložiť", (dialog, which) -> {
                    // The trimmed text goes to the database and into the same Trip object the
                    // adapter holds, so notifyDataSetChanged redraws the row without reading the
                    // database again.
                    String name = input.getText().toString().trim();
                    db.updateTripName(trip.getId(), name);
                    trip.setName(name);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton("Zrušiť", null)
                .show();
    }

    private void deleteTrip(final Trip trip, final ArrayAdapter<Trip> adapter) {
        new AlertDialog.Builder(this)
                .setTitle("Zmazať jazdu?")
                .setMessage(trip.getName())
                .setPositiveButton("Zmazať", (dialog, which) -> {
                    // adapter.remove also notifies the list, so the row disappears at once.
                    db.deleteTrip(trip.getId());
                    adapter.remove(trip);
                })
                .setNegativeButton("Zrušiť", null)
                .show();
    }

    /**
     * Recovery finalizes every unfinished trip, so it must not run while one is being recorded.
     */
    private void recoverTrips() {
        // Checked at click time through the service's static state.
        if (TrackingService.getCurrentState() != TrackingService.STATE_IDLE) {
            toast("Najprv ukonči prebiehajúci záznam.");
            return;
        }
        // Recovery runs off the main thread, and the count comes back through runOnUiThread so the
        // toast is shown on the main thread.
        new Thread(() -> {
            // Counts the entries of the returned list; an empty list shows 0.
            final int saved = db.recoverUnfinishedTrips(getApplicationContext()).size();
            runOnUiThread(() -> toast("Obnovené jazdy: " + saved));
        }).start();
    }

    private void showMapInfo() {
        // Null means no archive. Example: a 2048-byte Topo.zip shows as Topo.zip (2.0 KB).
        File map = MapDownloadManager.findActiveMapArchive(this);
        setText(R.id.tvMapStorageInfo, map != null
                ? "Offline mapa: " + map.getName() + " (" + MapDownloadManager.formatFileSize(map.length()) + ")"
                : "Offline mapa nie je stiahnutá.");
    }

    private void downloadMap() {
        // Stays disabled until endDownload, so a second download cannot start over the first.
        btnDownloadMap.setEnabled(false);
        progressBarMapDownload.setProgress(0);
        progressBarMapDownload.setVisibility(View.VISIBLE);
        setText(R.id.tvMapDownloadStatus, "Sťahujem mapu...");
        // The callback writes to views directly, so its methods must be called on the main thread.
        MapDownloadManager.startDownload(this, MapDownloadManager.DEFAULT_MAP_URL, MapDownloadManager.DEFAULT_MAP_FILENAME,
                new MapDownloadManager.DownloadCallback() {
                    @Override
                    public void onProgress(int percent, long downloadedBytes, long totalBytes) {
                        progressBarMapDownload.setProgress(percent);
                        setText(R.id.tvMapDownloadStatus, "Sťahujem mapu... " + percent + " % ("
                                + MapDownloadManager.formatFileSize(downloadedBytes) + " / " + MapDownloadManager.formatFileSize(totalBytes) + ")");
                    }

                    @Override
                    public void onSuccess(File mapFile) {
                        endDownload("Mapa stiahnutá.");
                    }

                    // Success and error both end through endDownload; on error the message itself
                    // becomes the status line.
                    @Override
                    public void onError(String errorMessage) {
                        endDownload(errorMessage);
                    }
                });
    }

    /**
     * Also refreshes the map line, so a new archive appears at once and a failed download shows
     * what is on disk.
     */
    private void endDownload(String status) {
        progressBarMapDownload.setVisibility(View.GONE);
        btnDownloadMap.setEnabled(true);
        setText(R.id.tvMapDownloadStatus, status);
        showMapInfo();
    }

    /**
     * The id must name a TextView or a subclass such as Button; any other view makes the cast
     * throw ClassCastException.
     */
    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Example: 3725 s gives "1:02:05".
     */
    private static String formatDuration(long seconds) {
        // Hours are not capped at 24. Example: 90000 s gives 25:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
