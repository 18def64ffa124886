/*
 * Shows and edits the header of the currently open receipt: the operator name, the gross total
 * with currency, the gastro and kitchen comments, the dine-in or takeaway choice and the
 * people-at-table count. onCreateView inflates the layout and binds the two comment fields, then
 * onViewCreated fetches the receipt from the application singleton, fills the views and wires the
 * radio group and buttons. Choosing an order type or pressing table change opens a
 * TableNumberDialog; its result is awaited on a background thread, written into the receipt, and
 * view updates are posted back to the UI thread. onPause copies edited comments back into the same
 * receipt.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.logging.Level;

import app.gastro.set.Operator;
import order.type.OrderType;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.jsonutil.ViewUtils;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.ui.dialogs.TableNumberDialog;

public class ReceiptHeaderFragment extends Fragment {

    /**
     * Receipt shared by every handler here; assigned once in onViewCreated and read or written
     * directly afterwards.
     */
    private Receipt receipt;
    /**
     * Both comment fields are bound in onCreateView, so they already exist when onViewCreated
     * fills them.
     */
    private EditText gastroCommentEdit;
    private EditText kitchenCommentEdit;

    /**
     * Row for the people count; hidden unless the receipt holds a count above zero.
     */
    private LinearLayout peopleAtTableLayout;
    private TextView peopleAtTableView;

    /**
     * Only a parent of type ProductParentFragment is asked to refresh its receipt info; under any
     * other host nothing happens.
     */
    private void notifyHostTableChanged() {
        if (getParentFragment() instanceof ProductParentFragment) {
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
        }
    }

    /**
     * Wynik operacji wyboru stolika wrzuca w nowym wątku na
     * wątek UI i ustawia odpowiednio wartość nagłowka.
     *
     * @param dialog - okno dialogowe wyboru stolika.
     */
    private void applyTableNo(TableNumberDialog dialog, boolean isPeopleAtTableDialog) {
        // Blocks the background thread until the dialog yields a number. Negative results and the
        // table already set are both ignored, so picking table 5 again while at 5 changes nothing,
        // not even the people count.
        int tableNo = dialog.waitForResult();
        if (tableNo >= 0 && tableNo != receipt.getGastroTableNumber()) {
            receipt.setGastroTableNumber(tableNo);
            if (isPeopleAtTableDialog) {
                // The people count is taken from the dialog only when it was opened as a
                // people-at-table dialog.
                receipt.setPeopleAtTable(dialog.getPeopleCount());
                if (getActivity() != null) {
                    // This method runs on the "thrWaiting" thread, so view work is posted to the
                    // UI thread; it is skipped when the fragment has no activity.
                    getActivity().runOnUiThread(this::updatePeopleAtTable);
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::notifyHostTableChanged);
            }
        }
    }

    /**
     * Pokazuje okno z polem ze stolikiem.
     * Jeśli ten dialog jest peopleAtTable, to zapisuje do
     * paragonu liczbę osób przy stoliku.
     *
     * @param force            - wymuś wybór stolika, mimo że jednen wybrano wcześniej.
     * @param isPeopleAtTable  - czy to okno służy do wpisania liczby osób przy stoliku?
     */
    private void showTableNoDialog(boolean force, boolean isPeopleAtTable) {
        int messageId = R.string.tableNoDialog_selectTableNo;
        TableNumberDialog dialog = TableNumberDialog.create(
                TAppAndroBiller.getInstance().getTableNumbers(),
                getActivity(),
                force,
                false,
                isPeopleAtTable, // dialog is peopleAtTable
                messageId);
        // waitForResult blocks, so waiting happens off the UI thread while the dialog stays
        // responsive.
        new Thread(() -> applyTableNo(dialog, isPeopleAtTable), "thrWaiting").start();
    }

    private void onTableChangeClicked(View ignore) {
        // force is true so the dialog opens even when a table was chosen earlier; it never asks
        // for a people count.
        showTableNoDialog(true, false);
    }

    private void updatePeopleAtTable() {
        peopleAtTableLayout.setVisibility(View.VISIBLE);
        peopleAtTableView.setText(receipt.getPeopleAtTable().toString());
    }

    /**
     * Obsługuje opcję zmiany typu lokalizacji dla produktów.
     * Jeśli wybrano 'takeAway' to nie pokazuje okna z liczbą stolików
     */
    private void onOrderTypeChanged(RadioGroup group, RadioGroup radio, int checkedId) {

        // ustaw w paragonie
        receipt.setDiningOption(orderTypeOf(radio));
        receipt.setModified(true);

        // pokaż okno z wyborem stolika, jak nie ma wskazanego, albo mamy peopleAtTable
        if (receipt.getGastroTableNumber() <= 0 && group.getCheckedRadioButtonId() != R.id.takeaway) {
            // When neither button is checked the option is EMPTY, which also counts as not
            // takeaway here.
            boolean isPeopleRequired = receipt.getDiningOption() != OrderType.TAKEAWAY && (TAppAndroBiller.getInstance().isPeopleAtTableRequired());
            showTableNoDialog(false, isPeopleRequired);
        } else {
            // Already on the UI thread, so the host is refreshed directly instead of through
            // runOnUiThread.
            if (getParentFragment() instanceof ProductParentFragment) {
                ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTotal = view.findViewById(R.id.receiptheader_tvTotal);
        TextView tvOperatorName = view.findViewById(R.id.receiptheader_tvOperatorName);
        RadioGroup orderType = view.findViewById(R.id.orderType);
        peopleAtTableLayout = view.findViewById(R.id.peopleAtTableLayout);
        peopleAtTableView = view.findViewById(R.id.peopleAtTable);

        AppSettingsBase app = TAppAndroBiller.getInstance();

        // pobierz zalogowanego operatora
        Operator operator = app.getCurrentCatalog();

        // pobierz bieżący paragon (rzuca wyjątek!)
        try {
            // On any exception an alert is shown and setup stops, leaving the radio group and
            // buttons without listeners.
            receipt = app.getCurrentReceipt();
        } catch (Exception e) {
            // przerwij inicjalizację widoku
            AndroBaseApp.getProvider().showAlertText(getActivity(),
                    getString(R.string.alertUi_error),
                    getString(R.string.fragment_receiptheader_noReceiptIsOpen));
            return;
        }

        // dodatkowa kontrola
        if (receipt == null) {
            // przerwij inicjalizację widoku
            AndroBaseApp.getProvider().showAlertText(getActivity(),
                    getString(R.string.alertUi_error),
                    getString(R.string.fragment_receiptheader_noReceiptIsOpen));
            return;
        }

        // With no logged-in operator a fixed label is shown instead of a name.
        tvOperatorName.setText(operator != null ? operator.getFullName() : (getString(R.string.fragment_receiptheader_unloggedOperator)));

        // wyświetl wartość paragonu
        tvTotal.setText(receipt.getTotalBrutto().format("0.00 ") + (app.getCurrency()));

        // wyświetl komentarz GASTRO
        gastroCommentEdit.setText(receipt.getGastroInfo());

        // wyświetl komentarz do kuchni
        kitchenCommentEdit.setText(receipt.getKitchenComment());

        // włącz przełączanie przycisków typu zamówienia
        ViewUtils.enableToggleChecking(orderType);

        // przy starcie
        if (receipt.getDiningOption() == OrderType.TAKEAWAY) {
            ((RadioButton) view.findViewById(R.id.takeaway)).setChecked(true);
        } else if (receipt.getDiningOption() == OrderType.EAT_IN) {
            ((RadioButton) view.findViewById(R.id.dineIn)).setChecked(true);
        }

        // Attached only after the saved option was checked above, so restoring it does not mark
        // the receipt modified or open the table dialog. The same group is passed on as the group
        // whose checked id is compared with takeaway.
        orderType.setOnCheckedChangeListener((radio, checkedId) ->
                onOrderTypeChanged(orderType, radio, checkedId));

        // A null count and a zero count both hide the row.
        if (receipt.getPeopleAtTable() != null && receipt.getPeopleAtTable() > 0) {
            peopleAtTableLayout.setVisibility(View.VISIBLE);
            peopleAtTableView.setText(receipt.getPeopleAtTable().toString());
        } else {
            peopleAtTableLayout.setVisibility(View.GONE);
        }

        // akcja na przycisk - Zmiana Stolika
        Button bTable = view.findViewById(R.id.receiptheader_TableChange);
        bTable.setOnClickListener(this::onTableChangeClicked);

        // akcja na przycisk - Kolejnosc
        Button bSeq = view.findViewById(R.id.receiptheader_Sequence);
        // Opens the product order view for this receipt.
        bSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an activity there is no fragment manager, so the click is ignored.
                if (getActivity()!=null) {
                    // Przejdz do widoku kolejnosci produktow w paragonie
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.fadein,  // enter
                                    R.anim.fadeout)  // exit
                            .replace(R.id.content_frame, new SequenceFragment(), SequenceFragment.class.getName())
                            .addToBackStack(SequenceFragment.class.getName())
                            .commit();
                }
            }
        });

    }

    /**
     * Maps the checked button to an order type; no selection (id -1) or any other id gives EMPTY.
     */
    public OrderType orderTypeOf(RadioGroup radio) {
        switch (radio.getCheckedRadioButtonId()) {
            case R.id.dineIn:
                return OrderType.EAT_IN;
            case R.id.takeaway:
                return OrderType.TAKEAWAY;
            default:
                return OrderType.EMPTY;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_receipt_header, container, false);
        gastroCommentEdit = view.findViewById(R.id.receiptheader_etGastroComment);
        kitchenCommentEdit = view.findViewById(R.id.receiptheader_etKitchenComment);
        return view;
    }

    @Override
    public void onPause() {
        // Any failure while reading the fields or the receipt is only logged as a warning, so
        // super.onPause below still runs.
        try {
            // Odczytaj tesktowe wartości nagłówka
            String gastroComment = gastroCommentEdit.getText().toString();
            String kitchenComment = kitchenCommentEdit.getText().toString();

            // Zachowaj zmiany tylko, jeśli są inne niż ta zapamiętana w paragonie
            if (!receipt.getGastroInfo().equals(gastroComment))
                receipt.setGastroInfo(gastroComment);

            // As with the gastro info, the setter runs only when the text differs; if the receipt
            // returns null, equals throws and the catch skips the remaining save.
            if (!receipt.getKitchenComment().equals(kitchenComment))
                receipt.setKitchenComment(kitchenComment);

        } catch (Throwable t) {
            AndroBaseApp.getLogger().log(Level.WARNING, t.getMessage());
        }
        // Called after the comments are saved, whether or not saving failed.
        super.onPause();
    }
}
