/*
 * Builds a two-row, seven-column table for one holiday and one warehouse. The top row shows dates
 * from two days before the holiday's observed date to four days after; any day that is an observed
 * holiday in the list is shown in red. The bottom row shows a checked or unchecked image for
 * whether delivery happens that day. Tapping an image flips it and records an override in the
 * database. On the warehouse's usual delivery weekdays the override is a no-deliver date; on other
 * weekdays it is an extra-deliver date. isDeliverDate reads the same records back, so a redrawn
 * cell matches what was saved.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * This will have 7 columns indicating the days around the particular public holiday.  The first
 * column will be 2 days before the holiday and second day will be 1 day before and the third will
 * be the holiday.
 */
public class HolidayDeliverLayout extends ConstraintLayout {

    /**
     * Its observed date anchors the seven columns of both grids.
     */
    PublicHoliday holiday;
    /**
     * Used only by the date row to colour any observed holiday that falls inside the seven-day
     * window, not just this one.
     */
    ArrayList<PublicHoliday> holidays;
    MainActivity mainActivity;
    OnlineShop onlineShop;
    WarehouseAccount warehouse;

    private GridView datesGridView;
    private GridView deliverGridView;

    public HolidayDeliverLayout(MainActivity mainActivity, PublicHoliday holiday,
                                ArrayList<PublicHoliday> holidays, WarehouseAccount warehouse, OnlineShop onlineShop) {
        super(mainActivity);

        this.holiday = holiday;
        this.holidays = holidays;
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        this.warehouse = warehouse;

        // The bottom margin of 20 separates stacked tables when several are added to the same
        // parent.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 20);
        setLayoutParams(lp);
        // The constraint connections below use getId() of this view and of each grid, so ids are
        // set through Helper.setViewId before any ConstraintSet is built.
        Helper.setViewId(this);

        // The white cells sit on this black background, so the 1-pixel horizontal spacing and the
        // 1-pixel constraint margins show through as table lines.
        setBackgroundColor(Color.BLACK);

        datesGridView = new GridView(mainActivity);
        // Seven columns match the seven items each adapter reports, so each grid is exactly one
        // row.
        datesGridView.setNumColumns(7);
        datesGridView.setVerticalSpacing(0);
        datesGridView.setHorizontalSpacing(1);

        AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        datesGridView.setLayoutParams(alp);
        datesGridView.setColumnWidth(AbsListView.LayoutParams.MATCH_PARENT);
        datesGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        Helper.setViewId(datesGridView);
        addView(datesGridView);
        datesGridView.setAdapter(new DateGridViewAdapter(mainActivity, holiday, holidays, warehouse, onlineShop));
        // Cloned and applied only after addView, so the grid is already a child when applyTo runs.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(datesGridView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 1);
        constraintSet.connect(datesGridView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 1);
        constraintSet.connect(datesGridView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 1);
        constraintSet.applyTo(this);

        deliverGridView = new GridView(mainActivity);
        deliverGridView.setNumColumns(7);
        deliverGridView.setVerticalSpacing(0);
        deliverGridView.setHorizontalSpacing(1);

        alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        deliverGridView.setLayoutParams(alp);
        deliverGridView.setColumnWidth(AbsListView.LayoutParams.MATCH_PARENT);
        deliverGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        Helper.setViewId(deliverGridView);
        addView(deliverGridView);
        deliverGridView.setAdapter(new DeliverGridViewAdapter(mainActivity, holiday, warehouse, onlineShop));
        // Re-cloned after adding the second grid so the set holds both children. Tying its top to
        // the first grid's bottom and its bottom to the parent lets the wrap-content height cover
        // both rows.
        constraintSet.clone(this);
        constraintSet.connect(deliverGridView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 1);
        constraintSet.connect(deliverGridView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 1);
        constraintSet.connect(deliverGridView.getId(), ConstraintSet.TOP, datesGridView.getId(), ConstraintSet.BOTTOM, 1);
        constraintSet.connect(deliverGridView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 1);
        constraintSet.applyTo(this);
    }

    /**
     * Dates grid view adapter is showng the dates along the top row of the table
     */
    private class DateGridViewAdapter extends BaseAdapter {
        /**
         * Column i shows the observed date plus (i - 2) days: i = 0 is two days before, i = 2 is
         * the holiday itself and i = 6 is four days after.
         */
        private static final int START_FROM_DAY = -2;
        private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM");
        private final SimpleDateFormat WEEK_DAY_FORMAT = new SimpleDateFormat("EEE");

        PublicHoliday holiday;

        ArrayList<PublicHoliday> holidays;

        MainActivity mainActivity;

        OnlineShop onlineShop;

        WarehouseAccount warehouse;

        private DateGridViewAdapter(MainActivity mainActivity, PublicHoliday holiday,
                                    ArrayList<PublicHoliday> holidays, WarehouseAccount warehouse, OnlineShop onlineShop) {
            this.holiday = holiday;
            this.holidays = holidays;
            this.mainActivity = mainActivity;
            this.onlineShop = onlineShop;
            this.warehouse = warehouse;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call builds a fresh TextView rather than reusing the convertView argument.
            int day = i + START_FROM_DAY;
            TextView txtView = new TextView(mainActivity);
            txtView.setSingleLine(false);
            Helper.setViewId(txtView);
            txtView.setBackgroundColor(Color.WHITE);
            txtView.setGravity(Gravity.CENTER);

            // Cloned so that adding days does not move the holiday's own observed date, which
            // other views read. Calendar.add carries across month and year ends.
            final Calendar date = (Calendar) holiday.getObservedDate().clone();
            date.add(Calendar.DAY_OF_YEAR, day);

            boolean isHoliday = false;
            // Only observed holidays count, and the scan stops at the first match.
            for (PublicHoliday aHoliday : holidays) {
                if (aHoliday.isObserved()) {
                    if (aHoliday.isSameDay(date)) {
                        isHoliday = true;
                        break;
                    }
                }
            }
            if (isHoliday) {
                txtView.setTextColor(Color.RED);
            } else {
                txtView.setTextColor(Color.BLACK);
            }

            // Two lines, the day/month and then the short weekday name. setSingleLine(false) above
            // lets the newline show.
            String str = DATE_FORMAT.format(date.getTime()) + "\n" + WEEK_DAY_FORMAT.format(date.getTime());
            txtView.setText(str);
            return txtView;
        }
    }

    /**
     * Deliver grid view adapter is show a check box for if the person wants to deliver on that
     * date of the particular holiday.
     */
    private class DeliverGridViewAdapter extends BaseAdapter {
        /**
         * Must stay equal to the date row's offset so checkbox column i sits under date column i.
         */
        private static final int START_FROM_DAY = -2;
        /**
         * Overwritten on every getView call. The click handler works on the clicked view passed to
         * it, not on this field.
         */
        private ImageView imgView;

        PublicHoliday holiday;

        MainActivity mainActivity;

        OnlineShop onlineShop;

        WarehouseAccount warehouse;

        private DeliverGridViewAdapter(MainActivity mainActivity, PublicHoliday holiday,
                                       WarehouseAccount warehouse, OnlineShop onlineShop) {
            this.holiday = holiday;
            this.mainActivity = mainActivity;
            this.onlineShop = onlineShop;
            this.warehouse = warehouse;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int day = i + START_FROM_DAY;

            // Final so that each cell's click listener captures its own date.
            final Calendar date = (Calendar) holiday.getObservedDate().clone();
            date.add(Calendar.DAY_OF_YEAR, day);

            imgView = new ImageView(mainActivity);
            imgView.setBackgroundColor(Color.WHITE);

            // The initial image comes from the stored state rather than from any view state.
            if (isDeliverDate(date)) {
                imgView.setImageResource(R.drawable.checkbox_checked_24dp);
            } else {
                imgView.setImageResource(R.drawable.checkbox_unchecked_24dp);
            }
            Helper.setViewId(imgView);
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


            imgView.setClickable(true);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deliverCheckboxClicked(view, date);
                }
            });

            return imgView;
        }

        /**
         * Called when the user clicks on the deliver checkbox
         * @param view
         * @param date
         */
        private void deliverCheckboxClicked(View view, final Calendar date) {
            // Works out the weekday and then decides the direction of the change from the stored
            // state, not from the image shown.
            if (view != null && view instanceof ImageView) {
                ArrayList<Integer> deliverDaysOfWeek = warehouse.getDeliverDaysOfWeek();
                // Converts Calendar's Sunday = 1 … Saturday = 7 to Monday = 1 … Sunday = 7. For
                // example, Sunday 1 becomes 7 and Wednesday 4 becomes 3.
                int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == 1) {
                    dayOfWeek = 7;
                } else {
                    dayOfWeek--;
                }
                // One manager is opened per click and closed once the branch below is done.
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                ImageView imageView = (ImageView) view;
                // Four cases: on a usual delivery weekday, unchecking adds a no-deliver record and
                // checking deletes it. On any other weekday, checking adds an extra-deliver record
                // and unchecking deletes it. A record therefore exists only where the day differs
                // from the weekday default.
                if (isDeliverDate(date)) {
                    //
                    // We are changing from a deliver to no deliver
                    //
                    imageView.setImageResource(R.drawable.checkbox_unchecked_24dp);
                    if (deliverDaysOfWeek.contains(new Integer(dayOfWeek))) {
                        //
                        // The dayOfWeek that deliver on, so we want to make a record so we know not
                        // to deliver on this holiday for this warehouse for this user.
                        //
                        try {
                            dbManager.addHolidayNoDeliverDate(holiday, date, warehouse, onlineShop.getUserInfo());
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Exception ", exp);
                        }
                    } else {
                        //
                        // Going to no deliver from an extra day to deliver date that we wanted to delivered.
                        // thus we need to remove the extra deliver date
                        //
                        try {
                            dbManager.deleteHolidayExtraDeliverDate(holiday, date, warehouse, onlineShop.getUserInfo());
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Exception ", exp);
                        }
                    }
                } else {
                    //
                    // We are changing from no deliver to a deliver
                    //
                    imageView.setImageResource(R.drawable.checkbox_checked_24dp);
                    if (deliverDaysOfWeek.contains(new Integer(dayOfWeek))) {
                        //
                        // The dayOfWeek that deliver on, so we need to remove this holiday day from
                        // our no deliver.
                        //
                        try {
                            dbManager.deleteHolidayNoDeliverDate(holiday, date, warehouse, onlineShop.getUserInfo());
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Exception ", exp);
                        }
                    } else {
                        //
                        // Not a deliver dayOfWeek so we need to add an extra deliver date.
                        //
                        try {
                            dbManager.addHolidayExtraDeliverDate(holiday, date, warehouse, onlineShop.getUserInfo());
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Exception ", exp);
                        }
                    }
                }
                // Reached whether or not the database call above threw, since each call catches
                // its own exception.
                dbManager.close();
            }
        }

        /**
         * Checks if the date is a deliver date.  On a normal deliver day this is true unless we
         * have set to not deliver.  On a non-deliver day this is false unelss we have set that
         * we want to deliver.
         * @param date
         * @return
         */
        private boolean isDeliverDate(Calendar date) {
            // Starts true, so a failure before any branch (e.g. reading the weekday list) reports
            // a delivery day. A failure inside isHolidayNoDeliverDate leaves true, and one inside
            // isHolidayExtraDeliverDate leaves false.
            boolean isDeliverDate = true;
            try {
                int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == 1) {
                    dayOfWeek = 7;
                } else {
                    dayOfWeek--;
                }
                ArrayList<Integer> daysOfWeek = warehouse.getDeliverDaysOfWeek();
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                // Weekday membership decides which override, no-deliver or extra-deliver, is
                // consulted.
                if (daysOfWeek.contains(new Integer(dayOfWeek))) {
                    isDeliverDate = true;
                    if (dbManager.isHolidayNoDeliverDate(date, warehouse, onlineShop.getUserInfo())) {
                        isDeliverDate = false;
                    }
                } else {
                    isDeliverDate = false;
                    if (dbManager.isHolidayExtraDeliverDate(date, warehouse, onlineShop.getUserInfo())) {
                        isDeliverDate = true;
                    }
                }
                dbManager.close();
            } catch (Exception exp1) {
                // keep the value determined so far
            }
            return isDeliverDate;
        }
    }


}
