/*
 * Full-screen editor for the gastro set of a receipt item. openEditor puts the item and its
 * GastroSet into the shared GastroSetEditorState singleton before pushing a new instance of this
 * fragment. On view creation the set is loaded from the product catalog, reset and shown in a
 * list. A tap toggles an element's selection, and a long press on a selected element offers adding
 * or removing one unit. Every such change goes through updateTotals, which refreshes the rows, the
 * total label and the OK button. onOkClick applies the set, makes sure the item is on its receipt
 * and installs a toolbar action that reopens this editor.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.commonui.RecyclerItemClickListener;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.receipt.Receipt;
import pl.com.galnolix.android.data.receipt.ReceiptItem;
import pl.com.galnolix.android.data.receipt.gastro.GastroSet;
import pl.com.galnolix.android.data.receipt.gastro.GastroSetEntry;
import pl.com.galnolix.android.data.receipt.gastro.GastroSetProduct;
import pl.com.galnolix.common.math.Decimal;

public class GastroSetFragment extends BaseFragment {
    /**
     * Adapter over gastroSetModel. Both are assigned in onViewCreated, so updateTotals can only
     * run after that point.
     */
    private GastroSetAdapter gastroAdapter;
    /**
     * Same object as GastroSetEditorState.gastroSet at view creation, so edits made here change
     * the set held by the receipt item being edited.
     */
    private GastroSet gastroSetModel;

    private TextView totalView;
    private FloatingActionButton okButton;

    /**
     * Metoda uaktualniająca całkowitą sumę zamówienia i uaktualnia stan przycisku Ok
     */
    private void updateTotals() {
        // Redraws every row, since the position of the changed element is not passed in.
        gastroAdapter.notifyDataSetChanged();

        totalView.setText(gastroSetModel.getTotal().format("0.00 ") + TAppAndroBiller.getInstance().getCurrencySymbol());

        // OK is enabled only when the set reports itself complete and its total passes isPositive.
        // A complete set whose total is not positive keeps the button disabled.
        okButton.setEnabled(gastroSetModel.isComplete() && gastroSetModel.getTotal().isPositive());
        // The tint follows the enabled state, so a disabled button is drawn grey instead of in the
        // primary colour.
        okButton.setBackgroundTintList(ColorStateList.valueOf(okButton.isEnabled() ?
                getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.grey)));
    }

    /**
     * Funkcja ta dodaje ilości do produktu
     *
     * @param element Element zamówienia
     */
    private void addQuantity(GastroSetProduct element) {
        // Adds exactly one unit. The popup offering this is shown only for selected elements, as
        // checked in onItemLongClick.
        element.setQuantity(element.getQuantity().add(Decimal.ONE));
        updateTotals();
    }

    /**
     * Metoda otwierająca edytor zestawu gastro dla pozycji paragonu
     *
     * @param gastroSetItem Element kompozycji gastro
     * @param activity      Aktywność
     * @param view          Widok
     */
    private static void openEditor(ReceiptItem gastroSetItem, BaseActivity activity, View view) {
        // Only a single-unit receipt line can be edited. A line whose quantity was changed, for
        // example to 2, gets a message and the editor is not opened.
        if (gastroSetItem.getQuantity().compareTo(Decimal.ONE) != 0) {
            TAppAndroBiller.getAlertUi().showMessage(activity, R.string.fragment_receiptitems_cannoteditgastro_causequantitychanged);
            return;
        }

        // The item and set are handed over through this singleton, not through fragment arguments.
        // The new fragment is built with its no-argument constructor and reads them in
        // onViewCreated.
        GastroSetEditorState editorHolder = GastroSetEditorState.getInstance();

        editorHolder.receiptItem = gastroSetItem;

        if (gastroSetItem.getQuantity().compareTo(Decimal.ONE) != 0) {
            // Rozdziel zmodyfikowaną ilość do poszczególnych elementów gastro
            for (GastroSetProduct element : gastroSetItem.getGastroSet().getElements())
                element.setQuantity(element.getQuantity().multiply(gastroSetItem.getQuantity(), 4));
        }
        // Otwórz edytor składem Gastro
        editorHolder.gastroSet = gastroSetItem.getGastroSet();

        // Adds a fresh GastroSetFragment for content_frame to the back stack under its class name,
        // with fade animations.
        activity.getSupportFragmentManager().beginTransaction().
                b(R.id.content_frame, new GastroSetFragment(), GastroSetFragment.class.getName()).
                setCustomAnimations(R.anim.fadein, R.anim.fadeout).
                addToBackStack(GastroSetFragment.class.getName()).
                b();
    }

    /**
     * Metoda zatwierdzająca zmiany w kompozycji gastro
     * i wracająca do poprzedniego widoku
     */
    private void onOkClick(View view) {
        // Reads the item from the shared state, where openEditor stored it before this fragment
        // was created.
        ReceiptItem saleItem = GastroSetEditorState.getInstance().receiptItem;
        // The edited set is committed before the receipt is touched, so an item added below
        // already carries the confirmed composition.
        gastroSetModel.apply();
        Receipt receipt = saleItem.getReceipt();
        // Jeżeli pozycja nie jest już w dokumencie
        if (!receipt.getItems().contains(saleItem))
            receipt.addItem(saleItem);
        // Przejdź do edytora elementu sprzedaży
        if (saleItem.getProduct().getComponents() != null && saleItem.getProduct().getComponents().length != 0) {
            // Products that have components continue to the receipt item editor, and the toolbar
            // steps below still run.
            editReceiptItem(saleItem);
        }
        // The toolbar action captures saleItem, so tapping Edit later reopens this editor for the
        // same item, subject to openEditor's single-quantity check. Navigation is disabled while
        // the action is shown.
        if (s() != null && s() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) s();
            activity.showToolbarAction(saleItem.getProduct().getName(), R.string.edit_caps);
            activity.setNavigationEnabled(false);
            activity.setToolbarActionListener(view2 -> openEditor(saleItem, activity, view2));
        }
        // Finishes by calling onBackPressed on the result of s() once the item is saved and the
        // toolbar is set up.
        if (s() != null) s().onBackPressed();
    }

    /**
     * Metoda zmniejszająca ilość wybranego produktu
     *
     * @param element Element zamówienia
     */
    private void subQuantity(GastroSetProduct element) {
        // Removes one unit. updateTotals then decides from the new total and completeness whether
        // OK stays enabled.
        element.setQuantity(element.getQuantity().subtract(Decimal.ONE));
        updateTotals();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gastroset, container, false);

        // The views that updateTotals needs are looked up here, before onViewCreated wires the
        // list and calls updateTotals.
        totalView = view.findViewById(R.id.fragment_gastroset_sale_tvTotal);
        okButton = view.findViewById(R.id.fragment_gastroset_sale_btnOk);

        return view;
    }

    /**
     * Zainicjowanie obiektów aktywności, wczytanie danych do adaptera listy elementów
     * i przypisanie adaptera do listy przewijanej
     *
     * @param bundle – Bundle
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle bundle) {
        gastroSetModel = GastroSetEditorState.getInstance().gastroSet;
        try {
            // Catalog data is loaded into the set before the reset. A database error only shows an
            // alert, and the screen is still built from whatever the set already holds.
            gastroSetModel.load(TAppAndroBiller.getInstance().getProductCatalog());
        } catch (DataException ex) {
            TAppAndroBiller.getAlertUi().showException(s(), R.string.app_err_DatabaseError, ex);
        }
        // The reset runs after every load, so the list starts from the set's reset state. The i()
        // override calls it again.
        gastroSetModel.reset();

        gastroAdapter = new GastroSetAdapter(gastroSetModel);
        RecyclerView gastroSetItems = view.findViewById(R.id.listGastroElements);
        gastroSetItems.setLayoutManager(new LinearLayoutManager(q()));
        gastroSetItems.setItemAnimator(new DefaultItemAnimator());
        gastroSetItems.setAdapter(gastroAdapter);

        // Entries that getItem returns which are not GastroSetProduct are ignored by both the tap
        // handler and the long-press handler.
        gastroSetItems.addOnItemTouchListener(new RecyclerItemClickListener(q(), gastroSetItems, new RecyclerItemClickListener.OnItemClickListener() {
            /**
             * Metoda zaznaczająca wybrane pozycje z listy przewijanej
             *
             * @param view Widok
             * @param position Pozycja
             */
            @Override
            public void onItemClick(View view, int position) {
                GastroSetEntry element = gastroAdapter.getItem(position);
                if (element instanceof GastroSetProduct) {
                    GastroSetProduct gastroElement = (GastroSetProduct) element;
                    // Selection is a plain toggle. updateTotals then recomputes the total and may
                    // enable OK once the set is complete.
                    gastroElement.setSelected(!gastroElement.isSelected());
                    updateTotals();
                }
            }

            /**
             * Metoda wyświetlająca menu zmiany ilości zaznaczonego produktu
             *
             * @param view Widok
             * @param position Pozycja
             */
            @Override
            public void onItemLongClick(View view, int position) {
                GastroSetEntry element = gastroAdapter.getItem(position);
                if (element instanceof GastroSetProduct) {
                    final GastroSetProduct gastroElement = (GastroSetProduct) element;
                    // Quantity changes are offered only for selected elements, so a long press on
                    // an unselected element does nothing.
                    if (gastroElement.isSelected()) {
                        PopupMenu gastroSetPopupMenu = new PopupMenu(view.getContext(), view);
                        gastroSetPopupMenu.a(R.menu.popup_gastroset_product);
                        // Returning true marks the two quantity items as handled, and any other
                        // menu id gives false.
                        gastroSetPopupMenu.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()) {
                                case R.id.menu_gastroset_product_addQuantity:
                                    addQuantity(gastroElement);
                                    return true;
                                case R.id.menu_gastroset_product_subQuantity:
                                    subQuantity(gastroElement);
                                    return true;
                                default:
                                    return false;
                            }
                        });
                        gastroSetPopupMenu.c();
                    }
                }
            }
        }));
        // Totals are computed once after all wiring, so the label and OK button match the freshly
        // reset model before any touch.
        okButton.setOnClickListener(this::onOkClick);
        updateTotals();
    }

    @Override
    public void b(@Nullable Bundle savedInstanceState) {
        super.b(savedInstanceState);
        TAppAndroBiller.setCurrentActivity(s());
        if (s() != null) ((BaseActivity) s()).setToolbarTitle(getString(R.string.title_activity_gastroset));
    }

    @Override
    public void i() {
        // Resets the set shared through GastroSetEditorState before delegating to the superclass.
        gastroSetModel.reset();
        super.i();
    }

    @Override
    public void l() {
        if (s() != null && s() instanceof BaseActivity) ((BaseActivity) s()).hideToolbarAction();
        super.l();
    }
}
