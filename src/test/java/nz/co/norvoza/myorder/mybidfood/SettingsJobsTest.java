package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.ui.WarehouseSettingContactLayout;
import nz.co.norvoza.myorder.mybidfood.ui.WarehouseSettingDeliverDaysLayout;

/**
 * The settings jobs J11-J16, driven from MainActivity's "Settings" screen after a real login, then the
 * rules they rest on.
 */
public class SettingsJobsTest extends AppTest {

    // J11
    @Test
    public void warehouseSettingsAreEditedStoredAndStartTheirIntents() {
        MainActivity main = settings(loginToMain(), "Warehouses");
        View screen = main.getWindow().getDecorView();
        assertTrue(texts(screen).contains("Wellington Distribution Centre"));

        // Delivery day Sunday of the first warehouse: ticked, stored, unticked
        GridView days = (GridView) ((ViewGroup) views(screen, WarehouseSettingDeliverDaysLayout.class).get(0))
                .getChildAt(1);
        String code = firstWarehouse(main).getAccountCode();
        days.getChildAt(6).performClick();
        assertEquals("true", sql(main, "SELECT sun FROM DeliverDays WHERE warehouseAccountCode=?", code));
        days.getChildAt(6).performClick();
        assertEquals("false", sql(main, "SELECT sun FROM DeliverDays WHERE warehouseAccountCode=?", code));

        // Branch office added, shown and stored; the map button shows it
        WarehouseSettingContactLayout contact = views(screen, WarehouseSettingContactLayout.class).get(0);
        button(contact, "officeImgBtn").performClick();
        Dialog office = waitForDialog("Office Contact");
        type(office, "1 Quay St", "Te Aro", "Wellington", "6011", "045550100");
        press(office, DialogInterface.BUTTON_POSITIVE);
        assertFalse(office.isShowing());
        assertTrue(texts(contact).contains("1 Quay St\nTe Aro\nWellington 6011"));
        assertEquals("1 Quay St|Wellington|045550100",
                sql(main, "SELECT address, city, phone FROM warehouseoffice WHERE warehouseAccountCode=?", code));
        button(contact, "goOfficeImgBtn").performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=1 Quay St, Te Aro, Wellington", android.net.Uri.decode(map.getData().toString()));
        button(contact, "phoneOfficeImgBtn").performClick();
        assertEquals("tel:045550100", dialed(main, Intent.ACTION_DIAL));

        // Contact person added after the email check, called, emailed, edited and deleted
        button(contact, "addContactPersonImgBtn").performClick();
        Dialog person = waitForDialog("Contact Person");
        type(person, "Mere Smith", "Sales Rep", "041234567", "0211234567", "mere@");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertTrue(person.isShowing());
        assertTrue(texts(person.getWindow().getDecorView()).contains("Invalid email"));
        views(person.getWindow().getDecorView(), EditText.class).get(4).setText("mere@shop.co.nz");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertFalse(person.isShowing());
        assertTrue(texts(contact).contains("Mere Smith"));
        assertEquals("Mere Smith|Sales Rep|0211234567", sql(main, "SELECT contactPerson, role, contactPersonMobile"
                + " FROM warehouseContact WHERE warehouseAccountCode=?", code));

        View row = contact.getChildAt(contact.getChildCount() - 1);
        ImageButton[] rowButtons = views(row, ImageButton.class).toArray(new ImageButton[0]);
        rowButtons[1].performClick();
        assertEquals("tel:041234567", dialed(main, Intent.ACTION_DIAL));
        rowButtons[2].performClick();
        assertEquals("tel:0211234567", dialed(main, Intent.ACTION_DIAL));
        rowButtons[3].performClick();
        assertEquals("mailto:mere@shop.co.nz", dialed(main, Intent.ACTION_SENDTO));

        rowButtons[0].performClick();
        person = waitForDialog("Contact Person");
        views(person.getWindow().getDecorView(), EditText.class).get(3).setText("0229999999");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0229999999", sql(main, "SELECT contactPersonMobile FROM warehouseContact"
                + " WHERE warehouseAccountCode=?", code));
        row = contact.getChildAt(contact.getChildCount() - 1);
        views(row, ImageButton.class).get(0).performClick();
        person = waitForDialog("Contact Person");
        press(person, DialogInterface.BUTTON_NEUTRAL);
        press(waitForDialog("Do you want to DELETE Mere Smith?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(contact).contains("Mere Smith"));
        assertEquals("", sql(main, "SELECT contactPerson FROM warehouseContact WHERE warehouseAccountCode=?", code));

        // Branch office deleted
        button(contact, "officeImgBtn").performClick();
        press(waitForDialog("Office Contact"), DialogInterface.BUTTON_NEUTRAL);
        press(waitForDialog("Office Contact?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(contact).contains("1 Quay St"));
        assertEquals("|", sql(main, "SELECT address, city FROM warehouseoffice WHERE warehouseAccountCode=?", code));
    }

    // ==-- helpers --==

    /** Opens the Settings screen and the tab with the given name, as a user taps them. */
    private static MainActivity settings(MainActivity main, String tab) {
        click(main.getWindow().getDecorView(), "Settings");
        idleMain();
        ((View) viewWithText(main.getWindow().getDecorView(), tab).getParent()).performClick();
        idleMain();
        return main;
    }

    private static OnlineShop shopOf(MainActivity main) {
        return ReflectionHelpers.getField(main, "onlineShop");
    }

    /** The warehouse shown first on the settings screen (WarehouseAccount order). */
    private static WarehouseAccount firstWarehouse(MainActivity main) {
        java.util.ArrayList<WarehouseAccount> list = new java.util.ArrayList<>(shopOf(main).getWarehouses().values());
        java.util.Collections.sort(list);
        return list.get(0);
    }

    private static ImageButton button(View layout, String field) {
        return ReflectionHelpers.getField(layout, field);
    }

    /** Types the values into the dialog's text fields, top to bottom. */
    private static void type(Dialog dlg, String... values) {
        java.util.List<EditText> fields = views(dlg.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
    }

    /** Presses a button of a platform or support AlertDialog. */
    private static void press(Dialog dlg, int which) {
        if (dlg instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dlg).getButton(which).performClick();
        } else {
            clickButton(dlg, which);
        }
        idleMain();
    }

    /** The data of the activity just started, which must have the given action. */
    private static String dialed(MainActivity main, String action) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getData().toString();
    }

    /** The rows the query gives, columns joined by "|" and rows by "\n". */
    private static String sql(Context context, String query, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("MyOrder.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        Cursor cursor = db.rawQuery(query, args);
        while (cursor.moveToNext()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                sb.append(i > 0 ? "|" : "").append(cursor.isNull(i) ? "" : cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        return sb.toString();
    }
}
