/*
 * Extends the base application with sales state: the operator held as the current catalog, the
 * receipt being built, and the starting number and sequence that go into each new receipt.
 * createReceipt() needs a catalog set through setCurrentCatalog() and no open receipt, and
 * getCurrentReceipt() throws until one exists, so a receipt must be cleared before another is
 * created. Two enums map preference strings to view and login modes, and the remaining getters
 * read the default shared preferences.
 */
package pl.com.galnolix.android.androbonownik.application;

import android.util.SparseArray;

import app.data.DataRepository;
import app.gastro.set.Operator;
import pricing.discount.DiscountCalculator;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.database.LocalDatabase;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;

/**
 * Klasa bazowa aplikacji: ustawienia, bieżące stanowisko i aktualny paragon.
 */
public abstract class AppSettingsBase extends AndroBaseApp {

    protected int startingNumber = 1;           // stanowisko startowe
    protected int startingSequence = 1;         // ciąg startowy
    protected Operator currentCatalog = null;   // obsługiwane stanowisko sprzedaży
    protected Receipt currentReceipt = null;    // aktualny paragon

    // domyślny sposób prezentacji artykułów
    public enum ItemsViewType {List(0), Grid(1);

        public int getCode() {
            return code;
        }

        private final int code;

        /**
         * Maps each code to its preference string; nameOf() returns null for a code not stored
         * here, as SparseArray.get() does.
         */
        static SparseArray<String> codeNames = new SparseArray<String>();

        static {
            codeNames.put(0, "list");
            codeNames.put(1, "grid");
        }

        ItemsViewType(int code) {
            this.code = code;
        }
        public static ItemsViewType fromName(final String name) {
            // Any name other than "grid", including "list" and unknown values, yields List.
            if (name.equals("grid")) return Grid;
            return List;
        }

        public static String nameOf(int code) {
            return codeNames.get(code);
        }
    }

    // forma logowania sprzedawcy/obsługi
    public enum LoginMode {List(0), LoginAlpha(1), LoginDigit(2), LoginCardCode(3);

        public int getCode() {
            return code;
        }

        private final int code;

        static SparseArray<String> codeNames = new SparseArray<String>();

        static {
            codeNames.put(0, "list");
            codeNames.put(1, "login_alpha");
            codeNames.put(2, "login_digit");
            codeNames.put(3, "login_cardCode");
        }

        LoginMode(int code) {
            this.code = code;
        }
        public static LoginMode fromName(final String name) {
            switch (name) {
                case "list":
                    return List;
                case "login_alpha":
                    return LoginAlpha;
                case "login_digit":
                    return LoginDigit;
                case "login_cardCode":
                    return LoginCardCode;
                // An unknown string such as "pin" yields LoginAlpha, unlike a missing preference,
                // which getLoginMode() reads as "list" and turns into List.
                default:
                    return LoginAlpha;
            }
        }
    }

    public void clearCurrentReceipt() {
        currentReceipt = null;
    }

    public void resetInitState() {
        // Clears both flags so the next InitializeRunnable run starts from a not-initialized,
        // not-done state.
        this.initialized = false;
        this.initDone = false;
    }

    @Override
    public LocalDatabase getDatabase() {
        return TAppAndroBiller.getInstance().getDatabase2();
    }

    public LoginMode getLoginMode() {
        // jedna z 4 dopuszczalnych w parametrze wartości: "list", "login_alpha", "login_digit", "login_cardCode"
        final String loginMode = getDefaultPrefs().getString("pl.com.galnolix.android.androbiller.loginMode", "list");
        return LoginMode.fromName(loginMode);
    }

    public String getCurrency() {
        return getString(R.string.app_currency);
    }

    public ItemsViewType getItemsViewType() {
        // jedna z 2 dopuszczalnych w parametrze wartości: "list", "grid"
        final String itemsViewType = getDefaultPrefs().getString("pl.com.galnolix.android.androbiller.itemsViewType", "list");
        // Same mapping as ItemsViewType.fromName(): only "grid" gives Grid, and a missing
        // preference gives List.
        return itemsViewType.equals("grid") ? ItemsViewType.Grid : ItemsViewType.List;
    }

    public Operator getCurrentCatalog() {
        return currentCatalog;
    }

    public int getStartingNumber() {
        return startingNumber;
    }

    public int getPosNumber() {
        // A missing preference is read as the string "0", so an unset POS number gives 0.
        return TextUtils.parseInt(getDefaultPrefs().getString("pl.com.galnolix.android.androbiller.posNo", "0"), 0);
    }

    public Receipt getCurrentReceipt() throws Exception {
        if (currentReceipt == null) {
            throw new Exception(getString(R.string.app_noOpenedReceipt));
        }
        return currentReceipt;
    }

    // tworzy nowy paragon
    public void createReceipt(final int objectNumber) throws Exception {
        // Refuses to replace an open receipt; clearCurrentReceipt() or setCurrentReceipt(null) has
        // to come first.
        if (currentReceipt != null)
            throw new Exception(getString(R.string.app_cannotCreateNewReceipt1));
        if (currentCatalog == null) {
            throw new Exception(getString(R.string.app_cannotCreateNewReceipt2));
        }
        // The receipt takes the given object number, the starting number and sequence (both 1
        // unless a subclass changes them), the catalog's operator id, DISCOUNT_IN_VALUE_1 and
        // dtFrozenReceipt.
        currentReceipt = new Receipt(objectNumber, startingNumber, startingSequence, currentCatalog.getOperatorId(), 0,
                DiscountCalculator.DiscountMode.DISCOUNT_IN_VALUE_1, DataRepository.DocumentType.dtFrozenReceipt);
        // The price level comes from preferences and is 1 when none is stored.
        currentReceipt.setCurrentPriceLevel(getInstance().getDefaultPrefs().getInt("pl.com.galnolix.android.androbiller.priceLevel", 1));
    }

    public void setCurrentCatalog(Operator currentCatalog) {
        this.currentCatalog = currentCatalog;
    }

    public void setCurrentReceipt(Receipt currentReceipt) {
        this.currentReceipt = currentReceipt;
    }
}
