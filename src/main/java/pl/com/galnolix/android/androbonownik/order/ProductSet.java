package pl.com.galnolix.android.androbonownik.order;

import java.util.ArrayList;
import java.util.List;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.data.DataSource;

import app.gastro.set.ElementList;
import app.gastro.set.GastroSet;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrFactory;
import udr.model.UdrStruct;
import udr.model.UdrTable;

/**
 * Editable set built from a set definition: one OptionGroup per element, with a flat list of lines
 * kept beside the groups.
 */
public class ProductSet extends ElementList<OptionGroup> implements Cloneable {

    private GastroSet gastroSet;

    private boolean accepted = false;
    private boolean zeroPriceAllowed = false;

    private ReceiptVatListener listener = null;

    /**
     * Flat view used by getLine and getLineCount: each group, then that group's order lines, in
     * group order. Every constructor and clone fills it in this layout; addLine appends after it.
     */
    private final ArrayList<OptionNode> lines = new ArrayList<>();

    private ProductSet() {

    }

    /**
     * Konstruktor tworzący zestaw na podstawie definicji zestawu.
     *
     * @param gastroSet definicja zestawu
     * @param listener odbiorca powiadomienia o zaakceptowaniu zestawu
     * @see GastroSet
     * @see ReceiptVatListener
     * @see OptionGroup
     */
    public ProductSet(GastroSet gastroSet, ReceiptVatListener listener) {
        super();

        this.gastroSet = gastroSet;
        this.listener = listener;

        // One group per definition element, in definition order, so line indices follow the
        // definition.
        for (int productIndex = 0; productIndex < gastroSet.size(); productIndex++) {
            ProductOption po = new ProductOption(gastroSet.get(productIndex));
            OptionGroup group = new OptionGroup(po, this);
            super.add(group);
            this.lines.add(group);
            for (int i = 0; i < group.size(); i++) {
                this.lines.add(group.get(i));
            }
        }
    }


    /**
     * Utworzenie zestawu na podstawie danych binarnych
     *
     * @param struct dane binarne
     * @see ProductSet#toData
     */
    public ProductSet(UdrStruct struct) throws DataException {
        super();

        // A missing or null key keeps the field default: false for the flags, null for gastroSet.
        if (struct.containsKey("isAccepted") && struct.getValue("isAccepted") != null) {
            this.accepted = struct.getBoolean("isAccepted");
        }

        if (struct.containsKey("isZeroPriceAllowed") && struct.getValue("isZeroPriceAllowed") != null) {
            this.zeroPriceAllowed = struct.getBoolean("isZeroPriceAllowed");
        }

        if (struct.containsKey("gastroSetList") && struct.getValue("gastroSetList") != null) {
            gastroSet = new GastroSet(struct.getStruct("gastroSetList"));
        }

        // Groups are rebuilt in table order and flattened the same way as in the definition
        // constructor. Without this key the set has no groups.
        if (struct.containsKey("ElementsTable") && struct.getValue("ElementsTable") != null) {
            UdrTable table = struct.getTable("ElementsTable");
            for (int productIndex = 0; productIndex < table.getCount(); productIndex++) {
                UdrStruct r = table.getRecord(productIndex);
                OptionGroup group = new OptionGroup(r, this);
                super.add(group);
                this.lines.add(group);
                for (int i = 0; i < group.size(); i++) {
                    this.lines.add(group.get(i));
                }
            }
        }
    }


    /**
     * Obsługa zestawów wybierania pojedyńczo.
     * Przegląda wszystkie grupy zestawu; wybrana grupa jednokrotnego wyboru czyści dotychczas
     * zebrane grupy i sama nie trafia na listę.
     *
     * @return lista pozostawionych grup produktów
     */
    private List<OptionGroup> pruneProducts() {
        // Example: A (multi, selected), B (single, selected), C (multi, none selected), D (multi,
        // selected). A is added; B clears the list and is not added; C and D are added, giving [C,
        // D].
        List<OptionGroup> list = new ArrayList<>();
        for (int productIndex = 0; productIndex < size(); productIndex++) {
            OptionGroup product = get(productIndex);

            if (product.getProduct().isMultiSelected() || product.countSelected() <= 0) {
                list.add(product);
            } else {
                if (!list.isEmpty()) {
                    // jeśli jest coś na liście i znaleziono wybrany element pojedyńczy
                    // to należy wyczyścić listę i dalej szukać
                    list.clear();
                }
            }
        }

        // jeśli lista zawiera więcej niż jedną grupę z wybranymi pozycjami,
        // to usuwane jest wszystko przed ostatnią z nich

        int first = -1;
        // last is set only for a second or later group with selections. With [A selected, C none,
        // D selected], first = 0 and last = 2.
        int last = -1;
        for (int index = 0; index < list.size(); index++) {
            if (list.get(index).countSelected() > 0) {
                if (first < 0) {
                    first = index;
                } else {
                    last = index;
                }
            }
        }
        if (first >= 0 && last >= 0) {
            // This removes every group before the last selected one, including groups with nothing
            // selected: [A, C, D] becomes [D].
            list.subList(0, last).clear();
        }
        return list;
    }


    public void addLine(OptionNode line) {
        this.lines.add(line);
    }


    /**
     * Tworzy kopię zestawu zawierająca kopie wszystkich składowych.
     */
    @Override
    public ProductSet clone() throws CloneNotSupportedException {
        // The private constructor skips the definition loop, so the clone's groups and lines come
        // only from the copies below. gastroSet is shared, not copied.
        ProductSet clone = new ProductSet();

        clone.accepted = this.accepted;
        clone.zeroPriceAllowed = this.zeroPriceAllowed;
        clone.gastroSet = this.gastroSet;
        clone.listener = this.listener;

        clone.clear();
        clone.lines.clear();
        for (int productIndex = 0; productIndex < size(); productIndex++) {
            final OptionGroup group = get(productIndex).clone();
            // Each copied group is pointed at the clone so it no longer refers to the original
            // set.
            group.setParentEditor(clone);

            clone.add(group);
            clone.lines.add(group);
            for (int i = 0; i < group.size(); i++) {
                clone.lines.add(group.get(i));
            }
        }

        // obserwator zostaje przeniesiony do klonu i odłączony od oryginału
        this.listener = null;

        return clone;
    }


    /**
     * Oznacza zestaw jako zaakceptowany
     * od tego momentu stan wybrania elementów opisywany jest jako zaakceptowany
     */
    public void accept() {
        // accepted is set before the groups are refreshed. The listener is called only after every
        // group has been refreshed, and only when one is attached.
        this.accepted = true;
        for (int productIndex = 0; productIndex < size(); productIndex++) {
            get(productIndex).refreshItems();
        }
        if (this.listener != null) this.listener.onVatChanged(this);
    }


    /**
     * Odrzucenie stanu edytowanego i przywrócenie stanu zaakceptowanego
     */
    public void reject() {
        // Unlike accept, this does not notify the listener.
        this.accepted = false;
        for (int productIndex = 0; productIndex < size(); productIndex++) {
            get(productIndex).recalculateItems();
        }
    }


    /**
     * Zwraca listę pozycji aktywnych, czyli pozycji grup pozostawionych przez {@link #pruneProducts()}.
     *
     * @return lista aktywnych pozycji
     * @see OrderLine
     */
    public List<OrderLine> getActiveLines() {
        List<OrderLine> list = new ArrayList<>();
        // Lines come only from groups left by pruneProducts, in the order they were kept.
        for (OptionGroup product : pruneProducts()) {
            for (int j = 0; j < product.size(); j++) list.add(product.get(j));
        }
        return list;
    }


    /**
     * Zwraca listę wszystkich pozycji zestawu
     *
     * @return lista pozycji
     * @see OrderLine
     */
    public List<OrderLine> getAllLines() {
        ArrayList<OrderLine> list = new ArrayList<>();
        for (int productIndex = 0; productIndex < size(); productIndex++) {
            OptionGroup product = get(productIndex);
            for (int j = 0; j < product.size(); j++) list.add(product.get(j));
        }
        return list;
    }


    /**
     * Zwraca definicję zestawu.
     *
     * @return definicja zestawu
     * @see GastroSet
     */
    public GastroSet getGastroSet() {
        return gastroSet;
    }


    /**
     * Zwraca listę pozycji zaznaczonych.
     *
     * @return lista zaznaczonych pozycji
     * @see OrderLine
     * @see OrderLine#isSelected
     */
    public List<OrderLine> getSelectedLines() {
        List<OrderLine> list = new ArrayList<OrderLine>();
        for (OrderLine line : getAllLines())
            if (line.isSelected()) list.add(line);
        return list;
    }


    public Decimal getTotalPrice() {
        Decimal price;
        // With a fixed price, the whole set costs price1 of the first element's product. This
        // needs at least one element and a product item on it. Otherwise it is the sum of
        // totalFactor over all groups, and ZERO when there are no groups.
        if (this.gastroSet.isFixedPrice()) {
            price = Decimals.copyOf(this.gastroSet.getItems().get(0).getProductItem().getPrice1());
        } else {
            price = Decimals.ZERO;
            for (int productIndex = 0; productIndex < size(); productIndex++) {
                OptionGroup line = get(productIndex);
                price = price.add(line.totalFactor());
            }
        }
        return price;
    }


    public OptionNode getLine(int lineIndex) {
        // Index into the flat group-and-line list; valid values are 0 to getLineCount() - 1.
        return this.lines.get(lineIndex);
    }


    public int getLineCount() {
        return this.lines.size();
    }


    /**
     * Sprawdza, czy zestaw wymaga wyboru pozycji.
     *
     * @return false, jeśli któraś grupa nie jest poprawna; true, jeśli zestaw zawiera grupę obligatoryjną
     * lub co najmniej jedną wybraną pozycję; w przeciwnym przypadku false.
     */
    public boolean needsSelection() {
        for (int i = 0; i < this.size(); i++) {
            // Any invalid group makes the result false before the obligatory or selection checks
            // run.
            if (!this.get(i).isValid()) return false;
        }

        for (int i = 0; i < this.size(); i++) {
            OptionGroup group = this.get(i);

            if (group.getProduct().isObligatory()) {
                return true;
            }

            // This scans every line of the set, not just this group's lines, so any selected line
            // anywhere returns true.
            for (OrderLine orderLine : this.getAllLines()) {
                if (orderLine.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isZeroPriceAllowed() {
        return zeroPriceAllowed;
    }


    public void resetLines(boolean restoreSelected) {
        // Every line is reset and the set becomes unaccepted; the listener is not notified.
        for (OrderLine line : getAllLines()) line.resetState(restoreSelected);
        this.accepted = false;
    }


    public void setListener(ReceiptVatListener listener) {
        this.listener = listener;
    }


    /**
     * Metoda pozwalająca zapisać zestaw do danych binarnych
     *
     * @return dane binarne
     * @see ProductSet#ProductSet(UdrStruct)
     */
    public UdrStruct toData() throws DataException {

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder();

        ArrayList<UdrStruct> group = new ArrayList<UdrStruct>();
        // Groups are written in list order; the UdrStruct constructor rebuilds them in the same
        // order.
        for (OptionGroup element : items) {
            group.add(element.toValueMap());
        }
        UdrTable table = UdrFactory.tableFromCollection(group);

        dataRecordBuilder.putBoolean("isAccepted", this.accepted);
        dataRecordBuilder.putBoolean("isZeroPriceAllowed", this.zeroPriceAllowed);
        dataRecordBuilder.putTable("ElementsTable", table);
        dataRecordBuilder.putStruct("gastroSetList", gastroSet.toRecord());

        return dataRecordBuilder;
    }

    /**
     * Loads the products of the set definition and of every line that has none yet; selections
     * are kept.
     */
    public void applyGastroSet(DataSource dataSource) throws app.data.DataException {
        gastroSet.resolveProductItems(dataSource);
        for (OrderLine line : getAllLines()) {
            line.getProduct().resolveProductItem(dataSource);
        }
    }
}
