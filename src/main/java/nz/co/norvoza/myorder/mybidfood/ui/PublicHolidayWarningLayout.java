/*
 * Builds, in code, a vertical list of the public holidays from a checkout result under a heading,
 * ending with a "Do not ask again" checkbox. Each view's top is tied to the bottom of the view
 * before it, tracked in lastView, so rows stack in list order. The checkbox is also tied to the
 * layout's bottom, which closes the chain so the wrap_content height fits every row. A caller
 * places this layout and reads showAgain() to learn the user's choice.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class PublicHolidayWarningLayout extends ConstraintLayout {
    private MainActivity mainActivity;
    private Checkout.CheckoutResult checkoutResult;
    private OnlineShop onlineShop;
    private CheckBox noRemindBox;

    public PublicHolidayWarningLayout(MainActivity mainActivity, Checkout.CheckoutResult checkoutResult, OnlineShop onlineShop){
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.checkoutResult = checkoutResult;
        this.onlineShop = onlineShop;

        Helper.setViewId(this);
        setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        ConstraintSet constraintSet;

        TextView txt = new TextView(mainActivity);
        txt.setTextColor(Color.BLACK);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt.setText("Please setup the delivery dates for the following public holiday(s)");
        txt.setPadding(0,0,0,20);
        txt.setSingleLine(false);
        txt.setGravity(Gravity.TOP | Gravity.LEFT);
        Helper.setViewId(txt);
        addView(txt);
        // The first holiday row hangs below the heading, and each later row hangs below the row
        // added just before it.
        View lastView = txt;
        constraintSet = new ConstraintSet();
        // Each clone picks up the view just added, so its constraints can be set and applied
        // without losing those of earlier children.
        constraintSet.clone(this);
        constraintSet.connect(txt.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        constraintSet.connect(txt.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 20);
        constraintSet.connect(txt.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        constraintSet.applyTo(this);

        // With an empty list the loop adds nothing, and the checkbox sits directly below the
        // heading.
        ArrayList<Checkout.CheckoutResult.PublicHoliday> publicHolidays = checkoutResult.getPublicHolidays();
        for (Checkout.CheckoutResult.PublicHoliday publicHoliday : publicHolidays) {
            txt = new TextView(mainActivity);
            txt.setTextColor(Color.BLACK);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Each row reads as the holiday's description followed by its date in brackets,
            // formatted with the activity's shared DATE_FORMAT.
            txt.setText(publicHoliday.getDescription() + " ("+ MainActivity.DATE_FORMAT.format(publicHoliday.getDate().getTime()) + ")");
            txt.setSingleLine(false);
            txt.setGravity(Gravity.TOP | Gravity.LEFT);
            Helper.setViewId(txt);
            addView(txt);
            constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            constraintSet.connect(txt.getId(), ConstraintSet.TOP, lastView.getId(), ConstraintSet.BOTTOM, 20);
            // The 30 px start margin, against 20 px for the heading, indents the holiday rows
            // beneath it.
            constraintSet.connect(txt.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(txt.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            constraintSet.applyTo(this);
            lastView = txt;
        }

        noRemindBox = new CheckBox(mainActivity);
        noRemindBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        noRemindBox.setTextColor(Color.BLACK);
        noRemindBox.setText("Do not ask again");
        Helper.setViewId((noRemindBox));
        addView(noRemindBox);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(noRemindBox.getId(), ConstraintSet.TOP, lastView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.connect(noRemindBox.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
        constraintSet.connect(noRemindBox.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        // Tying the checkbox's bottom to the layout's bottom finishes the vertical chain. The
        // layout measures its height from the heading down to here.
        constraintSet.connect(noRemindBox.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);
    }

    /**
     * The checkbox starts unchecked, so this returns true until the user ticks "Do not ask again".
     */
    public boolean showAgain(){
        return !noRemindBox.isChecked();

    }
}
