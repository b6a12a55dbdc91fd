package top.misavan.entregador;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays the alert sound and vibration of a new order, and keeps dismissed orders suppressed in
 * SharedPreferences, so that the suppression outlives the service.
 */
public final class RideAlertController {
    private static final String PREFS = "ride_alert";
    private static final long[] VIBRATION_PATTERN = {0L, 700L, 300L, 700L, 300L, 700L};

    /** At most one alert sound plays at a time. */
    static MediaPlayer player;

    private RideAlertController() {}

    public static void suppressOrder(Context context, int orderId, long durationMs) {
        prefs(context).edit().putLong("suppressed_" + orderId, System.currentTimeMillis() + durationMs).apply();
    }

    public static boolean isOrderSuppressed(Context context, int orderId) {
        return System.currentTimeMillis() < prefs(context).getLong("suppressed_" + orderId, 0L);
    }

    /** Plays the alarm sound, or the notification sound where no alarm sound can be played. */
    public static synchronized void start(Context context) {
        stop(context);
        for (int type : new int[] {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION}) {
            MediaPlayer next = new MediaPlayer();
            try {
                next.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                next.setDataSource(context, RingtoneManager.getDefaultUri(type));
                next.prepare();
                next.start();
                player = next;
                return;
            } catch (Exception error) {
                next.release();
            }
        }
    }

    public static synchronized void stop(Context context) {
        if (player == null) return;
        player.release();
        player = null;
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1));
        } else {
            vibrator.vibrate(VIBRATION_PATTERN, -1);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
