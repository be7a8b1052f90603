/*
 * Builds a horizontal strip of tabs, one SettingOptionLayout for each MainActivity.SettingOption
 * value, and remembers which option is current. When a tab is clicked, the strip stores that tab's
 * option, calls update on every child so each one restyles by comparing itself with
 * getCurrentOption, and then asks MainActivity to show that setting. The children hold a reference
 * back to this strip and read the current option through it.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class SettingListLayout extends LinearLayout {

    MainActivity mainActivity;
    OnlineShop onlineShop;
    MainActivity.SettingOption currentOption;

    public MainActivity.SettingOption getCurrentOption() {
         return currentOption;
    };

    public SettingListLayout(MainActivity mainActivity, MainActivity.SettingOption option, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        // A null option falls back to WAREHOUSES, so the children always have an option to compare
        // against when they style themselves.
        if(option == null)
            this.currentOption = MainActivity.SettingOption.WAREHOUSES;
        else
            this.currentOption = option;

        LinearLayout.LayoutParams parameters = this.generateDefaultLayoutParams();
        parameters.height = LayoutParams.MATCH_PARENT;
        parameters.width = LayoutParams.MATCH_PARENT;
        this.setLayoutParams(parameters);

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(HORIZONTAL);

        // View.generateViewId only exists from API 17 (JELLY_BEAN_MR1), so older devices take
        // their id from Helper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.setId(View.generateViewId());
        else
            this.setId(Helper.generateViewId());

        // currentOption has to be assigned before this loop, because each SettingOptionLayout
        // constructor calls its own update, and that update reads getCurrentOption from this
        // strip.
        for(MainActivity.SettingOption settingOptionItem: MainActivity.SettingOption.values()) {
            SettingOptionLayout settingOptionLayout = new SettingOptionLayout(mainActivity, settingOptionItem, this, onlineShop);
            this.addView(settingOptionLayout);
            settingOptionLayout.setClickable(true);
            settingOptionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    settingOptionLayoutClicked(v);
                }
            });
        }
    }

    /**
     * The order matters: the new option is stored first, then every tab is restyled against it,
     * then MainActivity is told to show it. A click from a view that is not a SettingOptionLayout
     * is ignored.
     */
    private void settingOptionLayoutClicked(View v) {
        if(v != null && v instanceof SettingOptionLayout) {
            SettingOptionLayout settingOptionLayout = (SettingOptionLayout)v;
            this.currentOption = settingOptionLayout.getSettingOption();
            this.update();
            this.mainActivity.showSetting(this.currentOption);
        }
    }

    /**
     * Only SettingOptionLayout children are refreshed; any other child view is skipped.
     */
    public void update() {
        int count = this.getChildCount();
        View child;
        for(int iCnt = 0; iCnt < count; iCnt++) {
            child = this.getChildAt(iCnt);
            if(child != null && child instanceof SettingOptionLayout) {

                SettingOptionLayout settingOptionLayout = (SettingOptionLayout)child;
                settingOptionLayout.update();
            }
        }
    }
}
