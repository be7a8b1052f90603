/*
 * Shows a check box labelled with a weekday name and keeps the weekday number it stands for,
 * numbered Monday = 1 through Sunday = 7.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.support.v7.widget.AppCompatCheckBox;

import nz.co.norvoza.myorder.mybidfood.MainActivity;

public class DeliverDayCheckBox extends AppCompatCheckBox {
    /**
     * Uses the Monday = 1 … Sunday = 7 numbering, which is the numbering HolidayDeliverLayout
     * converts Calendar weekdays into.
     */
    int dayOfWeek;
    MainActivity mainActivity;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Shows the weekday name by default.
     */
    public DeliverDayCheckBox(MainActivity mainActivity, final int dayOfWeek) {
        this(mainActivity, dayOfWeek, true);
    }

    public DeliverDayCheckBox(MainActivity mainActivity, final int dayOfWeek, boolean showDayOfWeek) {
        super(mainActivity);

        this.dayOfWeek = dayOfWeek;
        this.mainActivity = mainActivity;

        // Any number outside 1..7 matches no case and leaves the label unset.
        if (showDayOfWeek) {
            switch (dayOfWeek) {
                case 1:
                    setText("Monday");
                    break;
                case 2:
                    setText("Tuesday");
                    break;
                case 3:
                    setText("Wednesday");
                    break;
                case 4:
                    setText("Thursday");
                    break;
                case 5:
                    setText("Friday");
                    break;
                case 6:
                    setText("Saturday");
                    break;
                case 7:
                    setText("Sunday");
                    break;
            }
        } else {
            setText("");
        }
    }
}
