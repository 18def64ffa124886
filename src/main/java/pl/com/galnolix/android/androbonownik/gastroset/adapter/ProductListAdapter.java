/*
 * Binds product rows from a database cursor to a list item layout. Each row shows the barcode, the
 * name or abbreviated name, and the price at one of four levels, and the row is struck through
 * when the product is inactive. Column positions are looked up once per cursor into columnIndexes,
 * first in the constructor and again in changeCursor, and bindView reads them for each row.
 * newView inflates the row and stores a ViewHolder under a view tag, so bindView avoids repeated
 * findViewById calls. queryProducts builds the cursor that the caller later hands to changeCursor.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import app.data.DataException;
import app.data.DataRepository;
import app.decimal.Decimal;
import app.decimal.Decimals;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.database.LocalDatabase;

/**
 * Adapter wyświetlajacy liste towarów.
 */
public class ProductListAdapter extends ResourceCursorAdapter implements Filterable {

  //region Kolumny
  private static class ViewHolder{
    /**
     * Any of these may be null if the row layout lacks the id. The price view is checked before
     * use in bindView, and setStrikeThrough tolerates a null view.
     */
    private TextView codeView;
    private TextView nameView;
    private TextView priceView;
  }

  /**
   * Each constant's index is a slot in columnIndexes, not a cursor column position. The cursor
   * position stored in that slot is found by column name.
   */
  private enum ProductColumn {
    ProductId(0),
    ExternalId(1),
    Barcode_DefaultBarcode(2),
    Name(3),
    Price(4),
    IsActive(5),
    IsHiddenOnPos(6),
    AbbrevName(7);

    private final int index;

    ProductColumn(int i) {
      index = i;
    }
  }
  //endregion

  //region Pola prywatne klasy

  private final int priceLevel;

  /**
   * When true, rows show the AbbrevName column in place of Name.
   */
  private final boolean showAbbrevName;

  /**
   * Holds Cursor.getColumnIndex results, so a slot is -1 when the cursor lacks that column. It is
   * rebuilt for every new cursor because two cursors may order their columns differently.
   */
  private final int[] columnIndexes;

  //endregion

  //region Konstruktory
  public ProductListAdapter(Context context, Cursor cursor, boolean autoRequery, int priceLevel, boolean showAbbrevName) {
    super(context, R.layout.rowlayout_productlist_item, cursor, autoRequery);

    this.priceLevel = priceLevel;
    this.showAbbrevName = showAbbrevName;

    columnIndexes = new int[ProductColumn.values().length];

    if (cursor != null) {
      bindColumnIndexes(cursor);
    }
  }

  /**
   * Uses the same fallback as the column name in bindColumnIndexes. Levels 2, 3 and 4 map to their
   * own field, and any other value, such as 0 or 5, maps to ifPrice1.
   */
  private DataRepository.ProductField priceLevelOf(final int priceLevel) {
    switch (priceLevel) {
    case 2:
      return DataRepository.ProductField.ifPrice2;
    case 3:
      return DataRepository.ProductField.ifPrice3;
    case 4:
      return DataRepository.ProductField.ifPrice4;
    default:
      return DataRepository.ProductField.ifPrice1;
    }
  }

  private void bindColumnIndexes(final Cursor cursor) {
    columnIndexes[ProductColumn.ProductId.index] =  cursor.getColumnIndex("ProductId");
    columnIndexes[ProductColumn.ExternalId.index] =  cursor.getColumnIndex("ExternalId");
    columnIndexes[ProductColumn.Barcode_DefaultBarcode.index] =  cursor.getColumnIndex("Barcode_DefaultBarcode");
    columnIndexes[ProductColumn.Name.index] =                cursor.getColumnIndex("Name");
    // The column name comes from the level, so level 3 reads "Price3"; levels outside 2 to 4 read "Price1".
    columnIndexes[ProductColumn.Price.index] =               cursor.getColumnIndex("Price" + (priceLevel >= 2 && priceLevel <= 4 ? priceLevel : 1));
    columnIndexes[ProductColumn.IsActive.index] =            cursor.getColumnIndex("IsActive");
    // The hidden flag is read from the column named HideOnPos.
    columnIndexes[ProductColumn.IsHiddenOnPos.index] =       cursor.getColumnIndex("HideOnPos");
    columnIndexes[ProductColumn.AbbrevName.index] =          cursor.getColumnIndex("AbbrevName");
  }

  /**
   * Sets or clears only the strike-through bit and keeps the other paint flags. Clearing matters
   * because list rows are recycled: a row view that showed an inactive product must lose the line
   * when it is rebound to an active one.
   */
  private void setStrikeThrough(final TextView tv, final boolean value) {
    if (tv == null) {
      return;
    }

    int flags = tv.getPaintFlags();

    if (value) {
      flags |= Paint.STRIKE_THRU_TEXT_FLAG;
    } else {
      flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
    }

    tv.setPaintFlags(flags);
  }

  //endregion



  /**
   * Zwraca kursor z towarami spełniającymi warunki zapytania.
   */

  public Cursor queryProducts(ProductSearchFragment.ProductQuery query) throws DataException {
    // The returned cursor is not attached to this adapter. The caller has to pass it to
    // changeCursor so the column slots are looked up for it; any DataException from the database
    // propagates to the caller.
    final LocalDatabase database = TAppAndroBiller.getInstance().getDatabase2();

    // Wyszukaj poziom cen
    final DataRepository.ProductField priceLevelField = priceLevelOf(priceLevel);

    return database.queryProductsCursor(
        new DataRepository.ProductField[] {
            DataRepository.ProductField.ifIsActive,
            DataRepository.ProductField.ifProductId,
            DataRepository.ProductField.ifExternalId,
            DataRepository.ProductField.ifDefaultBarcode,
            priceLevelField,
            DataRepository.ProductField.ifPriceModifyLevel,
            DataRepository.ProductField.ifName,
            DataRepository.ProductField.ifFavorite,
            DataRepository.ProductField.ifHideOnPos,
            DataRepository.ProductField.ifAbbrevName
        },
        query.itemType,
        false,
        false,
        query.buildConditions());
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The holder was stored under this tag key by newView, so every view passed here must have
    // been created by newView.
    final ViewHolder holder = (ViewHolder)view.getTag(R.id.TAG_PRODUCTLISTITEM_HOLDER);

    // Uzupełniamy informacje
    holder.codeView.setText(cursor.getString(columnIndexes[ProductColumn.Barcode_DefaultBarcode.index]));

    if (showAbbrevName) {
      holder.nameView.setText(cursor.getString(columnIndexes[ProductColumn.AbbrevName.index]));
    } else {
      holder.nameView.setText(cursor.getString(columnIndexes[ProductColumn.Name.index]));
    }

    // The price text comes from the current level's column. It is parsed into a Decimal and shown
    // with two decimals when the row has a price view.
    final Decimal price = Decimals.parse(cursor.getString(columnIndexes[ProductColumn.Price.index]));

    if (holder.priceView != null) {
      holder.priceView.setText(price.format("0.00"));
    }

    // Only the exact string "1" counts as active. For example, "0" or "true" strikes the code,
    // name and price through.
    boolean isActive = cursor.getString(columnIndexes[ProductColumn.IsActive.index]).equals("1");
    // Jesli nieaktywny - przekreś napisy
    setStrikeThrough(holder.codeView,!isActive);
    setStrikeThrough(holder.nameView,!isActive);
    setStrikeThrough(holder.priceView,!isActive);

  }

  @Override
  public void changeCursor(Cursor cursor) {
    // A null cursor keeps the previous column slots, since there is nothing to look up.
    super.changeCursor(cursor);
    if (cursor != null) {
      bindColumnIndexes(cursor);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Inflates the same layout given to the superclass constructor. The parent supplies layout
    // parameters only, because attachToRoot is false.
    final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.rowlayout_productlist_item, parent, false);

    final ViewHolder holder = new ViewHolder();

    holder.codeView = view.findViewById(R.id.row_pl_tvCode);
    holder.nameView = view.findViewById(R.id.row_pl_tvName);
    holder.priceView = view.findViewById(R.id.row_pl_tvPrice);

    // The holder goes under a keyed tag, which leaves the view's plain tag free.
    view.setTag(R.id.TAG_PRODUCTLISTITEM_HOLDER, holder);

    return view;
  }

}
