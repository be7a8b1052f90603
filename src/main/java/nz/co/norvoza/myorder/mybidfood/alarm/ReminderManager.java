/*
 * Schedules, repeats and cancels per-warehouse alarms that send broadcasts to checkout reminder,
 * auto checkout and resetter receivers, and posts a notification when reminders are set, repeated
 * or cancelled. The entry points take a shop's warehouse accounts and its checkout setting and
 * turn each account into a Cutoff. For reminders, they set a reminder alarm some fraction of an
 * hour before the cutoff and a reset alarm ten minutes after it. For auto checkout, they set an
 * alarm a set number of minutes before the cutoff plus its own reset alarm. Each alarm's request
 * code is the warehouse ID's digits followed by a fixed suffix, so scheduling again replaces the
 * earlier alarm and the stop methods can rebuild the same PendingIntent to cancel it. Cutoffs
 * travel as Gson JSON and the setting as its toString() text in intent extras, and all members are
 * static.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent.Cutoff;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class ReminderManager {

    /**
     * Extra key whose value tells the receiver which kind of alarm fired; it is set to one of the
     * extra value strings declared here.
     */
    public static final String ALARM_TYPE_EXTRA_NAME = "alarmType";
    public static final String CHECKOUT_REMINDER_ALARM_EXTRA_VALUE = "checkoutReminderAlarm";
    public static final String CHECKOUT_REMINDER_RESET_ALARM_EXTRA_VALUE = "checkoutReminderResetAlarm";
    /**
     * Extra key carrying the Gson JSON of the Cutoff the alarm belongs to.
     */
    public static final String CUTOFF_GSON_EXTRA_NAME = "cutoff";
    /**
     * Extra key for the checkout setting, stored as its toString() text rather than as JSON.
     */
    public static final String CHECKOUT_SETTING_EXTRA_NAME = "checkoutSetting";
    public static final String REMINDER_CONTENT_GSON_EXTRA_NAME = "reminderContent";
    public static final String PASSWORD_EXTRA_NAME = "password";
    public static final String USERNAME_EXTRA_NAME = "username";
    public static final String AUTHORIZATION_EXTRA_NAME = "authorization";
    public final static String CHECKOUT_REMINDER_ACTION = "checkoutReminderAction";
    /**
     * Holds the same text as CHECKOUT_REMINDER_ALARM_EXTRA_VALUE, so this extra alone reads the
     * same for reminder and auto checkout alarms; the receiver class differs between them.
     */
    public static final String AUTO_CHECKOUT_ALARM_EXTRA_VALUE = "checkoutReminderAlarm";
    /**
     * Appended after the warehouse ID's digits to form the reminder alarm's request code; for
     * example, warehouse 71 gives 712018.
     */
    public static final int CHECKOUT_REMINDER_ALARM_CODE_SUFFIX = 2018;
    /**
     * The same scheme is used for the reminder reset alarm, so warehouse 71 gives 712008.
     */
    public static final int CHECKOUT_REMINDER_ALARM_RESET_CODE_SUFFIX = 2008;
    /**
     * This suffix is appended to the warehouse ID to form the auto checkout alarm's request code.
     */
    public static final int AUTO_CHECKOUT_ALARM_CODE_SUFFIX = 2028;
    /**
     * This suffix is appended to the warehouse ID to form the auto checkout reset alarm's request code.
     */
    public static final int AUTO_CHECKOUT_ALARM_RESET_CODE_SUFFIX = 2038;

    /**
     * Private, so the class is only used through its static methods.
     */
    private ReminderManager() {

    }

    /**
     * Sets each warehouse's reset alarm inside the loop, then sets all reminder alarms in one pass
     * so that a single notification lists them. A null setting throws before any alarm is set.
     */
    public static void initCheckoutReminderService(Context context, OnlineShop onlineShopdata) {
        HashMap<String, WarehouseAccount> accounts = onlineShopdata.getWarehouses();
        CheckoutSetting checkoutSetting = onlineShopdata.getCheckoutSetting();
        // Collected so that startCheckoutReminderService can set every reminder and post one
        // combined notification.
        ArrayList<Cutoff> cutoffArray = new ArrayList<Cutoff>();
        for (WarehouseAccount account : accounts.values()) {
            int warehouseId = account.getWarehouseId();
            int accountNumber = account.getAccountNumber();
            String accountCode = account.getAccountCode();
            String warehouseShortName = account.getWarehouseShortName();
            Calendar cutoffTime = account.getCutoffdateTime();
            Cutoff cutoff = new Cutoff(warehouseId, accountNumber, accountCode, warehouseShortName, cutoffTime);
            cutoffArray.add(cutoff);
            ReminderManager.startCheckoutReminderResetService(context, cutoff, checkoutSetting);
        }
        // Fractional hours are allowed here; startCheckoutReminderService converts them to whole
        // minutes.
        double hourBeforeCutoff = onlineShopdata.getCheckoutSetting().getHourBeforeCutoff();
        ReminderManager.startCheckoutReminderService(context, cutoffArray, hourBeforeCutoff);
    }

    /**
     * Same steps as the OnlineShop overload, for callers that already hold the map and the
     * setting. An empty map still posts the notification, with empty text.
     */
    public static void initCheckoutReminder(Context context, HashMap<String, WarehouseAccount> accounts, CheckoutSetting checkoutSetting) {
        ArrayList<Cutoff> cutoffArray = new ArrayList<Cutoff>();
        for (WarehouseAccount account : accounts.values()) {
            int warehouseId = account.getWarehouseId();
            int accountNumber = account.getAccountNumber();
            String accountCode = account.getAccountCode();
            String warehouseShortName = account.getWarehouseShortName();
            Calendar cutoffTime = account.getCutoffdateTime();
            Cutoff cutoff = new Cutoff(warehouseId, accountNumber, accountCode, warehouseShortName, cutoffTime);
            cutoffArray.add(cutoff);
            ReminderManager.startCheckoutReminderResetService(context, cutoff, checkoutSetting);
        }
        double hourBeforeCutoff = checkoutSetting.getHourBeforeCutoff();
        ReminderManager.startCheckoutReminderService(context, cutoffArray, hourBeforeCutoff);
    }

    /**
     * This schedules the reminder alarm and the next reset alarm for one account.
     */
    protected static void initCheckoutReminder(Context context, WarehouseAccount account, CheckoutSetting checkoutSetting) {
        int warehouseId = account.getWarehouseId();
        int accountNumber = account.getAccountNumber();
        String accountCode = account.getAccountCode();
        String warehouseShortName = account.getWarehouseShortName();
        Calendar cutoffTime = account.getCutoffdateTime();
        // A one-element list reuses the shared reminder path, so its notification names only this
        // warehouse.
        ArrayList<Cutoff> cutoffArray = new ArrayList<Cutoff>();
        Cutoff cutoff = new Cutoff(warehouseId, accountNumber, accountCode, warehouseShortName, cutoffTime);
        cutoffArray.add(cutoff);
        ReminderManager.startCheckoutReminderResetService(context, cutoff, checkoutSetting);
        double hourBeforeCutoff = checkoutSetting.getHourBeforeCutoff();
        ReminderManager.startCheckoutReminderService(context, cutoffArray, hourBeforeCutoff);
    }

    /**
     * Sets a one-off reminder alarm at an arbitrary time and posts a notification naming that
     * time. The request code and receiver class match those used by startCheckoutReminderService,
     * so this replaces any pending reminder for the same warehouse instead of adding a second one.
     */
    public static void repeatCheckoutReminder(Context context, Cutoff cutoff, Calendar repeatTime) {
        Intent checkoutReminderIntent = new Intent(context, CheckoutReminder.class);
        checkoutReminderIntent.putExtra(ALARM_TYPE_EXTRA_NAME, CHECKOUT_REMINDER_ALARM_EXTRA_VALUE);
        Gson gson = new Gson();
        String cutoffGson = gson.toJson(cutoff);
        checkoutReminderIntent.putExtra(CUTOFF_GSON_EXTRA_NAME, cutoffGson);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy'T'HH-mm-ss");
        Log.e("MyOrder", "Reminder Time  " + sdf.format(repeatTime.getTime()));
        // Falls back to the bare suffix when the joined digits do not fit in an int. For example,
        // warehouse 2147484 gives 21474842018, which overflows; every such warehouse then shares
        // code 2018, and their alarms replace one another.
        int alarmCode = CHECKOUT_REMINDER_ALARM_CODE_SUFFIX;
        String alarmCodeString = String.valueOf(cutoff.getWarehouseId()) + String.valueOf(CHECKOUT_REMINDER_ALARM_CODE_SUFFIX);
        try {
            alarmCode = Integer.parseInt(alarmCodeString);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }

        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this code and class but swaps
        // in the new extras, so the alarm delivers the latest cutoff JSON.
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmCode, checkoutReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. On newer platform levels the
        // system may defer set(), so delivery is not exact.
        am.set(AlarmManager.RTC_WAKEUP, repeatTime.getTimeInMillis(), pi);

        // display alarm time
        String notfiTitle = "Repeat checkout reminder";
        String notfiText = "Checkout reminder for " + cutoff.getWarehouseShortName() +
                " will repeat at " + new SimpleDateFormat("HH:mm:ss EEE dd/MM").format(repeatTime.getTime());

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notfiText);

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        Notification notfiReminderInfo = builder.setAutoCancel(true).setContentTitle(notfiTitle)
                .setStyle(bigTextStyle).setSmallIcon(R.drawable.reminder).build();

        notfiReminderInfo.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notfiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification in this class uses ID 0, so each one replaces the one shown before
        // it.
        notfiManager.notify(0, notfiReminderInfo);
    }


    /**
     * Reminder-side wrapper around startResetService that targets CheckoutReminderResetter with
     * the reminder reset suffix.
     */
    public static void startCheckoutReminderResetService(Context context, Cutoff cutoff, CheckoutSetting checkoutSetting) {
        startResetService(context, cutoff, checkoutSetting, CheckoutReminderResetter.class, CHECKOUT_REMINDER_ALARM_RESET_CODE_SUFFIX);
    }

    /**
     * The reset alarm for the resetter class; its request code is the warehouse ID's digits followed
     * by the suffix.
     */
    private static void startResetService(Context context, Cutoff cutoff, CheckoutSetting checkoutSetting, Class<?> resetter, int codeSuffix) {
        Intent checkoutReminderResetIntent = new Intent(context, resetter);
        // Both resetter classes receive this same alarm-type value; receiver class and request
        // code tell them apart.
        checkoutReminderResetIntent.putExtra(ALARM_TYPE_EXTRA_NAME, CHECKOUT_REMINDER_RESET_ALARM_EXTRA_VALUE);
        Gson gson = new Gson();
        String cutoffGson = gson.toJson(cutoff);
        checkoutReminderResetIntent.putExtra(CUTOFF_GSON_EXTRA_NAME, cutoffGson);
        checkoutReminderResetIntent.putExtra(CHECKOUT_SETTING_EXTRA_NAME, checkoutSetting.toString());

        // Uses the same overflow fallback as the reminder code, so the cancel path must rebuild
        // the code the same way.
        int alarmCode = codeSuffix;
        String alarmCodeString = String.valueOf(cutoff.getWarehouseId()) + String.valueOf(codeSuffix);
        try {
            alarmCode = Integer.parseInt(alarmCodeString);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }

        // Cloned so that adding ten minutes leaves the cutoff's own Calendar unchanged; for
        // example, a 16:00 cutoff gives a 16:10 reset.
        Calendar resetTime = (Calendar) cutoff.getCutoffTime().clone();
        resetTime.add(Calendar.MINUTE, 10);//10 minutes after cutoff time
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy'T'HH-mm-ss");
        Log.e("MyOrder", "Reset Time  " + sdf.format(resetTime.getTime()));

        // Calling again with the same code and class replaces the pending reset alarm instead of
        // adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmCode, checkoutReminderResetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);

        am.set(AlarmManager.RTC_WAKEUP, resetTime.getTimeInMillis(), pi);
    }

    /**
     * Sets one reminder alarm per cutoff and builds one notification that lists each warehouse
     * with its reminder time.
     */
    private static void startCheckoutReminderService(Context context, ArrayList<Cutoff> cutoffArray, double hourBeforeCutoff) {
        String notfiText = "";
        for (Cutoff cutoff : cutoffArray) {
            Intent checkoutReminderIntent = new Intent(context, CheckoutReminder.class);
            checkoutReminderIntent.putExtra(ALARM_TYPE_EXTRA_NAME, CHECKOUT_REMINDER_ALARM_EXTRA_VALUE);
            Gson gson = new Gson();
            String cutoffGson = gson.toJson(cutoff);
            checkoutReminderIntent.putExtra(CUTOFF_GSON_EXTRA_NAME, cutoffGson);

            Calendar reminderTime = cutoff.getCutoffTime();
            // Converts hours to minutes, negates them and truncates toward zero: 1.5 gives -90,
            // 0.75 gives -45, and 0.01 gives 0, which puts the reminder at the cutoff itself.
            int beforeMinutes = -(int) (hourBeforeCutoff * 60);
            reminderTime.add(Calendar.MINUTE, beforeMinutes);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy'T'HH-mm-ss");
            Log.e("MyOrder", "Reminder Time  " + sdf.format(reminderTime.getTime()));

            // Uses the same code scheme as repeatCheckoutReminder, so each one replaces the
            // other's pending reminder for a warehouse.
            int alarmCode = CHECKOUT_REMINDER_ALARM_CODE_SUFFIX;
            String alarmCodeString = String.valueOf(cutoff.getWarehouseId()) + String.valueOf(CHECKOUT_REMINDER_ALARM_CODE_SUFFIX);
            try {
                alarmCode = Integer.parseInt(alarmCodeString);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }

            PendingIntent pi = PendingIntent.getBroadcast(context, alarmCode, checkoutReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
            // A reminder time that has already passed fires right away, as AlarmManager does for
            // past trigger times.
            am.set(AlarmManager.RTC_WAKEUP, reminderTime.getTimeInMillis(), pi);

            if (cutoff.getWarehouseId() == 71) {
            }

            // Each entry ends with a blank-line separator, and the one after the last entry is cut
            // below.
            notfiText += "Checkout reminder for " + cutoff.getWarehouseShortName() + "\nset at " + new SimpleDateFormat("HH:mm:ss EEE dd/MM").format(reminderTime.getTime())
                    + "\n\n";
        }

        // strip the trailing separator, if any reminder was added
        int lastSeparator = notfiText.lastIndexOf("\n\n");
        // With no cutoffs the text is empty and lastIndexOf returns -1, so the cut is skipped.
        // With two entries the text is A, separator, B, separator, and only the final separator is
        // removed.
        if (lastSeparator >= 0) {
            notfiText = notfiText.substring(0, lastSeparator);
        }

        String notfiTitle = "Checkout reminder created";

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notfiText);

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        Notification notfiReminderInfo = builder.setAutoCancel(true).setContentTitle(notfiTitle)
                .setStyle(bigTextStyle).setSmallIcon(R.drawable.reminder).build();

        notfiReminderInfo.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notfiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted even when the list was empty, replacing whatever notification ID 0 was showing.
        notfiManager.notify(0, notfiReminderInfo);
    }

    public static void startAutoCheckoutService(Context context, OnlineShop onlineShopdata) {
        startAutoCheckoutService(context, onlineShopdata.getWarehouses(), onlineShopdata.getCheckoutSetting());
    }

    /**
     * Each account gets its auto checkout and reset alarms independently, and unlike the reminder
     * paths no notification is posted.
     */
    public static void startAutoCheckoutService(Context context, HashMap<String, WarehouseAccount> accounts, CheckoutSetting checkoutSetting) {
        for (WarehouseAccount account : accounts.values()) {
            initAutoCheckout(context, account, checkoutSetting);
        }
    }

    /**
     * This sets the account's auto checkout alarm, at the setting's auto checkout minutes before its
     * cutoff, and the reset alarm that sets the next one 10 minutes after the cutoff.
     */
    protected static void initAutoCheckout(Context context, WarehouseAccount account, CheckoutSetting checkoutSetting) {
        Intent autoCheckoutIntent = new Intent(context, AutoCheckout.class);
        autoCheckoutIntent.putExtra(ALARM_TYPE_EXTRA_NAME, AUTO_CHECKOUT_ALARM_EXTRA_VALUE);
        // This alarm carries only the alarm type and the setting text, with no cutoff JSON; the
        // reset alarm set below does carry the cutoff.
        autoCheckoutIntent.putExtra(CHECKOUT_SETTING_EXTRA_NAME, checkoutSetting.toString());

        // Cloned so that subtracting minutes does not move the account's cutoff; for example, a
        // 15:00 cutoff with 30 minutes gives 14:30.
        Calendar checkoutTime = (Calendar) account.getCutoffdateTime().clone();
        checkoutTime.add(Calendar.MINUTE, -checkoutSetting.getAutoCheckoutMinute());

        // Request code is the warehouse digits plus 2028, for example 712028 for warehouse 71.
        PendingIntent pi = PendingIntent.getBroadcast(context, getAlarmCode(account, AUTO_CHECKOUT_ALARM_CODE_SUFFIX),
                autoCheckoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, checkoutTime.getTimeInMillis(), pi);

        // Built from the unshifted cutoff, so the reset falls ten minutes after the cutoff, not
        // after the auto checkout time.
        Cutoff cutoff = new Cutoff(account.getWarehouseId(), account.getAccountNumber(), account.getAccountCode(),
                account.getWarehouseShortName(), account.getCutoffdateTime());
        startResetService(context, cutoff, checkoutSetting, AutoCheckoutResetter.class, AUTO_CHECKOUT_ALARM_RESET_CODE_SUFFIX);
    }

    /**
     * Both the auto checkout and its reset alarm are cancelled for every warehouse.
     */
    public static void stopAutoCheckoutService(Context context, OnlineShop onlineShopdata) {
        AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        for (WarehouseAccount account : onlineShopdata.getWarehouses().values()) {
            // PendingIntent matching ignores extras and compares component and request code, so a
            // bare Intent to the same class finds the alarm set earlier. FLAG_CANCEL_CURRENT also
            // discards the old PendingIntent.
            am.cancel(PendingIntent.getBroadcast(context, getAlarmCode(account, AUTO_CHECKOUT_ALARM_CODE_SUFFIX),
                    new Intent(context, AutoCheckout.class), PendingIntent.FLAG_CANCEL_CURRENT));
            am.cancel(PendingIntent.getBroadcast(context, getAlarmCode(account, AUTO_CHECKOUT_ALARM_RESET_CODE_SUFFIX),
                    new Intent(context, AutoCheckoutResetter.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * The warehouse ID's digits followed by the suffix, built as the reminder codes are.
     */
    private static int getAlarmCode(WarehouseAccount account, int codeSuffix) {
        try {
            // For example, warehouse 71 with suffix 2038 gives 712038. On overflow the bare suffix
            // is returned, which matches the fallback used by the reminder code.
            return Integer.parseInt(String.valueOf(account.getWarehouseId()) + String.valueOf(codeSuffix));
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
            return codeSuffix;
        }
    }

    /**
     * Cancels the reminder and reminder-reset alarms for every warehouse, then posts a
     * cancellation notification; auto checkout alarms are left in place.
     */
    public static void stopCheckoutReminderService(Context context, OnlineShop onlineShopdata) {
        HashMap<String, WarehouseAccount> accounts = onlineShopdata.getWarehouses();
        for (WarehouseAccount account : accounts.values()) {
            // The code must be rebuilt exactly as it was when scheduling, including the overflow
            // fallback, or cancel finds no matching alarm.
            int reminderAlarmCode = CHECKOUT_REMINDER_ALARM_CODE_SUFFIX;
            String reminderAlarmCodeString = String.valueOf(account.getWarehouseId()) + String.valueOf(CHECKOUT_REMINDER_ALARM_CODE_SUFFIX);
            try {
                reminderAlarmCode = Integer.parseInt(reminderAlarmCodeString);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
            // Each cancel has its own try, so a failure on one alarm does not stop the reset alarm
            // or the remaining warehouses from being cancelled.
            try {
                Intent reminderIntent = new Intent(context, CheckoutReminder.class);
                PendingIntent reminderAlarmIntent = PendingIntent.getBroadcast(context, reminderAlarmCode, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager reminderAlarmManager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
                reminderAlarmManager.cancel(reminderAlarmIntent);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
            int resetAlarmCode = CHECKOUT_REMINDER_ALARM_RESET_CODE_SUFFIX;
            String resetAlarmCodeString = String.valueOf(account.getWarehouseId()) + String.valueOf(CHECKOUT_REMINDER_ALARM_RESET_CODE_SUFFIX);
            try {
                resetAlarmCode = Integer.parseInt(resetAlarmCodeString);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
            try {
                Intent resetIntent = new Intent(context, CheckoutReminderResetter.class);
                PendingIntent reminderResetAlarmIntent = PendingIntent.getBroadcast(context, resetAlarmCode, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager reminderResetAlarmManager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
                reminderResetAlarmManager.cancel(reminderResetAlarmIntent);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
        }
        // Posted after the loop even for a shop with no warehouses; ID 0 replaces any "reminder
        // created" notification still on screen.
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        Notification notfiServiceCanel = builder.setAutoCancel(true).setContentTitle("Checkout reminder cancelled")
                .setSmallIcon(R.drawable.reminder_cancelled).build();

        notfiServiceCanel.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notfiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notfiManager.notify(0, notfiServiceCanel);
    }
}
