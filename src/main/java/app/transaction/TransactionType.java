package app.transaction;

public enum TransactionType {

    SALE,          // zwykla transakcja sprzedaz
    SALE_CANCEL,   // anulowanie zwykłej transakcji sprzedaz
    REFUND,        // zwrot towaru kupionego za kartę
    REFUND_CANCEL, // anuolowanie zwrotu towaru
    UNKNOWN;
}
