/*
 * Shows a white card holding one Register button that opens a non-cancelable dialog with a
 * three-field account form. Clicking OK runs the validation in registerOkBtnClicked. Only once
 * every field passes is the account written through DatabaseManager and appended to the shop's
 * local account list, and only then is the dialog closed. The constructor also creates and
 * initializes an NsdHelper once for each layout.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import nz.co.norvoza.AndroidUtils;
import nz.co.norvoza.NsdHelper;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class LocalAccountLayout extends ConstraintLayout {
    MainActivity mainActivity;
    /**
     * Replaced by the new LocalAccount each time a registration gets past validation.
     */
    LocalAccount account;
    OnlineShop onlineShop;
    Button registerBtn;
    NsdHelper mNsdHelper;

    public LocalAccountLayout(MainActivity mainActivity, LocalAccount account, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.account = account;
        this.onlineShop = onlineShop;

        // The id must be set before the ConstraintSet below calls getId(), because the button's
        // constraints are anchored to it.
        Helper.setViewId(this);
        // A width of 0 means match constraints inside a ConstraintLayout parent, so the width
        // comes from the parent's constraints.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        // Context.getDrawable(int) exists only from API 21, so older devices use the Resources
        // variant instead.
        if (Build.VERSION.SDK_INT >= 21)
            setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
        else setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));

        registerBtn = new Button(mainActivity);
        registerBtn.setText("Register");
        // Connecting the button through the ConstraintSet needs this id.
        Helper.setViewId(registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerBtnCLicked();
            }
        });
        addView(registerBtn);

        // The clone is taken after addView so that the set includes the button. Because it is tied
        // to both top and bottom, a wrap-content card grows to the button height plus 100 + 40
        // pixels of margin.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(this);
        cs.connect(registerBtn.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 100);
        cs.connect(registerBtn.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 100);
        cs.connect(registerBtn.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 40);
        cs.applyTo(this);

        mNsdHelper = new NsdHelper(mainActivity);
        mNsdHelper.initializeNsd();
    }

    /**
     * Asks for the username, password and email; OK checks them in that order and the dialog stays
     * open until all pass. The account is then stored and added to the shop's local accounts.
     */
    private void registerBtnCLicked() {
        final LocalAccountEditLayout editLayout = new LocalAccountEditLayout(mainActivity);
        final AlertDialog dlg = new AlertDialog.Builder(mainActivity)
                .setCancelable(false)
                .setTitle("Local Account")
                .setView(editLayout)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Replace the positive button handler so the dialog stays open when validation fails
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the listener has to happen inside onShow, since getButton only returns
                // the built button once the dialog is showing.
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        registerOkBtnClicked(dlg, editLayout);
                    }
                });
            }
        });
        dlg.show();
    }

    /**
     * The checks run in a fixed order, and only the first failure gets an error and focus on each
     * click. For example, an empty username together with a bad email shows only the username
     * error.
     */
    private void registerOkBtnClicked(AlertDialog dlg, LocalAccountEditLayout editLayout) {
        // Only the password is left untrimmed, so a password of two spaces passes its length
        // check. A username of two spaces trims to empty and fails.
        String username = editLayout.usernameEditTxt.getText().toString().trim();
        String password = editLayout.passwordEditTxt.getText().toString();
        String email = editLayout.emailEditTxt.getText().toString().trim();
        if (username.length() == 0) {
            // Clears any leftover whitespace so that the field shows the hint again next to the
            // error.
            editLayout.usernameEditTxt.setText("");
            editLayout.usernameEditTxt.setError("Please input the username");
            editLayout.usernameEditTxt.requestFocus();
        } else if (password.length() == 0) {
            editLayout.passwordEditTxt.setError("Please input the password");
            editLayout.passwordEditTxt.requestFocus();
        } else if (email.length() == 0) {
            editLayout.emailEditTxt.setText("");
            editLayout.emailEditTxt.setError("Please input the email");
            editLayout.emailEditTxt.requestFocus();
        } else if (!AndroidUtils.isValidEmail(email)) {
            // Selecting all lets the user's next typing replace the rejected address.
            editLayout.emailEditTxt.requestFocus();
            editLayout.emailEditTxt.selectAll();
            editLayout.emailEditTxt.setError("Invalid email");
        } else {
            account = new LocalAccount(username, password, email, null);
            try {
                DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                // The finally block closes the database whether or not storeLocalAccount throws.
                try {
                    databaseManager.storeLocalAccount(account, onlineShop.getUserInfo());
                } finally {
                    databaseManager.close();
                }
                // The in-memory list changes only after the store succeeds. When storing throws,
                // the catch leaves the list as it was and the dialog open.
                onlineShop.getLocalAccounts().add(account);
                dlg.dismiss();
            } catch (Exception exception) {
                Log.e("MyOrder", "Exception", exception);
                // The dialog stays open so the user can press OK again to retry.
                editLayout.usernameEditTxt.setError("Could not save the account");
            }
        }
    }

    /**
     * Form content of the register dialog: username, password and email, each in a TextInputLayout.
     */
    private class LocalAccountEditLayout extends ConstraintLayout {
        EditText usernameEditTxt;
        EditText passwordEditTxt;
        EditText emailEditTxt;
        /**
         * Holds the most recently added field, so fields are stacked in the order addInput is
         * called.
         */
        private TextInputLayout lastTxtInput;

        private LocalAccountEditLayout(MainActivity mainActivity) {
            super(mainActivity);
            this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);
            // The call order here sets the top-to-bottom order: username, then password, then
            // email.
            usernameEditTxt = addInput(mainActivity, "Username", InputType.TYPE_CLASS_TEXT);
            passwordEditTxt = addInput(mainActivity, "Password",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            emailEditTxt = addInput(mainActivity, "email",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        /**
         * Adds a field under the last one added, or at the top for the first.
         */
        private EditText addInput(MainActivity mainActivity, String hint, int inputType) {
            TextInputLayout txtInput = new TextInputLayout(mainActivity);
            txtInput.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(txtInput);
            EditText editTxt = new EditText(mainActivity);
            Helper.setViewId(editTxt);
            // LinearLayout params are used because the EditText's parent is a TextInputLayout,
            // which lays out its children as a LinearLayout.
            editTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            editTxt.setTextColor(Color.BLACK);
            editTxt.setSingleLine(true);
            editTxt.setInputType(inputType);
            editTxt.setHint(hint);
            txtInput.addView(editTxt);
            this.addView(txtInput);
            // A fresh clone is taken after each addView so that it holds the new child and also
            // keeps the constraints of earlier fields when it is applied.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            if (lastTxtInput == null) {
                // The first field is placed 20 pixels below the form's top, and each later one 20
                // pixels below the field before it.
                constraintSet.connect(txtInput.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
            } else {
                constraintSet.connect(txtInput.getId(), ConstraintSet.TOP, lastTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            }
            // With both sides connected 40 pixels in, the field spans the form's width minus those
            // margins.
            constraintSet.connect(txtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(txtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);
            lastTxtInput = txtInput;
            return editTxt;
        }
    }
}
