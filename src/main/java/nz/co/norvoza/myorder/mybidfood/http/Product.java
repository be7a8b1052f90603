/*
 * Models a catalogue product read from a JSON product-list response: its descriptive fields, its
 * units of measure with prices, its per-day order targets and quantities held in unit-UOM terms.
 * parseProducts walks the "Items" array and calls parseProduct for each entry. When an entry is
 * flagged as a substitute, it also parses the nested substitute item and links the two products
 * through their substituted and substituting codes in a map keyed by product code.
 * setOrderQuantity and addOrderQuantity convert a quantity in any UOM into unit-UOM amounts. The
 * patch-string methods format one order line as JSON text. Products compare by the array position
 * recorded during parsing.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw Comparable, so comparisons against non-Product objects compile and are handled inside
 * compareTo. The natural order comes from the index field that parseProducts assigns.
 */
public class Product implements Serializable, Comparable {

	/**
	 * JSON key names shared by the parsing code and by the getJSONObject writers.
	 */
	private static final String PRODUCT_CODE = "ProductCode";
	private static final String DESCRIPTION = "Description";
	private static final String ITEM_CODE = "ItemCode";
	private static final String EXTENDED_DISPLAY = "ExtendedDisplay";
	private static final String PACK_SIZE = "PackSize";
	private static final String CURRENT_UOM = "UOM";
	private static final String ORDER_QUANTITY = "OrderQuantity";
	private static final String ITEMS = "Items";
	private static final String IS_SUBSTITUTE = "IsSubstitute";
	private static final String IS_PREFERRED_PRODUCT = "IsPreferredProduct";
	
	private static final String UOM_AND_PRICE_LIST = "UOMAndPriceList";
	
	private static final String PRODUCT_LIST_ID = "ProductListID";
	private static final String PRODUCT_LIST_ITEM_ID = "ProductListItemID";
	
	private static final String ALLOW_DECIMAL = "AllowDecimal";
	private static final String UOM_TYPE = "UOMType";
	private static final String PRICE = "Price";
	
	private static final String IMAGE_ID = "ImageId";
	/**
	 * Stored in imageId when an entry has no ImageId key, so callers can tell a missing image from
	 * a real id.
	 */
	private static final int NULL_IMAGE_ID = -100;
	private static final String ACCOUNT = "Account";
	private static final String SUBSTITUTE_ITEM = "SubstituteItem";
	private static final	String BRAND_DESCRIPTION = "BrandDescription";
	private static final String INNERS_PER_CARTON = "InnersPerCarton";
	private static final String PIECE_WEIGHT = "PieceWeight";
	private static final String UOM_CODE = "UOMCode";
	private static final String CATEGORY = "Category";
	private static final String INVENTORY_GROUP = "InventoryGroup";
	private static final String PRODUCT_LINE = "ProductLine";
	private static final String UOM_DESC = "UOMDesc";
	private static final String SORT_ORDER = "SortOrder";
	/**
	 * Stored in sortOrder when SortOrder is absent; both patch-string methods write JSON null when
	 * they see this value.
	 */
	private static final int NULL_SORT_ORDER = -100;
	private static final String CATEGORY_ID = "CategoryId";
	
	/**
	 * Plain holder for a product code, a quantity and a UOM name; its accessors are protected, so
	 * only this package and subclasses read it back.
	 */
	public static class ProductQuantity {
		private String productCode;
		private double quantity;
		private String uom;
		
		protected ProductQuantity(String productCode, double quantity, String uom) {
			this.productCode = productCode;
			this.quantity = quantity;
			this.uom = uom;
		}
		protected double getQuantity() {
			return quantity;
		}

		protected String getProductCode() {
			return productCode;
		}

		protected String getUomName() {
			return uom;
		}
		
	}
	
	public static class UOM implements Serializable, Comparable {
		/**
		 * Type codes 1, 2 and -1 are the values read from the UOMType key and written back by
		 * UOM.getJSONObject.
		 */
		public static enum Type {
			UNIT(1), CARTON(2), ALT(-1);
			
			private int typeCode;
			
			private Type(int typeCode) {
				this.typeCode = typeCode;
			}
			
			public int getTypeCode() {
				return typeCode;
			}
			
			/**
			 * Any code other than 1, 2 or -1 falls back to UNIT, e.g. 5 gives UNIT.
			 */
			public static Type getType(int typeCode) {
				return (typeCode==1) ? UNIT : 
					(typeCode==2) ? CARTON : 
					(typeCode==-1) ? ALT : UNIT;
			}
		}
		
		private String uomName;
		private String uomDescription;
		private Type type;
		private double price;
		/**
		 * How many unit UOMs one of this UOM is worth: parseProduct sets 1 for UNIT,
		 * InnersPerCarton for CARTON and PieceWeight for ALT.
		 */
		private double qtyOfUnitUOM;
		private boolean decimalAllowed;
		
		/**
		 * Result starts at -1 and stays there for null or non-UOM arguments. Traced case by case:
		 * UNIT vs UNIT is 0 and UNIT vs anything else is -1. CARTON vs UNIT is 1, CARTON vs CARTON
		 * is 0, and CARTON vs ALT hits the empty branch and stays -1. ALT vs UNIT or CARTON is 1,
		 * and ALT vs ALT is 0.
		 */
		public int compareTo(Object obj) {
			int result = -1;
			
			if(obj!=null && obj instanceof UOM) {
				UOM uom = (UOM)obj;
				if(type.equals(Type.UNIT)) {
					if(uom.type.equals(Type.UNIT)) {
						result = 0;
					}
				} else if(type.equals(Type.CARTON)) {
					if(uom.type.equals(Type.UNIT)) {
						result = 1;
					} else if(uom.type.equals(Type.ALT)) {
						
					} else {
						result = 0;
					}
				} else {
					if(uom.type.equals(Type.UNIT)) {
						result = 1;
					} else if(uom.type.equals(Type.CARTON)) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Builds a UOM from raw values; the type code goes through Type.getType, so unknown codes
		 * become UNIT.
		 */
		public UOM(int typeCode, String uomName, String uomDescription, double price, double qtyOfUnitUOM, boolean decimalAllowed) {
			this.type = Type.getType(typeCode);
			this.uomName = uomName;
			this.uomDescription = uomDescription;
			this.price = price;
			this.qtyOfUnitUOM = qtyOfUnitUOM;
			this.decimalAllowed = decimalAllowed;
		}
		
		/**
		 * Used by parseProduct, which assigns the fields directly from each UOMAndPriceList entry.
		 */
		private UOM() {
			
		}
		
		public Type getType() {
			return type;
		}
		
		public String getUomName() {
			return uomName;
		}
		
		public double getPrice() {
			return price;
		}
		
		public boolean isDecimalAllowed() {
			return decimalAllowed;
		}
		
		public double getQuantityOfUnitUOM() {
			return qtyOfUnitUOM;
		}
		
		public String getUomDescription() {
			return uomDescription;
		}
		
		public String toString() {
			return getJSONObject().toString();
		}
		/**
		 * Writes type code, decimal flag, price, unit quantity and UOM code. Any exception while
		 * building yields an empty object instead of propagating. The QuantityOfUnitUOM key
		 * written here is not one that parseProduct reads.
		 */
		public JSONObject getJSONObject() {
			JSONObject object;
			try {
				object = new JSONObject();
				
				object.put(UOM_TYPE, new Integer(type.typeCode));
				object.put(ALLOW_DECIMAL, new Boolean(decimalAllowed));
				object.put(PRICE, new Double(price));
				object.put("QuantityOfUnitUOM", new Double(qtyOfUnitUOM));
				object.put(UOM_CODE, uomName);
			} catch(Exception exp) {
				object = new JSONObject();
			}
			return object;
		}

	}

	/**
	 * Expects a top-level object with an Items array. For a substitute entry A with SubstituteItem
	 * B, the map gets A (substituted code B, substituting code A) and B (isSubstituted true,
	 * substituting code A, substituted code B, not a substitute). Substitute pairs are always put,
	 * overwriting earlier entries with the same codes. A plain entry is stored only when its code
	 * is absent, so a product already seen as someone's substitute keeps its links. Failures other
	 * than InvalidJSONException are wrapped with the raw json text.
	 */
	@SuppressWarnings("unchecked")
	protected static HashMap<String, Product> parseProducts(String json) throws InvalidJSONException {
		try {
			HashMap<String, Product> products = new HashMap<String, Product>();
			
			JSONObject jObj = new JSONObject(json);
			
			JSONArray jArray = jObj.getJSONArray(ITEMS);
			Product product, substitutedProduct;
			JSONObject obj, substitutedObj;
			for(int index = 0; index < jArray.length(); index++) {
				obj = jArray.getJSONObject(index);
				product = parseProduct(obj);
				// Array position drives compareTo; both halves of a substitute pair share the same
				// index, so they compare equal.
				product.index = index;
				
				if(product.isSubstitutingProduct()) {
					// then parse substituted product
					substitutedObj = obj.getJSONObject(SUBSTITUTE_ITEM);
					substitutedProduct = parseProduct(substitutedObj);
					substitutedProduct.index = index;
					product.substitutedProductCode = substitutedProduct.getProductCode();
					
					product.isSubstituted = false;
					product.substitutingProductCode = product.productCode;
					products.put(product.productCode, product);
					
					substitutedProduct.isSubstituted = true;
					substitutedProduct.substitutingProductCode = product.productCode;
					substitutedProduct.isSubstitutingProduct = false;
					substitutedProduct.substitutedProductCode = substitutedProduct.productCode;
					products.put(substitutedProduct.productCode, substitutedProduct);
				} else {
					// A plain entry whose code is already mapped is dropped, including its own
					// fields and UOMs.
					Product temp = products.get(product.productCode);
					if(temp==null) {
						product.substitutedProductCode = product.productCode;
						product.substitutingProductCode = product.productCode;
						product.isSubstituted = false;
						products.put(product.productCode, product);
					}
				}
			}
		
			
			return products;
		} catch(Exception exp) {
			if(exp instanceof InvalidJSONException) {
				throw (InvalidJSONException)exp;
			} else {
				throw new InvalidJSONException("Exception when parsing product list", json);
			}
		}
	}

	
	/**
	 * The first block reads keys with get methods, which throw when a key is missing or has the
	 * wrong type; only ImageId, SortOrder and OrderQuantity have defaults. Any failure there
	 * becomes an InvalidJSONException carrying the object text. In the second block, an exception
	 * stops reading further UOM entries, but UOMs added before it stay and the product is still
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private static Product parseProduct(JSONObject jObj) throws InvalidJSONException {

		Product product;
		try {
			product = new Product();
			product.imageId = jObj.optInt(IMAGE_ID, NULL_IMAGE_ID);
			product.brandDescription = jObj.getString(BRAND_DESCRIPTION);
			product.category = jObj.getString(CATEGORY);
			product.categoryId = jObj.getInt(CATEGORY_ID);
			product.description = jObj.getString(DESCRIPTION);
			// Abbreviation starts as the full description; setAbbr may later replace it.
			product.abbr = product.description;
			product.extendedDisplay = jObj.getString(EXTENDED_DISPLAY);
			product.inventoryGroup = jObj.getString(INVENTORY_GROUP);
			product.isPreferredProduct = jObj.getBoolean(IS_PREFERRED_PRODUCT);
			product.isSubstitutingProduct = jObj.getBoolean(IS_SUBSTITUTE);
			product.itemCode = jObj.getInt(ITEM_CODE);
			product.packSize = jObj.getString(PACK_SIZE);
			product.productCode = jObj.getString(PRODUCT_CODE);
			product.productLine = jObj.getString(PRODUCT_LINE);
			product.orderFormId = jObj.getInt(PRODUCT_LIST_ID);
			product.orderFormItemId = jObj.getInt(PRODUCT_LIST_ITEM_ID);
			product.warehouseAccNumber = jObj.getInt(ACCOUNT);
			product.sortOrder = jObj.optInt(SORT_ORDER, NULL_SORT_ORDER);
			// Read from the same key as orderFormItemId, so both fields hold the same value after
			// parsing.
			product.productListItemId = jObj.getInt(PRODUCT_LIST_ITEM_ID);
			product.currentOrderQty = jObj.optDouble(ORDER_QUANTITY, 0);
			product.currentUOM = jObj.getString(CURRENT_UOM);
		} catch(Exception exp) {
			throw new InvalidJSONException("Exception when parsing product", jObj.toString());
		}

		try {
			JSONArray uomArray = jObj.getJSONArray(UOM_AND_PRICE_LIST);
			JSONObject uomObj;
			UOM uom;
			for(int index = 0; index < uomArray.length(); index++) {
				uom = new UOM();
				uomObj = uomArray.getJSONObject(index);
				uom.uomName = uomObj.getString(UOM_CODE);
				uom.type = UOM.Type.getType(uomObj.getInt(UOM_TYPE));
				uom.price = uomObj.getDouble(PRICE);
				uom.decimalAllowed = uomObj.getBoolean(ALLOW_DECIMAL);
				uom.uomDescription = uomObj.getString(UOM_DESC);

				// A UNIT entry makes its description the par-level UOM with a factor of 1.
				if(uom.type.equals(UOM.Type.UNIT)) {
					product.parLevelUom = uom.uomDescription;
					product.unitUomQtyOfParLevelUom = 1;
				}
				
				if(uom.type.equals(UOM.Type.CARTON)) {
					// Carton factor comes from the product-level InnersPerCarton, e.g. 12 inners
					// means one carton counts as 12 unit UOMs.
					uom.qtyOfUnitUOM = jObj.getDouble(INNERS_PER_CARTON);
				} else if(uom.type.equals(UOM.Type.ALT)) {
					uom.qtyOfUnitUOM = jObj.getDouble(PIECE_WEIGHT);
				} else {
					uom.qtyOfUnitUOM = 1;
				}

				// Keyed by UOM code, so a repeated code in the list replaces the earlier entry.
				product.allUOM.put(uom.uomName, uom);
			}
		} catch(Exception exp) {
			
		}
		
		return product;
	}

	/**
	 * The basket, already-ordered and back-order quantities are all in unit-UOM terms.
	 */
	private double unitUomQtyInBasket;
	private double unitUomQtyAlreadyOrdered;
	private double unitUomQtyInBackOrder;
	private double unitUomQtyInBasketBackOrder;
	/**
	 * Quantity emitted by getLoadOrderPatchString; set through setOrderQuantity, addOrderQuantity
	 * or setUintUomQtyToOrder.
	 */
	private double unitUomQtyToOrder;
	private double currentOrderQty;
	private String currentUOM;

	private boolean showAvailability;
	
	/**
	 * Eight slots; the setters only ever write slots 1 to 7, so slot 0 stays at its initial value.
	 */
	private double[] orderTarget;
	private boolean orderTargetAuto;
	private double currentOrderTarget;
	
	private String description;
	private String inventoryGroup;
	private String category;
	private String productLine;
	private String brandDescription;
	private String packSize;
	private String productCode;
	private String extendedDisplay;
	private int imageId;
	private int warehouseAccNumber;
	private int orderFormId;
	private int orderFormItemId;
	private int productListItemId;
	private int itemCode;
	private int categoryId;
	private int sortOrder;
	private boolean isSubstitutingProduct;
	private boolean isSubstituted;
	private boolean isPreferredProduct;
	private String substitutedProductCode;
	private String substitutingProductCode;
	
	private String parLevelUom;
	private double unitUomQtyOfParLevelUom;
	
	private int warehouseId;
	
	/**
	 * A HashMap, so iteration order is unspecified; if several UOMs share a type, the
	 * getUnitUOM-style lookups may return any of them.
	 */
	private HashMap<String, UOM> allUOM;
	private String abbr;
	
	private int index;
	
	/**
	 * Starts allUOM empty, so UOMs must be added with addUom before UOM lookups, conversions or
	 * patch strings can succeed. currentOrderQty, currentUOM and showAvailability keep their Java
	 * defaults of 0, null and false.
	 */
	public Product(String description, String inventoryGroup, String category, String productLine,
			String brandDescription, String packSize, String productCode, String extendedDisplay,
			int imageId, int warehouseAccNumber, int orderFormId, int orderFormItemId, int productListItemId, int itemCode, int categoryId, int sortOrder, boolean isSubstitutingProduct, 
			boolean isSubstituted, boolean isPreferredProduct, String substitutingProductCode, String substitutedProductCode, int warehouseId) {
		
		abbr = "";
		allUOM = new HashMap<String, Product.UOM>();
		
		unitUomQtyInBasket = 0;
		unitUomQtyAlreadyOrdered = 0;
		unitUomQtyInBackOrder = 0;
		unitUomQtyInBasketBackOrder = 0;
		unitUomQtyToOrder = 0;
		orderTarget = new double[]{0,0,0,0,0,0,0,0};
		parLevelUom = "";
		unitUomQtyOfParLevelUom = 1;
		orderTargetAuto = false;
		currentOrderTarget = 0;
		
		this.description = description;
		this.inventoryGroup = inventoryGroup;
		this.category = category;
		this.productLine = productLine;
		this.brandDescription = brandDescription;
		this.packSize = packSize;
		this.productCode = productCode;
		this.extendedDisplay = extendedDisplay;
		this.imageId = imageId;
		this.warehouseAccNumber = warehouseAccNumber;
		this.orderFormId = orderFormId;
		this.orderFormItemId = orderFormItemId;
		this.productListItemId = productListItemId;
		this.itemCode = itemCode;
		this.categoryId = categoryId;
		this.sortOrder = sortOrder;
		this.isSubstitutingProduct = isSubstitutingProduct;
		this.isSubstituted = isSubstituted;
		this.isPreferredProduct = isPreferredProduct;
		this.substitutedProductCode = substitutedProductCode;
		this.substitutingProductCode = substitutingProductCode;
		this.warehouseId = warehouseId;
	}
	
	public double getUnitUomQtyInBasketBackOrder() {
		return unitUomQtyInBasketBackOrder;
	}

	public void setUnitUomQtyInBasketBackOrder(double unitUomQtyInBasketBackOrder) {
		this.unitUomQtyInBasketBackOrder = unitUomQtyInBasketBackOrder;
	}

	public double getCurrentOrderTarget() {
		return currentOrderTarget;
	}

	public void setCurrentOrderTarget(double currentOrderTarget) {
		this.currentOrderTarget = currentOrderTarget;
	}

	public int getWarehouseId() {
		return warehouseId;
	}

	public void setWarehouseId(int warehouseId) {
		this.warehouseId = warehouseId;
	}

	public boolean isOrderTargetAuto() {
		return orderTargetAuto;
	}

	public void setOrderTargetAuto(boolean orderTargetAuto) {
		this.orderTargetAuto = orderTargetAuto;
	}

	/**
	 * Only used by parseProduct, which fills the remaining fields from JSON; currentOrderTarget
	 * keeps its default of 0.
	 */
	private Product() {
		this.abbr = "";
		this.allUOM =  new HashMap<String, UOM>();
		this.unitUomQtyInBasket = 0;
		this.unitUomQtyAlreadyOrdered = 0;
		
		this.unitUomQtyInBackOrder = 0;
		this.unitUomQtyInBasketBackOrder = 0;
		
		this.unitUomQtyToOrder = 0;
		
		this.orderTarget = new double[]{0,0,0,0,0,0,0,0};
		this.parLevelUom = "";
		this.unitUomQtyOfParLevelUom = 1;
		this.orderTargetAuto = false;
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this product's targets.
	 */
	public double[] getOrderTargets() {
		return this.orderTarget;
	}
	
	/**
	 * Copies indices 1 up to min(length, 8) - 1 and clamps negatives to 0; index 0 of the argument
	 * is ignored. For example, a 5-element array sets days 1 to 4 and leaves days 5 to 7
	 * unchanged.
	 */
	public void setOrderTargets(double[] orderTargets) {
		int count = orderTargets.length;
		if(count>8)
			count = 8;
		for(int index = 1; index < count; index++) {
			double target = orderTargets[index];
			if(target<0) {
				target = 0;
			}
			this.orderTarget[index] = target;
		}
	}
	
	/**
	 * Unlike setOrderTarget there is no clamping, so a day outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public double getOrderTarget(int dayOfWeek) {
		return this.orderTarget[dayOfWeek];
	}

	/**
	 * Out-of-range days are clamped into slots 1 to 7: 0 writes day 1 and 9 writes day 7. The
	 * value itself is stored as given, including negatives.
	 */
	public void setOrderTarget(int dayOfWeek, double value) {
		if(dayOfWeek<1) {
			this.orderTarget[1] = value;
		} else if(dayOfWeek>7) {
			this.orderTarget[7] = value;
		} else {
			this.orderTarget[dayOfWeek] = value;
		}
	}
	
	public String getParLevelUom() {
		return parLevelUom;
	}
	
	public void setParLevelUom(String parLevelUom) {
		this.parLevelUom = parLevelUom;
	}
	
	public double getUnitUomQtyOfParLevelUom() {
		return unitUomQtyOfParLevelUom;
	}

	public void setUnitUomQtyOfParLevelUom(double unitUomQtyOfParLevelUom) {
		this.unitUomQtyOfParLevelUom = unitUomQtyOfParLevelUom;
	}
	
	public void setShowAvailability(boolean show) {
		this.showAvailability = show;
	}

	public boolean isShowAvailability() {
		return showAvailability;
	}
	
	public int getImageId() {
		return imageId;
	}
	
	public void setUnitUomQtyInBasket(double qty) {
		this.unitUomQtyInBasket = qty;
	}
	
	public double getUnitUomQtyInBasket() {
		return this.unitUomQtyInBasket;
	}

	public void setUnitUomQtyAlreadyOrdered(double qty) {
		this.unitUomQtyAlreadyOrdered = qty;
	}
	
	public double getUnitUomQtyAlreadyOrdered() {
		return this.unitUomQtyAlreadyOrdered;
	}
	
	public void setUnitUomQtyInBackOrder(double qty) {
		this.unitUomQtyInBackOrder = qty;
	}
	
	public double getUnitUomQtyInBackOrder() {
		return this.unitUomQtyInBackOrder;
	}
	
	public double getCurrentOrderQty() {
		return currentOrderQty;
	}
	
	public String getCurrentOrderUOM() {
		return currentUOM;
	}
	
	public String getDescription() {
		return description;
	}


	public String getInventoryGroup() {
		return inventoryGroup;
	}

	public String getCategory() {
		return category;
	}

	public String getProductLine() {
		return productLine;
	}
	
	public String getBrandDescription() {
		return brandDescription;
	}
	
	public String getPackSize() {
		return packSize;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getExtendedDisplay() {
		return extendedDisplay;
	}
	
	public int getOrderFormItemId() {
		return orderFormItemId;
	}

	public int getOrderFormId() {
		return orderFormId;
	}

	public int getItemCode() {
		return itemCode;
	}
	public int getCategoryId() {
		return categoryId;
	}
	
	public int getWarehouseAccNumber() {
		return warehouseAccNumber;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public boolean isSubstitutingProduct() {
		return isSubstitutingProduct;
	}
	
	public boolean isSubstituted() {
		return isSubstituted;
	}
	
	public boolean isPreferredProduct() {
		return isPreferredProduct;
	}
	
	public String getSubstitutedProductCode() {
		return substitutedProductCode;
	}

	public String getSubstitutingProductCode() {
		return substitutingProductCode;
	}
	
	public int getProductListItemId() {
		return productListItemId;
	}

	/**
	 * Returns a fresh list of UOM codes in unspecified order; changing it does not affect the
	 * product.
	 */
	public ArrayList<String> getUomNames() {
		return new ArrayList<String>(this.allUOM.keySet());
	}

	public String getAbbr() {
		return abbr;
	}
	/**
	 * Null or blank input leaves the current abbreviation untouched; otherwise the trimmed text is
	 * stored.
	 */
	public void setAbbr(String abbr) {
		if(abbr==null || abbr.trim().length()==0) {
			
		} else {
			this.abbr = abbr.trim();
		}
	}
	/**
	 * Matches names case-insensitively, e.g. "ctn" finds "CTN". A null or unmatched name falls
	 * back to the unit UOM, which is itself null when the product has no UNIT entry.
	 */
	public UOM getUom(String uomName) {
		UOM result = null;
		if(uomName==null) {
			result = getUnitUOM();
		} else {
			Iterator<String> iterator = allUOM.keySet().iterator();
			String name;
			UOM uom;
			while(iterator.hasNext()) {
				name = iterator.next();
				if(name.toLowerCase().equals(uomName.toLowerCase())) {
					uom = allUOM.get(name);
					result = uom;
					break;
				}
			}
		}
		
		if(result==null) {
			result = getUnitUOM();
		}
		
		return result;
	}
	/**
	 * Returns the first UNIT found in map iteration order, or null when there is none.
	 */
	public UOM getUnitUOM() {
		UOM result = null;
		UOM uom;
		Iterator<UOM> iterator = allUOM.values().iterator();
		while(iterator.hasNext()) {
			uom = iterator.next();
			if(uom.getType().equals(UOM.Type.UNIT)) {
				result = uom;
				break;
			}
		}
		return result;
	}
	
	public UOM getCartonUOM() {
		UOM result = null;
		UOM uom;
		Iterator<UOM> iterator = allUOM.values().iterator();
		while(iterator.hasNext()) {
			uom = iterator.next();
			if(uom.getType().equals(UOM.Type.CARTON)) {
				result = uom;
				break;
			}
		}
		return result;
	}
	
	public UOM getAltUOM() {
		UOM result = null;
		UOM uom;
		Iterator<UOM> iterator = allUOM.values().iterator();
		while(iterator.hasNext()) {
			uom = iterator.next();
			if(uom.getType().equals(UOM.Type.ALT)) {
				result = uom;
				break;
			}
		}
		return result;
	}

	/**
	 * Keyed by UOM name, so adding a UOM whose name already exists replaces the old one.
	 */
	public void addUom(UOM uom) {
		allUOM.put(uom.getUomName(), uom);
	}
	public int getUomCount() {
		return allUOM.size();
	}
	
	/**
	 * Requires both the preferred flag and at least one UOM.
	 */
	public boolean isAvailable() {
		return (this.isPreferredProduct && this.allUOM.size()>0);
	}

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * Writes only the extended display, basket and already-ordered quantities and the UOM list.
	 * Any exception yields an empty object.
	 */
	public JSONObject getJSONObject() {
		JSONObject jObj;
		try {
			jObj = new JSONObject();
			jObj.put(EXTENDED_DISPLAY, this.extendedDisplay);
			jObj.put("UnitUomQtyInBasket", new Double(this.unitUomQtyInBasket));
			jObj.put("UnitUomQtyAlreadyOrdered", new Double(this.unitUomQtyAlreadyOrdered));
			
			JSONArray jArray = new JSONArray();
			JSONObject obj;
			for(UOM uom : allUOM.values()) {
				obj = uom.getJSONObject();
				jArray.put(obj);
			}
			
			jObj.put(UOM_AND_PRICE_LIST, jArray);
		} catch(Exception exp) {
			jObj = new JSONObject();
		}
		
		return jObj;
	}
	public String toString() {
		return getJSONObject().toString();
	}
	/**
	 * Returns "" when nothing positive is to be ordered. Otherwise it always uses the unit UOM's
	 * name and price, so it needs a UNIT entry to be present.
	 */
	protected String getLoadOrderPatchString() {
		String result;
		
		if(unitUomQtyToOrder<=0) {
			return "";
		}
		String patch = "{\"ItemCode\":" + itemCode + ",";
		patch = patch + "\"Quantity\":";
		// Whole numbers are written without a decimal part, e.g. 3.0 becomes "3" while 2.5 stays
		// "2.5"; the quantity is written as a quoted string.
		if(unitUomQtyToOrder == (int)unitUomQtyToOrder) {
			 patch = patch + "\"" + (int)unitUomQtyToOrder + "\",";
		} else {
			 patch = patch + "\"" + unitUomQtyToOrder + "\",";
		}
		
		patch = patch + "\"ProductListItemID\":" + this.productListItemId + ",";
		patch = patch + "\"UOM\":" + "\"" +  this.getUnitUOM().getUomName() + "\",";
		patch = patch + "\"Account\":" + this.warehouseAccNumber + ",";
		if(this.sortOrder == NULL_SORT_ORDER) {
			patch = patch + "\"SortOrder\":null,";
		} else {
			patch = patch + "\"SortOrder\":" + this.sortOrder + ",";
		}
		patch = patch + "\"Price\":" + this.getUnitUOM().getPrice() + ",";
		patch = patch + "\"IsExcluded\":false";
		result = patch + "}";
		
		return result;
	}
	
	/**
	 * Uses the given quantity and UOM, not unitUomQtyToOrder, and has no zero check. Its number
	 * formatting and sort-order handling are the same as in getLoadOrderPatchString.
	 */
	protected String toPatchString(double qty, String uomName) {
		String str = "{\"ItemCode\":" + itemCode + ",";
		str = str + "\"Quantity\":";
		if(qty == (int)qty) {
			 str = str + "\"" + (int)qty + "\",";
		} else {
			 str = str + "\"" + qty + "\",";
		}

		// getUom already falls back to the unit UOM, so the value is null here only when no UNIT
		// entry exists.
		UOM productUom = this.getUom(uomName);
		if(productUom == null) {
			productUom = this.getUnitUOM();
		}
		
		str = str + "\"ProductListItemID\":" + this.productListItemId + ",";
		str = str + "\"UOM\":" + "\"" +  productUom.getUomName() + "\",";
		str = str + "\"Account\":" + this.warehouseAccNumber + ",";
		if(this.sortOrder == NULL_SORT_ORDER) {
			str = str + "\"SortOrder\":null,";
		} else {
			str = str + "\"SortOrder\":" + this.sortOrder + ",";
		}
		
		str = str +  "\"Price\":" + productUom.getPrice() + ",";
		str = str +  "\"IsExcluded\":false";
		str = str + "}";
		
		return str;
	}

	// True when a carton or alt price differs from the unit price times its unit quantity by more than 10% of the unit price
	public boolean isUomsConflict() {
		boolean conflicting;
		
		UOM unitUom = this.getUnitUOM();
		UOM cartonUom = this.getCartonUOM();
		UOM altUom = this.getAltUOM();
		
		if(unitUom==null) {
			conflicting = false;
		} else if(cartonUom==null) {
			if(altUom==null) {
				conflicting = false;
			} else {
				double unitPrice;
				unitPrice = unitUom.getPrice();
				
				double diff;
				
				diff = altUom.getPrice() - unitPrice * altUom.getQuantityOfUnitUOM();
				// Example: unit price 2 and ALT worth 12 units at 22 give diff -2 and ratio 1,
				// which is a conflict. With a unit price of 0, a nonzero diff gives an infinite
				// ratio (conflict) and a zero diff gives NaN (no conflict).
				conflicting = (Math.abs(diff / unitPrice) > 0.1);
			}
		} else {
			if(altUom==null) {
				double unitPrice;
				unitPrice = unitUom.getPrice();
				
				double diff;
				
				diff = cartonUom.getPrice() - unitPrice * cartonUom.getQuantityOfUnitUOM();
				conflicting = (Math.abs(diff / unitPrice) > 0.1);
			} else {
				double unitPrice;
				unitPrice = unitUom.getPrice();
				
				double cartonDiff, altDiff;
				
				cartonDiff = cartonUom.getPrice() - unitPrice * cartonUom.getQuantityOfUnitUOM();
				altDiff = altUom.getPrice() - unitPrice * altUom.getQuantityOfUnitUOM();
				conflicting = (Math.abs(cartonDiff / unitPrice) > 0.1) || (Math.abs(altDiff / unitPrice) > 0.1);
			}
		}
		
		return conflicting;
	}


	/**
	 * Orders by parse position; null or non-Product arguments give -1.
	 */
	@Override
	public int compareTo(Object obj) {
		int result;
		if(obj==null || !(obj instanceof Product)) {
			result = -1;
		} else 	{
			Product product = (Product)obj;
			result = this.index - product.index;
		}
		
		return result;
	}

	/**
	 * Stores the value as a unit-UOM quantity with no conversion.
	 */
	public void setUintUomQtyToOrder(double qty) {
		this.unitUomQtyToOrder = qty;
	}
	
	public double getUnitUomQtyToOrder() {
		return unitUomQtyToOrder;
	}
	
	/**
	 * Replaces the order quantity with qty times the UOM's unit factor, e.g. 2 cartons of 12 gives
	 * 24. It needs a matching or UNIT UOM, since getUom's result is used directly.
	 */
	public void setOrderQuantity(double qty, String uomName) {
		UOM uom = this.getUom(uomName);
		unitUomQtyToOrder = qty * uom.getQuantityOfUnitUOM();
	}
	
	/**
	 * Same conversion as setOrderQuantity, but the result is added to the existing amount, e.g. 24
	 * plus 3 units gives 27.
	 */
	public void addOrderQuantity(double qty, String uomName) {
		UOM uom = this.getUom(uomName);
		unitUomQtyToOrder = unitUomQtyToOrder + qty * uom.getQuantityOfUnitUOM();
	}
}
