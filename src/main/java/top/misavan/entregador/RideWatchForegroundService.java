/*
 * Runs as a foreground service that polls a ride-dispatch HTTP endpoint on a fixed interval and
 * raises a high-priority notification with accept and reject actions when a new order appears.
 * onStartCommand handles three kinds of intent: stop, dismiss-alert, and start, which also updates
 * the configuration and begins the poll loop on the main-thread handler. Each tick hands one GET
 * to a single-thread executor, and results come back to the main thread through handler.post. A
 * 401 or 403 response, or a disabled reply, stops the service, while a fresh order goes to
 * alertOrder. Repeat alerts are held back both by RideAlertController's suppression list and by a
 * local five-minute cooldown per order.
 */
package top.misavan.entregador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RideWatchForegroundService extends Service {
    public static final String ACTION_START = "top.misavan.entregador.START_RIDE_WATCH";
    public static final String ACTION_STOP = "top.misavan.entregador.STOP_RIDE_WATCH";
    public static final String ACTION_DISMISS_ALERT = "top.misavan.entregador.DISMISS_RIDE_ALERT";
    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_COOKIE = "cookie";
    public static final String EXTRA_INTERVAL_MS = "intervalMs";
    public static final String EXTRA_OPEN_URL = "armagedao_url";

    private static final String TAG = "ArmagedaoRideWatch";
    private static final String SERVICE_CHANNEL = "armagedao_monitor_v1";
    private static final String ALERT_CHANNEL = "armagedao_corridas_monitor_v1";
    private static final int SERVICE_NOTIFICATION_ID = 42001;
    public static final int ALERT_NOTIFICATION_ID = 42002;
    private static final int RESULT_NOTIFICATION_ID = 42003;
    /**
     * 5 × 60 × 1000 = 300,000 ms, shared by the dismiss suppression and the local repeat-alert
     * cooldown.
     */
    private static final long SAME_ORDER_COOLDOWN_MS = 5 * 60 * 1000L;

    /**
     * The main looper runs the poll loop, alertOrder and stopWatching; only the HTTP request runs
     * off it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so requests never overlap even if requestRunning were bypassed.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String endpoint = "https://rides.example/api/dispatch.php";
    private String cookie = "";
    private long intervalMs = 5000L;
    /**
     * Volatile because requestRunning is set on the main thread and cleared on the executor
     * thread, and running is read on both.
     */
    private volatile boolean requestRunning = false;
    private volatile boolean running = false;
    /**
     * 0 means no order has been alerted yet; real ids are always positive, because pollOnce drops
     * ids <= 0.
     */
    private int lastAlertedOrderId = 0;
    private long lastAlertAt = 0L;

    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            // Returning without rescheduling ends the chain once stopWatching or onDestroy clears
            // running.
            if (!running) return;
            pollOnce();
            // pollOnce only enqueues work, so ticks stay about intervalMs apart however long the
            // request takes; a tick that finds a request still running is skipped, not queued.
            handler.postDelayed(this, intervalMs);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts the service notification on Android O
        // and later.
        createChannels();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopWatching();
            return START_NOT_STICKY;
        }

        if (intent != null && ACTION_DISMISS_ALERT.equals(intent.getAction())) {
            // A missing extra yields 0, which still reaches the controller but leaves the local
            // cooldown untouched.
            int orderId = intent.getIntExtra("order_id", 0);
            RideAlertController.suppressOrder(this, orderId, SAME_ORDER_COOLDOWN_MS);
            stopAlertSound();
            if (orderId > 0) {
                // Recording the dismissed order locally means a poll already in flight that
                // returns the same id is dropped by the cooldown check for the next five minutes.
                lastAlertedOrderId = orderId;
                lastAlertAt = System.currentTimeMillis();
            }
            // Polling state is left unchanged, so a dismiss delivered while watching keeps the
            // loop running.
            return START_STICKY;
        }

        if (intent != null) {
            String nextEndpoint = intent.getStringExtra(EXTRA_ENDPOINT);
            String nextCookie = intent.getStringExtra(EXTRA_COOKIE);
            // A blank endpoint keeps the previous one, whereas an empty cookie string does replace
            // the stored cookie and stops the Cookie header being sent.
            if (nextEndpoint != null && !nextEndpoint.isBlank()) endpoint = nextEndpoint;
            if (nextCookie != null) cookie = nextCookie;
            // The interval has a 4-second floor: an extra of 2000 becomes 4000, and a missing
            // extra gives 5000.
            intervalMs = Math.max(4000L, intent.getIntExtra(EXTRA_INTERVAL_MS, 5000));
        }

        // A null intent, as on a sticky restart, skips the block above and reuses the endpoint,
        // cookie and interval already in the fields.
        startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification());
        running = true;
        // Removing first keeps repeated start intents from creating parallel poll chains.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        Log.i(TAG, "Monitor de corridas iniciado: " + endpoint);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void pollOnce() {
        // The flag is cleared in the finally block below, so every early return also frees the
        // next tick.
        if (requestRunning) return;
        requestRunning = true;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("X-Armagedao-Native", "ride-watch-v1");
                if (!cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);

                int status = connection.getResponseCode();
                // 2xx and 3xx responses read the normal stream and the rest read the error stream;
                // readBody turns a null error stream into an empty string.
                String body = readBody(status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Stopping is posted to the main thread because stopWatching touches the handler
                // and the service lifecycle.
                if (status == 401 || status == 403) {
                    Log.w(TAG, "Sessão inválida; monitor interrompido. HTTP " + status);
                    handler.post(this::stopWatching);
                    return;
                }
                // Other non-2xx codes, 3xx included, are only logged, and polling continues.
                if (status < 200 || status >= 300) {
                    Log.w(TAG, "Falha no polling. HTTP " + status);
                    return;
                }

                JSONObject response = new JSONObject(body);
                // A reply without ok=true is ignored silently, but ok=true with enabled false ends
                // the service.
                if (!response.optBoolean("ok", false)) return;
                if (!response.optBoolean("enabled", false)) {
                    Log.i(TAG, "Motoboy offline ou indisponível; monitor interrompido.");
                    handler.post(this::stopWatching);
                    return;
                }

                JSONObject order = response.optJSONObject("order");
                if (order == null) return;
                int orderId = order.optInt("id", 0);
                if (orderId <= 0) return;
                if (RideAlertController.isOrderSuppressed(this, orderId)) return;

                long now = System.currentTimeMillis();
                // Example: order 17 is alerted at time T. A poll at T+60,000 ms is skipped, while
                // one at T+300,000 ms alerts again.
                if (orderId == lastAlertedOrderId && now - lastAlertAt < SAME_ORDER_COOLDOWN_MS) return;

                // Updating the cooldown before posting means the next poll sees it even if
                // alertOrder has not run yet.
                lastAlertedOrderId = orderId;
                lastAlertAt = now;
                handler.post(() -> alertOrder(order));
            } catch (Exception error) {
                Log.w(TAG, "Erro ao consultar corridas", error);
            } finally {
                if (connection != null) connection.disconnect();
                requestRunning = false;
            }
        });
    }

    /**
     * Builds and posts the alert notification on the main thread and starts sound and vibration
     * through RideAlertController.
     */
    private void alertOrder(JSONObject order) {
        // A poll still in flight when watching stopped can post this after the service is gone.
        if (!running) return;
        int orderId = order.optInt("id", 0);
        // Suppression is checked again because a dismiss can arrive between the poll and this
        // posted call.
        if (RideAlertController.isOrderSuppressed(this, orderId)) {
            stopAlertSound();
            return;
        }

        String code = order.optString("code", String.valueOf(orderId));
        String service = order.optString("service_label", "Entrega");
        String pickup = order.optString("pickup_neighborhood", "Retirada");
        String destination = order.optString("destination_neighborhood", "Destino");
        String amount = order.optString("amount", "");
        // Example: "Entrega · Centro → Vila Nova", with " · " and the amount appended only when
        // the amount is not blank.
        String text = service + " · " + pickup + " → " + destination + (amount.isBlank() ? "" : " · " + amount);
        String dashboardUrl = "https://rides.example/?page=dashboard&push_order=" + orderId + "#pedido-" + orderId;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":ride-alert");
        // The timeout releases the wake lock after 15 seconds; the code never releases it
        // explicitly.
        wakeLock.acquire(15_000L);

        // Both alert channels are created silent, so RideAlertController alone produces sound and
        // vibration.
        RideAlertController.start(this);
        vibrate();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra(EXTRA_OPEN_URL, dashboardUrl);
        // Using orderId as the request code keeps each order's PendingIntent, and its extras,
        // separate under FLAG_UPDATE_CURRENT.
        PendingIntent openPending = PendingIntent.getActivity(this, orderId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The accept endpoint lives next to the dispatch endpoint.
        String acceptEndpoint = endpoint.replaceFirst("dispatch\\.php(?:\\?.*)?$", "native-accept-order.php");
        String detailsUrl = "https://rides.example/?page=driver-order&id=" + orderId;

        Intent accept = new Intent(this, RideActionReceiver.class);
        accept.setAction("top.misavan.entregador.ACCEPT_RIDE");
        accept.putExtra("order_id", orderId);
        accept.putExtra("accept_endpoint", acceptEndpoint);
        accept.putExtra("cookie", cookie);
        accept.putExtra("open_url", detailsUrl);
        accept.putExtra("notification_id", ALERT_NOTIFICATION_ID);
        // Request codes orderId*10+1 and orderId*10+2 keep the accept and reject broadcasts
        // distinct, so order 17 uses 171 and 172.
        PendingIntent acceptPending = PendingIntent.getBroadcast(this, orderId * 10 + 1, accept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent reject = new Intent(this, RideActionReceiver.class);
        reject.setAction("top.misavan.entregador.REJECT_RIDE");
        reject.putExtra("order_id", orderId);
        reject.putExtra("notification_id", ALERT_NOTIFICATION_ID);
        PendingIntent rejectPending = PendingIntent.getBroadcast(this, orderId * 10 + 2, reject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setDefaults(0) also disables default sound and vibration on versions older than Android
        // O, where channels do not apply.
        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("🚨 Nova corrida #" + code)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openPending)
            .addAction(0, "ACEITAR", acceptPending)
            .addAction(0, "RECUSAR", rejectPending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)
            .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id means a newer order's alert replaces any earlier one still showing.
        manager.notify(ALERT_NOTIFICATION_ID, notification);
        Log.i(TAG, "Nova corrida alertada: " + orderId);
    }

    private void playSound() {
        RideAlertController.start(this);
    }

    private void stopAlertSound() {
        RideAlertController.stop(this);
    }

    /**
     * Static so it can be called without a running service instance; it reuses the alert channel
     * and a fixed id, so each result replaces the previous one.
     */
    public static void showResultNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification notification = new NotificationCompat.Builder(context, ALERT_CHANNEL)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
        manager.notify(RESULT_NOTIFICATION_ID, notification);
    }

    private void vibrate() {
        RideAlertController.vibrate(this);
    }

    /**
     * Ongoing, low-priority notification that keeps the service in the foreground; tapping it
     * brings MainActivity forward.
     */
    private Notification buildServiceNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Armagedão online")
            .setContentText("Monitorando novas corridas")
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private void createChannels() {
        // Before Android O, NotificationCompat ignores the channel ids, so nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);

        NotificationChannel service = new NotificationChannel(
            SERVICE_CHANNEL,
            "Monitor de corridas",
            NotificationManager.IMPORTANCE_LOW
        );
        service.setDescription("Mantém a busca de corridas ativa enquanto o motoboy está online.");
        // A null sound makes the service channel silent.
        service.setSound(null, null);
        manager.createNotificationChannel(service);

        NotificationChannel alert = new NotificationChannel(
            ALERT_CHANNEL,
            "Novas corridas pelo monitor",
            NotificationManager.IMPORTANCE_HIGH
        );
        alert.setDescription("Avisos visuais de novas corridas; o som é reproduzido pelo aplicativo.");
        // Vibration and sound are off, so a notification on this channel never double-plays the
        // controller's alert.
        alert.enableVibration(false);
        alert.setSound(null, null);
        alert.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(alert);
    }

    /**
     * Joins lines without separators, which is harmless for a JSON body but drops line breaks from
     * any other text.
     */
    static String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        }
        return body.toString();
    }

    /**
     * Clearing running first makes any posted alertOrder or pending tick exit. The executor is
     * only shut down later, in onDestroy.
     */
    private void stopWatching() {
        running = false;
        handler.removeCallbacks(pollRunnable);
        // true also removes the ongoing service notification.
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        running = false;
        // A null token removes every pending callback, including alertOrder posts not yet run.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts an in-flight request; its finally block still disconnects the
        // connection.
        executor.shutdownNow();
        stopAlertSound();
        super.onDestroy();
    }
}
