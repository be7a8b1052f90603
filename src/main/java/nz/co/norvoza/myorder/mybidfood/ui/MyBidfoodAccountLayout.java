/*
 * Builds, entirely in code, a panel that shows a MyBidfood account and lets the user edit and save
 * it or log out. The constructor creates every view in top-to-bottom order. For each one it gives
 * the view an id through Helper.setViewId, adds it, then clones the current constraints into one
 * shared ConstraintSet, connects the new view to views that already exist, and applies the set.
 * That order matters because every anchor must already be a child with an id. The name and code
 * are read-only, while the name, phone, mobile and email fields start from the account's values.
 * Update validates those fields, writes them into the same account object and stores it with the
 * shop's user info; Log Out confirms first and then hands off to the activity.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.MyBidfoodAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class MyBidfoodAccountLayout extends ConstraintLayout {
    /**
     * Serves as the Context for every child view and the dialog, supplies the screen metrics and
     * the DatabaseManager context, and receives the logout call once the user confirms.
     */
    MainActivity mainActivity;
    /**
     * Supplies the starting text of every row; updateBtnClicked writes the validated values back
     * into this same instance before storing it, so whoever else holds the reference sees the
     * edits too.
     */
    MyBidfoodAccount account;
    /**
     * Used only to supply getUserInfo() alongside the account when it is stored.
     */
    OnlineShop onlineShop;

    /**
     * The editable fields are kept as members because updateBtnClicked reads them after
     * construction; the labels and read-only values stay local since nothing touches them later.
     */
    private EditText firstNameEditTxt;
    private EditText lastNameEditTxt;
    private EditText mobileEditTxt;
    private EditText phoneEditTxt;
    private EditText emailEditTxt;

    private Button updateBtn;
    private Button logoutBtn;

    public MyBidfoodAccountLayout(final MainActivity mainActivity, MyBidfoodAccount account, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.account = account;
        this.onlineShop = onlineShop;

        // Label width is one third of the screen width in pixels, truncated to int, e.g. a 1080 px
        // wide display gives 1080 * 0.33 = 356.4, so 356 px.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int txtViewWidth = (int)(metrics.widthPixels * 0.33);

        // The layout itself needs an id because children are pinned to it through getId() rather
        // than PARENT_ID, and ConstraintSet works only with views that have ids.
        Helper.setViewId(this);

        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);
        // Context.getDrawable exists only from Lollipop, so older devices load the same drawable
        // through Resources and the older setBackgroundDrawable call.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
        }else{
            this.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));
        }

        TextView titleTxtView = new TextView(mainActivity);
        titleTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleTxtView.setTextColor(Color.BLACK);
        titleTxtView.setTypeface(null, Typeface.BOLD);   // Bold
        titleTxtView.setText("MyBidfood Account");
        Helper.setViewId(titleTxtView);
        addView(titleTxtView);
        // One ConstraintSet is reused for the whole build; each block re-clones it from the layout
        // so it holds the view just added plus every constraint already applied before the new
        // connections are layered on.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        // ConstraintSet margins are raw pixels, so these 30 and 10 offsets do not scale with
        // screen density, unlike the Update button's dp-converted margin.
        set.connect(titleTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 30);
        set.connect(titleTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 10);
        set.applyTo(this);

        TextView accNameTxtView = new TextView(mainActivity);
        accNameTxtView.setText("Account Name:");
        accNameTxtView.setWidth(txtViewWidth);
        accNameTxtView.setTextColor(Color.BLACK);
        // Every label has the same fixed width and right gravity, so their text ends at one common
        // x and the value or edit column starts at a common left edge.
        accNameTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(accNameTxtView);
        addView(accNameTxtView);
        set.clone(this);
        set.connect(accNameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        // Labels form the vertical backbone: each hangs 20 px below the previous label, and each
        // value or edit field is attached sideways to its own label.
        set.connect(accNameTxtView.getId(), ConstraintSet.TOP, titleTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        TextView accNameValueTxtView = new TextView(mainActivity);
        // Name and code are shown in plain TextViews, so they cannot be edited here and
        // updateBtnClicked never writes them back.
        accNameValueTxtView.setText(account.getAccountName());
        accNameValueTxtView.setTextColor(Color.BLACK);
        accNameValueTxtView.setGravity(Gravity.LEFT);
        Helper.setViewId(accNameValueTxtView);
        addView(accNameValueTxtView);
        set.clone(this);
        set.connect(accNameValueTxtView.getId(), ConstraintSet.START, accNameTxtView.getId(), ConstraintSet.END, 20);
        // Centering against the label puts the value on the label's row without a top constraint
        // of its own; its left edge sits 20 px past the label's end.
        set.centerVertically(accNameValueTxtView.getId(), accNameTxtView.getId());
        set.applyTo(this);

        TextView accCodeTxtView = new TextView(mainActivity);
        accCodeTxtView.setText("Account Code:");
        accCodeTxtView.setWidth(txtViewWidth);
        accCodeTxtView.setTextColor(Color.BLACK);
        accCodeTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(accCodeTxtView);
        addView(accCodeTxtView);
        set.clone(this);
        set.connect(accCodeTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        set.connect(accCodeTxtView.getId(), ConstraintSet.TOP, accNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        TextView accCodeValueTxtView = new TextView(mainActivity);
        accCodeValueTxtView.setText(account.getAccountCode());
        accCodeValueTxtView.setTextColor(Color.BLACK);
        accCodeValueTxtView.setGravity(Gravity.LEFT);
        Helper.setViewId(accCodeValueTxtView);
        addView(accCodeValueTxtView);
        set.clone(this);
        set.connect(accCodeValueTxtView.getId(), ConstraintSet.START, accCodeTxtView.getId(), ConstraintSet.END, 20);
        set.centerVertically(accCodeValueTxtView.getId(), accCodeTxtView.getId());
        set.applyTo(this);

        TextView firstNameTxtView = new TextView(mainActivity);
        firstNameTxtView.setText("First Name:");
        firstNameTxtView.setWidth(txtViewWidth);
        firstNameTxtView.setTextColor(Color.BLACK);
        firstNameTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(firstNameTxtView);
        addView(firstNameTxtView);
        set.clone(this);
        set.connect(firstNameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        set.connect(firstNameTxtView.getId(), ConstraintSet.TOP, accCodeTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        firstNameEditTxt = new EditText(mainActivity);
        Helper.setViewId(firstNameEditTxt);
        firstNameEditTxt.setGravity(Gravity.LEFT);
        firstNameEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        firstNameEditTxt.setTextColor(Color.BLACK);
        firstNameEditTxt.setSingleLine();
        // Pre-filled from the account; whatever is left here on Update, after trimming, becomes
        // the new first name.
        firstNameEditTxt.setText(account.getFirstName());
        // Text keyboard tuned for a person's name with the first letter of each word capitalised.
        firstNameEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Width 0 in a ConstraintLayout means match-constraint, so the start and end connections
        // below stretch the field from 15 px after the label to 20 px before the layout's end.
        firstNameEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        firstNameEditTxt.setPadding(5,2,0,2);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            firstNameEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
        }else{
            firstNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(firstNameEditTxt);

        // Swaps the border to the focused drawable while the field has focus and back to the plain
        // one when it loses it; every other edit field repeats this behaviour.
        firstNameEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        firstNameEditTxt.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }else{
                        firstNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }
                    // Moves the cursor after the last character when focus arrives, e.g. text
                    // "Sam" gives selection 3, so typing appends rather than inserts at the front.
                    firstNameEditTxt.setSelection(firstNameEditTxt.getText().length());
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        firstNameEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
                    }else{
                        firstNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                    }
                }
            }
        });

        set.clone(this);
        set.connect(firstNameEditTxt.getId(), ConstraintSet.START, firstNameTxtView.getId(), ConstraintSet.END, 15);
        set.connect(firstNameEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 20);
        // Vertically centered on its label so the taller EditText and the label share one row.
        set.centerVertically(firstNameEditTxt.getId(), firstNameTxtView.getId());
        set.applyTo(this);

        TextView lastNameTxtView = new TextView(mainActivity);
        lastNameTxtView.setText("Last Name:");
        lastNameTxtView.setWidth(txtViewWidth);
        lastNameTxtView.setTextColor(Color.BLACK);
        lastNameTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(lastNameTxtView);
        addView(lastNameTxtView);
        set.clone(this);
        set.connect(lastNameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        // Anchored to the first-name label, not to the edit field, so row spacing depends on label
        // heights only.
        set.connect(lastNameTxtView.getId(), ConstraintSet.TOP, firstNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        lastNameEditTxt = new EditText(mainActivity);
        Helper.setViewId(lastNameEditTxt);
        lastNameEditTxt.setGravity(Gravity.LEFT);
        lastNameEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        lastNameEditTxt.setTextColor(Color.BLACK);
        lastNameEditTxt.setSingleLine();
        lastNameEditTxt.setText(account.getLastName());
        // Same name-style keyboard as the first name field.
        lastNameEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        lastNameEditTxt.setPadding(5,2,0,2);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lastNameEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
        }else{
            lastNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(lastNameEditTxt);

        lastNameEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        lastNameEditTxt.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }else{
                        lastNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }
                    // Cursor goes to the end on focus, the same as the first-name field.
                    lastNameEditTxt.setSelection(lastNameEditTxt.getText().length());
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        lastNameEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
                    }else{
                        lastNameEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                    }
                }
            }
        });

        set.clone(this);
        set.connect(lastNameEditTxt.getId(), ConstraintSet.START, lastNameTxtView.getId(), ConstraintSet.END, 15);
        set.connect(lastNameEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 20);
        // Stretches between its label and the layout's end and centres on the label, like the
        // first-name row.
        set.centerVertically(lastNameEditTxt.getId(), lastNameTxtView.getId());
        set.applyTo(this);

        TextView phoneTxtView = new TextView(mainActivity);
        phoneTxtView.setText("Phone:");
        phoneTxtView.setWidth(txtViewWidth);
        phoneTxtView.setTextColor(Color.BLACK);
        phoneTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(phoneTxtView);
        addView(phoneTxtView);
        set.clone(this);
        set.connect(phoneTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        set.connect(phoneTxtView.getId(), ConstraintSet.TOP, lastNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        phoneEditTxt = new EditText(mainActivity);
        Helper.setViewId(phoneEditTxt);
        phoneEditTxt.setGravity(Gravity.LEFT);
        phoneEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        phoneEditTxt.setTextColor(Color.BLACK);
        phoneEditTxt.setSingleLine();
        // Phone is the only editable field updateBtnClicked does not require to be non-empty.
        phoneEditTxt.setText(account.getPhone());
        // Phone input class brings up a dial-pad style keyboard; it does not by itself reject
        // non-digit text.
        phoneEditTxt.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            phoneEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
        }else{
            phoneEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(phoneEditTxt);

        // Same focus behaviour as the name fields, referring to the phoneEditTxt member directly.
        phoneEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        phoneEditTxt.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }else{
                        phoneEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }
                    phoneEditTxt.setSelection(phoneEditTxt.getText().length());
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        phoneEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
                    }else{
                        phoneEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                    }
                }
            }
        });

        set.clone(this);
        set.connect(phoneEditTxt.getId(), ConstraintSet.START, phoneTxtView.getId(), ConstraintSet.END, 15);
        set.connect(phoneEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 20);
        // Stretches between its label and the layout's end and sits on the label's row.
        set.centerVertically(phoneEditTxt.getId(), phoneTxtView.getId());
        set.applyTo(this);

        TextView mobileTxtView = new TextView(mainActivity);
        mobileTxtView.setText("Mobile:");
        mobileTxtView.setWidth(txtViewWidth);
        mobileTxtView.setTextColor(Color.BLACK);
        mobileTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(mobileTxtView);
        addView(mobileTxtView);
        set.clone(this);
        set.connect(mobileTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        // Mobile sits below phone on screen, although validation checks mobile before email and
        // never checks phone.
        set.connect(mobileTxtView.getId(), ConstraintSet.TOP, phoneTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        mobileEditTxt = new EditText(mainActivity);
        Helper.setViewId(mobileEditTxt);
        mobileEditTxt.setGravity(Gravity.LEFT);
        mobileEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mobileEditTxt.setTextColor(Color.BLACK);
        mobileEditTxt.setSingleLine();
        mobileEditTxt.setText(account.getMobile());
        // Same phone keyboard as the phone field.
        mobileEditTxt.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mobileEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
        }else{
            mobileEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(mobileEditTxt);

        // Uses the listener's view argument instead of the member; the cast to EditText holds
        // because this listener is attached only to mobileEditTxt.
        mobileEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        view.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }
                    ((EditText)view).setSelection(((EditText)view).getText().length());
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        view.setBackground(getResources().getDrawable(R.drawable.edittext_border));
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                    }
                }
            }
        });

        set.clone(this);
        set.connect(mobileEditTxt.getId(), ConstraintSet.START, mobileTxtView.getId(), ConstraintSet.END, 15);
        set.connect(mobileEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 20);
        // Stretches between its label and the layout's end and sits on the label's row.
        set.centerVertically(mobileEditTxt.getId(), mobileTxtView.getId());
        set.applyTo(this);

        TextView emailTxtView = new TextView(mainActivity);
        emailTxtView.setText("email:");
        emailTxtView.setWidth(txtViewWidth);
        emailTxtView.setTextColor(Color.BLACK);
        emailTxtView.setGravity(Gravity.RIGHT);
        Helper.setViewId(emailTxtView);
        addView(emailTxtView);
        set.clone(this);
        set.connect(emailTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        set.connect(emailTxtView.getId(), ConstraintSet.TOP, mobileTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.applyTo(this);

        emailEditTxt = new EditText(mainActivity);
        Helper.setViewId(emailEditTxt);
        emailEditTxt.setGravity(Gravity.LEFT);
        emailEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        emailEditTxt.setTextColor(Color.BLACK);
        emailEditTxt.setSingleLine();
        emailEditTxt.setText(account.getEmail());
        // Email variation gives a keyboard with easy access to characters such as @; the content
        // is not checked for an address format anywhere here.
        emailEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            emailEditTxt.setBackground(getResources().getDrawable(R.drawable.edittext_border));
        }else{
            emailEditTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(emailEditTxt);

        // As with mobile, the view argument is the email field itself, so the cast in the focus
        // branch is sound.
        emailEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        view.setBackground(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused_edittext_border));
                    }
                    ((EditText)view).setSelection(((EditText)view).getText().length());
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        view.setBackground(getResources().getDrawable(R.drawable.edittext_border));
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
                    }
                }
            }
        });

        set.clone(this);
        set.connect(emailEditTxt.getId(), ConstraintSet.START, emailTxtView.getId(), ConstraintSet.END, 15);
        set.connect(emailEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 20);
        // Stretches between its label and the layout's end and sits on the label's row.
        set.centerVertically(emailEditTxt.getId(), emailTxtView.getId());
        set.applyTo(this);

        updateBtn = new Button(mainActivity);
        updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        updateBtn.setGravity(Gravity.CENTER);
        updateBtn.setText("Update");
        Helper.setViewId(updateBtn);
        updateBtn.setPadding(30,0,30,0);
        addView(updateBtn);
        updateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates so the validation and storage logic lives in one method outside the
                // anonymous listener.
                updateBtnClicked();
            }
        });

        set.clone(this);
        // Hangs 20 px below the email field, the last row, so the buttons always follow the form.
        set.connect(updateBtn.getId(), ConstraintSet.TOP, emailEditTxt.getId(), ConstraintSet.BOTTOM, 20);
        // The start offset goes through Helper.getPixelFromDp, unlike the other raw-pixel margins,
        // so this indent is given in dp as 150.
        set.connect(updateBtn.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 150));
        set.applyTo(this);

        logoutBtn = new Button(mainActivity);
        logoutBtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        logoutBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        logoutBtn.setGravity(Gravity.CENTER);
        logoutBtn.setText("Log Out");
        Helper.setViewId(logoutBtn);
        logoutBtn.setPadding(30,0,30,0);
        addView(logoutBtn);
        logoutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only opens a confirmation; the actual logout happens in the dialog's
                // YES handler.
                logoutBtnClicked();
            }
        });

        set.clone(this);
        // Placed 20 px after Update and centred on it, so both buttons share one row and Log Out
        // moves whenever Update does.
        set.connect(logoutBtn.getId(), ConstraintSet.START, updateBtn.getId(), ConstraintSet.END, 20);
        set.centerVertically(logoutBtn.getId(), updateBtn.getId());
        set.applyTo(this);
    }

    /**
     * Checks required fields in the order first name, last name, mobile, email, and stops at the
     * first failure. Whitespace-only input counts as empty because each value is trimmed first.
     * Phone is not checked. When every field passes, the account takes the values and is stored.
     */
    private void updateBtnClicked(){
        String fName = firstNameEditTxt.getText().toString().trim();
        if(fName.length() == 0){
            // The error icon and message attach to the first empty field only, because each check
            // returns before the later fields are looked at.
            firstNameEditTxt.setError("Please input first name");
            // Clearing removes any whitespace-only text, and requestFocus then fires the focus
            // listener, which applies the focused border and puts the cursor in the empty field.
            firstNameEditTxt.setText("");
            firstNameEditTxt.requestFocus();
            return;
        }
        String lName = lastNameEditTxt.getText().toString().trim();
        if(lName.length() == 0){
            // Reached only once the first name passed, so at most one field shows an error per
            // click.
            lastNameEditTxt.setError("Please input last name");
            lastNameEditTxt.setText("");
            lastNameEditTxt.requestFocus();
            return;
        }
        String mobile = mobileEditTxt.getText().toString().trim();
        if(mobile.length() == 0){
            // Mobile is required even though phone, validated by nothing, may be left blank.
            mobileEditTxt.setError("Please input mobile number");
            mobileEditTxt.setText("");
            mobileEditTxt.requestFocus();
            return;
        }
        String email = emailEditTxt.getText().toString().trim();
        if(email.length() == 0){
            // Only emptiness is tested; any non-blank text is accepted as the email.
            emailEditTxt.setError("Please input email");
            emailEditTxt.setText("");
            emailEditTxt.requestFocus();
            return;
        }
        // The account object is mutated before storage is attempted, so these values stay on it
        // even if the store below fails.
        account.setFirstName(fName);
        account.setLastName(lName);
        // Phone is trimmed like the others but may end up as an empty string.
        account.setPhone(phoneEditTxt.getText().toString().trim());
        account.setMobile(mobile);
        account.setEmail(email);
        // Declared outside the try so the finally block can close it; it stays null if the
        // constructor throws, and then close is skipped.
        DatabaseManager databaseManager = null;
        try {
            databaseManager = new DatabaseManager(mainActivity);
            // Stores the account together with the user info from the online shop; it runs only
            // when all four required fields are non-blank.
            databaseManager.storeMyBidfoodAccount(account, onlineShop.getUserInfo());
        } catch (Exception exception) {
            // Any exception from opening or storing is logged under the MyOrder tag and not
            // rethrown, so the click gives the user no feedback either way.
            Log.e("MyOrder", "Exception ", exception);
        } finally {
            if (databaseManager != null) {
                databaseManager.close();
            }
        }
    }

    /**
     * Asks for confirmation before logging out; show() returns at once, so logout happens later,
     * from the YES handler, on a button click.
     */
    private void logoutBtnClicked(){
        new AlertDialog.Builder(mainActivity)
                .setTitle("Log Out")
                .setMessage("Do you want to log out?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismissing before calling logout closes the dialog before the activity
                        // runs its logout.
                        dialogInterface.dismiss();
                        mainActivity.logout();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // NO only closes the dialog and leaves the panel and its field contents
                        // untouched.
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
