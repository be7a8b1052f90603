/*
 * Draws a weekly delivery grid for one warehouse on a black ConstraintLayout. Two seven-column
 * GridViews are stacked: a header row of weekday names, and below it a row of checkbox images. The
 * 1-pixel horizontal spacing and 1-pixel constraint margins let the black background show through
 * as grid lines between the white cells. A checkbox is checked when its day number, counted from
 * Monday as 1, is in the warehouse's delivery-day list. Tapping a checkbox flips its image, adds
 * or removes that day number, and saves through DatabaseManager.updateDeliverDays with the shop's
 * user info.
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

import java.util.ArrayList;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class WarehouseSettingDeliverDaysLayout extends ConstraintLayout {


    MainActivity mainActivity;
    OnlineShop onlineShop;
    WarehouseAccount warehouse;
    GridView headerGridView;
    GridView deliverGridView;

    public WarehouseSettingDeliverDaysLayout(MainActivity mainActivity, WarehouseAccount warehouse, OnlineShop onlineShop) {

        super(mainActivity);

        this.mainActivity = mainActivity;
        this.warehouse = warehouse;
        this.onlineShop = onlineShop;

        // The grid spans the parent's width and is only as tall as its two rows need.
        ConstraintLayout.LayoutParams parameters = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(parameters);

        // Ids are set before any ConstraintSet.connect call, because connect refers to views by
        // id.
        Helper.setViewId(this);
        this.setBackgroundColor(Color.BLACK);

        this.headerGridView = new GridView(mainActivity);
        this.headerGridView.setNumColumns(7);
        this.headerGridView.setVerticalSpacing(0);
        this.headerGridView.setHorizontalSpacing(1);
        this.headerGridView.setLayoutParams(new AbsListView.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        this.headerGridView.setColumnWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
        // With STRETCH_COLUMN_WIDTH, the seven columns stretch to fill the grid's width.
        this.headerGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        Helper.setViewId(this.headerGridView);
        this.addView(this.headerGridView);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        // These margins are raw pixels rather than dp, which gives a one-pixel black edge around
        // the header.
        constraintSet.connect(this.headerGridView.getId(),ConstraintSet.START,this.getId(),ConstraintSet.START,1);
        constraintSet.connect(this.headerGridView.getId(),ConstraintSet.END,this.getId(),ConstraintSet.END,1);
        constraintSet.connect(this.headerGridView.getId(),ConstraintSet.TOP,this.getId(),ConstraintSet.TOP,1);
        constraintSet.applyTo(this);
        this.headerGridView.setScrollContainer(false);

        HeaderGridViewAdapter headerGridViewAdapter = new HeaderGridViewAdapter(mainActivity, warehouse);
        this.headerGridView.setAdapter(headerGridViewAdapter);

        this.deliverGridView = new GridView(mainActivity);
        this.deliverGridView.setNumColumns(7);
        this.deliverGridView.setVerticalSpacing(0);
        this.deliverGridView.setHorizontalSpacing(1);
        this.deliverGridView.setLayoutParams(new AbsListView.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        this.deliverGridView.setColumnWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
        this.deliverGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        Helper.setViewId(this.deliverGridView);
        this.addView(this.deliverGridView);

        // The same set is cloned again after addView, so that it picks up the new grid and keeps
        // the header's constraints when applied.
        constraintSet.clone(this);
        constraintSet.connect(this.deliverGridView.getId(), ConstraintSet.START,this.getId(),ConstraintSet.START,1);
        constraintSet.connect(this.deliverGridView.getId(), ConstraintSet.END,this.getId(),ConstraintSet.END,1);
        // The checkbox row is anchored below the header and to the layout's bottom, so the
        // wrap-content height covers both rows.
        constraintSet.connect(this.deliverGridView.getId(), ConstraintSet.TOP,this.headerGridView.getId(),ConstraintSet.BOTTOM,1);
        constraintSet.connect(this.deliverGridView.getId(), ConstraintSet.BOTTOM,this.getId(),ConstraintSet.BOTTOM,1);
        constraintSet.applyTo(this);
        this.deliverGridView.setScrollContainer(false);
        DeliverGridViewAdapter deliverGridViewAdapter = new DeliverGridViewAdapter(mainActivity, warehouse, onlineShop);
        this.deliverGridView.setAdapter(deliverGridViewAdapter);

    }

    /**
     * The header adapter has seven fixed labels; getItem and getItemId return placeholders.
     * getView ignores the recycled view and builds a new TextView each time, keeping the latest
     * one for each column in txtViews.
     */
    private class HeaderGridViewAdapter extends BaseAdapter {

        TextView[] txtViews = new TextView[7];
        /**
         * Monday-first order matches the day numbering in the checkbox row, so column i in both
         * rows is day i+1.
         */
        private final String[] WEEK_DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        MainActivity mainActivity;
        WarehouseAccount warehouse;

        private HeaderGridViewAdapter(MainActivity mainActivity, WarehouseAccount warehouse) {
            this.mainActivity = mainActivity;
            this.warehouse = warehouse;
        }

        @Override
        public int getCount() {
            return WEEK_DAYS.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public View getView(final int index, View view, ViewGroup viewGroup) {

            this.txtViews[index] = new TextView(mainActivity);

            Helper.setViewId(this.txtViews[index]);
            this.txtViews[index].setTextColor(Color.BLACK);
            this.txtViews[index].setGravity(Gravity.CENTER_HORIZONTAL);
            this.txtViews[index].setText(WEEK_DAYS[index]);
            this.txtViews[index].setBackgroundColor(Color.WHITE);
            return this.txtViews[index];
        }
    }

    /**
     * The checked state is read from deliverDays, captured in the constructor, while a click edits
     * the list the warehouse returns at click time. The imgView field only holds the most recently
     * built cell.
     */
    private class DeliverGridViewAdapter extends BaseAdapter {

        MainActivity mainActivity;
        OnlineShop onlineShop;
        WarehouseAccount warehouse;
        private ArrayList<Integer> deliverDays;
        private ImageView imgView;

        private DeliverGridViewAdapter(MainActivity mainActivity, WarehouseAccount warehouse, OnlineShop onlineShop) {
            this.mainActivity = mainActivity;
            this.warehouse = warehouse;
            this.onlineShop = onlineShop;
            this.deliverDays = warehouse.getDeliverDaysOfWeek();
        }

        @Override
        public int getCount() {
            // Always seven cells, one per weekday, whatever the delivery list holds.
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

        public View getView(final int index, View view, ViewGroup viewGroup) {

            this.imgView = new ImageView(this.mainActivity);
            this.imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.imgView.setBackgroundColor(Color.WHITE);
            this.imgView.setPadding(0,0,0,0);
            Helper.setViewId(this.imgView);
            // Days of week are stored 1-based, starting with Monday
            Integer day = new Integer(index + 1);
            if(this.deliverDays.contains(day))
                this.imgView.setImageResource(R.drawable.checkbox_checked_24dp);
            else
                this.imgView.setImageResource(R.drawable.checkbox_unchecked_24dp);

            this.imgView.setClickable(true);
            this.imgView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // index is final so that each cell's listener keeps its own column.
                    deliverDayCheckBoxClicked(index, view);
                }
            });
            return this.imgView;
        }

        /**
         * The direction of the toggle comes from deliverDays. The image is changed before the list
         * is edited and saved, so if the edit or the save throws, the exception is only logged
         * with tag MyOrder and the image keeps its new state.
         */
        private void deliverDayCheckBoxClicked(int index, View view) {

            if(view != null && view instanceof ImageView) {
                // A DatabaseManager is opened for every click and closed at the end. Both branches
                // catch their exceptions, so close is still reached.
                DatabaseManager dbManager = new DatabaseManager(mainActivity);

                ImageView imgView = (ImageView)view;
                int day = index + 1;

                if(this.deliverDays.contains(new Integer((day)))) { // toggle to unchecked
                    imgView.setImageResource(R.drawable.checkbox_unchecked_24dp);
                    try {
                        // remove is given an Integer, so it removes the value and not a position:
                        // for day 3 it removes the entry 3, not the fourth element.
                        this.warehouse.getDeliverDaysOfWeek().remove(new Integer(day));
                        dbManager.updateDeliverDays(this.warehouse, onlineShop.getUserInfo());
                    } catch(Exception exp) {
                        Log.e("MyOrder", "Exception ", exp);
                    }
                } else {  // toggle to checked
                    imgView.setImageResource(R.drawable.checkbox_checked_24dp);
                    try {
                        // add appends the day at the end of the list, so the list is not kept in
                        // weekday order; here only contains is used to read it.
                        this.warehouse.getDeliverDaysOfWeek().add(new Integer(day));
                        dbManager.updateDeliverDays(this.warehouse, onlineShop.getUserInfo());
                    } catch(Exception exp) {
                        Log.e("MyOrder", "Exception ", exp);
                    }
                }

                dbManager.close();
            }
        }
    }
}
