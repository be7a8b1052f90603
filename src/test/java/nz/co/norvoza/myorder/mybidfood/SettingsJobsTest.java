/*
 * Robolectric tests that log in, open MainActivity's Settings screen and drive each settings tab
 * through its real views and dialogs. After each step they read the app's SQLite database back to
 * check what was stored. Every test starts with settings(loginToMain(), tab), which returns the
 * same activity so later calls can reopen tabs on it. The UI helpers press, enter, drop, edit and
 * importFile each end with idleMain(), so dialogs and handlers settle before the next assertion.
 * The sql helper flattens any query result into one string, so most checks compare a single value.
 */
package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.database.ExportImportExcelScheme;
import nz.co.norvoza.myorder.mybidfood.http.Authorization;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.ui.CheckoutSettingLayout;
import nz.co.norvoza.myorder.mybidfood.ui.HolidayDeliverLayout;
import nz.co.norvoza.myorder.mybidfood.ui.HolidayLayout;
import nz.co.norvoza.myorder.mybidfood.ui.MyBidfoodAccountLayout;
import nz.co.norvoza.myorder.mybidfood.ui.OrderFormSettingLayout;
import nz.co.norvoza.myorder.mybidfood.ui.ProductLayout;
import nz.co.norvoza.myorder.mybidfood.ui.ProductSettingLayout;
import nz.co.norvoza.myorder.mybidfood.ui.WarehouseSettingContactLayout;
import nz.co.norvoza.myorder.mybidfood.ui.WarehouseSettingDeliverDaysLayout;
import nz.co.norvoza.sound.Player;

/**
 * The settings jobs, driven from MainActivity's "Settings" screen after a real login, then the
 * rules they rest on.
 */
public class SettingsJobsTest extends AppTest {

    /**
     * Covers the warehouse tab for the first warehouse: a delivery-day cell, the branch office
     * dialog with its map and dial intents, the contact person from validation through edit and
     * delete, and then removal of the office. Each step is checked both on screen and in the
     * tables keyed by that warehouse's account code.
     */
    @Test
    public void warehouseSettingsAreEditedStoredAndStartTheirIntents() {
        MainActivity main = settings(loginToMain(), "Warehouses");
        View screen = main.getWindow().getDecorView();
        assertTrue(texts(screen).contains("Wellington Distribution Centre"));

        // Delivery day Sunday of the first warehouse: ticked, stored, unticked
        GridView days = (GridView) views(screen, WarehouseSettingDeliverDaysLayout.class).get(0)
                .getChildAt(1);
        // The account code keys every query below; firstWarehouse sorts the warehouses so it
        // matches the first layout on screen.
        String code = firstWarehouse(main).getAccountCode();
        // Child 6 of the day grid is the Sunday cell; each click toggles the stored flag, so the
        // first click stores "true" and the second stores "false".
        days.getChildAt(6).performClick();
        assertEquals("true", sql(main, "SELECT sun FROM DeliverDays WHERE warehouseAccountCode=?", code));
        days.getChildAt(6).performClick();
        assertEquals("false", sql(main, "SELECT sun FROM DeliverDays WHERE warehouseAccountCode=?", code));

        // Branch office added, shown and stored; the map button shows it
        WarehouseSettingContactLayout contact = views(screen, WarehouseSettingContactLayout.class).get(0);
        button(contact, "officeImgBtn").performClick();
        Dialog office = waitForDialog("Office Contact");
        // type fills the dialog's fields top to bottom: address, suburb, city, postcode and phone.
        type(office, "1 Quay St", "Te Aro", "Wellington", "6011", "045550100");
        press(office, DialogInterface.BUTTON_POSITIVE);
        assertFalse(office.isShowing());
        // The card shows address and suburb on their own lines, then city and postcode together.
        // The table keeps address, city and phone, which sql joins with "|".
        assertTrue(texts(contact).contains("1 Quay St\nTe Aro\nWellington 6011"));
        assertEquals("1 Quay St|Wellington|045550100",
                sql(main, "SELECT address, city, phone FROM warehouseoffice WHERE warehouseAccountCode=?", code));
        button(contact, "goOfficeImgBtn").performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data URI is percent-encoded, so it is decoded before comparing; the map query uses
        // address, suburb and city but not the postcode.
        assertEquals("geo:0,0?q=1 Quay St, Te Aro, Wellington", android.net.Uri.decode(map.getData().toString()));
        button(contact, "phoneOfficeImgBtn").performClick();
        // dialed takes the next started activity and checks its action, so each call checks the
        // intent started by the click just before it.
        assertEquals("tel:045550100", dialed(main, Intent.ACTION_DIAL));

        // Contact person added after the email check, called, emailed, edited and deleted
        button(contact, "addContactPersonImgBtn").performClick();
        Dialog person = waitForDialog("Contact Person");
        // "mere@" has no domain, so pressing the positive button must keep the dialog open and
        // show an error instead of saving.
        type(person, "Mere Smith", "Sales Rep", "041234567", "0211234567", "mere@");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertTrue(person.isShowing());
        assertTrue(texts(person.getWindow().getDecorView()).contains("Invalid email"));
        // Only the fifth field, the email, is replaced; the other four keep the values typed
        // above.
        views(person.getWindow().getDecorView(), EditText.class).get(4).setText("mere@shop.co.nz");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertFalse(person.isShowing());
        assertTrue(texts(contact).contains("Mere Smith"));
        // The mobile number stored is the fourth field typed, 0211234567; the third field goes to
        // a column this query does not read.
        assertEquals("Mere Smith|Sales Rep|0211234567", sql(main, "SELECT contactPerson, role, contactPersonMobile"
                + " FROM warehouseContact WHERE warehouseAccountCode=?", code));

        // The newest contact row is the layout's last child. The clicks below show its image
        // buttons in order: edit, phone, mobile and email.
        View row = contact.getChildAt(contact.getChildCount() - 1);
        ImageButton[] rowButtons = views(row, ImageButton.class).toArray(new ImageButton[0]);
        rowButtons[1].performClick();
        assertEquals("tel:041234567", dialed(main, Intent.ACTION_DIAL));
        rowButtons[2].performClick();
        assertEquals("tel:0211234567", dialed(main, Intent.ACTION_DIAL));
        rowButtons[3].performClick();
        // The email button starts ACTION_SENDTO with a mailto: URI rather than a dial intent.
        assertEquals("mailto:mere@shop.co.nz", dialed(main, Intent.ACTION_SENDTO));

        // Edit reopens the same dialog already filled in. Because sql returns exactly one line,
        // the check below also proves the row was updated rather than a second one added.
        rowButtons[0].performClick();
        person = waitForDialog("Contact Person");
        views(person.getWindow().getDecorView(), EditText.class).get(3).setText("0229999999");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0229999999", sql(main, "SELECT contactPersonMobile FROM warehouseContact"
                + " WHERE warehouseAccountCode=?", code));
        // The last row is looked up again so the click goes to the view shown after the edit.
        row = contact.getChildAt(contact.getChildCount() - 1);
        views(row, ImageButton.class).get(0).performClick();
        person = waitForDialog("Contact Person");
        // In this dialog the neutral button deletes. It opens a confirmation whose title names the
        // person.
        press(person, DialogInterface.BUTTON_NEUTRAL);
        press(waitForDialog("Do you want to DELETE Mere Smith?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(contact).contains("Mere Smith"));
        // An empty result means no row matched, so the contact was removed from the table and not
        // just from the screen.
        assertEquals("", sql(main, "SELECT contactPerson FROM warehouseContact WHERE warehouseAccountCode=?", code));

        // Branch office deleted
        button(contact, "officeImgBtn").performClick();
        // As with the contact, neutral asks to delete and the second dialog confirms.
        press(waitForDialog("Office Contact"), DialogInterface.BUTTON_NEUTRAL);
        press(waitForDialog("Office Contact?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(contact).contains("1 Quay St"));
        // sql prints null as empty, so "|" is a single row whose address and city are both empty
        // or null: the office row remains with those fields cleared.
        assertEquals("|", sql(main, "SELECT address, city FROM warehouseoffice WHERE warehouseAccountCode=?", code));
    }

    /**
     * Covers the order form and product tabs: renaming a form, reordering forms by drag and drop,
     * the product abbreviation, par UOM and daily par levels, and then how the home screen shows
     * these and lets products be reordered.
     */
    @Test
    public void productSettingsAreStoredAndShownOnTheHomeScreen() {
        MainActivity main = settings(loginToMain(), "Products");
        View screen = main.getWindow().getDecorView();
        java.util.List<OrderFormSettingLayout> forms = views(screen, OrderFormSettingLayout.class);
        // The logged-in user has three order forms.
        assertEquals(3, forms.size());
        OrderForm first = forms.get(0).getOrderForm();
        // The layouts keep their edit fields private, so ReflectionHelpers reads them; enter()
        // then commits the text as the soft keyboard's Enter would.
        EditText formName = ReflectionHelpers.getField(forms.get(0), "abbrEditTxt");
        formName.setText("Fresh");
        enter(formName);
        // id() turns the form id into a string so it can be bound as a query argument.
        assertEquals("Fresh", sql(main, "SELECT abbr FROM OrderForms WHERE orderFormId=?", id(first)));

        // formNames reads getName(), not the abbreviation, so the rename to "Fresh" does not
        // appear in these strings.
        assertEquals("Daily Fresh\nPonsonby Kitchen\nWeekly Dry Goods", formNames(forms));
        // The first form dropped on the third: the other two move up
        drop(forms.get(2), forms.get(0));
        assertEquals("Ponsonby Kitchen\nWeekly Dry Goods\nDaily Fresh", formNames(forms));
        // The largest formIndex for the login now belongs to the moved form, so the new order is
        // stored and not only shown.
        assertEquals(id(first), sql(main, "SELECT orderFormId FROM OrderForms WHERE loginId=? ORDER BY formIndex"
                + " DESC LIMIT 1", USER));

        // Products of the moved form: abbreviation, par UOM, units per UOM, manual daily par levels
        ((View) ReflectionHelpers.getField(forms.get(2), "productsImgView")).performClick();
        idleMain();
        // The first product row of the opened form. Its product code and the first form's id key
        // the OrderTarget and ProductsIndexAbbr rows checked below.
        ProductSettingLayout milk = views(screen, ProductSettingLayout.class).get(0);
        String code = milk.getProduct().getProductCode();
        edit(milk, "abbrEditTxt", "Milk 2L");
        edit(milk, "parLevelUomEditTxt", "CTN");
        edit(milk, "unitUomQtyEditTxt", "6");
        // One click on this checkbox disables the daily fields and stores OrderTargetAuto as true.
        // The second click turns manual mode back on and enables them.
        View manual = ReflectionHelpers.getField(milk, "autoParLevelCheckBox");
        EditText[] daily = ReflectionHelpers.getField(milk, "dailyParLevelEditTxt");
        manual.performClick();
        assertFalse(daily[0].isEnabled());
        assertEquals("true", sql(main, "SELECT OrderTargetAuto FROM OrderTarget WHERE productCode=? AND orderFormId=?",
                code, id(first)));
        manual.performClick();
        for (EditText day : daily) {
            assertTrue(day.isEnabled());
            // Each day gets its own Enter, because each field is committed separately.
            day.setText("2");
            enter(day);
        }
        assertEquals("Milk 2L", sql(main, "SELECT abbr FROM ProductsIndexAbbr WHERE productCode=? AND orderFormId=?",
                code, id(first)));
        // Monday and Sunday are read as the first and last daily columns; after the loop both must
        // hold 2, next to the UOM CTN and 6 units per UOM.
        assertEquals("false|CTN|6|2|2", sql(main, "SELECT OrderTargetAuto, orderTargetUOM,"
                + " orderTargetUomQtyOfUnitUom, orderTargetMonday, orderTargetSunday FROM OrderTarget"
                + " WHERE productCode=? AND orderFormId=?", code, id(first)));

        // Home: the forms in the new order with the new name, the product with its name and target
        click(screen, "Home");
        idleMain();
        String home = texts(screen);
        // Positions in the joined screen text give the order of the forms; the whole text is the
        // failure message, to make a mismatch easy to read.
        assertTrue(home, home.indexOf("Ponsonby Kitchen") < home.indexOf("Weekly Dry Goods")
                && home.indexOf("Weekly Dry Goods") < home.indexOf("Fresh"));
        click(screen, "Fresh");
        idleMain();
        ProductLayout row = views(screen, ProductLayout.class).get(0);
        assertEquals("Milk 2L", ((TextView) ReflectionHelpers.getField(row, "productNameTxtView")).getText().toString());
        String target = ((TextView) ReflectionHelpers.getField(row, "orderTargetTxtView")).getText().toString();
        // The target must be a bracketed whole number of at least 1 with no leading zero, followed
        // by the par UOM, for example "[2CTN]".
        assertTrue(target, target.matches("\\[[1-9][0-9]*CTN\\]"));

        // Product order: the first product dropped on the second
        java.util.List<ProductLayout> rows = views(screen, ProductLayout.class);
        Product second = rows.get(1).getProduct();
        // The second row is the drop target and the first row is dragged. Afterwards the first row
        // shown holds the former second product, and the lowest productIndex for the form agrees.
        drop(rows.get(1), rows.get(0));
        assertEquals(second, views(screen, ProductLayout.class).get(0).getProduct());
        assertEquals(second.getProductCode(), sql(main, "SELECT productCode FROM ProductsIndexAbbr"
                + " WHERE orderFormId=? ORDER BY productIndex LIMIT 1", id(first)));
    }

    /**
     * Covers the checkout tab: the reference, the two radio choices, and the reminder. Turning the
     * reminder on or off is guarded by the login password and followed by a music choice.
     */
    @Test
    public void checkoutSettingsAreStoredAndTheReminderAsksForThePassword() throws Exception {
        MainActivity main = settings(loginToMain(), "Checkout");
        View screen = main.getWindow().getDecorView();
        // A 90-second music entry is added to MediaStore so getAllSoundFilePaths, called with
        // 60000L, has a file to return. The music dialog must list that file after the default
        // sound.
        ContentValues music = new ContentValues();
        music.put(MediaStore.Audio.Media.DISPLAY_NAME, "bell.mp3");
        music.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        music.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        music.put(MediaStore.Audio.Media.DURATION, 90000);
        main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music);
        String bell = Player.getAllSoundFilePaths(main, 60000L).get(0);
        // Robolectric's MediaPlayer plays only sources it is told about
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        CheckoutSettingLayout layout = views(screen, CheckoutSettingLayout.class).get(0);
        EditText reference = views(layout, EditText.class).get(0);
        reference.setText("KITCHEN DOOR");
        enter(reference);
        click(layout, CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM.getDescription());
        click(layout, CheckoutSetting.BackOrderOperation.BACK_ORDER.getDescription());
        // Both choices are stored as their description text, not as enum names or ordinals.
        assertEquals("KITCHEN DOOR|" + CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM.getDescription() + "|"
                + CheckoutSetting.BackOrderOperation.BACK_ORDER.getDescription(), sql(main, "SELECT reference, basketConflictOp,"
                + " backOrderOp FROM checkout WHERE loginId=?", USER));

        // Cancelling the password leaves the box as the setting is
        click(layout, "Enable");
        // The negative button dismisses the password dialog without changing anything.
        press(waitForDialog("Login Password"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) viewWithText(layout, "Enable")).isChecked());

        // Reminder on: the password goes to the shop, then the music is chosen, the default sound first
        click(layout, "Enable");
        Dialog password = waitForDialog("Login Password");
        type(password, PASSWORD);
        press(password, DialogInterface.BUTTON_POSITIVE);
        // The music dialog opens only after the password is accepted. Item 0 is the built-in sound
        // and item 1 is the inserted file, shown by its file name.
        Dialog musicDlg = waitForDialog("Select the music to play for checkout reminding");
        ListView list = ((AlertDialog) musicDlg).getListView();
        assertEquals("Default reminder sound effect", list.getItemAtPosition(0));
        assertEquals(new File(bell).getName(), list.getItemAtPosition(1));
        chooseItem(musicDlg, 1);
        press(musicDlg, DialogInterface.BUTTON_POSITIVE);
        // The full path is stored, while the list shows only the file name.
        assertEquals("true|" + bell, sql(main, "SELECT reminder, musicPath FROM checkout"
                + " WHERE loginId=?", USER));
        // The hours field appears only while the reminder is on; the final assertion checks that
        // it is gone again.
        assertTrue(texts(layout).contains("hours before checkout cutoff time"));

        // Hours before the cutoff
        EditText hours = ReflectionHelpers.getField(ReflectionHelpers.getField(layout, "checkoutReminderLayout"),
                "reminderEditTxt");
        hours.setText("3");
        // The column reads back as a decimal such as "3.0", so ".0" is removed before comparing.
        assertEquals("3", sql(main, "SELECT reminderHour FROM checkout WHERE loginId=?", USER).replace(".0", ""));

        // Reminder off: the password is checked against the stored one
        click(layout, "Enable");
        password = waitForDialog("Login Password");
        type(password, "not" + PASSWORD);
        press(password, DialogInterface.BUTTON_POSITIVE);
        // After the wrong-password notice is confirmed, the box stays ticked and nothing in the
        // table changes.
        press(waitForDialog("Wrong password"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) viewWithText(layout, "Enable")).isChecked());
        click(layout, "Enable");
        password = waitForDialog("Login Password");
        type(password, PASSWORD);
        press(password, DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", sql(main, "SELECT reminder FROM checkout WHERE loginId=?", USER));
        assertFalse(texts(layout).contains("hours before checkout cutoff time"));
    }

    /**
     * Covers the account tab: validation and update of the user's details, registering a local
     * account, and logging out, which deletes the stored token and finishes the activity.
     */
    @Test
    public void accountDetailsAndLocalAccountAreStoredAndLogOutEmptiesTheLogin() {
        MainActivity main = settings(loginToMain(), "Account");
        View screen = main.getWindow().getDecorView();
        MyBidfoodAccountLayout account = views(screen, MyBidfoodAccountLayout.class).get(0);
        java.util.List<EditText> fields = views(account, EditText.class);
        // A single space counts as no first name: Update puts an error on the field and stores
        // nothing.
        fields.get(0).setText(" ");
        click(account, "Update");
        assertEquals("Please input first name", fields.get(0).getError().toString());
        fields.get(0).setText("Hemi");
        // Fields 3 and 4 are the mobile number and email, matching the columns checked below; the
        // last name keeps its logged-in value.
        fields.get(3).setText("0217654321");
        fields.get(4).setText("hemi@cafe.co.nz");
        click(account, "Update");
        assertEquals("Hemi|Ngata|0217654321|hemi@cafe.co.nz", sql(main, "SELECT fName, lName, mobile, email"
                + " FROM MyBidfoodAccount WHERE loginId=?", USER));

        click(screen, "Register");
        Dialog register = waitForDialog("Local Account");
        // The three fields are username, password and email; an email without a domain keeps the
        // dialog open.
        type(register, "till1", "pw1", "till@");
        press(register, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(register.getWindow().getDecorView()).contains("Invalid email"));
        // type writes over all three fields again, so the corrected email is the only change.
        type(register, "till1", "pw1", "till@cafe.co.nz");
        press(register, DialogInterface.BUTTON_POSITIVE);
        assertFalse(register.isShowing());
        assertEquals("till1|till@cafe.co.nz", sql(main, "SELECT username, email FROM LocalAccount WHERE loginId=?", USER));
        // The new account is also added to the logged-in shop object in memory, not only to the
        // table.
        assertEquals("till1", shopOf(main).getLocalAccounts().get(0).getUsername());

        // The saved authorization token is a file in Authorization.DIR; log out must delete it.
        File token = new File(Authorization.DIR, "authorization");
        assertTrue(token.exists());
        click(account, "Log Out");
        press(waitForDialog("Do you want to log out?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(token.exists());
        assertTrue(main.isFinishing());
        // The login screen waits for a password: no login with the removed token
        LoginActivity login = startLogin(shadowOf(main).getNextStartedActivity());
        idleMain();
        // An empty password field and no started activity show that the login screen did not go on
        // to the main screen by itself.
        assertEquals("", ((EditText) login.findViewById(R.id.passwordEidtTxt)).getText().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /**
     * Covers the holidays tab: choosing which anniversary holiday is observed, and toggling
     * delivery on a holiday for a warehouse, both checked in the tables and on screen.
     */
    @Test
    public void holidayDeliveriesAndTheAnniversaryAreStored() {
        MainActivity main = settings(loginToMain(), "Holidays");
        View screen = main.getWindow().getDecorView();
        assertTrue(texts(screen).contains("Wellington Anniversary"));

        // Another anniversary observed: its card replaces the old one
        HolidayLayout wellington = null;
        // Cards are scanned by their text; if several match, the last one is used.
        for (HolidayLayout card : views(screen, HolidayLayout.class)) {
            if (texts(card).startsWith("Wellington Anniversary")) {
                wellington = card;
            }
        }
        // The first image on the card opens the list of anniversary holidays to observe.
        views(wellington, ImageView.class).get(0).performClick();
        Dialog anniversary = waitForDialog("Please Select The Anniversary Holiday Observed");
        ListView names = ((AlertDialog) anniversary).getListView();
        // The Auckland entry is found by its text rather than a fixed position, so the test does
        // not depend on the list order.
        int auckland = 0;
        while (!names.getItemAtPosition(auckland).toString().startsWith("Auckland")) {
            auckland++;
        }
        chooseItem(anniversary, auckland);
        press(anniversary, DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(screen).contains("Wellington Anniversary"));
        assertTrue(texts(screen).contains("Auckland Anniversary"));
        // Exactly one observed anniversary row must remain for the login; a second row would add a
        // line to this result.
        assertEquals("Auckland Anniversary", sql(main, "SELECT name FROM PublicHolidaysList WHERE isObserved='true'"
                + " AND type=? AND loginId=?", PublicHoliday.Type.ANNIVERSARY.getDescription(), USER));

        // The first holiday, first warehouse: delivery on the holiday itself flipped, stored and shown again
        HolidayDeliverLayout days = views(screen, HolidayDeliverLayout.class).get(0);
        // The holiday and warehouse behind the first delivery grid are read from its private
        // fields.
        PublicHoliday holiday = ReflectionHelpers.getField(days, "holiday");
        String code = ((WarehouseAccount) ReflectionHelpers.getField(days, "warehouse")).getAccountCode();
        // The observed date is formatted as yyyyMMdd to match the date column of both tables.
        String day = new SimpleDateFormat("yyyyMMdd").format(holiday.getObservedDate().getTime());
        // The two counts give the stored state as "n|m". A click may write to either table, for
        // example changing "0|0" to "1|0" or "0|1", so only inequality is asserted.
        String query = "SELECT (SELECT count(*) FROM noDeliver WHERE warehouseAccountCode=? AND date=?)"
                + ", (SELECT count(*) FROM extraDeliver WHERE warehouseAccountCode=? AND date=?)";
        String stored = sql(main, query, code, day, code, day);
        // Child 2 of the grid is the holiday's own cell. The resource id its drawable was created
        // from shows which image it displays.
        ImageView cell = (ImageView) ((GridView) days.getChildAt(1)).getChildAt(2);
        int shown = shadowOf(cell.getDrawable()).getCreatedFromResId();
        cell.performClick();
        assertNotEquals(stored, sql(main, query, code, day, code, day));
        // Reopening the tab rebuilds the layouts, so the cell is found again. A different image
        // then shows that the stored change is read back.
        settings(main, "Holidays");
        cell = (ImageView) ((GridView) views(screen, HolidayDeliverLayout.class).get(0).getChildAt(1)).getChildAt(2);
        assertTrue(shown != shadowOf(cell.getDrawable()).getCreatedFromResId());
        cell.performClick();
        // A second click returns both counts to their values before the test.
        assertEquals(stored, sql(main, query, code, day, code, day));
    }

    /**
     * Covers exporting settings to an .xls and importing them again: rejecting a file that is not
     * a workbook, and importing a file written by another login, where warehouse rows move to this
     * login's accounts.
     */
    @Test
    public void settingsExportedToAnXlsAreImportedAgainAlsoFromAnotherLogin() throws Exception {
        MainActivity main = settings(loginToMain(), "Warehouses");
        View screen = main.getWindow().getDecorView();
        String days = "SELECT warehouseAccountCode, mon, tue, wed, thu, fri, sat, sun FROM DeliverDays WHERE loginId=?"
                + " ORDER BY warehouseAccountCode";
        // The delivery days of all warehouses for the login form the baseline that the import must
        // restore.
        String exported = sql(main, days, USER);

        click(screen, "Export");
        Dialog export = waitForDialog("Export the following setting(s)");
        // The item at the ACCOUNT position is chosen before the export; the sheet check below
        // shows the account table is then left out.
        chooseItem(export, MainActivity.SettingOption.ACCOUNT.ordinal());
        press(export, DialogInterface.BUTTON_POSITIVE);
        // The export directory must hold exactly one file, the new .xls.
        File[] files = main.getExportDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".xls"));
        assertTrue(texts(waitForDialog("Settings exported to ").getWindow().getDecorView())
                .contains(files[0].getAbsolutePath()));
        // jxl reads the workbook back. Besides the scheme sheet, each exported table is a sheet
        // named after it.
        Workbook book = Workbook.getWorkbook(files[0]);
        java.util.List<String> sheets = Arrays.asList(book.getSheetNames());
        assertTrue(sheets.toString(), sheets.containsAll(Arrays.asList(ExportImportExcelScheme.SCHEME_SHEET_NAME,
                "DeliverDays", "checkout", "OrderForms", "PublicHolidaysList")));
        assertFalse(sheets.toString(), sheets.contains("MyBidfoodAccount"));
        book.close();

        // A changed delivery day comes back with the import
        GridView grid = (GridView) views(screen, WarehouseSettingDeliverDaysLayout.class).get(0)
                .getChildAt(1);
        // Sunday of the first warehouse is toggled, so the import has something to undo.
        grid.getChildAt(6).performClick();
        assertNotEquals(exported, sql(main, days, USER));
        File notAWorkbook = new File(main.getExportDir(), "notes.xls");
        java.nio.file.Files.write(notAWorkbook.toPath(), "not a workbook".getBytes());
        // A file with an .xls name but no workbook content must be rejected with an error dialog
        // and no import.
        importFile(main, notAWorkbook);
        press(waitForDialog("Invalid import setting excel file"), DialogInterface.BUTTON_POSITIVE);
        importFile(main, files[0]);
        press(waitForDialog("Import the following setting(s)"), DialogInterface.BUTTON_POSITIVE);
        press(waitForDialog("Settings imported"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(exported, sql(main, days, USER));

        // A file of another login: its rows go to this login's account on the same warehouse, a row of an
        // unknown warehouse to no account
        File other = new File(main.getExportDir(), "other.xls");
        // createWorkbook with a source workbook makes a writable copy. Cell (1,1) of the scheme
        // sheet holds the login id, changed here to cafe9.
        WritableWorkbook copy = Workbook.createWorkbook(other, Workbook.getWorkbook(files[0]));
        ((Label) copy.getSheet(ExportImportExcelScheme.SCHEME_SHEET_NAME).getWritableCell(1, 1)).setString("cafe9");
        WritableSheet sheet = copy.getSheet("DeliverDays");
        // Entries 1 and 2 match sheet rows 1 and 2. Each collects columns 3 to 9, every value
        // prefixed with "|", in the same shape sql gives for mon..sun after the account code.
        String[] rowDays = {"", "", ""};
        for (int row = 1; row < 3; row++) {
            for (int column = 3; column < 10; column++) {
                rowDays[row] += "|" + sheet.getCell(column, row).getContents();
            }
            ((Label) sheet.getWritableCell(1, row)).setString("OTHER0" + row);
        }
        // The expected account is taken from row 1's column 0: "21" maps to HARB01 and any other
        // value to HARB02.
        String account = sheet.getCell(0, 1).getContents().equals("21") ? "HARB01" : "HARB02";
        ((Label) sheet.getWritableCell(0, 2)).setString("99");
        copy.write();
        copy.close();
        importFile(main, other);
        press(waitForDialog("The imported Login ID cafe9 is different from your Login ID"), DialogInterface.BUTTON_POSITIVE);
        press(waitForDialog("Import the following setting(s)"), DialogInterface.BUTTON_POSITIVE);
        waitForDialog("Settings imported");
        // Row 2's days come first with an empty account code, which sorts before any code, then
        // row 1's days under the mapped account. For example: "|true|...\nHARB01|false|...".
        assertEquals(rowDays[2] + "\n" + account + rowDays[1], sql(main, days, USER));
    }

    // Rules: display names unique and not empty, every contact field checked, holiday dates moving delivery days
    @Test
    public void namesAreUniqueContactsCompleteAndHolidayDatesMoveDeliveryDays() throws Exception {
        // Runs in three parts: the Products tab, the Warehouses tab, and then the home screen.
        MainActivity main = settings(loginToMain(), "Products");
        View screen = main.getWindow().getDecorView();
        java.util.List<OrderFormSettingLayout> forms = views(screen, OrderFormSettingLayout.class);
        OrderForm form = forms.get(0).getOrderForm();
        String name = form.getAbbr();
        EditText formName = ReflectionHelpers.getField(forms.get(0), "abbrEditTxt");
        // A name made only of spaces is treated as empty.
        formName.setText("  ");
        enter(formName);
        assertEquals("Please input the display name", formName.getError().toString());
        // Another form's abbreviation in upper case is rejected, so the uniqueness check ignores
        // case.
        formName.setText(forms.get(1).getOrderForm().getAbbr().toUpperCase());
        enter(formName);
        assertEquals("Is used by another Order Form", formName.getError().toString());
        // Neither rejected value reached the table: the abbreviation is still the one read before
        // the edits.
        assertEquals(name, sql(main, "SELECT abbr FROM OrderForms WHERE orderFormId=?", id(form)));

        ((View) ReflectionHelpers.getField(forms.get(0), "productsImgView")).performClick();
        idleMain();
        java.util.List<ProductSettingLayout> products = views(screen, ProductSettingLayout.class);
        // The second product is given the first product's abbreviation; the error quotes the taken
        // name in brackets.
        EditText productName = ReflectionHelpers.getField(products.get(1), "abbrEditTxt");
        String taken = products.get(0).getProduct().getAbbr();
        productName.setText(taken);
        enter(productName);
        assertEquals("[" + taken + "] is used by another product", productName.getError().toString());
        productName.setText(" ");
        enter(productName);
        assertEquals("Please input product abbreviation", productName.getError().toString());

        // Contact person: each field in turn, then an email another person has
        settings(main, "Warehouses");
        WarehouseSettingContactLayout contact = views(screen, WarehouseSettingContactLayout.class).get(0);
        String[] errors = {"Please input the name", "Please input the position", "Please input the phone number",
                "Please input the mobile number", "Please input the email"};
        String[] values = {"Ana", "Chef", "041111111", "0211111111", "ana@cafe.co.nz"};
        button(contact, "addContactPersonImgBtn").performClick();
        Dialog person = waitForDialog("Contact Person");
        java.util.List<EditText> fields = views(person.getWindow().getDecorView(), EditText.class);
        // Each press reports only the first empty field. Press i shows field i's error, and then
        // field i is filled, so after five rounds all fields hold values.
        for (int i = 0; i < errors.length; i++) {
            press(person, DialogInterface.BUTTON_POSITIVE);
            assertTrue(person.isShowing());
            assertEquals(errors[i], fields.get(i).getError().toString());
            fields.get(i).setText(values[i]);
        }
        // With every field valid, this sixth press saves and closes the dialog.
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertFalse(person.isShowing());
        button(contact, "addContactPersonImgBtn").performClick();
        person = waitForDialog("Contact Person");
        type(person, "Bo", "Driver", "042222222", "0222222222", "bo@cafe.co.nz");
        press(person, DialogInterface.BUTTON_POSITIVE);
        View bo = contact.getChildAt(contact.getChildCount() - 1);
        views(bo, ImageButton.class).get(0).performClick();
        person = waitForDialog("Contact Person");
        fields = views(person.getWindow().getDecorView(), EditText.class);
        // The first person's email in different case is refused, and the error names the person
        // who has it.
        fields.get(4).setText("ANA@cafe.co.nz");
        press(person, DialogInterface.BUTTON_POSITIVE);
        assertEquals("This is the email of Ana", fields.get(4).getError().toString());
        // The query has no login filter and returns two lines, so both stored emails are unchanged
        // and there is no third contact.
        assertEquals("ana@cafe.co.nz\nbo@cafe.co.nz", sql(main, "SELECT contactPersonEmail FROM warehouseContact"
                + " ORDER BY contactPersonEmail"));

        // Holiday dates as the holiday screen stores them: no delivery on the first delivery day, an
        // extra delivery on a day without one; the main screen reads them for the delivery days
        WarehouseAccount warehouse = firstWarehouse(main);
        // The first available checkout date is a delivery day. The loop moves forward one day at a
        // time to the first following day that is not a delivery day.
        Calendar noDelivery = warehouse.getAvailableCheckoutDeliverDates().get(0);
        Calendar extra = (Calendar) noDelivery.clone();
        do {
            extra.add(Calendar.DAY_OF_YEAR, 1);
        } while (warehouse.isDeliverDay(extra));
        // DatabaseManager writes the holiday dates directly, as the holiday screen stores them.
        DatabaseManager db = new DatabaseManager(main);
        PublicHoliday holiday = db.readOneYearPublicHolidays(shopOf(main).getUserInfo()).get(0);
        db.addHolidayNoDeliverDate(holiday, noDelivery, warehouse, shopOf(main).getUserInfo());
        db.addHolidayExtraDeliverDate(holiday, extra, warehouse, shopOf(main).getUserInfo());
        db.close();
        // Going Home makes the main screen read the dates. The checks below use the warehouse
        // object obtained earlier.
        click(screen, "Home");
        idleMain();
        assertFalse(warehouse.isDeliverDay(noDelivery));
        assertTrue(warehouse.isDeliverDay(extra));
        Calendar before = (Calendar) extra.clone();
        before.add(Calendar.DAY_OF_YEAR, -1);
        // From the day before the extra date, the next delivery day is the extra date itself,
        // compared by day.
        assertEquals(day(extra), day(warehouse.getNextDeliverDay(before)));
        // The no-delivery date must be missing from every available checkout date.
        for (Calendar date : warehouse.getAvailableCheckoutDeliverDates()) {
            assertNotEquals(day(noDelivery), day(date));
        }
    }

    // ==-- helpers --==

    /** Opens the Settings screen and the tab with the given name, as a user taps them. */
    private static MainActivity settings(MainActivity main, String tab) {
        // Settings is tapped first, so the tab labels exist before they are searched for.
        click(main.getWindow().getDecorView(), "Settings");
        idleMain();
        ((View) viewWithText(main.getWindow().getDecorView(), tab).getParent()).performClick();
        idleMain();
        // Returning the same activity lets calls chain, as in settings(loginToMain(), tab).
        return main;
    }

    private static String id(OrderForm form) {
        // The id as a string, ready to be bound to a "?" in sql.
        return String.valueOf(form.getOrderFormId());
    }

    private static String formNames(java.util.List<OrderFormSettingLayout> rows) {
        StringBuilder sb = new StringBuilder();
        for (OrderFormSettingLayout row : rows) {
            // A newline goes before every name except the first, for example "A\nB\nC".
            sb.append(sb.length() > 0 ? "\n" : "").append(row.getOrderForm().getName());
        }
        return sb.toString();
    }

    /** A user's drop of the dragged row on the target row (the drag started by a long press). */
    private static void drop(View target, View dragged) {
        // DRAG_STARTED carrying the dragged row as local state comes before DROP, the order the
        // framework delivers them. The drop's clip data is one plain-text item with empty text.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setLocalState(dragged).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setLocalState(dragged).setClipData(ClipData.newPlainText("id", "")).build());
        idleMain();
    }

    /** Enter released in the field, as the soft keyboard's Enter does. */
    private static void enter(EditText field) {
        // Only ACTION_UP is sent; no ACTION_DOWN comes before it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idleMain();
    }

    private static void edit(View layout, String field, String text) {
        // The field is private, so it is read by name through ReflectionHelpers.
        EditText editText = ReflectionHelpers.getField(layout, field);
        editText.setText(text);
        enter(editText);
    }

    /** Import pressed, and the file picked in the document picker Android opens for it. */
    private static void importFile(MainActivity main, File file) {
        click(main.getWindow().getDecorView(), "Import");
        // Import must start ACTION_OPEN_DOCUMENT. The chosen file is fed back as RESULT_OK with a
        // file: URI, which is the shape a picker result takes.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleMain();
    }

    private static String day(Calendar date) {
        // Comparing yyyyMMdd strings compares dates by day, ignoring the time of day.
        return new SimpleDateFormat("yyyyMMdd").format(date.getTime());
    }

    /** The warehouse shown first on the settings screen (WarehouseAccount order). */
    private static WarehouseAccount firstWarehouse(MainActivity main) {
        // The values of the warehouse map are copied into a list and sorted by WarehouseAccount's
        // natural order; get(0) throws if there are none.
        java.util.ArrayList<WarehouseAccount> list = new java.util.ArrayList<>(shopOf(main).getWarehouses().values());
        java.util.Collections.sort(list);
        return list.get(0);
    }

    private static ImageButton button(View layout, String field) {
        // ReflectionHelpers.getField is generic, so the field is returned as an ImageButton
        // without an explicit cast.
        return ReflectionHelpers.getField(layout, field);
    }

    /** Types the values into the dialog's text fields, top to bottom. */
    private static void type(Dialog dlg, String... values) {
        // Fields after the last value keep their text; more values than fields would throw on get.
        java.util.List<EditText> fields = views(dlg.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
    }

    /** Presses a button of a platform or support AlertDialog. */
    private static void press(Dialog dlg, int which) {
        // A support AlertDialog is not an android.app.AlertDialog, so it is pressed through
        // clickButton instead.
        if (dlg instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dlg).getButton(which).performClick();
        } else {
            clickButton(dlg, which);
        }
        idleMain();
    }

    /** The data of the activity just started, which must have the given action. */
    private static String dialed(MainActivity main, String action) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next intent
        // started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getData().toString();
    }

    /** The rows the query gives, columns joined by "|" and rows by "\n". */
    private static String sql(Context context, String query, String... args) {
        // A separate read-only connection to MyOrder.db is opened and closed on every call, apart
        // from the app's own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("MyOrder.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // The args bind to the "?" placeholders in order.
        Cursor cursor = db.rawQuery(query, args);
        while (cursor.moveToNext()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Null prints as empty, so null and "" read the same; two null columns give "|".
                sb.append(i > 0 ? "|" : "").append(cursor.isNull(i) ? "" : cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        // A query with no rows returns the empty string.
        return sb.toString();
    }
}
