/*
 * A single settings tab: a ConstraintLayout holding a bold 15dp label with the option's display
 * name. The label is pinned to the tab's start and end with 1dp and 3dp margins and centered
 * vertically. update compares this tab's option with the parent strip's current option. The
 * selected tab gets toolbar-green text on the white background drawable, and every other tab gets
 * white text on the green drawable. The constructor ends by calling update, so the parent must be
 * non-null and already hold a current option.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class SettingOptionLayout extends ConstraintLayout {

    MainActivity mainActivity;
    OnlineShop onlineShop;
    MainActivity.SettingOption settingOption;
    SettingListLayout parent;
    TextView nameTxtView;

    public MainActivity.SettingOption getSettingOption() {
        return this.settingOption;
    }

    public SettingOptionLayout(MainActivity mainActivity, MainActivity.SettingOption option, SettingListLayout parent, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        this.parent = parent;
        this.settingOption = option;

        // The tab takes the full height of the strip and is only as wide as its label.
        ConstraintLayout.LayoutParams parameters = this.generateDefaultLayoutParams();
        parameters.height = LayoutParams.MATCH_PARENT;
        parameters.width = LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(parameters);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.setId(View.generateViewId());
        else
            this.setId(Helper.generateViewId());

        this.nameTxtView = new TextView(mainActivity);
        // option must be non-null here, because getDisplayName is called on it directly.
        this.nameTxtView.setText(option.getDisplayName());
        this.nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.nameTxtView.setTypeface(null, Typeface.BOLD);

        // Both this layout and the label need real ids before the ConstraintSet below is built,
        // because connect refers to views by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.nameTxtView.setId(View.generateViewId());
        else
            this.nameTxtView.setId(Helper.generateViewId());
        this.addView(nameTxtView);

        // The set is cloned after addView so that it already includes the label; if the clone were
        // taken earlier, the label's constraints would have no entry to attach to.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);

        // Helper converts the dp margins to pixels for this display; ConstraintSet margins are
        // given in pixels.
        constraintSet.connect(this.nameTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.connect(this.nameTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.centerVertically(this.nameTxtView.getId(), this.getId());
        constraintSet.applyTo(this);
        this.update();
    }

    public void update() {

        // Context.getColor exists from API 23 and Context.getDrawable from API 21, so older
        // devices go through the deprecated Resources calls. Both branches use the same color and
        // drawable resources.
        if(this.settingOption.equals(this.parent.getCurrentOption())) {
            if(Build.VERSION.SDK_INT >= 23)
                this.nameTxtView.setTextColor(this.mainActivity.getColor(R.color.toolbar_green));
            else
                this.nameTxtView.setTextColor(this.mainActivity.getResources().getColor(R.color.toolbar_green));
            if(Build.VERSION.SDK_INT >= 21)
                this.nameTxtView.setBackground(this.mainActivity.getDrawable(R.drawable.white_textview_bk));
            else
                this.nameTxtView.setBackgroundDrawable(this.mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));
        } else {
            // The unselected style: white text on the green background drawable.
            this.nameTxtView.setTextColor(Color.WHITE);
            if(Build.VERSION.SDK_INT >= 21)
                this.nameTxtView.setBackground(this.mainActivity.getDrawable(R.drawable.green_textview_bk));
            else
                this.nameTxtView.setBackgroundDrawable(this.mainActivity.getResources().getDrawable(R.drawable.green_textview_bk));

        }
    }
}
