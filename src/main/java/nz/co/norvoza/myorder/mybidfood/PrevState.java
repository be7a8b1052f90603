/*
 * Holds the screen state of the main activity and the previous-purchase records view: the selected
 * order form, the warehouses, date range, filters, the open invoice or order, and the settings
 * page. A state can take three routes. It can go into a static in-memory stack through push and
 * pop, it can be written as a Java-serialized file per user under the app files directory, or it
 * can be passed as a Parcel with each enum stored as its ordinal. On both the file write and the
 * file read, the warehouse code "all" (in any letter case) becomes null.
 */
package nz.co.norvoza.myorder.mybidfood;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

/**
 * Serializable writes the fields through default Java serialization, and Parcelable writes them in
 * the explicit order set by writeToParcel.
 */
public class PrevState implements Serializable, Parcelable {

  protected static final String ANDROID_PARCEL_NAME = "PrevStateParcel";
  /**
   * Together with STATE_FILE_DIR and the user's name, this gives a path of the form
   * <filesDir>/prevState/<name>.pres.
   */
  private static final String FILE_EXT = ".pres";
  private static final String STATE_FILE_DIR = "/prevState/";
  /**
   * This stack is static, so every caller in the process shares it; the last element is the top,
   * and no method here writes the stack to disk.
   */
  private static ArrayList<PrevState> stack = new ArrayList<>();

  /**
   * Android rebuilds instances through this creator, which hands each Parcel to the Parcel
   * constructor.
   */
  public static final Creator<PrevState> CREATOR = new Creator<PrevState>() {
    @Override
    public PrevState createFromParcel(Parcel in) {
      return new PrevState(in);
    }

    @Override
    public PrevState[] newArray(int size) {
      return new PrevState[size];
    }
  };


  /**
   * Pushes a copy, not the caller's object, so later changes to the source don't change the
   * stacked entry. Both Calendars and every enum field must be non-null, because the copy calls
   * clone or a code getter on each of them and would otherwise throw a NullPointerException.
   */
  protected static void push(PrevState prevState){
    // The constructor fills in defaults, and the lines below overwrite them, including
    // productSettingOrderFormId, which the constructor sets to the order form id.
    PrevState copy = new PrevState(prevState.selectedOrderFormId, prevState.selectedCheckoutWarehouseCode ,prevState.mainActivityContent);
    copy.recordsStartDate = (Calendar) prevState.recordsStartDate.clone();
    copy.recordsEndDate = (Calendar) prevState.recordsEndDate.clone();
    // Each enum is copied by looking up its own code again, so the copy depends on each lookup
    // returning the constant it was given.
    copy.recordsInvoiceType = Invoice.Type.setType(prevState.recordsInvoiceType.getCode());
    copy.recordsOrderStatus = Order.Status.setStatus(prevState.recordsOrderStatus.getStatusCode());
    copy.loginId = prevState.loginId;
    copy.recordsCurrentContent = OnlineShop.PrevPurchase.CurrentContent.setCurrentContent(prevState.recordsCurrentContent.getContentCode());
    copy.recordsCurrentDisplay = OnlineShop.PrevPurchase.CurrentDisplay.setCurrentDisplay(prevState.recordsCurrentDisplay.getDisplayCode());
    copy.recordsCurrentInvoiceNumber = prevState.recordsCurrentInvoiceNumber;
    copy.recordsCurrentOrderNumber = prevState.recordsCurrentOrderNumber;
    copy.recordsCurrentWarehouseCode = prevState.recordsCurrentWarehouseCode;
    // The setting option is matched by its display name, not by a code.
    copy.currentSettingOption = MainActivity.SettingOption.setSettingOption(prevState.currentSettingOption.getDisplayName());
    copy.productSettingOrderFormId = prevState.productSettingOrderFormId;
    copy.productSettingShowProducts = prevState.productSettingShowProducts;
    stack.add(copy);
  }

  /**
   * Returns null when the stack is empty; otherwise it removes and returns the most recently
   * pushed state.
   */
  protected static PrevState pop(){
    PrevState prevState = null;
    int size = stack.size();
    if (size == 0){
      prevState = null;
    }else {
      prevState = stack.get(size-1);
      stack.remove(size-1);
    }
    return prevState;
  }


  private int selectedOrderFormId;
  private String selectedCheckoutWarehouseCode;
  /**
   * This field can be null; writeToParcel marks null as -1 and the Parcel constructor turns it
   * back into null.
   */
  private MainActivity.CurrentContent mainActivityContent;
  private Calendar recordsStartDate;
  private Calendar recordsEndDate;
  private Invoice.Type recordsInvoiceType;
  private Order.Status recordsOrderStatus;
  private String loginId;
  private OnlineShop.PrevPurchase.CurrentContent recordsCurrentContent;
  private OnlineShop.PrevPurchase.CurrentDisplay recordsCurrentDisplay;
  private String recordsCurrentInvoiceNumber;
  private String recordsCurrentOrderNumber;
  /**
   * Stored as null when the value is "all", so null stands for all warehouses once the state has
   * been through the file.
   */
  private String recordsCurrentWarehouseCode;
  private MainActivity.SettingOption currentSettingOption;
  private int productSettingOrderFormId;
  /**
   * Defaults to false when an instance is built by a constructor; deserialization restores the
   * stored value instead.
   */
  private boolean productSettingShowProducts = false;

  /**
   * Starts the records view on the invoice list with no filters, no open invoice or order, and
   * both dates set to the current time. The product-setting order form begins equal to the
   * selected one.
   */
  protected PrevState(int orderFormId, String checkoutWarehouseCode, MainActivity.CurrentContent mainActivityContent){
    this.selectedCheckoutWarehouseCode = checkoutWarehouseCode;
    this.selectedOrderFormId = orderFormId;
    this.mainActivityContent = mainActivityContent;
    this.loginId = "";
    this.recordsCurrentContent = OnlineShop.PrevPurchase.CurrentContent.INVOICE;
    currentSettingOption = MainActivity.SettingOption.WAREHOUSES;
    recordsInvoiceType = Invoice.Type.ALL;
    recordsOrderStatus = Order.Status.ANY;
    recordsCurrentWarehouseCode = null;
    recordsCurrentDisplay = OnlineShop.PrevPurchase.CurrentDisplay.INVOICE_LIST;
    recordsCurrentInvoiceNumber = null;
    recordsCurrentOrderNumber = null;
    recordsStartDate = Calendar.getInstance();
    recordsEndDate = Calendar.getInstance();
    productSettingOrderFormId = orderFormId;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, and any change to one side must
   * be made to the other. An int of -1 means null, and any other value indexes values(), so
   * reordering an enum's constants changes what an existing parcel decodes to.
   */
  protected PrevState(Parcel in) {
    selectedOrderFormId = in.readInt();
    selectedCheckoutWarehouseCode = in.readString();
    int tempContent = in.readInt();
    mainActivityContent = tempContent == -1 ? null : MainActivity.CurrentContent.values()[tempContent];
    // The Calendars travel as Serializable objects, so each one is restored as a separate
    // instance.
    recordsStartDate = (Calendar) in.readSerializable();
    recordsEndDate = (Calendar) in.readSerializable();
    int tempInvoiceType = in.readInt();
    recordsInvoiceType = tempInvoiceType == -1 ? null : Invoice.Type.values()[tempInvoiceType];
    int tempOrderStatus = in.readInt();
    recordsOrderStatus = tempOrderStatus == -1 ? null : Order.Status.values()[tempOrderStatus];
    loginId = in.readString();
    int tempRecordsCurrentContent = in.readInt();
    recordsCurrentContent = tempRecordsCurrentContent == -1 ? null : OnlineShop.PrevPurchase.CurrentContent.values()[tempRecordsCurrentContent];
    int tempRecordsCurrentDisplay = in.readInt();
    recordsCurrentDisplay = tempRecordsCurrentDisplay == -1 ? null : OnlineShop.PrevPurchase.CurrentDisplay.values()[tempRecordsCurrentDisplay];
    recordsCurrentInvoiceNumber = in.readString();
    recordsCurrentOrderNumber = in.readString();
    recordsCurrentWarehouseCode = in.readString();
    int tempCurrentSettingOption = in.readInt();
    currentSettingOption = tempCurrentSettingOption == -1 ? null : MainActivity.SettingOption.values()[tempCurrentSettingOption];
    productSettingOrderFormId = in.readInt();
    // The boolean was written as byte 1 or 0; any non-zero byte reads as true.
    productSettingShowProducts = in.readByte() != 0;
  }

  public boolean isProductSettingShowProducts() {
    return productSettingShowProducts;
  }

  public void setProductSettingShowProducts(boolean productSettingShowProducts) {
    this.productSettingShowProducts = productSettingShowProducts;
  }

  public String getRecordsCurrentWarehouseCode() {
    return recordsCurrentWarehouseCode;
  }

  public void setRecordsCurrentWarehouseCode(String recordsCurrentWarehouseCode) {
    this.recordsCurrentWarehouseCode = recordsCurrentWarehouseCode;
  }

  public Calendar getRecordsStartDate() {
    return recordsStartDate;
  }

  public void setRecordsStartDate(Calendar recordsStartDate) {
    this.recordsStartDate = recordsStartDate;
  }

  public Calendar getRecordsEndDate() {
    return recordsEndDate;
  }

  public void setRecordsEndDate(Calendar recordsEndDate) {
    this.recordsEndDate = recordsEndDate;
  }

  public Invoice.Type getRecordsInvoiceType() {
    return recordsInvoiceType;
  }

  public void setRecordsInvoiceType(Invoice.Type recordsInvoiceType) {
    this.recordsInvoiceType = recordsInvoiceType;
  }

  public Order.Status getRecordsOrderStatus() {
    return recordsOrderStatus;
  }

  public void setRecordsOrderStatus(Order.Status recordsOrderStatus) {
    this.recordsOrderStatus = recordsOrderStatus;
  }

  public OnlineShop.PrevPurchase.CurrentDisplay getRecordsCurrentDisplay() {
    return recordsCurrentDisplay;
  }

  public void setRecordsCurrentDisplay(OnlineShop.PrevPurchase.CurrentDisplay recordsCurrentDisplay) {
    this.recordsCurrentDisplay = recordsCurrentDisplay;
  }

  public String getRecordsCurrentInvoiceNumber() {
    return recordsCurrentInvoiceNumber;
  }

  public void setRecordsCurrentInvoiceNumber(String recordsCurrentInvoiceNumber) {
    this.recordsCurrentInvoiceNumber = recordsCurrentInvoiceNumber;
  }

  public String getRecordsCurrentOrderNumber() {
    return recordsCurrentOrderNumber;
  }

  public void setRecordsCurrentOrderNumber(String recordsCurrentOrderNumber) {
    this.recordsCurrentOrderNumber = recordsCurrentOrderNumber;
  }

  public int getProductSettingOrderFormId() {
    return productSettingOrderFormId;
  }

  public void setProductSettingOrderFormId(int productSettingOrderFormId) {
    this.productSettingOrderFormId = productSettingOrderFormId;
  }

  public OnlineShop.PrevPurchase.CurrentContent getRecordsCurrentContent() {
    return recordsCurrentContent;
  }

  public void setRecordsCurrentContent(OnlineShop.PrevPurchase.CurrentContent currentContent){
    recordsCurrentContent = currentContent;
  }

  public MainActivity.SettingOption getCurrentSettingOption() {
    return currentSettingOption;
  }

  public void setCurrentSettingOption(MainActivity.SettingOption currentSettingOption) {
    this.currentSettingOption = currentSettingOption;
  }


  public void setSelectedOrderFormId(int orderFormId){
    this.selectedOrderFormId = orderFormId;
  }

  public void setSelectedCheckoutWarehouseCode(String checkoutWarehouseCode){
    this.selectedCheckoutWarehouseCode = checkoutWarehouseCode;
  }

  public void setMainActivityContent(MainActivity.CurrentContent mainActivityContent){
    this.mainActivityContent = mainActivityContent;
  }

  protected String getLoginId() {
    return loginId;
  }

  protected void setLoginId(String loginId) {
    this.loginId = loginId;
  }

  protected MainActivity.CurrentContent getMainActivityContent() {
    return mainActivityContent;
  }

  protected String getSelectedCheckoutWarehouseCode(){
    return selectedCheckoutWarehouseCode;
  }

  protected int getSelectedOrderFormId(){
    return selectedOrderFormId;
  }

  /**
   * Returns null when the directory or the user's file is missing. It also returns null after any
   * error while reading, such as a class that no longer matches the stored form or a cast failure;
   * in that case the file is deleted first, so the next call doesn't fail on the same file.
   */
  protected static PrevState getPrevState(Context context, UserInfo userInfo){
    File prevStateDir = new File(context.getFilesDir().getAbsolutePath(), STATE_FILE_DIR);
    PrevState prevState = null;
    if (!prevStateDir.exists()){
      prevState = null;
    }else {
      // ==-- prevState directory exists --==
      File prevStateFile = new File(prevStateDir, userInfo.getName()+FILE_EXT);
      try {
        if (!prevStateFile.exists()) {
          // ==-- preState file does not exist --==
          prevState = null;
        }else {
          // ==-- preState file exist, create state file input stream and then read state object from file --==
          FileInputStream fileIn = new FileInputStream(prevStateFile);
          try {
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            prevState = (PrevState) objectIn.readObject();
            // For example, a stored code of "ALL" lowercases to "all" and is replaced by null,
            // which matches how storeState normalizes the code.
            if (prevState.recordsCurrentWarehouseCode != null) {
              if (prevState.recordsCurrentWarehouseCode.toLowerCase().equals("all")) {
                // ==-- an "all" warehouse code is stored as no warehouse code --==
                prevState.recordsCurrentWarehouseCode = null;
              }
            }
            // The object stream is closed first, and the finally block still closes the file
            // stream if reading throws.
            objectIn.close();
          } finally {
            fileIn.close();
          }
        }
      } catch (Exception exp) {
        Log.e("MyOrder", "Exception reading prevState file: " + exp.getMessage());
        try{
          if (prevStateFile.exists()){
            prevStateFile.delete();
          }
        }catch (Exception delExp){
          // ignore
        }
        prevState = null;
      }
    }
    return prevState;

  }

  /**
   * Returns bare file names, not paths, that end in .pres in any letter case. The list is empty
   * when the directory is missing or isn't a directory.
   */
  public static ArrayList<String> getAllPrevStateFileNames(Context context){
    ArrayList<String> fileNames = new ArrayList<>();
    File prevStateDir = new File(context.getFilesDir().getAbsolutePath(), STATE_FILE_DIR);
    if (prevStateDir.exists() && prevStateDir.isDirectory()){
      FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String fileName) {
          return (fileName != null && fileName.toLowerCase().endsWith(FILE_EXT));
        }
      };
      fileNames.addAll(Arrays.asList(prevStateDir.list(filter)));
    }
    return fileNames;
  }

  /**
   * Returns true only after the object has been written. It returns false when the directory can't
   * be created, when the path exists as a non-directory, or when any exception occurs; the
   * exception is logged and not thrown.
   */
  protected boolean storeState(Context context, UserInfo userInfo){
    boolean result = false;
    try{
      File prevStateDir = new File(context.getFilesDir().getAbsolutePath(), STATE_FILE_DIR);
      boolean createState = true;
      if (!prevStateDir.exists()){
        // mkdir creates a single level, which is enough here because the parent is the app files
        // directory.
        createState = prevStateDir.mkdir();
      }else {
        if (!prevStateDir.isDirectory()) {
          createState = false;
        }
      }
      if (createState){
        File prevStateFile = new File(prevStateDir, userInfo.getName()+FILE_EXT);
        if (!prevStateFile.exists()) {
          prevStateFile.createNewFile();
        }
        // ==-- prevState file created. Create file output stream and write state into the file --==
        FileOutputStream fileOut = new FileOutputStream(prevStateFile);
        try {
          ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
          // The normalization changes this instance itself, so after a store the caller sees null
          // in place of "all".
          if (recordsCurrentWarehouseCode != null) {
            if (recordsCurrentWarehouseCode.toLowerCase().equals("all")) {
              // ==-- an "all" warehouse code is stored as no warehouse code --==
              recordsCurrentWarehouseCode = null;
            }
          }
          // Default serialization writes every non-static field of this object, including both
          // Calendars.
          objectOut.writeObject(this);
          objectOut.close();
        } finally {
          fileOut.close();
        }
        result = true;
      }
    }catch (Exception exp){
      Log.e("MyOrder", "Exception store state ", exp);
    }
    return result;
  }

  /**
   * Does nothing when the user's file doesn't exist; any exception is logged and not rethrown.
   */
  protected static void deletePrevState(Context context, UserInfo userInfo){
    try{
      File prevStateDir = new File(context.getFilesDir().getAbsolutePath(), STATE_FILE_DIR);
      File prevStateFile = new File(prevStateDir, userInfo.getName()+FILE_EXT);
      if (prevStateFile != null) {
        if (prevStateFile.exists()) {
          prevStateFile.delete();
        }
      }
    }catch (Exception exp){
      Log.e("MyOrder", "Exception delete state ", exp);
    }
  }

  /**
   * No field is a file descriptor, so no content flags are reported.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Each enum is written as its ordinal, with -1 for null; the Calendars are written as
   * Serializable and the boolean as a byte of 1 or 0. The Parcel constructor must read these in
   * the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(selectedOrderFormId);
    dest.writeString(selectedCheckoutWarehouseCode);
    dest.writeInt(mainActivityContent == null ? -1 : mainActivityContent.ordinal());
    dest.writeSerializable(recordsStartDate);
    dest.writeSerializable(recordsEndDate);
    dest.writeInt(recordsInvoiceType == null ? -1 : recordsInvoiceType.ordinal());
    dest.writeInt(recordsOrderStatus == null ? -1 : recordsOrderStatus.ordinal());
    dest.writeString(loginId);
    dest.writeInt(recordsCurrentContent == null ? -1 : recordsCurrentContent.ordinal());
    dest.writeInt(recordsCurrentDisplay == null ? -1 : recordsCurrentDisplay.ordinal());
    dest.writeString(recordsCurrentInvoiceNumber);
    dest.writeString(recordsCurrentOrderNumber);
    dest.writeString(recordsCurrentWarehouseCode);
    dest.writeInt(currentSettingOption == null ? -1 : currentSettingOption.ordinal());
    dest.writeInt(productSettingOrderFormId);
    dest.writeByte(productSettingShowProducts ? (byte) 1 : 0);
  }
}
