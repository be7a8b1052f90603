/*
 * Builds a settings panel that stacks two account sections vertically in a ConstraintLayout. The
 * first is a MyBidfoodAccountLayout built from the account the shop returns. The second is a
 * LocalAccountLayout placed below it. Both sections receive the same activity and shop. A
 * confirmation dialog passes a YES answer on to the activity's logout.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.widget.Button;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class AccountSettingLayout extends ConstraintLayout {

    OnlineShop onlineShop;
    MainActivity mainActivity;


    private Button logoutBtn;

    public AccountSettingLayout(MainActivity mainActivity, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        // The layout takes the full width and the height of its content.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not dp: 10 px on the left and right and 40 px on the top and
        // bottom, so their visual size varies with screen density.
        lp.setMargins(10, 40, 10, 40);
        setLayoutParams(lp);

        // The layout needs an id before any constraints are built, because every connect call
        // below anchors a child to getId().
        Helper.setViewId(this);

        MyBidfoodAccountLayout myBidfoodAccountLayout = new MyBidfoodAccountLayout(mainActivity, onlineShop.getMyBidfoodAccount(), onlineShop);
        addView(myBidfoodAccountLayout);

        ConstraintSet constraintSet;

        constraintSet = new ConstraintSet();
        // clone copies the constraints of the children already added, so each child is added
        // before its set is built and applied; applyTo affects only views already in this layout.
        constraintSet.clone(this);
        // The START and END constraints with 10 px margins stretch or centre the first section
        // horizontally, and TOP pins it to the panel's top edge.
        constraintSet.connect(myBidfoodAccountLayout.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 10);
        constraintSet.connect(myBidfoodAccountLayout.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 10);
        constraintSet.connect(myBidfoodAccountLayout.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 10);
        constraintSet.applyTo(this);

        // This section receives null where the first section received an account object.
        LocalAccountLayout localAccountLayout = new LocalAccountLayout(mainActivity, null, onlineShop);
        addView(localAccountLayout);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(localAccountLayout.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 10);
        constraintSet.connect(localAccountLayout.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 10);
        // Anchoring TOP to the first section's BOTTOM with a 40 px gap stacks the sections. The
        // first section must already be added and constrained for this to resolve.
        constraintSet.connect(localAccountLayout.getId(), ConstraintSet.TOP, myBidfoodAccountLayout.getId(), ConstraintSet.BOTTOM, 40);
        constraintSet.applyTo(this);
    }

    /**
     * Shows a Yes/No confirmation. Only YES reaches mainActivity.logout(), and it dismisses the
     * dialog first. NO only dismisses the dialog.
     */
    private void logoutBtnClicked() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                .setTitle("Log Out")
                .setMessage("Do you want to log out?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mainActivity.logout();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }
}
