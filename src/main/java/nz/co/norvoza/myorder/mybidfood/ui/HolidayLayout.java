/*
 * Builds one card for an observed holiday. It shows a bold title with the name and observed date
 * or dates, followed by a caption and a HolidayDeliverLayout for each of the shop's warehouses,
 * sorted. For anniversary-type holidays a picker icon opens a single-choice dialog. Confirming a
 * different name there saves the choice for all warehouses and moves the observed flag from this
 * holiday to the matching one in the shared list. It then asks a parent HolidayListLayout to
 * rebuild, and since the rebuild adds cards only for observed holidays, this card is replaced.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class HolidayLayout extends LinearLayout {
    PublicHoliday holiday;
    ArrayList<PublicHoliday> holidays;
    MainActivity mainActivity;
    OnlineShop onlineShop;
    /**
     * Kept so the list-item listener can enable the OK button. It is null until the dialog is
     * first shown.
     */
    AlertDialog anniversaryHolidayDlg = null;
    /**
     * The pending selection. For anniversaries it starts as the holiday's own name, so pressing OK
     * without a change does nothing.
     */
    private String newAnniversaryHolidayName = "";

    private TextView nameTxtView;

    public HolidayLayout(MainActivity mainActivity, PublicHoliday holiday,
                         ArrayList<PublicHoliday> holidays, OnlineShop onlineShop) {
        super(mainActivity);

        this.holiday = holiday;
        this.holidays = holidays;
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 10, 5, 20);
        setLayoutParams(lp);
        // getDrawable on the context needs API 21, so older versions go through the resources.
        if (Build.VERSION.SDK_INT >= 21) {
            this.setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
        } else {
            this.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));
        }
        Helper.setViewId(this);

        ConstraintLayout nameLayout = new ConstraintLayout(mainActivity);
        nameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Helper.setViewId(nameLayout);
        addView(nameLayout);


        nameTxtView = new TextView(mainActivity);
        // Title reads "Name (date)" or "Name (date or date)" when a second observed date exists,
        // formatted with MainActivity.DATE_FORMAT.
        String txt = holiday.getName().getName();
        txt += " (" + MainActivity.DATE_FORMAT.format(holiday.getObservedDate().getTime());
        if (holiday.getSecondObservedDate() != null) {
            txt += " or " + MainActivity.DATE_FORMAT.format(holiday.getSecondObservedDate().getTime());
        }
        txt += ")";
        nameTxtView.setText(txt);

        nameTxtView.setTextColor(Color.BLACK);
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTxtView.setTypeface(null, Typeface.BOLD);
        Helper.setViewId(nameTxtView);
        nameTxtView.setPadding(0, 10, 0, 20);
        nameLayout.addView(nameTxtView);


        // Pins the title to the top-start corner of its row.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(nameLayout);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.START, nameLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.TOP, nameLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.applyTo(nameLayout);

        // Only anniversary holidays get the picker icon.
        if (holiday.getType().equals(PublicHoliday.Type.ANNIVERSARY)) {
            newAnniversaryHolidayName = holiday.getName().getName();
            ImageView imgView = new ImageView(mainActivity);
            Helper.setViewId(imgView);
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgView.setBackgroundColor(Color.TRANSPARENT);
            imgView.setPadding(0, 0, 0, 0);
            imgView.setImageResource(R.drawable.list_select_24dp);
            nameLayout.addView(imgView);
            constraintSet.clone(nameLayout);
            // The icon sits 10 to the right of the title and is centred vertically on it.
            constraintSet.connect(imgView.getId(), ConstraintSet.START, nameTxtView.getId(), ConstraintSet.END, 10);
            constraintSet.centerVertically(imgView.getId(), nameTxtView.getId());
            constraintSet.applyTo(nameLayout);

            imgView.setClickable(true);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    anniversaryEditImgViewClicked();
                }
            });
        }

        // Copied into a list so it can be sorted by WarehouseAccount's natural order. An empty map
        // leaves only the title row.
        ArrayList<WarehouseAccount> warehouses = new ArrayList<WarehouseAccount>(onlineShop.getWarehouses().values());
        Collections.sort(warehouses);
        for(WarehouseAccount warehouse : warehouses) {
            TextView txtView = new TextView(mainActivity);

            txtView.setTextColor(Color.BLACK);
            String deliverTxt = "Deliveries [" + warehouse.getWarehouseShortName() + "] on " + holiday.getName().getName();
            txtView.setText(deliverTxt);
            Helper.setViewId(txtView);
            txtView.setPadding(0, 10, 0, 10);
            addView(txtView);
            HolidayDeliverLayout deliverLayout = new HolidayDeliverLayout(mainActivity, holiday, holidays, warehouse, onlineShop);
            addView(deliverLayout);
        }
    }

    private void anniversaryEditImgViewClicked() {
        // Finds the current name case-insensitively. If it is not in the list, index stays -1, no
        // item is preselected and OK starts disabled.
        final String names[] = PublicHoliday.getAnniversaryHolidayNames();
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.equalsIgnoreCase(holiday.getName().getName())) {
                index = i;
                break;
            }
        }
        AlertDialog.Builder anniversaryHolidayDlgBuilder = new AlertDialog.Builder(mainActivity);
        anniversaryHolidayDlgBuilder.setTitle("Please Select The Anniversary Holiday Observed");
        anniversaryHolidayDlgBuilder.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Picking any item records it as pending and enables OK. The dialog field is
                // already set by then, because show() returns before the user can tap.
                newAnniversaryHolidayName = names[i];
                Log.e("MyOrder", newAnniversaryHolidayName);

                if (anniversaryHolidayDlg != null) {
                    anniversaryHolidayDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Applies the pending name; cancel() then dismisses the dialog.
                setNewAnniversaryHoliday();
                dialog.cancel();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The buttons exist only once the dialog is shown, so getButton is called after show().
        anniversaryHolidayDlg = anniversaryHolidayDlgBuilder.show();

        if (index == -1) {
            anniversaryHolidayDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            anniversaryHolidayDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }


    private void setNewAnniversaryHoliday() {
        // Case-insensitive comparison, so choosing the current name again is a no-op.
        if (!holiday.getName().getName().equalsIgnoreCase(newAnniversaryHolidayName)) {
            // Finds the listed holiday with the chosen name. If none matches, nothing is saved and
            // no flags change, yet the parent below is still rebuilt.
            for (PublicHoliday aHoliday : holidays) {
                if (aHoliday.getName().getName().equalsIgnoreCase(newAnniversaryHolidayName)) {
                    try {
                        DatabaseManager dbManager = new DatabaseManager(mainActivity);
                        // Saves the choice for every warehouse of the shop. A database failure is
                        // only logged, and the flags below are still flipped.
                        dbManager.setAnniversaryHolidayObserved(PublicHoliday.HolidayName.setName(newAnniversaryHolidayName),
                                new ArrayList<WarehouseAccount>(onlineShop.getWarehouses().values()), onlineShop.getUserInfo());
                        dbManager.close();
                    } catch (Exception exp) {
                        Log.e("MyOrder", "Exception ", exp);
                    }
                    // These objects belong to the list the parent HolidayListLayout iterates, so
                    // its rebuild sees the new flags.
                    holiday.setObserved(false);
                    aHoliday.setObserved(true);
                    break;
                }
            }

            // Only a HolidayListLayout parent is rebuilt. Any other parent leaves the card on
            // screen with the old name.
            ViewParent parent = getParent();
            if (parent != null) {
                if (parent instanceof HolidayListLayout) {
                    HolidayListLayout listLayout = (HolidayListLayout)parent;
                    listLayout.update();
                }
            }
        }
     }
}
