/*
 * Holds one set of checkout preferences: how to resolve basket conflicts, what to do with
 * back-ordered products, reminder and auto-checkout timing, a checkout reference, a music path and
 * a reminder interval. The two enums turn free-text descriptions into constants and fall back to
 * defaults for unknown text. The constructors and the hour and minute setters raise values below
 * fixed minimums. An instance can move between Android components as a Parcel, through
 * writeToParcel and the Parcel constructor, which must read fields in the exact order they are
 * written. It can also go to and from JSON through Gson.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The <code>CheckoutSetting</code> class contains all the settings used for a checkout operation
 * 
 */
public class CheckoutSetting implements Parcelable, Serializable {
	
	private int intervalMinutes = REMINDER_INTERVAL_MINUTE;
	
	
	public static final int REMINDER_INTERVAL_MINUTE =10;
	
	/**
	 * Each constant's description doubles as the lookup key for setBasketConflictOperation, so
	 * editing a description text changes which input strings match it.
	 */
	public enum BasketConflictOperation {
		RETAIN_BASKET("Retain basket quantity"),
		APPLY_ORDER_FORM("Apply the order form quantity"),
		ADD_TOGETHER("Add the quantities together");
		
		private String description;
		
		private BasketConflictOperation(String desc){
			description=desc;
		}
		
		public String getDescription(){
			return description;
		}
		
		/**
		 * Trims the input and compares it, ignoring case, against each description in turn; null
		 * or unmatched text yields APPLY_ORDER_FORM, e.g. " retain BASKET quantity " gives
		 * RETAIN_BASKET while "keep" gives APPLY_ORDER_FORM.
		 */
		public static BasketConflictOperation setBasketConflictOperation(String description){
			return description==null?APPLY_ORDER_FORM:
					description.trim().equalsIgnoreCase(RETAIN_BASKET.getDescription())?RETAIN_BASKET:
						description.trim().equalsIgnoreCase(APPLY_ORDER_FORM.getDescription())?APPLY_ORDER_FORM:
							description.trim().equalsIgnoreCase(ADD_TOGETHER.getDescription())?ADD_TOGETHER:
								APPLY_ORDER_FORM;
		}
		
		/**
		 * Maps RETAIN_BASKET to "B" and ADD_TOGETHER to "S"; APPLY_ORDER_FORM and null both map to
		 * "O".
		 */
		public static String getOperationCode(BasketConflictOperation operation){
			return operation==null?"O":
				operation.equals(RETAIN_BASKET)?"B":
					operation.equals(ADD_TOGETHER)?"S":
						operation.equals(APPLY_ORDER_FORM)?"O":"O";
		}
	}
	
	public enum BackOrderOperation {
		DELETE("Delete the product"),
		BACK_ORDER("Put the product in back order");
		
		
		private String description;
		
		private BackOrderOperation(String desc){
			description=desc;
		}
		
		public String getDescription(){
			return description;
		}
		
		/**
		 * Same matching as the basket lookup (trimmed, case-insensitive), but null or unmatched
		 * text falls back to DELETE.
		 */
		public static BackOrderOperation setBackOrderOperation(String description){
			return description==null?DELETE:
				description.trim().equalsIgnoreCase(DELETE.description)?DELETE:
					description.trim().equalsIgnoreCase(BACK_ORDER.description)?BACK_ORDER:
						DELETE;
		}
	}

	public static int getMinAutoCheckoutMinute() {
		return MIN_AUTO_CHECKOUT_MINUTE;
	}

	/**
	 * Lower bounds applied by the constructors and setters: a reminder at least 1 hour before
	 * cutoff, auto-checkout at least 15 minutes.
	 */
	public static final int MIN_CHECKOUT_REMINDER_HOUR = 1;
	public static final int MIN_AUTO_CHECKOUT_MINUTE = 15;
	
	private BasketConflictOperation basketConflictOperation;

	
	public BasketConflictOperation getBasketConflictOperation() {
		return basketConflictOperation;
	}

	public void setBasketConflictOperation(
			BasketConflictOperation basketConflictOperation) {
		this.basketConflictOperation = basketConflictOperation;
	}

	public BackOrderOperation getBackOrderOperation() {
		return backOrderOperation;
	}

	public void setBackOrderOperation(BackOrderOperation backOrderOperation) {
		this.backOrderOperation = backOrderOperation;
	}

	private BackOrderOperation backOrderOperation;
	
	private boolean checkoutReminder;
	/**
	 * Stored as a double, so the setter accepts fractional hours, while the full constructor only
	 * takes whole hours.
	 */
	private double hourBeforeCutoff;
	
	private boolean autoCheckout;
	private int autoCheckoutMinute;
	private String checkoutReference;
	
	private String musicPath;
	
	/**
	 * Gives the defaults APPLY_ORDER_FORM and DELETE, with reminder and auto-checkout off, timings
	 * at their minimums and an empty music path.
	 */
	public CheckoutSetting(String reference){
		this(reference,"");
	}
	
	private CheckoutSetting(String reference,String musicPath){
		basketConflictOperation = BasketConflictOperation.APPLY_ORDER_FORM;
		backOrderOperation = BackOrderOperation.DELETE;
		autoCheckout=false;
		checkoutReminder = false;
		hourBeforeCutoff = MIN_CHECKOUT_REMINDER_HOUR;
		autoCheckoutMinute = MIN_AUTO_CHECKOUT_MINUTE;
		// A null or whitespace-only reference becomes "Reference"; only the constructors apply
		// this, and setCheckoutReference stores its argument unchanged.
		if(reference ==null || reference.trim().length() ==0){
			checkoutReference = "Reference";
		}else{
			checkoutReference = reference;
		}		
		this.intervalMinutes=CheckoutSetting.REMINDER_INTERVAL_MINUTE;
		this.musicPath=musicPath;
	}
	
	/**
	 * The enum arguments are stored as given, including null; hourBeforeCutoff 0 becomes 1, and
	 * autoCheckoutMinute 5 becomes 15 while 20 stays 20.
	 */
	public CheckoutSetting(BasketConflictOperation basketConflictOperation,BackOrderOperation backOrderOperation,
		boolean checkoutReminder, int hourBeforeCutoff, boolean autoCheckout, int autoCheckoutMinute, String reference, 
		String musicPath){
		this.basketConflictOperation = basketConflictOperation;
		this.backOrderOperation = backOrderOperation;
		this.checkoutReminder = checkoutReminder;
		if(hourBeforeCutoff < MIN_CHECKOUT_REMINDER_HOUR){
			this.hourBeforeCutoff = MIN_CHECKOUT_REMINDER_HOUR;
		}else{
			this.hourBeforeCutoff = hourBeforeCutoff;
		}
		
		this.autoCheckout = autoCheckout;
		if(autoCheckoutMinute < MIN_AUTO_CHECKOUT_MINUTE){
			this.autoCheckoutMinute = MIN_AUTO_CHECKOUT_MINUTE;
		}else{
			this.autoCheckoutMinute = autoCheckoutMinute;
		}
		
		if(reference ==null || reference.trim().length() ==0){
			checkoutReference = "Reference";
		}else{
			checkoutReference = reference;
		}
		
		this.intervalMinutes=CheckoutSetting.REMINDER_INTERVAL_MINUTE;
		this.musicPath=musicPath;
	}

	public boolean isCheckoutReminder() {
		return checkoutReminder;
	}

	public void setCheckoutReminder(boolean checkoutReminder) {
		this.checkoutReminder = checkoutReminder;
	}

	public double getHourBeforeCutoff() {
		return hourBeforeCutoff;
	}

	/**
	 * Raises values under the minimum to it, e.g. 0.5 becomes 1.0, while 2.5 is kept.
	 */
	public void setHourBeforeCutoff(double hourBeforeCutoff) {
		if(hourBeforeCutoff < MIN_CHECKOUT_REMINDER_HOUR){
			this.hourBeforeCutoff = MIN_CHECKOUT_REMINDER_HOUR;
		}else{
			this.hourBeforeCutoff = hourBeforeCutoff;
		}
	}

	public boolean isAutoCheckout() {
		return autoCheckout;
	}

	public void setAutoCheckout(boolean autoCheckout) {
		this.autoCheckout = autoCheckout;
	}

	public int getAutoCheckoutMinute() {
		return autoCheckoutMinute;
	}

	public void setAutoCheckoutMinute(int autoCheckoutMinute) {
		if(autoCheckoutMinute < MIN_AUTO_CHECKOUT_MINUTE){
			this.autoCheckoutMinute = MIN_AUTO_CHECKOUT_MINUTE;
		}else{
			this.autoCheckoutMinute = autoCheckoutMinute;
		}
	}

	

	public String getCheckoutReference() {
		return checkoutReference;
	}

	public void setCheckoutReference(String checkoutReference) {
		this.checkoutReference = checkoutReference;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	/**
	 * Unlike the hour and minute setters, this one applies no lower bound.
	 */
	public void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null enum is written as -1, otherwise as its ordinal, so reordering the enum constants
		// changes what previously written parcels decode to.
		dest.writeInt(this.basketConflictOperation == null ? -1 : this.basketConflictOperation.ordinal());
		dest.writeInt(this.backOrderOperation == null ? -1 : this.backOrderOperation.ordinal());
		dest.writeByte(checkoutReminder ? (byte) 1 : (byte) 0);
		dest.writeDouble(this.hourBeforeCutoff);
		dest.writeByte(this.autoCheckout ? (byte) 1 : (byte) 0);
		// The write order (music path before auto-checkout minute, then reference, then interval)
		// must match the Parcel constructor field for field, or later values are read from the
		// wrong positions.
		dest.writeString(this.musicPath);
		dest.writeInt(this.autoCheckoutMinute);
		dest.writeString(this.checkoutReference);
		dest.writeInt(this.intervalMinutes);
	}
	
	@Override
	public String toString(){
		Gson gson = new Gson();
		return gson.toJson(this,getClass());
	}
	
	/**
	 * No exception handling here, so Gson's parsing errors reach the caller.
	 */
	public static CheckoutSetting fromJson(String json){
		Gson gson = new Gson();
		return gson.fromJson(json,CheckoutSetting.class);
	}

	protected CheckoutSetting(Parcel in) {
		int tmpBasketConflictOperation = in.readInt();
		// -1 decodes back to null; any other value indexes values(), so an ordinal outside the
		// enum's range would throw.
		this.basketConflictOperation = tmpBasketConflictOperation == -1 ? null : BasketConflictOperation.values()[tmpBasketConflictOperation];
		int tmpBackOrderOperation = in.readInt();
		this.backOrderOperation = tmpBackOrderOperation == -1 ? null : BackOrderOperation.values()[tmpBackOrderOperation];
		this.checkoutReminder = in.readByte() != 0;
		this.hourBeforeCutoff = in.readDouble();
		this.autoCheckout = in.readByte() != 0;
		this.musicPath = in.readString();
		this.autoCheckoutMinute = in.readInt();
		this.checkoutReference = in.readString();
		this.intervalMinutes = in.readInt();
	}

	/**
	 * Android uses this creator to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<CheckoutSetting> CREATOR = new Parcelable.Creator<CheckoutSetting>() {
		@Override
		public CheckoutSetting createFromParcel(Parcel source) {
			return new CheckoutSetting(source);
		}

		@Override
		public CheckoutSetting[] newArray(int size) {
			return new CheckoutSetting[size];
		}
	};
}
