/*
 * Draws one order form as a tab showing its abbreviation, centred in a constraint layout that
 * fills the height and wraps the width. update compares the form with the shop's current setting
 * order form. The matching form gets toolbar_green text on the white background drawable, and any
 * other form gets black text on the grey one. The constructor calls update once, and after that
 * the tab changes its look only when update is called again, as the strip holding the tabs does
 * after a click.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class ProductSettingOrderFormLayout extends ConstraintLayout{
    MainActivity mainActivity;
    OnlineShop onlineShop;
    OrderForm orderForm;

    private TextView nameTxtView;

    public OrderForm getOrderForm(){
        return orderForm;
    }

    public ProductSettingOrderFormLayout(MainActivity mainActivity, OrderForm orderForm, OnlineShop onlineShop){
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        // Kept so the strip can read which form a clicked tab stands for.
        this.orderForm = orderForm;

        ConstraintLayout.LayoutParams constraintLP = generateDefaultLayoutParams();
        constraintLP.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        constraintLP.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(constraintLP);
        if(Build.VERSION.SDK_INT > 17)
            setId(View.generateViewId());
        else
            setId(Helper.generateViewId());

        nameTxtView = new TextView(mainActivity);
        nameTxtView.setText(orderForm.getAbbr());
        if(Build.VERSION.SDK_INT > 17)
            nameTxtView.setId(View.generateViewId());
        else
            nameTxtView.setId(Helper.generateViewId());
        addView(nameTxtView);
        nameTxtView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        nameTxtView.setTextColor(Color.BLACK);

        //Set constraint properties of nameTxtView
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
        // Top and bottom are pinned with no margin and start and end with 30 px, which centres the
        // text and pads the sides of the tab.
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 30);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 30);
        constraintSet.applyTo(this);

        // Runs after nameTxtView exists, because update styles it.
        update();
    }

    public void update(){
        // equals is called on this tab's form, so a null current form takes the else branch.
        if(orderForm.equals(onlineShop.getCurrentSettingOrderForm())){
            nameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));

            // Context.getDrawable(int) exists only from API 21, so older devices go through
            // Resources.getDrawable and setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= 21) {
                nameTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_textview_small_bk));
            }else{
                nameTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_small_bk));
            }
        }else{
            nameTxtView.setTextColor(Color.BLACK);
            if(Build.VERSION.SDK_INT >= 21) {
                nameTxtView.setBackground(mainActivity.getDrawable(R.drawable.grey_textview_small_bk));
            }else{
                nameTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.grey_textview_small_bk));
            }
        }
    }

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
    }
}
