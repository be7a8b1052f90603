package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.Button;

import nz.co.norvoza.NsdHelper;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class LocalAccountLayout extends ConstraintLayout {
    MainActivity mainActivity;
    LocalAccount account;
    OnlineShop onlineShop;
    Button registerBtn;
    NsdHelper mNsdHelper;

    public LocalAccountLayout(MainActivity mainActivity, LocalAccount account, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.account = account;
        this.onlineShop = onlineShop;

        Helper.setViewId(this);
        // A width of 0 means match constraints, so the parent that adds this layout must constrain
        // its start and end.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        // Context.getDrawable(int) exists only from API 21, so older devices load the same
        // drawable through Resources.
        if (Build.VERSION.SDK_INT >= 21)
            setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
        else setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));

        registerBtn = new Button(mainActivity);
        registerBtn.setText("Register");
        Helper.setViewId(registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerBtnCLicked();
            }
        });
        addView(registerBtn);

        // Cloning must follow addView and both setViewId calls, since the constraints are keyed by
        // view id.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(this);
        // These margins are raw pixels, not dp.
        cs.connect(registerBtn.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 100);
        cs.connect(registerBtn.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 100);
        cs.connect(registerBtn.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 40);
        cs.applyTo(this);

        mNsdHelper = new NsdHelper(mainActivity);
        mNsdHelper.initializeNsd();
    }

    private void registerBtnCLicked() {
    }
}
