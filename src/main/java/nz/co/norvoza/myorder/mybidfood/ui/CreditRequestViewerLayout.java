/*
 * Builds a read-only card for one credit request on an invoice line. It stacks right-aligned text
 * rows (product, invoiced quantity, requested credit, optional created date, status, optional
 * credit number, optional note) and ends with either a photo thumbnail or a "No Photo" box. The
 * constructor does all the layout: it adds each view, then re-clones a ConstraintSet so the new
 * view's top is tied to the bottom of the row above, which is tracked in topView. Swipes and
 * double taps on the thumbnail move currentThumbnailIndex through the request's photo paths or
 * open the current photo in another app. The public removeCreditRequest and changeStatus methods
 * run confirmation dialogs that write the request back through DatabaseManager and refresh the
 * status row.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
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
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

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

public class CreditRequestViewerLayout extends ConstraintLayout {
    /**
     * Drops trailing zeros and keeps at most two decimals: 3.0 prints as "3", 2.5 as "2.5" and
     * 1.256 as "1.26".
     */
    private static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("0.##");
    /**
     * Short weekday name, then day/month/two-digit year; used for the created, credited and
     * submitted dates.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd/MM/yy");
    MainActivity mainActivity;
    Invoice invoice;
    /**
     * The invoice line this request belongs to. Its quantity and unit fill the second row, and a
     * confirmed removal clears its link to the request.
     */
    Invoice.Line line;
    private int screenWidth;
    private TextView productNameTxtView;
    private TextView invoicedQtyTxtView;
    private TextView quantityTxtView;
    private TextView requestedTxtView;
    private TextView statusTxtView;
    private TextView creditNumberTxtView;
    private TextView noteTxtView;
    private TextView noteDetailTxtView;
    private TextView noPhotoTxtView;
    private ImageView thumbnailImgView;
    private TextView photoNumberTxtView;
    /**
     * Index into request.getPhotos() of the photo on show. It stays -1 when the request has no
     * photos; the photo navigation methods are only reachable after the constructor sets it to 0.
     */
    private int currentThumbnailIndex = -1;
    /**
     * Fallback thumbnail size in pixels. The constructor replaces it with the last size MyCamera
     * reports, when MyCamera reports any.
     */
    private int thumbnailWidth = 512;
    private int thumbnailHeight = 512;
    /**
     * Holds the bitmap from the previous showThumbnail(String) call so the next call can recycle
     * it before decoding another file.
     */
    private Bitmap thumbnail;
    /**
     * Supplies the user info passed with every database write and delete below.
     */
    OnlineShop onlineShop;
    /**
     * The request shown here; its status and email date are changed in place by the status toggle
     * before being stored.
     */
    Invoice.CreditRequest request;

    /**
     * Expects request.getNote(), request.getPhotos() and request.getStatus() to be non-null, since
     * the constructor calls trim(), size() and equals() on them directly.
     */
    public CreditRequestViewerLayout(MainActivity mainActivity, Invoice.CreditRequest request, Invoice.Line line, Invoice invoice, OnlineShop shop) {
        super(mainActivity);

        this.invoice = invoice;
        this.line = line;
        this.mainActivity = mainActivity;
        this.onlineShop = shop;
        this.request = request;

        // The screen width in pixels sets each text row's width: screenWidth - 50 for most rows
        // and screenWidth - 100 for the note heading.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The layout's own id is the parent target in every ConstraintSet.connect below, so it is
        // set before the first constraint is built.
        Helper.setViewId(this);

        productNameTxtView = new TextView(mainActivity);
        productNameTxtView.setPadding(0, 0, 20, 0);
        productNameTxtView.setText(request.getDescription());
        Helper.setViewId(productNameTxtView);
        productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        productNameTxtView.setTextColor(Color.BLACK);
        // Every row gets an explicit pixel width and right gravity, so the text of all rows lines
        // up against the right edge, 10 in from the parent's end.
        productNameTxtView.setWidth(screenWidth - 50);
        productNameTxtView.setGravity(Gravity.RIGHT);
        addView(productNameTxtView);

        // Each row repeats the same steps. addView comes first, then clone(this) copies the
        // constraints of the children present at that moment, so clone must follow each addView to
        // include the new child. connect and applyTo come last. The top margin of 20 spaces the
        // rows apart.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.connect(productNameTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        set.connect(productNameTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
        set.connect(productNameTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        set.applyTo(this);

        invoicedQtyTxtView = new TextView(mainActivity);
        invoicedQtyTxtView.setPadding(0, 0, 20, 0);
        // For example, a quantity of 12.0 with unit "EA" gives "Invoiced 12 EA".
        String qtyStr = "Invoiced " + QUANTITY_FORMAT.format(line.getQuantity()) + " " + line.getUOM();
        invoicedQtyTxtView.setText(qtyStr);
        Helper.setViewId(invoicedQtyTxtView);
        invoicedQtyTxtView.setTextColor(Color.BLACK);
        invoicedQtyTxtView.setGravity(Gravity.RIGHT);
        invoicedQtyTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        invoicedQtyTxtView.setWidth(screenWidth - 50);
        addView(invoicedQtyTxtView);
        set.clone(this);
        set.connect(invoicedQtyTxtView.getId(), ConstraintSet.TOP, productNameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.connect(invoicedQtyTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
        set.connect(invoicedQtyTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        set.applyTo(this);

        // A reason of OTHERS is left off. Any other reason is appended in brackets using its
        // toString(), as in "Credit for 2 EA (reason)".
        String text = QUANTITY_FORMAT.format(request.getRequestQuantity());
        text = "Credit for " + text + " " + request.getUom();
        Invoice.CreditRequest.Reason reason = request.getReason();
        if (!reason.equals(Invoice.CreditRequest.Reason.OTHERS))
            text += " (" + reason.toString() + ")";
        quantityTxtView = new TextView(mainActivity);
        quantityTxtView.setPadding(0, 0, 20, 0);
        quantityTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        quantityTxtView.setText(text);
        Helper.setViewId(quantityTxtView);
        quantityTxtView.setTextColor(Color.BLACK);
        quantityTxtView.setWidth(screenWidth - 50);
        quantityTxtView.setGravity(Gravity.RIGHT);
        addView(quantityTxtView);
        set.clone(this);
        set.connect(quantityTxtView.getId(), ConstraintSet.TOP, invoicedQtyTxtView.getId(), ConstraintSet.BOTTOM, 20);
        set.connect(quantityTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
        set.connect(quantityTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        set.applyTo(this);

        // topView always points at the lowest row added so far, so optional rows can be skipped
        // without breaking the chain of TOP-to-BOTTOM links.
        View topView = quantityTxtView;
        // A request with no created date gets no "Created on" row, and the status row attaches
        // directly under the credit quantity row.
        if (request.getCreatedDate() != null) {
            text = "Created on " + DATE_FORMAT.format(request.getCreatedDate().getTime());
            requestedTxtView = new TextView(mainActivity);
            requestedTxtView.setPadding(0, 0, 20, 0);
            requestedTxtView.setText(text);
            requestedTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            Helper.setViewId(requestedTxtView);
            requestedTxtView.setTextColor(Color.BLACK);
            requestedTxtView.setWidth(screenWidth - 50);
            requestedTxtView.setGravity(Gravity.RIGHT);
            addView(requestedTxtView);
            set.clone(this);
            set.connect(requestedTxtView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
            set.connect(requestedTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
            set.connect(requestedTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            set.applyTo(this);
            topView = requestedTxtView;
        }

        // Credited requests show getCreditQuantity rather than the requested quantity, e.g. "1.5
        // EA credited on ...". The " on" date part is dropped when the credit or email date is
        // null. Any status outside the three handled ones shows "Unknown status".
        String statusStr;
        if (request.getStatus().equals(Invoice.CreditRequest.Status.CREDITED)) {
            statusStr = QUANTITY_FORMAT.format(request.getCreditQuantity()) + " " + request.getUom() + " credited";
            if (request.getCreditDate() != null)
                statusStr += " on " + DATE_FORMAT.format(request.getCreditDate().getTime());
        } else if (request.getStatus().equals(Invoice.CreditRequest.Status.EMAILED)) {
            statusStr = "Submitted";
            if (request.getEmailDate() != null)
                statusStr += " on " + DATE_FORMAT.format(request.getEmailDate().getTime());
        } else if (request.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)) {
            statusStr = "Not submitted yet";
        } else {
            statusStr = "Unknown status";
        }
        statusTxtView = new TextView(mainActivity);
        statusTxtView.setText(statusStr);
        statusTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusTxtView.setPadding(0, 0, 20, 0);
        Helper.setViewId(statusTxtView);
        statusTxtView.setTextColor(Color.BLACK);
        statusTxtView.setWidth(screenWidth - 50);
        statusTxtView.setGravity(Gravity.RIGHT);
        addView(statusTxtView);
        set.clone(this);
        set.connect(statusTxtView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
        set.connect(statusTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
        set.connect(statusTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
        set.applyTo(this);
        topView = statusTxtView;

        // The credit number row appears only for credited requests whose number is not blank after
        // trimming.
        if (request.getStatus().equals(Invoice.CreditRequest.Status.CREDITED) &&
                request.getCreditNumber().trim().length() > 0) {
            creditNumberTxtView = new TextView(mainActivity);
            creditNumberTxtView.setText("Credit number " + request.getCreditNumber());
            creditNumberTxtView.setPadding(0, 0, 20, 0);
            creditNumberTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            Helper.setViewId(creditNumberTxtView);
            creditNumberTxtView.setTextColor(Color.BLACK);
            creditNumberTxtView.setWidth(screenWidth - 50);
            creditNumberTxtView.setGravity(Gravity.RIGHT);
            addView(creditNumberTxtView);
            set.clone(this);
            set.connect(creditNumberTxtView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
            set.connect(creditNumberTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
            set.connect(creditNumberTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            set.applyTo(this);
            topView = creditNumberTxtView;
        }

        // A note made only of whitespace counts as empty and adds no rows. Otherwise a
        // left-aligned "Note" heading is followed by the note text, which may wrap over several
        // lines.
        String note = request.getNote().trim();
        if (note.length() > 0) {
            noteTxtView = new TextView(mainActivity);
            noteTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            noteTxtView.setText("Note");
            noteTxtView.setPadding(20, 0, 0, 0);
            Helper.setViewId(noteTxtView);
            noteTxtView.setTextColor(Color.BLACK);
            noteTxtView.setWidth(screenWidth - 100);
            noteTxtView.setGravity(Gravity.LEFT);
            addView(noteTxtView);
            set.clone(this);
            set.connect(noteTxtView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
            set.connect(noteTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            set.connect(noteTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            set.applyTo(this);

            noteDetailTxtView = new TextView(mainActivity);
            noteDetailTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            noteDetailTxtView.setText(note);
            Helper.setViewId(noteDetailTxtView);
            noteDetailTxtView.setTextColor(Color.BLACK);
            noteDetailTxtView.setSingleLine(false);
            noteDetailTxtView.setWidth(screenWidth - 50);
            noteDetailTxtView.setGravity(Gravity.LEFT);
            noteDetailTxtView.setPadding(20, 0, 0, 0);
            addView(noteDetailTxtView);
            set.clone(this);
            set.connect(noteDetailTxtView.getId(), ConstraintSet.TOP, noteTxtView.getId(), ConstraintSet.BOTTOM, 10);
            set.connect(noteDetailTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 10);
            set.connect(noteDetailTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 10);
            set.applyTo(this);
            topView = noteDetailTxtView;
        }

        // The last entry of the camera's thumbnail size list is used; an empty list keeps the 512
        // by 512 default.
        ArrayList<Point> sizes = MyCamera.getThumbnailSizes();
        int cnt = sizes.size();
        if (cnt > 0) {
            Point size = sizes.get(cnt - 1);
            thumbnailWidth = size.x;
            thumbnailHeight = size.y;
        }
        ArrayList<String> photos = request.getPhotos();
        // With no photos, a bordered "No Photo" box the size of a thumbnail takes the photo's
        // place. No touch handling or counter is added in that case, so currentThumbnailIndex
        // stays -1.
        if (photos.size() == 0) {
            noPhotoTxtView = new TextView(mainActivity);
            Helper.setViewId(noPhotoTxtView);
            noPhotoTxtView.setWidth(thumbnailWidth);
            noPhotoTxtView.setHeight(thumbnailHeight);
            noPhotoTxtView.setTextColor(Color.BLACK);
            noPhotoTxtView.setGravity(Gravity.CENTER);
            noPhotoTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            noPhotoTxtView.setText("No Photo");
            // From API 23 (M) the two-argument getDrawable and setBackground are used; older
            // versions fall back to the deprecated single-argument forms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                noPhotoTxtView.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
            else
                noPhotoTxtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
            this.addView(noPhotoTxtView);
            set.clone(this);
            set.centerHorizontally(noPhotoTxtView.getId(), this.getId());
            set.connect(noPhotoTxtView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
            set.applyTo(this);
        } else {
            thumbnailImgView = new ImageView(mainActivity);
            // The size goes through layout params because ImageView offers no setWidth or
            // setHeight, and the ImageView has no bitmap yet to measure from.
            LayoutParams layoutParams = generateDefaultLayoutParams();
            layoutParams.width = thumbnailWidth;
            layoutParams.height = thumbnailHeight;
            thumbnailImgView.setLayoutParams(layoutParams);
            Helper.setViewId(thumbnailImgView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                thumbnailImgView.setBackground(getResources().getDrawable(R.drawable.edittext_border, null));
            else
                thumbnailImgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_border));
            this.addView(thumbnailImgView);
            set.clone(this);
            set.centerHorizontally(thumbnailImgView.getId(), this.getId());
            set.connect(thumbnailImgView.getId(), ConstraintSet.TOP, topView.getId(), ConstraintSet.BOTTOM, 20);
            set.applyTo(this);

            photoNumberTxtView = new TextView(mainActivity);
            photoNumberTxtView.setTextColor(Color.BLACK);
            // Placeholder text; showThumbnail() below replaces it with the real position, e.g.
            // "1/3".
            photoNumberTxtView.setText("0/0");
            Helper.setViewId(photoNumberTxtView);
            this.addView(photoNumberTxtView);
            set.clone(this);
            set.centerHorizontally(photoNumberTxtView.getId(), this.getId());
            set.connect(photoNumberTxtView.getId(), ConstraintSet.TOP, thumbnailImgView.getId(), ConstraintSet.BOTTOM, 20);
            set.applyTo(this);

            // The index is set before the listener is attached and before showThumbnail(), so the
            // first photo is shown and the counter starts at 1.
            currentThumbnailIndex = 0;

            // Swipe left/right to browse photos, double tap to open the photo in a viewer
            thumbnailImgView.setOnTouchListener(new OnTouchListener() {
                // Swipes and double taps are recognised by a GestureDetectorCompat that is fed
                // every touch event from onTouch.
                private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(mainActivity, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true for the down event makes onTouch report the gesture as
                        // handled, so the view keeps receiving the move and up events that fling
                        // and double-tap detection need.
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        float x1 = e1.getX();
                        float x2 = e2.getX();
                        // Only horizontal travel counts, measured in pixels with a 50 px
                        // threshold. Dragging from x=300 to x=200 gives -100 and shows the next
                        // photo. Dragging right by more than 50 shows the previous photo. Anything
                        // in between, including a mostly vertical swipe, does nothing.
                        float xDiff = x2 - x1;
                        if (xDiff > 50)
                            previousThumbnail();
                        else if (xDiff < -50)
                            nextThumbnail();
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        thumbnailDoubleClicked();
                        return false;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            showThumbnail();
        }
    }

    /**
     * Clamps currentThumbnailIndex into 0..n-1 before reading the path, loads that file, then sets
     * the counter to the 1-based position; index 2 of 3 photos shows "3/3". It is only reached
     * when the request has at least one photo, because every caller is set up in the constructor's
     * photo branch.
     */
    private void showThumbnail() {
        int n = request.getPhotos().size();
        if (currentThumbnailIndex < 0)
            currentThumbnailIndex = 0;
        else if (currentThumbnailIndex >= n)
            currentThumbnailIndex = n - 1;
        String filename = request.getPhotos().get(currentThumbnailIndex);
        showThumbnail(filename);
        String text = String.valueOf(currentThumbnailIndex + 1) + "/" + String.valueOf(n);
        photoNumberTxtView.setText(text);
    }

    /**
     * Opens the current photo in an external viewer through a FileProvider content URI with a read
     * grant, so the receiving app can read a file private to this app. queryIntentActivities is
     * checked first because startActivity throws when no activity handles the intent; with no
     * viewer installed, the double tap does nothing.
     */
    private void thumbnailDoubleClicked() {
        String filename = request.getPhotos().get(currentThumbnailIndex);
        Uri uri = FileProvider.getUriForFile(mainActivity, "nz.co.norvoza.myorder.provider", new File(filename));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "image/png")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager manager = mainActivity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = infos.size() > 0;
        if (isIntentSafe)
            mainActivity.startActivity(intent);

    }

    /**
     * Stops at the last photo: with 3 photos and index 2, a left swipe changes nothing.
     */
    private void nextThumbnail() {
        int n = request.getPhotos().size();
        if (currentThumbnailIndex < n - 1) {
            currentThumbnailIndex++;
            showThumbnail();
        }
    }

    /**
     * Stops at the first photo. The n > 0 check also leaves the index unchanged when the list is
     * empty.
     */
    private void previousThumbnail() {
        int n = request.getPhotos().size();
        if (n > 0 && currentThumbnailIndex > 0) {
            currentThumbnailIndex--;
            showThumbnail();
        }
    }

    /**
     * The view is cleared first, so a file that fails to decode, or throws and is logged by the
     * catch, leaves the frame empty instead of showing the previous photo. extractThumbnail scales
     * and centre-crops the decoded image to exactly thumbnailWidth by thumbnailHeight.
     */
    private void showThumbnail(String filename) {
        try {
            thumbnailImgView.setImageBitmap(null);
            if (thumbnail != null && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }

            thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filename), thumbnailWidth, thumbnailHeight);
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filename), thumbnailWidth, thumbnailHeight);
            thumbnailImgView.setImageBitmap(bitmap);
        } catch (Exception exp) {
            android.util.Log.e("MyOrder", "Exception", exp);
        }
    }

    /**
     * dlg is the caller's dialog; it is dismissed only after a confirmed removal succeeds.
     * Credited requests cannot be removed and get an OK-only notice instead. setCancelable(false)
     * means neither prompt closes on the back key or an outside tap, only through its buttons.
     */
    public void removeCreditRequest(AlertDialog dlg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setCancelable(false);
        if (request.getStatus().equals(Invoice.CreditRequest.Status.CREDITED)) {
            builder.setMessage("You can't remove a credit request which has been credited")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            builder.setMessage("Do you want to remove this credit request?")
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The confirmation dialog closes itself when a button is pressed;
                            // removeCreditRequestConfirmed does the actual deletion.
                            removeCreditRequestConfirmed(dlg);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Toggles between REQUESTED ("Not submitted yet") and EMAILED ("Submitted"). The message names
     * the target status, and the change itself happens in changeStatusConfirmed after Ok.
     */
    public void changeStatus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeStatusConfirmed();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (request.getStatus() == Invoice.CreditRequest.Status.REQUESTED) {
            builder.setMessage("Do you want to change this credit request status to submitted?");
        } else if (request.getStatus() == Invoice.CreditRequest.Status.EMAILED) {
            builder.setMessage("Do you want to change this credit request status to not submitted?");
        }
        builder.show();
    }

    /**
     * Moving to submitted first asks for a submit date, and the status changes only once
     * setupSubmitDate accepts the chosen date. Moving back to not submitted needs no input: the
     * email date is cleared, the request is stored and the status row refreshed at once.
     */
    private void changeStatusConfirmed() {
        if (request.getStatus() == Invoice.CreditRequest.Status.REQUESTED) {
            Calendar createdDate = request.getCreatedDate();
            // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the
            // created date's month is passed through unchanged as the picker's starting value.
            DatePickerDialog dlg = new DatePickerDialog(mainActivity,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            setupSubmitDate(year, monthOfYear, dayOfMonth);
                        }
                    }, createdDate.get(Calendar.YEAR), createdDate.get(Calendar.MONTH), createdDate.get(Calendar.DAY_OF_MONTH));
            dlg.setMessage("Select the submit date");
            dlg.show();
        } else {
            request.setStatus(Invoice.CreditRequest.Status.REQUESTED);
            request.setEmailDate(null);
            try {
                DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                databaseManager.storeCreditRequest(request, onlineShop.getUserInfo());
                databaseManager.close();
                updateStatusTxtView();
            } catch (Exception exp) {
                android.util.Log.e("MyOrder", "Exception", exp);
            }
        }
    }

    /**
     * month arrives zero-based from DatePickerDialog. The chosen day is written into a clone of
     * the created date, so its time of day matches the created date and the request's own Calendar
     * is left untouched.
     */
    private void setupSubmitDate(int year, int month, int dayOfMonth) {
        android.util.Log.e("MyOrder", "Date selected " + year + "-" + month + "-" + dayOfMonth);
        Calendar date = (Calendar) request.getCreatedDate().clone();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Because both dates share the same time of day, picking the created day itself is
        // accepted and only a strictly earlier day is rejected; created on the 10th, picking the
        // 9th fails and picking the 10th passes. OK reopens the picker through
        // changeStatusConfirmed, since the status is still REQUESTED. Cancel leaves everything as
        // it was.
        if (date.before(request.getCreatedDate())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage("Submitted date can't be earlier than the created date")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            changeStatusConfirmed();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        } else {
            // Date and status are set on the request before storing, so the stored record and the
            // refreshed row both show EMAILED with the chosen date.
            try {
                request.setEmailDate(date);
                request.setStatus(Invoice.CreditRequest.Status.EMAILED);
                DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                databaseManager.storeCreditRequest(request, onlineShop.getUserInfo());
                databaseManager.close();
                updateStatusTxtView();
            } catch (Exception exp) {
                android.util.Log.e("MyOrder", "Exception", exp);
            }
        }
    }

    /**
     * Repeats the constructor's status wording for the two statuses the toggle can produce. There
     * is no CREDITED branch; this method is only called right after a change to EMAILED or
     * REQUESTED.
     */
    private void updateStatusTxtView() {
        String statusStr;
        if (request.getStatus().equals(Invoice.CreditRequest.Status.EMAILED)) {
            statusStr = "Submitted";
            if (request.getEmailDate() != null)
                statusStr += " on " + DATE_FORMAT.format(request.getEmailDate().getTime());
        } else if (request.getStatus().equals(Invoice.CreditRequest.Status.REQUESTED)) {
            statusStr = "Not submitted yet";
        } else {
            statusStr = "Unknown status";
        }
        statusTxtView.setText(statusStr);
    }

    /**
     * Deletes the stored record, then clears the line's link to the request, then deletes each
     * photo through the content resolver. Each photo URI uses the authority built from the package
     * name plus ".provider". An exception at any step is logged and skips the remaining steps,
     * including dismissing dlg, so the hosting dialog stays open.
     */
    private void removeCreditRequestConfirmed(AlertDialog dlg) {
        try {
            DatabaseManager databaseManager = new DatabaseManager(mainActivity);
            databaseManager.removeCreditRequest(request, onlineShop.getUserInfo());
            databaseManager.close();
            ArrayList<String> photos = request.getPhotos();
            ContentResolver resolver = mainActivity.getContentResolver();
            line.setCreditRequest(null);
            for (String photo : photos) {
                File file = new File(photo);
                Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".provider", file);
                resolver.delete(uri, null, null);
            }
            dlg.dismiss();
        } catch (Exception exp) {
            android.util.Log.e("MyOrder", "Exception", exp);
        }
    }

}
