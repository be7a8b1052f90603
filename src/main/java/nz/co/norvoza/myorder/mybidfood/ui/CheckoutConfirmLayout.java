/*
 * Builds the checkout confirmation screen for a basket that may span several warehouses. It shows
 * a red warning line at the top, then one bordered card per warehouse that has basket lines, and
 * each card asks for a delivery reference, a delivery date and an instruction. The outer
 * constructor stacks the cards under the warning with ConstraintSet. Each card's date spinner
 * calls back into the outer setWarning, which shows the warning only when the cards' chosen dates
 * fall on different days. The caller's validate checks every card's reference first, and only then
 * copies the entered values into each card's WarehouseAccount.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.util.Util;

/**
 * It supports orders from multi warehouses and with deliver reference
 */
public class CheckoutConfirmLayout extends ConstraintLayout {

    private MainActivity mainActivity;
    private OnlineShop onlineShop;
    /**
     * Shown only while the cards' selected dates differ; setWarning switches it between VISIBLE
     * and GONE.
     */
    private TextView warningTxtView;

    /**
     * Children are added in a fixed order, warning first and then cards, and each card's TOP is
     * tied to the BOTTOM of the view added just before it, so the column follows the sorted
     * warehouse order.
     */
    public CheckoutConfirmLayout(MainActivity context, OnlineShop onlineShop) {
        super(context);

        this.mainActivity = context;
        this.onlineShop = onlineShop;

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        // ConstraintSet.connect refers to views by getId(), so this layout and each child go
        // through Helper.setViewId before any constraint is made on them.
        Helper.setViewId(this);

        warningTxtView = new TextView(context);
        warningTxtView = new TextView(context);
        Helper.setViewId(warningTxtView);
        // Width 0 with both START and END connected lets the constraints stretch the text across
        // the layout, less the 20 px margins.
        warningTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        warningTxtView.setTextColor(Color.RED);
        warningTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        warningTxtView.setTypeface(null, Typeface.BOLD);
        warningTxtView.setText("Different deliver dates");
        warningTxtView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(warningTxtView);
        ConstraintSet cs = new ConstraintSet();
        // clone copies the constraints of the children present at that moment, so after each
        // addView the set is cloned again to include the new child before applyTo.
        cs.clone(this);
        cs.connect(warningTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        cs.connect(warningTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 20);
        cs.connect(warningTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 20);
        cs.applyTo(this);
        // Tracks the last view in the column, so that the next card is placed under it.
        View bottomSubLayout = warningTxtView;

        Basket basket = onlineShop.getBasket();

        // Sorting uses WarehouseAccount's own Comparable order, so the card order is set by
        // compareTo rather than by how the map returns its values.
        ArrayList<WarehouseAccount> warehouses = new ArrayList<>(onlineShop.getWarehouses().values());
        Collections.sort(warehouses);
        for (WarehouseAccount warehouse: warehouses) {
            // Warehouses with no basket lines get no card, so validate neither checks nor updates
            // them.
            if (basket.getLinesForWarehouseAccount(warehouse.getAccountCode()).size() > 0) {
                WarehouseCheckoutConfirmLayout subLayout = new WarehouseCheckoutConfirmLayout(context, warehouse, onlineShop);
                addView(subLayout);

                cs.clone(this);
                cs.connect(subLayout.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
                cs.connect(subLayout.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
                cs.connect(subLayout.getId(), ConstraintSet.TOP, bottomSubLayout.getId(), ConstraintSet.BOTTOM, 20);
                cs.applyTo(this);
                bottomSubLayout = subLayout;
            }
        }

        // Runs once after all cards exist, so the warning starts in the right state; the cards'
        // initial spinner callbacks are swallowed by ignoreDateSelected and do not call it.
        setWarning();
    }

    /**
     * Takes the first card's selected date as the reference day and compares every later card
     * against it with Util.isSameDay, stopping at the first mismatch. For example, cards on
     * Monday, Monday and Tuesday set the flag at the third card and show the warning; a single
     * card, or cards all on the same day, hide it.
     */
    private void setWarning() {
        boolean differentDeliverDay = false;

        Calendar deliverDate = null;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof WarehouseCheckoutConfirmLayout) {
                WarehouseCheckoutConfirmLayout layout = (WarehouseCheckoutConfirmLayout) view;
                Spinner deliverDaySpinner = layout.deliverDateSpinner;
                // The spinner holds strings made with MainActivity.DATE_FORMAT, so parsing them
                // with the same format recovers the day.
                String selected = (String) deliverDaySpinner.getSelectedItem();
                try {
                    Date date = MainActivity.DATE_FORMAT.parse(selected);
                    if (deliverDate == null) {
                        deliverDate = Calendar.getInstance();
                        deliverDate.setTime(date);
                    } else {
                        Calendar tmpDeliverDate = Calendar.getInstance();
                        tmpDeliverDate.setTime(date);
                        if (!Util.isSameDay(deliverDate, tmpDeliverDate)) {
                            differentDeliverDay = true;
                            break;
                        }
                    }
                } catch (Exception exp) {
                    // A card whose selection is null or fails to parse is logged and left out of
                    // the comparison instead of ending the check.
                    Log.e("MyOrder", "Exception", exp);
                }
            }
        }

        if (differentDeliverDay) {
            // Visibility is written only when it actually changes.
            if (warningTxtView.getVisibility() != View.VISIBLE) {
                warningTxtView.setVisibility(View.VISIBLE);
            }
        } else {
            if (warningTxtView.getVisibility() != View.GONE) {
                warningTxtView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works in two passes. The first pass stops at the first card whose reference is rejected,
     * leaving focus and an error on that field, so no WarehouseAccount changes unless every card
     * passes. The second pass writes the trimmed reference, the trimmed instruction and the
     * selected day into each card's WarehouseAccount.
     */
    public boolean validate() {
        int count = getChildCount();
        for (int i=0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof WarehouseCheckoutConfirmLayout) {
                WarehouseCheckoutConfirmLayout layout = (WarehouseCheckoutConfirmLayout)view;
                if (!layout.validate()) {
                    return false;
                }
            }
        }

        for (int i=0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof WarehouseCheckoutConfirmLayout) {
                WarehouseCheckoutConfirmLayout layout = (WarehouseCheckoutConfirmLayout) view;
                WarehouseAccount warehouse = layout.warehouseAccount;
                String reference = layout.referenceEditTxt.getText().toString().trim();
                String instruction = layout.instructionEditTxt.getText().toString().trim();
                String selected = (String) layout.deliverDateSpinner.getSelectedItem();
                // Starts at the current moment; if the selected text is null or does not parse,
                // that current time is what gets stored as the deliver day.
                Calendar deliverDate = Calendar.getInstance();
                try {
                    Date date = MainActivity.DATE_FORMAT.parse(selected);
                    deliverDate.setTime(date);
                } catch (Exception exp) {
                    Log.e("MyOrder", "Exception", exp);
                }
                // The account is the same object taken from onlineShop.getWarehouses(), so these
                // writes are seen by later readers of the shop's warehouses.
                warehouse.setDeliverReference(reference);
                warehouse.setDeliverInstruction(instruction);
                warehouse.setCurrentCheckoutDeliverDay(deliverDate);
            }
        }

        return true;
    }

    /**
     * One warehouse's card. It takes its initial reference, its available dates and its current
     * deliver day from the WarehouseAccount, and the outer class reads its fields directly in
     * setWarning and validate.
     */
    private class WarehouseCheckoutConfirmLayout extends ConstraintLayout {

        /**
         * The first onItemSelected delivered to the listener reports the initial selection; this
         * flag swallows that one call, then stays false so that every later selection recomputes
         * the outer warning.
         */
        private boolean ignoreDateSelected = true;
        private MainActivity mainActivity;
        private OnlineShop onlineShop;
        private WarehouseAccount warehouseAccount;
        private TextView warehouseTxtView;
        private TextView referenceTxtView, deliverDateTxtView, instructionTxtView;
        private EditText referenceEditTxt;
        private Spinner deliverDateSpinner;
        private EditText instructionEditTxt;

        public WarehouseCheckoutConfirmLayout(final MainActivity context, final WarehouseAccount warehouse, OnlineShop onlineShop) {
            super(context);
            this.mainActivity = context;
            this.onlineShop = onlineShop;
            this.warehouseAccount = warehouse;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Screen width in pixels, used to size the reference field to a third of it; for
            // example, 1080 px gives 360 px.
            final int width = displayMetrics.widthPixels;

            // Width 0 lets the outer layout's START and END constraints, with 10 px margins, set
            // this card's width.
            ViewGroup.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(layoutParams);
            Helper.setViewId(this);
            // The getDrawable overload that takes a theme exists from Lollipop on; older releases
            // use the single-argument call, and the same split repeats for every background below.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.setBackground(context.getResources().getDrawable(R.drawable.white_textview_bk, null));
            } else {
                this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_textview_bk));
            }

            warehouseTxtView = new TextView(context);
            Helper.setViewId(warehouseTxtView);
            warehouseTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            warehouseTxtView.setTextColor(Color.BLACK);
            warehouseTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            warehouseTxtView.setTypeface(null, Typeface.BOLD);
            warehouseTxtView.setText(warehouse.getWarehouseShortName());
            warehouseTxtView.setGravity(Gravity.CENTER_HORIZONTAL);
            this.addView(warehouseTxtView);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(this);
            cs.connect(warehouseTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 10);
            cs.connect(warehouseTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            cs.connect(warehouseTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            cs.applyTo(this);

            referenceTxtView = new TextView(context);
            Helper.setViewId(referenceTxtView);
            referenceTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            referenceTxtView.setTextColor(Color.BLACK);
            referenceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            referenceTxtView.setText("Reference");
            this.addView(referenceTxtView);
            cs.clone(this);
            // Sits 40 px below the warehouse name; the date and instruction labels repeat this
            // spacing, so the rows stack from the top.
            cs.connect(referenceTxtView.getId(), ConstraintSet.TOP, warehouseTxtView.getId(), ConstraintSet.BOTTOM, 40);
            cs.connect(referenceTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            cs.applyTo(this);

            referenceEditTxt = new EditText(context);
            Helper.setViewId(referenceEditTxt);
            referenceEditTxt.setWidth(width/3);
            referenceEditTxt.setTextColor(Color.BLACK);
            referenceEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                referenceEditTxt.setBackground(context.getResources().getDrawable(R.drawable.edittext_border, null));
            }else{
                referenceEditTxt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edittext_border));
            }
            // Prefills the field with the reference the account already holds, which validate
            // wrote on an earlier confirmation.
            referenceEditTxt.setText(warehouse.getDeliverReference());
            referenceEditTxt.setGravity(Gravity.RIGHT);
            referenceEditTxt.setSingleLine(true);
            this.addView(referenceEditTxt);
            // Focus changes swap the border drawable; see referenceEditTxtFocused.
            referenceEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    referenceEditTxtFocused(hasFocus);
                }
            });
            cs.clone(this);
            cs.connect(referenceEditTxt.getId(), ConstraintSet.START, referenceTxtView.getId(), ConstraintSet.END, 20);
            // Centers the field on the label's vertical center, so the field needs no TOP
            // constraint of its own.
            cs.centerVertically(referenceEditTxt.getId(), referenceTxtView.getId());
            cs.applyTo(this);

            deliverDateTxtView = new TextView(context);
            Helper.setViewId(deliverDateTxtView);
            deliverDateTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            deliverDateTxtView.setTextColor(Color.BLACK);
            deliverDateTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            deliverDateTxtView.setText("Delivered on");
            this.addView(deliverDateTxtView);
            cs.clone(this);
            cs.connect(deliverDateTxtView.getId(), ConstraintSet.TOP, referenceTxtView.getId(), ConstraintSet.BOTTOM, 40);
            cs.connect(deliverDateTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            cs.applyTo(this);

            deliverDateSpinner = new Spinner(context);
            Helper.setViewId(deliverDateSpinner);
            deliverDateSpinner.setPadding(10, 0, 0, 0);
            // Each available date becomes one spinner entry in list order. curSelected ends at the
            // last entry on the same day as the current order's deliver day, or at 0 if none
            // matches; for example, dates Mon, Wed, Fri with a current day of Wed select index 1.
            ArrayList<Calendar> availableDeliverDate = warehouse.getAvailableCheckoutDeliverDates();
            Calendar currentOrderDeliverDay = warehouse.getCurrentOrderDeliverDay();

            ArrayList<String> deliverDates = new ArrayList<String>();
            int curSelected = 0;
            for (int i = 0; i < availableDeliverDate.size(); i++) {
                Calendar deliverDate = availableDeliverDate.get(i);
                String date = MainActivity.DATE_FORMAT.format(deliverDate.getTime());
                Log.e("MyOrder", "Deliver Date "+date);
                deliverDates.add(date);
                if (Util.isSameDay(deliverDate, currentOrderDeliverDay)) {
                    curSelected = i;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner, deliverDates);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deliverDateSpinner.setAdapter(adapter);
            ignoreDateSelected = true;
            deliverDateSpinner.setSelection(curSelected);
            this.addView(deliverDateSpinner);
            cs.clone(this);
            cs.connect(deliverDateSpinner.getId(), ConstraintSet.START, deliverDateTxtView.getId(), ConstraintSet.END, 20);
            cs.centerVertically(deliverDateSpinner.getId(), deliverDateTxtView.getId());
            cs.applyTo(this);

            deliverDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (ignoreDateSelected) {
                        ignoreDateSelected = false;
                    } else {
                        setWarning();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            instructionTxtView = new TextView(context);
            Helper.setViewId(instructionTxtView);
            instructionTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            instructionTxtView.setTextColor(Color.BLACK);
            instructionTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            instructionTxtView.setText("Special deliver instruction");
            this.addView(instructionTxtView);
            cs.clone(this);
            cs.connect(instructionTxtView.getId(), ConstraintSet.TOP, deliverDateTxtView.getId(), ConstraintSet.BOTTOM, 40);
            cs.connect(instructionTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            cs.applyTo(this);

            instructionEditTxt = new EditText(context);
            // Zero width with START and END constraints makes the box span the card between its 10
            // px margins.
            instructionEditTxt.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(instructionEditTxt);
            instructionEditTxt.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            instructionEditTxt.setVerticalScrollBarEnabled(true);
            instructionEditTxt.setMaxLines(3); // Maximum Number of Lines
            // With lines, minimum and maximum all set to 3, the box is fixed at three lines tall
            // and longer text scrolls inside it.
            instructionEditTxt.setLines(3);
            instructionEditTxt.setMinLines(3);
            instructionEditTxt.setTextColor(Color.BLACK);
            instructionEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            instructionEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            instructionEditTxt.setGravity(Gravity.TOP | Gravity.START);
            instructionEditTxt.setSingleLine(false);
            this.addView(instructionEditTxt);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                instructionEditTxt.setBackground(context.getResources().getDrawable(R.drawable.edittext_border, null));
            }else{
                instructionEditTxt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edittext_border));
            }
            cs.clone(this);
            cs.connect(instructionEditTxt.getId(), ConstraintSet.TOP, instructionTxtView.getId(), ConstraintSet.BOTTOM, 20);
            cs.connect(instructionEditTxt.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            cs.connect(instructionEditTxt.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            // Tying the box's BOTTOM to the card's bottom gives the WRAP_CONTENT card its height
            // below the last row.
            cs.connect(instructionEditTxt.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 20);
            cs.applyTo(this);
            instructionEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    instructionEditTxtFocused(hasFocus);
                }
            });
        }

        /**
         * On gaining focus, shows the focused border and puts the cursor after any existing text;
         * on losing focus, restores the normal border.
         */
        private void referenceEditTxtFocused(boolean hasFocus) {
            if(hasFocus == true){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    referenceEditTxt.setBackground(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border, null));
                }else{
                    referenceEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
                }
                referenceEditTxt.setSelection(referenceEditTxt.getText().length());
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    referenceEditTxt.setBackground(mainActivity.getResources().getDrawable(R.drawable.edittext_border, null));
                }else{
                    referenceEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
                }
            }
        }

        /**
         * Same behaviour as referenceEditTxtFocused, applied to the instruction box.
         */
        private void instructionEditTxtFocused(boolean hasFocus) {
            if(hasFocus == true){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    instructionEditTxt.setBackground(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border, null));
                }else{
                    instructionEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
                }
                instructionEditTxt.setSelection(instructionEditTxt.getText().length());
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    instructionEditTxt.setBackground(mainActivity.getResources().getDrawable(R.drawable.edittext_border, null));
                }else{
                    instructionEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
                }
            }
        }

        /**
         * Accepts a trimmed reference of 1 to Checkout.MAX_REFERENCE_LENGTH characters. For an
         * empty or whitespace-only entry it focuses the field, clears the leftover spaces and
         * shows an error. For an entry that is too long it focuses the field and selects all the
         * text, so typing replaces it. The instruction and the date are not checked here.
         */
        protected boolean validate() {
            boolean validated = false;
            String reference = referenceEditTxt.getText().toString().trim();
            if (reference.length() == 0) {
                referenceEditTxt.requestFocus();
                referenceEditTxt.setText("");
                referenceEditTxt.setError("Reference can't be empty");
            } else if (reference.length() > Checkout.MAX_REFERENCE_LENGTH) {
                referenceEditTxt.requestFocus();
                referenceEditTxt.selectAll();
                referenceEditTxt.setError("Maximum length of reference is 15");
            } else {
                validated = true;
            }
            return validated;
        }
    }
}
