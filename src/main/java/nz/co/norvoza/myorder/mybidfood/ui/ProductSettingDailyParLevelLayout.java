/*
 * Edits one product's par level for each weekday using two seven-column grids stacked in a black
 * panel: weekday names from DayOfWeekAdapter above a row of number boxes from
 * DailyParLevelAdapter. The boxes are filled from the product's order targets for days 1 (Mon) to
 * 7 (Sun). Each adapter makes a new view on every getView call and stores it in an array by
 * position, and initFocus and getParLevelEditTxt reach the cells through those arrays. The arrays
 * stay empty until the grids have created their cells.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Product;

public class ProductSettingDailyParLevelLayout extends ConstraintLayout{
    MainActivity mainActivity;
    OnlineShop onlineShop;
    ProductSettingLayout parent;
    /**
     * Read once from the parent at construction, and the par-level grid shows this product's order
     * targets.
     */
    Product product;

    GridView dayOfWeekGridView;
    GridView parLevelGridView;

    public ProductSettingDailyParLevelLayout(MainActivity mainActivity, ProductSettingLayout parent, OnlineShop onlineShop){
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.parent = parent;
        this.product = parent.getProduct();
        this.onlineShop = onlineShop;

        ConstraintLayout.LayoutParams constraintLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(constraintLP);
        Helper.setViewId(this);

        // The black shows through the 2 px column spacing and the margins between the white cells,
        // which draws the grid lines.
        setBackgroundColor(Color.BLACK);

        dayOfWeekGridView = new GridView(mainActivity);
        // Constraints are keyed by view id, so each child needs an id before connect is called.
        Helper.setViewId(dayOfWeekGridView);
        dayOfWeekGridView.setNumColumns(7);
        dayOfWeekGridView.setHorizontalSpacing(2);
        dayOfWeekGridView.setScrollContainer(false);
        dayOfWeekGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        dayOfWeekGridView.setColumnWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
        ConstraintLayout.LayoutParams dayOfWeekGridViewLP = new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dayOfWeekGridView.setLayoutParams(dayOfWeekGridViewLP);
        dayOfWeekGridView.setAdapter(new DayOfWeekAdapter(mainActivity));
        addView(dayOfWeekGridView);

        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the constraints of the children added so far, so it has to follow addView.
        constraintSet.clone(this);
        // The header is pinned to the top, with 2 px margins at the top and start and 1 px at the
        // end.
        constraintSet.connect(dayOfWeekGridView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 2);
        constraintSet.connect(dayOfWeekGridView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 2);
        constraintSet.connect(dayOfWeekGridView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 1);
        constraintSet.applyTo(this);

        parLevelGridView = new GridView(mainActivity);
        Helper.setViewId(parLevelGridView);
        parLevelGridView.setNumColumns(7);
        parLevelGridView.setHorizontalSpacing(2);
        parLevelGridView.setScrollContainer(false);
        parLevelGridView.setColumnWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
        parLevelGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        ConstraintLayout.LayoutParams parLevelGridViewLP = new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parLevelGridView.setLayoutParams(parLevelGridViewLP);
        parLevelGridView.setAdapter(new DailyParLevelAdapter(mainActivity, product));
        addView(parLevelGridView);

        // Cloned again after the second grid is added, so applyTo keeps the header's constraints
        // and adds these ones.
        constraintSet.clone(this);
        // The number row sits under the header, and its bottom is tied to the panel's bottom so
        // the wrap-content panel encloses both grids.
        constraintSet.connect(parLevelGridView.getId(), ConstraintSet.TOP, dayOfWeekGridView.getId(), ConstraintSet.BOTTOM, 2);
        constraintSet.connect(parLevelGridView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 2);
        constraintSet.connect(parLevelGridView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 1);
        constraintSet.connect(parLevelGridView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 2);
        constraintSet.applyTo(this);
    }

    /**
     * Turns Monday's header red and puts focus in Tuesday's box. It reads the adapters' cell
     * arrays, so it needs both grids to have created their cells first; the log lines only report
     * what they found.
     */
    protected void initFocus(){
        View childDayOfWeekTxtView = dayOfWeekGridView.getChildAt(0);
        if(childDayOfWeekTxtView != null && childDayOfWeekTxtView instanceof TextView){
            Log.e("MyOrder", ((TextView)childDayOfWeekTxtView).getText().toString());
        }

        Log.e("MyOrder", "Init focus" + product.getAbbr());
        ListAdapter dayOfWeekAdapter = dayOfWeekGridView.getAdapter();
        if(dayOfWeekAdapter != null && dayOfWeekAdapter instanceof DayOfWeekAdapter){
            Log.e("MyOrder", "DayOfWeekAdapter");
            ((DayOfWeekAdapter)dayOfWeekAdapter).dayOfWeekTxtViewFocused(1);
        }
        ListAdapter dailyParLevelAdapter = parLevelGridView.getAdapter();
        if(dailyParLevelAdapter != null && dailyParLevelAdapter instanceof DailyParLevelAdapter){
            Log.e("MyOrder", "DailyParLevelAdapter");
            ((DailyParLevelAdapter)dailyParLevelAdapter).getParLevelEditTxt(2).requestFocus();
        }
    }

    private class DayOfWeekAdapter extends BaseAdapter{
        private MainActivity mainActivity;
        /**
         * Position 0 is Monday, which matches day number 1 in dayOfWeekTxtViewFocused and in the
         * order targets.
         */
        private final String[] DAY_OF_WEEK = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        private TextView dayOfWeekTxtViews[] = new TextView[7];

        private DayOfWeekAdapter(MainActivity mainActivity){
            this.mainActivity = mainActivity;
        }

        @Override
        public int getCount(){
            // Always seven cells, one per weekday; getItem and getItemId carry no data.
            return 7;
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // convertView is ignored and a new TextView is made each time, so the array holds the
            // cell most recently given to the grid.
            dayOfWeekTxtViews[position] = new TextView(mainActivity);
            dayOfWeekTxtViews[position].setGravity(Gravity.CENTER_HORIZONTAL);
            Helper.setViewId(dayOfWeekTxtViews[position]);
            dayOfWeekTxtViews[position].setTextColor(Color.BLACK);
            dayOfWeekTxtViews[position].setBackgroundColor(Color.WHITE);
            dayOfWeekTxtViews[position].setText(DAY_OF_WEEK[position]);
            return dayOfWeekTxtViews[position];
        }

        /**
         * The day is 1-based (1 = Mon), and values outside 1..7 do nothing. Only the text turns
         * red, and nothing here turns it back.
         */
        private void dayOfWeekTxtViewFocused(int day){
            if(day >= 1 && day <= 7) {
                dayOfWeekTxtViews[day - 1].setTextColor(Color.RED);
                Log.e("MyOrder", "Set Focused " + dayOfWeekTxtViews[day - 1].getText().toString());
            }
        }
    }

    private class DailyParLevelAdapter extends BaseAdapter{
        private MainActivity mainActivity;
        private Product product;

        /**
         * Filled by getView, where entry i is the box for day i+1.
         */
        private EditText parLevelEditTxts[] = new EditText[7];

        /**
         * Drops trailing zeros and keeps at most two decimals: 3.0 shows as 3, 2.5 as 2.5 and
         * 1.234 as 1.23.
         */
        private final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");

        private DailyParLevelAdapter(MainActivity mainActivity, Product product){
            this.mainActivity = mainActivity;
            this.product = product;
        }
        @Override
        public int getCount(){
            return 7;
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            parLevelEditTxts[position] = new EditText(mainActivity);
            // Accepts digits with an optional decimal point and gives no sign key.
            parLevelEditTxts[position].setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Helper.setViewId(parLevelEditTxts[position]);
            parLevelEditTxts[position].setGravity(Gravity.RIGHT);
            parLevelEditTxts[position].setPadding(0, 2, 0, 2);
            parLevelEditTxts[position].setSingleLine(true);
            parLevelEditTxts[position].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            parLevelEditTxts[position].setTextColor(Color.BLACK);
            parLevelEditTxts[position].setBackgroundColor(Color.WHITE);

            // Order targets are 1-based by day, so position 0 reads day 1 (Mon).
            parLevelEditTxts[position].setText(DECIMAL_FORMAT.format(product.getOrderTarget(position + 1)));

            parLevelEditTxts[position].setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
                public void onFocusChange(View v, boolean hasFocus){
                    // position is captured from getView's parameter, so each listener knows its
                    // own day.
                    focused(v, hasFocus, position);
                }
            });

            return parLevelEditTxts[position];
        }

        /**
         * A focused box shows red text with the cursor at the end, so typing appends; losing focus
         * turns the text black again. Nothing here saves the typed value.
         */
        private void focused(View v, boolean hasFocus, int position){
            if(v != null && v instanceof EditText){
                EditText parLevelEditTxt = (EditText)v;
                if(hasFocus){
                    parLevelEditTxt.setTextColor(Color.RED);
                    parLevelEditTxt.setSelection(parLevelEditTxt.getText().length());
                }else
                    parLevelEditTxt.setTextColor(Color.BLACK);
            }
        }

        /**
         * The day is 1-based. A day outside 1..7 gives null, and so does a day whose cell has not
         * been created yet.
         */
        private EditText getParLevelEditTxt(int dayOfWeek){
            if(dayOfWeek >= 1 && dayOfWeek <= 7)
                return parLevelEditTxts[dayOfWeek - 1];
            else
                return null;
        }
    }
}
