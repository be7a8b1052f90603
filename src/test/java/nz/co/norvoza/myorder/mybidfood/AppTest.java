package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import shopstub.ShopServer;

/**
 * Runs the app as it runs here: the stand-in shop from stubs/ on 127.0.0.1, the server setting pointed at it,
 * LoginActivity started by Robolectric and driven as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "cafe1";
    protected static final String PASSWORD = "secret1";

    protected ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = new ShopServer();
        shop.start(0);
        System.setProperty("myorder.server", shop.url());
    }

    @After
    public void stopShop() {
        System.clearProperty("myorder.server");
        shop.stop();
    }

    /** Idles the main looper until the condition holds, while the app's tasks run on their threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a showing dialog whose title or message holds the text, and returns it. */
    protected static Dialog waitForDialog(String text) {
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dlg : ShadowDialog.getShownDialogs()) {
                if (dlg.isShowing() && texts(dlg.getWindow().getDecorView()).contains(text)) {
                    found[0] = dlg;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
            CharSequence error = ((TextView) view).getError();
            if (error != null) {
                sb.append(error).append('\n');
            }
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                sb.append(list.getItemAtPosition(i)).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), sb);
            }
        }
    }

    /** All visible views under root of the type. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        collectViews(root, type, list);
        return list;
    }

    private static <T extends View> void collectViews(View view, Class<T> type, List<T> list) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            list.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), type, list);
            }
        }
    }

    /** The visible view under root whose text is exactly the given one. */
    protected static TextView viewWithText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("No view with text " + text + " in\n" + texts(root));
    }

    protected static void click(View root, String text) {
        viewWithText(root, text).performClick();
    }

    protected static void clickButton(Dialog dlg, int which) {
        ((AlertDialog) dlg).getButton(which).performClick();
    }

    protected static void chooseItem(Dialog dlg, int position) {
        ListView list = ((AlertDialog) dlg).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static LoginActivity startLogin() {
        return startLogin(new Intent());
    }

    protected static LoginActivity startLogin(Intent intent) {
        intent.setClassName("nz.co.norvoza.myorder", LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    protected static void typeLogin(LoginActivity activity, String loginId, String password, boolean stay) {
        ((EditText) activity.findViewById(R.id.loginIdEditTxt)).setText(loginId);
        ((EditText) activity.findViewById(R.id.passwordEidtTxt)).setText(password);
        ((android.widget.CheckBox) activity.findViewById(R.id.stayLoginCheckBox)).setChecked(stay);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    /** Answers the first-run dialogs of a new user: deliver days per warehouse, anniversary, reference. */
    protected static void answerFirstRun(String reference) {
        for (String title : new String[]{"Deliver days for ", "Deliver days for "}) {
            Dialog days = waitForDialog(title);
            chooseItem(days, 0);
            chooseItem(days, 2);
            clickButton(days, DialogInterface.BUTTON_POSITIVE);
        }
        Dialog anniversary = waitForDialog("Please Select The Anniversary Holiday Observed");
        chooseItem(anniversary, 0);
        clickButton(anniversary, DialogInterface.BUTTON_POSITIVE);
        Dialog refer = waitForDialog("Checkout Reference");
        views(refer.getWindow().getDecorView(), EditText.class).get(0).setText(reference);
        clickButton(refer, DialogInterface.BUTTON_POSITIVE);
    }

    /** The MainActivity that the login activity started, run as Android would run it. */
    protected static MainActivity nextMain(LoginActivity login) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertNotNull(main);
        return main;
    }

    /** A first login of the seed user through every first-run dialog, ending on the main screen. */
    protected MainActivity loginToMain() {
        return loginToMain(true);
    }

    protected MainActivity loginToMain(boolean stay) {
        LoginActivity login = startLogin();
        typeLogin(login, USER, PASSWORD, stay);
        answerFirstRun("HARBOUR");
        MainActivity main = nextMain(login);
        idleMain();
        return main;
    }

    /** The OnlineShop the main screen works with. */
    protected static OnlineShop shopOf(MainActivity main) {
        return ReflectionHelpers.getField(main, "onlineShop");
    }

    protected static void idleMain() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps a view as a finger does: the nearest clickable view at or above it takes the click. */
    protected static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits until the app's progress dialog (an android.app.AlertDialog) is gone, then idles. */
    protected static void waitForTasks() {
        waitFor(() -> {
            for (Dialog dlg : ShadowDialog.getShownDialogs()) {
                if (dlg instanceof android.app.AlertDialog && dlg.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        idleMain();
    }

    /** The home screen's row of the product. */
    protected static nz.co.norvoza.myorder.mybidfood.ui.ProductLayout productRow(View root, String productCode) {
        for (nz.co.norvoza.myorder.mybidfood.ui.ProductLayout row
                : views(root, nz.co.norvoza.myorder.mybidfood.ui.ProductLayout.class)) {
            if (row.getProduct().getProductCode().equals(productCode)) {
                return row;
            }
        }
        throw new AssertionError("No row of " + productCode + " in\n" + texts(root));
    }

    /** Types the quantity into the product's row, as a user does after tapping the box. */
    protected static EditText typeQuantity(View root, String productCode, String qty) {
        EditText box = views(productRow(root, productCode), EditText.class).get(0);
        box.requestFocus();
        box.setText(qty);
        return box;
    }

    /** Presses the round button under the products and waits for the load to end. */
    protected static void pressLoad(View root) {
        views(root, nz.co.norvoza.myorder.mybidfood.ui.StateCircleButton.class).get(0).performClick();
        waitForTasks();
    }
}
