/*
 * Holds one catalogue product and moves it between three forms: a UdrStruct record, named SQL
 * parameter lists, and an import field map. The constructor chosen decides how a record is read:
 * loadBasic reads core, price and flag fields only, while loadFull reads those and adds
 * descriptions, attributes, the VAT rate and the gastro set. applyImport overlays the extended
 * fields from an import map. toParams then pairs with buildInsertSql or buildUpdateSql, and
 * toBarcodeParams with buildBarcodeInsertSql, to write the Product and Barcode tables. toRecord
 * emits the keys that loadFull reads, so a product can be passed on as a record and rebuilt with
 * the two-argument constructor.
 */
package app.gastro.set;

import android.graphics.Bitmap;
import android.os.Build;

import app.data.DataRepository.ProductField;
import app.data.DataRepository.TaxGroup;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import pos.app.core.util.common.IntList;
import app.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fields read only by loadFull (descriptions, location, gastroAttribs, vatRate, setAsRecipe,
 * shopCode) stay null on a product built with the one-argument constructor until applyImport or a
 * setter fills them. toParams and toRecord dereference vatRate, productType and priceModifyLevel,
 * so those must be non-null before either is called.
 */
public class Product {

  private static final Decimal MAX_PRICE = Decimals.ofInt(999999);

  /**
   * Becomes 0 when the record has no ProductId key; toParams and toBarcodeParams pass it on as the
   * ProductId parameter.
   */
  private Integer productId;
  private boolean isActive;
  private String name;
  private String abbrevName;
  private Integer groupId;
  private Integer packageId;
  private Integer unitNameId;
  private Integer frakId;
  private VatRate vatRate;
  private ProductType productType;
  private Decimal price1;
  private Decimal price2;
  private Decimal price3;
  private Decimal price4;
  private Decimal priceForUnit;
  /**
   * Read from the "Precission" key and set to -999 when that key is absent; the value, sentinel
   * included, is written back unchanged by toParams and toRecord.
   */
  private int precision;
  private Decimal purchaseNetto;
  private String defaultBarcode;
  private String tangoBarcode;
  private String description1;
  private String description2;
  private String description3;
  private String description4;
  private String description5;
  private String location;
  private String pkwiu;
  private String indeks;
  private Decimal soldAmount;
  private Decimal soldValue;
  private Decimal stockAmount;
  private boolean isExisable;
  /**
   * Set only by applyImport; no record is read into it and neither toParams nor toRecord writes
   * it, so it does not survive a record round trip.
   */
  private boolean dishByWeight;
  private boolean hideOnPos;
  /**
   * Falls back to pml0_Closed when the record has no PriceModifyLevel, so after loading it is
   * non-null unless fromCode itself returns null; toParams and toRecord call getCode on it.
   */
  private DrawerState priceModifyLevel;
  private int favorite;
  private String externalId;
  private String imageLink;
  private boolean splitPayment;
  private boolean weightRequired;
  private boolean quantityRequired;
  /**
   * Filled from the VatRateId key by loadFull only; the parameter and record writers take the id
   * from the vatRate object instead of this field.
   */
  private int vatRateId;
  /**
   * Null means the product has no GTU code; toParams then sends an empty string and toRecord
   * leaves the GTU key out.
   */
  private TaxGroup gtuCode = null;

  /**
   * Final and never replaced, only cleared and refilled, so the list returned by
   * getKitchenPrinterNumbers stays the product's own list for its lifetime.
   */
  private final IntList kitchenPrinterNumbers = new IntList();

  /**
   * Not read from any record; it is set only through setExtraData.
   */
  private ProductBarcodeList extraData;
  /**
   * Null until loadFull or applyImport assigns it; after loadFull it is at least an empty array.
   */
  private String[] gastroAttribs;
  private String setAsRecipe;
  private Bitmap image = null;
  private boolean imageLoaded;
  private GastroSet gastroSetList;
  private boolean promptForKitchen;
  private Integer unitNameIdForUnitPrice;
  private String shopCode;
  /**
   * Set only by applyImport and not written by toParams or toRecord.
   */
  private String tangoProductName;

  /**
   * Basic form: only the loadBasic fields are filled, and an empty GastroSet is attached, so
   * getGastroSetList is non-null for this path.
   */
  public Product(UdrStruct data) throws DataException {
    loadBasic(data);
    gastroSetList = new GastroSet();
  }

  /**
   * Full form via loadFull; syncData is not read. Unlike the one-argument constructor,
   * gastroSetList stays null here when the record has no GastroSetList struct.
   */
  public Product(UdrStruct data, boolean syncData) throws DataException {
    loadFull(data);
  }

  /**
   * Each key is read only when the record has it; otherwise a default applies: true for IsActive,
   * 0 for ProductId and Favorite, ZERO for the stock and sales amounts, an empty string for
   * barcodes and links, and null for the ids and prices.
   */
  private void loadBasic(UdrStruct data) throws DataException {
    productId = data.has("ProductId") ? data.getInteger("ProductId") : Integer.valueOf(0);
    isActive = data.has("IsActive") ? data.getBoolean("IsActive") : true;
    name = data.has("Name") ? data.getString("Name") : null;
    abbrevName = data.has("AbbrevName") ? data.getString("AbbrevName") : null;
    groupId = data.has("GroupId") ? data.getInteger("GroupId") : null;
    packageId = data.has("PackageId") ? data.getInteger("PackageId") : null;
    unitNameId = data.has("UnitNameId") ? data.getInteger("UnitNameId") : null;
    frakId = data.has("FrakId") ? data.getInteger("FrakId") : null;
    productType = data.has("ProductType") ? ProductType.fromCode(data.getInteger("ProductType")) : null;
    // Prices are rounded half-up to two places as they are read, e.g. 12.345 becomes 12.35 and
    // 12.344 becomes 12.34, so all later writes send at most two decimals.
    price1 = data.has("Price1") ? Decimals.ofBigDecimal(data.getBigDecimal("Price1")).roundHalfUp(2) : null;
    price2 = data.has("Price2") ? Decimals.ofBigDecimal(data.getBigDecimal("Price2")).roundHalfUp(2) : null;
    price3 = data.has("Price3") ? Decimals.ofBigDecimal(data.getBigDecimal("Price3")).roundHalfUp(2) : null;
    price4 = data.has("Price4") ? Decimals.ofBigDecimal(data.getBigDecimal("Price4")).roundHalfUp(2) : null;
    priceForUnit = data.has("PriceForUnit") ? Decimals.ofBigDecimal(data.getBigDecimal("PriceForUnit")).roundHalfUp(2) : null;
    purchaseNetto = data.has("PricePurchaseNetto") ? Decimals.ofBigDecimal(data.getBigDecimal("PricePurchaseNetto")).roundHalfUp(2) : null;
    if (data.has("Barcode_DefaultBarcode")) {
      String code = data.getString("Barcode_DefaultBarcode");
      defaultBarcode = code == null ? "" : code;
    } else {
      defaultBarcode = "";
    }
    if (data.has("Barcode_TangoBarcode")) {
      String code = data.getString("Barcode_TangoBarcode");
      tangoBarcode = code == null ? "" : code;
    } else {
      tangoBarcode = "";
    }
    if (data.has("KitchenPrinterNumbers")) {
      String numbers = data.getString("KitchenPrinterNumbers");
      kitchenPrinterNumbers.parse(numbers);
    }
    // the single printer number is only a fallback when no list was given
    if (data.has("KitchenPrinterNumber") && kitchenPrinterNumbers.size() == 0) {
      Integer number = data.getInteger("KitchenPrinterNumber");
      // A null or zero single number adds nothing, so 0 acts as "no printer"; toParams writes 0
      // back for an empty list in the same sense.
      if (number != null && number != 0) kitchenPrinterNumbers.add(number);
    }
    priceModifyLevel = data.has("PriceModifyLevel") ? DrawerState.fromCode(data.getInteger("PriceModifyLevel")) : DrawerState.pml0_Closed;
    favorite = data.has("Favorite") ? data.getInteger("Favorite") : 0;
    externalId = data.has("ExternalId") ? data.getString("ExternalId") : "";
    if (data.has("ImageLink")) {
      String link = data.getString("ImageLink");
      imageLink = link == null ? "" : link;
    } else {
      imageLink = "";
    }
    // The key is spelled "Precission", matching the database column used in the SQL below;
    // renaming it here alone would drop every stored precision to -999.
    precision = data.has("Precission") ? data.getInteger("Precission") : -999;
    soldAmount = data.has("SoldAmount") ? Decimals.ofBigDecimal(data.getBigDecimal("SoldAmount")) : Decimals.ZERO;
    soldValue = data.has("SoldValue") ? Decimals.ofBigDecimal(data.getBigDecimal("SoldValue")) : Decimals.ZERO;
    stockAmount = data.has("StockAmount") ? Decimals.ofBigDecimal(data.getBigDecimal("StockAmount")) : Decimals.ZERO;
    // Assigned only when the key exists and then normalised, so pkwiu is never null after loading
    // even if the record holds a null value.
    if (data.has("Pkwiu")) pkwiu = data.getString("Pkwiu");
    if (pkwiu == null) pkwiu = "";
    if (data.has("IsExisable")) {
      Boolean flag = data.getBoolean("IsExisable");
      isExisable = flag == null ? false : flag;
    } else {
      isExisable = false;
    }
    // Read from the lowercase "hideonpos" key, which is the same key toRecord writes, so the flag
    // survives a record round trip.
    if (data.has("hideonpos")) {
      Boolean flag = data.getBoolean("hideonpos");
      hideOnPos = flag == null ? false : flag;
    } else {
      hideOnPos = false;
    }
    if (data.has("IsSplitPayment")) {
      Boolean flag = data.getBoolean("IsSplitPayment");
      splitPayment = flag == null ? false : flag;
    } else {
      splitPayment = false;
    }
    // When the GTU key is missing, gtuCode keeps its current value (null for a new product); a
    // present but empty or null code also yields null.
    if (data.has("GTU")) {
      String code = data.getString("GTU");
      if (code != null && !code.isEmpty())
        gtuCode = TaxGroup.fromStringCode(code);
      else
        gtuCode = null;
    }
    if (data.has("QuantityRequired")) {
      Boolean flag = data.getBoolean("QuantityRequired");
      quantityRequired = flag == null ? false : flag;
    } else {
      quantityRequired = false;
    }
    if (data.has("WeightRequired")) {
      Boolean flag = data.getBoolean("WeightRequired");
      weightRequired = flag == null ? false : flag;
    } else {
      weightRequired = false;
    }
    // Same pattern as Pkwiu: a missing key or a null value both end as an empty string.
    if (data.has("Indeks")) indeks = data.getString("Indeks");
    if (indeks == null) indeks = "";
  }

  /**
   * Repeats loadBasic statement for statement before reading the extended fields, so any change to
   * a shared field must be made in both methods to keep the two load forms consistent.
   */
  private void loadFull(UdrStruct data) throws DataException {
    productId = data.has("ProductId") ? data.getInteger("ProductId") : Integer.valueOf(0);
    isActive = data.has("IsActive") ? data.getBoolean("IsActive") : true;
    name = data.has("Name") ? data.getString("Name") : null;
    abbrevName = data.has("AbbrevName") ? data.getString("AbbrevName") : null;
    groupId = data.has("GroupId") ? data.getInteger("GroupId") : null;
    packageId = data.has("PackageId") ? data.getInteger("PackageId") : null;
    unitNameId = data.has("UnitNameId") ? data.getInteger("UnitNameId") : null;
    frakId = data.has("FrakId") ? data.getInteger("FrakId") : null;
    productType = data.has("ProductType") ? ProductType.fromCode(data.getInteger("ProductType")) : null;
    price1 = data.has("Price1") ? Decimals.ofBigDecimal(data.getBigDecimal("Price1")).roundHalfUp(2) : null;
    price2 = data.has("Price2") ? Decimals.ofBigDecimal(data.getBigDecimal("Price2")).roundHalfUp(2) : null;
    price3 = data.has("Price3") ? Decimals.ofBigDecimal(data.getBigDecimal("Price3")).roundHalfUp(2) : null;
    price4 = data.has("Price4") ? Decimals.ofBigDecimal(data.getBigDecimal("Price4")).roundHalfUp(2) : null;
    priceForUnit = data.has("PriceForUnit") ? Decimals.ofBigDecimal(data.getBigDecimal("PriceForUnit")).roundHalfUp(2) : null;
    purchaseNetto = data.has("PricePurchaseNetto") ? Decimals.ofBigDecimal(data.getBigDecimal("PricePurchaseNetto")).roundHalfUp(2) : null;
    if (data.has("Barcode_DefaultBarcode")) {
      String code = data.getString("Barcode_DefaultBarcode");
      defaultBarcode = code == null ? "" : code;
    } else {
      defaultBarcode = "";
    }
    if (data.has("Barcode_TangoBarcode")) {
      String code = data.getString("Barcode_TangoBarcode");
      tangoBarcode = code == null ? "" : code;
    } else {
      tangoBarcode = "";
    }
    if (data.has("KitchenPrinterNumbers")) {
      String numbers = data.getString("KitchenPrinterNumbers");
      kitchenPrinterNumbers.parse(numbers);
    }
    // the single printer number is only a fallback when no list was given
    if (data.has("KitchenPrinterNumber") && kitchenPrinterNumbers.size() == 0) {
      Integer number = data.getInteger("KitchenPrinterNumber");
      if (number != null && number != 0) kitchenPrinterNumbers.add(number);
    }
    priceModifyLevel = data.has("PriceModifyLevel") ? DrawerState.fromCode(data.getInteger("PriceModifyLevel")) : DrawerState.pml0_Closed;
    favorite = data.has("Favorite") ? data.getInteger("Favorite") : 0;
    externalId = data.has("ExternalId") ? data.getString("ExternalId") : "";
    if (data.has("ImageLink")) {
      String link = data.getString("ImageLink");
      imageLink = link == null ? "" : link;
    } else {
      imageLink = "";
    }
    precision = data.has("Precission") ? data.getInteger("Precission") : -999;

    soldAmount = data.has("SoldAmount") ? Decimals.ofBigDecimal(data.getBigDecimal("SoldAmount")) : Decimals.ZERO;
    soldValue = data.has("SoldValue") ? Decimals.ofBigDecimal(data.getBigDecimal("SoldValue")) : Decimals.ZERO;
    stockAmount = data.has("StockAmount") ? Decimals.ofBigDecimal(data.getBigDecimal("StockAmount")) : Decimals.ZERO;
    if (data.has("Pkwiu")) pkwiu = data.getString("Pkwiu");
    if (pkwiu == null) pkwiu = "";
    if (data.has("IsExisable")) {
      Boolean flag = data.getBoolean("IsExisable");
      isExisable = flag == null ? false : flag;
    } else {
      isExisable = false;
    }
    if (data.has("hideonpos")) {
      Boolean flag = data.getBoolean("hideonpos");
      hideOnPos = flag == null ? false : flag;
    } else {
      hideOnPos = false;
    }
    if (data.has("IsSplitPayment")) {
      Boolean flag = data.getBoolean("IsSplitPayment");
      splitPayment = flag == null ? false : flag;
    } else {
      splitPayment = false;
    }
    if (data.has("GTU")) {
      String code = data.getString("GTU");
      if (code != null && !code.isEmpty())
        gtuCode = TaxGroup.fromStringCode(code);
      else
        gtuCode = null;
    }
    if (data.has("QuantityRequired")) {
      Boolean flag = data.getBoolean("QuantityRequired");
      quantityRequired = flag == null ? false : flag;
    } else {
      quantityRequired = false;
    }
    if (data.has("WeightRequired")) {
      Boolean flag = data.getBoolean("WeightRequired");
      weightRequired = flag == null ? false : flag;
    } else {
      weightRequired = false;
    }
    if (data.has("Indeks")) indeks = data.getString("Indeks");
    if (indeks == null) indeks = "";

    // Missing description and location keys give empty strings rather than null, so a fully loaded
    // product has non-null text fields for these keys.
    description1 = data.has("Description1") ? data.getString("Description1") : "";
    description2 = data.has("Description2") ? data.getString("Description2") : "";
    description3 = data.has("Description3") ? data.getString("Description3") : "";
    description4 = data.has("Description4") ? data.getString("Description4") : "";
    description5 = data.has("Description5") ? data.getString("Description5") : "";
    location = data.has("Location") ? data.getString("Location") : "";
    // The record key "ZestawJakoRec" holds setAsRecipe; toRecord writes the same key back.
    setAsRecipe = data.has("ZestawJakoRec") ? data.getString("ZestawJakoRec") : "";
    if (data.has("GastroAttribs")) {
      String attribs = data.getString("GastroAttribs");
      // attributes are separated either by '|' or by line breaks
      if (attribs.contains("|")) this.gastroAttribs = TextUtils.split(attribs, "[|]");
      else this.gastroAttribs = TextUtils.split(attribs, "\n");
    }
    else {
      // Without the key, the attribute array is empty, not null, so callers of getGastroAttribs on
      // a fully loaded product need no null check.
      this.gastroAttribs = new String[0];
    }

    if (data.has("VatRateId")) vatRateId = data.getInteger("VatRateId");
    // The nested VatRate struct supplies the object whose id toParams and toRecord use; without
    // this key vatRate stays null and those writers fail on it.
    if (data.has("VatRate")) vatRate = new VatRate(data.getStruct("VatRate"), true);
    // The gastro set is built with this product passed in alongside its struct.
    if (data.has("GastroSetList")) this.gastroSetList = new GastroSet(data.getStruct("GastroSetList"), this);
    // Stays false when the key is absent, since the field is only assigned here.
    if (data.has("pytacOWyslanieNaKuchnie")) this.promptForKitchen = data.getBoolean("pytacOWyslanieNaKuchnie");
    // Null when absent, and toRecord writes the null back under the same key.
    unitNameIdForUnitPrice = data.has("UnitNameIdForUnitPrice") ? data.getInteger("UnitNameIdForUnitPrice") : null;
    shopCode = data.has("KodSklepu") ? data.getString("KodSklepu") : "";
  }

  /**
   * Returns a fresh map on every call, giving the record key and UdrType of each product column.
   * It lists DescCount and GastroSetCount, which this class never reads, and "HideOnPos" in mixed
   * case, while the load methods read "hideonpos". The description, attribute and gastro set keys
   * that loadFull reads are not listed.
   */
  public static HashMap<String, UdrType> fieldTypes() {
    HashMap<String, UdrType> map = new HashMap<>();
    map.put("ProductId", UdrType.INTEGER);
    map.put("IsActive", UdrType.BOOLEAN);
    map.put("Name", UdrType.STRING);
    map.put("AbbrevName", UdrType.STRING);
    map.put("UnitNameId", UdrType.INTEGER);
    map.put("FrakId", UdrType.INTEGER);
    map.put("GroupId", UdrType.INTEGER);
    map.put("PackageId", UdrType.INTEGER);
    map.put("ProductType", UdrType.INTEGER);
    map.put("Pkwiu", UdrType.STRING);
    map.put("VatRateId", UdrType.INTEGER);
    map.put("Price1", UdrType.BIGDECIMAL);
    map.put("Price2", UdrType.BIGDECIMAL);
    map.put("Price3", UdrType.BIGDECIMAL);
    map.put("Price4", UdrType.BIGDECIMAL);
    map.put("PriceForUnit", UdrType.BIGDECIMAL);
    map.put("PricePurchaseNetto", UdrType.BIGDECIMAL);
    map.put("Barcode_DefaultBarcode", UdrType.STRING);
    map.put("Barcode_TangoBarcode", UdrType.STRING);
    map.put("KitchenPrinterNumber", UdrType.INTEGER);
    map.put("KitchenPrinterNumbers", UdrType.STRING);
    map.put("PriceModifyLevel", UdrType.INTEGER);
    map.put("IsExisable", UdrType.BOOLEAN);
    map.put("DescCount", UdrType.INTEGER);
    map.put("GastroSetCount", UdrType.INTEGER);
    map.put("Favorite", UdrType.INTEGER);
    map.put("ImageLink", UdrType.STRING);
    map.put("Precission", UdrType.INTEGER);
    map.put("SoldAmount", UdrType.BIGDECIMAL);
    map.put("SoldValue", UdrType.BIGDECIMAL);
    map.put("StockAmount", UdrType.BIGDECIMAL);
    map.put("HideOnPos", UdrType.BOOLEAN);
    map.put("ExternalId", UdrType.STRING);
    map.put("IsSplitPayment", UdrType.BOOLEAN);
    map.put("GTU", UdrType.STRING);
    map.put("QuantityRequired", UdrType.BOOLEAN);
    map.put("WeightRequired", UdrType.BOOLEAN);
    map.put("Indeks", UdrType.STRING);
    return map;
  }

  public boolean isPromptForKitchen() {
    return promptForKitchen;
  }

  public boolean isQuantityRequired() { return quantityRequired; }

  public boolean isWeightRequired() { return weightRequired; }

  public void setExtraData(ProductBarcodeList extraData) {
    this.extraData = extraData;
  }

  public void setGastroSetList(GastroSet gastroSetList) {
    this.gastroSetList = gastroSetList;
  }

  /**
   * Every extended field below is overwritten, not merged. A description, location, recipe, shop
   * code or Tango name missing from the map is reset to an empty string. Printer numbers,
   * unit-price unit and dish-by-weight change only when the map gives a non-empty value for them.
   */
  public void applyImport(HashMap<ProductField, String> fields) {
    String tmpDescription1 = "";
    String tmpDescription2 = "";
    String tmpDescription3 = "";
    String tmpDescription4 = "";
    String tmpDescription5 = "";
    String tmpLocation = "";
    String tmpSetAsRecipe = "";
    String tmpPromptForKitchen = "";
    String tmpShopCode = "";
    String tmpTangoName = "";
    String tmpUnitNameForUnitPrice = "";
    String tmpKitchenPrinterNumber = "";
    String tmpDishByWeight = "";
    String tmpGastroAttribs = "";
    // Any ProductField not named in the switch is ignored, because there is no default branch.
    for (ProductField field : fields.keySet()) {
      switch (field) {
        case ifDescription1:
          tmpDescription1 = fields.get(ProductField.ifDescription1);
          break;
        case ifDescription2:
          tmpDescription2 = fields.get(ProductField.ifDescription2);
          break;
        case ifDescription3:
          tmpDescription3 = fields.get(ProductField.ifDescription3);
          break;
        case ifDescription4:
          tmpDescription4 = fields.get(ProductField.ifDescription4);
          break;
        case ifDescription5:
          tmpDescription5 = fields.get(ProductField.ifDescription5);
          break;
        case ifLocation:
          tmpLocation = fields.get(ProductField.ifLocation);
          break;
        case ifGastroAttribs:
          tmpGastroAttribs = fields.get(ProductField.ifGastroAttribs);
          break;
        case ifZestawJakoReceptura:
          tmpSetAsRecipe = fields.get(ProductField.ifZestawJakoReceptura);
          break;
        case ifPytacCzyWyslacNaDrukarki:
          tmpPromptForKitchen = fields.get(ProductField.ifPytacCzyWyslacNaDrukarki);
          break;
        case ifDishByWeight:
          tmpDishByWeight = fields.get(ProductField.ifDishByWeight);
          break;
        case ifUnitNameIdForUnitPrice:
          tmpUnitNameForUnitPrice = fields.get(ProductField.ifUnitNameIdForUnitPrice);
          break;
        case ifKodSklepu:
          tmpShopCode = fields.get(ProductField.ifKodSklepu);
          break;
        case ifTangoProductName:
          tmpTangoName = fields.get(ProductField.ifTangoProductName);
          break;
        case ifKitchenPrinterNumber:
          tmpKitchenPrinterNumber = fields.get(ProductField.ifKitchenPrinterNumber);
          break;
      }
    }
    // These assignments run whether or not the key was in the map, so a map holding only
    // ifLocation clears all five descriptions to empty strings.
    this.description1 = tmpDescription1;
    this.description2 = tmpDescription2;
    this.description3 = tmpDescription3;
    this.description4 = tmpDescription4;
    this.description5 = tmpDescription5;
    this.location = tmpLocation;
    this.setAsRecipe = tmpSetAsRecipe;
    // Boolean.parseBoolean yields true only for "true" in any letter case; an empty string, null
    // or "1" all give false.
    this.promptForKitchen = Boolean.parseBoolean(tmpPromptForKitchen);
    this.shopCode = tmpShopCode;
    this.tangoProductName = tmpTangoName;

    // A value such as "7" sets the id to 7. A non-numeric value makes Integer.parseInt throw
    // NumberFormatException after the fields above have already been changed, leaving the product
    // partly updated.
    if (tmpUnitNameForUnitPrice != null && !tmpUnitNameForUnitPrice.isEmpty())
      this.unitNameIdForUnitPrice = Integer.parseInt(tmpUnitNameForUnitPrice);
    // The printer list is replaced only when the import gives a non-empty value; otherwise the
    // numbers loaded from the record are kept.
    if (tmpKitchenPrinterNumber != null && !tmpKitchenPrinterNumber.equals("")) {
      this.kitchenPrinterNumbers.clear();
      this.kitchenPrinterNumbers.parse(tmpKitchenPrinterNumber);
    }
    // Only an integer value of 1 sets the flag, so "1" gives true while "0" or "2" give false. A
    // non-numeric string throws NumberFormatException, and an absent or empty entry leaves the
    // flag unchanged.
    if (tmpDishByWeight != null && !tmpDishByWeight.equals(""))
      this.dishByWeight = Integer.parseInt(tmpDishByWeight) == 1;
    // Because the local starts as an empty string, the else branch runs only when the map
    // explicitly holds null for ifGastroAttribs.
    if (tmpGastroAttribs != null) {
      if (tmpGastroAttribs.contains("|")) {
        this.gastroAttribs = TextUtils.split(tmpGastroAttribs, "[|]");
      }
      else {
        this.gastroAttribs = TextUtils.split(tmpGastroAttribs, "\n");
      }
    }
    else {
      this.gastroAttribs = new String[0];
    }
  }

  /**
   * The id set here is what toParams and toBarcodeParams send as ProductId.
   */
  public void setProductId(int newProductId) {
    productId = newProductId;
  }

  /**
   * Supplies the VatRate whose id toParams and toRecord read; a product built with the
   * one-argument constructor needs this before either is called.
   */
  public void setVatRate(VatRate newVatRate) {
    vatRate = newVatRate;
  }

  /**
   * The two format arguments must stay in step: with incProductId true, both the column list and
   * the VALUES list gain ProductId; with false, neither does. Creation and LastUpdate come from
   * GETDATE(), and SoldAmount, SoldValue and StockBlocked are inserted as the literal 0, so their
   * parameters are not used by this statement.
   */
  public String buildInsertSql(boolean incProductId) {
    return String.format("INSERT INTO Product (IsActive, %sGroupId, PackageId, UnitNameId, FrakId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, PriceForUnit, PricePurchaseNetto, ProductType, Pkwiu, KitchenPrinterNumber, KitchenPrinterNumbers, PriceModifyLevel, IsExisable, Creation, LastUpdate, Favorite, ImageLink, Precission, SoldAmount, SoldValue, StockAmount, StockBlocked, HideOnPos, ExternalId, IsSplitPayment, GTU, QuantityRequired, WeightRequired, Indeks) VALUES (:IsActive, %s:GroupId, :PackageId, :UnitNameId, :FrakId, :VatRateId, :Name, :AbbrevName, :Price1, :Price2, :Price3, :Price4, :PriceForUnit, :PricePurchaseNetto, :ProductType, :Pkwiu, :KitchenPrinterNumber, :KitchenPrinterNumbers, :PriceModifyLevel, :IsExisable, GETDATE(), GETDATE(), :Favorite, :ImageLink, :Precission, 0, 0, :StockAmount, 0, :HideOnPos, :ExternalId, :IsSplitPayment, :GTU, :QuantityRequired, :WeightRequired, :Indeks)",
      incProductId ? "ProductId, " : "",
      incProductId ? ":ProductId, " : ""
      );
  }

  /**
   * Only Code, ProductId and CodeTango are parameters, filled by toBarcodeParams. The row is
   * always the default barcode, with multiplier 1 and price level 1.
   */
  public String buildBarcodeInsertSql() {
    return  "INSERT INTO Barcode(Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) " +
      "VALUES (:Code, :ProductId, 1, 1.0000, '', 1, :CodeTango)";
  }

  /**
   * Builds the named values for the placeholders in buildInsertSql and buildUpdateSql. Booleans
   * become 1 or 0, and nullable Integer ids go through integerParam so a null id stays null.
   */
  public ArrayList<NamedValue> toParams() {
    ArrayList<NamedValue> params = new ArrayList<>();
    params.add(ParamFactory.integerParam("ProductId", productId));
    params.add(ParamFactory.intParam("IsActive", (isActive) ? 1 : 0));
    params.add(ParamFactory.integerParam("GroupId", groupId));
    params.add(ParamFactory.integerParam("PackageId", packageId));
    params.add(ParamFactory.integerParam("UnitNameId", unitNameId));
    params.add(ParamFactory.integerParam("FrakId", frakId));
    // The VAT id comes from the vatRate object, not the vatRateId field, so vatRate must be
    // non-null here.
    params.add(ParamFactory.integerParam("VatRateId", vatRate.getVatRateId()));
    params.add(ParamFactory.stringParam("Name", name));
    params.add(ParamFactory.stringParam("AbbrevName", abbrevName));
    params.add(ParamFactory.numberParam("Price1", price1));
    params.add(ParamFactory.numberParam("Price2", price2));
    params.add(ParamFactory.numberParam("Price3", price3));
    params.add(ParamFactory.numberParam("Price4", price4));
    params.add(ParamFactory.numberParam("PriceForUnit", priceForUnit));
    params.add(ParamFactory.numberParam("PricePurchaseNetto", purchaseNetto));
    params.add(ParamFactory.intParam("ProductType", productType.getCode()));
    params.add(ParamFactory.stringParam("Pkwiu", pkwiu));
    // The single legacy column gets the first listed printer, or 0 when the list is empty; for
    // printers [3, 5] it gets 3, while the full list goes into KitchenPrinterNumbers. This mirrors
    // the fallback used when loading.
    params.add(ParamFactory.intParam("KitchenPrinterNumber", kitchenPrinterNumbers.size() != 0 ? kitchenPrinterNumbers.get(0) : 0));
    params.add(ParamFactory.stringParam("KitchenPrinterNumbers", kitchenPrinterNumbers.toString()));
    params.add(ParamFactory.intParam("PriceModifyLevel", priceModifyLevel.getCode()));
    params.add(ParamFactory.intParam("IsExisable", (isExisable) ? 1 : 0));
    params.add(ParamFactory.intParam("Favorite", favorite));
    params.add(ParamFactory.stringParam("ImageLink", imageLink));
    params.add(ParamFactory.intParam("Precission", precision));
    params.add(ParamFactory.numberParam("SoldAmount", soldAmount));
    params.add(ParamFactory.numberParam("SoldValue", soldValue));
    params.add(ParamFactory.numberParam("StockAmount", stockAmount));
    params.add(ParamFactory.intParam("HideOnPos", (hideOnPos) ? 1 : 0));
    params.add(ParamFactory.stringParam("ExternalId", externalId));
    params.add(ParamFactory.intParam("IsSplitPayment", (splitPayment ? 1 : 0)));
    // A missing GTU code is sent as an empty string rather than SQL null.
    params.add(ParamFactory.stringParam("GTU", gtuCode != null ? gtuCode.getStringCode() : ""));
    params.add(ParamFactory.intParam("QuantityRequired", (quantityRequired ? 1 : 0)));
    params.add(ParamFactory.intParam("WeightRequired", (weightRequired ? 1 : 0)));
    params.add(ParamFactory.stringParam("Indeks", indeks));
    return params;
  }

  /**
   * Pairs with buildBarcodeInsertSql; empty barcodes are sent as empty strings, since loading
   * never leaves them null.
   */
  public ArrayList<NamedValue> toBarcodeParams() {
    ArrayList<NamedValue> params = new ArrayList<>();
    params.add(ParamFactory.integerParam("ProductId", productId));
    params.add(ParamFactory.stringParam("Code", defaultBarcode));
    params.add(ParamFactory.stringParam("CodeTango", tangoBarcode));
    return params;
  }

  /**
   * Leaves Creation, SoldAmount, SoldValue and StockBlocked untouched and refreshes LastUpdate
   * from GETDATE(); the row to update is chosen by ProductId.
   */
  public String buildUpdateSql() {
    return "UPDATE Product SET IsActive = :IsActive, GroupId = :GroupId, PackageId = :PackageId, UnitNameId = :UnitNameId, FrakId = :FrakId, VatRateId = :VatRateId, Name = :Name, AbbrevName = :AbbrevName, Price1 = :Price1, Price2 = :Price2, Price3 = :Price3, Price4 = :Price4, PriceForUnit = :PriceForUnit, PricePurchaseNetto = :PricePurchaseNetto, ProductType = :ProductType, Pkwiu = :Pkwiu, KitchenPrinterNumber = :KitchenPrinterNumber, KitchenPrinterNumbers = :KitchenPrinterNumbers, PriceModifyLevel = :PriceModifyLevel, IsExisable = :IsExisable, LastUpdate = GETDATE(), Favorite = :Favorite, ImageLink = :ImageLink, Precission = :Precission, StockAmount = :StockAmount, HideOnPos = :HideOnPos, ExternalId = :ExternalId, IsSplitPayment = :IsSplitPayment, GTU = :GTU, QuantityRequired = :QuantityRequired, WeightRequired = :WeightRequired, Indeks = :Indeks WHERE ProductId = :ProductId";
  }

  /**
   * The insert list is reused as is: it already carries ProductId, which the WHERE clause of the
   * update needs.
   */
  public ArrayList<NamedValue> toUpdateParams() {
    return toParams();
  }

  /**
   * Writes the keys loadFull reads, so new Product(toRecord(), true) restores the loaded fields.
   * dishByWeight, tangoProductName and extraData are not written and are lost on that round trip.
   * price1 to price4, productType, priceModifyLevel and vatRate are dereferenced and must be
   * non-null.
   */
  public UdrStruct toRecord() throws DataException {
    DataRecordBuilder dataRecord = new DataRecordBuilder();
    dataRecord.putInteger("ProductId", productId);
    dataRecord.putBoolean("IsActive", isActive);
    dataRecord.putString("Name", name);
    dataRecord.putString("AbbrevName", abbrevName);
    dataRecord.putInteger("GroupId", groupId);
    dataRecord.putInteger("PackageId", packageId);
    dataRecord.putInteger("UnitNameId", unitNameId);
    dataRecord.putInteger("FrakId", frakId);
    dataRecord.putInteger("ProductType", productType.getCode());
    // Unlike priceForUnit and purchaseNetto below, these four prices are written without a null
    // check, so a product whose record lacked any of Price1 to Price4 cannot be turned back into a
    // record.
    dataRecord.putBigDecimal("Price1", price1.toBigDecimal());
    dataRecord.putBigDecimal("Price2", price2.toBigDecimal());
    dataRecord.putBigDecimal("Price3", price3.toBigDecimal());
    dataRecord.putBigDecimal("Price4", price4.toBigDecimal());
    if (priceForUnit != null) dataRecord.putBigDecimal("PriceForUnit", priceForUnit.toBigDecimal());
    if (purchaseNetto != null) dataRecord.putBigDecimal("PricePurchaseNetto", purchaseNetto.toBigDecimal());
    dataRecord.putString("Barcode_DefaultBarcode", defaultBarcode);
    dataRecord.putString("Barcode_TangoBarcode", tangoBarcode);
    // An empty printer list omits the key, and a record without it loads back as an empty list.
    if (!kitchenPrinterNumbers.isEmpty()) dataRecord.putString("KitchenPrinterNumbers", kitchenPrinterNumbers.toString());
    dataRecord.putInteger("PriceModifyLevel", priceModifyLevel.getCode());
    dataRecord.putInteger("Favorite", favorite);
    dataRecord.putString("ExternalId", externalId);
    dataRecord.putString("ImageLink", imageLink);
    dataRecord.putInteger("Precission", precision);
    dataRecord.putBigDecimal("SoldAmount", soldAmount.toBigDecimal());
    dataRecord.putBigDecimal("SoldValue", soldValue.toBigDecimal());
    dataRecord.putBigDecimal("StockAmount", stockAmount.toBigDecimal());
    dataRecord.putString("Pkwiu", pkwiu);
    dataRecord.putBoolean("IsExisable", isExisable);
    dataRecord.putBoolean("hideonpos", hideOnPos);
    dataRecord.putBoolean("IsSplitPayment", splitPayment);
    // Omitting the key when there is no GTU code lets loading leave gtuCode null again.
    if (gtuCode != null) dataRecord.putString("GTU", gtuCode.getStringCode());
    dataRecord.putBoolean("QuantityRequired", quantityRequired);
    dataRecord.putBoolean("WeightRequired", weightRequired);
    // Both the id and the whole nested VatRate struct are written, so loadFull can rebuild the
    // vatRate object from the "VatRate" key.
    dataRecord.putInteger("VatRateId", vatRate.getVatRateId());
    dataRecord.putStruct("VatRate", vatRate.toRecord());
    dataRecord.putString("Description1", description1);
    dataRecord.putString("Description2", description2);
    dataRecord.putString("Description3", description3);
    dataRecord.putString("Description4", description4);
    dataRecord.putString("Description5", description5);
    dataRecord.putString("ZestawJakoRec", setAsRecipe);
    dataRecord.putString("Location", location);
    dataRecord.putString("KodSklepu", shopCode);
    dataRecord.putInteger("UnitNameIdForUnitPrice", unitNameIdForUnitPrice);
    // String.join needs API level 26 (Android O), so on older devices, and for a product loaded in
    // the basic form (no attributes), the GastroAttribs key is left out of the record, and
    // loadFull then sets an empty attribute array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gastroAttribs != null)
      dataRecord.putString("GastroAttribs", String.join("|", gastroAttribs));
    // A null gastro set is simply left out, and loadFull then leaves gastroSetList null.
    if (gastroSetList != null)
      dataRecord.putStruct("GastroSetList", gastroSetList.toRecord());
    dataRecord.putBoolean("pytacOWyslanieNaKuchnie", promptForKitchen);
    dataRecord.putString("Indeks", indeks);
    // The builder is returned as the UdrStruct itself.
    return dataRecord;
  }

  public ProductBarcodeList getExtraData() {
    return extraData;
  }
  public String getDefaultBarcode() {
    return defaultBarcode;
  }
  public String getDescription1() {
    return description1;
  }
  public String getDescription2() {
    return description2;
  }
  public String getDescription3() {
    return description3;
  }
  public String getDescription4() {
    return description4;
  }
  public String getDescription5() {
    return description5;
  }
  public String getExternalId() {
    return externalId;
  }
  /**
   * Returns the stored array itself, not a copy; it is null for a product loaded in the basic form
   * that has not gone through applyImport.
   */
  public String[] getGastroAttribs() {
    return gastroAttribs;
  }
  /**
   * Non-null for the one-argument constructor; may be null after the full constructor when the
   * record had no gastro set.
   */
  public GastroSet getGastroSetList() {
    return gastroSetList;
  }
  public TaxGroup getGtuCode() {
    return gtuCode;
  }
  /**
   * Returns the product's own list, so changes a caller makes to it change the product's printers
   * and what toParams and toRecord write.
   */
  public List<Integer> getKitchenPrinterNumbers() {
    return kitchenPrinterNumbers;
  }
  public String getName() {
    return name;
  }
  public String getAbbrevName() { return abbrevName; }
  /**
   * Rounded to two places when loaded; null when the record had no Price1 key.
   */
  public Decimal getPrice1() {
    return price1;
  }
  public Decimal getPrice2() {
    return price2;
  }
  public Decimal getPrice3() {
    return price3;
  }
  public Decimal getPrice4() {
    return price4;
  }
  public DrawerState getPriceModifyLevel() {
    return priceModifyLevel;
  }
  @Override
  public String toString() {
    // Returns null when the record had no Name key.
    return name;
  }
  public Integer getProductId() {
    return productId;
  }
  public ProductType getProductType() {
    return productType;
  }
  public Integer getUnitNameId() {
    return unitNameId;
  }
  public VatRate getVatRate() {
    return vatRate;
  }
  public String getSetAsRecipe() {
    return setAsRecipe;
  }
  /**
   * Only applyImport sets this flag; it is false for any product that was loaded from a record and
   * never imported into.
   */
  public boolean isDishByWeight() {
    return dishByWeight;
  }
}
