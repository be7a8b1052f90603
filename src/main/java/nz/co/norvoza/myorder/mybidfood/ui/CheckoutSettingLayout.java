/*
 * Builds the checkout settings screen in code and writes each change straight into one shared
 * CheckoutSetting and the local database. Turning the checkout reminder or auto checkout on or off
 * goes through a login password dialog: enabling checks the password online through
 * ValidatePasswordTask and then stores the credentials, while disabling compares it with the
 * credentials already stored. The passwordBox field records which checkbox opened the dialog, so
 * the later result, cancel and offline paths know which feature to change and which box to revert.
 * After each save, ReminderManager services are started or stopped and the boot receiver is
 * enabled or disabled to match. Two inner layouts edit the checkout reference and the reminder's
 * hours and sound, and both save through the outer storeSetting.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.alarm.DeviceBootReceiver;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderManager;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Authorization;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.HttpConnectionException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidLoginException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidRequestException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidResponseCodeException;
import nz.co.norvoza.myorder.mybidfood.http.InvalidResponseContentException;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.ServiceUnavailableException;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.ValidatePasswordTask;
import nz.co.norvoza.sound.Player;

/**
 * Implements the ValidatePasswordTask listener, so a password dialog opened here for enabling a
 * feature finishes in onPasswordValidated or onTaskCancelled.
 */
public class CheckoutSettingLayout extends LinearLayout implements ValidatePasswordTask.ValidatePasswordTaskListener {
    MainActivity mainActivity;
    OnlineShop onlineShop;
    /**
     * This one CheckoutSetting object is also handed to both inner layouts; every handler changes
     * it in memory first and then stores it, so the controls and the database work from the same
     * copy.
     */
    CheckoutSetting setting;
    private RadioGroup basketConflictRadioGroup;
    private RadioButton retainBasketBtn;
    private RadioButton applyOrderFormBtn;
    private RadioButton addTogetherBun;
    private RadioGroup backOrderRadioGroup;
    private RadioButton deleteBtn;
    private RadioButton backOrderBtn;
    private CheckBox reminderBox;
    private EditText referEditTxt;
    /**
     * Kept in a field so the list item listener can reach the dialog's Done button, which only
     * exists after the dialog has been shown.
     */
    private AlertDialog checkoutSettingMusicDlg;
    /**
     * Shown only while the checkout reminder is enabled; storeSetting reveals it and the offline
     * disable path hides it.
     */
    private CheckoutReminderLayout checkoutReminderLayout;
    private CheckBox autoCheckoutBox;
    private EditText autoCheckoutMinuteEditTxt;
    /**
     * Points at whichever of reminderBox or autoCheckoutBox opened the current password dialog; it
     * is set in their click listeners just before inputPassword and is read by the cancel, wrong
     * password and validation result code to pick the feature and the box to revert.
     */
    private CheckBox passwordBox;

    /**
     * Builds the sections top to bottom and fills each control from the setting before its
     * listener is attached, so showing the stored values does not write anything back.
     */
    public CheckoutSettingLayout(MainActivity mainActivity, CheckoutSetting setting, OnlineShop onlineShop){
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        this.setting = setting;
        setOrientation(VERTICAL);

        Helper.setViewId(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The margins are raw pixel values, not dp, so they look smaller on dense screens.
        layoutParams.setMargins(30, 30, 10, 0);
        setLayoutParams(layoutParams);

        // The reference section comes first and saves through storeSetting when Enter is pressed
        // in its field.
        ReferenceLayout referenceLayout = new ReferenceLayout(mainActivity,setting,onlineShop);
        addView(referenceLayout);

        TextView basketConflictTxtView = new TextView(mainActivity);
        Helper.setViewId(basketConflictTxtView);
        basketConflictTxtView.setTextColor(Color.BLACK);
        basketConflictTxtView.setTypeface(null, Typeface.BOLD);
        basketConflictTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        basketConflictTxtView.setText("Load options for products already in basket");
        addView(basketConflictTxtView);

        basketConflictRadioGroup = new RadioGroup(mainActivity);
        Helper.setViewId(basketConflictRadioGroup);
        retainBasketBtn = new RadioButton(mainActivity);
        Helper.setViewId(retainBasketBtn);
        retainBasketBtn.setTextColor(Color.BLACK);
        retainBasketBtn.setText(CheckoutSetting.BasketConflictOperation.RETAIN_BASKET.getDescription());
        retainBasketBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        basketConflictRadioGroup.addView(retainBasketBtn);
        applyOrderFormBtn = new RadioButton(mainActivity);
        Helper.setViewId(applyOrderFormBtn);
        applyOrderFormBtn.setTextColor(Color.BLACK);
        applyOrderFormBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        applyOrderFormBtn.setText(CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM.getDescription());
        basketConflictRadioGroup.addView(applyOrderFormBtn);
        addTogetherBun = new RadioButton(mainActivity);
        Helper.setViewId(addTogetherBun);
        addTogetherBun.setTextColor(Color.BLACK);
        addTogetherBun.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addTogetherBun.setText(CheckoutSetting.BasketConflictOperation.ADD_TOGETHER.getDescription());
        basketConflictRadioGroup.addView(addTogetherBun);
        addView(basketConflictRadioGroup);

        // Any basket conflict value other than RETAIN_BASKET or APPLY_ORDER_FORM selects the add
        // together button, matching the ADD_TOGETHER default used in
        // basketConflictOperationChanged.
        if(setting.getBasketConflictOperation().equals(CheckoutSetting.BasketConflictOperation.RETAIN_BASKET)){
            retainBasketBtn.setChecked(true);
        }else if(setting.getBasketConflictOperation().equals(CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM)){
            applyOrderFormBtn.setChecked(true);
        }else{
            addTogetherBun.setChecked(true);
        }

        // Attached only after the initial button is checked, so the setup selection does not
        // trigger a database write.
        basketConflictRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                basketConflictOperationChanged();
            }
        });

        TextView backOrderTxtView = new TextView(mainActivity);
        Helper.setViewId(backOrderTxtView);
        backOrderTxtView.setPadding(0,40,0,10);
        backOrderTxtView.setTextColor(Color.BLACK);
        backOrderTxtView.setTypeface(null, Typeface.BOLD);
        backOrderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        backOrderTxtView.setText("Checkout options for products out of stock");
        addView(backOrderTxtView);

        backOrderRadioGroup = new RadioGroup(mainActivity);
        Helper.setViewId(backOrderRadioGroup);
        deleteBtn = new RadioButton(mainActivity);
        Helper.setViewId(deleteBtn);
        deleteBtn.setTextColor(Color.BLACK);
        deleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        deleteBtn.setText(CheckoutSetting.BackOrderOperation.DELETE.getDescription());
        backOrderRadioGroup.addView(deleteBtn);
        backOrderBtn = new RadioButton(mainActivity);
        Helper.setViewId(backOrderBtn);
        backOrderBtn.setTextColor(Color.BLACK);
        backOrderBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backOrderBtn.setText(CheckoutSetting.BackOrderOperation.BACK_ORDER.getDescription());
        backOrderRadioGroup.addView(backOrderBtn);
        addView(backOrderRadioGroup);

        // Any back order value other than DELETE checks the back order button.
        if(setting.getBackOrderOperation().equals(CheckoutSetting.BackOrderOperation.DELETE)){
            deleteBtn.setChecked(true);
        }else{
            backOrderBtn.setChecked(true);
        }

        // Attached after the initial selection for the same reason as the basket conflict
        // listener.
        backOrderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                backOrderOperationChanged();
            }
        });

        TextView reminderTxtView = new TextView(mainActivity);
        Helper.setViewId(reminderTxtView);
        reminderTxtView.setPadding(0,40,0,10);
        reminderTxtView.setTextColor(Color.BLACK);
        reminderTxtView.setTypeface(null, Typeface.BOLD);
        reminderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        reminderTxtView.setText("Checkout reminder");
        addView(reminderTxtView);

        reminderBox = new CheckBox(mainActivity);
        reminderBox.setText("Enable");
        Helper.setViewId(reminderBox);
        // The box starts in the stored state; the click listener later treats the state it changes
        // to as the user's request.
        reminderBox.setChecked(setting.isCheckoutReminder());
        reminderBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(reminderBox);

        checkoutReminderLayout = new CheckoutReminderLayout(mainActivity,setting,onlineShop);
        addView(checkoutReminderLayout);
        // A click listener is used instead of a checked change listener so that the setChecked
        // calls that revert the box after a cancelled or failed dialog do not open the password
        // dialog again.
        reminderBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the dialog opens because the dialog and the asynchronous result
                // only learn which feature they serve through this field.
                passwordBox = reminderBox;
                reminderCheckBoxChecked();
            }
        });

        // The reminder details stay hidden until the reminder is turned on.
        if(!setting.isCheckoutReminder()){
            checkoutReminderLayout.setVisibility(GONE);
        }

        TextView autoCheckoutTxtView = new TextView(mainActivity);
        Helper.setViewId(autoCheckoutTxtView);
        autoCheckoutTxtView.setPadding(0,40,0,10);
        autoCheckoutTxtView.setTextColor(Color.BLACK);
        autoCheckoutTxtView.setTypeface(null, Typeface.BOLD);
        autoCheckoutTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        autoCheckoutTxtView.setText("Auto checkout");
        addView(autoCheckoutTxtView);

        autoCheckoutBox = new CheckBox(mainActivity);
        autoCheckoutBox.setText("Enable");
        Helper.setViewId(autoCheckoutBox);
        autoCheckoutBox.setChecked(setting.isAutoCheckout());
        autoCheckoutBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(autoCheckoutBox);
        // As with the reminder box, the click has already flipped the box, so isChecked true means
        // the user is enabling auto checkout and the password is checked online.
        autoCheckoutBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordBox = autoCheckoutBox;
                inputPassword(autoCheckoutBox.isChecked());
            }
        });

        autoCheckoutMinuteEditTxt = new EditText(mainActivity);
        Helper.setViewId(autoCheckoutMinuteEditTxt);
        autoCheckoutMinuteEditTxt.setTextColor(Color.BLACK);
        autoCheckoutMinuteEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        autoCheckoutMinuteEditTxt.setSingleLine();
        autoCheckoutMinuteEditTxt.setHint("minutes before checkout cutoff time");
        // Shows the stored minutes; the field accepts digits only, so a negative or decimal value
        // cannot be typed.
        autoCheckoutMinuteEditTxt.setText(String.valueOf(setting.getAutoCheckoutMinute()));
        autoCheckoutMinuteEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The minutes are saved only when the field loses focus, not on each keystroke.
        autoCheckoutMinuteEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    autoCheckoutMinuteChanged();
                }
            }
        });
        addView(autoCheckoutMinuteEditTxt);
    }

    // The minutes are clamped by the setting; a change re-arms the alarms while auto checkout is on
    private void autoCheckoutMinuteChanged(){
        // An empty field throws NumberFormatException, which is logged and leaves the previous
        // minutes in the setting; for example clearing a stored 30 and leaving the field puts 30
        // back.
        try {
            setting.setAutoCheckoutMinute(Integer.parseInt(autoCheckoutMinuteEditTxt.getText().toString().trim()));
        }catch(NumberFormatException exp){
            Log.e("MyOrder","Exception",exp);
        }
        // Rewriting the field from the setting shows the value actually kept, whether it came from
        // the parse or from the earlier setting.
        autoCheckoutMinuteEditTxt.setText(String.valueOf(setting.getAutoCheckoutMinute()));
        // A null password leaves the stored credentials as they are and only saves the setting and
        // refreshes the services.
        storeAutoCheckoutSetting(null);
    }

    /**
     * Saves the setting, then starts or stops the auto checkout service to match setAutoCheckout;
     * credentials are written only when a validated password is passed in, and they are removed on
     * disabling only if the reminder is also off, because both features read the same stored
     * login.
     */
    private void storeAutoCheckoutSetting(String password){
        try {
            DatabaseManager dbManager = new DatabaseManager(mainActivity);
            dbManager.storeCheckoutSetting(setting, onlineShop.getUserInfo());
            if(setting.isAutoCheckout()){
                if(password != null) {
                    dbManager.storeUsernamePassword(onlineShop.getUserInfo().getName(), password);
                }
                ReminderManager.startAutoCheckoutService(mainActivity, onlineShop);
            }else{
                // The stored login is kept while the reminder is still on, since that feature also
                // needs it.
                if(!setting.isCheckoutReminder()) {
                    dbManager.removeUsernamePassword();
                }
                ReminderManager.stopAutoCheckoutService(mainActivity, onlineShop);
            }
            // Runs after the service change so the boot receiver follows the new combined state of
            // both features.
            setBootReceiverState();
            dbManager.close();
        }catch(Exception exp){
            Log.e("MyOrder","Exception",exp);
        }
    }

    // The boot receiver sets the alarms again after a restart, so it is enabled while the reminder
    // or auto checkout is on
    private void setBootReceiverState(){
        PackageManager pm = mainActivity.getPackageManager();
        ComponentName compName = new ComponentName(mainActivity,
                DeviceBootReceiver.class);
        // DONT_KILL_APP keeps the app process running while the component state changes.
        pm.setComponentEnabledSetting(compName,
                setting.isCheckoutReminder() || setting.isAutoCheckout()
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Checked means the user is enabling the reminder, which needs an online check; unchecked
     * means disabling, which is checked against the stored password.
     */
    private void reminderCheckBoxChecked(){
        if(reminderBox.isChecked()){
            inputPassword(true);
        }else{
            inputPassword(false);
        }
    }


    // Enabling the reminder validates the password online; disabling checks it against the stored one
    private void inputPassword(boolean checkOnline){
        // A width of 0 in a ConstraintLayout means match constraints, so the input stretches
        // between the start and end links set below, each with a 40 pixel margin.
        TextInputLayout txtInput = new TextInputLayout(mainActivity);
        Helper.setViewId(txtInput);
        txtInput.setLayoutParams(new ConstraintLayout.LayoutParams(0,  ConstraintLayout.LayoutParams.WRAP_CONTENT));

        final EditText passwordEditTxt = new EditText(mainActivity);
        Helper.setViewId(passwordEditTxt);
        passwordEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        passwordEditTxt.setTextColor(Color.BLACK);
        passwordEditTxt.setGravity(Gravity.RIGHT);
        // The input type and transformation method together hide the typed characters.
        passwordEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passwordEditTxt.setBackground(this.getResources().getDrawable(R.drawable.edittext_border, null));
        }else{
            passwordEditTxt.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.edittext_border));
        }
        passwordEditTxt.setHint("Login Password");
        passwordEditTxt.setSingleLine();
        txtInput.addView(passwordEditTxt);

        ConstraintLayout layout = new ConstraintLayout(mainActivity);
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.WRAP_CONTENT));
        Helper.setViewId(layout);
        layout.addView(txtInput);

        // ConstraintSet works by view id, so the input and the layout are given ids before being
        // cloned and connected.
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(txtInput.getId(), ConstraintSet.START,layout.getId(),ConstraintSet.START, 40);
        set.connect(txtInput.getId(), ConstraintSet.END,layout.getId(),ConstraintSet.END, 40);
        set.connect(txtInput.getId(), ConstraintSet.TOP,layout.getId(),ConstraintSet.TOP,0);

        set.applyTo(layout);

        // Cancelling by tapping outside is turned off, so the dialog can only end through Done,
        // Enter or Cancel, each of which settles the checkbox state.
        final AlertDialog dlg = new AlertDialog.Builder(mainActivity)
                .setTitle("Login Password")
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton("Done", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click already flipped the box, so this puts it back: enabling
                        // (checkOnline true) unchecks it and disabling re-checks it.
                        passwordBox.setChecked(!checkOnline);
                        dialog.dismiss();
                    }
                })
                .create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button only exists once the dialog is shown, so its own listener is
                // installed here instead of through the builder.
                Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String password = passwordEditTxt.getText().toString();
                        // An empty password keeps the dialog open with an error, while a non-empty
                        // one closes it before validation starts.
                        if (password.length() == 0) {
                            passwordEditTxt.setText("");
                            passwordEditTxt.setError("Password can't be empty");
                        } else {
                            dlg.dismiss();
                            validatePassword(password,checkOnline);
                        }
                    }
                });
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
                // Text can change before the dialog has been shown, when getButton returns null,
                // so the button is only toggled once it exists.
                Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if(btn != null) {
                    if (s == null){
                        btn.setEnabled(false);
                    }else if (s.toString().length() == 0) {
                        btn.setEnabled(false);
                    } else {
                        btn.setEnabled(true);
                    }
                }
            }
        });

        passwordEditTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                // Only the key release of Enter submits; the key press and all other keys return
                // false so the field handles them normally.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String password = passwordEditTxt.getText().toString();
                    if (password.length() == 0) {
                        passwordEditTxt.setText("");
                        passwordEditTxt.setError("Password can't be empty");
                    } else {
                        dlg.dismiss();
                        validatePassword(password,checkOnline);
                    }
                }else{
                    ret = false;
                }
                return ret;
            }
        });

        // The Done button is disabled only after show, because that is when it exists, and the
        // text watcher enables it once any character is typed.
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The online path hands the check to ValidatePasswordTask and returns at once, with the
     * outcome arriving in onPasswordValidated or onTaskCancelled; the offline path reads the
     * stored login and acts on it right away.
     */
    private void validatePassword(String password, boolean online){
        if(online){
            // Passes the current user's name, the typed password and the current stay login flag
            // of the shop's authorization.
            ValidatePasswordTask task = new ValidatePasswordTask(mainActivity,this, onlineShop.getUserInfo().getName(),password, onlineShop.getAuthorization().isStayLogin());
            task.execute();
        }else{
            try {
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                HashMap<String, String> usernamePassword = dbManager.readUsernamePassword();
                String username = usernamePassword.get("username");
                String storedPswd = usernamePassword.get("password");
                dbManager.close();
                // The user name is compared ignoring case but the password must match exactly, and
                // a missing stored name or password counts as a mismatch.
                if(username != null && username.equalsIgnoreCase(onlineShop.getUserInfo().getName()) && storedPswd != null && storedPswd.equals(password)){
                    // Disabling auto checkout only needs its own store step, which also decides
                    // whether the shared login can be removed.
                    if(passwordBox == autoCheckoutBox){
                        setting.setAutoCheckout(false);
                        storeAutoCheckoutSetting(null);
                        return;
                    }
                    // Turning the reminder off saves the setting through storeSetting, stops the
                    // reminder service and hides the reminder details.
                    setting.setCheckoutReminder(false);
                    storeSetting(null);
                    ReminderManager.stopCheckoutReminderService(mainActivity, onlineShop);
                    if(checkoutReminderLayout.getVisibility() != GONE){
                        checkoutReminderLayout.setVisibility(GONE);
                    }
                }else{
                    new AlertDialog.Builder(mainActivity)
                            .setCancelable(false)
                            .setMessage("Wrong password")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A wrong password means the disable request is refused, so
                                    // the box is checked again to show the feature is still on.
                                    passwordBox.setChecked(true);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }catch(Exception exp){
                Log.e("MyOrder","Exception",exp);
            }
        }
    }


    /**
     * Lets the user pick a reminder sound after the password has been validated, then enables the
     * reminder and saves it with the password so the login is stored and the reminder service
     * started.
     */
    private void setCheckoutReminderMusic(final String password){
        try {
            final Player player = new Player(mainActivity);
            ArrayList<String> musics = Player.getAllSoundFilePaths(mainActivity, 60000L);
            // With no sound files found, the empty path is stored, which the reminder layout shows
            // as the default sound effect, and the reminder is enabled without a dialog.
            if(musics.size() == 0){
                setting.setMusicPath("");
                setting.setCheckoutReminder(true);
                storeSetting(password);
            }else {
                // Index 0 becomes the empty path for the default sound, so names and paths share
                // indexes; for example files a.mp3 and b.mp3 give paths of the empty string, a.mp3
                // and b.mp3 and names starting with the default label.
                musics.add(0, "");
                final ArrayList<String> musicPaths = (ArrayList<String>) musics.clone();
                final String[] musicNames = new String[musicPaths.size()];
                for (int index = 0; index < musicPaths.size(); index++) {
                    if (index == 0) {
                        musicNames[index] = "Default reminder sound effect";
                    } else {
                        musicNames[index] = new File(musicPaths.get(index)).getName();
                    }
                }

                // The dialog starts with nothing selected and cannot be cancelled, so the reminder
                // is only enabled after a choice is confirmed.
                checkoutSettingMusicDlg = new AlertDialog.Builder(mainActivity)
                        .setTitle("Select the music to play for checkout reminding")
                        .setCancelable(false)
                        .setSingleChoiceItems(musicNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = musicNames[which];
                                Button btn = checkoutSettingMusicDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (btn != null) {
                                    btn.setEnabled(true);
                                }
                                // Each tap plays a preview of that item through the one player
                                // created above.
                                player.play(musicPaths.get(which), false, null);
                            }
                        })
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Done is enabled only after an item is tapped, so the checked
                                // position is a valid index into musicPaths.
                                int index = checkoutSettingMusicDlg.getListView().getCheckedItemPosition();
                                setting.setMusicPath(musicPaths.get(index));
                                setting.setCheckoutReminder(true);
                                // The preview is stopped before saving so it does not keep playing
                                // after the dialog closes.
                                player.turnOff();
                                storeSetting(password);
                            }
                        })
                        .create();
                checkoutSettingMusicDlg.show();
                // Disabled right after show so Done cannot be pressed before a sound is picked.
                checkoutSettingMusicDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }catch(Exception exp){
            Log.e("MyOrder","Exception",exp);
        }
    }

    /**
     * Derives the choice from the buttons, falling back to ADD_TOGETHER when neither of the other
     * two is checked, and stores only when it differs from the setting.
     */
    private void basketConflictOperationChanged(){
        CheckoutSetting.BasketConflictOperation op = CheckoutSetting.BasketConflictOperation.ADD_TOGETHER;
        if(retainBasketBtn.isChecked()){
            op = CheckoutSetting.BasketConflictOperation.RETAIN_BASKET;
        }else if(applyOrderFormBtn.isChecked()){
            op = CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM;
        }
        if(!op.equals(setting.getBasketConflictOperation())){
            setting.setBasketConflictOperation(op);
            try {
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                dbManager.storeCheckoutSetting(setting, onlineShop.getUserInfo());
                dbManager.close();
            }catch(Exception exp){

            }
        }
    }

    /**
     * Any state other than the back order button being checked maps to DELETE, and nothing is
     * stored unless the choice changed.
     */
    private void backOrderOperationChanged(){
        CheckoutSetting.BackOrderOperation op = CheckoutSetting.BackOrderOperation.DELETE;
        if(backOrderBtn.isChecked()){
            op = CheckoutSetting.BackOrderOperation.BACK_ORDER;
        }
        if(!op.equals(setting.getBackOrderOperation())){
            setting.setBackOrderOperation(op);
            try {
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                dbManager.storeCheckoutSetting(setting, onlineShop.getUserInfo());
                dbManager.close();
            }catch(Exception exp){

            }
        }
    }

    /**
     * Saves the whole setting and then brings the reminder service, stored login and boot receiver
     * in line with isCheckoutReminder; it is also used for reference, hours and sound changes,
     * which pass a null password.
     */
    private void storeSetting(String password){
        try {
            DatabaseManager dbManager = new DatabaseManager(mainActivity);
            dbManager.storeCheckoutSetting(setting, onlineShop.getUserInfo());
            if(setting.isCheckoutReminder()){
                // With a null password the reminder flag is saved but the login is not stored and
                // the service is not re-initialised here, so callers that change reminder timing
                // start the service themselves.
                if(password != null) {
                    dbManager.storeUsernamePassword(onlineShop.getUserInfo().getName(), password);
                    ReminderManager.initCheckoutReminderService(mainActivity, onlineShop);
                    setBootReceiverState();
                }
            }else{
                // The login is kept while auto checkout is on, since that feature reads the same
                // stored credentials.
                if(!setting.isAutoCheckout()) {
                    dbManager.removeUsernamePassword();
                }
                ReminderManager.stopCheckoutReminderService(mainActivity,onlineShop);
                setBootReceiverState();
            }
            dbManager.close();
            // Refreshes the reminder layout so it shows the saved sound name and hours.
            if(checkoutReminderLayout != null){
                checkoutReminderLayout.update();
            }
            update();
            // A reminder that has just been enabled makes its hidden detail section visible and
            // fills it again.
            if(setting.isCheckoutReminder() && checkoutReminderLayout.getVisibility() != VISIBLE){
                checkoutReminderLayout.setVisibility(VISIBLE);
                checkoutReminderLayout.update();
            }
        }catch(Exception exp){
            Log.e("MyOrder","Exception",exp);
        }
    }

    private void update(){

    }

    @Override
    public void onPasswordValidated(Authorization authorization, String password,Exception exp) {
        // Only enabling goes online, so any failure leaves the feature off and the box unchecked
        // before the message is chosen.
        if(exp != null){
            passwordBox.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            AlertDialog dlg = builder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // A null InvalidLogin detail is taken to mean the login name is unknown; otherwise the
            // remaining tries are the maximum minus the used count, so a maximum of 5 with 2 used
            // reads as 3 more times.
            if(exp instanceof InvalidLoginException) {
                InvalidLoginException.InvalidLogin invalidLogin = ((InvalidLoginException) exp).getInvalidLogin();
                if (invalidLogin == null) {
                    dlg.setMessage("The Login ID doesn't exist!");
                    dlg.show();
                } else {
                    int attempts = invalidLogin.getMaxLoginAttempts() - invalidLogin.getLoginAttempts();
                    String msg = "Invalid password. You can try " + attempts + " more times today.";
                    dlg.setMessage(msg);
                    dlg.show();
                }
            }else if(exp instanceof HttpConnectionException) {
                String msg = "No internet connection.";
                dlg.setMessage(msg);
                dlg.show();
            }else if(exp instanceof InvalidRequestException){
                String msg = "Please contact technical support.";
                dlg.setMessage(msg);
                dlg.show();
            }else if(exp instanceof InvalidResponseCodeException){
                String msg = "Please contact technical support.";
                dlg.setMessage(msg);
                dlg.show();
            }else if(exp instanceof InvalidResponseContentException){
                String msg = "Please contact technical support.";
                dlg.setMessage(msg);
                dlg.show();
            }else if(exp instanceof ServiceUnavailableException){
                String msg = "MyBidfood Online Order Service Unavailable. Please try again later.";
                dlg.setMessage(msg);
                dlg.show();
            }
        }else if(authorization != null){
            onlineShop.getAuthorization().fromAuthorization(authorization);
            // Auto checkout is enabled and saved with the password so its service can later use
            // the stored login.
            if(passwordBox == autoCheckoutBox){
                setting.setAutoCheckout(true);
                storeAutoCheckoutSetting(password);
                return;
            }
            // A blank or missing sound file sends the user to the sound picker before the reminder
            // is enabled; an existing file lets the reminder be enabled and saved at once.
            String musicPath = setting.getMusicPath();
            if(musicPath == null || musicPath.trim().length() == 0) {
                setCheckoutReminderMusic(password);
            }else{
                File musicFile = new File(musicPath);
                if(!musicFile.exists()){
                    setCheckoutReminderMusic(password);
                }else {
                    setting.setCheckoutReminder(true);
                    storeSetting(password);
                }
            }
        }
    }

    /**
     * A cancelled check leaves the requested feature off, so the box is unchecked.
     */
    @Override
    public void onTaskCancelled() {
        passwordBox.setChecked(false);
    }

    /**
     * Shows the checkout reference label with an edit field to its right; the reference is only
     * saved from the Enter key, while focus changes just swap the field's border.
     */
    private class ReferenceLayout extends ConstraintLayout{
        private MainActivity mainActivity;
        private OnlineShop onlineShop;
        private CheckoutSetting setting;
        private TextView referenceTxtView;
        private EditText referenceEditTxt;

        private ReferenceLayout(MainActivity mainActivity, CheckoutSetting setting, OnlineShop onlineShop){
            super(mainActivity);
            this.mainActivity = mainActivity;
            this.onlineShop = onlineShop;
            this.setting = setting;
            setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);

            referenceTxtView = new TextView(mainActivity);
            Helper.setViewId(referenceTxtView);
            referenceTxtView.setPadding(0,40,0,40);
            referenceTxtView.setTextColor(Color.BLACK);
            referenceTxtView.setTypeface(null, Typeface.BOLD);
            referenceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            referenceTxtView.setText("Checkout reference");
            addView(referenceTxtView);

            // ConstraintSet needs every child to have an id, so ids are set before each clone, and
            // the label is pinned to the top start corner.
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.connect(referenceTxtView.getId(), ConstraintSet.START,getId(),ConstraintSet.START,0);
            set.connect(referenceTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP,0);
            set.applyTo(this);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;

            referenceEditTxt = new EditText(mainActivity);
            Helper.setViewId(referenceEditTxt);
            referenceEditTxt.setTextColor(Color.BLACK);
            referenceEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            referenceEditTxt.setGravity(Gravity.RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                referenceEditTxt.setBackground(this.getResources().getDrawable(R.drawable.edittext_border, null));
            }else{
                referenceEditTxt.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.edittext_border));
            }
            // The field is a third of the screen width in pixels, so a 1080 pixel wide screen
            // gives 360.
            referenceEditTxt.setWidth(screenWidth/3);
            referenceEditTxt.setSingleLine();
            referenceEditTxt.setText(setting.getCheckoutReference());
            addView(referenceEditTxt);

            // Cloning again picks up the newly added field, which sits 10 pixels after the label
            // and is centred on it vertically.
            set.clone(this);
            set.connect(referenceEditTxt.getId(), ConstraintSet.START, referenceTxtView.getId(), ConstraintSet.END,10);
            set.connect(referenceEditTxt.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP,0);
            set.centerVertically(referenceEditTxt.getId(),referenceTxtView.getId());
            set.applyTo(this);

            referenceEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    referenceEditTxtFocused(b);
                }
            });

            referenceEditTxt.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean ret = true;
                    // An empty reference returns true, consuming Enter so focus stays on the field
                    // with its error; a non-empty one is saved and returns false so Enter goes on
                    // to its normal handling.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        String str = referenceEditTxt.getText().toString().trim();
                        if (str.length() == 0) {
                            referenceEditTxt.setText("");
                            referenceEditTxt.setError("Checkout reference is required");
                            referenceEditTxt.requestFocus();
                        } else {
                            updateCheckoutReference();
                            ret = false;
                        }
                    }else{
                        ret = false;
                    }
                    return ret;
                }
            });

        }

        /**
         * A focused field gets the focused border and its cursor moved to the end; losing focus
         * restores the plain border without saving.
         */
        private void referenceEditTxtFocused(boolean focused){
            if(focused){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    referenceEditTxt.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border, null));
                }else {
                    referenceEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                }
                referenceEditTxt.setSelection(referenceEditTxt.getText().length());
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    referenceEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
                }else {
                    referenceEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                }
            }
        }

        /**
         * The text is trimmed first, so a reference of spaces counts as empty; a valid one such as
         * PO123 with surrounding spaces is stored as PO123.
         */
        private void updateCheckoutReference(){
            String str = referenceEditTxt.getText().toString().trim();
            if (str.length() == 0) {
                referenceEditTxt.setText("");
                referenceEditTxt.setError("Checkout reference is required");
                referenceEditTxt.requestFocus();
            }else if(str.length() > Checkout.MAX_REFERENCE_LENGTH){
                referenceEditTxt.setError("The maximum length of checkout reference is 15");
                referenceEditTxt.selectAll();
                referenceEditTxt.requestFocus();
            }else{
                setting.setCheckoutReference(str);
                storeSetting(null);
            }
        }
    }

    /**
     * Shows the reminder lead time in hours, the chosen sound with a play and stop button, and a
     * sound list button when sound files exist; hours and sound changes save through the outer
     * storeSetting.
     */
    private class CheckoutReminderLayout extends ConstraintLayout{
        private MainActivity mainActivity;
        private OnlineShop onlineShop;
        private CheckoutSetting setting;
        private TextView reminderTxtView;
        private EditText reminderEditTxt;
        private TextView musicTxtView;
        private ImageButton musicBtn;
        /**
         * This dialog field belongs to the inner layout and is separate from the outer one of the
         * same name.
         */
        private AlertDialog checkoutSettingMusicDlg;
        private ImageButton editBtn;
        /**
         * Non-null only while a preview started by the play button is playing; the button icon
         * shows stop while it is set and play otherwise.
         */
        private Player player;

        private CheckoutReminderLayout(MainActivity mainActivity, CheckoutSetting setting, OnlineShop onlineShop){
            super(mainActivity);
            this.mainActivity = mainActivity;
            this.onlineShop = onlineShop;
            this.setting = setting;
            setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);

            reminderEditTxt = new EditText(mainActivity);
            Helper.setViewId(reminderEditTxt);
            reminderEditTxt.setTextColor(Color.BLACK);
            reminderEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            reminderEditTxt.setGravity(Gravity.RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                reminderEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
            }else{
                reminderEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
            }
            reminderEditTxt.setWidth(150);
            reminderEditTxt.setSingleLine();
            // The pattern drops a trailing zero, so 2.0 shows as 2 and 1.5 as 1.5.
            reminderEditTxt.setText(new DecimalFormat("0.#").format(setting.getHourBeforeCutoff()));
            reminderEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            reminderEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    reminderEditTxtFocused(hasFocus);
                }
            });
            // The hours are parsed and saved after every edit rather than on focus loss.
            reminderEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    reminderTextChanged();
                }
            });

            addView(reminderEditTxt);

            // The hours field sits 30 pixels below the top and 35 pixels in from the start, and
            // the label, play button and sound name are placed relative to it.
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.connect(reminderEditTxt.getId(), ConstraintSet.TOP,getId(), ConstraintSet.TOP,30);
            set.connect(reminderEditTxt.getId(), ConstraintSet.START, getId(), ConstraintSet.START,35);
            set.applyTo(this);

            reminderTxtView = new TextView(mainActivity);
            Helper.setViewId(reminderTxtView);
            reminderTxtView.setTextColor(Color.BLACK);
            reminderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            reminderTxtView.setText("hours before checkout cutoff time");
            addView(reminderTxtView);

            set.clone(this);
            set.centerVertically(reminderTxtView.getId(), reminderEditTxt.getId());
            set.connect(reminderTxtView.getId(), ConstraintSet.START, reminderEditTxt.getId(), ConstraintSet.END,10);
            set.applyTo(this);

            musicBtn = new ImageButton(mainActivity);
            Helper.setViewId(musicBtn);
            musicBtn.setPadding(0,0,0,0);
            musicBtn.setBackgroundColor(Color.TRANSPARENT);
            musicBtn.setImageResource(R.drawable.play_24dp);
            addView(musicBtn);

            musicBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    musicBtnClicked();
                }
            });

            set.clone(this);
            set.connect(musicBtn.getId(), ConstraintSet.TOP, reminderEditTxt.getId(), ConstraintSet.BOTTOM,30);
            set.connect(musicBtn.getId(), ConstraintSet.START, getId(), ConstraintSet.START,35);
            set.applyTo(this);

            musicTxtView = new TextView(mainActivity);
            Helper.setViewId(musicTxtView);
            musicTxtView.setTextColor(Color.BLACK);
            musicTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            String path = setting.getMusicPath();
            if(path==null || path.trim().length() == 0) {
                musicTxtView.setText("Default reminder sound effect");
            }else{
                File file = new File(path);
                musicTxtView.setText(file.getName());
            }
            addView(musicTxtView);

            set.clone(this);
            set.centerVertically(musicTxtView.getId(), musicBtn.getId());
            set.connect(musicTxtView.getId(), ConstraintSet.START, musicBtn.getId(), ConstraintSet.END,10);
            set.applyTo(this);

            // The sound list button is added only when at least one sound file is found, and a
            // failure while searching just leaves it out.
            try {
                ArrayList<String> musics = Player.getAllSoundFilePaths(mainActivity, 60000L);
                if(musics.size()>0) {
                    editBtn = new ImageButton(mainActivity);
                    Helper.setViewId(editBtn);
                    editBtn.setPadding(0, 0, 0, 0);
                    editBtn.setBackgroundColor(Color.TRANSPARENT);
                    editBtn.setImageResource(R.drawable.music_list_24dp);
                    addView(editBtn);

                    editBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            musicListBtnClicked();
                        }
                    });

                    set.clone(this);
                    set.centerVertically(editBtn.getId(), musicTxtView.getId());
                    set.connect(editBtn.getId(), ConstraintSet.START, musicTxtView.getId(), ConstraintSet.END,10);
                    set.applyTo(this);
                }
            }catch(Exception exp){
                Log.e("MyOrder","Exception",exp);
            }
        }

        /**
         * Empty text is skipped and text that does not parse is logged, leaving the old value;
         * only a different value is stored and the reminder service then re-initialised. Saving
         * calls update, which rewrites this field and runs this method again, but the value is
         * then equal, so it stops there.
         */
        private void reminderTextChanged(){
            String str = reminderEditTxt.getText().toString().trim();
            if(str.length() != 0) {
                try {
                    double value = Double.parseDouble(str);
                    if (value != setting.getHourBeforeCutoff()) {
                        setting.setHourBeforeCutoff(value);
                        storeSetting(null);
                        ReminderManager.initCheckoutReminderService(mainActivity, onlineShop);
                    }
                }catch(Exception exp){
                    Log.e("MyOrder","Exception",exp);
                }
            }
        }

        /**
         * Same border swap and cursor placement as the reference field.
         */
        private void reminderEditTxtFocused(boolean focused){
            if(focused){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reminderEditTxt.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border, null));
                }else {
                    reminderEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                }
                reminderEditTxt.setSelection(reminderEditTxt.getText().length());
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reminderEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
                }else {
                    reminderEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                }
            }
        }

        /**
         * Acts as a toggle: with no preview playing it starts the chosen sound and shows the stop
         * icon, otherwise it stops the preview and shows play again.
         */
        private void musicBtnClicked(){
            if(player == null) {
                String path = setting.getMusicPath();
                player = new Player(mainActivity);
                player.play(path, false, new Player.PlayerListener() {
                    @Override
                    public void playerStopped() {
                        // The player is turned off and cleared when playback ends, so the next
                        // click starts a fresh preview.
                        if (player != null) {
                            player.turnOff();
                            player = null;
                        }
                        musicBtn.setImageResource(R.drawable.play_24dp);
                    }

                    @Override
                    public void playerError() {
                        // An error clears the player reference, resets the icon and tells the user
                        // to choose another file.
                        if (player != null) {
                            player = null;
                        }
                        musicBtn.setImageResource(R.drawable.play_24dp);
                        CheckoutReminderLayout.this.playerError();
                    }
                });
                musicBtn.setImageResource(R.drawable.stop_24dp);
            }else{
                player.turnOff();
                player = null;
                musicBtn.setImageResource(R.drawable.play_24dp);
            }
        }

        private void playerError(){
            new AlertDialog.Builder(mainActivity)
                    .setCancelable(false)
                    .setMessage("Can't play the selected sound file. Please choose another file.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Stops any running preview first, so the list preview and the play button never play at
         * once.
         */
        private void musicListBtnClicked(){
            if(player != null){
                player.turnOff();
                musicBtn.setImageResource(R.drawable.play_24dp);
                player = null;
            }
            try {

                final Player mPlayer = new Player(mainActivity);
                ArrayList<String> musics = Player.getAllSoundFilePaths(mainActivity, 60000L);
                musics.add(0, "");
                final ArrayList<String> musicPaths = (ArrayList<String>) musics.clone();
                final String[] musicNames = new String[musicPaths.size()];
                // The current sound is preselected by comparing paths ignoring case; if the
                // setting's path is null nothing matches and the default entry at index 0 stays
                // selected.
                int selectedIndex = 0;
                for (int index = 0; index < musicNames.length; index++) {
                    if (index == 0) {
                        musicNames[index] = "Default reminder sound effect";
                    } else {
                        musicNames[index] = new File(musicPaths.get(index)).getName();
                    }
                    String path = musicPaths.get(index);
                    if (path != null && path.equalsIgnoreCase(setting.getMusicPath())) {
                        selectedIndex = index;
                    }
                }

                // Because an item always starts selected, Done is usable at once and the checked
                // position is valid.
                checkoutSettingMusicDlg = new AlertDialog.Builder(mainActivity)
                        .setTitle("Select the music to play for checkout reminding")
                        .setCancelable(false)
                        .setSingleChoiceItems(musicNames, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Button btn = checkoutSettingMusicDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (btn != null) {
                                    btn.setEnabled(true);
                                }
                                mPlayer.play(musicPaths.get(which), false, null);
                            }
                        })
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The preview is stopped before the chosen path is saved; the null
                                // password leaves the stored login untouched.
                                int itemIndex = checkoutSettingMusicDlg.getListView().getCheckedItemPosition();
                                mPlayer.turnOff();
                                setting.setMusicPath(musicPaths.get(itemIndex));
                                storeSetting(null);
                            }
                        })
                        .create();
                checkoutSettingMusicDlg.show();
            }catch(Exception exp){
                Log.e("MyOrder","Exception",exp);
            }
        }

        /**
         * Refreshes the sound name and the hours from the setting, then moves the cursor to the
         * end of the hours field.
         */
        private void update(){
            String path = setting.getMusicPath();
            if(path == null || path.trim().length() == 0) {
                musicTxtView.setText("Default reminder sound effect");
            }else{
                File file = new File(path);
                musicTxtView.setText(file.getName());
            }
            reminderEditTxt.setText(new DecimalFormat("0.#").format(setting.getHourBeforeCutoff()));
            reminderEditTxt.setSelection(reminderEditTxt.getText().length());
        }

        /**
         * Android calls this when this view's or an ancestor's visibility changes, so hiding the
         * reminder section stops a preview that is still playing.
         */
        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            if(visibility == GONE && player != null){
                player.turnOff();
                player = null;
                musicBtn.setImageResource(R.drawable.play_24dp);
            }
        }
    }
}
