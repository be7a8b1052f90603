/*
 * Takes any date within a month and derives that month's first and last day as separate Calendar
 * copies. It then sizes itself to its content and assigns itself a generated view id. The shop and
 * activity are stored in package-visible fields.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;

import java.util.Calendar;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class CalendarLayout extends ConstraintLayout {

    OnlineShop onlineShop;
    MainActivity mainActivity;
    private Calendar firstDayOfMonth;
    private Calendar lastDayOfMonth;

    private RecyclerView recyclerView;

    public CalendarLayout(MainActivity mainActivity,  int year, Calendar oneDay, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        // Both bounds are clones, so setting their DATE field leaves the caller's calendar
        // unchanged.
        firstDayOfMonth = (Calendar) oneDay.clone();
        firstDayOfMonth.set(Calendar.DATE, 1);

        lastDayOfMonth = (Calendar) oneDay.clone();
        // getActualMaximum gives the real length of that month, from 28 to 31. February of a leap
        // year, for example, gives 29.
        lastDayOfMonth.set(Calendar.DATE, oneDay.getActualMaximum(Calendar.DAY_OF_MONTH));

        this.onlineShop = onlineShop;

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        Helper.setViewId(this);
    }



}
