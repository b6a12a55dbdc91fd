/*
 * Robolectric tests that drive the app through the same paths the page and the notifications use.
 * Before each test a Python script serves a temp copy of the JSON rides data on a free local port;
 * it is killed and the copy deleted afterwards. startWatch sets the cookie, calls the bridge,
 * builds the service from the intent the bridge started, and settles its first poll. Later polls
 * come from advancing the main looper by the 4000 ms interval and then waiting on the service's
 * executor. The tests read the foreground notification under id 42001, the alert under 42002 and
 * the accept result under 42003.
 */
package top.misavan.entregador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's jobs, run as the app joins its parts, against the stand-in rides site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RideWatchTest {
    /**
     * The site accepts this session; the "PHPSESSID=expired" cookie used in one test is rejected,
     * and the watch ends on its first poll.
     */
    private static final String COOKIE = "PHPSESSID=motoboy-demo";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private Process site;
    private Path data;
    private String endpoint;

    @Before public void startSite() throws Exception {
        // Tests write to a temp copy, so the offline test's edit never reaches the file under
        // stubs.
        data = Files.createTempFile("rides", ".json");
        Files.copy(Path.of("stubs/rides.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int port;
        // Binding port 0 picks a free port; the socket is closed again so the script can bind it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        site = new ProcessBuilder("python3", "stubs/rides_site.py", String.valueOf(port), data.toString()).start();
        endpoint = "http://127.0.0.1:" + port + "/api/dispatch.php";
        // Connects every 50 ms, for about 10 s at most, until the script is listening.
        waitFor(() -> { try (Socket ignored = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
        // Gives the shadow player 60 000 ms of media for the default alarm URI, so the first sound
        // type tried can prepare and keep playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After public void stopSite() throws Exception {
        site.destroy();
        Files.delete(data);
    }

    @Test public void launchShowsTheSiteOrTheGivenUrl() {
        // setup runs create, start and resume, so onCreate has already loaded the site.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://rides.example/", shadowOf(webView(launch)).getLastLoadedUrl());
        // newIntent reaches onNewIntent of the running activity, which loads the extra's URL.
        launch.newIntent(new Intent(app, MainActivity.class).putExtra(RideWatchForegroundService.EXTRA_OPEN_URL, "https://rides.example/?page=a"));
        assertEquals("https://rides.example/?page=a", shadowOf(webView(launch)).getLastLoadedUrl());

        Intent open = new Intent(app, MainActivity.class).putExtra(RideWatchForegroundService.EXTRA_OPEN_URL, "https://rides.example/?page=b");
        // A fresh launch carrying the extra loads that URL instead of the site.
        assertEquals("https://rides.example/?page=b", shadowOf(webView(Robolectric.buildActivity(MainActivity.class, open).setup())).getLastLoadedUrl());
    }

    @Test public void pageStartsTheWatchWhichAlertsANewOrderOnce() throws Exception {
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        // 42001 is read as the foreground notification; it must use the app's launcher icon.
        Notification foreground = shadowOf(notifications).getNotification(42001);
        assertEquals(app.getApplicationInfo().icon, foreground.getSmallIcon().getResId());
        assertEquals(R.drawable.ic_launcher, foreground.getSmallIcon().getResId());

        Notification alert = alert();
        // On the first poll the served data has a new order #A37, which must raise one alert with
        // both buttons, sound and vibration.
        assertEquals("🚨 Nova corrida #A37", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ACEITAR", alert.actions[0].title);
        assertEquals("RECUSAR", alert.actions[1].title);
        assertTrue(RideAlertController.player.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // The alert is cancelled first, so any repeat on the next poll would show up as a new
        // notification.
        notifications.cancel(42002);
        poll(watch);
        assertNull("alerted again within five minutes", shadowOf(notifications).getNotification(42002));
    }

    @Test public void pageStopsTheWatch() throws Exception {
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        // A second activity's bridge sends the stop as a started-service intent, which is then
        // handed to the same service with start id 2.
        bridge(Robolectric.buildActivity(MainActivity.class).setup()).stopRideWatch();
        watch.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(42001));
    }

    @Test public void watchEndsWhenTheSessionEndsOrTheRiderGoesOffline() throws Exception {
        // A session the site rejects makes the service stop itself.
        assertTrue(shadowOf(startWatch("PHPSESSID=expired").get()).isStoppedBySelf());

        // Marks the rider offline in the served data; the watch must stop without alerting.
        Files.writeString(data, Files.readString(data).replace("\"online\": true", "\"online\": false"));
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(42002));
    }

    @Test public void dismissStopsTheSoundAndSuppressesTheOrderAcrossRestarts() throws Exception {
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        alert();
        notifications.cancel(42002);
        // The same dismiss intent the receiver sends; handling it releases the player and sets it
        // to null.
        watch.withIntent(new Intent(RideWatchForegroundService.ACTION_DISMISS_ALERT).putExtra("order_id", 37)).startCommand(0, 2);
        assertNull(RideAlertController.player);

        // Destroying and restarting shows the suppression lives in SharedPreferences, not in
        // service fields.
        watch.destroy();
        startWatch(COOKIE);
        assertNull("a dismissed order alerted again", shadowOf(notifications).getNotification(42002));
        assertTrue(RideAlertController.isOrderSuppressed(app, 37));
        // A negative duration puts the expiry one millisecond in the past, so the order is no
        // longer suppressed.
        RideAlertController.suppressOrder(app, 37, -1);
        assertFalse(RideAlertController.isOrderSuppressed(app, 37));
    }

    @Test public void acceptPostsTheOrderAndOpensItsPage() throws Exception {
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        Notification alert = alert();
        // Firing the ACEITAR intent and idling the main looper delivers the broadcast to the
        // receiver.
        alert.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(42002));
        // The POST runs on the receiver's own thread, so the test waits for the result
        // notification to appear.
        waitFor(() -> shadowOf(notifications).getNotification(42003) != null);
        Notification result = shadowOf(notifications).getNotification(42003);
        assertEquals("Corrida aceita", result.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened activity gets the order page from the alert's open_url.
        assertEquals("https://rides.example/?page=driver-order&id=37", opened.getStringExtra(RideWatchForegroundService.EXTRA_OPEN_URL));

        // The dismiss the receiver started is handed to the service, which releases the sound.
        watch.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(RideAlertController.player);
        poll(watch);
        // The next poll alerts the next order, #A38.
        assertEquals("🚨 Nova corrida #A38", alert().extras.getString(Notification.EXTRA_TITLE));

        notifications.cancel(42003);
        shadowOf(app).clearNextStartedActivities();
        // Accepting order 37 again: the site answers not ok with its own message, and no activity
        // is opened.
        alert.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf(notifications).getNotification(42003) != null);
        result = shadowOf(notifications).getNotification(42003);
        assertEquals("Corrida não aceita", result.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A corrida #37 não está mais disponível.", result.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void rejectRemovesTheAlertAndDismissesTheOrder() throws Exception {
        ServiceController<RideWatchForegroundService> watch = startWatch(COOKIE);
        // Presses RECUSAR, the second action.
        alert().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(42002));
        // Rejecting still sends the dismiss with order id 37, which then suppresses the order.
        Intent dismiss = shadowOf(app).getNextStartedService();
        assertEquals(37, dismiss.getIntExtra("order_id", 0));
        watch.withIntent(dismiss).startCommand(0, 2);
        assertNull(RideAlertController.player);
        assertTrue(RideAlertController.isOrderSuppressed(app, 37));
    }

    /** Starts the watch as the page does, with the WebView's cookie for the endpoint, and runs its first poll. */
    private ServiceController<RideWatchForegroundService> startWatch(String cookie) throws Exception {
        // The cookie goes into the WebView cookie store, where the bridge reads it as the page's
        // cookie.
        CookieManager.getInstance().setCookie(endpoint, cookie);
        // 4000 ms is the interval that poll advances the looper by.
        bridge(Robolectric.buildActivity(MainActivity.class).setup()).startRideWatch(endpoint, 4000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(cookie, start.getStringExtra(RideWatchForegroundService.EXTRA_COOKIE));
        // The first start command uses start id 1; later intents to the same service use 2.
        ServiceController<RideWatchForegroundService> watch = Robolectric.buildService(RideWatchForegroundService.class, start).create().startCommand(0, 1);
        settle(watch);
        return watch;
    }

    /** Runs the next scheduled poll. */
    private static void poll(ServiceController<RideWatchForegroundService> watch) throws Exception {
        // Advancing the main looper by one interval runs the scheduled poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        settle(watch);
    }

    /** Idles the main looper, waits for the poll request to finish, and idles again. */
    private static void settle(ServiceController<RideWatchForegroundService> watch) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the service's private executor by reflection, submits an empty task and blocks
        // until it has run, then idles so results posted back to the main looper are handled.
        Field executor = RideWatchForegroundService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(watch.get())).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification alert() {
        Notification alert = shadowOf(notifications).getNotification(42002);
        assertNotNull("no alert", alert);
        return alert;
    }

    private static MainActivity.RideWatchBridge bridge(ActivityController<MainActivity> launch) {
        // Fetches the object registered under the name the page uses, the same instance that page
        // script would call.
        return (MainActivity.RideWatchBridge) shadowOf(webView(launch)).getJavascriptInterface("ArmagedaoNative");
    }

    private static WebView webView(ActivityController<MainActivity> launch) {
        return (WebView) shadowOf(launch.get()).getContentView();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 50 ms apart (about 10 s), then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
