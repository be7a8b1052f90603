/*
 * Drives sign-in and first-time setup before handing off to MainActivity. onStart picks a path: a
 * password login from intent extras, a login with a saved Authorization, or the manual form, whose
 * button runs PasswordLoginTask. Each login task signs in and syncs order forms, products, orders,
 * holidays and contact details with the local database off the UI thread. Its result handler then
 * walks a chain of prompts (delivery days, anniversary holiday, checkout reference), each shown
 * only when the database lacks that data and each calling the next step. The password and
 * prevState fields carry data from the tasks to startMainActivity.
 */
package nz.co.norvoza.myorder.mybidfood;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderManager;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseException;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Authorization;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.HttpConnectionException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidAuthorizationException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidLoginException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidRequestException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidResponseCodeException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidResponseContentException;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.MyBidfoodAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.ServiceUnavailableException;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.ui.Helper;
import nz.co.norvoza.sound.Player;

public class LoginActivity extends AppCompatActivity {
    public static String DIR;

    /**
     * Index 0 is Monday. The delivery-day picker stores index + 1, so Monday is saved as 1 and
     * Sunday as 7.
     */
    private static final String[] WEEK_DAYS =
            {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Filled by whichever login task runs, on its background thread, either from the stored state
     * or as a fresh default. startMainActivity reads it later on the UI thread and passes it to
     * MainActivity when it is non-null.
     */
    protected PrevState prevState;

    private EditText loginIdEditTxt;
    private EditText passwordEditTxt;
    private CheckBox stayLoginCheckBox;
    private TextView forgotPasswordTextView;
    private Button loginBtn;
    private ConstraintLayout progressBarLayout;
    private TextView progressBarTxtView;
    /**
     * One builder is shared by every failure dialog. Each caller sets a new message and creates a
     * fresh dialog, so the title "Login Failed" and the OK button that cancels are set only once,
     * in onCreate. readCheckoutSetting's error path uses it too, so it also carries that title.
     */
    private AlertDialog.Builder alertDlgBuilder;

    private AlertDialog.Builder weekDaysDlgBuilder;
    /**
     * Kept in a field so the item listener, which is built before the dialog exists, can reach the
     * Done button. The listener null-checks it for that reason.
     */
    private AlertDialog weekDaysDlg;

    private AlertDialog.Builder anniversaryHolidayDlgBuilder;
    private AlertDialog anniversaryHolidayDlg;
    /**
     * The name picked in the anniversary dialog, read by its OK handler and by
     * storeAnniversaryHoliday. Nothing here resets it after a pick.
     */
    private String anniversaryHolidayName = null;

    private AlertDialog checkoutSettingMusicDlg = null;

    /**
     * Holds the typed password only after a password login succeeds with a password that has not
     * expired. Both tasks clear it in onPreExecute. startMainActivity saves it with the user name
     * only when it is non-null and checkout reminder or auto checkout is on, so a login with a
     * saved Authorization never saves one.
     */
    private String password = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keeps the display on while this activity is in front, which covers the login progress
        // and the reminder alarm dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Assigned here because onCreate always runs before onStart, which is where
        // Authorization.loadFromLocal is called.
        Authorization.DIR = getFilesDir().getAbsolutePath();

        loginIdEditTxt = findViewById(R.id.loginIdEditTxt);
        passwordEditTxt = findViewById(R.id.passwordEidtTxt);
        stayLoginCheckBox = findViewById(R.id.stayLoginCheckBox);
        // Stay-logged-in starts checked. login() passes its state as the third task argument.
        stayLoginCheckBox.setChecked(true);
        loginBtn = findViewById(R.id.loginBtn);
        forgotPasswordTextView = findViewById(R.id.forgotPasswordTextView);
        progressBarLayout = findViewById(R.id.progressBar_layout);
        progressBarTxtView = findViewById(R.id.progressBarTxtView);
        // Hidden until a login task's onPreExecute shows it. Both result handlers hide it again
        // before doing anything else.
        progressBarLayout.setVisibility(View.INVISIBLE);

        alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle("Login Failed")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        weekDaysDlgBuilder = new AlertDialog.Builder(this);
        anniversaryHolidayDlgBuilder = new AlertDialog.Builder(this);

        // Both watchers act only in afterTextChanged: any edit clears the error that login() set
        // for an empty field.
        loginIdEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loginIdEditTxt.setError(null);
            }
        });

        passwordEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordEditTxt.setError(null);
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // Starts with no remembered password, because startMainActivity relies on it being null
        // unless a password login succeeded.
        password = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the automatic login paths below
        // run again on every return to the foreground.
        final Intent intent = getIntent();

        if (intent != null) {
            // Both intent actions carry user name and password extras and log in at once, with
            // stay-logged-in forced to true. When either extra is missing, the code falls through
            // to the saved-Authorization check below.
            if (intent.getAction() != null && intent.getAction()
                    .equals("checkoutReminderAction")) {
                final String username = intent.getStringExtra("username");
                final String password = intent.getStringExtra("password");
                if (username != null && password != null) {
                    PasswordLoginTask task = new PasswordLoginTask();
                    // The flag is passed as a string because PasswordLoginTask takes only String
                    // arguments. doInBackground turns it back into a boolean with
                    // Boolean.parseBoolean.
                    task.execute(username, password, String.valueOf(true));
                    return;
                }

            } else if (intent.getAction() != null && intent.getAction()
                    .equals("actionOnDeviceBoot")) {
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");
                if (username != null && password != null) {
                    PasswordLoginTask task = new PasswordLoginTask();
                    task.execute(username, password, String.valueOf(true));
                    return;
                }
            }
        }

        // A saved Authorization, when one loads, logs in without the form. Otherwise the form
        // stays on screen, prefilled when possible.
        Authorization authorization = Authorization.loadFromLocal();

        if (authorization != null) {
            AuthorizationLoginTask loginTask = new AuthorizationLoginTask();
            loginTask.execute(authorization);
        } else {
            ArrayList<String> fileNames = PrevState.getAllPrevStateFileNames(this);
            if (fileNames != null) {
                // The user name is known only when exactly one previous-state file is stored. It
                // is the file name up to its last dot, so "shop1.state" prefills "shop1". With
                // zero files or several files, the field stays empty.
                if (fileNames.size() == 1) {
                    String fileName = fileNames.get(0);
                    String userName = fileName
                            .substring(0, fileName.lastIndexOf("."));
                    loginIdEditTxt.setText(userName);
                }
            }

            // The reminder dialog is shown here only when no saved Authorization exists. On the
            // other paths, the result handlers show it after a failed login, and a successful
            // login passes the same intent on to MainActivity.
            if (intent != null && intent.getAction() != null && intent.getAction()
                    .equals("checkoutReminderAction")) {
                Log.e("MyOrder", "Checkout reminder in LoginActivity");
                String reminderGson = intent.getStringExtra("reminderContent");
                ReminderContent reminderContent = ReminderContent.fromJson(reminderGson);
                checkoutReminding(reminderContent);
            }
        }
    }

    /**
     * Shows the checkout reminder alarm: it plays the stored alarm sound when a path is set,
     * vibrates, and shows a dialog that cannot be cancelled, whose OK may schedule a follow-up
     * reminder. A failed database read is only logged and leaves the sound off.
     */
    private void checkoutReminding(final ReminderContent reminderContent) {

        String checkoutSettingMusicPath = null;
        try {
            DatabaseManager dbMgr = new DatabaseManager(this);
            checkoutSettingMusicPath = dbMgr.getCheckoutSettingMusicPath();
            dbMgr.close();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }

        final String title = "Order Reminding";
        String msg;
        // A null content gets a generic warning with no warehouse or dates. Otherwise a loaded
        // basket takes precedence over an order that was not submitted, and a submitted order only
        // asks the user to check its status.
        if (reminderContent == null) {
            msg = "Failed to check your order status. Please make sure to submit orders before cutoff time.";
        } else {
            if (reminderContent.isBasketLoaded()) {
                msg = "You haven't finalized your orders for ";
            } else {
                if (!reminderContent.isOrderSubmitted()) {
                    msg = "You haven't put an order for ";
                } else {
                    msg = "Please check your order status for ";
                }
            }
            ReminderContent.Cutoff cutoff = reminderContent.getCutoff();
            // The message ends with the warehouse short name, the delivery date and the cutoff
            // time, formatted with MainActivity's shared date formats.
            msg += cutoff.getWarehouseShortName() + ", delivery date is "
                    + MainActivity.DATE_FORMAT.format(cutoff.getDeliverDate().getTime())
                    + "\nCutoff Time is "
                    + MainActivity.DATE_TIME_FORMAT.format(cutoff.getCutoffTime().getTime());
        }

        // Created even without a sound path, so the dismiss listener can always call turnOff on
        // it.
        final Player player = new Player(this);
        if (checkoutSettingMusicPath != null) {
            player.play(checkoutSettingMusicPath, true, null);
        }

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            // Vibrate repeatedly until the dialog is dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The pattern {0, 500, 500} with repeat index 0 starts at once, buzzes for 500 ms,
                // pauses for 500 ms, then loops from the start until vibrator.cancel() in the
                // dismiss listener. Below API 26, where VibrationEffect does not exist, the older
                // long[] overload is used.
                vibrator.vibrate(VibrationEffect
                        .createWaveform(new long[]{0, 500, 500}, 0));
            } else {
                vibrator.vibrate(new long[]{0, 500, 500}, 0);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The follow-up is scheduled only from OK and before dismissing.
                                // The dismiss listener below stops sound and vibration for any
                                // dismissal.
                                repeatCheckoutReminder(reminderContent);
                                dialog.dismiss();
                            }
                        });

        AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                player.turnOff();
                if (vibrator.hasVibrator()) {
                    vibrator.cancel();
                }
            }
        });

        dlg.show();
    }

    /**
     * Schedules at most one more reminder through ReminderManager. A null content has no cutoff to
     * compare against, so nothing is scheduled.
     */
    private void repeatCheckoutReminder(final ReminderContent reminderContent) {
        if (reminderContent == null) {
            return;
        }
        ReminderContent.Cutoff cutoff = reminderContent.getCutoff();
        Calendar cutoffTime = cutoff.getCutoffTime();

        // Remind again in 25 minutes if the cutoff is more than 30 minutes away.
        Calendar nextTime = Calendar.getInstance();
        // Example: at 10:00 with a cutoff of 11:00, 10:30 is before the cutoff, so the next
        // reminder is set for 10:25. With a cutoff of 10:20 nothing is scheduled. Calendar.before
        // is strict, so a cutoff exactly 30 minutes away also gets none.
        nextTime.add(Calendar.MINUTE, 30);
        if (nextTime.before(cutoffTime)) {
            nextTime.add(Calendar.MINUTE, -5);
            ReminderManager.repeatCheckoutReminder(this, cutoff, nextTime);
        }
    }

    /**
     * Validates the form and starts PasswordLoginTask. The login ID must contain a non-blank
     * character but is passed on untrimmed. The password is only checked for being empty, so a
     * password of spaces alone passes.
     */
    private void login() {
        String loginID = loginIdEditTxt.getText().toString();
        if (loginID.trim().length() == 0) {
            // A blank ID is wiped so leftover spaces are not kept in the field.
            loginIdEditTxt.setText("");
            loginIdEditTxt.requestFocus();
            loginIdEditTxt.setError(getResources().getString(R.string.Empty_LoginId));
            return;
        }

        String password = passwordEditTxt.getText().toString();
        if (password.length() == 0) {
            passwordEditTxt.requestFocus();
            passwordEditTxt.setError(getResources().getString(R.string.Empty_Password));
            return;
        }

        boolean stayLogin = stayLoginCheckBox.isChecked();
        PasswordLoginTask loginTask = new PasswordLoginTask();
        loginTask.execute(loginID, password, String.valueOf(stayLogin));
    }

    /**
     * Runs on the UI thread from onPostExecute. On failure it re-enables the form and shows a
     * message matched to the exception type; an exception of any other type gets no message. On
     * success it either stops at an expired-password notice or keeps the password and starts the
     * setup chain.
     */
    private void setPasswordLoginResult(String password, OnlineShop onlineShop, Exception exp) {
        progressBarLayout.setVisibility(View.INVISIBLE);
        String msg;
        if (exp != null) {
            setViewsEnabled(true);
            if (exp instanceof InvalidLoginException) {
                InvalidLoginException.InvalidLogin invalidLogin =
                        ((InvalidLoginException) exp).getInvalidLogin();
                AlertDialog alertDlg;
                // A null InvalidLogin detail means the ID itself was rejected. Otherwise remaining
                // attempts are the maximum minus those used: 5 allowed and 2 used gives "You can
                // try 3 more times today." Selecting the whole text lets the user type straight
                // over it.
                if (invalidLogin == null) {
                    msg = "The Login ID doesn't exist!";
                    alertDlgBuilder.setMessage(msg);
                    alertDlg = alertDlgBuilder.create();
                    alertDlg.show();

                    loginIdEditTxt.requestFocus();
                    loginIdEditTxt.setSelection(0, loginIdEditTxt.getText().toString().length());
                } else {
                    int remainingAttempts;
                    remainingAttempts =
                            invalidLogin.getMaxLoginAttempts() - invalidLogin.getLoginAttempts();
                    msg = "Invalid password. You can try " + remainingAttempts
                            + " more times today.";
                    alertDlgBuilder.setMessage(msg);
                    alertDlg = alertDlgBuilder.create();
                    alertDlg.show();
                    passwordEditTxt.requestFocus();
                    passwordEditTxt.setSelection(0, passwordEditTxt.getText().toString().length());
                }
            } else if (exp instanceof HttpConnectionException) {
                msg = "No internet connection.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidRequestException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidResponseCodeException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidResponseContentException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof ServiceUnavailableException) {
                msg = "MyBidfood Online Order Service Unavailable. Please try again later.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            }


            // A failed login that a reminder started still shows the reminder, after the failure
            // message.
            final Intent intent = getIntent();

            if (intent != null && intent.getAction() != null && intent.getAction()
                    .equals("checkoutReminderAction")) {
                Log.e("MyOrder", "Checkout reminder in LoginActivity");
                String reminderGson = intent.getStringExtra("reminderContent");
                ReminderContent reminderContent = ReminderContent.fromJson(reminderGson);
                checkoutReminding(reminderContent);
            }
        } else {
            // An expired password ends the flow here with the form re-enabled. The password is not
            // kept, so nothing is saved later.
            if (onlineShop.getUserInfo().isPasswordExpired()) {
                setViewsEnabled(true);
                msg = "Please change your password through https://mybidfood.co.nz.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else {
                // Kept only at this point, so startMainActivity can store it when reminders or
                // auto checkout are on.
                this.password = password;
                setupWarehouseDeliverDays(onlineShop);
            }
        }
    }

    /**
     * Uses the same error mapping as the password path, except that InvalidAuthorizationException
     * asks for a manual login. On success, an expired password only gets a notice and setup
     * continues anyway. The form stays disabled on success because setup dialogs follow.
     */
    private void setAuthorizationLoginResult(OnlineShop onlineShop, Exception exp) {
        progressBarLayout.setVisibility(View.INVISIBLE);
        String msg;
        if (exp != null) {
            setViewsEnabled(true);
            if (exp instanceof InvalidAuthorizationException) {
                msg = "Please input Login ID and password and try again.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof HttpConnectionException) {
                msg = "No internet connection.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidRequestException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidResponseCodeException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof InvalidResponseContentException) {
                msg = "Please contact technical support.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else if (exp instanceof ServiceUnavailableException) {
                msg = "MyBidfood Online Order Service Unavailable. Please try again later.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            }

            final Intent intent = getIntent();
            if (intent != null && intent.getAction() != null && intent.getAction()
                    .equals("checkoutReminderAction")) {
                Log.e("MyOrder", "Checkout reminder in LoginActivity");
                String reminderGson = intent.getStringExtra("reminderContent");
                ReminderContent reminderContent = ReminderContent.fromJson(reminderGson);
                checkoutReminding(reminderContent);
            }
        } else {
            if (onlineShop.getUserInfo().isPasswordExpired()) {
                msg = "Please change your password.";
                alertDlgBuilder.setMessage(msg);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            }
            setupWarehouseDeliverDays(onlineShop);
        }
    }


    /**
     * Asks for delivery days one warehouse at a time. A warehouse with an empty day list is looked
     * up with readDeliverDaysOfWeek; when that returns true the loop moves on, otherwise the day
     * picker opens and the loop breaks. The picker's Done calls setDeliverDaysOfWeek with a
     * non-empty list and calls this method again, so setupAnniversaryHoliday runs only after a
     * pass in which every lookup returned true.
     */
    private void setupWarehouseDeliverDays(final OnlineShop onlineShop) {
        boolean deliverDaysReady = true;
        HashMap<String, WarehouseAccount> warehouses = onlineShop.getWarehouses();
        for (final WarehouseAccount warehouseAccount : warehouses.values()) {
            if (warehouseAccount.getDeliverDaysOfWeek().size() == 0) {
                try {
                    DatabaseManager dbManager = new DatabaseManager(this);
                    deliverDaysReady = dbManager
                            .readDeliverDaysOfWeek(warehouseAccount, onlineShop.getUserInfo());
                    dbManager.close();

                    final ArrayList<Integer> weekDays = new ArrayList<>();
                    if (!deliverDaysReady) {
                        weekDaysDlgBuilder.setTitle("Deliver days for " + warehouseAccount
                                .getWarehouseShortName());
                        // The shared builder is reset for each warehouse: it gets a new title and
                        // no pre-checked items, and the listeners capture a fresh weekDays list.
                        weekDaysDlgBuilder.setMultiChoiceItems(WEEK_DAYS, null,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            // Boxed Integer values make remove() choose the
                                            // overload that removes by value; a plain int would
                                            // remove by position. Done is enabled only while at
                                            // least one day is picked.
                                            weekDays.add(new Integer(which + 1));
                                            Log.e("MyOrder", "Select WeekDays: " + which);
                                        } else {
                                            weekDays.remove(new Integer(which + 1));
                                            Log.e("MyOrder", "Delete WeekDays: " + which);
                                        }

                                        if (weekDaysDlg != null) {
                                            weekDaysDlg.getButton(DialogInterface.BUTTON_POSITIVE)
                                                    .setEnabled(weekDays.size() > 0);
                                        }
                                    }
                                })
                                .setPositiveButton("Done",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                warehouseAccount.setDeliverDaysOfWeek(weekDays);
                                                try {
                                                    DatabaseManager dbManager =
                                                            new DatabaseManager(LoginActivity.this);
                                                    dbManager.updateDeliverDays(warehouseAccount,
                                                            onlineShop.getUserInfo());
                                                    dbManager.close();
                                                } catch (Exception exp) {
                                                    Log.e("MyOrder",
                                                            "Exception setting up deliver days",
                                                            exp);
                                                }
                                                // Calling the method again continues with the next
                                                // warehouse that still lacks days.
                                                dialog.dismiss();
                                                setupWarehouseDeliverDays(onlineShop);
                                            }
                                        });
                        weekDaysDlg = weekDaysDlgBuilder.create();
                        weekDaysDlg.setCancelable(false);
                        weekDaysDlg.show();

                        // The button exists only after show(), so it is disabled here, which stops
                        // an empty selection from being saved.
                        weekDaysDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        continue;
                    }
                } catch (Exception exp) {
                    // On a database error the chain stops here: nothing further is shown and the
                    // form stays disabled.
                    Log.e("MyOrder", "Exception reading deliver days", exp);
                    return;
                }
                // Reached only after the picker is shown. Leaving the loop with deliverDaysReady
                // false makes the anniversary step wait for Done.
                break;
            }
        }

        if (deliverDaysReady) {
            setupAnniversaryHoliday(onlineShop);
        }
    }

    /**
     * Goes straight to readCheckoutSetting when the database already holds an observed anniversary
     * holiday for this user. Otherwise it shows a single-choice list of
     * PublicHoliday.getAnniversaryHolidayNames. A failed read is logged and treated as none, so
     * the list is shown.
     */
    private void setupAnniversaryHoliday(final OnlineShop onlineShop) {
        boolean anniversaryHolidayObserved = false;
        try {
            DatabaseManager dbManager = new DatabaseManager(LoginActivity.this);
            PublicHoliday.HolidayName holidayName =
                    dbManager.getObservedAnniversaryHolidayName(onlineShop.getUserInfo());
            if (holidayName != null) {
                anniversaryHolidayObserved = true;
            }
            dbManager.close();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }

        if (!anniversaryHolidayObserved) {
            final String[] anniversaryNames = PublicHoliday.getAnniversaryHolidayNames();
            anniversaryHolidayDlgBuilder.setTitle("Please Select The Anniversary Holiday Observed");
            anniversaryHolidayDlgBuilder
                    .setSingleChoiceItems(anniversaryNames, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            anniversaryHolidayName = anniversaryNames[which];
                            Log.e("MyOrder", anniversaryHolidayName);
                            if (anniversaryHolidayDlg != null) {
                                anniversaryHolidayDlg.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setEnabled(true);
                            }
                        }
                    });
            anniversaryHolidayDlgBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // With a name chosen, the holiday is stored and the chain goes on.
                            // With none, the form is re-enabled and the chain ends.
                            if (anniversaryHolidayName != null) {
                                storeAnniversaryHoliday(onlineShop);
                            } else {
                                setViewsEnabled(true);
                            }
                        }
                    });
            anniversaryHolidayDlg = anniversaryHolidayDlgBuilder.create();
            // Not cancelable, so Back cannot skip the choice. OK is disabled only after show(),
            // because the button exists only then.
            anniversaryHolidayDlg.setCancelable(false);
            anniversaryHolidayDlg.show();
            anniversaryHolidayDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            readCheckoutSetting(onlineShop);
        }
    }

    /**
     * Stores the chosen holiday for all of the user's warehouses, converting the name with
     * HolidayName.setName. A failed store is only logged, and readCheckoutSetting still runs.
     */
    private void storeAnniversaryHoliday(final OnlineShop onlineShop) {
        try {
            DatabaseManager dbManager = new DatabaseManager(LoginActivity.this);
            dbManager.setAnniversaryHolidayObserved(PublicHoliday.HolidayName.setName(anniversaryHolidayName),
                    new ArrayList<>(onlineShop.getWarehouses().values()),
                    onlineShop.getUserInfo());
            dbManager.close();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception ", exp);
        }
        readCheckoutSetting(onlineShop);
    }

    /**
     * The last lookup before MainActivity. With a stored checkout setting it also loads the local
     * accounts and starts MainActivity. With none, it closes the database first and opens the
     * reference prompt, which finishes later through storeCheckoutSetting. Any exception
     * re-enables the form and shows the shared failure dialog.
     */
    private void readCheckoutSetting(final OnlineShop onlineShop) {
        try {
            DatabaseManager dbManager = new DatabaseManager(LoginActivity.this);
            CheckoutSetting checkoutSetting =
                    dbManager.readCheckoutSetting(onlineShop.getUserInfo());
            if (checkoutSetting == null) {
                dbManager.close();
                setupCheckoutSettingReference(onlineShop);
            } else {
                onlineShop.setCheckoutSetting(checkoutSetting);
                ArrayList<LocalAccount> localAccounts =
                        dbManager.readLocalAccounts(onlineShop.getUserInfo());
                onlineShop.setLocalAccounts(localAccounts);
                dbManager.close();
                startMainActivity(onlineShop);
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception ", exp);
            setViewsEnabled(true);
            alertDlgBuilder.setMessage("Please contact technical support.");
            alertDlgBuilder.create().show();
        }
    }

    /**
     * Builds a dialog around a single-line field for the checkout reference. Done and the Enter
     * key run the same checks: a blank reference, or one longer than
     * Checkout.MAX_REFERENCE_LENGTH, shows an error and keeps the dialog open. Anything else
     * dismisses the dialog and calls storeCheckoutSetting.
     */
    private void setupCheckoutSettingReference(final OnlineShop onlineShop) {
        final TextInputLayout txtInput = new TextInputLayout(this);
        Helper.setViewId(txtInput);
        // A width of 0 is match-constraints in ConstraintLayout, so the start and end connections
        // below decide the width.
        txtInput
                .setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Setup the reference EditText
        final EditText referEditTxt = new EditText(this);
        Helper.setViewId(referEditTxt);
        referEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        referEditTxt.setTextColor(Color.BLACK);
        referEditTxt.setGravity(Gravity.RIGHT);
        // The cap-characters flag only asks the keyboard for capitals; letters typed in lowercase
        // are not changed.
        referEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // getDrawable(id, theme) exists from API 21. Older releases use the one-argument form and
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            referEditTxt.setBackground(getResources().
                    getDrawable(R.drawable.edittext_border, null));
        } else {
            referEditTxt.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.edittext_border));
        }
        referEditTxt.setHint("Checkout Reference");
        referEditTxt.setSingleLine(true);
        txtInput.addView(referEditTxt);

        // Setup the layout
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Helper.setViewId(layout);

        layout.addView(txtInput);
        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the layout's current children, so the connections can address txtInput and
        // layout by id; applyTo writes them back. The margins of 40 are in pixels.
        constraintSet.clone(layout);

        constraintSet.connect(txtInput.getId(), ConstraintSet.START,
                layout.getId(), ConstraintSet.START, 40);
        constraintSet.connect(txtInput.getId(), ConstraintSet.END,
                layout.getId(), ConstraintSet.END, 40);
        constraintSet.connect(txtInput.getId(), ConstraintSet.TOP,
                layout.getId(), ConstraintSet.TOP, 0);
        constraintSet.applyTo(layout);

        // The positive button gets a null listener here and its real one in onShow. A listener set
        // directly on the button replaces the dialog's own click handling, which would dismiss on
        // every click, so invalid input can keep the dialog open.
        final AlertDialog dlg =
                new AlertDialog.Builder(this).setTitle("Checkout Reference").setCancelable(false)
                        .setView(layout)
                        .setPositiveButton("Done", null).create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String refer = referEditTxt.getText().toString().trim();
                        if (refer.length() == 0) {
                            referEditTxt.setText("");
                            referEditTxt.setError("Checkout reference can't be empty");
                        } else if (refer.length() > Checkout.MAX_REFERENCE_LENGTH) {
                            referEditTxt.selectAll();
                            referEditTxt.setError("Maximum length is 15 letters");
                        } else {
                            dlg.dismiss();
                            storeCheckoutSetting(refer, onlineShop);
                        }
                    }
                });
            }
        });

        // Keeps Done enabled only while the trimmed text is non-empty. The null check covers text
        // changes before the dialog is shown, when its button does not yet exist.
        referEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    if (s == null) {
                        btn.setEnabled(false);
                    } else if (s.toString().trim().length() == 0) {
                        btn.setEnabled(false);
                    } else {
                        btn.setEnabled(true);
                    }
                }
            }
        });

        referEditTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on Enter only when the key is released, and returns true so that event
                // counts as handled. Other keys return false and pass through.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String refer = referEditTxt.getText().toString().trim();
                    if (refer.length() == 0) {
                        referEditTxt.setText("");
                        referEditTxt.setError("Checkout reference can't be empty");
                    } else if (refer.length() > Checkout.MAX_REFERENCE_LENGTH) {
                        referEditTxt.selectAll();
                        referEditTxt.setError("Maximum length is 15 letters");
                    } else {
                        dlg.dismiss();
                        storeCheckoutSetting(refer, onlineShop);
                    }
                    return true;
                }
                return false;
            }
        });

        dlg.show();
        // Starts disabled because the field is empty when the dialog opens.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Saves the reference as a new CheckoutSetting, and only after that attaches it and starts
     * MainActivity. If the store throws, the error is logged and MainActivity is not started.
     */
    private void storeCheckoutSetting(String reference, final OnlineShop onlineShop) {
        CheckoutSetting checkoutSetting = new CheckoutSetting(reference);
        try {
            DatabaseManager dbManager = new DatabaseManager(this);
            dbManager.storeCheckoutSetting(checkoutSetting, onlineShop.getUserInfo());
            dbManager.close();
            onlineShop.setCheckoutSetting(checkoutSetting);
            startMainActivity(onlineShop);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }
    }

    /**
     * Reuses the launching intent, retargeted at MainActivity, so its action and extras, such as a
     * reminder's content, go along. The remembered password is stored with the user name only when
     * reminders or auto checkout are on and a password login set it. The cast selects putExtra's
     * Parcelable overload for prevState.
     */
    private void startMainActivity(OnlineShop onlineShop) {
        if (onlineShop.getCheckoutSetting().isCheckoutReminder()
                || onlineShop.getCheckoutSetting().isAutoCheckout()) {
            if (password != null) {
                try {
                    DatabaseManager dbMgr = new DatabaseManager(this);
                    dbMgr.storeUsernamePassword(onlineShop.getUserInfo().getName(), password);
                    dbMgr.close();
                } catch (Exception exp) {
                    Log.e("MyOrder", "Exception", exp);
                }
            }
        }
        Intent intent = getIntent();
        intent.setClassName(getBaseContext(), MainActivity.class.getName());
        intent.putExtra("OnlineShopParcel", onlineShop);
        if (prevState != null) {
            intent.putExtra("PrevStateParcel", (Parcelable) prevState);
        }
        startActivity(intent);
    }

    /**
     * Logs in with a saved Authorization and syncs local data on a background thread. Any
     * exception is kept in loginException, and onPostExecute reports it with a null shop.
     */
    private class AuthorizationLoginTask extends AsyncTask<Authorization, String, OnlineShop> {
        private Exception loginException = null;

        @Override
        protected void onPreExecute() {
            // Clears any password from an earlier login, so this path never hands one to
            // startMainActivity. Both tasks then show the progress overlay and disable the form.
            password = null;
            super.onPreExecute();
            progressBarTxtView.setText("Log In...");
            progressBarLayout.bringToFront();
            progressBarLayout.setVisibility(View.VISIBLE);

            setViewsEnabled(false);
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            // publishProgress calls arrive here on the UI thread and update the overlay text.
            setProgress(msg[0]);
        }

        @Override
        protected OnlineShop doInBackground(Authorization... authorizations) {
            Authorization authorization = authorizations[0];
            OnlineShop onlineShop = null;
            try {
                onlineShop = OnlineShop.login(authorization);

                publishProgress("Initial Setting...");
                DatabaseManager dbMgr = null;
                try {
                    // Every database step in the sync shares this manager, which the finally block
                    // closes whatever happens.
                    dbMgr = new DatabaseManager(LoginActivity.this);

                    HashMap<String, WarehouseAccount> warehouses = onlineShop.getWarehouses();
                    for (WarehouseAccount warehouseAccount : warehouses.values()) {
                        Log.e("MyOrder", "Warehouse " + warehouseAccount.toString());
                        dbMgr.readWarehouseContact(warehouseAccount, onlineShop.getUserInfo());
                    }

                    HashMap<String, OrderForm> orderFormList = onlineShop.getOrderForms();
                    ArrayList<OrderForm> storedOrderForms = dbMgr.readOrderFormList(onlineShop.getUserInfo());
                    // nextIndex becomes one more than the largest stored index: stored indexes 0,
                    // 1 and 3 give 4. With nothing stored it stays 0, and new forms are numbered
                    // from there.
                    int nextIndex = 0;
                    for (OrderForm orderForm : storedOrderForms) {
                        if (orderForm.getIndex() >= nextIndex) {
                            nextIndex = orderForm.getIndex() + 1;
                        }
                    }

                    for (OrderForm orderForm : orderFormList.values()) {
                        // indexOf matches forms with OrderForm.equals. A known form keeps its
                        // stored abbreviation and index. Its products are downloaded again only
                        // when the server's modification date is later than the stored one, or
                        // when the database returns none; otherwise they come from the database.
                        int index = storedOrderForms.indexOf(orderForm);
                        if (index >= 0) {
                            OrderForm storedOrderForm = storedOrderForms.get(index);
                            orderForm.setAbbr(storedOrderForm.getAbbr());
                            orderForm.setIndex(storedOrderForm.getIndex());
                            if (orderForm.getDateModified().after(storedOrderForm.getDateModified())) {
                                publishProgress(
                                        "Reading Products List of " + orderForm.getAbbr() + "...");
                                onlineShop.readProducts(orderForm);
                                dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                            } else {
                                HashMap<String, Product> products = dbMgr
                                        .readProducts(orderForm, onlineShop.getUserInfo());
                                if (products != null) {
                                    orderForm.setProducts(products);
                                } else {
                                    publishProgress("Reading Products List of " + orderForm.getAbbr() + "...");
                                    onlineShop.readProducts(orderForm);
                                    dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                                }
                            }
                        } else {
                            // A form that is not yet stored takes the next free index, is saved,
                            // and has its products downloaded and saved.
                            orderForm.setIndex(nextIndex);
                            nextIndex += 1;

                            dbMgr.storeNewOrderForm(orderForm, onlineShop.getUserInfo());
                            publishProgress("Reading Products List of " + orderForm.getAbbr() + "...");
                            onlineShop.readProducts(orderForm);
                            dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                        }
                        // Called for every form, once its products have been set.
                        onlineShop.standardizeBasket(orderForm);
                    }

                    // Without a stored state, a default is built from the first form in
                    // getOrderFormsList, that form's warehouse account code and the home view.
                    // With one, the saved form is restored, falling back to the first form if the
                    // server no longer lists it. Here the restore is wrapped, so an error is only
                    // logged and login continues.
                    prevState = PrevState.getPrevState(LoginActivity.this, onlineShop.getUserInfo());

                    if (prevState == null) {
                        OrderForm firstOrderForm = onlineShop.getOrderFormsList().get(0);

                        onlineShop.setCurrentOrderForm(firstOrderForm);
                        onlineShop.setCurrentCheckoutWarehouseCode(onlineShop
                                .getWarehouse(firstOrderForm.getWarehouseAccNumber())
                                .getAccountCode());

                        String loginId = onlineShop.getUserInfo().getName();
                        MainActivity.CurrentContent currentContent = MainActivity.CurrentContent.ShowHome;
                        prevState = new PrevState(firstOrderForm.getOrderFormId(), onlineShop.getCurrentCheckoutWarehouseCode(),
                                currentContent);
                        prevState.setLoginId(loginId);
                    } else {
                        try {
                            int orderFormId = prevState.getSelectedOrderFormId();
                            // The order form map is keyed by the form id as a string.
                            OrderForm orderForm = orderFormList.get(String.valueOf(orderFormId));
                            if (orderForm == null) {
                                orderForm = onlineShop.getOrderFormsList().get(0);
                                prevState.setSelectedOrderFormId(orderForm.getOrderFormId());
                            }
                            onlineShop.setCurrentOrderForm(orderForm);
                            String checkoutWarehouseCode = prevState.getSelectedCheckoutWarehouseCode();
                            onlineShop.setCurrentCheckoutWarehouseCode(checkoutWarehouseCode);
                        } catch (Exception ee) {
                            Log.e("MyOrder", "Exception", ee);
                        }
                    }

                    Log.e("MyOrder", "Reading orders");
                    publishProgress("Reading Previous Order List...");
                    // The latest stored order date is passed to readOrderList, and the orders it
                    // returns are stored.
                    Calendar latestOrderDate = dbMgr.getLatestOrderDate(onlineShop.getUserInfo());
                    HashMap<String, Order> orderList = onlineShop.readOrderList(latestOrderDate, null);
                    dbMgr.storeOrdersList(orderList, onlineShop.getUserInfo());

                    publishProgress("Reading Public Holiday Dates...");
                    // When one year's stored holidays number fewer than 22, holidays are
                    // downloaded and stored against every warehouse. With 22 or more, the download
                    // is skipped.
                    if (dbMgr.readOneYearPublicHolidays(onlineShop.getUserInfo()).size() < 22) {
                        onlineShop.downloadPublicHolidays();
                        dbMgr.storePublicHolidays(onlineShop.getPublicHolidays(),
                                new ArrayList<>(onlineShop.getWarehouses().values()),
                                onlineShop.getUserInfo());
                    }

                    publishProgress("Reading personal contact details ...");
                    MyBidfoodAccount myBidfoodAccount =
                            dbMgr.readMyBidfoodAccount(onlineShop.getUserInfo());
                    // With no stored contact record, this path builds a default one in memory. The
                    // password task instead fetches it from the server with the typed credentials.
                    if (myBidfoodAccount != null) {
                        onlineShop.setMyBidfoodAccount(myBidfoodAccount);
                    } else {
                        onlineShop.createDefaultMyBidfoodAccount();
                    }
                } catch (DatabaseException dbExp) {
                    // A DatabaseException is logged with its SQL and message and then rethrown, so
                    // the outer catch turns it into a failed login like any other error.
                    Log.e("MyOrder", "Database Excepption: " + dbExp.getSqlCommand() + "\n" +
                            dbExp.getErrorMessage());
                    throw dbExp;
                } finally {
                    if (dbMgr != null) {
                        dbMgr.close();
                    }
                }
            } catch (Exception exp) {
                Log.e("MyOrder", "Eception ", exp);
                loginException = exp;
                // A null return tells setAuthorizationLoginResult to report loginException.
                onlineShop = null;
            }

            return onlineShop;
        }

        @Override
        protected void onPostExecute(OnlineShop onlineShop) {
            setAuthorizationLoginResult(onlineShop, loginException);
        }
    }

    private void setProgress(String msg) {
        progressBarTxtView.setText(msg);
    }

    /**
     * Toggles all five form controls together. They are disabled from a task's onPreExecute until
     * a failure, or a prompt that ends the chain, re-enables them.
     */
    private void setViewsEnabled(boolean enabled) {
        loginIdEditTxt.setEnabled(enabled);
        passwordEditTxt.setEnabled(enabled);
        loginBtn.setEnabled(enabled);
        stayLoginCheckBox.setEnabled(enabled);
        forgotPasswordTextView.setEnabled(enabled);
    }

    /**
     * Logs in with a user name and password, typed or taken from intent extras, then runs the same
     * sync as AuthorizationLoginTask. The arguments are the login ID, the password and a
     * stay-logged-in flag written as a string.
     */
    private class PasswordLoginTask extends AsyncTask<String, String, OnlineShop> {
        /**
         * Kept so onPostExecute can hand the password to setPasswordLoginResult, which remembers
         * it only on success.
         */
        private String pswd;
        private Exception loginException;

        @Override
        protected void onPreExecute() {
            password = null;
            super.onPreExecute();
            progressBarTxtView.setText("Log In...");
            progressBarLayout.bringToFront();
            progressBarLayout.setVisibility(View.VISIBLE);

            setViewsEnabled(false);
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            setProgress(msg[0]);
        }

        @Override
        protected OnlineShop doInBackground(String... strings) {
            String loginID = strings[0];
            pswd = strings[1];
            // Boolean.parseBoolean returns true only for "true", ignoring case; any other text
            // reads as false.
            boolean stayLogin = Boolean.parseBoolean(strings[2]);
            OnlineShop onlineShop = null;
            try {
                onlineShop = OnlineShop.login(loginID, pswd, stayLogin);
                publishProgress("Initial Setting...");
                DatabaseManager dbMgr = null;
                try {
                    dbMgr = new DatabaseManager(LoginActivity.this);

                    HashMap<String, WarehouseAccount> warehouses = onlineShop.getWarehouses();
                    for (WarehouseAccount warehouseAccount : warehouses.values()) {
                        Log.e("MyOrder", "Warehouse " + warehouseAccount.toString());
                        dbMgr.readWarehouseContact(warehouseAccount, onlineShop.getUserInfo());
                    }

                    HashMap<String, OrderForm> orderFormList = onlineShop.getOrderForms();
                    ArrayList<OrderForm> storedOrderForms = dbMgr.readOrderFormList(onlineShop.getUserInfo());
                    int nextIndex = 0;
                    for (OrderForm orderForm : storedOrderForms) {
                        if (orderForm.getIndex() >= nextIndex) {
                            nextIndex = orderForm.getIndex() + 1;
                        }
                    }

                    for (OrderForm orderForm : orderFormList.values()) {
                        int index = storedOrderForms.indexOf(orderForm);
                        if (index >= 0) {
                            OrderForm storedOrderForm = storedOrderForms.get(index);
                            orderForm.setAbbr(storedOrderForm.getAbbr());
                            orderForm.setIndex(storedOrderForm.getIndex());
                            if (orderForm.getDateModified().after(storedOrderForm.getDateModified())) {
                                publishProgress("Reading Products List of " + orderForm.getAbbr() + "...");
                                onlineShop.readProducts(orderForm);
                                dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                            } else {
                                HashMap<String, Product> products = dbMgr.readProducts(orderForm, onlineShop.getUserInfo());
                                if (products != null) {
                                    orderForm.setProducts(products);
                                } else {
                                    publishProgress("Reading Products List of " + orderForm.getAbbr() + "...");
                                    onlineShop.readProducts(orderForm);
                                    dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                                }
                            }
                        } else {
                            orderForm.setIndex(nextIndex);
                            nextIndex += 1;

                            dbMgr.storeNewOrderForm(orderForm, onlineShop.getUserInfo());
                            publishProgress("Reading Products List of " + orderForm.getAbbr() + "...");
                            onlineShop.readProducts(orderForm);
                            dbMgr.storeProducts(orderForm, onlineShop.getUserInfo());
                        }
                        onlineShop.standardizeBasket(orderForm);
                    }

                    // Unlike the other task, restoring a saved state is not wrapped here, so an
                    // error in it fails the whole login.
                    prevState = PrevState.getPrevState(LoginActivity.this, onlineShop.getUserInfo());

                    if (prevState == null) {
                        OrderForm firstOrderForm = onlineShop.getOrderFormsList().get(0);

                        onlineShop.setCurrentOrderForm(firstOrderForm);
                        onlineShop.setCurrentCheckoutWarehouseCode(onlineShop
                                .getWarehouse(firstOrderForm.getWarehouseAccNumber())
                                .getAccountCode());

                        String loginId = onlineShop.getUserInfo().getName();
                        MainActivity.CurrentContent currentContent = MainActivity.CurrentContent.ShowHome;
                        prevState = new PrevState(firstOrderForm.getOrderFormId(), onlineShop.getCurrentCheckoutWarehouseCode(),
                                currentContent);
                        prevState.setLoginId(loginId);
                    } else {
                        int orderFormId = prevState.getSelectedOrderFormId();
                        OrderForm orderForm = orderFormList.get(String.valueOf(orderFormId));
                        if (orderForm == null) {
                            orderForm = onlineShop.getOrderFormsList().get(0);
                            prevState.setSelectedOrderFormId(orderForm.getOrderFormId());
                        }
                        onlineShop.setCurrentOrderForm(orderForm);
                        String checkoutWarehouseCode = prevState.getSelectedCheckoutWarehouseCode();
                        onlineShop.setCurrentCheckoutWarehouseCode(checkoutWarehouseCode);
                    }

                    publishProgress("Reading Previous Order List...");
                    Calendar latestOrderDate = dbMgr.getLatestOrderDate(onlineShop.getUserInfo());
                    HashMap<String, Order> orderList = onlineShop.readOrderList(latestOrderDate, null);
                    dbMgr.storeOrdersList(orderList, onlineShop.getUserInfo());

                    publishProgress("Reading Public Holiday Dates...");
                    if (dbMgr.readOneYearPublicHolidays(onlineShop.getUserInfo()).size() < 22) {
                        onlineShop.downloadPublicHolidays();
                        dbMgr.storePublicHolidays(onlineShop.getPublicHolidays(),
                                new ArrayList<>(onlineShop.getWarehouses().values()),
                                onlineShop.getUserInfo());
                    }

                    publishProgress("Reading personal contact details ...");
                    MyBidfoodAccount myBidfoodAccount =
                            dbMgr.readMyBidfoodAccount(onlineShop.getUserInfo());
                    if (myBidfoodAccount != null) {
                        onlineShop.setMyBidfoodAccount(myBidfoodAccount);
                    } else {
                        // With no stored contact details, they are fetched from the server with
                        // the same credentials and stored only when the fetch returns true.
                        if (onlineShop.readMyBidfoodAccount(loginID, pswd)) {
                            dbMgr.storeMyBidfoodAccount(onlineShop.getMyBidfoodAccount(),
                                    onlineShop.getUserInfo());
                        }
                    }
                } catch (DatabaseException dbExp) {
                    Log.e("MyOrder", "Database Excepption: " + dbExp.getSqlCommand() + "\n" +
                            dbExp.getErrorMessage());
                    throw dbExp;
                } finally {
                    if (dbMgr != null) {
                        dbMgr.close();
                    }
                }
            } catch (Exception exp) {
                // The exception is not logged here; it is only passed on to
                // setPasswordLoginResult.
                loginException = exp;
                onlineShop = null;
            }
            return onlineShop;
        }

        @Override
        protected void onPostExecute(OnlineShop onlineShop) {
            // Runs on the UI thread after doInBackground. pswd is passed whether or not the login
            // worked.
            setPasswordLoginResult(pswd, onlineShop, loginException);
        }
    }
}
