/*
 * Shows a warehouse account's office contact (street address, suburb, city, post code, phone) and
 * its contact persons, and lets the user add, edit and delete them. The constructor builds the
 * fixed office rows and the "Contact Person" heading, then calls updateOffice and
 * updateContactPersons to fill them from the Contact object held by the warehouse. Edit buttons
 * open AlertDialogs that hold an inner edit form. On OK each dialog validates its form, writes the
 * values into the shared Contact or ContactPerson, saves them through a new DatabaseManager and
 * refreshes the views. Calls, emails and navigation are handed to MainActivity.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.norvoza.AndroidUtils;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Keeps references to every view it later retexts, hides or re-icons, and to the same Contact
 * object that the office dialog edits in place. Changes made through a dialog therefore appear on
 * the next updateOffice or updateContactPersons call without reloading anything.
 */
public class WarehouseSettingContactLayout extends ConstraintLayout {

    /**
     * Serves as the Context for every view and dialog built here, and as the target of the phone,
     * email and navigation actions.
     */
    MainActivity mainActivity;

    TextView officeTxtView;
    ImageButton officeImgBtn;
    TextView addressTxtView;
    ImageButton goOfficeImgBtn;
    TextView phoneTxtView;
    ImageButton phoneOfficeImgBtn;
    TextView contactPersonTxtView;
    ImageButton addContactPersonImgBtn;
    /**
     * Set anew by each editOffice call and read by officeOkBtnClicked, so the OK handler always
     * validates the form of the dialog that is currently open.
     */
    OfficeEditLayout officeLayout;
    ContactPersonLayout contactPersonLayout;

    /**
     * Every DatabaseManager write in this class receives this warehouse. updateContactPersons
     * reads the person list from it through getContact() on each call.
     */
    WarehouseAccount warehouse;
    /**
     * Used only to supply getUserInfo() to each DatabaseManager store, add, update and delete
     * call.
     */
    OnlineShop onlineShop;
    /**
     * Fetched once in the constructor. The office dialog, updateOffice, phoneOffice and the
     * navigate button all read or mutate this one object. Its string getters must not return null,
     * because every use calls trim() on the result.
     */
    WarehouseAccount.Contact contact;

    public WarehouseSettingContactLayout(MainActivity mainActivity, WarehouseAccount warehouse, OnlineShop shop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.warehouse = warehouse;
        this.onlineShop = shop;
        contact = warehouse.getContact();

        // Full width and content height, so the panel grows as updateContactPersons adds person
        // rows below the heading.
        this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        // ConstraintSet addresses views by id, and the children are connected to this.getId() as
        // their parent anchor, so this panel goes through Helper.setViewId before any connect
        // call.
        Helper.setViewId(this);

        officeTxtView = new TextView(mainActivity);
        Helper.setViewId(officeTxtView);
        officeTxtView.setTypeface(null, Typeface.BOLD);
        officeTxtView.setTextColor(Color.BLACK);
        officeTxtView.setText("Branch Office");
        this.addView(officeTxtView);
        // Each block that follows calls addView first and only then clone, because clone copies
        // the constraints of the children present at that moment. applyTo then writes the whole
        // set back, so constraints set in earlier blocks are kept. The margins passed to connect
        // are in pixels.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(officeTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
        constraintSet.connect(officeTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 30);
        constraintSet.applyTo(this);

        officeImgBtn = new ImageButton(mainActivity);
        Helper.setViewId(officeImgBtn);
        // The icon shows "add location" while no street address is stored, and "edit" once one
        // exists. updateOffice, called at the end of the constructor, makes the same choice again
        // after every change.
        if (contact.getAddress().trim().length() == 0) {
            officeImgBtn.setImageResource(R.drawable.add_location_green_24dp);
        } else {
            officeImgBtn.setImageResource(R.drawable.edit_green_24dp);
        }
        officeImgBtn.setPadding(0, 0, 0, 0);
        officeImgBtn.setBackgroundColor(Color.TRANSPARENT);
        officeImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editOffice();
            }
        });
        this.addView(officeImgBtn);
        constraintSet.clone(this);
        constraintSet.connect(officeImgBtn.getId(), ConstraintSet.START, officeTxtView.getId(), ConstraintSet.END, 10);
        // Puts the icon on the same vertical centre as the "Branch Office" heading, 10 px to its
        // right.
        constraintSet.centerVertically(officeImgBtn.getId(), officeTxtView.getId());
        constraintSet.applyTo(this);

        addressTxtView = new TextView(mainActivity);
        Helper.setViewId(addressTxtView);
        addressTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        // The address can span up to three lines: street, optional suburb, then city and post
        // code.
        addressTxtView.setSingleLine(false);
        addressTxtView.setTextColor(Color.BLACK);
        String address = contact.getAddress().trim();
        String suburb = contact.getSuburb().trim();
        String city = contact.getCity().trim();
        String postCode = contact.getPostCode().trim();
        String phone = contact.getPhone().trim();
        // A single space stands in for a blank address. Otherwise the lines are joined: address
        // "12 Main St", suburb "" and city "Springfield" with post code "1010" give "12 Main
        // St\nSpringfield 1010", because an empty suburb adds no line. updateOffice runs at the
        // end of the constructor and sets the final text and visibility.
        if (address.trim().length() == 0) {
            addressTxtView.setText(" ");
        } else {
            String str = address + "\n";
            if (suburb.length() > 0) {
                str += suburb + "\n";
            }
            str += city + " " + postCode;
            addressTxtView.setText(str);
        }
        this.addView(addressTxtView);
        constraintSet.clone(this);
        constraintSet.connect(addressTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
        // The address block sits 20 px below the heading, aligned with the heading's left margin
        // of 30 px.
        constraintSet.connect(addressTxtView.getId(), ConstraintSet.TOP, officeTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        goOfficeImgBtn = new ImageButton(mainActivity);
        Helper.setViewId(goOfficeImgBtn);
        goOfficeImgBtn.setImageResource(R.drawable.car_green_24dp);
        goOfficeImgBtn.setPadding(0, 0, 0, 0);
        goOfficeImgBtn.setBackgroundColor(Color.TRANSPARENT);
        this.addView(goOfficeImgBtn);
        goOfficeImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the contact at click time, so it uses the latest saved edit. Only the
                // untrimmed address, suburb and city are passed; post code and phone are not.
                mainActivity.navigateToAddress(contact.getAddress(), contact.getSuburb(), contact.getCity());
            }
        });
        constraintSet.clone(this);
        // The address text view wraps its content, so the car icon follows the end of the widest
        // address line and is centred on the whole block.
        constraintSet.connect(goOfficeImgBtn.getId(), ConstraintSet.START, addressTxtView.getId(), ConstraintSet.END, 10);
        constraintSet.centerVertically(goOfficeImgBtn.getId(), addressTxtView.getId());
        constraintSet.applyTo(this);

        phoneTxtView = new TextView(mainActivity);
        Helper.setViewId(phoneTxtView);
        phoneTxtView.setSingleLine(true);
        // A blank phone shows a space. updateOffice hides this row entirely when the phone or the
        // address is blank.
        if (phone.trim().length() == 0) {
            phoneTxtView.setText(" ");
        } else {
            phoneTxtView.setText(phone);
        }
        phoneTxtView.setTextColor(Color.BLACK);
        phoneTxtView.setSingleLine(true);
        this.addView(phoneTxtView);
        constraintSet.clone(this);
        constraintSet.connect(phoneTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
        constraintSet.connect(phoneTxtView.getId(), ConstraintSet.TOP, addressTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        phoneOfficeImgBtn = new ImageButton(mainActivity);
        Helper.setViewId(phoneOfficeImgBtn);
        phoneOfficeImgBtn.setImageResource(R.drawable.phone_green_24dp);
        phoneOfficeImgBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        phoneOfficeImgBtn.setPadding(0, 0, 0, 0);
        phoneOfficeImgBtn.setBackgroundColor(Color.TRANSPARENT);
        this.addView(phoneOfficeImgBtn);
        phoneOfficeImgBtn.setClickable(true);
        phoneOfficeImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneOffice();
            }
        });
        constraintSet.clone(this);
        // The call icon sits 30 px to the right of the phone number, centred on it.
        constraintSet.connect(phoneOfficeImgBtn.getId(), ConstraintSet.START, phoneTxtView.getId(), ConstraintSet.END, 30);
        constraintSet.centerVertically(phoneOfficeImgBtn.getId(), phoneTxtView.getId());
        constraintSet.applyTo(this);

        contactPersonTxtView = new TextView(mainActivity);
        Helper.setViewId(contactPersonTxtView);
        contactPersonTxtView.setTypeface(null, Typeface.BOLD);
        contactPersonTxtView.setTextColor(Color.BLACK);
        contactPersonTxtView.setText("Contact Person");
        this.addView(contactPersonTxtView);
        constraintSet.clone(this);
        constraintSet.connect(contactPersonTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
        // The heading is anchored to the phone row. When updateOffice sets the phone and address
        // rows to GONE, ConstraintLayout collapses them and the heading moves up under the office
        // heading.
        constraintSet.connect(contactPersonTxtView.getId(), ConstraintSet.TOP, phoneTxtView.getId(), ConstraintSet.BOTTOM, 30);
        constraintSet.applyTo(this);

        addContactPersonImgBtn = new ImageButton(mainActivity);
        Helper.setViewId(addContactPersonImgBtn);
        addContactPersonImgBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addContactPersonImgBtn.setPadding(0, 0, 0, 0);
        addContactPersonImgBtn.setBackgroundColor(Color.TRANSPARENT);
        addContactPersonImgBtn.setImageResource(R.drawable.add_person_24dp);
        this.addView(addContactPersonImgBtn);
        addContactPersonImgBtn.setClickable(true);
        addContactPersonImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null puts the dialog into add mode: empty fields and no Delete button.
                editContactPerson(null);
            }
        });
        constraintSet.clone(this);
        // The add-person icon sits 30 px to the right of the "Contact Person" heading.
        constraintSet.connect(addContactPersonImgBtn.getId(), ConstraintSet.START, contactPersonTxtView.getId(), ConstraintSet.END, 30);
        constraintSet.centerVertically(addContactPersonImgBtn.getId(), contactPersonTxtView.getId());
        constraintSet.applyTo(this);

        // This order fills the office rows and fixes their visibility first. Then one
        // ContactPersonLayout per stored person is chained below the heading.
        updateOffice();
        updateContactPersons();
    }


    private void addContactPerson() {

    }

    /**
     * Rebuilds the office text from the trimmed contact fields and decides what is shown. With a
     * street address, the address and car icon are visible, the phone row is visible only if the
     * phone is non-blank, and the edit icon appears. Without a street address, all four views are
     * hidden even if a phone is stored, and the add-location icon returns. For example, address ""
     * with phone "555" hides the phone row.
     */
    private void updateOffice() {
        String address = contact.getAddress().trim();
        String suburb = contact.getSuburb().trim();
        String city = contact.getCity().trim();
        String postCode = contact.getPostCode().trim();
        String phone = contact.getPhone().trim();

        // str stays empty when the address is blank, and that selects the hide branch below. In
        // that case addressTxtView keeps its previous text but is set to GONE.
        String str = "";
        if (address.trim().length() > 0) {
            str = address + "\n";
            if (suburb.length() > 0) {
                str += suburb + "\n";
            }
            str += city + " " + postCode;
            addressTxtView.setText(str);
        }
        // The phone text is always refreshed; only its visibility depends on the checks below.
        phoneTxtView.setText(phone.trim());
        if (str.length() > 0) {
            addressTxtView.setVisibility(View.VISIBLE);
            goOfficeImgBtn.setVisibility(View.VISIBLE);
            if (phone.trim().length() > 0) {
                phoneTxtView.setVisibility(View.VISIBLE);
                phoneOfficeImgBtn.setVisibility(View.VISIBLE);
            } else {
                phoneTxtView.setVisibility(View.GONE);
                phoneOfficeImgBtn.setVisibility(View.GONE);
            }
            officeImgBtn.setImageResource(R.drawable.edit_green_24dp);
        } else {
            addressTxtView.setVisibility(View.GONE);
            goOfficeImgBtn.setVisibility(View.GONE);
            phoneTxtView.setVisibility(View.GONE);
            phoneOfficeImgBtn.setVisibility(View.GONE);
            officeImgBtn.setImageResource(R.drawable.add_location_green_24dp);
        }
    }

    /**
     * Rebuilds every person row from scratch on each call, so adding, editing and deleting all
     * share this one refresh path. Existing ContactPersonLayout children are removed first. Then
     * one row per person is added in list order, each one anchored 10 px below the previous row.
     * For two persons, row 1 sits under the heading and row 2 under row 1. An empty list leaves
     * only the heading.
     */
    private void updateContactPersons() {
        int count = this.getChildCount();
        // The loop walks backwards because removeView shifts later children down one index. A
        // forward loop would skip the child that follows each removed row.
        for (int ii = count - 1; ii >= 0; ii--) {
            View view = getChildAt(ii);
            if (view instanceof ContactPersonLayout) {
                this.removeView(view);
            }
        }

        // The list is read from warehouse.getContact() on each call, so additions and removals
        // made on that list by the dialog handlers show up here.
        ArrayList<WarehouseAccount.Contact.ContactPerson> persons = this.warehouse.getContact().getContactPersons();
        View topView = contactPersonTxtView;
        for (WarehouseAccount.Contact.ContactPerson person : persons) {
            ContactPersonLayout layout = new ContactPersonLayout(mainActivity, person);
            this.addView(layout);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            // The start margin is 0 because each ContactPersonLayout applies its own 30 px inner
            // start margin to its text.
            constraintSet.connect(layout.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
            constraintSet.connect(layout.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 10);
            constraintSet.applyTo(this);

            // The next row chains to this one. Removing any row therefore forces the full rebuild
            // above rather than a single removeView.
            topView = layout;
        }

    }

    /**
     * Dials the trimmed office phone read at click time. The button is only visible when that
     * phone is non-blank, per updateOffice.
     */
    private void phoneOffice() {
        String phone = contact.getPhone().trim();
        mainActivity.makePhoneCall(phone);
    }


    /**
     * Opens a dialog that cannot be cancelled, holding a new OfficeEditLayout prefilled from
     * contact. Cancel discards the form. Delete appears only when a street address is stored. OK
     * runs officeOkBtnClicked, which closes the dialog only after the input passes validation.
     */
    private void editOffice() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        officeLayout = new OfficeEditLayout(mainActivity, contact);
        // A null listener still makes the builder create the OK button. Its real handler is
        // attached in onShow below.
        DialogInterface.OnClickListener okBtnListiner = null;
        builder.setCancelable(false)
                .setTitle("Office Contact")
                .setView(officeLayout)
                .setPositiveButton("OK", okBtnListiner)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // Without a stored street address there is no office to delete, so the neutral button is
        // left off.
        if (contact.getAddress().trim().length() > 0) {
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The neutral button uses a DialogInterface listener, so the edit dialog
                    // closes on its own before the confirmation dialog opens.
                    officeDeleteBtnClicked();
                }
            });
        }
        final AlertDialog dlg = builder.create();

        // Replace the positive button handler so the dialog stays open when validation fails
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton is read inside onShow because the dialog's buttons are available from
                // then on.
                final Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        officeOkBtnClicked(dlg);
                    }
                });
            }
        });
        dlg.show();
    }

    /**
     * Validates in a fixed order: street address first, then city; suburb, post code and phone may
     * be empty. On the first failure the field is cleared, focused without selection and marked
     * with an error, and the dialog stays open. On success all five trimmed values go into
     * contact, the panel is refreshed, the office is saved and the dialog is closed. A
     * whitespace-only address such as "   " trims to "" and fails.
     */
    private void officeOkBtnClicked(AlertDialog dlg) {
        String address = officeLayout.getAddress().trim();
        if (address.length() == 0) {
            // Clearing the field removes whitespace-only input, so the error shows on an empty
            // field. Nothing is selected because nothing remains.
            officeLayout.setAddress("");
            officeLayout.setAddressFocused(false);
            officeLayout.setAddressError("Please input office street address");
        } else {
            String suburb = officeLayout.getSuburb().trim();
            String city = officeLayout.getCity().trim();
            if (city.length() == 0) {
                officeLayout.setCity("");
                officeLayout.setCityFocused(false);
                officeLayout.setCityError("Please input city");
            } else {
                String postCode = officeLayout.getPostCode().trim();
                String phone = officeLayout.getPhone().trim();

                // These setters mutate the shared Contact in place. updateOffice, the navigate
                // button and phoneOffice read this same object.
                this.contact.setAddress(address);
                this.contact.setSuburb(suburb);
                this.contact.setCity(city);
                this.contact.setPostCode(postCode);
                this.contact.setPhone(phone);

                // The screen is refreshed before the save, so it shows the edit even if
                // storeWarehouseOffice throws.
                updateOffice();

                // Any exception from the save is logged and swallowed. The in-memory change stays
                // and the dialog still closes.
                try {
                    DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                    databaseManager.storeWarehouseOffice(warehouse, onlineShop.getUserInfo());
                    databaseManager.close();
                } catch (Exception exception) {
                    Log.e("MyOrder", "Exception ", exception);
                }
                dlg.dismiss();
            }
        }


    }

    /**
     * Asks for confirmation, naming the warehouse by its description in both title and message.
     * The dialog cannot be cancelled, so only YES (which calls deleteOffice) or NO closes it.
     */
    private void officeDeleteBtnClicked() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage("Do you want to DELETE " + this.warehouse.getWarehouseDescription() + " Office Contact?")
                .setTitle("Delete " + this.warehouse.getWarehouseDescription() + " Office Contact")
                .setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteOffice();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Deleting the office means blanking all five fields to "" rather than null, so later trim()
     * calls keep working. updateOffice then hides the office rows and shows the add-location icon.
     * The blanked office is saved through the same storeWarehouseOffice call that the edit path
     * uses.
     */
    private void deleteOffice() {
        this.contact.setAddress("");
        this.contact.setSuburb("");
        this.contact.setCity("");
        this.contact.setPostCode("");
        this.contact.setPhone("");

        updateOffice();
        try {
            DatabaseManager databaseManager = new DatabaseManager(mainActivity);
            databaseManager.storeWarehouseOffice(warehouse, onlineShop.getUserInfo());
            databaseManager.close();
        } catch (Exception exception) {
            Log.e("MyOrder", "Exception ", exception);
        }
    }


    /**
     * Shared add and edit dialog for a contact person. A null person opens empty fields with no
     * Delete button, and OK routes to addContactPerson. A non-null person prefills the form,
     * offers Delete, and OK routes to the three-argument editContactPerson. In both cases the
     * dialog stays open until validation passes.
     */
    private void editContactPerson(final WarehouseAccount.Contact.ContactPerson person) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // Declared final so the onShow handler can hand this same form to the add or edit method.
        final ContactPersonEditLayout contactPersonEditLayout = new ContactPersonEditLayout(mainActivity, person);
        DialogInterface.OnClickListener okBtnListiner = null;
        builder.setCancelable(false)
                .setTitle("Contact Person")
                .setView(contactPersonEditLayout)
                .setPositiveButton("OK", okBtnListiner)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // Delete is offered only for an existing person; in add mode there is nothing to remove.
        if(person != null) {
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The neutral button closes the edit dialog by default; deleteContactPerson
                    // then asks for confirmation.
                    deleteContactPerson(person);
                }
            });
        }
        final AlertDialog dlg = builder.create();

        // Replace the positive button handler so the dialog stays open when validation fails
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                final Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The person captured when the dialog opened decides the mode: null means
                        // add, otherwise edit.
                        if (person == null) {
                            addContactPerson(dlg, contactPersonEditLayout);
                        } else {
                            editContactPerson(dlg, contactPersonEditLayout, person);
                        }
                    }
                });
            }
        });
        dlg.show();
    }

    /**
     * Confirmation before deletion, naming the person in the message and the warehouse description
     * in the title. The dialog cannot be cancelled, so the choice is YES or NO.
     */
    private void deleteContactPerson(final WarehouseAccount.Contact.ContactPerson person) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage("Do you want to DELETE " + person.getName() + "?")
                .setTitle("Delete " + this.warehouse.getWarehouseDescription() + " Contact Person")
                .setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteContactPersonConfirmed(person);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }
    /**
     * Removes the person from the warehouse's in-memory list, then deletes it from the database,
     * then rebuilds the rows. List.remove(Object) removes the first element equal to person. A
     * database exception is logged; the person is still gone from the list and from the screen.
     */
    private void deleteContactPersonConfirmed(final WarehouseAccount.Contact.ContactPerson person) {
        this.warehouse.getContact().getContactPersons().remove(person);
        try {
            DatabaseManager databaseManager = new DatabaseManager(mainActivity);
            databaseManager.deleteContactPerson(warehouse, person, onlineShop.getUserInfo());
            databaseManager.close();
        } catch (Exception exception) {
            Log.e("MyOrder", "Exception", exception);
        }

        updateContactPersons();
    }

    /**
     * Add-mode OK handler. Fields are checked in order (name, position, phone, mobile, email), and
     * the first failure stops the chain with an error on that field while the dialog stays open.
     * All five are required, and the email must also pass AndroidUtils.isValidEmail. The form's
     * getters return trimmed text. On success a new person is appended to the list, saved, the
     * dialog is closed and the rows are rebuilt.
     */
    private void addContactPerson(AlertDialog dlg, ContactPersonEditLayout contactPersonEditLayout) {
        String name = contactPersonEditLayout.getName().trim();
        if (name.length() == 0) {
            // A name that is only whitespace trims to empty. Clearing the field leaves it blank
            // next to the error.
            contactPersonEditLayout.setName("");
            contactPersonEditLayout.setNameError("Please input the name");
            contactPersonEditLayout.setNameFocused();
        } else {
            String role = contactPersonEditLayout.getRole().trim();
            if (role.length() == 0) {
                contactPersonEditLayout.setRole("");
                contactPersonEditLayout.setRoleError("Please input the position");
                contactPersonEditLayout.setRoleFocused();
            } else {
                String phone = contactPersonEditLayout.getPhone();
                if (phone.length() == 0) {
                    contactPersonEditLayout.setPhone("");
                    contactPersonEditLayout.setPhoneError("Please input the phone number");
                    contactPersonEditLayout.setPhoneFocused();
                } else {
                    String mobile = contactPersonEditLayout.getMobile();
                    if (mobile.length() == 0) {
                        contactPersonEditLayout.setMobile("");
                        contactPersonEditLayout.setMobileError("Please input the mobile number");
                        contactPersonEditLayout.setMobileFocused();
                    } else {
                        String email = contactPersonEditLayout.getEmail();
                        if (email.length() == 0) {
                            contactPersonEditLayout.setEmail("");
                            contactPersonEditLayout.setEmailError("Please input the email");
                            // An empty email gets focus without selection. An invalid one (below)
                            // gets focus with select-all, so typing replaces the bad text.
                            contactPersonEditLayout.setEmailFocused(false);
                        } else {
                            if (!AndroidUtils.isValidEmail(email)) {
                                contactPersonEditLayout.setEmailFocused(true);
                                contactPersonEditLayout.setEmailError("Invalid email");
                            } else {
                                // The constructor takes its arguments as name, phone, email,
                                // mobile, role, which is not the order of the form fields.
                                WarehouseAccount.Contact.ContactPerson person = new WarehouseAccount.Contact.ContactPerson(name, phone, email, mobile, role);
                                this.warehouse.getContact().getContactPersons().add(person);
                                // Any exception from the database add is logged and swallowed. The
                                // person is still kept in the list and the rows are rebuilt.
                                try {
                                    DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                                    databaseManager.addContactPerson(warehouse, person, onlineShop.getUserInfo());
                                    databaseManager.close();
                                } catch (Exception exception) {
                                    Log.e("MyOrder", "Exception", exception);
                                }
                                dlg.dismiss();
                                updateContactPersons();
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Edit-mode OK handler. It runs the same field checks as addContactPerson, then rejects an
     * email that another person already uses. It saves the new values, closes the dialog, copies
     * the values into the existing person object and rebuilds the rows. Any failed check returns
     * with the dialog still open and the person unchanged.
     */
    private void editContactPerson(AlertDialog dlg, ContactPersonEditLayout contactPersonEditLayout, WarehouseAccount.Contact.ContactPerson person) {
        String name = contactPersonEditLayout.getName().trim();
        if (name.length() == 0) {
            contactPersonEditLayout.setName("");
            contactPersonEditLayout.setNameError("Please input the name");
            contactPersonEditLayout.setNameFocused();
        } else {
            String role = contactPersonEditLayout.getRole().trim();
            if (role.length() == 0) {
                contactPersonEditLayout.setRole("");
                contactPersonEditLayout.setRoleError("Please input the position");
                contactPersonEditLayout.setRoleFocused();
            } else {
                String phone = contactPersonEditLayout.getPhone();
                if (phone.length() == 0) {
                    contactPersonEditLayout.setPhone("");
                    contactPersonEditLayout.setPhoneError("Please input the phone number");
                    contactPersonEditLayout.setPhoneFocused();
                } else {
                    String mobile = contactPersonEditLayout.getMobile();
                    if (mobile.length() == 0) {
                        contactPersonEditLayout.setMobile("");
                        contactPersonEditLayout.setMobileError("Please input the mobile number");
                        contactPersonEditLayout.setMobileFocused();
                    } else {
                        String email = contactPersonEditLayout.getEmail();
                        if (email.length() == 0) {
                            contactPersonEditLayout.setEmail("");
                            contactPersonEditLayout.setEmailError("Please input the email");
                            contactPersonEditLayout.setEmailFocused(false);
                        } else {
                            if (!AndroidUtils.isValidEmail(email)) {
                                contactPersonEditLayout.setEmailFocused(true);
                                contactPersonEditLayout.setEmailError("Invalid email");
                            } else {
                                // Reject an email already used by another contact person
                                ArrayList<WarehouseAccount.Contact.ContactPerson> persons = this.warehouse.getContact().getContactPersons();
                                for (WarehouseAccount.Contact.ContactPerson person1 : persons) {
                                    if (person1 != person) {
                                        if (person1.getEmail().equalsIgnoreCase(email)) {
                                            contactPersonEditLayout.setEmailFocused(true);
                                            contactPersonEditLayout.setEmailError("This is the email of " + person1.getName());
                                            return;
                                        }
                                    }
                                }
                                // A database exception is logged and swallowed. The in-memory
                                // update below still happens.
                                try {
                                    DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                                    // Called before the setters below, so person still carries its
                                    // previous values when passed, and the new values travel as
                                    // separate arguments.
                                    databaseManager.updateContactPerson(warehouse, person, name, role, email, phone, mobile, onlineShop.getUserInfo());
                                    databaseManager.close();
                                } catch (Exception exception) {
                                    Log.e("MyOrder", "Exception", exception);
                                }

                                dlg.dismiss();
                                // The in-memory person changes only after the save attempt. The
                                // rebuild at the end then shows the new values.
                                person.setName(name);
                                person.setEmail(email);
                                person.setPhone(phone);
                                person.setMobile(mobile);
                                person.setRole(role);

                                updateContactPersons();
                            }
                        }
                    }
                }
            }
        }


    }

    private void contactPersonOkBtnClicked(AlertDialog dlg) {


    }

    /**
     * Dialog form for the office contact: five stacked text fields (street address, suburb, city,
     * post code, phone). Each field is 20 px below the previous one, with 40 px margins on both
     * sides. It only reads contact to prefill; the values are written back by officeOkBtnClicked
     * through the trimmed getters.
     */
    private class OfficeEditLayout extends ConstraintLayout {
        private MainActivity mainActivity;

        TextInputLayout addressTxtInput;
        EditText addressEditTxt;
        TextInputLayout suburbTxtInput;
        EditText suburbEditTxt;
        TextInputLayout cityTxtInput;
        EditText cityEditTxt;
        TextInputLayout postCodeTxtInput;
        EditText postCodeEditTxt;
        TextInputLayout phoneTxtInput;
        EditText phoneEditTxt;

        /**
         * Read only by update() to prefill the fields. The form never writes to it.
         */
        private WarehouseAccount.Contact contact;

        private OfficeEditLayout(MainActivity mainActivity, WarehouseAccount.Contact contact) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            this.contact = contact;
            this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);

            addressTxtInput = new TextInputLayout(mainActivity);
            // Inside this subclass the bare LayoutParams resolves to
            // ConstraintLayout.LayoutParams. The match-parent width combines with the start and
            // end connections below.
            addressTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(addressTxtInput);
            addressEditTxt = new EditText(mainActivity);
            Helper.setViewId(addressEditTxt);
            // TextInputLayout is a LinearLayout, so the EditText it wraps takes
            // LinearLayout.LayoutParams.
            addressEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addressEditTxt.setTextColor(Color.BLACK);
            addressEditTxt.setSingleLine(true);
            // Text keyboard with each word capitalised, flagged as a postal address. Suburb and
            // city below use the same flags.
            addressEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            addressEditTxt.setHint("Street Address");
            addressTxtInput.addView(addressEditTxt);
            this.addView(addressTxtInput);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            constraintSet.connect(addressTxtInput.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
            constraintSet.connect(addressTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(addressTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            suburbTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(suburbTxtInput);
            suburbTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            suburbEditTxt = new EditText(mainActivity);
            Helper.setViewId(suburbEditTxt);
            suburbEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            suburbEditTxt.setSingleLine(true);
            suburbEditTxt.setTextColor(Color.BLACK);
            suburbEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            suburbEditTxt.setHint("Suburb");
            suburbTxtInput.addView(suburbEditTxt);
            this.addView(suburbTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(suburbTxtInput.getId(), ConstraintSet.TOP, addressTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(suburbTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(suburbTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            cityTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(cityTxtInput);
            cityTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            cityEditTxt = new EditText(mainActivity);
            Helper.setViewId(cityEditTxt);
            cityEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            cityEditTxt.setSingleLine(true);
            cityEditTxt.setTextColor(Color.BLACK);
            cityEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            cityEditTxt.setHint("City");
            cityTxtInput.addView(cityEditTxt);
            this.addView(cityTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(cityTxtInput.getId(), ConstraintSet.TOP, suburbTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(cityTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(cityTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            postCodeTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(postCodeTxtInput);
            postCodeTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            postCodeEditTxt = new EditText(mainActivity);
            Helper.setViewId(postCodeEditTxt);
            postCodeEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            postCodeEditTxt.setSingleLine(true);
            postCodeEditTxt.setTextColor(Color.BLACK);
            // The numeric class limits the keyboard to digits.
            postCodeEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
            postCodeEditTxt.setHint("Post Code");
            postCodeTxtInput.addView(postCodeEditTxt);
            this.addView(postCodeTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(postCodeTxtInput.getId(), ConstraintSet.TOP, cityTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(postCodeTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(postCodeTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            phoneTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(phoneTxtInput);
            phoneTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            phoneEditTxt = new EditText(mainActivity);
            Helper.setViewId(phoneEditTxt);
            phoneEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            phoneEditTxt.setSingleLine(true);
            phoneEditTxt.setTextColor(Color.BLACK);
            // This also uses the numeric class, not the phone class, so the keyboard offers digits
            // only.
            phoneEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
            phoneEditTxt.setHint("Phone");
            phoneTxtInput.addView(phoneEditTxt);
            this.addView(phoneTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.TOP, postCodeTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);


            // Prefilling runs last, once all five EditTexts exist.
            update();
        }

        /**
         * Copies the trimmed contact values into the fields. Cleared office fields come in as ""
         * and leave the hints visible.
         */
        private void update() {
            addressEditTxt.setText(contact.getAddress().trim());
            suburbEditTxt.setText(contact.getSuburb().trim());
            cityEditTxt.setText(contact.getCity().trim());
            postCodeEditTxt.setText(contact.getPostCode().trim());
            phoneEditTxt.setText(contact.getPhone().trim());
        }

        private String getAddress() {
            // Trims, so whitespace-only input reads as empty and fails the required-field check in
            // officeOkBtnClicked.
            return addressEditTxt.getText().toString().trim();
        }

        private void setAddress(String address) {
            addressEditTxt.setText(address);
        }

        private void setAddressError(String error) {
            addressEditTxt.setError(error);
        }

        /**
         * Always moves focus to the field; when selectALL is true the whole text is also selected,
         * so typing replaces it. officeOkBtnClicked passes false because it has just cleared the
         * field.
         */
        private void setAddressFocused(boolean selectALL) {
            addressEditTxt.requestFocus();
            if (selectALL) {
                addressEditTxt.selectAll();
            }
        }

        private String getSuburb() {
            return suburbEditTxt.getText().toString().trim();
        }

        private void setSuburb(String suburb) {
            suburbEditTxt.setText(suburb);
        }

        private void setSuburbError(String error) {
            suburbEditTxt.setError(error);
        }

        private void setSuburbFocused(boolean selectALL) {
            suburbEditTxt.requestFocus();
            if (selectALL) {
                suburbEditTxt.selectAll();
            }
        }

        private String getCity() {
            return cityEditTxt.getText().toString().trim();
        }

        private void setCity(String city) {
            cityEditTxt.setText(city);
        }

        private void setCityError(String error) {
            cityEditTxt.setError(error);
        }

        /**
         * Same focus rule as the address field. officeOkBtnClicked calls it with false after
         * clearing an empty city.
         */
        private void setCityFocused(boolean selectALL) {
            cityEditTxt.requestFocus();
            if (selectALL) {
                cityEditTxt.selectAll();
            }
        }

        private String getPostCode() {
            return postCodeEditTxt.getText().toString().trim();
        }

        private void setPostCode(String postCode) {
            postCodeEditTxt.setText(postCode);
        }

        private void setPostCodeError(String error) {
            postCodeEditTxt.setError(error);
        }

        private void setPostCodeFocused(boolean selectALL) {
            postCodeEditTxt.requestFocus();
            if (selectALL) {
                postCodeEditTxt.selectAll();
            }
        }

        private String getPhone() {
            return phoneEditTxt.getText().toString().trim();
        }

        private void setPhone(String phone) {
            phoneEditTxt.setText(phone);
        }

        private void setPhoneError(String error) {
            phoneEditTxt.setError(error);
        }

        private void setPhoneFocused(boolean selectALL) {
            phoneEditTxt.requestFocus();
            if (selectALL) {
                phoneEditTxt.selectAll();
            }
        }

    }

    /**
     * One display block per contact person. The name with an edit icon comes first, then position,
     * phone with a call icon, mobile with a call icon, and email with an email icon. Each line
     * sits 20 px below the one before it, with a 30 px start margin. The call, email and edit
     * actions read the person at click time.
     */
    private class ContactPersonLayout extends ConstraintLayout {

        private MainActivity mainActivity;

        /**
         * The list element this block shows. The edit dialog changes this same object, after which
         * updateContactPersons replaces the block.
         */
        private WarehouseAccount.Contact.ContactPerson person;

        private TextView contactPersonNameTxtView;
        private ImageButton contactPersonImgBtn;
        private TextView contactPersonRoleTxtView;
        private TextView contactPersonPhoneTxtView;
        private ImageButton phoneContactImgBtn;
        private TextView contactPersonMobileTxtView;
        private ImageButton mobileContactImgBtn;
        private TextView contactPersonEmailTxtView;
        private ImageButton emailContactImgBtn;

        private ContactPersonLayout(MainActivity mainActivity, WarehouseAccount.Contact.ContactPerson contactPerson) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            this.person = contactPerson;
            // Full width so the parent's start connection with margin 0 places the block flush
            // with the panel; its own children add the 30 px indent.
            this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);
            contactPersonNameTxtView = new TextView(mainActivity);
            contactPersonNameTxtView.setTextColor(Color.BLACK);
            // The text is set once here. After an edit the outer panel rebuilds the blocks rather
            // than retexting this one.
            contactPersonNameTxtView.setText(this.person.getName());
            Helper.setViewId(contactPersonNameTxtView);
            this.addView(contactPersonNameTxtView);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            constraintSet.connect(contactPersonNameTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(contactPersonNameTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 30);
            constraintSet.applyTo(this);

            contactPersonImgBtn = new ImageButton(mainActivity);
            Helper.setViewId(contactPersonImgBtn);
            contactPersonImgBtn.setPadding(0, 0, 0, 0);
            contactPersonImgBtn.setBackgroundColor(Color.TRANSPARENT);
            contactPersonImgBtn.setImageResource(R.drawable.edit_green_24dp);
            contactPersonImgBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    editContactPerson();
                }
            });
            this.addView(contactPersonImgBtn);
            constraintSet.clone(this);
            // The edit icon follows the name, 30 px to its right, and is vertically centred on it.
            constraintSet.connect(contactPersonImgBtn.getId(), ConstraintSet.START, contactPersonNameTxtView.getId(), ConstraintSet.END, 30);
            constraintSet.centerVertically(contactPersonImgBtn.getId(), contactPersonNameTxtView.getId());
            constraintSet.applyTo(this);

            contactPersonRoleTxtView = new TextView(mainActivity);
            contactPersonRoleTxtView.setTextColor(Color.BLACK);
            contactPersonRoleTxtView.setText(this.person.getRole());
            Helper.setViewId(contactPersonRoleTxtView);
            this.addView(contactPersonRoleTxtView);
            constraintSet.clone(this);
            constraintSet.connect(contactPersonRoleTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(contactPersonRoleTxtView.getId(), ConstraintSet.TOP, contactPersonNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.applyTo(this);

            contactPersonPhoneTxtView = new TextView(mainActivity);
            contactPersonPhoneTxtView.setTextColor(Color.BLACK);
            contactPersonPhoneTxtView.setText(this.person.getPhone());
            Helper.setViewId(contactPersonPhoneTxtView);
            this.addView(contactPersonPhoneTxtView);
            constraintSet.clone(this);
            constraintSet.connect(contactPersonPhoneTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(contactPersonPhoneTxtView.getId(), ConstraintSet.TOP, contactPersonRoleTxtView.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.applyTo(this);

            phoneContactImgBtn = new ImageButton(mainActivity);
            Helper.setViewId(phoneContactImgBtn);
            phoneContactImgBtn.setPadding(0, 0, 0, 0);
            phoneContactImgBtn.setBackgroundColor(Color.TRANSPARENT);
            phoneContactImgBtn.setImageResource(R.drawable.phone_green_24dp);
            phoneContactImgBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    phoneContactPerson();
                }
            });
            this.addView(phoneContactImgBtn);
            constraintSet.clone(this);
            constraintSet.connect(phoneContactImgBtn.getId(), ConstraintSet.START, contactPersonPhoneTxtView.getId(), ConstraintSet.END, 30);
            constraintSet.centerVertically(phoneContactImgBtn.getId(), contactPersonPhoneTxtView.getId());
            constraintSet.applyTo(this);

            contactPersonMobileTxtView = new TextView(mainActivity);
            contactPersonMobileTxtView.setTextColor(Color.BLACK);
            contactPersonMobileTxtView.setText(this.person.getMobile());
            Helper.setViewId(contactPersonMobileTxtView);
            this.addView(contactPersonMobileTxtView);
            constraintSet.clone(this);
            constraintSet.connect(contactPersonMobileTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(contactPersonMobileTxtView.getId(), ConstraintSet.TOP, contactPersonPhoneTxtView.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.applyTo(this);

            mobileContactImgBtn = new ImageButton(mainActivity);
            Helper.setViewId(mobileContactImgBtn);
            mobileContactImgBtn.setPadding(0, 0, 0, 0);
            mobileContactImgBtn.setBackgroundColor(Color.TRANSPARENT);
            // The mobile row reuses the phone icon; the two rows differ only in which number they
            // dial.
            mobileContactImgBtn.setImageResource(R.drawable.phone_green_24dp);
            mobileContactImgBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mobileContactPerson();
                }
            });
            this.addView(mobileContactImgBtn);
            constraintSet.clone(this);
            constraintSet.connect(mobileContactImgBtn.getId(), ConstraintSet.START, contactPersonMobileTxtView.getId(), ConstraintSet.END, 30);
            constraintSet.centerVertically(mobileContactImgBtn.getId(), contactPersonMobileTxtView.getId());
            constraintSet.applyTo(this);

            contactPersonEmailTxtView = new TextView(mainActivity);
            contactPersonEmailTxtView.setTextColor(Color.BLACK);
            contactPersonEmailTxtView.setText(this.person.getEmail());
            Helper.setViewId(contactPersonEmailTxtView);
            this.addView(contactPersonEmailTxtView);
            constraintSet.clone(this);
            constraintSet.connect(contactPersonEmailTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 30);
            constraintSet.connect(contactPersonEmailTxtView.getId(), ConstraintSet.TOP, contactPersonMobileTxtView.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.applyTo(this);

            emailContactImgBtn = new ImageButton(mainActivity);
            Helper.setViewId(emailContactImgBtn);
            emailContactImgBtn.setPadding(0, 0, 0, 0);
            emailContactImgBtn.setBackgroundColor(Color.TRANSPARENT);
            emailContactImgBtn.setImageResource(R.drawable.email_green_24dp);
            emailContactImgBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailContactPerson();
                }
            });
            this.addView(emailContactImgBtn);
            constraintSet.clone(this);
            constraintSet.connect(emailContactImgBtn.getId(), ConstraintSet.START, contactPersonEmailTxtView.getId(), ConstraintSet.END, 30);
            constraintSet.centerVertically(emailContactImgBtn.getId(), contactPersonEmailTxtView.getId());
            constraintSet.applyTo(this);
        }

        /**
         * Opens the outer dialog in edit mode for this block's person, which includes the Delete
         * button.
         */
        private void editContactPerson() {
            WarehouseSettingContactLayout.this.editContactPerson(this.person);
        }

        /**
         * Re-reads all five person fields into the text views of this block.
         */
        private void update() {
            contactPersonNameTxtView.setText(person.getName());
            contactPersonRoleTxtView.setText(person.getRole());
            contactPersonPhoneTxtView.setText(person.getPhone());
            contactPersonMobileTxtView.setText(person.getMobile());
            contactPersonEmailTxtView.setText(person.getEmail());
        }

        /**
         * Dials the person's landline number as stored, without trimming here.
         */
        private void phoneContactPerson() {
            mainActivity.makePhoneCall(this.person.getPhone());
        }

        private void mobileContactPerson() {
            mainActivity.makePhoneCall(this.person.getMobile());
        }

        /**
         * Hands the stored email to MainActivity, which starts the send.
         */
        private void emailContactPerson() {
            mainActivity.sendEmail(this.person.getEmail());
        }
    }

    /**
     * Dialog form for a contact person: five stacked fields (name, position, phone number, mobile
     * number, email), 20 px apart with 40 px side margins. It is prefilled from the given person,
     * or blank when the person is null. Getters trim, and the add and edit handlers use the
     * setters, error and focus helpers to report the first invalid field.
     */
    private class ContactPersonEditLayout extends ConstraintLayout {

        private MainActivity mainActivity;

        TextInputLayout nameTxtInput;
        EditText nameEditTxt;
        TextInputLayout roleTxtInput;
        EditText roleEditTxt;
        TextInputLayout phoneTxtInput;
        EditText phoneEditTxt;
        TextInputLayout mobileTxtInput;
        EditText mobileEditTxt;
        TextInputLayout emailTxtInput;
        EditText emailEditTxt;

        /**
         * Null means add mode. update() then leaves every field blank.
         */
        private WarehouseAccount.Contact.ContactPerson person;

        private ContactPersonEditLayout(MainActivity mainActivity, WarehouseAccount.Contact.ContactPerson contactPerson) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            this.person = contactPerson;

            this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(this);

            nameTxtInput = new TextInputLayout(mainActivity);
            nameTxtInput.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(nameTxtInput);
            nameEditTxt = new EditText(mainActivity);
            Helper.setViewId(nameEditTxt);
            nameEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            nameEditTxt.setTextColor(Color.BLACK);
            nameEditTxt.setSingleLine(true);
            // Name keyboard with capitalised words. The position field below uses the same
            // person-name variation.
            nameEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            nameEditTxt.setHint("Contact Person Name");
            nameTxtInput.addView(nameEditTxt);
            this.addView(nameTxtInput);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            constraintSet.connect(nameTxtInput.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
            constraintSet.connect(nameTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(nameTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            roleTxtInput = new TextInputLayout(mainActivity);
            roleTxtInput.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            Helper.setViewId(roleTxtInput);
            roleEditTxt = new EditText(mainActivity);
            Helper.setViewId(roleEditTxt);
            roleEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            roleEditTxt.setTextColor(Color.BLACK);
            roleEditTxt.setSingleLine(true);
            roleEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            roleEditTxt.setHint("Position");
            roleTxtInput.addView(roleEditTxt);
            this.addView(roleTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(roleTxtInput.getId(), ConstraintSet.TOP, nameTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(roleTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(roleTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            phoneTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(phoneTxtInput);
            phoneTxtInput.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            phoneEditTxt = new EditText(mainActivity);
            Helper.setViewId(phoneEditTxt);
            phoneEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            phoneEditTxt.setSingleLine(true);
            phoneEditTxt.setTextColor(Color.BLACK);
            // The phone class gives a dialler-style keyboard. The mobile field uses the same
            // class.
            phoneEditTxt.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneEditTxt.setHint("Phone Number");
            phoneTxtInput.addView(phoneEditTxt);
            this.addView(phoneTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.TOP, roleTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(phoneTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            mobileTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(mobileTxtInput);
            mobileTxtInput.setLayoutParams(new LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            mobileEditTxt = new EditText(mainActivity);
            Helper.setViewId(mobileEditTxt);
            mobileEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mobileEditTxt.setSingleLine(true);
            mobileEditTxt.setTextColor(Color.BLACK);
            mobileEditTxt.setInputType(InputType.TYPE_CLASS_PHONE);
            mobileEditTxt.setHint("Mobile Number");
            mobileTxtInput.addView(mobileEditTxt);
            this.addView(mobileTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(mobileTxtInput.getId(), ConstraintSet.TOP, phoneTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(mobileTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(mobileTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);

            emailTxtInput = new TextInputLayout(mainActivity);
            Helper.setViewId(emailTxtInput);
            emailTxtInput.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            emailEditTxt = new EditText(mainActivity);
            Helper.setViewId(emailEditTxt);
            emailEditTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            emailEditTxt.setSingleLine(true);
            emailEditTxt.setTextColor(Color.BLACK);
            // Email variation, so the keyboard offers the characters an address needs. Format is
            // checked by AndroidUtils.isValidEmail on OK.
            emailEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailEditTxt.setHint("email");
            emailTxtInput.addView(emailEditTxt);
            this.addView(emailTxtInput);
            constraintSet.clone(this);
            constraintSet.connect(emailTxtInput.getId(), ConstraintSet.TOP, mobileTxtInput.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(emailTxtInput.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 40);
            constraintSet.connect(emailTxtInput.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 40);
            constraintSet.applyTo(this);


            // Prefilling runs last, after all five EditTexts exist.
            update();
        }

        /**
         * With a person, the fields are filled from its getters. Without one, every field is set
         * to "" so the hints show.
         */
        private void update() {

            if (person != null) {
                nameEditTxt.setText(person.getName());
                phoneEditTxt.setText(person.getPhone());
                mobileEditTxt.setText(person.getMobile());
                emailEditTxt.setText(person.getEmail());
                roleEditTxt.setText(person.getRole());
            } else {
                nameEditTxt.setText("");
                phoneEditTxt.setText("");
                mobileEditTxt.setText("");
                emailEditTxt.setText("");
                roleEditTxt.setText("");
            }
        }

        private String getName() {
            // Trimmed, so "  Ann " reads as "Ann", and whitespace-only input reads as empty and
            // fails the required check.
            return nameEditTxt.getText().toString().trim();
        }

        private void setName(String name) {
            nameEditTxt.setText(name);
        }

        private void setNameError(String error) {
            nameEditTxt.setError(error);
        }

        /**
         * Name, position, phone and mobile only take focus. Email alone also has a select-all
         * option.
         */
        private void setNameFocused() {
            nameEditTxt.requestFocus();
        }

        private String getPhone() {
            return phoneEditTxt.getText().toString().trim();
        }

        private void setPhone(String phone) {
            phoneEditTxt.setText(phone);
        }

        private void setPhoneError(String error) {
            phoneEditTxt.setError(error);
        }

        private void setPhoneFocused() {
            phoneEditTxt.requestFocus();
        }

        private String getMobile() {
            return mobileEditTxt.getText().toString().trim();
        }

        private void setMobile(String mobile) {
            mobileEditTxt.setText(mobile);
        }

        private void setMobileError(String error) {
            mobileEditTxt.setError(error);
        }

        private void setMobileFocused() {
            mobileEditTxt.requestFocus();
        }

        private String getEmail() {
            return emailEditTxt.getText().toString().trim();
        }

        private void setEmail(String email) {
            emailEditTxt.setText(email);
        }

        private void setEmailError(String error) {
            emailEditTxt.setError(error);
        }

        /**
         * selectAll is true for an invalid or duplicate email, so the user's next typing replaces
         * the rejected address. It is false for an empty one.
         */
        private void setEmailFocused(boolean selectAll) {
            emailEditTxt.requestFocus();
            if (selectAll) {
                emailEditTxt.selectAll();
            }
        }

        private void setRole(String position) {
            roleEditTxt.setText(position);
        }

        /**
         * Trimmed like the other getters. An empty result triggers the "Please input the position"
         * error.
         */
        private String getRole() {
            return roleEditTxt.getText().toString().trim();
        }

        private void setRoleError(String error) {
            roleEditTxt.setError(error);
        }

        private void setRoleFocused() {
            roleEditTxt.requestFocus();
        }
    }
}
