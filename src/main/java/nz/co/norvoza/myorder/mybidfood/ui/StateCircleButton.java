/*
 * An image button with a two-value State. setState records the state and swaps the background
 * between the circle_bk and circle_disabled_bk drawables. The constructor sets ENABLED but applies
 * no drawable, so the background only changes once setState has been called.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;

import nz.co.norvoza.myorder.R;

public class StateCircleButton extends AppCompatImageButton {

    public enum State { ENABLED, DISABLED };

    private State state;

    private Context context;
    public StateCircleButton(Context context) {
        super(context);

        this.context = context;
        this.state = State.ENABLED;
    }

    public void setState(State state) {

        this.state = state;
        // A null state throws here, because equals is called on the argument.
        if(state.equals(StateCircleButton.State.ENABLED)) {
            // The test is strictly greater than LOLLIPOP, so API 21 itself also takes the
            // Resources branch; Context.getDrawable is only used from API 22 up.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                this.setBackground(context.getDrawable(R.drawable.circle_bk));
            else
                this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.circle_bk));
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                this.setBackground(context.getDrawable(R.drawable.circle_disabled_bk));
            else
                this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.circle_disabled_bk));
        }
    }

    public State getState() {
        return this.state;
    }
}
