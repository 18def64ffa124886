/*
 * A package-private abstract base giving product-query classes shared SQL-building helpers. The
 * helpers produce a product column or ordering list from ProductField values, and append a default
 * active-status filter to a caller's SQL and parameters. They also map numeric field codes to
 * product fields and collect payment-form ids by payment type. The class keeps no state.
 * ensureIsActiveColumn changes the list and builder it receives, so callers must pass the same
 * filters, SQL builder and parameter list they then use for the query.
 */
package pl.com.galnolix.android.androbonownik.database;

import java.util.ArrayList;

import app.data.DataRepository;
import app.data.DataSource;
import app.filter.criteria.CommonFilter;
import app.filter.criteria.ReportFilter;
import app.gastro.set.PaymentForm;
import app.gastro.set.PaymentFormList;
import app.param.NamedValue;

/**
 * Base class with helpers for building product queries.
 */
abstract class ProductQueryBuilder implements DataSource {
	ProductQueryBuilder() {}

	/**
	 * Ensures the isActive filter is present in the provided filter list.
	 */
	void ensureIsActiveColumn(ArrayList<ReportFilter> filters, StringBuilder sql,
							  ArrayList<NamedValue> params, boolean includeActive,
							  boolean includeInactive) {
		// Only a COMMON_ISACTIVE_IN filter counts. If the caller already supplied one, nothing is
		// appended, and the includeActive/includeInactive flags are ignored.
		boolean hasIsActiveFilter = false;
		for (ReportFilter f : filters) {
			if (f.getType() == ReportFilter.FilterType.COMMON_ISACTIVE_IN) {
				hasIsActiveFilter = true;
				break;
			}
		}
		if (!hasIsActiveFilter) {
			// The filter, its SQL fragment and its parameter are added together so placeholders
			// and parameters stay in step. Only parameters()[0] is taken.
			ReportFilter filter = CommonFilter.activeIn(includeActive, includeInactive);
			filters.add(filter);
			sql.append(filter.filterSql());
			params.add(filter.parameters()[0]);
		}
	}

	/**
	 * Collects, as strings, the ids of the payment forms whose type is in the given list.
	 */
	ArrayList<String> toValueStrings(ArrayList<DataRepository.PaymentType> paymentTypes,
									 PaymentFormList paymentFormList) {
		// Ids are grouped in the order of paymentTypes. A form is listed once for each matching
		// type, so a repeated type yields repeated ids. An empty type list gives an empty result.
		ArrayList<String> valueStrings = new ArrayList<>();
		for (DataRepository.PaymentType paymentType : paymentTypes) {
			for (PaymentForm paymentForm : paymentFormList.getItems()) {
				if (paymentForm.getPaymentType() == paymentType) {
					valueStrings.add(String.valueOf(paymentForm.getId()));
				}
			}
		}

		return valueStrings;
	}

	/**
	 * Maps a numeric field code to the product field, or null for an unknown code.
	 */
	DataRepository.ProductField columnForCode(int receiptRecognizeBy) {
		// Codes not listed here return null, such as 1, 6, 8 to 11, 15 to 18, negatives and
		// anything above 19. Callers must handle null.
		switch (receiptRecognizeBy) {
			case 0:
				return DataRepository.ProductField.ifDescription1;
			case 2:
				return DataRepository.ProductField.ifDescription2;
			case 3:
				return DataRepository.ProductField.ifDescription3;
			case 4:
				return DataRepository.ProductField.ifDescription4;
			case 5:
				return DataRepository.ProductField.ifDescription5;
			case 7:
				return DataRepository.ProductField.ifGastroAttribs;
			case 12:
				return DataRepository.ProductField.ifKitchenPrinterNumber;
			case 13:
				return DataRepository.ProductField.ifDishByWeight;
			case 14:
				return DataRepository.ProductField.ifZestawJakoReceptura;
			case 19:
				return DataRepository.ProductField.ifPytacCzyWyslacNaDrukarki;
			default:
				return null;
		}
	}

	/**
	 * Builds the comma-separated column (or ordering) list for the given fields.
	 */
	String buildSelectColumns(DataRepository.ProductField[] fields, boolean desc, boolean collate,
							  boolean orderByBarcode) {
		StringBuilder sql = new StringBuilder();

		// In desc mode, Product.ProductId is put first unless the fields already include
		// ifProductId or ifAll. For example, desc with {ifName} gives
		// "Product.ProductId,Product.Name".
		if (desc) {
			boolean hasProductId = false;
			boolean hasAll = false;
			for (DataRepository.ProductField f : fields) {
				if (f == DataRepository.ProductField.ifProductId) {
					hasProductId = true;
				}
				if (f == DataRepository.ProductField.ifAll) {
					hasAll = true;
				}
			}
			if (!hasProductId && !hasAll) {
				sql.append("Product.ProductId,");
			}
		}

		// Fields with no case here add nothing. The ordering cases refer to the
		// Barcode_DefaultBarcode alias that ifDefaultBarcode defines in a select list.
		for (DataRepository.ProductField f : fields) {
			switch (f) {
				case ifProductId:
					sql.append("Product.ProductId,");
					break;
				case ifAll:
					sql.append("Product.*,");
					break;
				case ifName:
					// COLLATE LOCALIZED is Android's locale-aware SQLite collation, and it only
					// affects sorting and comparison.
					sql.append(collate ? "Product.Name COLLATE LOCALIZED," : "Product.Name,");
					break;
				case ifAbbrevName:
					sql.append(collate ? "Product.AbbrevName COLLATE LOCALIZED," : "Product.AbbrevName,");
					break;
				case ifPrice1:
					sql.append("Product.Price1,");
					break;
				case ifPrice2:
					sql.append("Product.Price2,");
					break;
				case ifPrice3:
					sql.append("Product.Price3,");
					break;
				case ifPrice4:
					sql.append("Product.Price4,");
					break;
				case ifVatRateId:
					sql.append("Product.VatRateId, ");
					break;
				case ifUnitNameId:
					sql.append("Product.UnitNameId, ");
					break;
				case ifProductType:
					sql.append("Product.ProductType, ");
					break;
				case ifGroupId:
					sql.append("Product.GroupId,");
					break;
				case ifSoldAmount:
					sql.append("Product.SoldAmount, ");
					break;
				case ifSoldValue:
					sql.append("Product.SoldValue, ");
					break;
				case isStockAmount:
					sql.append("Product.StockAmount, ");
					break;
				case ifPackageId:
					sql.append("Product.PackageId,");
					break;
				case ifExternalId:
					sql.append("Product.ExternalId, ");
					break;
				case ifDefaultBarcode:
					sql.append("(SELECT Code from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_DefaultBarcode, ");
					break;
				case ifTangoBarcode:
					sql.append("(SELECT CodeTango from barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_TangoBarcode, ");
					break;
				case ifOrderByDefaultBarcode:
					// orderByBarcode selects descending order, otherwise ascending. The CAST sorts
					// numeric codes by value, so "9" comes before "10" when ascending, and the raw
					// code then breaks ties.
					if (orderByBarcode) {
						sql.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
					} else {
						sql.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
					}
					break;
				case ifOrderByDefaultBarcodeAsc:
					sql.append("CAST(Barcode_DefaultBarcode AS int) ASC, Barcode_DefaultBarcode, ");
					break;
				case ifOrderByDefaultBarcodeDesc:
					sql.append("CAST(Barcode_DefaultBarcode AS int) DESC, Barcode_DefaultBarcode, ");
					break;
				case ifIsActive:
					sql.append("Product.IsActive, ");
					break;
				case ifFavorite:
					sql.append("Product.Favorite, ");
					break;
				case ifImageLink:
					sql.append("Product.ImageLink, ");
					break;
				case ifPrecission:
					sql.append("Product.Precission, ");
					break;
				case ifKitchenPrinterNumber:
					sql.append("Product.KitchenPrinterNumber, ");
					break;
				case ifPriceModifyLevel:
					sql.append("Product.PriceModifyLevel, ");
					break;
				case ifHideOnPos:
					sql.append("Product.HideOnPos, ");
					break;
			}
		}

		// Fragments end with "," or ", ", so trailing commas and spaces are stripped. For example,
		// {ifName, ifVatRateId} builds "Product.Name,Product.VatRateId, " and returns
		// "Product.Name,Product.VatRateId". Empty input returns "".
		while (sql.toString().endsWith(",") || sql.toString().endsWith(" ")) {
			sql = sql.deleteCharAt(sql.length() - 1);
		}

		return sql.toString();
	}

}
