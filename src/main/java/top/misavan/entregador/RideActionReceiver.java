/*
 * Handles broadcasts from the alert's buttons. Every broadcast first cancels the alert
 * notification and sends the service a dismiss for the order, which stops the sound and suppresses
 * that order. Only the accept action goes on: on a separate thread it POSTs the order id to the
 * accept endpoint named in the intent, with the saved cookie. If the JSON reply has ok set to
 * true, it opens MainActivity at the intent's order page. In every accept case it posts a result
 * notification through the service's helper.
 */
package top.misavan.entregador;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Handles the ACEITAR and RECUSAR buttons of a ride alert. */
public class RideActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ArmagedaoRideAction";
    private static final String ACTION_ACCEPT = "top.misavan.entregador.ACCEPT_RIDE";

    @Override public void onReceive(Context context, Intent intent) {
        // A missing order_id becomes 0, and that 0 is still sent in the dismiss and the POST.
        int orderId = intent.getIntExtra("order_id", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the intent names no notification id, the service's alert id is cancelled.
        manager.cancel(intent.getIntExtra("notification_id", RideWatchForegroundService.ALERT_NOTIFICATION_ID));
        // Either answer stops the sound and keeps the order from alerting again.
        context.startService(new Intent(context, RideWatchForegroundService.class)
            .setAction(RideWatchForegroundService.ACTION_DISMISS_ALERT)
            .putExtra("order_id", orderId));
        // Any other action, such as reject, ends here once the order is dismissed.
        if (!ACTION_ACCEPT.equals(intent.getAction())) return;

        // goAsync keeps the broadcast alive after onReceive returns, so the network call can
        // finish off the main thread; the finally calls finish even if accept throws.
        PendingResult result = goAsync();
        // The application context is taken now for use on the worker thread after onReceive has
        // returned.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                accept(app, intent, orderId);
            } finally {
                result.finish();
            }
        }).start();
    }

    private static void accept(Context context, Intent intent, int orderId) {
        // Stays false on any exception, so every failure ends in the not-accepted notification.
        boolean accepted = false;
        String message;
        HttpURLConnection connection = null;
        try {
            // A missing accept_endpoint makes the URL constructor throw, and the catch below
            // reports it as "Erro: ...".
            connection = (HttpURLConnection) new URL(intent.getStringExtra("accept_endpoint")).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Armagedao-Native", "ride-watch-v1");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String cookie = intent.getStringExtra("cookie");
            // A missing or blank cookie sends no Cookie header at all.
            if (cookie != null && !cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);
            try (OutputStream out = connection.getOutputStream()) {
                // The form body holds only the order id, for example order_id=37.
                out.write(("order_id=" + orderId).getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // From status 400 up the error stream is read, so a JSON error body still supplies the
            // message.
            String body = RideWatchForegroundService.readBody(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // A body that is not JSON leaves only the HTTP status to show.
            JSONObject response = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            // A missing or false "ok" counts as not accepted.
            accepted = response.optBoolean("ok", false);
            // A server message wins when present; otherwise order 37 accepted gives "Corrida #37
            // aceita.", and a non-JSON reply with status 500 gives "HTTP 500".
            message = response.optString("message", accepted ? "Corrida #" + orderId + " aceita." : "HTTP " + status);
        } catch (Exception error) {
            Log.w(TAG, "Erro ao aceitar corrida", error);
            message = "Erro: " + error.getMessage();
        } finally {
            // The connection is released whether the request worked or threw.
            if (connection != null) connection.disconnect();
        }

        if (accepted) {
            // NEW_TASK is needed because the activity is started from a non-activity context; the
            // order page goes in as the URL extra that MainActivity loads.
            context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RideWatchForegroundService.EXTRA_OPEN_URL, intent.getStringExtra("open_url")));
        }
        // Posted for both outcomes, with the server's or the built message as its text.
        RideWatchForegroundService.showResultNotification(context, accepted ? "Corrida aceita" : "Corrida não aceita", message);
    }
}
