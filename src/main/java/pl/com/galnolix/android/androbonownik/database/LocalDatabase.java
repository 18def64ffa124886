/*
 * Stores and reads a point-of-sale data set in one writable SQLite database: receipts with their
 * items, item index rows, payments, currency totals, payment plans, descriptions, VAT summaries
 * and links between receipts, plus products with their descriptions, set elements and barcodes,
 * dictionaries, operators, profiles, configuration values and monthly document counters. Every
 * statement goes through SqlUtils with named parameters and a column type map. Saving a receipt
 * picks insert or update, then writes items, descriptions, payments and VAT rows in that order,
 * optionally inside one transaction. Loading rebuilds the same parts in a fixed sequence. Five
 * dictionary lists are cached in fields; the VAT, unit and group saves reset theirs to null.
 */
package pl.com.galnolix.android.androbonownik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.data.DataRepository;
import app.data.PosEntity;
import app.data.PosList;
import app.data.ReceiptFilter;
import app.gastro.set.Currency;
import app.gastro.set.CurrencyList;
import app.gastro.set.ElementList;
import app.gastro.set.GastroElement;
import app.gastro.set.GastroSet;
import app.gastro.set.GastroSetProduct;
import app.gastro.set.ObjectList;
import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import app.gastro.set.OperatorProfile;
import app.gastro.set.OperatorProfileList;
import app.gastro.set.PaymentForm;
import app.gastro.set.PaymentFormList;
import app.gastro.set.Product;
import app.gastro.set.ProductBarcode;
import app.gastro.set.ProductBarcodeList;
import app.gastro.set.ProductGroup;
import app.gastro.set.ProductGroupList;
import app.gastro.set.ProductType;
import app.gastro.set.SearchableEntity;
import app.gastro.set.UnitName;
import app.gastro.set.UnitNameList;
import app.gastro.set.VatRate;
import app.gastro.set.VatRateList;
import app.payment.model.OperatorShift;
import app.payment.model.PaymentPlanInsert;
import app.payment.model.ReceiptBase;
import app.payment.model.ReceiptCurrency;
import app.payment.model.ReceiptDescType;
import app.payment.model.ReceiptPayment;
import app.filter.criteria.ProductFilter;
import app.filter.criteria.ReportFilter;
import app.permission.Permission;
import app.db.CursorResult;
import app.db.DbException;
import app.db.SqlUtils;
import app.param.NamedValue;
import app.param.ParamFactory;
import app.shop.info.ShopInfo;
import app.datetime.CalendarDate;
import app.datetime.DateRange;
import app.datetime.DateUtils;
import app.decimal.Decimals;
import udr.model.DataRecordBuilder;
import udr.model.ResultCursor;
import udr.model.UdrException;
import udr.model.UdrFactory;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.velmevan.VelmeVanFactoryProvider;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptList;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptVat;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductOption;

/**
 * Klasa obsługująca lokalną bazę danych
 */
public class LocalDatabase extends ProductQueryBuilder implements DataRepository {
    // Cache słowników
    private VatRateList vatRateCache = null;	// cache Stawek VAT
    /**
     * Each cached list remembers the flags it was built with, and the load method returns it only
     * when the requested flags match; a load that misses replaces the cache even when caching was
     * not requested.
     */
    private CurrencyList currencyCache = null;	// cache Walut
    private PaymentFormList paymentFormCache = null;	// cache Form Płatności
    /**
     * Set to null by saveProductGroup and saveProductGroupTree, so the next loadProductGroups call
     * re-reads both the groups and the tree table.
     */
    private ProductGroupList productGroupCache = null;	// cache Grup Towarowych
    /**
     * Set to null by saveUnitName so that a newly saved unit shows up in the next loadUnitNames
     * call.
     */
    private UnitNameList unitNameCache = null;	// cache Jednostek Miary
    /**
     * The single handle opened in the constructor; every query, write and transaction in this
     * class runs on it until closeDatabase closes it.
     */
    private final SQLiteDatabase db;

    public LocalDatabase(SQLiteOpenHelper dbHelper){
    	// getWritableDatabase opens the database, creating or upgrading it through the helper's
    	// callbacks when needed, so construction can fail or block while that happens.
    	db = dbHelper.getWritableDatabase();
    }

    // Odczyt walut rachunku
 	private List<ReceiptCurrency> loadReceiptCurrencies(Receipt aReceipt) throws DataException {
 		// Currencies are requested with inactive and hidden ones included, so a stored total that
 		// refers to a currency no longer in use can still be resolved by ReceiptCurrency.
 		CurrencyList currencies = loadCurrencies(true, true, true);
 		List<ReceiptCurrency> Lines = null;
 		ResultCursor Cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			// Rows are matched on the composite key ReceiptId plus PosId; there is no ORDER BY, so
 			// the list follows whatever order SQLite returns.
 			Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, ReceiptCurrency.columnTypes());
 			Lines = new ArrayList<>();
 			while (Cursor.next()) {
 				ReceiptCurrency l = new ReceiptCurrency(aReceipt, Cursor.row(), currencies);
 				Lines.add(l);
 			}
 		} catch (Exception e) {
 			// Any failure, including one thrown by the ReceiptCurrency constructor, is wrapped
 			// here, and the finally block still closes the cursor.
 			throw new DataException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		// With no matching rows the result is an empty list, not null.
 		return Lines;
 	}

 	// Odczyt rekordów indeksu pozycji rachunku
 	private UdrStruct[] loadReceiptItemIndexes(Receipt aReceipt) throws DataException{
 		ResultCursor cursor = null;
 		List<UdrStruct> items = new ArrayList<>();
 		UdrStruct[] data = null;

 		try{
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
            // Ordering by ReceiptItemId, Type, Ordinal keeps the parts of each item's index values
            // together and in sequence, which is the order linkReceiptItems receives them in
            // loadReceipt.
            cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId, Type, Ordinal", params, app.payment.model.ReceiptItem.columnTypes());

 			while(cursor.next()){
 				UdrStruct row = cursor.row();
 				items.add(row);
 			}

 			// Passing a zero-length array makes toArray allocate one of the list's size; an empty
 			// result gives an empty array.
 			data = items.toArray(new UdrStruct[]{});
 		}
 		catch(Exception e){
 			// The original message is kept so the caller sees the SQL or mapping error text
 			// directly.
 			throw new DataException(e.getMessage(), e);
 		}
 		finally{
 			if(cursor != null)
 				cursor.close();
 		}
 		return data;
 	}

 	// Odczyt rekordów pozycji rachunku
 	private List<ReceiptItem> loadReceiptItemRecords(Receipt aReceipt) throws DataException {
 		// Items whose product cannot be loaded are left out of the returned list. Their ProductIds
 		// are passed to addConnectedIds, so the receipt records them as missing. loadVatRates is
 		// served from the cache after the first row.
 		ResultCursor Cursor = null;
 		List<ReceiptItem> Lines = null;
 		ArrayList<Integer> products = new ArrayList<>();

 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
            // Ascending ReceiptItemId order means items are later added to the receipt in the
            // order they were first inserted.
            Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId ASC", params, ReceiptItem.fieldTypes());
 			Lines = new ArrayList<>();
 			while (Cursor.next()) {
 				UdrStruct row = Cursor.row();
 				int productId = row.getInteger("ProductId");
 				try{
 					Product p = loadProduct(productId);
 					ReceiptItem l = new ReceiptItem(aReceipt, row, p, loadVatRates(true, true, true));
 					Lines.add(l);
 				}
 				catch(DataException e){
 					// Only a DataException from the product lookup is caught per row; any other
 					// exception leaves the loop and reaches the outer catch, which aborts the
 					// whole item load.
 					products.add(productId);
 				}
 			}
 			// Usuń pozycje z towarami, których nie ma w bazie
 			if(products.size() > 0)
 				aReceipt.addConnectedIds(products);
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu pozycji rachunku", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return Lines;
 	}

 	// Odczyt rekordów płatności rachunku
 	private List<ReceiptPayment> loadReceiptPayments(Receipt aReceipt) throws DataException {
 		// Ładuj wszystkie waluty
 		CurrencyList currencies = loadCurrencies(true, true, true);
 		// Ładuj formy płatności
 		PaymentFormList paymentForms = loadPaymentForms(true, true, true);
 		List<ReceiptPayment> Lines = null;
 		ResultCursor Cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, ReceiptPayment.columnTypes());
 			Lines = new ArrayList<>();
 			while (Cursor.next()) {
 				// Both dictionaries are passed so each payment row can resolve its payment form
 				// and currency; they include inactive and hidden entries for the same reason as
 				// the currency totals.
 				ReceiptPayment l = new ReceiptPayment(aReceipt, Cursor.row(), paymentForms, currencies);
 				Lines.add(l);
 			}
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu rekordu z tablicy ReceiptPayment", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return Lines;
 	}

 	// Zapis rekordów płatności
 	private void saveReceiptPaymentData(Receipt aReceipt, boolean aIsNew)  throws DbException {
 		// Przy modyfikacji usunie stare dane
 		if (!aIsNew){
 			// When updating an existing receipt, the three payment-related tables are cleared for
 			// this receipt first, so the inserts below do not add duplicates next to the old rows.
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
 	        params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));

 	        // executeInsert is also used for DELETE statements; its return value is not needed
 	        // here.
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 	        SqlUtils.executeInsert(db, "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 		}
 		// Dopisz dane
 		for (ReceiptCurrency p : aReceipt.getCurrencyTotals()) {
 			// Each currency total supplies its own SQL text and parameter list, so the column
 			// layout is defined by ReceiptCurrency rather than here.
 			SqlUtils.executeInsert(db, p.getSql(), p.getParameters(), null);
 		}

 		for (ReceiptPayment p : aReceipt.getPayments()) {
 			SqlUtils.executeInsert(db, p.getSql(), p.getParameters(), null);
 		}

 		// The loyalty payment plan is optional; when the receipt has none, no PaymentPlan row is
 		// written, and after an update the deleted one is not replaced.
 		PaymentPlanInsert pp = aReceipt.getLoyaltyInfo();
 		if (pp != null)
 			SqlUtils.executeInsert(db, pp.insertSql(), pp.parameters(), null);
 	}

 	// Znajdź rachunek powiązany z podanym lub null
 	private UdrIdentifier findReceiptLink(int receiptId, int posId) throws DataException {
 		// Looks only at links of type rtr14_frozenToFrozen and returns the first one found, or
 		// null when the receipt has no such link.
 		List<UdrIdentifier> ar = queryReceiptLinks(receiptId, posId, DataRepository.ReceiptRelationType.rtr14_frozenToFrozen);
 		return ar.isEmpty() ? null : ar.get(0);
 	}

 	// Zapis komentarzy
 	private void saveReceiptDescriptions(Receipt aReceipt, boolean aIsNew, boolean useWorkstationOrder) throws DbException, UdrException {
 		// Przy modyfikacji usunie stare dane
 		if (!aIsNew) {
 			// Only the five listed description types are deleted before rewriting, so rows of any
 			// other DescType written elsewhere survive an update of the receipt.
 			ArrayList<NamedValue> e = new ArrayList<>();
 			e.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
 			e.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			SqlUtils.executeInsert(db,
 					String.format(
 							Locale.getDefault(),
 							"DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND DescType IN (%d, %d, %d, %d, %d);",
							ReceiptDescType.DescKitchenComment.getCode(),
							ReceiptDescType.DescDocumentTextComment.getCode(),
							ReceiptDescType.DescTextInfo.getCode(),
							ReceiptDescType.DescFrozenReceiptLastEditedPosId.getCode(),
							ReceiptDescType.AndroBillerFlag.getCode()),
					e,
					null
			);
 		}

 		// Dopisz dane
 		HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 		// Type map for the single COUNT column read by the existence check below.
 		elemType.put("IdCount", UdrStruct.UdrType.INTEGER);

 		UdrStruct[] data = aReceipt.toDescriptionNodes();
 		for (UdrStruct Description : data) {
 			ResultCursor Cursor = null;
 			try {
 				DataRecordBuilder builder = UdrFactory.toBuilder(Description);
				// With useWorkstationOrder set, the stored text for
				// DescFrozenReceiptLastEditedPosId is replaced by the application's starting
				// number before the parameters are built, so the insert and the update below both
				// carry the replacement.
				if(builder.getInteger("DescType") == ReceiptDescType.DescFrozenReceiptLastEditedPosId.getCode() && useWorkstationOrder)
					builder.putString("Description", String.valueOf(TAppAndroBiller.getInstance().getStartingNumber()));
 				ArrayList<NamedValue> params = ParamFactory.fromRecord(builder);
 				// Upsert by key: the count of rows with the same ReceiptId, PosId, DescType and
 				// Ordinal decides between INSERT (count 0) and UPDATE; if the cursor returned no
 				// row at all, next() is false and the UPDATE branch runs.
 				Cursor = SqlUtils.query(db, "SELECT COUNT(*) AS IdCount FROM ReceiptDescription WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND DescType = :DescType AND Ordinal = :Ordinal", params, elemType);
                if(Cursor.next() && Cursor.row().getInteger("IdCount") == 0){
                    SqlUtils.executeInsert(db, "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)", params, null);
                }
                else{
                    SqlUtils.executeInsert(db, "UPDATE ReceiptDescription SET Description=:Description WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND DescType = :DescType AND Ordinal = :Ordinal", params, null);
                }
 			} finally {
 				if(Cursor != null)
 					Cursor.close();
 			}
 		}
 	}

 	// Zapis pozycji rachunku
 	private void saveReceiptItems(Receipt aReceipt, boolean aIsNew) throws DbException {
 		// Przy modyfikacji usunie stare dane
 		if (!aIsNew){
 			// The index rows are deleted together with the item rows, because both are regenerated
 			// below with new ReceiptItemId values.
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
 	        params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 		}
 		// Dopisz dane
 		List<app.payment.model.ReceiptItem> items = new ArrayList<>();
 		for (int i = 0; i < aReceipt.getItemCount(); i++) {
 			ReceiptItem l = aReceipt.getItem(i);
 			// Zestaw na tych dokumentach zapisywany jest tylko jako jego elementy
 			boolean gastroSalesAccepted = !(l.getProductType() == ProductType.v06_GASTROSET && (
 					aReceipt.getDocumentType() == DataRepository.DocumentType.dtReceipt ||
 					aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoice ||
					aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoiceCorrection ||
 					aReceipt.getDocumentType() == DataRepository.DocumentType.dtReturnToReceipt ||
					aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoiceFromReceipt));

 			// gastroSalesAccepted is false only for a gastro set on receipts, invoices, invoice
 			// corrections, returns to receipt and invoices from receipt; there the set row itself
 			// is skipped and only its components are stored. On any other document type the set
 			// row and its components are both stored.
 			if(gastroSalesAccepted) {
 				// The id returned by executeInsert, obtained with a MAX(ReceiptItemId) query over
 				// the whole table, is set before toItemParts is called, so the index parts are
 				// built after the item knows its id.
 				l.setReceiptItemId(SqlUtils.executeInsert(db, l.buildInsertSql(true), l.toDbParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem"));
                items.addAll(l.toItemParts());
            }
 			// Every gastro set, whether its own row was stored or not, writes one extra
 			// ReceiptItem per selected order line.
 			if (l.getProductType() == ProductType.v06_GASTROSET) {
 				for (OrderLine oe : l.getGastroSet().getSelectedLines()) {
 					ReceiptItem zi = new ReceiptItem(aReceipt, l, oe);
 					// The component inherits the set's storno flag, sent-to-kitchen flag and UUID
 					// so it is cancelled, routed and grouped together with its set.
 					if (l.isStorno()) {
						zi.setStorno(true);
					}
					zi.setSentToKitchen(l.isSentToKitchen());
					zi.setProductUuidValue(l.getUuid());
 					// When the set row is not stored, the set quantity is folded into each
 					// component: a set of quantity 2 holding 1.5 of a component stores 3. At
 					// quantity 1 the multiplication is skipped because it would change nothing.
 					if (!gastroSalesAccepted && l.getQuantity().compareTo(Decimals.ONE) != 0)
 						zi.setQuantity(l.getQuantity().multiply(zi.getQuantity()));
 					// The new id is written back to both the order line and the component, so
 					// later index parts and the in-memory set refer to the stored row.
 					int zid = SqlUtils.executeInsert(db, zi.buildInsertSql(true), zi.toDbParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
 					oe.setReceiptItemId(zid);
 					zi.setReceiptItemId(zid);

 					items.addAll(zi.toItemParts());
				}
			}
 		}
 		// Index rows are written only after all items exist, so every part already carries its
 		// ReceiptItemId.
 		for(app.payment.model.ReceiptItem item : items){
 			for(UdrStruct s : item.toRecords()) {
 				try {
					SqlUtils.executeInsert(db, "INSERT INTO ReceiptItemIndex (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex) VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)", ParamFactory.fromRecord(s), null);
				} catch (Throwable t){
					// A failing index insert is logged at SEVERE level and the loop continues with
					// the next record instead of aborting the receipt save.
					BaseApplication.getLogger().log(Level.SEVERE, t.getMessage(), t);
 				}
			}
		}
 	}

 	// Zapis sumarycznych kwot VAT
 	private void saveReceiptVats(Receipt aReceipt) throws DbException, UdrException {
 		HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 		elemType.put("IdCount", UdrStruct.UdrType.INTEGER);

 		// Each VAT group is upserted by ReceiptId, PosId, VatRate and Type; old rows are not
 		// deleted first, so a row whose key matches no current group stays as it was.
 		for (ReceiptVat vrg : aReceipt.getVatRateGroups(false, false)) {
 			ResultCursor Cursor = null;
 			try{
 				ArrayList<NamedValue> params = vrg.getInsertParams();
 				Cursor = SqlUtils.query(db, "SELECT COUNT(*) AS IdCount FROM ReceiptVat WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND VatRate = :VatRate AND Type = :Type ", params, elemType);
                // A missing count row makes next() false, which leads to the UPDATE branch rather
                // than the INSERT.
                if(Cursor.next() && Cursor.row().getInteger("IdCount") == 0){
                    SqlUtils.executeInsert(db, vrg.getInsertSql(), params, null);
                }
                else{
	 				String sql = vrg.getUpdateSql();
	 				SqlUtils.executeInsert(db, sql, params, null);
 				}
 			}
 			finally{
 				if(Cursor != null)
 					Cursor.close();
 			}
 		}
 	}

 	// Zapis rekordów płatności rachunku
 	private void saveReceiptPaymentRecords(Receipt aReceipt, boolean aIsNew)  throws DbException {
 		// Przy modyfikacji usunie stare dane
 		if (!aIsNew){
 			// Used by saveReceipt; it issues the same delete-then-insert sequence as
 			// saveReceiptPaymentData, which saveReceiptNoLock uses.
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
 	        params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 	        SqlUtils.executeInsert(db, "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 	        SqlUtils.executeInsert(db, "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
 		}
 		// Dopisz dane
 		for (ReceiptCurrency p : aReceipt.getCurrencyTotals()) {
 			SqlUtils.executeInsert(db, p.getSql(), p.getParameters(), null);
 		}

 		for (ReceiptPayment p : aReceipt.getPayments()) {
 			SqlUtils.executeInsert(db, p.getSql(), p.getParameters(), null);
 		}

 		// As in saveReceiptPaymentData, a null payment plan means no PaymentPlan row is written.
 		PaymentPlanInsert pp = aReceipt.getLoyaltyInfo();
 		if (pp != null)
 			SqlUtils.executeInsert(db, pp.insertSql(), pp.parameters(), null);
 	}

 	// Zapis komentarzy
 	private void saveBasicReceiptDescriptions(Receipt aReceipt, boolean aIsNew, boolean useWorkstationOrder)  throws DbException, UdrException {
 		// Przy modyfikacji usunie stare dane
 		if (!aIsNew) {
 			// Unlike saveReceiptDescriptions, only four types are deleted here; the fifth type
 			// removed there is kept on update unless the receipt supplies it again through its
 			// description nodes.
 			ArrayList<NamedValue> e = new ArrayList<>();
 			e.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
 			e.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			SqlUtils.executeInsert(db,
 					String.format(
 							Locale.getDefault(),
 							"DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND DescType IN (%d, %d, %d, %d);",
							ReceiptDescType.DescKitchenComment.getCode(),
							ReceiptDescType.DescDocumentTextComment.getCode(),
							ReceiptDescType.DescTextInfo.getCode(),
							ReceiptDescType.DescFrozenReceiptLastEditedPosId.getCode()),
 					e,
 					null
 			);
 		}

 		// Dopisz dane
 		HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 		elemType.put("IdCount", UdrStruct.UdrType.INTEGER);

 		UdrStruct[] data = aReceipt.toDescriptionNodes();
 		for (UdrStruct Description : data) {
 			ResultCursor Cursor = null;
 			try {
 				DataRecordBuilder builder = UdrFactory.toBuilder(Description);
				// Same replacement as in saveReceiptDescriptions: with useWorkstationOrder set,
				// the last-edited-position description carries the application's starting number.
				if(builder.getInteger("DescType") == ReceiptDescType.DescFrozenReceiptLastEditedPosId.getCode() && useWorkstationOrder)
					builder.putString("Description", String.valueOf(TAppAndroBiller.getInstance().getStartingNumber()));
 				ArrayList<NamedValue> params = ParamFactory.fromRecord(builder);
 				// Same upsert by ReceiptId, PosId, DescType and Ordinal: zero matches inserts, any
 				// other outcome updates.
 				Cursor = SqlUtils.query(db, "SELECT COUNT(*) AS IdCount FROM ReceiptDescription WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND DescType = :DescType AND Ordinal = :Ordinal", params, elemType);
                if(Cursor.next() && Cursor.row().getInteger("IdCount") == 0){
                    SqlUtils.executeInsert(db, "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)", params, null);
                }
                else{
                    SqlUtils.executeInsert(db, "UPDATE ReceiptDescription SET Description=:Description WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND DescType = :DescType AND Ordinal = :Ordinal", params, null);
                }
 			} finally {
 				if(Cursor != null)
 					Cursor.close();
 			}
 		}
 	}

 	// Odczyt wskazanego elementu zestawu
	private ResultCursor loadGastroElements(int productId, int ordinal) throws DataException {
		// Returns an open cursor that the caller must close; loadGastroSet does so in its finally
		// block. Only the query failure is wrapped, since no cursor exists yet at that point.
		try {
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("GastroSetProductId", productId));
			params.add(ParamFactory.intParam("Ordinal", ordinal));
			// The subquery adds the element product's price1 as ProductPrice, and ListOrdinal
			// gives the order of the choices within one set element.
			return SqlUtils.query(db,
					"SELECT GastroElementList.*, (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice  FROM GastroElementList  WHERE GastroElementList.GastroSetProductId = :GastroSetProductId AND GastroElementList.Ordinal = :Ordinal ORDER BY GastroElementList.ListOrdinal",
					params, GastroSetProduct.fieldTypes());
		}
		catch(Exception e){
			throw new DataException("Błąd podczas odczytu z bazy.", e);
		}
	}

    // Zapis pozycji rachunku
    private void saveReceiptItemRecords(Receipt aReceipt, boolean aIsNew) throws DbException {
        // Przy modyfikacji usunie stare dane
        if (!aIsNew){
            // Used by saveReceipt; clears index and item rows before regenerating them, as
            // saveReceiptItems does for saveReceiptNoLock.
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
            SqlUtils.executeInsert(db, "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
            SqlUtils.executeInsert(db, "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
        }
        // Dopisz dane
        List<app.payment.model.ReceiptItem> items = new ArrayList<>();
        for (int i = 0; i < aReceipt.getItemCount(); i++) {
            ReceiptItem l = aReceipt.getItem(i);
            // Zestaw na tych dokumentach zapisywany jest tylko jako jego elementy
            boolean gastroSalesAccepted = !(l.getProduct().getProductType() == ProductType.v06_GASTROSET && (
                aReceipt.getDocumentType() == DataRepository.DocumentType.dtReceipt ||
                aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoice ||
                aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoiceCorrection ||
                aReceipt.getDocumentType() == DataRepository.DocumentType.dtReturnToReceipt ||
                aReceipt.getDocumentType() == DataRepository.DocumentType.dtInvoiceFromReceipt));

            // Here the set check reads the type from the item's product, while saveReceiptItems
            // reads it from the item; otherwise the decision is the same: a gastro set on the five
            // listed document types stores only its components.
            if(gastroSalesAccepted) {
                // The id is stored on the item before toItemParts builds the index parts that
                // reference it.
                l.setReceiptItemId(SqlUtils.executeInsert(db, l.buildInsertSql(true), l.toDbParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem"));
                items.addAll(l.toItemParts());
            }
            if (l.getProduct().getProductType() == ProductType.v06_GASTROSET) {
                for (OrderLine oe : l.getGastroSet().getSelectedLines()) {
                    ReceiptItem zi = new ReceiptItem(aReceipt, l, oe);
                    if (l.isStorno()) {
                        zi.setStorno(true);
                    }
                    zi.setSentToKitchen(l.isSentToKitchen());
                    zi.setProductUuidValue(l.getUuid());
                    // Example: set quantity 3 and component quantity 2 stores 6 when the set row
                    // is skipped; at set quantity 1 the component keeps its own quantity.
                    if (!gastroSalesAccepted && l.getQuantity().compareTo(Decimals.ONE) != 0)
                        zi.setQuantity(l.getQuantity().multiply(zi.getQuantity()));
                    // The component's new id goes to both the order line and the component object.
                    int zid = SqlUtils.executeInsert(db, zi.buildInsertSql(true), zi.toDbParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
                    oe.setReceiptItemId(zid);
                    zi.setReceiptItemId(zid);

                    items.addAll(zi.toItemParts());
                }
            }
        }
        for(app.payment.model.ReceiptItem item : items){
            for(UdrStruct s : item.toRecords()) {
                try {
                    // Each index record is inserted on its own; a failure is logged and skipped so
                    // the remaining records are still written.
                    SqlUtils.executeInsert(db, "INSERT INTO ReceiptItemIndex (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex) VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)", ParamFactory.fromRecord(s), null);
                } catch (Throwable t){
                    BaseApplication.getLogger().log(Level.SEVERE, t.getMessage(), t);
                }
            }
        }
    }

    // Zapis sumarycznych kwot VAT
    private void saveReceiptVatSummaries(Receipt aReceipt) throws DbException, UdrException {
        HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
        elemType.put("IdCount", UdrStruct.UdrType.INTEGER);

        // Used by saveReceipt; each VAT group is inserted or updated by its key, matching
        // saveReceiptVats.
        for (ReceiptVat vrg : aReceipt.getVatRateGroups(false, false)) {
            ResultCursor Cursor = null;
            try{
                ArrayList<NamedValue> params = vrg.getInsertParams();
                Cursor = SqlUtils.query(db, "SELECT COUNT(*) AS IdCount FROM ReceiptVat WHERE ReceiptId = :ReceiptId AND PosId=:PosId AND VatRate = :VatRate AND Type = :Type ", params, elemType);
                // A zero count inserts the group, any other result, including a missing row,
                // updates it.
                if(Cursor.next() && Cursor.row().getInteger("IdCount") == 0){
                    SqlUtils.executeInsert(db, vrg.getInsertSql(), params, null);
                }
                else{
                    String sql = vrg.getUpdateSql();
                    SqlUtils.executeInsert(db, sql, params, null);
                }
            }
            finally{
                if(Cursor != null)
                    Cursor.close();
            }
        }
    }

    /**
     * Returns an open CursorResult that the caller owns and must close; on failure it is closed
     * here before the exception is wrapped.
     */
    private CursorResult queryProducts(DataRepository.ProductField[] selectFields, DataRepository.ProductField orderByField, boolean isDesc, boolean simpleSelect, ReportFilter... aFilters) throws DataException{
        ResultCursor cursor = null;
        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            // Ustal warunki WHERE
            StringBuilder where = new StringBuilder();
            boolean isActiveFilter = false;
            // Each filter appends its SQL fragment and its parameters in the same order, so
            // placeholders and values stay paired.
            for (ReportFilter ff : aFilters) {
                where.append(ff.filterSql());
                params.addAll(Arrays.asList(ff.parameters()));
                // Remembers whether the caller supplied an active-state filter, which decides
                // whether the default below is added.
                if(ff.getType() == ReportFilter.FilterType.PRODUCT_ISACTIVE_IN)
                    isActiveFilter = true;
            }
            // Domyślnie tylko towary aktywne
            if(!isActiveFilter){
                // Without an explicit PRODUCT_ISACTIVE_IN filter, results are limited by
                // isActiveIn(true, false); only the first parameter of that filter is bound.
                ReportFilter ff = ProductFilter.isActiveIn(true, false);
                where.append(ff.filterSql());
                params.add(ff.parameters()[0]);
            }

            // Utwórz kursor
            String columns = buildSelectColumns(selectFields, true, false, false);
            String order = buildSelectColumns(new DataRepository.ProductField[]{orderByField}, false, true, isDesc);
            // The simple form reads Product alone. The full form joins VatRate on VatRateId and
            // adds DescCount and GastroSetCount, which loadProducts uses to decide whether to load
            // descriptions and a set. ProductId is also exposed as _id, the column name Android
            // cursor adapters require.
            String sql = simpleSelect
                    ? String.format("SELECT Product.ProductId AS _id, %s FROM Product WHERE 1=1%s ORDER BY %s %s",
                    columns, where.toString(), order, isDesc ? "DESC" : "ASC")
                    : String.format("SELECT Product.ProductId AS _id, %s, (SELECT COUNT(*) FROM ProductDescription where ProductDescription.ProductId = Product.ProductId) AS DescCount, (SELECT COUNT(*) FROM GastroElement where GastroElement.GastroSetProductId = Product.ProductId) AS GastroSetCount FROM Product, VatRate WHERE Product.VatRateId=VatRate.VatRateId%s ORDER BY %s %s",
                    columns, where.toString(), order, isDesc ? "DESC" : "ASC");

            cursor = SqlUtils.query(db, sql, params, Product.fieldTypes());
            // The result must be a CursorResult because queryProductsCursor needs the underlying
            // Android cursor from it.
            if (!(cursor instanceof CursorResult))
                throw new Exception("Błąd programisty: błędny iterator");
            return (CursorResult) cursor;
        }
        catch(Exception e){
            // Closing happens only on failure; a successful call hands the open cursor to the
            // caller.
            if (cursor != null)
                cursor.close();
            throw new DataException("Błąd podczas odczytu listy towarów z bazy.", e);
        }
    }

    // Odczyt uprawnień profili użytkowników
 	private SparseArray<UdrTable> loadProfileAuthorities() throws DbException, UdrException {
 		SparseArray<UdrTable> result = null;
 		HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 		elemType.put("ProfileId", UdrStruct.UdrType.INTEGER);
 		elemType.put("name", UdrStruct.UdrType.STRING);
 		elemType.put("type", UdrStruct.UdrType.STRING);

 		// The query runs outside the try block; if it throws, there is no cursor to close.
 		ResultCursor cursor = SqlUtils.query(db, "SELECT ProfileId, ParamName as name, ParamValue as type FROM ProfileConfig", null, elemType);

 		// Pogrupuj uprawnienia według profili
 		SparseArray<List<UdrStruct>> map = new SparseArray<>();
 		try {
 		while (cursor.next()) {
 			UdrStruct row = cursor.row();
 			// Rows are grouped in a SparseArray keyed by ProfileId, creating the list on the first
 			// row of each profile; a profile with no rows gets no entry.
 			Integer profileId = row.getInteger("ProfileId");
 			List<UdrStruct> list = map.get(profileId);
 			if (list == null) {
 				list = new ArrayList<>();
 				map.put(profileId, list);
 			}
 			list.add(row);
 		}
 		} finally {
 			cursor.close();
 		}

 		// Second pass converts each grouped list into a table; SparseArray keeps keys sorted, so
 		// the tables are inserted in ascending ProfileId order.
 		result = new SparseArray<>();
 		for (int i = 0; i < map.size(); i++) {
 			int key = map.keyAt(i);
 			UdrTable table = UdrFactory.tableFromCollection(map.get(key));
 			result.put(key, table);
 		}

 		return result;
 	}

	/**
	 * Used by loadReceiptDetails; reads the same rows as loadReceiptCurrencies, resolving
	 * currencies with inactive and hidden ones included.
	 */
	private List<ReceiptCurrency> loadReceiptCurrencyRecords(Receipt aReceipt)throws DataException {
		CurrencyList currencies = loadCurrencies(true, true, true);
		List<ReceiptCurrency> Lines = null;
		ResultCursor Cursor = null;
		try {
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
			params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
			Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, ReceiptCurrency.columnTypes());
			Lines = new ArrayList<>();
			while (Cursor.next()) {
				ReceiptCurrency l = new ReceiptCurrency(aReceipt, Cursor.row(), currencies);
				Lines.add(l);
			}
		} catch (Exception e) {
			throw new DataException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
		} finally {
			if (Cursor != null)
				Cursor.close();
		}
		return Lines;
	}

	// Odczyt komentarzy rachunku
	private UdrStruct[] loadReceiptDescriptions(ReceiptBase receiptBase) throws DataException {
		UdrStruct[] descriptions = null;
		ResultCursor cursor = null;
		try {
			List<UdrStruct> ux = new ArrayList<>();
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("ReceiptId", receiptBase.getReceiptId()));
			params.add(ParamFactory.intParam("PosId", receiptBase.getPosId()));
			// Ordering by DescType and Ordinal keeps multi-part descriptions in sequence for
			// Receipt.loadDescriptions; the field types come from Receipt.getItemFieldTypes.
			cursor = SqlUtils.query(db, "SELECT * FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY Desctype, Ordinal", params, Receipt.getItemFieldTypes());
			while (cursor.next())
				ux.add(cursor.row());
			descriptions = ux.toArray(new UdrStruct[]{});
		} catch (Exception e) {
			throw new DataException(e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return descriptions;
	}

    // Odczyt rekordów indeksu pozycji rachunku wybranego typu (-1 - wszystkie)
    private UdrStruct[] loadReceiptItemIndexesByType(int receiptId, int posId, int type) throws DataException{
        ResultCursor cursor = null;
        List<UdrStruct> items = new ArrayList<>();
        UdrStruct[] data = null;

        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ReceiptId", receiptId));
            params.add(ParamFactory.intParam("PosId", posId));
            // The Type parameter is added only when the matching clause is added, keeping the
            // parameter list and the placeholders in step. Example: type -1 gives no Type clause
            // and two parameters; type 3 adds "AND Type=:Type" and a third parameter with the
            // value 3.
            if(type > -1)
                params.add(ParamFactory.intParam("Type", type));
            cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId " + (type > -1 ? "AND Type=:Type" : "") + " ORDER BY ReceiptItemId, Type, Ordinal", params, app.payment.model.ReceiptItem.columnTypes());

            while(cursor.next()){
                UdrStruct row = cursor.row();
                items.add(row);
            }

            data = items.toArray(new UdrStruct[]{});
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return data;
    }

    // Odczyt rekordów indeksu pozycji rachunku
    private UdrStruct[] loadReceiptIndexRecords(Receipt aReceipt) throws DataException{
        ResultCursor cursor = null;
        List<UdrStruct> items = new ArrayList<>();
        UdrStruct[] data = null;

        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
            cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId, Type, Ordinal", params, app.payment.model.ReceiptItem.columnTypes());

            while(cursor.next()){
                UdrStruct row = cursor.row();
                items.add(row);
            }

            data = items.toArray(new UdrStruct[]{});
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
        return data;
    }

 	// Odczyt rekordów pozycji rachunku
 	private List<ReceiptItem> loadReceiptItemRecordsList(Receipt aReceipt)throws DataException {
 		ResultCursor Cursor = null;
 		List<ReceiptItem> Lines = null;
 		ArrayList<Integer> products = new ArrayList<>();

 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
            Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId ASC", params, ReceiptItem.fieldTypes());
 			Lines = new ArrayList<>();
 			while (Cursor.next()) {
 				UdrStruct row = Cursor.row();
 				int productId = row.getInteger("ProductId");
 				try{
 					Product p = loadProduct(productId);
 					// loadVatRates returns the cached list after its first call with these flags,
 					// so the per-row call does not re-query VAT rates.
 					ReceiptItem l = new ReceiptItem(aReceipt, row, p, loadVatRates(true, true, true));
 					Lines.add(l);
 				}
 				catch(DataException e){
 					// Only a failed product lookup is collected here; other exceptions abort the
 					// whole read through the outer catch.
 					products.add(productId);
 				}
 			}
 			// Usuń pozycje z towarami, których nie ma w bazie
 			if(products.size() > 0)
 				aReceipt.addConnectedIds(products);
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu pozycji rachunku", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return Lines;
 	}

 	/**
 	 * Reads at most one payment plan: when several rows match, only the first is used, and with
 	 * none the result is null.
 	 */
 	private PaymentPlanInsert loadPaymentPlan(ReceiptBase aReceipt) throws DataException {
 		PaymentPlanInsert pp = null;
 		ResultCursor Cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			Cursor = SqlUtils.query(
 					db, "SELECT * FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
 					params,
 					PaymentPlanInsert.fieldTypes());

 			if (Cursor.next())
 				pp = new PaymentPlanInsert(aReceipt, Cursor.row());
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu rekordu z tablicy PaymentPlan", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return pp;
 	}

 	/**
 	 * Used by loadReceiptDetails; builds each payment against all currencies and payment forms,
 	 * including inactive and hidden ones.
 	 */
 	private List<ReceiptPayment> loadReceiptPaymentRecords(Receipt aReceipt) throws DataException {
 		// Ładuj wszystkie waluty
 		CurrencyList currencies = loadCurrencies(true, true, true);
 		// Ładuj formy płatności
 		PaymentFormList paymentForms = loadPaymentForms(true, true, true);
 		List<ReceiptPayment> Lines = null;
 		ResultCursor Cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
 			Cursor = SqlUtils.query(db, "SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, ReceiptPayment.columnTypes());
 			Lines = new ArrayList<>();
 			while (Cursor.next()) {
 				ReceiptPayment l = new ReceiptPayment(aReceipt, Cursor.row(), paymentForms, currencies);
 				Lines.add(l);
 			}
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu rekordu z tablicy ReceiptPayment", e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return Lines;
 	}

 	// Odczytaj numerator dla wskazanego typu dokumentu
 	private Integer loadPosDocCounter(DataRepository.DocumentType aDocumentType) throws DataException {
 		Integer docNo = null;
 		ResultCursor Cursor = null;
 		try {
 			CalendarDate r = DateUtils.now();
 			ArrayList<NamedValue> params = new ArrayList<>();
 			params.add(ParamFactory.intParam("Year", r.getYear()));
 			params.add(ParamFactory.intParam("Month", r.getMonth()));
 			params.add(ParamFactory.intParam("DocType", aDocumentType.getCode()));
 			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 			elemType.put("Counter", UdrStruct.UdrType.INTEGER);

 			Cursor = SqlUtils.query(db, "SELECT Counter FROM PosDocCounter WHERE Year=:Year AND Month=:Month AND DocType=:DocType", params, elemType);
 			if (Cursor.next())
 				docNo = Cursor.row().getInteger("Counter");
 		} catch (Exception e) {
 			// The stack trace is printed before wrapping, so the error reaches the log even if the
 			// caller discards the exception.
 			e.printStackTrace();
 			throw new DataException(e.getMessage(), e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return docNo;
 	}

    // Zapis kodu kreskowego
    private void saveBarcode(ProductBarcode b, boolean aUpdate) throws DataException {
        // Two modes: a barcode with ProductId -1 and a non-empty code deletes matching non-default
        // barcodes; any other barcode is inserted. The delete uses LIKE, so % and _ in the code
        // act as wildcards, and SQLite's LIKE ignores ASCII case.
        try{
            // Kod bez towaru - usunięcie kodu niedomyślnego
            if(b.getProductId() == -1 && b.getCode() != null && !b.getCode().isEmpty()){
                ArrayList<NamedValue> params = ParamFactory.stringParamList("barcode", b.getCode());
                SqlUtils.executeInsert(db, "DELETE FROM Barcode WHERE Code LIKE :barcode AND IsDefault = 0", params, null);
            }
            else{
                SqlUtils.executeInsert(db, b.getInsertSql(), b.toParameters(), null);
                // With aUpdate set, the owning product's LastUpdate is refreshed after the insert.
                if(aUpdate){
                    ArrayList<NamedValue> params = ParamFactory.intParamList("ProductId", b.getProductId());
                    SqlUtils.executeInsert(db, "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId", params, null);
                }
            }
        }
        catch(DbException e){
            throw new DataException(e.getMessage(), e);
        }
 	}

	// Zapis uprawnień profilu
 	private void saveOperatorProfileAuthorities(OperatorProfile aProfile) throws DataException{
 		// Rewrites all permissions of the profile: existing rows are deleted, then one row is
 		// inserted for each Permission value. Every permission is therefore stored, whether or not
 		// the profile changed it.
 		try {
 			// Usuń wszystkie istniejące uprawnienia profilu
 			ArrayList<NamedValue> params = ParamFactory.intParamList("ProfileId", aProfile.getProfileId());
 			SqlUtils.executeInsert(db, "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId", params, null);

 			// Przygotuj polecenie zapisu uprawnień
 			String sql = aProfile.buildConfigInsertSql();

 			// Zapisz uprawnienia
 			for (Permission ap : Permission.values()) {
 				ArrayList<NamedValue> rec = new ArrayList<>();
 				// Each row stores the permission name as ParamName and the enum name of the
 				// profile's access level as ParamValue, the pair loadProfileAuthorities reads back
 				// as name and type.
 				rec.add(ParamFactory.integerParam("ProfileId", aProfile.getProfileId()));
 				rec.add(ParamFactory.stringParam("ParamGroup", "authorities"));
 				rec.add(ParamFactory.stringParam("ParamName", ap.name()));
 				rec.add(ParamFactory.intParam("Ordinal", 0));
 				rec.add(ParamFactory.stringParam("ParamValue", aProfile.getAccess(ap).name()));
 		        SqlUtils.executeInsert(db, sql, rec, null);
 			}
 		}
 		catch(Exception e){
 			throw new DataException(e.getMessage(), e);
 		}
 	}

 	// Zapis wskazanego opisu towaru, dzielonego na części po 255 znaków
 	private void saveProductDescription(int productId, DataRepository.ProductField field, String value) throws DbException{
 		// A null or empty value writes nothing; saveProduct relies on this to skip unset
 		// descriptions.
 		if(value == null || value.isEmpty())
 			return;

 		int descType;
		// Maps the field to the stored DescType: description 1 to 0, descriptions 2 to 5 to 2 to
		// 5, gastro attributes to 7, dish-by-weight to 13, set-as-recipe to 14 and the last flag
		// to 19. Any other field returns without writing; loadProductDescriptions reads exactly
		// these codes.
		switch(field){
		case ifDescription1:
			descType = 0;
			break;
		case ifDescription2:
			descType = 2;
			break;
		case ifDescription3:
			descType = 3;
			break;
		case ifDescription4:
			descType = 4;
			break;
		case ifDescription5:
			descType = 5;
			break;
		case ifGastroAttribs:
			descType = 7;
			break;
		case ifDishByWeight:
			descType = 13;
			break;
		case ifZestawJakoReceptura:
			descType = 14;
			break;
		case ifPytacCzyWyslacNaDrukarki:
			descType = 19;
			value.contentEquals("true");
			break;
		default:
			return;
		}

		// Each part returned by splitByLength(value, 255) becomes one row whose Ordinal is its
		// index, starting at 0; loadProductDescriptions joins the parts back in Ordinal order.
		// Nothing is deleted here, so an existing product's rows must be removed first, as
		// saveProduct does.
		ArrayList<NamedValue> params = new ArrayList<>();
		String[] descriptionValues = TextUtils.splitByLength(value, 255);
		for(int i = 0; i < descriptionValues.length; i++){
			params.clear();
			params.add(ParamFactory.intParam("ProductId", productId));
			params.add(ParamFactory.intParam("DescType", descType));
			params.add(ParamFactory.intParam("Ordinal", i));
			params.add(ParamFactory.stringParam("Description", descriptionValues[i]));
			SqlUtils.executeInsert(db, "INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description)VALUES(:ProductId, :DescType, :Ordinal, :Description)", params, null);
		}
 	}

 	// Zapis elementu zestawu
 	private void saveGastroElement(GastroElement element) throws DbException{
 		// One GastroElement row per set element, keyed by the set product's id and the element
 		// ordinal; the Type code comes from the multi-select and obligatory flags, and booleans
 		// are stored as 1 or 0.
 		ArrayList<NamedValue> params = new ArrayList<>();
 		params.add(ParamFactory.integerParam("GastroSetProductId", element.getProductItem().getProductId()));
 		params.add(ParamFactory.intParam("Ordinal", element.getOrdinal()));
 		params.add(ParamFactory.intParam("Type", GastroElement.ElementType.fromFlags(element.isMultiSelected(), element.isObligatory()).getCode()));
 		params.add(ParamFactory.numberParam("Price", element.getPrice()));
 		params.add(ParamFactory.numberParam("Quantity", element.getQuantity()));
 		params.add(ParamFactory.stringParam("Name", element.getName()));
 		params.add(ParamFactory.intParam("IsDifferentPrice", element.isDifferentPrice() ? 1 : 0));
 		params.add(ParamFactory.intParam("GastroElementOrdinal", element.getGastroElementOrdinal()));

 		SqlUtils.executeInsert(db, "INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice, GastroElementOrdinal) VALUES(:GastroSetProductId, :Ordinal, :Type, :Price, :Quantity, :Name, :IsDifferentPrice, :GastroElementOrdinal)", params, null);
 	}

 	// Zapis towaru z listy elementu zestawu
 	private void saveGastroSetProduct(GastroSetProduct gastroElementList) throws DbException{
 		// The choice row takes its GastroSetProductId and Ordinal from the parent element, so
 		// loadGastroElements finds it by the same pair, ordered by ListOrdinal.
 		ArrayList<NamedValue> params = new ArrayList<>();
 		int gastProdId = gastroElementList.getElement().getProductItem().getProductId();
 		int ordin = gastroElementList.getElement().getOrdinal();
 		params.add(ParamFactory.intParam("GastroSetProductId", gastProdId));
 		params.add(ParamFactory.intParam("Ordinal", ordin));
 		params.add(ParamFactory.intParam("ListOrdinal", gastroElementList.getListOrdinal()));
 		params.add(ParamFactory.intParam("ElementProductId", gastroElementList.getProductId()));
 		params.add(ParamFactory.numberParam("Price", gastroElementList.getPrice()));
 		params.add(ParamFactory.numberParam("Quantity", gastroElementList.getQuantity()));
 		params.add(ParamFactory.intParam("IsDefault", gastroElementList.isDefault() ? 1 : 0));
 		params.add(ParamFactory.intParam("IsPriceFromProduct", gastroElementList.isPriceFromProduct() ? 1 : 0));
        SqlUtils.executeInsert(db, "INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault,IsPriceFromProduct)VALUES(:GastroSetProductId, :Ordinal, :ListOrdinal, :ElementProductId, :Price, :Quantity, :IsDefault, :IsPriceFromProduct)", params, null);
 	}

 	/**
 	 * Wczytaj rachunek
 	 *
 	 * @param receiptId
 	 * @param posId
 	 * @return Receipt
 	 * @throws DataException
 	 */
 	public Receipt loadReceipt(int receiptId, int posId) throws DataException {
 		// Builds the receipt in dependency order: header, items, payments with currency totals,
 		// payment plan, descriptions, then index rows, which are linked to the items already
 		// added, then set merging and the parent link.
 		Receipt r = null;
 		ResultCursor Cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", receiptId));
 	        params.add(ParamFactory.intParam("PosId", posId));
 	        // The join with Pos supplies the register's Number as PosNo; Pos is matched on the
 	        // same PosId as the receipt.
 	        Cursor = SqlUtils.query(db, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Receipt.PosId=:PosId AND Pos.PosId=:PosId", params, Receipt.getReceiptFieldTypes());

 			if (Cursor.next()) {
 				UdrStruct row = Cursor.row();
 				r = new Receipt(row);
 				// Items whose product is missing are skipped and reported through addConnectedIds,
 				// so the loaded receipt can hold fewer items than the table.
 				List<ReceiptItem> items = loadReceiptItemRecords(r);
                for(ReceiptItem item : items)
                    r.addItem(item);

 				r.setPaymentsAndTotals(loadReceiptPayments(r), loadReceiptCurrencies(r));

 				r.setLoyaltyInfo(loadPaymentPlan(r));

 				r.loadDescriptions(loadReceiptDescriptions(r));

				// Linking needs the items to be present already, which is why it comes after
				// addItem.
				r.linkReceiptItems(loadReceiptItemIndexes(r));

                // mergeGastroSets runs after linking, when the items already hold their index
                // data.
                r.mergeGastroSets(false);

                r.setParentFrozenDoc(findReceiptLink(receiptId, posId));

 				// Skasuj informację o modyfikacji
 				r.setModified(false);
 			} else
 				throw new DataException("Brak rachunku o ReceiptId = " + receiptId + ",PosId = " + posId);
 		} catch (Exception e) {
 			e.printStackTrace();
 			throw new DataException("Błąd odczytu rachunku o ReceiptId=" + receiptId + ",PosId = " + posId, e);
 		} finally {
 			if (Cursor != null)
 				Cursor.close();
 		}
 		return r;
 	}

    /**
     * Zapis towaru wraz z opisami, elementami zestawu i kodami kreskowymi
     */
    public void saveProduct(Product product, boolean usingMAX) throws DataException{
    	try{
    		// An existing product saved without usingMAX is updated, and its barcodes,
    		// descriptions, set elements and element choices are deleted so that the code below
    		// can rewrite them.
    		if(!usingMAX && product.getProductId() > 0) {
    			ArrayList<NamedValue> params = new ArrayList<>();
    			SqlUtils.executeInsert(db, product.buildUpdateSql(), product.toUpdateParams(), null);
    			params.clear();
    			params.add(ParamFactory.integerParam("ProductId", product.getProductId()));
    			SqlUtils.executeInsert(db, "DELETE FROM Barcode WHERE ProductId=:ProductId", params, null);
    			SqlUtils.executeInsert(db, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", params, null);
    			SqlUtils.executeInsert(db, "DELETE FROM GastroElement WHERE GastroSetProductId=:ProductId", params, null);
    			SqlUtils.executeInsert(db, "DELETE FROM GastroElementList WHERE GastroSetProductId=:ProductId", params, null);
    		}
    		else {
    			// Insert path: with usingMAX and a positive id, the given id is written and kept;
    			// otherwise the id returned by executeInsert is assigned. Example: usingMAX true
    			// and id 57 keeps 57; usingMAX false and id 0 takes the returned id.
    			boolean withId = usingMAX && product.getProductId() > 0;
    			int id = SqlUtils.executeInsert(db, product.buildInsertSql(withId), product.toParams(), "");
    			product.setProductId(withId ? product.getProductId() : id);
    		}
    		// The default barcode is inserted with the product's own SQL; saveBarcodes later
    		// leaves default barcodes untouched.
    		if(product.getDefaultBarcode() != null && !product.getDefaultBarcode().isEmpty())
    			SqlUtils.executeInsert(db, product.buildBarcodeInsertSql(), product.toBarcodeParams(), null);

    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDescription1, product.getDescription1());
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDescription2, product.getDescription2());
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDescription3, product.getDescription3());
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDescription4, product.getDescription4());
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDescription5, product.getDescription5());
    		// Dish-by-weight is saved as "1" or "0" and the last flag as "true" or "false", so
    		// both are always written; the set-as-recipe value is skipped when null or empty.
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifDishByWeight, product.isDishByWeight() ? "1" : "0");
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifZestawJakoReceptura, product.getSetAsRecipe());
    		saveProductDescription(product.getProductId(), DataRepository.ProductField.ifPytacCzyWyslacNaDrukarki, String.valueOf(product.isPromptForKitchen()));

    		// Elementy zestawu
    		if(product.getGastroSetList() != null) {
    			// Each set element is written before its list of product choices, and both use the
    			// element's product id and ordinal as their link.
    			GastroSet elements = product.getGastroSetList();
    			for(int i = 0; i < elements.size(); i++) {
    				GastroElement element = (GastroElement) elements.get(i);
    				saveGastroElement(element);
    				ElementList<GastroSetProduct> products = element.getElements();
    				for(int j = 0; j < products.size(); j++)
    					saveGastroSetProduct(products.get(j));
    			}
    		}

    		// Atrybuty gastronomiczne zapisywane jako jeden opis rozdzielany "|"
    		String[] attribs = product.getGastroAttribs();
    		// Attributes are joined with "|" and the trailing separator is removed: ["a", "b"]
    		// becomes "a|b". An empty array leaves the builder empty and no attribute description
    		// is written.
    		StringBuilder builder = new StringBuilder();
    		for(String attrib : attribs) {
    			builder.append(attrib);
    			builder.append("|");
    		}
    		if(builder.length() > 0) {
    			builder.deleteCharAt(builder.length() - 1);
    			saveProductDescription(product.getProductId(), DataRepository.ProductField.ifGastroAttribs, builder.toString());
    		}

    		// When no barcode list is attached, one is read from the database for a saved product
    		// (non-default codes only) or created empty, then stored on the product and written by
    		// saveBarcodes.
    		ProductBarcodeList barcodes = product.getExtraData();
    		if(barcodes == null) {
    			// ProductId is compared as an Integer here, so a null id leads to the empty list
    			// rather than a lookup.
    			if(product.getProductId() != null && product.getProductId().intValue() != 0)
    				barcodes = loadBarcodes(product.getProductId(), false);
    			else
    				barcodes = new ProductBarcodeList();
    		}
    		product.setExtraData(barcodes);
    		saveBarcodes(product.getProductId(), barcodes);
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }

     public void saveReceiptToReceipt(int receiptId1, int posId1, int receiptId2, int posId2, DataRepository.ReceiptRelationType type) throws DataException{

         // Upsert of one link per source receipt and type, done in its own transaction: the UPDATE
         // retargets an existing link, and the INSERT adds a row only when none exists for this
         // ReceiptId, PosId and Type.
         try{
             ArrayList<NamedValue> params = new ArrayList<>();
             params.add(ParamFactory.intParam("ReceiptId", receiptId1));
             params.add(ParamFactory.intParam("PosId", posId1));
             params.add(ParamFactory.intParam("ReceiptId2", receiptId2));
             params.add(ParamFactory.intParam("PosId2", posId2));
             params.add(ParamFactory.intParam("Type", type.getCode()));
             // If the caller already holds a transaction, Android nests this one inside it.
             db.beginTransaction();

             try {
                 SqlUtils.executeInsert(db, "UPDATE ReceiptToReceipt SET ReceiptId2 = :ReceiptId2, PosId2 = :PosId2 WHERE ReceiptId = :ReceiptId AND PosId = :PosId AND Type = :Type", params, null);
                 SqlUtils.executeInsert(db, "INSERT INTO ReceiptToReceipt (ReceiptId, PosId, ReceiptId2, PosId2, Type) SELECT :ReceiptId, :PosId, :ReceiptId2, :PosId2, :Type WHERE NOT EXISTS (     SELECT 1 FROM ReceiptToReceipt     WHERE ReceiptId = :ReceiptId     AND PosId = :PosId     AND Type = :Type )", params, null);
                 db.setTransactionSuccessful();
             } finally {
                 // endTransaction commits only when setTransactionSuccessful was reached; after a
                 // failed statement both writes are rolled back.
                 db.endTransaction();
             }

         }
         catch(Exception e){
             throw new DataException(e.getMessage(), e);
         }
     }

    /*
     * Zapis rekordu odniesienia do kasy
     */
    public int savePosEntity(SearchableEntity pos, boolean usingMAX) throws DataException{
    	try{
    		// Same id rule as the other savers: an update without usingMAX and a positive id,
    		// otherwise an insert that keeps the given id only with usingMAX. The final id is
    		// returned.
    		if(!usingMAX && pos.getId() > 0) {
    			SqlUtils.executeInsert(db, pos.getUpdateSql(), pos.toParameters(), null);
    		}
    		else {
    			boolean withId = usingMAX && pos.getId() > 0;
    			int id = SqlUtils.executeInsert(db, pos.getInsertSql(withId), pos.toParameters(), "");
    			pos.setId(withId ? pos.getId() : id);
    		}
    		return pos.getId();
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }

    /*
     * Zapis zmiany pracownika
     */
    public void saveOperatorShift(OperatorShift operatorShift) throws DataException{
        try{
			// Insert or update is chosen by checking whether shiftId already exists in the
			// OperatorShift table.
			if(!existsInTable(DataRepository.EntityType.OperatorShift, operatorShift.shiftId)){
				SqlUtils.executeInsert(db, operatorShift.insertSql(), operatorShift.parameters(), "");
			}
			else{
				SqlUtils.executeInsert(db, operatorShift.updateSql(), operatorShift.parameters(), null);
			}
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
    }

    /*
     * Zapis jednostki miary
     */
    public void saveUnitName(UnitName unit, boolean usingMAX) throws DataException{
    	try{
    		// Update without usingMAX for a known id; otherwise an insert that keeps the id only
    		// with usingMAX and a positive id.
    		if(!usingMAX && unit.getId() > 0) {
    			SqlUtils.executeInsert(db, unit.buildUpdateSql(), unit.toParams(), null);
    		}
    		else {
    			boolean withId = usingMAX && unit.getId() > 0;
    			int id = SqlUtils.executeInsert(db, unit.buildInsertSql(withId), unit.toParams(), "");
    			unit.setId(withId ? unit.getId() : id);
    		}
    		// The unit cache is dropped after any successful save so the next loadUnitNames
    		// re-reads the table.
    		unitNameCache = null;
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }

 	/**
 	 * Returns the cached list only when caching is requested and its inactive and deleted flags
 	 * equal the requested ones; any other call re-reads the table and replaces the cache.
 	 */
 	public CurrencyList loadCurrencies(boolean aUseCache, boolean aIncludeInactive, boolean aIncludeHidden) throws DataException {
 		// Sprawdź czy w cache
 		if (aUseCache && currencyCache != null && currencyCache.includeInactive == aIncludeInactive && currencyCache.includeDeleted == aIncludeHidden)
 			return currencyCache;

 		ArrayList<NamedValue> params = new ArrayList<>();
 		StringBuilder where = new StringBuilder();
 		ensureIsActiveColumn(new ArrayList<>(), where, params, aIncludeInactive, aIncludeHidden);

 		ResultCursor cursor = null;
 		try {
 			// The default currency comes first, then the rest by code using Android's LOCALIZED
 			// collation; the WHERE 1=1 base lets the active-state clause be appended directly.
 			String sql = String.format("SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code COLLATE LOCALIZED ASC", where);
 			cursor = SqlUtils.query(db, sql, params, Currency.fieldTypes());

 			// The list is built while the cursor is open; the finally block closes the cursor
 			// after the list has been created.
 			currencyCache = new CurrencyList(cursor, aIncludeInactive, aIncludeHidden);
 			return currencyCache;
 		} catch (Exception e) {
 			throw new DataException(e.getMessage(), e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

    /**
     * Zapis stawki VAT
     *
     * @param vr - stawka VAT
     * @throws DataException
     */
    public void saveVatRate(VatRate vr, boolean usingMAX) throws DataException{
    	try{
    		// Same id rule as the other savers, keyed on VatRateId.
    		if (!usingMAX && vr.getVatRateId() > 0) {
    			SqlUtils.executeInsert(db, vr.getUpdateSql(), vr.getSqlParameters(), null);
    		}
    		else {
    			boolean withId = usingMAX && vr.getVatRateId() > 0;
    			int id = SqlUtils.executeInsert(db, vr.getInsertSql(withId), vr.getSqlParameters(), "");
    			vr.setVatRateId(withId ? vr.getVatRateId() : id);
    		}
    		// The VAT cache is dropped so the next loadVatRates reads the saved rate.
    		vatRateCache = null;
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }

    /**
     * False when the receipt does not exist; true only when IsActive equals 1, so any other stored
     * value counts as inactive.
     */
    public boolean isReceiptActive(int receiptId, int posId) throws DataException{
        int isActive = 0;
        ResultCursor Cursor = null;
        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ReceiptId", receiptId));
            params.add(ParamFactory.intParam("PosId", posId));

            HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
            elemType.put("IsActive", UdrStruct.UdrType.INTEGER);

            Cursor = SqlUtils.query(db, "SELECT IsActive FROM Receipt WHERE ReceiptId = :ReceiptId AND PosId = :PosId", params, elemType);

            if(Cursor.next()){
                UdrStruct row = Cursor.row();
                isActive = row.getInteger("IsActive");
            }
            else
                return false;
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
        finally{
            if(Cursor != null)
                Cursor.close();
        }
        return isActive == 1;
    }

    /**
     * Ends the current transaction on the shared handle; saveReceipt and saveReceiptNoLock call it
     * in their finally blocks.
     */
    public void endDbTransaction() {
        db.endTransaction();
    }

    public OperatorList loadOperators(boolean forAuthorization, boolean aIncludeInactive, boolean aIncludeHidden) throws DataException{
 		ResultCursor cursor = null;
 		try {
 			ArrayList<ReportFilter> filters = new ArrayList<>();
 			ArrayList<NamedValue> params = new ArrayList<>();
 			StringBuilder where = new StringBuilder();
 			ensureIsActiveColumn(filters, where, params, aIncludeInactive, aIncludeHidden);

 			// For authorization, each operator also gets BillerReceiptCount, the count of active
 			// receipts of Type 20 they own, and the list is ordered by profile type, family name
 			// and number. Otherwise the count is the constant 0 and rows are ordered by Number.
 			String sql = forAuthorization
 					? String.format("SELECT *, OperatorProfile.Type, (SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY OperatorProfile.Type, FamilyName, Number ASC", where.toString())
 					: String.format("SELECT Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY Number", where.toString());
 			cursor = SqlUtils.query(db, sql, params, Operator.fieldTypes());

 			// The list is built before the finally block closes the cursor.
 			return new OperatorList(cursor);
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu listy operatorów z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

    public void updateReceiptExternalId(Receipt receipt) throws DataException{
        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));
            params.add(ParamFactory.intParam("PosId", receipt.getPosId()));
            // Only ExternalId is updated; the column name Posid matches PosId because SQLite
            // column names are case-insensitive.
            params.add(ParamFactory.intParam("ExternalId", receipt.getExternalId()));

            SqlUtils.executeInsert(db, "UPDATE Receipt SET ExternalId = :ExternalId WHERE ReceiptId = :ReceiptId AND Posid = :PosId", params, null);
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
    }

    public OperatorProfileList loadOperatorProfiles() throws DataException {
 		ResultCursor cursor = null;
 		ResultCursor cursor2 = null;
 		try {
 			// Profiles and authorities are read by two separate queries, and the authorities are
 			// attached to each profile by ProfileId in memory.
 			cursor2 = SqlUtils.query(db, "SELECT ProfileId, Type, Name, ExternalId FROM OperatorProfile", null, OperatorProfile.fieldTypes());

 			// Wczytaj uprawnienia wszystkich profili
 		    SparseArray<UdrTable> profileAuthorities = loadProfileAuthorities();

 			// Przygotuj elementy do wpisania do listy
 			ArrayList<UdrStruct> items = new ArrayList<>();
 			while (cursor2.next()) {
 				UdrStruct row = cursor2.row();

 				// uprawnienia
 				UdrTable authorities = profileAuthorities.get(row.getInteger("ProfileId"));

 				DataRecordBuilder profile = new DataRecordBuilder();
 				profile.putInteger("ProfileId", row.getInteger("ProfileId"));
 				profile.putInteger("Type", row.getInteger("Type"));
 				profile.putString("Name", row.getString("Name"));
 				profile.putString("ExternalId", row.getString("ExternalId"));
 				// A profile with no ProfileConfig rows gets no authorities table, and
 				// OperatorProfileList receives the record without that key.
 				if (authorities != null)
 					profile.putTable("authorities", authorities);
 				items.add(profile);
 			}

 			// The assembled records are wrapped in an in-memory cursor so OperatorProfileList
 			// reads them like database rows.
 			cursor = UdrFactory.createCursor(items);
 			return new OperatorProfileList(cursor);
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu listy profili operatorów z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 			if (cursor2 != null)
 				cursor2.close();
 		}
 	}

 	/**
 	 * Same cache rule as currencies: reused only when requested and both flags match; otherwise
 	 * the table is re-read and the cache replaced.
 	 */
 	public PaymentFormList loadPaymentForms(boolean aUseCache, boolean aIncludeInactive, boolean aIncludeHidden) throws DataException {
 		// Sprawdź czy w cache
 		if (aUseCache && paymentFormCache != null && paymentFormCache.includeInactive == aIncludeInactive && paymentFormCache.includeHidden == aIncludeHidden)
 			return paymentFormCache;

 		ArrayList<ReportFilter> filters = new ArrayList<>();
 		ArrayList<NamedValue> params = new ArrayList<>();
 		StringBuilder where = new StringBuilder();
 		ensureIsActiveColumn(filters, where, params, aIncludeInactive, aIncludeHidden);

 		ResultCursor cursor = null;
 		try {
 			String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", where);
 			cursor = SqlUtils.query(db, sql, params, PaymentForm.fieldTypes());

 			paymentFormCache = new PaymentFormList(cursor, aIncludeInactive, aIncludeHidden);
 			return paymentFormCache;
 		} catch (Exception e) {
 			throw new DataException(e.getMessage(), e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

 	public PosEntity loadPos(int posId) throws DataException {
 		ResultCursor cursor = null;
 		try {
 			// The numeric id is formatted into the SQL text as an integer, so no parameters are
 			// bound; the result is null when no register has this id.
 			String sql = String.format("SELECT * FROM Pos WHERE %s", String.format(" PosId = %d", posId));
 			cursor = SqlUtils.query(db, sql, new ArrayList<NamedValue>(), PosEntity.columnTypes());

 			if (cursor.next()) {
 				UdrStruct row = cursor.row();
 				return new PosEntity(row);
 			}
 			return null;
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu kasy z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

 	public PosList loadActivePos(boolean onlyAndroBiller) throws DataException {
 		try {
 			// With the flag set, only active Type 5 registers whose Number occurs exactly once
 			// among active Type 5 registers are returned. For example, numbers 1, 2, 2 return only
 			// register 1, because both rows with number 2 are excluded.
 			String sql = onlyAndroBiller
 					? "SELECT * FROM Pos WHERE Number IN (SELECT Number FROM Pos WHERE IsActive=1 AND Type = 5 GROUP BY Number HAVING COUNT(Number) = 1) AND Type = 5 AND IsActive = 1 ORDER BY Number ASC"
 					: "SELECT * FROM Pos WHERE IsActive=1 ORDER BY Number ASC";
 			ResultCursor cursor = SqlUtils.query(db, sql, new ArrayList<NamedValue>(), PosEntity.columnTypes());

 			try {
 				// PosList is built before the inner finally closes the cursor.
 				return new PosList(cursor);
 			} finally {
 				cursor.close();
 			}
 		} catch (Exception e) {
 			throw new DataException(e.getMessage(), e);
 		}
 	}

 	/**
 	 * The cache is reused only when requested and its inactive, hidden and third flag match; the
 	 * third is compared with aBuildTree.
 	 */
 	public ProductGroupList loadProductGroups(boolean aUseCache, boolean aBuildTree, boolean aIncludeInactive, boolean aIncludeHidden, boolean withItemCount) throws DataException {
 		// Sprawdź czy w cache
 		if (aUseCache && productGroupCache != null && productGroupCache.includeInactive == aIncludeInactive
 				&& productGroupCache.includeHidden == aIncludeHidden && productGroupCache.excludeHiddenOnBiller == aBuildTree){
 			return productGroupCache;
 		}

 		ResultCursor cursor = null;
 		ResultCursor cursor2 = null;
 		try {
 			ArrayList<ReportFilter> filters = new ArrayList<>();
 			ArrayList<NamedValue> params = new ArrayList<>();
 			StringBuilder where = new StringBuilder();
 			ensureIsActiveColumn(filters, where, params, aIncludeInactive, aIncludeHidden);

 			// When the shared preference is true, which is its default, products with HideOnPos
 			// not 0 are left out of the per-group count.
 			String hidden = TAppAndroBiller.getInstance().getDefaultPrefs().getBoolean("syncList_HideOnPos", true) ? " AND HideOnPos = 0" : "";
 			// With withItemCount, each group counts its active products; without it, ItemCount is
 			// the constant -1.
 			String select = withItemCount
 					? String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1%s) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", hidden, where.toString())
 					: String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", where.toString());
 			cursor = SqlUtils.query(db, select, params, ProductGroup.fieldTypes());

 			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
 			elemType.put("GroupId", UdrStruct.UdrType.INTEGER);
 			elemType.put("ChildGroupId", UdrStruct.UdrType.INTEGER);

 			// The whole ProductGroupTree table is read and passed with the groups so
 			// ProductGroupList can build the hierarchy.
 			cursor2 = SqlUtils.query(db, "SELECT * FROM ProductGroupTree", null, elemType);

 			productGroupCache = new ProductGroupList(cursor, cursor2, aBuildTree, aIncludeInactive, aIncludeHidden);

 			return productGroupCache;
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu listy grup towarowych z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 			if (cursor2 != null)
 				cursor2.close();
 		}
 	}

	/**
	 * Utrwala komentarz rachunku
	 *
	 * @param receiptId
	 * @param posId
	 * @param descType
	 * @param descText
	 * @throws DataException
	 */
	public void saveDescription(int receiptId, int posId, int descType, String descText) throws DataException{
		try{
			// Replaces every row of this description type for the receipt with a single row at
			// Ordinal 0, so a multi-part description of that type is reduced to one part.
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("dReceiptId", receiptId));
			params.add(ParamFactory.intParam("dPosId", posId));
			params.add(ParamFactory.intParam("dDescType", descType));

			// Separate parameter lists with d-prefixed names are used for the delete and the
			// insert.
			SqlUtils.executeInsert(db, "DELETE FROM ReceiptDescription WHERE ReceiptId = :dReceiptId AND PosId = :dPosId AND DescType =:dDescType  ", params, "");

			ArrayList<NamedValue> params2 = new ArrayList<>();
			params2.add(ParamFactory.intParam("dReceiptId", receiptId));
			params2.add(ParamFactory.intParam("dPosId", posId));
			params2.add(ParamFactory.intParam("dDescType", descType));
			params2.add(ParamFactory.intParam("dOrdinal", 0));
			params2.add(ParamFactory.stringParam("dDescription", descText));

			SqlUtils.executeInsert(db, "INSERT INTO ReceiptDescription(ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:dReceiptId,:dPosId,:dDescType,:dOrdinal,:dDescription) ", params2, "");
		}
		catch(DbException e){
			throw new DataException(e.getMessage(), e);
		}
	}

    public GastroSet loadGastroSet(int productId, Product parentProduct) throws DataException{
        ResultCursor cursor = null;
        ResultCursor setCursor = null;
        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("GastroSetProductId", productId));
            // Elements are ordered by GastroElementOrdinal and then Ordinal; each row is turned
            // into a builder so a choice table can be attached to it below.
            cursor = SqlUtils.query(db, "SELECT * FROM GastroElement WHERE GastroSetProductId = :GastroSetProductId ORDER BY GastroElementOrdinal, Ordinal", params, ProductOption.getKeyTypes());

            ArrayList<UdrStruct> elements = new ArrayList<>();
            while(cursor.next()){
                elements.add(UdrFactory.toBuilder(cursor.row()));
            }

            ArrayList<UdrStruct> gastroProduct = new ArrayList<>();
            for(UdrStruct s : elements){
                ResultCursor productCursor = null;
                try{
                    // Choices are fetched per element through loadGastroElements with the set's id
                    // and the element's Ordinal, and that cursor is closed after each element.
                    productCursor = loadGastroElements(productId, s.getInteger("Ordinal"));
                    gastroProduct.clear();
                    while(productCursor.next()){
                        DataRecordBuilder row = UdrFactory.toBuilder(productCursor.row());
                        try {
                            // Each choice with an ElementProductId gets the full product record
                            // under productItem; if the lookup fails, the error is printed and the
                            // choice is kept without it.
                            if (row.hasKey("ElementProductId") && row.getValue("ElementProductId") != null) {
                                row.putStruct("productItem", loadProduct(row.getInteger("ElementProductId")).toRecord());
                            }
                        }
	                    catch(Exception e) {
                        	e.printStackTrace();
						}
                        gastroProduct.add(row);
                    }
                    ((DataRecordBuilder) s).putTable("GastroSetProducts", UdrFactory.tableFromCollection(gastroProduct));
                }
                finally{
                    if(productCursor != null)
                        productCursor.close();
                }
            }
            setCursor = UdrFactory.createCursor(elements);
            // The elements, each with its GastroSetProducts table, are wrapped in an in-memory
            // cursor that the GastroSet constructor reads together with the parent product.
            return new GastroSet(setCursor, parentProduct);
        }
        catch(Exception e){
            throw new DataException("Błąd podczas odczytu z bazy.", e);
        }
        finally{
            if(cursor != null)
                cursor.close();
            if(setCursor != null)
                setCursor.close();
        }
    }

    /**
     * Odczytuje opisy towaru, złożone z kolejnych części, według typu opisu
     */
    public HashMap<DataRepository.ProductField, String> loadProductDescriptions(int productId) {
        ResultCursor cursor = null;
        try {
            // These codes are the DescType values written by saveProductDescription; the loop
            // joins them into "0,2,3,4,5,7,13,14,19" and drops the trailing comma.
            int[] descTypes = {0, 2, 3, 4, 5, 7, 13, 14, 19};
            StringBuilder types = new StringBuilder();
            for (int i = 0; i < descTypes.length; i++) {
                types.append(descTypes[i]);
                types.append(",");
            }
            types.delete(types.length() - 1, types.length());

            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("ProductId", productId));
            HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
            elemType.put("DescType", UdrStruct.UdrType.INTEGER);
            elemType.put("Description", UdrStruct.UdrType.STRING);
            elemType.put("Ordinal", UdrStruct.UdrType.INTEGER);
            cursor = SqlUtils.query(db, String.format("SELECT DescType, Description, Ordinal FROM ProductDescription WHERE ProductId = :ProductId AND DescType IN (%s) ORDER BY DescType, Ordinal", types.toString()), params, elemType);

            // Parts are concatenated in DescType, Ordinal order. Example: rows (0, ordinal 0,
            // "ab"), (0, ordinal 1, "cd"), (2, ordinal 0, "x") store "abcd" for type 0 when the
            // third row's ordinal 0 is not above 1, and "x" for type 2 after the loop.
            HashMap<DataRepository.ProductField, String> result = new HashMap<>();
            StringBuilder text = new StringBuilder();
            int descType = -1;
            int lastOrdinal = -1;
            while (cursor.next()) {
                UdrStruct row = cursor.row();
                int ordinal = row.getInteger("Ordinal");
                // Nowy opis zaczyna się, gdy numer części nie rośnie
                if (ordinal <= lastOrdinal) {
                    // The finished text belongs to the previous row's type, which is why descType
                    // is updated only after this store.
                    result.put(columnForCode(descType), text.toString());
                    text = new StringBuilder();
                }
                text.append(row.getString("Description"));
                descType = row.getInteger("DescType");
                lastOrdinal = ordinal;
            }
            // descType stays -1 only when no row was read, and then the map stays empty.
            if (descType != -1)
                result.put(columnForCode(descType), text.toString());
            return result;
        } catch (Exception e) {
            // Unlike the other readers, a failure returns null after printing the stack trace
            // instead of throwing.
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public ObjectList loadProducts(DataRepository.ProductField[] selectFields, DataRepository.ProductField orderByField, boolean isDesc, ReportFilter... aFilters) throws DataException {
        ResultCursor cursor = null;
        try {
            // The full select (simpleSelect false) is needed because DescCount, GastroSetCount and
            // VatRateId are read from each row.
            cursor = queryProducts(selectFields, orderByField, isDesc, false, aFilters);
            List<Product> products = new ArrayList<>();
            while (cursor.next()) {
                UdrStruct row = cursor.row();
                Product product = new Product(row);
                // The VAT rate is resolved per row from the cached list, so the table is queried
                // at most once for the loop.
                product.setVatRate(loadVatRates(true, true, true).findByVatRateId(row.getInteger("VatRateId")));
                if (row.getInteger("DescCount") != 0)
                    product.applyImport(loadProductDescriptions(product.getProductId()));
                GastroSet gastroSet;
                if (row.getInteger("GastroSetCount") != 0) {
                    String flags = product.getSetAsRecipe();
                    if (flags == null)
                        flags = "";
                    // The set is loaded only when GastroSetCount is non-zero; otherwise the
                    // product keeps no set list.
                    gastroSet = loadGastroSet(product.getProductId(), product);
                    // SetAsRecipe is read by position: '1' at index 0 marks the set as a recipe,
                    // and '1' at index 2 marks it as fixed-price. Example: "1" sets only the
                    // first and "101" sets both; null is treated as "".
                    if (flags.length() >= 1 && flags.substring(0, 1).equalsIgnoreCase("1"))
                        gastroSet.setRecipe(true);
                    if (flags.length() >= 3 && flags.substring(2, 3).equalsIgnoreCase("1"))
                        gastroSet.setFixedPrice(true);
                } else {
                    gastroSet = null;
                }
                if (gastroSet != null)
                    product.setGastroSetList(gastroSet);
                products.add(product);
            }
            return new ObjectList(products);
        } catch (UdrException e) {
            throw new DataException("Błąd podczas odczytu listy towarów z bazy.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Cursor queryProductsCursor(DataRepository.ProductField[] selectFields, DataRepository.ProductField orderByField, boolean isDesc, boolean simpleSelect, ReportFilter... aFilters) throws DataException {
        // Returns the underlying Android cursor, which stays open; the caller must close it.
        return queryProducts(selectFields, orderByField, isDesc, simpleSelect, aFilters).getCursor();
    }

 	/**
 	 * Wczytuje rekord pozycji rachunku
 	 *
 	 * @param posId
 	 * @param receiptId
 	 * @param receiptItemId
 	 * @param includeProductItem - czy dołączyć dane towaru
 	 * @return rekord pozycji lub null
 	 * @throws DataException
 	 */
 	public UdrStruct loadReceiptItemRecord(int posId, int receiptId, int receiptItemId, boolean includeProductItem) throws DataException{
 		UdrStruct item = null;
 		ResultCursor cursor = null;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", receiptId));
 	        params.add(ParamFactory.intParam("PosId", posId));
 	        params.add(ParamFactory.intParam("ReceiptItemId", receiptItemId));
 	        cursor = SqlUtils.query(db, "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND ReceiptItemId=:ReceiptItemId", params, ReceiptItem.fieldTypes());

 			// If several rows matched, the last one read is returned; with none, the result is
 			// null.
 			while (cursor.next()) {
 				UdrStruct row = cursor.row();
 				int productId = row.getInteger("ProductId");
 				DataRecordBuilder builder = UdrFactory.toBuilder(row);
 				item = builder;

 				// A failed product lookup is printed and logged as a warning, and the item is
 				// still returned without ProductItem.
 				if(includeProductItem) {
					try {
						builder.putStruct("ProductItem", loadProduct(productId).toRecord());
					}
					catch(DataException | udr.model.DataException e) {
						e.printStackTrace();
						BaseApplication.getLogger().log(Level.WARNING, e.getMessage());
					}
				}

 				// All UUID index rows of the receipt are read and then filtered to this item, so
 				// the concatenated value holds only its own parts.
 				UdrStruct[] indexes = loadReceiptItemIndexesByType(receiptId, posId, app.payment.model.ReceiptItem.ItemType.it09_UUID.getCode());
 				// The UUID is stored in 40-character parts, ordered by Ordinal.
 				StringBuilder uuid = new StringBuilder();
 				for (UdrStruct index : indexes)
 					if (index.getInteger("ReceiptItemId") == receiptItemId)
 						uuid.append(index.getString("ItemIndex"));
 				// The UUID key is set only when at least one part was found.
 				if (uuid.length() > 0)
 		        	builder.putString("UUID", uuid.toString());
 			}
 		} catch (Exception e) {
 			throw new DataException("Błąd odczytu pozycji rachunku", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 		return item;
 	}

    /**
     * Wyszukuje pozycje rachunków, których indeks wskazanego typu pasuje do podanego wzorca
     *
     * @param type
     * @param idx
     * @return
     * @throws DataException
     */
    public UdrStruct[] findReceiptItemIndexes(int type, String idx) throws DataException{
    	List<UdrStruct> rl = new ArrayList<>();
    	ResultCursor cursor = null;
    	try{
    		ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ParamFactory.intParam("type", type));
            params.add(ParamFactory.stringParam("ItemIndex", idx));

    		// The item column types are extended with ReceiptId, PosId and IsActive, which the
    		// joined query also returns.
    		HashMap<String, UdrStruct.UdrType> elemType = app.payment.model.ReceiptItem.columnTypes();
    		elemType.put("ReceiptId", UdrStruct.UdrType.INTEGER);
    		elemType.put("PosId", UdrStruct.UdrType.INTEGER);
            elemType.put("IsActive", UdrStruct.UdrType.INTEGER);

            // The inner query joins each index row with its receipt and keeps only the requested
            // type; the outer query groups the parts of each item, joins them with group_concat
            // into FullItemIndex and keeps the groups whose joined value matches the LIKE pattern,
            // so callers can pass % wildcards.
            String sql = "SELECT x.PosId, x.ReceiptItemId, x.ReceiptId, x.Type, MIN(x.Ordinal) AS Ordinal, group_concat(x.ItemIndex, '') AS FullItemIndex, x.IsActive, x.ReceiptType FROM (   SELECT ri.PosId, ri.ReceiptItemId, ri.ReceiptId, ri.Type, ri.Ordinal, ri.ItemIndex,        r.IsActive, r.Type AS ReceiptType    FROM ReceiptItemIndex ri JOIN Receipt r ON ri.ReceiptId = r.ReceiptId AND ri.PosId = r.PosId    WHERE ri.Type = :type ORDER BY ri.PosId, ri.ReceiptId, ri.ReceiptItemId, ri.Type, ri.Ordinal ASC) x GROUP BY x.PosId, x.ReceiptItemId, x.ReceiptId, x.Type, x.IsActive, x.ReceiptType HAVING FullItemIndex LIKE :ItemIndex ORDER BY x.ReceiptItemId, x.Type, MIN(x.Ordinal)";

    		cursor = SqlUtils.query(db, sql, params, elemType);
    		while(cursor.next()) {
    			UdrStruct row = cursor.row();
    			rl.add(row);
    		}
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    	finally{
    		if(cursor != null)
    			cursor.close();
    	}

    	// The array is sized exactly to the list; no matches give an empty array.
    	UdrStruct[] data = rl.toArray(new UdrStruct[rl.size()]);
    	return data;
    }

	/**
	 * Odczytuje parametr konfiguracyjny
	 *
	 * @param group - grupa parametrów
	 * @param name - nazwa parametru
	 * @return wartość parametru lub null
	 * @throws DataException
	 */
	public String getConfigValue(String group, String name) throws DataException {
		ResultCursor cursor = null;
		try {
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.stringParam("ParGroup", group));
			params.add(ParamFactory.stringParam("ParName", name));
			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
			elemType.put("ParamValue", UdrStruct.UdrType.STRING);

			cursor = SqlUtils.query(db, "SELECT * FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName", params, elemType);
			// Returns the first matching row's value, or null when the parameter is not stored.
			if (cursor.next())
				return cursor.row().getString("ParamValue");
			return null;
		} catch (Exception e) {
			throw new DataException(e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Zwraca identyfikatory rachunków powiązanych ze wskazanym relacją podanego typu
	 */
	public List<UdrIdentifier> queryReceiptLinks(int receiptId, int posId, DataRepository.ReceiptRelationType type) throws DataException {
		List<UdrIdentifier> list = new ArrayList<>();
		ResultCursor cursor = null;
		try {
			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
			elemType.put("ReceiptId2", UdrStruct.UdrType.INTEGER);
			elemType.put("PosId2", UdrStruct.UdrType.INTEGER);
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("ReceiptId", receiptId));
			params.add(ParamFactory.intParam("PosId", posId));
			params.add(ParamFactory.intParam("Type", type.getCode()));

			cursor = SqlUtils.query(db, "SELECT ReceiptId2, PosId2 FROM ReceiptToReceipt WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND Type=:Type", params, elemType);
			while (cursor.next()) {
				int receiptId2 = cursor.row().getInteger("ReceiptId2");
				int posId2 = cursor.row().getInteger("PosId2");
				// Each identifier is created with the register id first and the receipt id second.
				list.add(VelmeVanFactoryProvider.getInstance().createIntPairId(posId2, receiptId2));
			}
		} catch (Exception e) {
			throw new DataException(e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	@Override
	public Product loadProduct(int productId, DataRepository.ProductField... fields) throws DataException {
		// No requested fields selects a default set covering all columns, descriptions 1 to 5,
		// default barcode, gastro attributes, set elements, dish-by-weight and the last flag.
		DataRepository.ProductField[] selectFields = fields.length == 0
				? new DataRepository.ProductField[]{DataRepository.ProductField.ifAll, DataRepository.ProductField.ifDescription1,
				DataRepository.ProductField.ifDescription2, DataRepository.ProductField.ifDescription3, DataRepository.ProductField.ifDescription4,
				DataRepository.ProductField.ifDescription5, DataRepository.ProductField.ifDefaultBarcode, DataRepository.ProductField.ifGastroAttribs,
				DataRepository.ProductField.ifGastroSetElements, DataRepository.ProductField.ifDishByWeight,
				DataRepository.ProductField.ifPytacCzyWyslacNaDrukarki} : fields;
		ReportFilter idFilter = ProductFilter.forProduct(productId);
		// The explicit isActiveIn(true, true) filter travels with the id filter; queryProducts
		// adds its own isActiveIn(true, false) only when no filter of type PRODUCT_ISACTIVE_IN is
		// present.
		ProductFilter activeFilter = ProductFilter.isActiveIn(true, true);
		ObjectList products = loadProducts(selectFields, DataRepository.ProductField.ifProductId, false, idFilter, activeFilter);
		// An empty result raises DataException, which loadReceiptItemRecords catches to report a
		// missing product.
		if (products.size() == 0)
			throw new DataException("Brak towaru o ProductId = " + productId + ".");
		return (Product) products.get(0);
	}

	/**
	 * Odczytuje dane sklepu z konfiguracji
	 */
	public ShopInfo loadShopData() throws DataException {
		// Each shop field is a separate getConfigValue query, eleven in all; a missing value
		// leaves the ShopInfo default in place.
		ShopInfo shop = new ShopInfo();
		String name = getConfigValue("DaneSklepu", "name");
		if (name != null)
			shop.setName(name);
		String city = getConfigValue("DaneSklepu", "city");
		if (city != null)
			shop.setCity(city);
		String zipCode = getConfigValue("DaneSklepu", "zipcode");
		if (zipCode != null)
			shop.setZipCode(zipCode);
		String street = getConfigValue("DaneSklepu", "street");
		if (street != null)
			shop.setStreet(street);
		String house = getConfigValue("DaneSklepu", "house");
		if (house != null)
			shop.setHouseNo(house);
		String apartmentNo = getConfigValue("DaneSklepu", "apartmentno");
		if (apartmentNo != null)
			shop.setApartmentNo(apartmentNo);
		String bankAccount = getConfigValue("DaneSklepu", "bankaccount");
		if (bankAccount != null)
			shop.setBankAccount(bankAccount);
		String bankName = getConfigValue("DaneSklepu", "bankname");
		if (bankName != null)
			shop.setBankName(bankName);
		String nip = getConfigValue("DaneSklepu", "nip");
		if (nip != null)
			shop.setNip(nip);
		String phoneNumber = getConfigValue("DaneSklepu", "phonenumber");
		if (phoneNumber != null)
			shop.setPhoneNumber(phoneNumber);
		String shopNumber = getConfigValue("DaneSklepu", "shopnumber");
		// The shop number is the only numeric field; it is parsed with 0 passed as the default.
		if (shopNumber != null)
			shop.setShopNumber(TextUtils.parseInt(shopNumber, 0));
		return shop;
	}

 	/**
 	 * Reused from cache only when requested and both flags match; otherwise the units are re-read,
 	 * ordered by name with the LOCALIZED collation.
 	 */
 	public UnitNameList loadUnitNames(boolean aUseCache, boolean aIncludeInactive, boolean aIncludeHidden) throws DataException {
 		// Sprawdź czy w cache
 		if (aUseCache && unitNameCache != null && unitNameCache.includeInactive == aIncludeInactive && unitNameCache.includeHidden == aIncludeHidden)
 			return unitNameCache;

 		ResultCursor cursor = null;
 		try {
 			ArrayList<ReportFilter> filters = new ArrayList<>();
 			ArrayList<NamedValue> params = new ArrayList<>();
 			StringBuilder where = new StringBuilder();
 			ensureIsActiveColumn(filters, where, params, aIncludeInactive, aIncludeHidden);

 			String sql = String.format("SELECT * FROM UnitName WHERE 1=1%s ORDER BY Name COLLATE LOCALIZED", where.toString());
 			cursor = SqlUtils.query(db, sql, params, UnitName.fieldTypes());

 			unitNameCache = new UnitNameList(cursor, aIncludeInactive, aIncludeHidden);
 			return unitNameCache;
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu listy jednostek miary z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

 	/**
 	 * The cache is reused when its pricesIncludeVat and allowEmpty fields equal aIncludeInactive
 	 * and aIncludeHidden, the values the list is built with below.
 	 */
 	public VatRateList loadVatRates(boolean aUseCache, boolean aIncludeInactive, boolean aIncludeHidden) throws DataException {
 		// Sprawdź czy w cache
 		if (aUseCache && vatRateCache != null && vatRateCache.pricesIncludeVat == aIncludeInactive
 				&& vatRateCache.allowEmpty == aIncludeHidden){
 			return vatRateCache;
 		}

 		ResultCursor cursor = null;
 		try {
 			ArrayList<ReportFilter> filters = new ArrayList<>();
 			ArrayList<NamedValue> params = new ArrayList<>();
 			StringBuilder where = new StringBuilder();
 			ensureIsActiveColumn(filters, where, params, aIncludeInactive, aIncludeHidden);

 			String sql = String.format("SELECT * FROM VatRate WHERE 1=1%s ORDER BY Value", where.toString());
 			cursor = SqlUtils.query(db, sql, params, VatRate.columnTypes());

 			// Rates are copied into an in-memory table so the first cursor can be closed before
 			// the letters query reuses the variable.
 			ArrayList<UdrStruct> items = new ArrayList<>();
 			while (cursor.next()){
 				UdrStruct row = cursor.row();
 				items.add(row);
 			}
 			UdrTable vatRates = UdrFactory.tableFromCollection(items);

 			cursor.close();
 			// The letter table is read in full, ordered by Letter, with the same type map as the
 			// rates.
 			cursor = SqlUtils.query(db, "SELECT * FROM VatRateLtr ORDER BY Letter", params, VatRate.columnTypes());

 			items = new ArrayList<>();
 			while (cursor.next()){
 				UdrStruct row = cursor.row();
 				items.add(row);
 			}

 			UdrTable vatRatesLetters = UdrFactory.tableFromCollection(items);

 			// Both tables go into one VatRateList, which replaces the cache.
 			vatRateCache = new VatRateList(vatRates, vatRatesLetters, aIncludeInactive, aIncludeHidden);
 			return vatRateCache;
 		} catch (Exception e) {
 			throw new DataException("Błąd podczas odczytu listy stawek VAT z bazy.", e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 	}

    public boolean isInTransaction() {
        // Reports whether the shared handle currently holds a transaction, such as one opened by
        // saveReceipt.
        return db.inTransaction();
    }

    /**
	 * Czy operator nie ma utrwalonej otwartej zmiany
	 *
	 * @param operatorId -
	 *            operator wybrany do czynności kasy
	 * @return true - jeśli nie ma utrwalonej otwartej zmiany
	 * @throws DataException
	 */
	public boolean hasNoOpenShift(int operatorId) throws DataException {
		ResultCursor cursor = null;
		try {
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("OperatorId", operatorId));
			// Open and Locked count as unfinished shifts; the status codes are written into the
			// SQL text.
			String sql = "SELECT * FROM OperatorShift WHERE OperatorId = :OperatorId AND ShiftStatus IN ("
					+ OperatorShift.ShiftStatus.st00_Open.getCode() + "," + OperatorShift.ShiftStatus.st02_Locked.getCode() + ")";

			cursor = SqlUtils.query(db, sql, params, OperatorShift.fieldTypes());

			// True when no row matched, meaning the operator has neither an open nor a locked
			// shift.
			return !cursor.next();
		} catch (Exception e) {
			throw new DataException(e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Zwraca numerator dla wskazanego typu dokumentu
	 *
	 * @param aDocumentType -
	 *            typ dokumentu
	 * @return numerator
	 * @throws DataException
	 */
	public int getDocCounter(DataRepository.DocumentType aDocumentType)
			throws DataException {
		Integer docCounter = loadPosDocCounter(aDocumentType);
		// A month with no stored counter yields 0 instead of null.
		return docCounter == null ? 0 : docCounter;
	}

    /**
     * Zapis listy kodów kreskowych produktu
     *
     * @param productId
     * @param productBarcodes
     * @throws DataException
     */
    public void saveBarcodes(int productId, ProductBarcodeList productBarcodes) throws DataException{
        try{
        	ArrayList<NamedValue> params = ParamFactory.intParamList("ProductId", productId);
        	// Only non-default barcodes are cleared; the default one written by saveProduct stays.
        	SqlUtils.executeInsert(db, "DELETE FROM Barcode WHERE ProductId = :ProductId AND IsDefault <> 1", params, null);

        	for(ProductBarcode b : productBarcodes.getItems()){
        		// Each barcode is bound to this product before saving, so the delete-by-code
        		// branch of saveBarcode runs only when productId itself is -1.
        		b.setProductId(productId);
        		if(b.isDefault())
        			continue;

        		// Default barcodes are skipped because the delete above kept them; each other
        		// barcode is inserted with aUpdate set, which also refreshes the product's
        		// LastUpdate.
        		saveBarcode(b, true);
        	}

        	params = ParamFactory.intParamList("ProductId", productId);
        	// LastUpdate is refreshed once more at the end, so it changes even when the list holds
        	// no barcodes.
        	SqlUtils.executeInsert(db, "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId", params, null);
        }
        catch(Exception e){
            throw new DataException(e.getMessage(), e);
        }
    }

    /**
	 * Utrwala rachunek w bazie danych
	 *
	 * @param receipt -
	 *            rachunek do utrwalenia
	 * @param useTransaction -
	 *            true - transakcja obejmująca zapis rachunku
	 * @param useWorkstationOrder
	 * @return ID nadane rachunkowi
	 * @throws DataException
	 */
	public synchronized int saveReceipt(Receipt receipt, boolean useTransaction, boolean useWorkstationOrder) throws DataException {
		// Zapamiętaj ID na wypadek błędu zapisu
		int oldReceiptId = receipt.getReceiptId();

		// Synchronized, so two threads cannot pick the same new receipt number or interleave child
		// writes through this method; saveReceiptNoLock has no lock.
		try {
			// Zainicjuj transakcję
			if (useTransaction)
				db.beginTransaction();

			// Ustal polecenie zapisu rachunku
			boolean isNew = true;
			// A receipt with neither ReceiptId nor ExternalId is new on this register and gets a
			// fresh number; one with only ExternalId is an import that keeps that number; anything
			// else is updated in place.
			if (receipt.getReceiptId() <= 0 && receipt.getExternalId() <= 0) {
				// Rachunek tworzony na kasie: nowy numer to większa z wartości - największe
				// ReceiptId w bazie lub ostatni numer zapamiętany w konfiguracji - plus jeden
	 			ArrayList<NamedValue> params = new ArrayList<>();
	 			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
	 			elemType.put("LastId", UdrStruct.UdrType.INTEGER);
				String maxQuery = "SELECT MAX(ReceiptId) AS LastId FROM Receipt WHERE PosId = " + receipt.getPosId();
	 			ResultCursor cursor = SqlUtils.query(db, maxQuery, params, elemType);
	 			int lastId;
	 			try {
	 			if(cursor.next()) {
	 				lastId = cursor.row().getInteger("LastId");
				}
	 			else {
	 				lastId = 0;
	 			}
	 			} finally {
	 				cursor.close();
	 			}

	 			String lastReceiptId = getConfigValue("AndroBiller", "MaxReceiptIdforPosId=" + receipt.getPosId());
 				int configLastId = Integer.parseInt(lastReceiptId == null ? "0" : lastReceiptId);
 				// The new number is one above the larger of the register's stored maximum and the
 				// database maximum. Example: database MAX 41 and stored 45 give 46, and 46 is
 				// stored for the next call.
 				int id = configLastId > lastId ? configLastId : lastId;
 				int newId = id + 1;
	 			// The stored maximum is written before the insert; with useTransaction both are in
	 			// the same transaction and roll back together.
	 			setConfigValue("AndroBiller", "MaxReceiptIdforPosId=" + receipt.getPosId(), String.valueOf(newId));

	 			ArrayList<NamedValue> insertParams = receipt.buildInsertParams();
	 			insertParams.add(ParamFactory.intParam("ReceiptId", newId));

 	 			// The id returned by executeInsert with the register's MAX(ReceiptId) query
 	 			// becomes the receipt's id.
 	 			receipt.setReceiptId(SqlUtils.executeInsert(db, receipt.buildInsertSql(true), insertParams, maxQuery));

 	 			BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Zapis zupełnie nowego rachunku <posId: " + receipt.getPosId() + ", receiptId: " + receipt.getReceiptId() + ">.");
			}
			else if (receipt.getReceiptId() <= 0 && receipt.getExternalId() > 0) {
				// Rachunek nie utrwalony, wygenerowany z backoffice
				ArrayList<NamedValue> insertParams = receipt.buildInsertParams();
				// An imported receipt is stored under its ExternalId as ReceiptId; when
				// executeInsert returns -1, the ExternalId is used as the id.
				insertParams.add(ParamFactory.intParam("ReceiptId", receipt.getExternalId()));

				int id = SqlUtils.executeInsert(db, receipt.buildInsertSql(true), insertParams, null);

				receipt.setReceiptId(id == -1 ? receipt.getExternalId() : id);

 				BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Zapis importowanego rachunku <posId: " + receipt.getPosId() + ", receiptId: " + receipt.getReceiptId() + ", externalId: " + receipt.getExternalId() + ">.");
			}
			else {
				// Rachunek istniejący ze znanym receiptId
				SqlUtils.executeInsert(db, receipt.buildUpdateSql(true), receipt.buildUpdateParams(), null);

				BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Aktualizacja istniejącego rachunku <posId: " + receipt.getPosId() + ", receiptId: " + receipt.getReceiptId() + ", externalId: " + receipt.getExternalId() + ">.");
				// isNew false makes each child writer delete the receipt's old rows before
				// inserting.
				isNew = false;
			}

			// Zapisz rekordy
			this.saveReceiptItemRecords(receipt, isNew);
			// Child tables are written after the header, so each one uses the receipt id chosen
			// above; any failure stops the sequence and lands in the catch.
			this.saveBasicReceiptDescriptions(receipt, isNew, useWorkstationOrder);
			this.saveReceiptPaymentRecords(receipt, isNew);
			this.saveReceiptVatSummaries(receipt);

			// Zatwierdź zmiany
			if (useTransaction)
				db.setTransactionSuccessful();

			// Wczytaj datę utworzenia i modyfikacji
			ResultCursor cursor = null;
			// The creation and update dates are read back after the transaction is marked
			// successful but before it ends, so the reload sees this save's values.
			try {
				ArrayList<NamedValue> params = new ArrayList<>();
				params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));
				params.add(ParamFactory.intParam("PosId", receipt.getPosId()));

				HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
				elemType.put("Creation", UdrStruct.UdrType.DATE);
				elemType.put("LastUpdate", UdrStruct.UdrType.DATE);

				cursor = SqlUtils.query(db, "SELECT Creation, LastUpdate FROM Receipt WHERE ReceiptId = :ReceiptId AND PosId=:PosId", params, elemType);

				if (cursor.next()) {
					CalendarDate created = DateUtils.fromJavaDate(cursor.row().getDate("Creation"));
					CalendarDate updated = DateUtils.fromJavaDate(cursor.row().getDate("LastUpdate"));
					receipt.setCreationDate(created);
					receipt.setLastUpdate(updated);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			// Ustaw poprzednie ID
			receipt.setReceiptId(oldReceiptId);
			throw new DataException("Nie powiódł się zapis rachunku do bazy.", e);
		} finally {
			// Zapewnij zakończenie transakcji
			if (useTransaction)
				endDbTransaction();
		}

		// Skasuj informację o modyfikacji
		receipt.setModified(false);

		// For a non-fiscal receipt, the Config rows in the NotifiedOrder and KitchenOrder groups
		// whose name is "receiptId;posId" are deleted, for example "46;3". This runs after the
		// transaction has ended.
		if(!receipt.isFiscal()){
			String key = receipt.getReceiptId() + ";" + receipt.getPosId();
			setConfigValueOnly("NotifiedOrder", key);
			setConfigValueOnly("KitchenOrder", key);
		}

		// Zwróć ID nadane rachunkowi
		return receipt.getReceiptId();
	}

	/*
	 * Czyści zawartość tabeli
	 */
	public void deleteTable(DataRepository.EntityType table) throws DataException{
		try{
			// The table name comes from the enum's toString and is formatted into the SQL; the
			// wrapped exception does not carry the cause.
			String sql = String.format("DELETE FROM %s", table.toString());
			SqlUtils.executeSql(db, sql);
		}
		catch(DbException e) {
			throw new DataException("Błąd podczas czyszczenia tabeli " + table.toString());
		}

		try{
			// Resetting the sqlite_sequence entry makes AUTOINCREMENT ids of this table start
			// again from 1.
			String sql = String.format("UPDATE sqlite_sequence SET seq = 0 WHERE name = '%s'", table.toString());
			SqlUtils.executeSql(db, sql);
		}
		catch(DbException e) {
			throw new DataException("Błąd podczas czyszczenia indeksu sqlite_sequence tabeli " + table.toString());
		}
	}

	/**
	 * Utrwala rachunek w bazie danych
	 *
	 * @param aReceipt -
	 *            rachunek do utrwalenia
	 * @param useTransaction -
	 *            true - transakcja obejmująca zapis rachunku
	 * @param useWorkstationOrder
	 * @return ID nadane rachunkowi
	 * @throws DataException
	 */
	public int saveReceiptNoLock(Receipt aReceipt, boolean useTransaction, boolean useWorkstationOrder) throws DataException {
		// Zapamiętaj ID na wypadek błędu zapisu
		int oldReceiptId = aReceipt.getReceiptId();

		// Same steps and id rules as saveReceipt, without the lock, writing children through
		// saveReceiptItems, saveReceiptDescriptions, saveReceiptPaymentData and saveReceiptVats.
		try {
			// Zainicjuj transakcję
			if (useTransaction)
				db.beginTransaction();

			// Ustal polecenie zapisu rachunku
			boolean isNew = true;
			if (aReceipt.getReceiptId() <= 0 && aReceipt.getExternalId() <= 0) {
				// Rachunek tworzony na kasie: nowy numer to większa z wartości - największe
				// ReceiptId w bazie lub ostatni numer zapamiętany w konfiguracji - plus jeden
	 			ArrayList<NamedValue> params = new ArrayList<>();
	 			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
	 			elemType.put("LastId", UdrStruct.UdrType.INTEGER);
				String maxQuery = "SELECT MAX(ReceiptId) AS LastId FROM Receipt WHERE PosId = " + aReceipt.getPosId();
	 			ResultCursor cursor = SqlUtils.query(db, maxQuery, params, elemType);
	 			int lastId;
	 			try {
	 			if(cursor.next()) {
	 				lastId = cursor.row().getInteger("LastId");
				}
	 			else {
	 				lastId = 0;
	 			}
	 			} finally {
	 				cursor.close();
	 			}

	 			String lastReceiptId = getConfigValue("AndroBiller", "MaxReceiptIdforPosId=" + aReceipt.getPosId());
 				int configLastId = Integer.parseInt(lastReceiptId == null ? "0" : lastReceiptId);
 				// Example: no receipts on the register and no stored value give 0, so the new
 				// number is 1.
 				int id = configLastId > lastId ? configLastId : lastId;
 				int newId = id + 1;
	 			setConfigValue("AndroBiller", "MaxReceiptIdforPosId=" + aReceipt.getPosId(), String.valueOf(newId));

	 			ArrayList<NamedValue> insertParams = aReceipt.buildInsertParams();
	 			insertParams.add(ParamFactory.intParam("ReceiptId", newId));

 	 			aReceipt.setReceiptId(SqlUtils.executeInsert(db, aReceipt.buildInsertSql(true), insertParams, maxQuery));

 	 			BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Zapis zupełnie nowego rachunku <posId: " + aReceipt.getPosId() + ", receiptId: " + aReceipt.getReceiptId() + ">.");
			}
			else if (aReceipt.getReceiptId() <= 0 && aReceipt.getExternalId() > 0) {
				// Rachunek nie utrwalony, wygenerowany z backoffice
				ArrayList<NamedValue> insertParams = aReceipt.buildInsertParams();
				insertParams.add(ParamFactory.intParam("ReceiptId", aReceipt.getExternalId()));

				// When the insert returns -1, the ExternalId becomes the receipt id.
				int id = SqlUtils.executeInsert(db, aReceipt.buildInsertSql(true), insertParams, null);

				aReceipt.setReceiptId(id == -1 ? aReceipt.getExternalId() : id);

 				BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Zapis importowanego rachunku <posId: " + aReceipt.getPosId()
						+ ", receiptId: " + aReceipt.getReceiptId() + ", externalId: " + aReceipt.getExternalId() + ">.");
			}
			else {
				// Rachunek istniejący ze znanym receiptId
				SqlUtils.executeInsert(db, aReceipt.buildUpdateSql(true), aReceipt.buildUpdateParams(), null);

				BaseApplication.getLogger().log(Level.INFO, "[LocalDatabase.saveBillerReceipt()] Aktualizacja istniejącego rachunku <posId: " + aReceipt.getPosId()
						+ ", receiptId: " + aReceipt.getReceiptId() + ", externalId: " + aReceipt.getExternalId() + ">.");
				isNew = false;
			}

			// Zapisz rekordy
			this.saveReceiptItems(aReceipt, isNew);
			// This description writer also deletes the fifth description type on update, unlike
			// the one used by saveReceipt.
			this.saveReceiptDescriptions(aReceipt, isNew, useWorkstationOrder);
			this.saveReceiptPaymentData(aReceipt, isNew);
			this.saveReceiptVats(aReceipt);

			// Zatwierdź zmiany
			if (useTransaction)
				db.setTransactionSuccessful();

			// Wczytaj datę utworzenia i modyfikacji
			ResultCursor Cursor = null;
			try {
				ArrayList<NamedValue> params = new ArrayList<>();
				params.add(ParamFactory.intParam("ReceiptId", aReceipt.getReceiptId()));
                params.add(ParamFactory.intParam("PosId", aReceipt.getPosId()));
				HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
				elemType.put("Creation", UdrStruct.UdrType.DATE);
				elemType.put("LastUpdate", UdrStruct.UdrType.DATE);

				Cursor = SqlUtils.query(db, "SELECT Creation, LastUpdate FROM Receipt WHERE ReceiptId = :ReceiptId AND PosId=:PosId", params, elemType);

				if (Cursor.next()) {
					CalendarDate d = DateUtils.fromJavaDate(Cursor.row().getDate("Creation"));
					CalendarDate m = DateUtils.fromJavaDate(Cursor.row().getDate("LastUpdate"));
					aReceipt.setCreationDate(d);
					aReceipt.setLastUpdate(m);
				}
			} finally {
				if (Cursor != null)
					Cursor.close();
			}
		} catch (Exception e) {
			// Ustaw poprzednie ID
			aReceipt.setReceiptId(oldReceiptId);
			throw new DataException("Nie powiódł się zapis rachunku do bazy.", e);
		} finally {
			// Zapewnij zakończenie transakcji
			if (useTransaction)
				endDbTransaction();
		}

		// Skasuj informację o modyfikacji
		aReceipt.setModified(false);

		// Non-fiscal receipts have their NotifiedOrder and KitchenOrder config rows, named
		// "receiptId;posId", deleted after the save.
		if(!aReceipt.isFiscal()){
			String key = aReceipt.getReceiptId() + ";" + aReceipt.getPosId();
			setConfigValueOnly("NotifiedOrder", key);
			setConfigValueOnly("KitchenOrder", key);
		}

		// Zwróć ID nadane rachunkowi
		return aReceipt.getReceiptId();
	}

	/**
	 * Usuwa parametr konfiguracyjny
	 */
	public void setConfigValueOnly(String parGroup, String parName) throws DataException{
		try{
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.stringParam("ParGroup", parGroup));
			params.add(ParamFactory.stringParam("ParName", parName));
	        // Deletes every Config row with this group and name; nothing is written.
	        SqlUtils.executeInsert(db, "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName", params, null);
		}
		catch(DbException e){
			throw new DataException(e.getMessage(), e);
		}
	}

	/**
	 * Utrwala parametr konfiguracyjny
	 *
	 * @param group -
	 *            grupa parametrów
	 * @param name -
	 *            nazwa parametru
	 * @param value -
	 *            wartość parametru
	 * @throws DataException
	 */
	public void setConfigValue(String group, String name, String value)
			throws DataException {
		try {
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.stringParam("ParGroup", group));
            params.add(ParamFactory.stringParam("ParName", name));
            params.add(ParamFactory.stringParam("ParValue", value));

            String sql;
            // Insert or update is chosen by reading the current value, so a stored row whose value
            // is null is treated as missing and an insert is attempted.
            if(getConfigValue(group, name) == null)
            	sql = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES (:ParGroup, :ParName, 0, :ParValue, GETDATE())";
            else
            	sql = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=GETDATE() WHERE ParamGroup=:ParGroup AND ParamName=:ParName";

            SqlUtils.executeInsert(db, sql, params, null);
		} catch (Exception e) {
			throw new DataException(e.getMessage(), e);
		}
	}

	/**
	 * Kasuje komentarz rachunku
	 *
	 * @param receiptId
	 * @param posId
	 * @param descType
	 * @throws DataException
	 */
	public void deleteReceiptDescription(int receiptId, int posId, int descType) throws DataException{
		try{
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("dReceiptId", receiptId));
			params.add(ParamFactory.intParam("dPosId", posId));
			params.add(ParamFactory.intParam("dDescType", descType));

			// Removes every ordinal of the given description type for the receipt.
			SqlUtils.executeInsert(db, "DELETE FROM ReceiptDescription WHERE ReceiptId = :dReceiptId AND PosId = :dPosId AND DescType =:dDescType  ", params, "");
		}
		catch(DbException e){
			throw new DataException(e.getMessage(), e);
		}
	}

	/**
	 * Zapisuje numerator dla wskazanego typu dokumentu
	 *
	 * @param aDocumentType
	 * @param docNr
	 * @throws DataException
	 */
	public void saveDocCounter(DataRepository.DocumentType aDocumentType, int docNr)
			throws DataException {
		try {
			CalendarDate r = DateUtils.now();
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("Year", r.getYear()));
			params.add(ParamFactory.intParam("Month", r.getMonth()));
			params.add(ParamFactory.intParam("DocType", aDocumentType.getCode()));
			params.add(ParamFactory.intParam("Counter", docNr));

			// Inserts the first counter of the current month and type, then updates it on later
			// calls; the lookup and the write each read the current date.
			String sql = loadPosDocCounter(aDocumentType) == null
					? "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)"
					: "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";

			SqlUtils.executeInsert(db, sql, params, null);
		}
		catch(Exception e) {
			throw new DataException(e.getMessage(), e);
		}
	}

	public void closeDatabase(){
		// Skips the close when the handle is already closed, so calling it twice does nothing
		// more.
		if(db.isOpen())
			db.close();
	}

	public void saveOperator(Operator operator, boolean usingMAX) throws DataException{
    	try{
    		// Same id rule as the other savers: update for a known id without usingMAX, otherwise
    		// an insert that keeps the given id only with usingMAX.
    		if(!usingMAX && operator.getOperatorId() > 0) {
    			SqlUtils.executeInsert(db, operator.updateSql(), operator.toParams(), null);
    		}
    		else {
    			boolean withId = usingMAX && operator.getOperatorId() > 0;
    			int id = SqlUtils.executeInsert(db, operator.insertSql(withId), operator.toParams(), "");
    			operator.setOperatorId(withId ? operator.getOperatorId() : id);
    		}
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
	}

	public boolean existsInTable(DataRepository.EntityType entity, int Id) throws DataException{
		ResultCursor cursor = null;
		try{
			ArrayList<NamedValue> params = new ArrayList<>();
			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
			elemType.put("IdCount", UdrStruct.UdrType.INTEGER);

			// Table and id column come from the entity enum, and the id is formatted into the SQL
			// text; any non-zero count means the id exists.
			String sql = String.format("SELECT COUNT(%s) AS IdCount FROM %s WHERE %s = %s",
											entity.getIdColumnName(),
					                  		entity.toString(),
					                  		entity.getIdColumnName(),
					                  		String.valueOf(Id));

			cursor = SqlUtils.query(db, sql, params, elemType);
			if(cursor.next()){
				int id = cursor.row().getInteger("IdCount");
				return id != 0;
			}
		}
		catch(Exception e){
			throw new DataException(e.getMessage(), e);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}

		// Reached only if the COUNT query returned no row.
		return false;
	}

	/**
	 * Zapisuje profil operatora wraz z uprawnieniami
	 *
	 * @param aProfile - profil operatora
	 * @throws DataException
	 */
	public void saveProfile(OperatorProfile aProfile, boolean usingMax) throws DataException {
		try {
			// Unlike the other savers, the insert branch always takes the id returned by
			// executeInsert, even with usingMax and a positive id.
			if (!usingMax && aProfile.getProfileId() > 0) {
				SqlUtils.executeInsert(db, aProfile.buildUpdateSql(), aProfile.toParams(), null);
			} else {
				aProfile.setProfileId(SqlUtils.executeInsert(db, aProfile.buildInsertSql(), aProfile.toParams(), ""));
			}
			// Authorities are rewritten for every save, new or updated, using the id set above.
			saveOperatorProfileAuthorities(aProfile);
		}
		catch(Exception e){
			throw new DataException(e.getMessage(), e);
		}
	}

	public UdrIdentifier findReceiptKey(int docId, int posId, DataRepository.DocumentType docType, boolean includeActive, boolean includeInactive) throws DataException{
		ResultCursor cursor = null;
		try{
			ArrayList<NamedValue> params = new ArrayList<>();
			params.add(ParamFactory.intParam("ReceiptId", docId));
			params.add(ParamFactory.intParam("PosId", posId));
			params.add(ParamFactory.intParam("Type", docType.getCode()));

            // The active-state values from ReceiptFilter are written directly into an IN list in
            // the SQL text.
            String values = (String) ReceiptFilter.byActiveIn(includeActive, includeInactive).getValue();

			HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
			elemType.put("ReceiptId", UdrStruct.UdrType.INTEGER);
			elemType.put("PosId", UdrStruct.UdrType.INTEGER);

			String sql = String.format("SELECT ReceiptId, PosId FROM Receipt WHERE ReceiptId = :ReceiptId AND PosId = :PosId AND Type = :Type %s", " AND IsActive IN(" + values + ")");
			cursor = SqlUtils.query(db, sql, params, elemType);
            if(cursor.next()){
                UdrStruct row = cursor.row();
                // A found receipt returns an id array of register id, receipt id and 0; a missing
                // one returns -1, -1, -1, so the result is never null.
                int[] array = new int[]{row.getInteger("PosId"), row.getInteger("ReceiptId"), 0};
                return VelmeVanFactoryProvider.getInstance().createIntArrayId(array);
            }
            else{
                int[] array = new int[]{-1, -1, -1};
                return VelmeVanFactoryProvider.getInstance().createIntArrayId(array);
            }
		}
		catch(Exception e){
			throw new DataException(e.getMessage(), e);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
     * Odczytuje listę kodów kreskowych produktu
     *
     * @param include określa czy uwzględniać kod domyślny
     * @return lista kodów kreskowych produktu
     * @throws DataException
     */
    public ProductBarcodeList loadBarcodes(int productId, boolean include)throws DataException{
    	ResultCursor cursor = null;
        try {
            // Wczytaj wszystkie powiązane kody kreskowe
        	ArrayList<NamedValue> params = ParamFactory.intParamList("ProductId", productId);
        	StringBuilder where = new StringBuilder();
        	// Without include, the default barcode is left out; rows are ordered by Code.
        	if(!include)
        		where.append(" AND IsDefault <> 1");

        	String select = String.format("SELECT * FROM Barcode WHERE ProductId=:ProductId%s ORDER BY Code ASC", where);
            cursor = SqlUtils.query(db, select, params, ProductBarcode.fieldTypes());

            return new ProductBarcodeList(cursor);
        }
        catch (Exception e) {
        	throw new DataException(e.getMessage(), e);
        }
    	finally {
    		if(cursor != null)
    			cursor.close();
    	}
    }

    /**
 	 * Wczytaj rachunek
 	 *
 	 * @param receiptId
 	 * @param posId
 	 * @return Receipt
 	 * @throws DataException
 	 */
 	public Receipt loadReceiptDetails(int receiptId, int posId) throws DataException{
 		// Same loading sequence as loadReceipt, using the Records variants of the item, payment,
 		// currency and index readers.
 		ResultCursor cursor = null;
	    Receipt receipt;
 		try {
 			ArrayList<NamedValue> params = new ArrayList<>();
 	        params.add(ParamFactory.intParam("ReceiptId", receiptId));
 	        params.add(ParamFactory.intParam("PosId", posId));
 	        cursor = SqlUtils.query(db, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Receipt.PosId=:PosId AND Pos.PosId=:PosId", params, Receipt.getReceiptFieldTypes());

 			if (cursor.next()) {
 				UdrStruct row = cursor.row();
				receipt = new Receipt(row);
 				List<ReceiptItem> items = loadReceiptItemRecordsList(receipt);
                for(ReceiptItem item : items)
                	receipt.addItem(item);

 				receipt.setPaymentsAndTotals(loadReceiptPaymentRecords(receipt), loadReceiptCurrencyRecords(receipt));

 				receipt.setLoyaltyInfo(loadPaymentPlan(receipt));

 				receipt.loadDescriptions(loadReceiptDescriptions(receipt));

				// Index rows are linked after the items are added, then sets are merged and the
				// parent frozen link is attached.
				receipt.linkReceiptItems(loadReceiptIndexRecords(receipt));

                receipt.mergeGastroSets(false);

                receipt.setParentFrozenDoc(findReceiptLink(receiptId, posId));

 				// Skasuj informację o modyfikacji
 				receipt.setModified(false);
 			} else {
				throw new DataException("Brak rachunku o ReceiptId = " + receiptId + ",PosId = " + posId);
			}
 		} catch (Exception e) {
 			e.printStackTrace();
 			throw new DataException("Błąd odczytu rachunku o ReceiptId=" + receiptId + ",PosId = " + posId, e);
 		} finally {
 			if (cursor != null)
 				cursor.close();
 		}
 		return receipt;
 	}

	/**
     * Pobiera listę rachunków
     *
     * @param aFilters filtry
     * @return lista rachunków
     * @throws DataException
     */
    public synchronized ReceiptList queryReceipts(ReceiptFilter... aFilters) throws DataException {
        // Synchronized; the query is built from the filters, and the document type found in them
        // decides whether a customer name column is added.
        DataRepository.DocumentType docType = DataRepository.DocumentType.dtUnknown;
        String paymentCompletedColumn = "1 AS PaymentCompleted, ";
        String paymentPlanTable = "";
        ResultCursor cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            // Set when an invoice filter is present, which adds the InvoiceId column that the
            // filter's WHERE clause refers to.
            boolean hasInvoice = false;

            // Ustal warunki WHERE
            StringBuilder where = new StringBuilder();
            for (ReceiptFilter ff : aFilters) {
                // Filters that bind one value put it in param, which is added after the switch;
                // filters with two values, or whose value is written into the SQL text, add or
                // inline their values inside the case.
                NamedValue param = null;
                switch (ff.getField()) {
                    case OPERATOR_ID:
                        where.append(" AND Receipt.OperatorId=:OperatorId");
                        param = ParamFactory.integerParam("OperatorId", (Integer)ff.getValue());
                        break;
                    case DOC_TYPE: {
                        where.append(" AND Receipt.Type=:Type");
                        // The document type also chooses the customer column below.
                        int typex = (Integer)ff.getValue();
                        params.add(ParamFactory.intParam("Type", typex));
                        docType = DataRepository.DocumentType.fromCode(typex);
                        break;
                    }
                    case DOC_TYPES: {
                        // Types are written into an IN list as text; with several types, the first
                        // one decides the columns, and an empty array keeps dtUnknown.
                        int[] docTypes = (int[])ff.getValue();
                        String typesTxt = TextUtils.joinInts(",", docTypes);
                        where.append(" AND Receipt.Type IN(");
                        where.append(typesTxt);
                        where.append(")");
                        // Typ pierwszego dokumentu decyduje o zestawie kolumn
                        if (docTypes.length > 0)
                            docType = DataRepository.DocumentType.fromCode(docTypes[0]);
                        break;
                    }
                    case IS_ACTIVE:
                        where.append(" AND Receipt.IsActive=:IsActive");
                        param = ParamFactory.integerParam("IsActive", (Integer)ff.getValue());
                        break;
                    case IS_ACTIVE_IN:
                        where.append(" AND IsActive IN(");
                        where.append((String)ff.getValue());
                        where.append(")");
                        break;
                    case PRINTER_STATUS:
                        where.append(" AND Receipt.PrinterStatus=:PrinterStatus");
                        param = ParamFactory.intParam("PrinterStatus", ((Receipt.PrinterStatus) ff.getValue()).getCode());
                        break;
                    case CUSTOMER_ID:
                        where.append(" AND Receipt.CustomerId=:CustomerId");
                        param = ParamFactory.integerParam("CustomerId", (Integer)ff.getValue());
                        break;
                    case DATE_PERIOD: {
                        // START_DAY, TODAY and DAYS_BACK filter from the start of the start date's
                        // day; BEGIN_AND_END runs from the start of the base date's day through
                        // the end of the end date's day.
                        DateRange r = (DateRange)ff.getValue();
                        switch (r.getType()) {
                        case START_DAY:
                        case TODAY:
                        case DAYS_BACK:
                            where.append(" AND Receipt.OperationDate>=:FromDate");
                            param = ParamFactory.dateTimeParam("FromDate", DateUtils.startOfDay(r.getStartDate()));
                            break;
                        case BEGIN_AND_END:
                            where.append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
                            CalendarDate d1 = DateUtils.startOfDay(r.getBaseDate());
                            CalendarDate d2 = DateUtils.endOfDay(r.getEndDate());
                            params.add(ParamFactory.dateTimeParam("FromDate", d1));
                            param = ParamFactory.dateTimeParam("ToDate", d2);
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    case PAYMENT_FORMS_ARRAY: {
                        // The selected payment forms are turned into value strings against the
                        // cached payment form list, joined, and spaces are replaced with commas to
                        // form the IN list; a receipt matches when the sum of its payments in
                        // those forms is non-zero.
                        String[] idTypesTxt = (String[]) toValueStrings((ArrayList) ff.getValue(), loadPaymentForms(true, true, true)).toArray(new String[0]);
                        String ids = TextUtils.joinStrings(idTypesTxt);
                        where.append(String.format(
                                " AND (SELECT SUM(ReceiptPayment.Value) FROM ReceiptPayment WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId AND Receipt.PosId=ReceiptPayment.PosId AND PaymentFormId IN(%s)) <> 0",
                                ids.replace(' ', ',')));
                        break;
                    }
                    // Adds PaymentPlan to the FROM list and replaces the constant PaymentCompleted
                    // column with the plan's Completed value.
                    case PAYMENT_COMPLETED_IN:
                        where.append(" AND Receipt.ReceiptId = PaymentPlan.ReceiptId");
                        where.append(" AND PaymentPlan.Completed IN(:CompletedIn)");
                        param = ParamFactory.stringParam("CompletedIn", (String)ff.getValue());
                        paymentPlanTable = ", PaymentPlan";
                        paymentCompletedColumn = "PaymentPlan.Completed AS PaymentCompleted, ";
                        break;
                    case HAS_INVOICE:
                        // A value of 1 keeps receipts with an invoice link, any other value keeps
                        // those without.
                        if(((Integer) ff.getValue()).intValue() == 1)
                            where.append(" AND InvoiceId is not null");
                        else
                            where.append(" AND InvoiceId is null");
                        hasInvoice = true;
                        break;
                    case ONLY_STORNO:
                        where.append(" AND (SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 1) <> 0");
                        break;
                    default:
                        break;
                }
                if (param != null)
                    params.add(param);
            }

            // Column types for every selected column, including the optional ones;
            // PaymentCompleted is 1 unless the payment-plan filter is present.
            HashMap<String, UdrStruct.UdrType> returnTypes = new HashMap<>();
            returnTypes.put("PosId", UdrStruct.UdrType.INTEGER);
            returnTypes.put("ReceiptId", UdrStruct.UdrType.INTEGER);
            returnTypes.put("PrinterNumber", UdrStruct.UdrType.INTEGER);
            returnTypes.put("OperatorId", UdrStruct.UdrType.INTEGER);
            returnTypes.put("IsActive", UdrStruct.UdrType.INTEGER);
            returnTypes.put("DocNr", UdrStruct.UdrType.STRING);
            returnTypes.put("OperationDate", UdrStruct.UdrType.DATE);
            returnTypes.put("TotalBrutto", UdrStruct.UdrType.BIGDECIMAL);
            returnTypes.put("TotalToPay", UdrStruct.UdrType.BIGDECIMAL);
            returnTypes.put("PrinterStatus", UdrStruct.UdrType.INTEGER);
            returnTypes.put("ExternalId", UdrStruct.UdrType.STRING);
            returnTypes.put("FirstName", UdrStruct.UdrType.STRING);
            returnTypes.put("FamilyName", UdrStruct.UdrType.STRING);
            returnTypes.put("PosCount", UdrStruct.UdrType.INTEGER);
            returnTypes.put("CustomerName", UdrStruct.UdrType.STRING);
            returnTypes.put("PaymentCompleted", UdrStruct.UdrType.INTEGER);
            returnTypes.put("GastroTableNo", UdrStruct.UdrType.STRING);
            returnTypes.put("GastroOrderPosNo", UdrStruct.UdrType.STRING);
            returnTypes.put("GastroOrderNo", UdrStruct.UdrType.STRING);
            returnTypes.put("GastroKosStatus", UdrStruct.UdrType.STRING);
            returnTypes.put("ApplicationType", UdrStruct.UdrType.STRING);
            returnTypes.put("TransactionUUID", UdrStruct.UdrType.STRING);
            returnTypes.put("Description", UdrStruct.UdrType.STRING);
            returnTypes.put("DiningOption", UdrStruct.UdrType.STRING);
            returnTypes.put("PeopleAtTable", UdrStruct.UdrType.STRING);

            // Nazwa klienta tylko dla dokumentów sprzedaży
            String customerColumn;
            // Customer names are selected only for receipts, frozen receipts, invoices, invoice
            // corrections and invoices from receipts; other types, including dtUnknown, get no
            // CustomerName column.
            switch (docType) {
                case dtReceipt:
                case dtFrozenReceipt:
                case dtInvoice:
                case dtInvoiceCorrection:
                case dtInvoiceFromReceipt:
                    customerColumn = "(SELECT Customer.Name FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
                    break;
                default:
                    customerColumn = "";
                    break;
            }

            // Utwórz zapytanie SQL
            String sql = String.format("SELECT Receipt.PosId, Receipt.ReceiptId, Receipt.OperatorId, Receipt.IsActive, Receipt.PrinterNumber, DocNr, OperationDate, TotalBrutto, PrinterStatus, Receipt.ExternalId, Operator.FirstName, Operator.FamilyName,  Receipt.TotalToPay, %s%s%s(SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 0 AND ReceiptItem.ProductType <> 6) AS PosCount, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 19) AS GastroTableNo, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 39) AS GastroOrderPosNo, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 40) AS GastroOrderNo, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 42) AS GastroKosStatus, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 35) AS ApplicationType, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 46) AS TransactionUUID, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 214) AS DiningOption, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 215) AS PeopleAtTable, (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 10) AS Description FROM Receipt, Operator %s WHERE Operator.OperatorId=Receipt.OperatorId %s ORDER BY Receipt.Creation",
                    customerColumn, paymentCompletedColumn,
                    hasInvoice
                    ? "(SELECT ReceiptToReceipt.ReceiptId FROM ReceiptToReceipt WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId And ReceiptToReceipt.Type="
                    + DataRepository.ReceiptRelationType.rtr01_invoiceToReceipt.getCode() + ") AS InvoiceId, " : "",
                    paymentPlanTable, where.toString());

            // Utwórz iterator
            cursor = SqlUtils.query(db, sql, params, returnTypes);

            // PosCount counts non-storno items whose ProductType is not 6, and the description
            // columns come from fixed DescType codes; ReceiptList is built before the finally
            // block closes the cursor.
            return new ReceiptList(cursor);
        } catch (Exception e) {
            throw new DataException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

	 /**
	     * Zwraca listę identyfikatorów rachunków spełniających zadane kryteria
	     * @param aFilters Kryteria wyboru rachunków
	     * @return lista identyfikatorów rachunków
	     * @throws DataException
	     */
    public ArrayList<UdrIdentifier> findReceiptIds(ReportFilter... aFilters) throws DataException{

        ResultCursor cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            // Conditions are collected as separate strings and joined with AND below; with no
            // filters, every receipt is returned.
            List<String> filters = new ArrayList<>(aFilters.length);
            for (ReportFilter f : aFilters) {
                NamedValue v = null;
                switch (f.getType()){
                    case COMMON_ID_RANGE: {
                        // Both id bounds are inclusive; the lower bound is added inside the case
                        // and the upper one after the switch.
                        filters.add("ReceiptId>=:FromId AND ReceiptId<=:ToId");
                        Pair p = (Pair) f.getValue();
                        params.add(ParamFactory.integerParam("FromId", (Integer) p.first));
                        v = ParamFactory.integerParam("ToId", (Integer) p.second);
                        break;
                    }
                    case DOCUMENT_TYPE:
                        filters.add("Type IN (:typeValue)");
                        v = ParamFactory.stringParam("typeValue", (String)f.getValue());
                        break;
                    case DOCUMENT_EXT_TYPE:
                        filters.add("ExtType IN (:extTypeValue)");
                        v = ParamFactory.stringParam("extTypeValue", (String)f.getValue());
                        break;
                    case COMMON_ISACTIVE_IN:
                        filters.add("IsActive IN (:isActiveValue)");
                        v = ParamFactory.stringParam("isActiveValue", (String)f.getValue());
                        break;
                    case COMMON_DATE_LASTUPDATE_PERIOD: {
                        DateRange range = (DateRange)f.getValue();
                        switch (range.getType()) {
                        case START_DAY:
                            // Only START_DAY with a start date adds a condition, and it keeps
                            // receipts updated strictly after that time; other range types add
                            // nothing.
                            if(range.getStartDate() != null){
                                filters.add("LastUpdate > :LastUpdate");
                                v = ParamFactory.dateTimeParam("LastUpdate", range.getStartDate());
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    case RECEIPT_PRINTOUT_NO_RANGE: {
                        // Printout number bounds are inclusive, bound the same way as the id
                        // range.
                        filters.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");
                        Pair pp = (Pair) f.getValue();
                        params.add(ParamFactory.integerParam("FromPrintoutNo", (Integer) pp.first));
                        v = ParamFactory.integerParam("ToPrintoutNo", (Integer) pp.second);
                        break;
                    }
                    case DOCUMENT_PRINTERSTATUS_IN:
                        filters.add("PrinterStatus IN (:printerStatusTypes)");
                        v = ParamFactory.stringParam("printerStatusTypes", (String)f.getValue());
                        break;
                    case COMMON_OPERATOR_ID:
                        filters.add("OperatorId = :OperatorId");
                        v = ParamFactory.intParam("OperatorId", (Integer)f.getValue());
                        break;
                    default:
                        break;
                }
                if (v != null)
                    params.add(v);
            }

            HashMap<String, UdrStruct.UdrType> returnTypes = new HashMap<>();
            returnTypes.put("ReceiptId", UdrStruct.UdrType.INTEGER);
            returnTypes.put("PosId", UdrStruct.UdrType.INTEGER);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filters.size(); i++) {
                if (i > 0)
                    sb.append(" AND ");
                sb.append(filters.get(i));
            }

            // Utwórz zapytanie SQL
            String sql = "SELECT ReceiptId, PosId FROM Receipt" + (!filters.isEmpty() ? " WHERE " + sb.toString() : "");

            // Utwórz iterator
            cursor = SqlUtils.query(db, sql, params, returnTypes);

            ArrayList<UdrIdentifier> list = new ArrayList<>();
            while (cursor.next()) {
                int receiptId = cursor.row().getInteger("ReceiptId");
                int posId = cursor.row().getInteger("PosId");
                // Each identifier holds register id, receipt id and 0, the same layout as
                // findReceiptKey.
                int[] array = new int[]{posId, receiptId, 0};
                UdrIdentifier id = VelmeVanFactoryProvider.getInstance().createIntArrayId(array);
                list.add(id);
            }
            return list;
        } catch (Exception e) {
            throw new DataException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void saveProductGroup(ProductGroup group, boolean usingMAX) throws DataException{
    	try{
    		// Same id rule as the other savers, keyed on GroupId.
    		if(!usingMAX && group.getGroupId() > 0) {
    			SqlUtils.executeInsert(db, group.buildUpdateSql(), group.toParams(), null);
    		}
    		else {
    			boolean withId = usingMAX && group.getGroupId() > 0;
    			int id = SqlUtils.executeInsert(db, group.buildInsertSql(withId), group.toParams(), "");
    			group.setGroupId(withId ? group.getGroupId() : id);
    		}
    		// The group cache is dropped so the next loadProductGroups re-reads groups and tree.
    		productGroupCache = null;
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }

    /**
     * Zwraca liczbę dokumentów o podanym typie
     *
     * @param lastUpdate - jeśli podana, tylko dokumenty zmienione później
     * @param onlyActive - tylko dokumenty aktywne
     * @param aDocumentType - typ dokumentu
     */
    public int countReceipts(CalendarDate lastUpdate, boolean onlyActive, DataRepository.DocumentType aDocumentType) throws DataException {
    	ResultCursor cursor = null;
    	try {
    		ArrayList<NamedValue> params = new ArrayList<>();
    		// The type code is written into the SQL text; an optional LastUpdate bound keeps only
    		// receipts changed strictly after it, and onlyActive keeps IsActive equal to 1.
    		StringBuilder where = new StringBuilder(" WHERE");
    		where.append(" Type=");
    		where.append(aDocumentType.getCode());
    		if (lastUpdate != null) {
    			params.add(ParamFactory.dateTimeParam("LastUpdate", lastUpdate));
    			where.append(" AND LastUpdate>:LastUpdate");
    		}
    		if (onlyActive)
    			where.append(" AND IsActive=1 ");

    		HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
    		elemType.put("ReceiptCount", UdrStruct.UdrType.INTEGER);
    		String sql = "SELECT COUNT(*) AS ReceiptCount FROM Receipt" + where.toString();
    		cursor = SqlUtils.query(db, sql, params, elemType);
    		// With no row, the count is 0.
    		return cursor.next() ? cursor.row().getInteger("ReceiptCount") : 0;
    	} catch (Exception e) {
    		throw new DataException(e.getMessage(), e);
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    }

    /**
     * Zwraca rozmiar pliku bazy danych w bajtach
     */
    @Override
    public long getTimestamp() {
        // Returns the size in bytes of the database file at the handle's path; File.length gives 0
        // when the file does not exist.
        return new File(db.getPath()).length();
    }

    /**
     * Zwraca liczbę rachunków spełniających kryteria
     */
    @Override
    public int countRecords(ReportFilter[] aFilters) throws DataException {
        HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
        elemType.put("RecordCount", UdrStruct.UdrType.INTEGER);
        // Counts Receipt rows matching the filters; a missing row yields 0.
        UdrStruct row = queryFiltered("SELECT COUNT(*) AS RecordCount FROM Receipt WHERE 1=1", elemType, aFilters);
        return row == null ? 0 : row.getInteger("RecordCount");
    }

    /**
     * Zwraca liczbę towarów spełniających kryteria
     */
    @Override
    public int deleteRecords(ReportFilter... aFilters) throws DataException {
        HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
        elemType.put("RecordCount", UdrStruct.UdrType.INTEGER);
        // Runs only a COUNT over Product with the filters appended and returns it, 0 when no row
        // comes back.
        UdrStruct row = queryFiltered("SELECT COUNT(*) AS RecordCount FROM Product WHERE 1=1", elemType, aFilters);
        return row == null ? 0 : row.getInteger("RecordCount");
    }

    /**
     * Zwraca najmniejszy i największy numer wydruku rachunków spełniających kryteria
     */
    @Override
    public Pair<Integer, Integer> rangeOf(ReportFilter... aFilters) throws DataException {
        HashMap<String, UdrStruct.UdrType> elemType = new HashMap<>();
        elemType.put("FirstNo", UdrStruct.UdrType.INTEGER);
        elemType.put("LastNo", UdrStruct.UdrType.INTEGER);
        // Returns the lowest and highest PrintoutNumber of matching receipts, or 0 and 0 when no
        // row comes back.
        UdrStruct row = queryFiltered("SELECT MIN(PrintoutNumber) AS FirstNo, MAX(PrintoutNumber) AS LastNo FROM Receipt WHERE 1=1", elemType, aFilters);
        return row == null ? new Pair<>(0, 0) : new Pair<>(row.getInteger("FirstNo"), row.getInteger("LastNo"));
    }

    // Odczyt pierwszego wiersza zapytania z dopisanymi warunkami filtrów
    private UdrStruct queryFiltered(String sql, HashMap<String, UdrStruct.UdrType> elemType, ReportFilter... aFilters) throws DataException {
        ResultCursor cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            // The base SQL ends in WHERE 1=1, so each filter fragment is appended as is; with no
            // filters every row matches. Filters whose parameters are null contribute only SQL.
            StringBuilder where = new StringBuilder();
            for (ReportFilter ff : aFilters) {
                where.append(ff.filterSql());
                if (ff.parameters() != null)
                    params.addAll(Arrays.asList(ff.parameters()));
            }
            cursor = SqlUtils.query(db, sql + where, params, elemType);
            // Only the first row is returned; callers query aggregates, which produce a single
            // row.
            return cursor.next() ? cursor.row() : null;
        } catch (Exception e) {
            throw new DataException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void saveProductGroupTree(SparseIntArray tree) throws DataException{
    	// The table is cleared and its id sequence reset outside the try, so a failure there
    	// propagates as deleteTable's DataException.
    	deleteTable(DataRepository.EntityType.ProductGroupTree);

    	ArrayList<NamedValue> params = new ArrayList<>();
    	try{
    		// Each entry maps a child group to its parent, so a child can have only one parent.
    		// Example: entries 5 to 1 and 6 to 1 insert rows (GroupId 1, ChildGroupId 5) and (1,
    		// 6).
    		for(int i = 0; i < tree.size(); i++) {
    			params.clear();
    			params.add(ParamFactory.intParam("ChildGroupId", tree.keyAt(i)));
    			params.add(ParamFactory.intParam("GroupId", tree.valueAt(i)));
    			SqlUtils.executeInsert(db, "INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (:GroupId, :ChildGroupId)", params, null);
    		}
    		// The cache is dropped only after every row is inserted; a failed insert leaves the
    		// old cache in place.
    		productGroupCache = null;
    	}
    	catch(Exception e){
    		throw new DataException(e.getMessage(), e);
    	}
    }
}
