/*
 * Robolectric tests that drive the app's checkout reminder and auto checkout through its screens
 * and dialogs, then check what it left in the shadow AlarmManager, notifications, media players,
 * vibrator and the stub shop. Alarms are picked out by the receiver class named in each saved
 * PendingIntent intent and sorted by time. The expected times come from each warehouse's cutoff in
 * the OnlineShop parcel that MainActivity was started with. deliver() stands in for the system
 * broadcast by building the manifest's receiver and calling onReceive on the test thread.
 * clearAlarms() stands in for alarms having gone off or a reboot, so each test takes any saved
 * intent it needs before clearing. The fields are set again in @Before for every test.
 */
package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.alarm.DeviceBootReceiver;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;

import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import shopstub.Shop;

/**
 * Checkout reminder, its re-arming, auto checkout, and the rules they rest on.
 */
public class ReminderJobsTest extends AppTest {
    /**
     * Milliseconds, the unit of AlarmManager trigger times, so HOUR is 3,600,000.
     */
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Every MediaPlayer the app creates, in order of creation, so the last one is the sound the
     * most recent reminder started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void devices() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // One song on the device, so the reminder asks for the music; every sound "plays".
        ShadowContentResolver.registerProviderInternal("media", new MusicProvider());
        // Every data source is accepted as a 1000 ms clip with no preparation delay, so the
        // reminder's sound can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void checkoutReminderIsSetFiresThroughLoginAndRepeats() {
        MainActivity main = loginToMain();
        // A line in each warehouse's basket, so the reminder shows whatever orders fall on the delivery day.
        View root = main.getWindow().getDecorView();
        typeQuantity(root, "DAI2001", "1");
        pressLoad(root);
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        typeQuantity(root, "DAI2003", "1");
        pressLoad(root);
        turnReminderOn(main);
        assertEquals("Checkout reminder created", lastNotificationTitle());
        // The reminder is set one hour before each cutoff and its reset alarm 10 minutes after it:
        // a cutoff at 17:00 gives 16:00 and 17:10.
        assertEquals(cutoffsMinus(main, HOUR), alarmTimes("CheckoutReminder"));
        assertEquals(cutoffsMinus(main, -10 * MINUTE), alarmTimes("CheckoutReminderResetter"));

        // The reminder of the later cutoff (more than 30 minutes ahead) goes off; the app is not running.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms("CheckoutReminder").get(1);
        // The saved intent is delivered by hand rather than waiting for the alarm to fire. The
        // alarm stays in the shadow list, so triggerOf can later find its replacement.
        deliver(shadowOf(alarm.operation).getSavedIntent());
        Intent started = waitForStart(app);
        assertEquals("checkoutReminderAction", started.getAction());
        // What the shop said about that warehouse's basket and orders.
        ReminderContent content = ReminderContent.fromJson(started.getStringExtra("reminderContent"));
        // MainActivity, started cold with the reminder intent, starts LoginActivity. Only after
        // nextMain completes the login does the reminder dialog appear.
        MainActivity bare = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, waitForStart(bare)).setup().get();
        nextMain(login);
        Dialog dlg = waitForDialog("Order Reminding");
        String msg = texts(dlg.getWindow().getDecorView());
        assertTrue(msg, msg.contains(content.getCutoff().getWarehouseShortName() + ", delivery date is "));
        MediaPlayer sound = players.get(players.size() - 1);
        assertTrue(sound.isPlaying() && sound.isLooping());
        assertEquals(R.raw.alarm, shadowOf(sound).getSourceResId());
        assertTrue(vibrator().isVibrating());

        // The first check box in the dialog is the repeat choice, and it is ticked only if it is
        // not already, since a click toggles it.
        CheckBox repeat = views(dlg.getWindow().getDecorView(), CheckBox.class).get(0);
        if (!repeat.isChecked()) {
            repeat.performClick();
        }
        // Taken before the click so the new trigger time can be measured against it. The 25 to 26
        // minute window absorbs the time the click takes.
        long before = System.currentTimeMillis();
        clickButton(dlg, DialogInterface.BUTTON_POSITIVE);
        idleMain();
        assertEquals("Repeat checkout reminder", lastNotificationTitle());
        // The repeat reuses the fired alarm's receiver and request code, so triggerOf finds it
        // under the old alarm's identity.
        long next = triggerOf(alarm) - before;
        assertTrue(String.valueOf(next), next >= 25 * MINUTE && next < 26 * MINUTE);
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void resetAlarmAndBootReArmWhileOnAndOffCancels() {
        MainActivity main = loginToMain();
        ComponentName boot = new ComponentName(app, DeviceBootReceiver.class);
        turnReminderOn(main);
        // Turning the reminder on also enables the boot receiver in the package manager. Turning
        // it off at the end disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // 10 minutes after a cutoff the reset alarm (the only one left) logs in and sets that warehouse's next reminder.
        Intent reset = shadowOf(alarms("CheckoutReminderResetter").get(0).operation).getSavedIntent();
        clearAlarms();
        deliver(reset);
        waitFor(() -> alarms("CheckoutReminder").size() == 1);
        // Only the reset alarm's own warehouse is re-armed, so its one reminder time must be one
        // of the expected cutoff times.
        assertTrue(cutoffsMinus(main, HOUR).contains(alarmTimes("CheckoutReminder").get(0)));
        assertEquals(1, alarms("CheckoutReminderResetter").size());

        // A reboot clears every alarm; the boot receiver sets all of them again.
        clearAlarms();
        // Only the action is set. deliver() resolves it to DeviceBootReceiver through the
        // manifest.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarms("CheckoutReminder").size() == 2);
        assertEquals(cutoffsMinus(main, HOUR), alarmTimes("CheckoutReminder"));
        assertEquals(cutoffsMinus(main, -10 * MINUTE), alarmTimes("CheckoutReminderResetter"));

        // Turning it off takes the stored password and cancels everything.
        CheckBox box = reminderBox(main, "Checkout reminder");
        // Clicking the ticked box turns the reminder off. The app asks for the password again
        // before it cancels.
        box.performClick();
        givePassword();
        idleMain();
        assertEquals("Checkout reminder cancelled", lastNotificationTitle());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void theResetAlarmSavesNoLoginForAUserWhoDidNotStayLoggedIn() {
        // The false argument logs in without staying logged in, so no login is stored for the next
        // start.
        MainActivity main = loginToMain(false);
        turnReminderOn(main);
        Intent reset = shadowOf(alarms("CheckoutReminderResetter").get(0).operation).getSavedIntent();
        clearAlarms();
        deliver(reset);
        waitFor(() -> alarms("CheckoutReminder").size() == 1);

        // The next start still waits for the login id and password.
        LoginActivity next = startLogin();
        idleMain();
        // No further activity started means the login screen did not log in by itself and is still
        // waiting for input.
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void autoCheckoutChecksOutTheTrolleyWithTheStoredLogin() {
        MainActivity main = loginToMain();
        View root = main.getWindow().getDecorView();
        // The first EditText takes the quantity for the first line. The Load order button is then
        // found by its content description, not its text.
        views(root, EditText.class).get(0).setText("2");
        idleMain();
        ArrayList<View> load = new ArrayList<>();
        root.findViewsWithText(load, "Load order", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        load.get(0).performClick();
        // Loading goes to the stub shop asynchronously, so the test waits until the user's trolley
        // holds the line.
        waitFor(() -> !shop.trolley(USER).isEmpty());

        reminderBox(main, "Auto checkout").performClick();
        givePassword();
        idleMain();
        // Auto checkout is set 15 minutes before each cutoff, and its reset alarm 10 minutes after
        // it.
        assertEquals(cutoffsMinus(main, 15 * MINUTE), alarmTimes("AutoCheckout"));
        assertEquals(cutoffsMinus(main, -10 * MINUTE), alarmTimes("AutoCheckoutResetter"));
        ComponentName boot = new ComponentName(app, DeviceBootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // The count before checkout. The new order is appended, so it sits at index orders.
        int orders = shop.orders(USER).size();
        deliver(shadowOf(alarms("AutoCheckout").get(0).operation).getSavedIntent());
        waitFor(() -> shop.orders(USER).size() > orders);
        assertEquals(orders + 1, shop.orders(USER).size());
        Shop.Order order = shop.orders(USER).get(orders);
        assertEquals("HARBOUR", order.cusRef);
        assertEquals("DAI2001", order.lines.get(0).productCode);
        // Quantity is compared with a delta of 0, so it must be exactly 2.
        assertEquals(2, order.lines.get(0).quantity, 0);
        assertTrue(shop.trolley(USER).isEmpty());

        // 10 minutes after that cutoff its reset alarm logs in and sets that warehouse's next auto checkout and reset.
        Intent reset = shadowOf(alarms("AutoCheckoutResetter").get(0).operation).getSavedIntent();
        clearAlarms();
        deliver(reset);
        waitFor(() -> alarms("AutoCheckout").size() == 1);
        // The reset alarm taken was the earliest, so its re-armed auto checkout must match the
        // first sorted cutoff.
        assertEquals(cutoffsMinus(main, 15 * MINUTE).get(0), alarmTimes("AutoCheckout").get(0));
        assertEquals(1, alarms("AutoCheckoutResetter").size());

        // A reboot: the boot receiver sets auto checkout again, and no reminder, which is off.
        clearAlarms();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two alarms after boot means one auto checkout for each warehouse the expected times
        // cover.
        waitFor(() -> alarms("AutoCheckout").size() == 2);
        assertEquals(cutoffsMinus(main, -10 * MINUTE), alarmTimes("AutoCheckoutResetter"));
        assertTrue(alarms("CheckoutReminder").isEmpty());

        reminderBox(main, "Auto checkout").performClick();
        givePassword();
        idleMain();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void reminderTimeFollowsTheHoursAndTheResetAlarmCarriesTheNewSetting() {
        MainActivity main = loginToMain();
        turnReminderOn(main);
        View hours = viewWithText(main.getWindow().getDecorView(), "hours before checkout cutoff time");
        ((EditText) ((ViewGroup) hours.getParent()).getChildAt(0)).setText("1.5");
        idleMain();
        assertEquals(cutoffsMinus(main, 90 * MINUTE), alarmTimes("CheckoutReminder"));

        // The reset alarm set before the change now carries 1.5 hours, so the re-armed reminder keeps it.
        Intent reset = shadowOf(alarms("CheckoutReminderResetter").get(1).operation).getSavedIntent();
        assertEquals(1.5, CheckoutSetting.fromJson(reset.getStringExtra("checkoutSetting")).getHourBeforeCutoff(), 0);
        clearAlarms();
        deliver(reset);
        waitFor(() -> alarms("CheckoutReminder").size() == 1);
        // The reset re-arms only its own warehouse, so the one reminder matches the later cutoff
        // less 90 minutes.
        assertEquals(cutoffsMinus(main, 90 * MINUTE).get(1), alarmTimes("CheckoutReminder").get(0));
    }

    @Test
    public void repeatOnlyWhenMoreThan30MinutesRemain() {
        MainActivity main = loginToMain();
        // 20 minutes to cutoff is not more than 30, so no repeat is set. 60 minutes is, so a
        // repeat comes 25 minutes after the click.
        for (int minutes : new int[]{20, 60}) {
            Calendar cutoffTime = Calendar.getInstance();
            cutoffTime.add(Calendar.MINUTE, minutes);
            // Only cutoffTime differs between the two rounds, and it is relative to now.
            ReminderContent content = new ReminderContent(new ReminderContent.Cutoff(21, 40101, "HARB01", "WLG", cutoffTime));
            // Copying main's intent keeps its extras, such as the OnlineShop parcel, and adds the
            // reminder action and content.
            Intent intent = new Intent(main.getIntent()).setAction("checkoutReminderAction")
                    .putExtra("reminderContent", content.toString());
            Robolectric.buildActivity(MainActivity.class, intent).setup();
            Dialog dlg = waitForDialog("Order Reminding");
            // Every box is ticked, so the 20-minute round fails to repeat only because of the time
            // left.
            for (CheckBox repeat : views(dlg.getWindow().getDecorView(), CheckBox.class)) {
                if (!repeat.isChecked()) {
                    repeat.performClick();
                }
            }
            long before = System.currentTimeMillis();
            clickButton(dlg, DialogInterface.BUTTON_POSITIVE);
            idleMain();
            List<Long> times = alarmTimes("CheckoutReminder");
            if (minutes == 20) {
                assertTrue(times.toString(), times.isEmpty());
            } else {
                assertEquals(1, times.size());
                assertTrue(times.get(0) - before >= 25 * MINUTE && times.get(0) - before < 26 * MINUTE);
            }
        }
    }

    @Test
    public void alarmsWhileTheShopIsDown() {
        MainActivity main = loginToMain();
        turnReminderOn(main);
        // Both intents are saved while the shop is up. The shop is then made unavailable before
        // either is delivered.
        Intent reminder = shadowOf(alarms("CheckoutReminder").get(0).operation).getSavedIntent();
        Intent reset = shadowOf(alarms("CheckoutReminderResetter").get(0).operation).getSavedIntent();
        shop.setUnavailable(true);

        // The reminder still reminds, from the login screen, without the order status.
        deliver(reminder);
        // The reminder receiver starts MainActivity, which hands over to LoginActivity. That login
        // fails, yet the dialog still shows with an error message.
        MainActivity bare = Robolectric.buildActivity(MainActivity.class, waitForStart(app)).setup().get();
        Robolectric.buildActivity(LoginActivity.class, waitForStart(bare)).setup();
        Dialog dlg = waitForDialog("Order Reminding");
        String msg = texts(dlg.getWindow().getDecorView());
        assertTrue(msg, msg.contains("Failed to check your order status"));
        assertTrue(vibrator().isVibrating());

        // The reset alarm cannot log in: it sets nothing and the app keeps running.
        clearAlarms();
        deliver(reset);
        idleMain();
        // A failed reset login leaves no alarm at all, and the next boot restores them.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A boot then hands the stored login to the login screen; once the shop answers, the login sets the reminders.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent bootLogin = waitForStart(app);
        assertEquals(DeviceBootReceiver.ACTION_ON_DEVICE_BOOT, bootLogin.getAction());
        shop.setUnavailable(false);
        // The boot login is only completed after the shop answers again. That login then sets both
        // reminders and both reset alarms.
        nextMain(Robolectric.buildActivity(LoginActivity.class, bootLogin).setup().get());
        waitFor(() -> alarms("CheckoutReminder").size() == 2);
        assertEquals(cutoffsMinus(main, HOUR), alarmTimes("CheckoutReminder"));
        assertEquals(cutoffsMinus(main, -10 * MINUTE), alarmTimes("CheckoutReminderResetter"));
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Vibrator.class));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms(String receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The leading dot makes "CheckoutReminder" match only a class with that exact simple
            // name, not "CheckoutReminderResetter".
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver)) {
                list.add(a);
            }
        }
        // A null comparator uses ScheduledAlarm's natural order, so callers can rely on positions
        // such as get(0) for the earliest.
        list.sort(null);
        return list;
    }

    private List<Long> alarmTimes(String receiver) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(receiver)) {
            times.add(a.triggerAtTime);
        }
        return times;
    }

    private String lastNotificationTitle() {
        List<Notification> list = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        // The last notification posted. With none posted, get(-1) throws, which fails the test.
        return list.get(list.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    /** Hands the intent to the receiver the manifest names for it, as Android does. */
    private void deliver(Intent intent) {
        // The broadcast must resolve to exactly one manifest receiver. Otherwise the choice of
        // receiver would be ambiguous, and the assert reports the intent.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(intent.toString(), 1, found.size());
        try {
            // The receiver is built with its no-argument constructor and run synchronously. Any
            // reflection failure becomes a test failure.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the context started next. */
    private static Intent waitForStart(ContextWrapper context) {
        // A one-element array lets the lambda store the intent it polled. getNextStartedActivity
        // removes each intent it returns, so the value must be kept.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(context).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Ticks the reminder box, gives the password and keeps the default sound, listed first. */
    private void turnReminderOn(MainActivity main) {
        reminderBox(main, "Checkout reminder").performClick();
        givePassword();
        // After the password, turning the reminder on asks for a sound. The list offers the
        // default effect and then the one song MusicProvider supplies.
        Dialog music = waitForDialog("Select the music");
        String list = texts(music.getWindow().getDecorView());
        assertTrue(list, list.contains("Default reminder sound effect\nsong.mp3"));
        // Item 0 is the default sound, the one the firing reminder is later checked to play
        // (R.raw.alarm).
        chooseItem(music, 0);
        clickButton(music, DialogInterface.BUTTON_POSITIVE);
        idleMain();
    }

    /** Settings > Checkout, and the box under the title. */
    private static CheckBox reminderBox(MainActivity main, String title) {
        View root = main.getWindow().getDecorView();
        click(root, "Settings");
        idleMain();
        ((View) viewWithText(root, "Checkout").getParent()).performClick();
        idleMain();
        View titleView = viewWithText(root, title);
        ViewGroup section = (ViewGroup) titleView.getParent();
        // The box is assumed to be the title's next sibling in the same parent.
        return (CheckBox) section.getChildAt(section.indexOfChild(titleView) + 1);
    }

    private static void givePassword() {
        Dialog pw = waitForDialog("Login Password");
        // The first EditText in the dialog is the password field.
        views(pw.getWindow().getDecorView(), EditText.class).get(0).setText(PASSWORD);
        clickButton(pw, DialogInterface.BUTTON_POSITIVE);
    }

    /** Each warehouse's cutoff less the given time, sorted. */
    private static List<Long> cutoffsMinus(MainActivity main, long before) {
        // The cutoffs come from the OnlineShop parcel MainActivity received at login, not from the
        // stub shop directly.
        OnlineShop onlineShop = main.getIntent().getParcelableExtra(OnlineShop.ANDROID_PARCEL_NAME);
        List<Long> times = new ArrayList<>();
        for (WarehouseAccount account : onlineShop.getWarehouses().values()) {
            // A negative before moves the time later: before = -10 * MINUTE adds 600,000 ms to the
            // cutoff.
            times.add(account.getCutoffdateTime().getTimeInMillis() - before);
        }
        times.sort(null);
        return times;
    }

    /** The time now set for the alarm that replaces the given one (same receiver and request code). */
    private long triggerOf(ShadowAlarmManager.ScheduledAlarm old) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // A replacement is matched as AlarmManager matches PendingIntents: same request code
            // and filterEquals, which compares action, data, type, class and categories but not
            // extras.
            if (shadowOf(a.operation).getRequestCode() == shadowOf(old.operation).getRequestCode()
                    && shadowOf(a.operation).getSavedIntent().filterEquals(shadowOf(old.operation).getSavedIntent())) {
                return a.triggerAtTime;
            }
        }
        // No alarm with that identity means nothing was re-armed.
        throw new AssertionError("no alarm");
    }

    /** The alarms went off (or the device restarted): none is left. */
    private void clearAlarms() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Cancelling through the real AlarmManager call removes each one from the shadow list,
            // just as the app's own cancels would.
            am.cancel(a.operation);
        }
    }

    /** MediaStore's audio table with one song. */
    public static class MusicProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so the resolver serves its queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row fills whatever columns are asked for, in order. The projection must have six
            // columns or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Id, artist, title, file path, display name, and a duration of 180,000 ms (three
            // minutes).
            cursor.addRow(new Object[]{1, "Band", "Song", "/sdcard/Music/song.mp3", "song.mp3", 180000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Writes and type lookups do nothing; only query is needed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
