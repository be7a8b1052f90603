/*
 * Builds a non-cancelable AlertDialog showing a spinner with a wrapping black message to its
 * right, laid out in a ConstraintLayout made in code. The constructor creates the dialog once
 * without showing it. show() displays it and can swap the text, setMessage() changes the text
 * whether or not it is visible, and dismiss() hides it. As with any Android view, these calls
 * belong on the UI thread.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog {
    private ConstraintLayout layout;
    private Activity mainActivity;
    private AsyncTask asyncTask;
    private ProgressBar progressBar;
    private TextView txtView;
    private AlertDialog.Builder builder;
    private AlertDialog dlg;

    public ProgressDialog(Activity mainActivity, AsyncTask asyncTask, String initialMsg){
        this.mainActivity = mainActivity;
        this.asyncTask = asyncTask;

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        ConstraintLayout layout = new ConstraintLayout(mainActivity);
        Helper.setViewId(layout);
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(mainActivity);
        Helper.setViewId(progressBar);

        layout.addView(progressBar);

        ConstraintSet constraintSet;
        constraintSet = new ConstraintSet();
        // Cloning first copies the layout's current children into the set, so applyTo keeps the
        // progress bar instead of applying an empty set.
        constraintSet.clone(layout);
        constraintSet.connect(progressBar.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START, 20);
        // Centres the spinner between the layout's top and bottom, while its start is pinned 20 px
        // from the left edge.
        constraintSet.centerVertically(progressBar.getId(), layout.getId());
        constraintSet.applyTo(layout);


        txtView = new TextView(mainActivity);
        txtView.setTextColor(Color.BLACK);
        // A width of 0 means match constraints, so the text spans from the spinner's end to the
        // layout's end and long messages wrap instead of widening the dialog.
        txtView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        Helper.setViewId(txtView);
        txtView.setText(initialMsg);
        txtView.setSingleLine(false);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        layout.addView(txtView);


        // Cloning again brings the text view, added after the first clone, into the set so its
        // constraints can be set and applied.
        constraintSet.clone(layout);
        constraintSet.connect(txtView.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP,
                30);
        constraintSet.connect(txtView.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END,
                20);
        constraintSet.connect(txtView.getId(), ConstraintSet.START, progressBar.getId(), ConstraintSet.END,
                10);
        // With the layout set to wrap_content, the 30 px top and bottom margins around the text
        // give the dialog its height.
        constraintSet.connect(txtView.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM,
                30);
        constraintSet.applyTo(layout);


        builder = new AlertDialog.Builder(mainActivity);
        dlg = builder.setView(layout)
                .setCancelable(false)
                .create();

    }

    /**
     * Calling this again while visible only updates the text, and a null msg leaves the current
     * text unchanged.
     */
    public void show(String msg){
        if (dlg != null) {
            if (!dlg.isShowing())
                dlg.show();
            if (msg != null)
                txtView.setText(msg);
        }
    }

    /**
     * A null message clears the text instead of leaving the old one.
     */
    public void setMessage(String msg){
        if (msg != null)
            txtView.setText(msg);
        else
            txtView.setText("");
    }

    public boolean isShowing(){
      return dlg.isShowing();
    }

    /**
     * Does nothing when the dialog is already hidden.
     */
    public void dismiss(){
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }


}
