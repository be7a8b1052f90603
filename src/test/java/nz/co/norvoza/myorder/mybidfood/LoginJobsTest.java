/*
 * Drives the login screen against the shop server that AppTest starts for each test, checking how
 * refusals and outages are reported, the first-run questions, the saved token and the return to
 * the last screen. Each test types into the login form or taps as a user does, waits for a dialog
 * by its text and closes it with its positive button, then checks whether a MainActivity was
 * started. Within one test the app keeps what earlier logins stored, such as first-run answers,
 * the token and the last screen, so later steps depend on the order of the steps before them.
 */
package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nz.co.norvoza.myorder.R;

/** Log in, stay logged in, first-run setup, and coming back to where the user left off. */
public class LoginJobsTest extends AppTest {

    /**
     * Idles the main looper after the click so the dialog closes and whatever the click posts runs
     * before the test's next step.
     */
    private static void dismiss(Dialog dlg) {
        clickButton(dlg, DialogInterface.BUTTON_POSITIVE);
        idleMain();
    }

    /**
     * Checks once without waiting, so a test can assert a dialog is absent; the isShowing check
     * skips dialogs that were shown earlier and have since closed.
     */
    private static boolean dialogShowing(String text) {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg.isShowing() && texts(dlg.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginRefusalsTellTheUserWhatIsWrong() {
        LoginActivity login = startLogin();
        EditText loginId = login.findViewById(R.id.loginIdEditTxt);
        EditText password = login.findViewById(R.id.passwordEidtTxt);

        // A login id of only spaces counts as empty, and the error is set on the field itself
        // instead of in a dialog.
        typeLogin(login, "  ", PASSWORD, true);
        assertEquals(login.getString(R.string.Empty_LoginId), String.valueOf(loginId.getError()));
        typeLogin(login, USER, "", true);
        assertEquals(login.getString(R.string.Empty_Password), String.valueOf(password.getError()));

        typeLogin(login, USER, "wrong", true);
        // One wrong password leaves four tries in the message and exactly one failure recorded by
        // the shop for cafe1.
        dismiss(waitForDialog("Invalid password. You can try 4 more times today."));
        assertEquals(1, shop.failedLogins(USER));

        typeLogin(login, "nobody", PASSWORD, true);
        dismiss(waitForDialog("The Login ID doesn't exist!"));

        // cafe2's password is past its expiry: the shop lets it in but the app stops at a message.
        typeLogin(login, "cafe2", "secret2", true);
        dismiss(waitForDialog("Please change your password"));
        // After the expiry message nothing else follows: no first-run question, no started
        // activity, and the button is enabled again for another try.
        assertFalse(dialogShowing("Deliver days for "));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void loginFailsPlainlyWhenTheShopIsDownOrUnavailable() throws Exception {
        LoginActivity login = startLogin();
        shop.setUnavailable(true);
        typeLogin(login, USER, PASSWORD, true);
        dismiss(waitForDialog("Service Unavailable"));

        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the next login gets a refused connection; stopShop clears the property afterwards.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("myorder.server", "http://127.0.0.1:" + closedPort);
        typeLogin(login, USER, PASSWORD, true);
        dismiss(waitForDialog("No internet connection."));
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void firstRunAsksOnceAndRefusesBadReferences() {
        LoginActivity login = startLogin();
        typeLogin(login, USER, PASSWORD, false);

        Dialog days = waitForDialog("Deliver days for ");
        View done = ((android.support.v7.app.AlertDialog) days).getButton(DialogInterface.BUTTON_POSITIVE);
        // Done stays disabled until at least one day is ticked; choosing item 1 twice ticks and
        // unticks it, so Done goes back to disabled.
        assertFalse(done.isEnabled());
        chooseItem(days, 1);
        assertTrue(done.isEnabled());
        chooseItem(days, 1);
        assertFalse(done.isEnabled());
        chooseItem(days, 4);
        clickButton(days, DialogInterface.BUTTON_POSITIVE);
        // A second days dialog follows, one for each warehouse.
        Dialog days2 = waitForDialog("Deliver days for ");
        chooseItem(days2, 0);
        clickButton(days2, DialogInterface.BUTTON_POSITIVE);

        Dialog anniversary = waitForDialog("Please Select The Anniversary Holiday Observed");
        // Back does not close it: it can't be cancelled, as the other first-run questions.
        anniversary.onBackPressed();
        assertTrue(anniversary.isShowing());
        chooseItem(anniversary, 0);
        clickButton(anniversary, DialogInterface.BUTTON_POSITIVE);

        Dialog refer = waitForDialog("Checkout Reference");
        EditText referEdit = views(refer.getWindow().getDecorView(), EditText.class).get(0);
        referEdit.setText("   ");
        // Enter on a blank reference shows the empty error; the next text has 20 letters, over the
        // limit of 15, so the dialog stays open.
        referEdit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                android.view.KeyEvent.KEYCODE_ENTER));
        assertEquals("Checkout reference can't be empty", String.valueOf(referEdit.getError()));
        referEdit.setText("A REFERENCE TOO LONG");
        clickButton(refer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Maximum length is 15 letters", String.valueOf(referEdit.getError()));
        assertTrue(refer.isShowing());
        referEdit.setText("HARBOUR");
        clickButton(refer, DialogInterface.BUTTON_POSITIVE);

        MainActivity main = nextMain(login);
        String screen = texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Daily Fresh") && screen.contains("Milk Standard 2L"));

        // Stored: the next login goes straight to the main screen with the same settings.
        LoginActivity again = startLogin();
        typeLogin(again, USER, PASSWORD, false);
        MainActivity main2 = nextMain(again);
        assertFalse(dialogShowing("Checkout Reference"));
        assertFalse(dialogShowing("Please Select The Anniversary Holiday Observed"));
        click(main2.getWindow().getDecorView(), "Settings");
        idleMain();
        tap(viewWithText(main2.getWindow().getDecorView(), "Checkout"));
        idleMain();
        assertTrue(texts(main2.getWindow().getDecorView()).contains("HARBOUR"));
    }

    @Test
    public void savedTokenLogsInByItselfUntilTheShopRefusesIt() {
        // loginToMain ticks stay logged in, so a token is saved and startLogin alone then reaches
        // the main screen.
        loginToMain();

        // Started again: no typing, straight to the main screen.
        LoginActivity next = startLogin();
        nextMain(next);
        assertFalse(dialogShowing("Login Failed"));

        // Once the shop refuses the saved token, the automatic login asks for typing, and nothing
        // is started until the user logs in by hand.
        shop.revokeTokens(USER);
        LoginActivity refused = startLogin();
        dismiss(waitForDialog("Please input Login ID and password and try again."));
        assertNull(shadowOf(refused).getNextStartedActivity());
        typeLogin(refused, USER, PASSWORD, false);
        nextMain(refused);

        // Logged in with the box unticked: the earlier token is gone, the next start waits for typing.
        LoginActivity plain = startLogin();
        assertTrue(plain.findViewById(R.id.loginBtn).isEnabled());
        idleMain();
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertFalse(dialogShowing("Please input Login ID and password and try again."));
    }

    @Test
    public void nextLoginComesBackToTheSameScreenAndForm() {
        LoginActivity login = startLogin();
        typeLogin(login, USER, PASSWORD, true);
        answerFirstRun("HARBOUR");
        Intent intent = waitForNextStarted(login);
        // The controller is kept so the screen can be paused and stopped, which is when the last
        // screen and form are expected to be stored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View root = controller.get().getWindow().getDecorView();
        idleMain();
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        typeQuantity(root, "DAI2003", "1");
        pressLoad(root);
        click(root, "Basket");
        idleMain();
        tap(viewWithText(root, "Auckland Distribution Centre"));
        idleMain();
        controller.pause().stop();

        MainActivity main = nextMain(startLogin());
        idleMain();
        View root2 = main.getWindow().getDecorView();
        // The basket screen, on the Auckland warehouse tab.
        assertFalse(viewWithText(root2, "Basket").isEnabled());
        assertTrue(texts(root2), texts(root2).contains("Cream Fresh 1L"));
        click(root2, "Home");
        idleMain();
        String screen = texts(root2);
        assertTrue(screen, screen.contains("Cream Fresh 1L") && !screen.contains("Toast Bread White 700g"));
    }

    /**
     * Like AppTest.nextMain, but returns the intent so the caller can build and keep its own
     * ActivityController.
     */
    private static Intent waitForNextStarted(LoginActivity login) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }
}
