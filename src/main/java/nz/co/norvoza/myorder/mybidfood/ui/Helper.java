package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers shared by the layouts: ids for ConstraintSet, and dp to pixel conversion.
 */
public class Helper {

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Gives the view a unique positive id: View.generateViewId from API 17, generateViewId below.
     */
    public static void setViewId(View view) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setId(View.generateViewId());
        } else {
            view.setId(generateViewId());
        }
    }

    /**
     * The id source for API 16 and older, in the manner of View.generateViewId: positive ids below
     * 0x00FFFFFF, which aapt never gives to resources.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * dp times the display density, cut to an int.
     */
    public static int getPixelFromDp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
