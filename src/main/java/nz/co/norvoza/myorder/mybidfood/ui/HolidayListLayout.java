package nz.co.norvoza.myorder.mybidfood.ui;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

/**
 * A layout which displays a list of the holidays that will be observed by the user.  Thus a list of
 * PublicHoliday will be send to this class which will create a HolidayLayout view for each observed holiday.
 */
public class HolidayListLayout extends LinearLayout {
    ArrayList<PublicHoliday> holidays;
    MainActivity mainActivity;
    OnlineShop onlineShop;

    public HolidayListLayout(MainActivity mainActivity, ArrayList<PublicHoliday> holidays, OnlineShop onlineShop) {
        super(mainActivity);

        this.holidays = holidays;
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Helper.setViewId(this);
        setOrientation(LinearLayout.VERTICAL);

        // Sorts the caller's list in place. Every HolidayLayout shares this list, and update()
        // relies on this order without sorting again.
        Collections.sort(holidays);
        for (PublicHoliday holiday : holidays) {
            if (holiday.isObserved()) {
                HolidayLayout holidayLayout = new HolidayLayout(mainActivity, holiday, holidays, onlineShop);
                addView(holidayLayout);
            }
        }
    }

    /**
     * Throws away every card and rebuilds one per holiday that is observed now, e.g. after an
     * anniversary switch.
     */
    public void update() {
        removeAllViews();
        for (PublicHoliday holiday : holidays) {
            if (holiday.isObserved()) {
                HolidayLayout holidayLayout = new HolidayLayout(mainActivity, holiday, holidays, onlineShop);
                addView(holidayLayout);
            }
        }
    }
}
