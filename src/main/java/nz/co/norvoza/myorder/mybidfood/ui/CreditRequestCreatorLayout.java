/*
 * Builds, entirely in code, a form for asking credit against one invoice line: the invoiced
 * quantity, a requested quantity, a reason, a note and any number of photos. The constructor adds
 * each view and pins it in place with a fresh ConstraintSet pass, and pre-fills the inputs only
 * when a previous request is still REQUESTED. Photos live in photoPaths, and currentThumbnailIndex
 * selects the one shown. takePhoto starts the camera, and the activity later calls newPhotoAdded,
 * which depends on the file name takePhoto stored. saveCreditRequest validates the inputs and
 * stores the request through DatabaseManager; saveAndEmail saves first, then emails the warehouse
 * contacts and marks the request EMAILED once the user confirms the email went out.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nz.co.norvoza.camera.MyCamera;
import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Implements MainActivity.NewPhotoListener so the hosting activity can hand back control after the
 * camera finishes; the constructor registers this instance as that listener.
 */
public class CreditRequestCreatorLayout extends ConstraintLayout implements MainActivity.NewPhotoListener {
    /**
     * Up to two decimals with no trailing zeros, e.g. 3.0 prints as "3", 2.50 as "2.5" and 1.256
     * as "1.26"; used for both the invoiced and the pre-filled requested quantity.
     */
    private static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("0.##");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd/MM/yy");

    /**
     * Invoice, product and line identify what is being credited and feed the photo file name, the
     * email subject and the stored request; they are package-visible, not private.
     */
    Invoice invoice;
    Product product;
    Invoice.Line line;
    MainActivity mainActivity;
    OnlineShop onlineShop;
    /**
     * The request already stored for this line, or null. Its status decides the layout: EMAILED or
     * CREDITED adds a header label only, REQUESTED pre-fills the inputs and photos, and saving
     * overwrites it in place instead of creating a new request.
     */
    Invoice.CreditRequest prevRequest;

    /**
     * Display width in pixels, read once in the constructor; several text views are sized to it
     * minus 50 pixels.
     */
    private int screenWidth;

    private TextView prevRequestTxtView;
    private TextView productNameTxtView;
    private TextView invoicedQtyTxtView;

    private TextView requestForTxtView;
    private EditText requestQtyEditTxt;
    private TextView uomTxtView;

    private TextView reasonTxtView;
    private Spinner reasonSpinner;

    private TextView noteTxtView;
    private EditText noteEditTxt;

    private ImageView thumbnailImgView;

    /**
     * Fallback thumbnail size in pixels, replaced in the constructor by the last size MyCamera
     * reports when that list is not empty; the image view, the "No Photo" placeholder and the
     * decoded bitmap all use it.
     */
    private int thumbnailWidth = 512;
    private int thumbnailHeight = 512;

    /**
     * Absolute paths of the photos attached to this request, in the order they were added; this
     * same list object is given to the stored request on save.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Index into photoPaths of the photo on screen, or -1 when there are none; showThumbnail
     * clamps it back into range whenever the list is not empty.
     */
    private int currentThumbnailIndex = -1;
    /**
     * Bitmap last decoded for the thumbnail; showThumbnail(String) recycles it before decoding the
     * next photo.
     */
    private Bitmap thumbnail;
    private TextView noPhotoTxtView;
    private TextView photoNumberTxtView;
    private ImageButton deleteBtn;
    private ImageButton photoBtn;


    /**
     * Lays out every view from top to bottom, each anchored below the previous row, then loads any
     * earlier photos and wires up the photo gestures. After each addView the ConstraintSet is
     * cloned from the current children, given the new view's connections and applied. Cloning must
     * come after addView, or the new view would have no constraints to apply.
     */
    @SuppressLint("ClickableViewAccessibility")
    public CreditRequestCreatorLayout(MainActivity mainActivity, Invoice.CreditRequest prevRequest,
                                      Invoice.Line line,
                                      Product product, Invoice invoice, OnlineShop onlineShop) {
        super(mainActivity);

        this.invoice = invoice;
        this.line = line;
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        this.prevRequest = prevRequest;
        this.product = product;

        // Takes the screen width from the activity's default display, so widths follow the device
        // and not this view's own measured size, which is not yet known during construction.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        // Calls Helper.setViewId on this layout and on every child because ConstraintSet connects
        // views by id; a view without an id could not be constrained.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Helper.setViewId(this);
        ConstraintSet constraintSet = new ConstraintSet();

        // The header appears only for a request that has already gone out (EMAILED or CREDITED).
        // Its presence changes where the product name is anchored below.
        if (prevRequest != null && ((prevRequest.getStatus().equals(Invoice.CreditRequest.Status.EMAILED) ||
                prevRequest.getStatus().equals(Invoice.CreditRequest.Status.CREDITED)))) {
            prevRequestTxtView = new TextView(mainActivity);
            prevRequestTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            prevRequestTxtView.setWidth(screenWidth - 50);
            prevRequestTxtView.setGravity(Gravity.RIGHT);
            prevRequestTxtView.setPadding(0, 0, 20, 0);
            prevRequestTxtView.setTextColor(Color.BLACK);
            prevRequestTxtView.setText("Previous Credit Request");
            Helper.setViewId(prevRequestTxtView);
            addView(prevRequestTxtView);
            constraintSet.clone(this);
            constraintSet.connect(prevRequestTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 10);
            constraintSet.connect(prevRequestTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
            constraintSet.connect(prevRequestTxtView.getId(), ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT, 0);
            constraintSet.applyTo(this);
        }

        // The product description gets the pack size in brackets when one is present and not
        // blank, e.g. "Milk" and "2L" become "Milk(2L)".
        productNameTxtView = new TextView(mainActivity);
        productNameTxtView.setPadding(20,0,0,0);
        String productDesc = product.getDescription();
        if (product.getPackSize() != null && product.getPackSize().trim().length() > 0) {
            productDesc += "(" + product.getPackSize() + ")";
        }

        productNameTxtView.setText(productDesc);
        Helper.setViewId(productNameTxtView);
        productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        productNameTxtView.setTextColor(Color.BLACK);
        productNameTxtView.setWidth(screenWidth - 50);
        addView(productNameTxtView);
        constraintSet.clone(this);
        // Anchors the product name under the header when the header exists, and otherwise 10
        // pixels below the top of this layout.
        if (prevRequestTxtView != null) {
            constraintSet.connect(productNameTxtView.getId(), ConstraintSet.TOP, prevRequestTxtView.getId(), ConstraintSet.BOTTOM, 20);
        }
        else {
            constraintSet.connect(productNameTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 10);
        }
        constraintSet.connect(productNameTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(productNameTxtView.getId(), ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT, 10);
        constraintSet.applyTo(this);

        invoicedQtyTxtView = new TextView(mainActivity);
        invoicedQtyTxtView.setPadding(20,0,0,0);
        // Number and unit with no space between them, e.g. quantity 12.0 and UOM "EA" show as
        // "Invoiced 12EA".
        String msg = "Invoiced " + QUANTITY_FORMAT.format(line.getQuantity()) + line.getUOM();
        invoicedQtyTxtView.setText(msg);
        Helper.setViewId(invoicedQtyTxtView);
        invoicedQtyTxtView.setTextColor(Color.BLACK);
        invoicedQtyTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        invoicedQtyTxtView.setWidth(screenWidth - 50);
        addView(invoicedQtyTxtView);
        constraintSet.clone(this);
        constraintSet.connect(invoicedQtyTxtView.getId(), ConstraintSet.TOP, productNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.connect(invoicedQtyTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(invoicedQtyTxtView.getId(), ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT, 10);
        constraintSet.applyTo(this);

        TextInputLayout textInputLayout = new TextInputLayout(mainActivity);
        Helper.setViewId(textInputLayout);

        requestForTxtView = new TextView(mainActivity);
        requestForTxtView.setPadding(20, 0, 0, 0);
        requestForTxtView.setText("Request credit for ");
        Helper.setViewId(requestForTxtView);
        requestForTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        requestForTxtView.setTextColor(Color.BLACK);
        addView(requestForTxtView);
        constraintSet.clone(this);
        constraintSet.connect(requestForTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(requestForTxtView.getId(), ConstraintSet.TOP, invoicedQtyTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        // Requested quantity input. It sits to the right of the "Request credit for" label and is
        // centred vertically on it, with the unit label to its right, so the three read as one
        // line.
        requestQtyEditTxt = new EditText(mainActivity);
        Helper.setViewId(requestQtyEditTxt);
        requestQtyEditTxt.setSingleLine();
        requestQtyEditTxt.setGravity(Gravity.RIGHT);
        requestQtyEditTxt.setPadding(5, 0, 5, 0);
        requestQtyEditTxt.setTextColor(Color.BLACK);
        // Numeric keyboard with a decimal point. saveCreditRequest also turns a comma into a point
        // before parsing.
        requestQtyEditTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        requestQtyEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
        } else {
            requestQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
        }
        // Pre-fills the quantity only for a request still in REQUESTED status; a request that was
        // emailed or credited starts from an empty form.
        if (prevRequest != null && prevRequest.getStatus() == Invoice.CreditRequest.Status.REQUESTED) {
            requestQtyEditTxt.setText(QUANTITY_FORMAT.format(prevRequest.getRequestQuantity()));
        }

        requestQtyEditTxt.setWidth(200);

        if (prevRequest != null && prevRequest.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)) {
            requestQtyEditTxt.setText(QUANTITY_FORMAT.format(prevRequest.getRequestQuantity()));
        }
        addView(requestQtyEditTxt);

        // Swaps the border to the focused style and selects the whole value on focus, so typing
        // replaces the quantity.
        requestQtyEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                requestQtyEditTxtFocused(hasFocus);
            }
        });

        constraintSet.clone(this);
        constraintSet.centerVertically(requestQtyEditTxt.getId(), requestForTxtView.getId());
        constraintSet.connect(requestQtyEditTxt.getId(), ConstraintSet.LEFT, requestForTxtView.getId(), ConstraintSet.RIGHT, 0);
        constraintSet.applyTo(this);

        uomTxtView = new TextView(mainActivity);
        uomTxtView.setPadding(0, 0, 0, 0);
        uomTxtView.setText(line.getUOM());
        uomTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        Helper.setViewId(uomTxtView);
        uomTxtView.setTextColor(Color.BLACK);
        addView(uomTxtView);
        constraintSet.clone(this);
        constraintSet.connect(uomTxtView.getId(), ConstraintSet.LEFT, requestQtyEditTxt.getId(), ConstraintSet.RIGHT, 0);
        constraintSet.centerVertically(uomTxtView.getId(), requestQtyEditTxt.getId());
        constraintSet.applyTo(this);

        reasonTxtView = new TextView(mainActivity);
        reasonTxtView.setPadding(20,0,0,0);
        reasonTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        reasonTxtView.setText("Credit reason ");
        Helper.setViewId(reasonTxtView);
        reasonTxtView.setTextColor(Color.BLACK);
        addView(reasonTxtView);
        constraintSet.clone(this);
        constraintSet.connect(reasonTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(reasonTxtView.getId(), ConstraintSet.TOP, requestForTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        // Spinner entries come from Reason.values() in declaration order, so position n is the nth
        // reason. saveCreditRequest and the listener below map a position back with
        // Reason.setReason.
        ArrayList<String> reasonList = new ArrayList<>();
        Invoice.CreditRequest.Reason[] reasons = Invoice.CreditRequest.Reason.values();
        for(Invoice.CreditRequest.Reason reason : reasons) {
            reasonList.add(reason.toString());
        }

        reasonSpinner = new Spinner(mainActivity);
        reasonSpinner.setGravity(Gravity.RIGHT);
        Helper.setViewId(reasonSpinner);
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(mainActivity, R.layout.spinner, reasonList);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(spinnerAdapter);

        // Uses the saved reason's getCode() as the spinner position, so that code has to match the
        // reason's index in values() for the saved reason to appear selected.
        if (prevRequest != null && prevRequest.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)){
            reasonSpinner.setSelection(prevRequest.getReason().getCode());
        }
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing any reason other than OTHERS clears the error that saveCreditRequest
                // sets on the note for an empty OTHERS description. noteEditTxt is checked for
                // null because it is created later in the constructor.
                Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(position);
                if (reason != Invoice.CreditRequest.Reason.OTHERS && noteEditTxt != null) {
                    noteEditTxt.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        addView(reasonSpinner);
        constraintSet.clone(this);
        constraintSet.connect(reasonSpinner.getId(), ConstraintSet.LEFT, reasonTxtView.getId(), ConstraintSet.RIGHT, 0);
        constraintSet.centerVertically(reasonSpinner.getId(), reasonTxtView.getId());
        constraintSet.applyTo(this);

        noteTxtView = new TextView(mainActivity);
        noteTxtView.setPadding(20,0,0,0);
        noteTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        noteTxtView.setText("Note");
        Helper.setViewId(noteTxtView);
        noteTxtView.setTextColor(Color.BLACK);
        addView(noteTxtView);
        constraintSet.clone(this);
        constraintSet.connect(noteTxtView.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 0);
        constraintSet.connect(noteTxtView.getId(), ConstraintSet.TOP, reasonTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        noteEditTxt = new EditText(mainActivity);
        Helper.setViewId(noteEditTxt);
        // Zero width together with the left and right connections below makes the note stretch
        // across the layout, 10 pixels in from each side.
        noteEditTxt.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        noteEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteEditTxt.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        noteEditTxt.setVerticalScrollBarEnabled(true);
        noteEditTxt.setSingleLine(false);
        // Fixed at four visible lines; longer text scrolls inside the box.
        noteEditTxt.setMaxLines(4);
        noteEditTxt.setLines(4);
        noteEditTxt.setTextColor(Color.BLACK);
        noteEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        if (prevRequest != null && prevRequest.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)) {
            noteEditTxt.setText(prevRequest.getNote());
        }

        noteEditTxt.setGravity(Gravity.TOP + Gravity.START);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noteEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
        } else {
            noteEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
        }
        addView(noteEditTxt);
        constraintSet.clone(this);
        constraintSet.connect(noteEditTxt.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, 10);
        constraintSet.connect(noteEditTxt.getId(), ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT, 10);
        constraintSet.connect(noteEditTxt.getId(), ConstraintSet.TOP, noteTxtView.getId(), ConstraintSet.BOTTOM, 10);
        constraintSet.applyTo(this);

        // Uses the last entry of MyCamera's thumbnail sizes when the list is not empty, e.g. a
        // last entry of (320, 240) makes every thumbnail view 320 by 240 pixels.
        ArrayList<Point> sizes = MyCamera.getThumbnailSizes();
        int size = sizes.size();
        if (size > 0) {
            Point point = sizes.get(size-1);
            thumbnailWidth = point.x;
            thumbnailHeight = point.y;
        }

        thumbnailImgView = new ImageView(mainActivity);
        LayoutParams lp = generateDefaultLayoutParams();
        lp.width = thumbnailWidth;
        lp.height = thumbnailHeight;
        thumbnailImgView.setLayoutParams(lp);
        Helper.setViewId(thumbnailImgView);
        // On versions before M the border is set through the deprecated call, because getDrawable
        // with a theme argument only exists from M onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            thumbnailImgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        } else {
            thumbnailImgView.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
        }

        addView(thumbnailImgView);
        constraintSet.clone(this);
        constraintSet.centerHorizontally(thumbnailImgView.getId(), getId());
        constraintSet.connect(thumbnailImgView.getId(), ConstraintSet.TOP, noteEditTxt.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        // Placeholder the same size and position as the image view. showThumbnail shows exactly
        // one of the two at a time, depending on whether photoPaths is empty.
        noPhotoTxtView = new TextView(mainActivity);
        Helper.setViewId(noPhotoTxtView);
        noPhotoTxtView.setWidth(thumbnailWidth);
        noPhotoTxtView.setHeight(thumbnailHeight);
        noPhotoTxtView.setTextColor(Color.BLACK);
        noPhotoTxtView.setGravity(Gravity.CENTER);
        noPhotoTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        noPhotoTxtView.setText("No Photo");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            noPhotoTxtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
        } else {
            noPhotoTxtView.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
        }

        addView(noPhotoTxtView);
        constraintSet.clone(this);
        constraintSet.centerHorizontally(noPhotoTxtView.getId(), getId());
        constraintSet.connect(noPhotoTxtView.getId(), ConstraintSet.TOP, noteEditTxt.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        // Counter below the image showing position/total, e.g. "2/5"; "0/0" when there are no
        // photos.
        photoNumberTxtView = new TextView(mainActivity);
        photoNumberTxtView.setTextColor(Color.BLACK);
        photoNumberTxtView.setText("0/0");
        Helper.setViewId(photoNumberTxtView);
        addView(photoNumberTxtView);
        constraintSet.clone(this);
        constraintSet.centerHorizontally(photoNumberTxtView.getId(), getId());
        constraintSet.connect(photoNumberTxtView.getId(), ConstraintSet.TOP, thumbnailImgView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);


        // The delete button sits beside the image at the top of the photo row. showThumbnail hides
        // it while there are no photos, so it never acts on an empty list.
        deleteBtn = new ImageButton(mainActivity);
        deleteBtn.setPadding(0, 0,0, 0);
        deleteBtn.setBackgroundColor(Color.TRANSPARENT);
        deleteBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteBtn.setImageResource(R.drawable.delete_24dp);
        Helper.setViewId(deleteBtn);

        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhoto();
            }
        });
        addView(deleteBtn);
        constraintSet.clone(this);
        constraintSet.connect(deleteBtn.getId(), ConstraintSet.TOP, noteEditTxt.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.connect(deleteBtn.getId(), ConstraintSet.LEFT, thumbnailImgView.getId(), ConstraintSet.RIGHT, 15);
        constraintSet.applyTo(this);

        photoBtn = new ImageButton(mainActivity);
        photoBtn.setPadding(0, 0,0, 0);
        photoBtn.setBackgroundColor(Color.TRANSPARENT);
        photoBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        photoBtn.setImageResource(R.drawable.camera_36dp);
        Helper.setViewId(photoBtn);
        addView(photoBtn);
        constraintSet.clone(this);
        // The camera button is centred vertically on the thumbnail and placed to the right of it,
        // the same 15 pixels from the image as the delete button.
        constraintSet.centerVertically(photoBtn.getId(), thumbnailImgView.getId());
        constraintSet.connect(photoBtn.getId(), ConstraintSet.LEFT, thumbnailImgView.getId(), ConstraintSet.RIGHT, 15);
        constraintSet.applyTo(this);

        photoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        // From here on, newPhotoAdded can be called on this layout after a camera result; it
        // relies on newPhotoFileName set by takePhoto.
        mainActivity.setNewPhotoListener(this);

        // Loads the saved photos only from a request still in REQUESTED status, then starts the
        // view at the first photo or at -1 when there are none.
        if (prevRequest != null && prevRequest.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)) {
            photoPaths.addAll(prevRequest.getPhotos());
        }

        if (photoPaths.size() == 0) {
            currentThumbnailIndex = -1;
        }
        else {
            currentThumbnailIndex = 0;
        }

        // Sets the initial visibility of the image, placeholder and delete button and the counter
        // text, all from photoPaths.
        showThumbnail();

        thumbnailImgView.setClickable(true);
        thumbnailImgView.setLongClickable(true);

        // swipe left/right to browse photos, double tap to open the photo in a viewer
        thumbnailImgView.setOnTouchListener(new OnTouchListener() {
            // onDown returns true so the detector keeps receiving the rest of the gesture; without
            // that, flings and double taps would not be recognised.
            private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(mainActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float x1 = e1.getX();
                    float x2 = e2.getX();
                    float diffX = x2 - x1;

                    // A horizontal travel of more than 50 pixels counts as a swipe. A swipe to the
                    // right (e.g. x from 100 to 180, diff 80) goes to the previous photo, and a
                    // swipe to the left goes to the next; shorter movements do nothing.
                    if (diffX > 50) {
                        previousThumbnail();
                    } else if (diffX < -50) {
                        nextThumbnail();
                    }

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    return false;
                }

                // A double tap opens the current photo in an outside viewer through
                // thumbnailDoubleClicked.
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    thumbnailDoubleClicked();
                    return false;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });
    }

    /**
     * Moves forward only while a later photo exists, e.g. with 3 photos the index stops at 2; at
     * the end nothing is redrawn.
     */
    private void nextThumbnail() {
        int count = photoPaths.size();
        if (currentThumbnailIndex < count-1) {
            ++currentThumbnailIndex;
            showThumbnail();
        }
    }

    /**
     * Moves back only while the index is above 0, so swiping right on the first photo leaves it as
     * it is.
     */
    private void previousThumbnail() {
        if (photoPaths.size() > 0) {
            if (currentThumbnailIndex > 0) {
                --currentThumbnailIndex;
                showThumbnail();
            }
        }
    }

    /**
     * Wraps the current photo's file in a FileProvider content URI and grants read permission on
     * it, so the viewer app can open a file from this app's storage.
     */
    private void thumbnailDoubleClicked() {
        String path = photoPaths.get(currentThumbnailIndex);
        Uri outputFileUri = FileProvider.getUriForFile(mainActivity, "nz.co.norvoza.myorder.provider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(outputFileUri,"image/png")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Starts the viewer only when at least one installed activity can handle the intent,
        // because startActivity with no match would throw.
        PackageManager packageManager = mainActivity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe) {
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Asks for confirmation first; only "Delete" calls deletePhotoConfirmed, and "No" just closes
     * the dialog.
     */
    private void deletePhoto() {
        if (photoPaths.size() > 0) {
            new AlertDialog.Builder(mainActivity).setMessage("Do you want to delete this photo?").
                    setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deletePhotoConfirmed();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Removes only the path from the list; showThumbnail then clamps the index, e.g. deleting the
     * third of 3 photos leaves index 2 with size 2, so it moves to 1 and shows "2/2".
     */
    private void deletePhotoConfirmed() {
        if (photoPaths.size() > 0) {
            photoPaths.remove(currentThumbnailIndex);
            showThumbnail();
        }
    }

    /**
     * Redraws the photo area from photoPaths and currentThumbnailIndex. Every photo change goes
     * through here, so the visibility of the image, placeholder and delete button always agrees
     * with the list.
     */
    private void showThumbnail() {
        // Each visibility is changed only when it differs, so repeated calls do not set it again.
        if (photoPaths.size() == 0) {
            if (deleteBtn.getVisibility() != INVISIBLE) {
                deleteBtn.setVisibility(INVISIBLE);
            }

            if (thumbnailImgView.getVisibility() != INVISIBLE) {
                thumbnailImgView.setVisibility(INVISIBLE);
            }
            if (noPhotoTxtView.getVisibility() != VISIBLE) {
                noPhotoTxtView.setVisibility(VISIBLE);
            }

            photoNumberTxtView.setText("0/0");
            // Resets the index to -1 whenever the list is empty, keeping "no photo" distinct from
            // a valid index 0.
            currentThumbnailIndex = -1;
        } else {
            if (deleteBtn.getVisibility() != VISIBLE) {
                deleteBtn.setVisibility(VISIBLE);
            }

            if (thumbnailImgView.getVisibility() != VISIBLE) {
                thumbnailImgView.setVisibility(VISIBLE);
            }
            if (noPhotoTxtView.getVisibility() != INVISIBLE) {
                noPhotoTxtView.setVisibility(INVISIBLE);
            }

            int count = photoPaths.size();
            // Brings the index back into range before reading the list, e.g. -1 becomes 0 after
            // the first photo is added, and an index past the end becomes the last photo.
            if (currentThumbnailIndex < 0) {
                currentThumbnailIndex = 0;
            }
            else if (currentThumbnailIndex >= count) {
                currentThumbnailIndex = count - 1;
            }

            String photoPath = photoPaths.get(currentThumbnailIndex);
            showThumbnail(photoPath);

            // The counter shown to the user starts at 1, e.g. index 0 of 3 shows "1/3".
            String str = String.valueOf(currentThumbnailIndex+1) + "/" + count;
            photoNumberTxtView.setText(str);
        }
    }

    /**
     * Name of the file the camera was last asked to write; takePhoto sets it and newPhotoAdded
     * reads it, so a photo must be started before its result is handled.
     */
    private String newPhotoFileName;
    private void takePhoto() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = mainActivity.getPhotoDir();
            // The name is built from invoice number, product code, UOM and the current time in
            // milliseconds, e.g. "credit-1234-ABC-EA-<millis>.jpeg", so each shot gets its own
            // file.
            newPhotoFileName = "credit-"
                    + invoice.getInvoiceNumber() + "-" + product.getProductCode()
                    + "-" + line.getUOM()
                    + "-" + Calendar.getInstance().getTimeInMillis() + ".jpeg";
            File file = new File(dir, newPhotoFileName);
            // The camera app writes through a FileProvider content URI passed as EXTRA_OUTPUT, so
            // the full-size image ends up in the activity's photo directory under
            // newPhotoFileName.
            Uri outputFileUri = FileProvider.getUriForFile(mainActivity, "nz.co.norvoza.myorder.provider",
                    file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The result comes back to the activity under PHOTO_REQUEST_CODE, not to this view;
            // any failure while preparing the intent is logged and no camera is started.
            mainActivity.startActivityForResult(cameraIntent, MainActivity.PHOTO_REQUEST_CODE);
        } catch (Exception exp) {
            Log.e("MyOrder", "Photo Exception", exp);
        }
    }

    private void requestQtyEditTxtFocused(boolean hasFocus) {
        if (hasFocus) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            } else {
                requestQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            }
            // Selects the whole current value so that the first key pressed replaces it.
            requestQtyEditTxt.setSelection(0, requestQtyEditTxt.getText().length());
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            } else {
                requestQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            }
        }
    }

    /**
     * Called back after the camera returns. It checks that the expected file exists before adding
     * it, and shows a toast instead when the camera saved nothing.
     */
    @Override
    public void newPhotoAdded() {
        File file = new File(mainActivity.getPhotoDir(), newPhotoFileName);
        if (!file.exists()) {
            Toast.makeText(mainActivity, "Photo doesn't exist", Toast.LENGTH_LONG).show();
        }
        else {
            // The new photo is appended and becomes the current one, e.g. with 2 photos already
            // present the index becomes 2 and the counter shows "3/3".
            photoPaths.add(file.getAbsolutePath());
            currentThumbnailIndex = photoPaths.size() - 1;
            showThumbnail();
        }
    }

    /**
     * Decodes the photo at the given path and crops and scales it to thumbnailWidth by
     * thumbnailHeight with ThumbnailUtils. Any exception while decoding is logged, and the image
     * view is left cleared.
     */
    private void showThumbnail(String photoPath) {
        try {
            // Detaches the old bitmap from the view before recycling it, so the view never draws a
            // recycled bitmap.
            thumbnailImgView.setImageBitmap(null);
            if (thumbnail != null && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }

            thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photoPath),
                    thumbnailWidth, thumbnailHeight);

            thumbnailImgView.setImageBitmap(
                    ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photoPath),
                            thumbnailWidth, thumbnailHeight));
        }catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }
    }

    /**
     * Runs only if saveCreditRequest succeeds. It sends one email to every contact person of the
     * warehouse that holds the product's warehouse account, then asks the user whether it really
     * went out. The dialog passed in is dismissed only on "YES", through creditRequestEmailed.
     */
    protected void saveAndEmail(AlertDialog dlg) {
        if (saveCreditRequest()) {
            WarehouseAccount warehouse = onlineShop.getWarehouse(product.getWarehouseAccNumber());
            ArrayList<WarehouseAccount.Contact.ContactPerson> list = warehouse.getContact().getContactPersons();

            // One address per contact person, in list order; with no contacts the array is empty.
            String emails[] = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                emails[i] = list.get(i).getEmail();
            }
            // Subject example: invoice 1234 and product "Milk" with code ABC give "Credit
            // request--Invoice Number 1234, Product Milk(ABC)".
            String subject = "Credit request--Invoice Number " + invoice.getInvoiceNumber() +
                    ", Product " + product.getDescription() + "(" + product.getProductCode() + ")";
            String body = "Hi dear\n\nThis is a credit request for invoice " + invoice.getInvoiceNumber() + "\n" +
                    line.getCreditRequest().getEmailBodyString();
            // The body text and attached photos come from the request stored on the line, read
            // through line.getCreditRequest().
            mainActivity.sendEmail(emails, subject, body, "", line.getCreditRequest().getPhotos());

            // Sending goes through another app, so the code cannot tell whether the email went
            // out; the user's answer decides the status change.
            new AlertDialog.Builder(mainActivity)
                    .setMessage("Email sent successfully?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            creditRequestEmailed(true, dlg);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            creditRequestEmailed(false, dlg);
                        }
                    })
                    .show();


        }
    }

    /**
     * On "YES" the request becomes EMAILED, is stored again and the host dialog closes. On "NO"
     * nothing changes and the form stays open, still in REQUESTED status.
     */
    private void creditRequestEmailed(boolean emailed, AlertDialog dlg) {
        if (emailed) {
            line.getCreditRequest().setStatus(Invoice.CreditRequest.Status.EMAILED);
            try {
                DatabaseManager dm = new DatabaseManager(mainActivity);
                dm.storeCreditRequest(line.getCreditRequest(), onlineShop.getUserInfo());
                dm.close();
            }catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
            dlg.dismiss();
        }
    }

    /**
     * Validates the quantity, then the reason against the note and photos, and only then writes
     * the request. It returns false at the first failure, after marking the field concerned or
     * showing a dialog; true means a store was attempted, even if the database write failed and
     * was only logged.
     */
    protected boolean saveCreditRequest() {
        boolean ret = true;
        // Surrounding whitespace is trimmed, so an input of only spaces counts as empty.
        String requestQuantity = requestQtyEditTxt.getText().toString().trim();
        if (requestQuantity.length() == 0) {
            requestQtyEditTxt.setError("Please input the quantity");
            requestQtyEditTxt.setText("");
            requestQtyEditTxt.requestFocus();
            ret = false;
        } else {
            double quantity = 0;
            try {
                // A comma counts as the decimal point, e.g. "1,5" parses as 1.5; text that still
                // fails to parse is reported as invalid.
                quantity = Double.parseDouble(requestQuantity.replace(',', '.'));
                // A value of zero, including "0.0" or "0,00", is rejected here with its own
                // message.
                if (quantity == 0) {
                    requestQtyEditTxt.setError("Quantity must be greater than zero");
                    requestQtyEditTxt.selectAll();
                    requestQtyEditTxt.requestFocus();
                    ret = false;
                    return ret;
                }
            }catch (Exception exp) {
                requestQtyEditTxt.setError("Invalid quantity value");
                requestQtyEditTxt.selectAll();
                requestQtyEditTxt.requestFocus();
                return false;
            }


            int position = reasonSpinner.getSelectedItemPosition();
            Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(position);
            // Only trailing whitespace is removed from the stored note, e.g. "Box split  \n" is
            // stored as "Box split"; leading text and inner line breaks are kept.
            String note = noteEditTxt.getText().toString().replaceAll("\\s+$", "");
            // OTHERS needs a note that is not blank; the listener on the spinner clears this error
            // when another reason is chosen.
            if (reason == Invoice.CreditRequest.Reason.OTHERS && note.trim().length() == 0) {
                noteEditTxt.setError("Please provide description for Others reason");
                noteEditTxt.setText("");
                noteEditTxt.requestFocus();
                ret = false;
            }
            else if ((reason.equals(Invoice.CreditRequest.Reason.DAMAGED) ||
                    (reason.equals(Invoice.CreditRequest.Reason.FAULTY) ||
                            (reason.equals(Invoice.CreditRequest.Reason.WRONG_PRODUCT))) ||
                            (reason.equals(Invoice.CreditRequest.Reason.EXPIRED))) &&
                                    photoPaths.size() == 0) {
                // DAMAGED, FAULTY, WRONG_PRODUCT and EXPIRED need at least one photo; the dialog
                // cannot be cancelled, so the user must press OK before continuing.
                new AlertDialog.Builder(mainActivity).setMessage("Please take photo(s) of the delivered product")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                return false;
            }
            else {
                // Reuses the previous request object whatever its status. Every field is reset as
                // for a fresh request and the status goes back to REQUESTED, so a request that was
                // emailed or credited is replaced by the new one when stored.
                if (prevRequest != null) {
                    // update existing creditrequest record
                    prevRequest.setInvoiceNumber(invoice.getInvoiceNumber());
                    prevRequest.setProductCode(line.getProductCode());
                    prevRequest.setDescription(line.getDescription());
                    prevRequest.setUom(line.getUOM());
                    prevRequest.setInvoicedQuantity(line.getQuantity());
                    prevRequest.setRequestQuantity(quantity);
                    // The credit quantity, credit number, credit date, email date and reference
                    // are cleared, because they describe the outcome of the earlier submission and
                    // not this one.
                    prevRequest.setCreditQuantity(0);
                    prevRequest.setCreditNumber("");
                    prevRequest.setCreatedDate(Calendar.getInstance());
                    prevRequest.setCreditDate(null);
                    prevRequest.setEmailDate(null);
                    prevRequest.setReason(reason);
                    prevRequest.setNote(note);
                    prevRequest.setReference("");
                    prevRequest.setStatus(Invoice.CreditRequest.Status.REQUESTED);
                    // The request takes this layout's photoPaths list, so later photo changes on
                    // this form apply to the stored request's photo list as well.
                    prevRequest.setPhotos(photoPaths);
                    try {
                        DatabaseManager dm = new DatabaseManager(mainActivity);
                        dm.storeCreditRequest(prevRequest, onlineShop.getUserInfo());
                        dm.close();
                    }catch (Exception exp) {
                        Log.e("MyOrder", "Exception", exp);
                    }
                }
                else {
                    // new creditrequest
                    Invoice.CreditRequest request = new Invoice.CreditRequest(invoice.getInvoiceNumber(),
                            line.getProductCode(),
                            line.getDescription(),
                            line.getUOM(),
                            quantity,
                            Calendar.getInstance(),
                            "");
                    request.setInvoicedQuantity(line.getQuantity());
                    request.setReason(reason);
                    request.setNote(note);
                    request.setPhotos(photoPaths);
                    // Attaches the new request to the invoice line, which is where saveAndEmail
                    // and creditRequestEmailed read it from.
                    line.setCreditRequest(request);
                    try {
                        DatabaseManager dm = new DatabaseManager(mainActivity);
                        dm.storeCreditRequest(request, onlineShop.getUserInfo());
                        dm.close();
                    }catch (Exception exp) {
                        Log.e("MyOrder", "Exception", exp);
                    }
                }
            }

        }
        // Reached with true only on the store path, and with false when the quantity or the OTHERS
        // note was missing; the other failures returned earlier.
        return ret;
    }
}
