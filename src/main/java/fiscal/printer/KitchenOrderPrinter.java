/*
 * Prints a kitchen order ticket for a Document on a 38-column printer, and turns the printer's
 * numeric error codes into Polish messages. printOrder runs one printout from start to end:
 * beginPrintout, a header of labeled lines, a dashed product table built item by item, an optional
 * kitchen comment, then endPrintout, with feed() adding spacing between the blocks. Each item row
 * depends on three things: whether the item matches one of the document's done items, its price,
 * and its seat number. The seat separators therefore follow the order that sortItems leaves. Any
 * PrinterException raised along the way is rethrown as a DocumentException.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;
import order.type.OrderType;

/**
 * Adds the kitchen-ticket layout and the error-code table to SimplePrinterDriver, which provides
 * the low-level print calls used here.
 */
class KitchenOrderPrinter extends SimplePrinterDriver {
    /**
     * Read from the central preferences key "CouponPrintSpecialMode". It defaults to false when
     * the key is absent.
     */
    protected final boolean couponSpecialMode;
    /**
     * Read from the central preferences key "CouponPrintBarcode". Unlike the flag above, it
     * defaults to true when the key is absent.
     */
    protected final boolean couponBarcode;
    
    /**
     * The superclass receives all four collaborators first. Both coupon flags then come only from
     * centralConfig, so a branch setting for these keys has no effect here.
     */
    KitchenOrderPrinter(Preferences centralConfig, Preferences branchConfig, Logger logger, SerialPort serialPort) {
        super(centralConfig, branchConfig, logger, serialPort);
        couponSpecialMode = centralConfig.getBoolean("CouponPrintSpecialMode", false);
        couponBarcode = centralConfig.getBoolean("CouponPrintBarcode", true);
    }
    
    /**
     * Every vertical gap on the ticket goes through this helper with the same arguments, so
     * changing them changes every blank block at once.
     */
    private void feed() throws PrinterException {
        feedPaper(200, 0);
    }
    
    /**
     * Builds the ticket line by line in a fixed order. Lines with a label go through
     * printLabeledLine and table rows through printTextLine, each with its own constant pair of
     * arguments.
     */
    @Override
    public void printOrder(Document document) throws DocumentException {
        // A PrinterException from any step below skips every remaining line, endPrintout included.
        // It reaches the caller only as the DocumentException built in the catch.
        try {
            // Must come before any other print call in this method; the matching endPrintout is
            // the last call of the try block.
            beginPrintout(200, 74);
        
            feed();
            // a POS id of -1 marks the kitchen copy that collects all orders
            final boolean operatorCopy = document.getKasaId() == -1;
            // For the collecting kitchen copy, the fixed text "Kuchnia" replaces the POS number.
            // Otherwise getPosNo is joined with an empty string so it prints as text.
            printLabeledLine(200, 709, "Kasa:", operatorCopy? "Kuchnia": (document.getPosNo() + ""));
            printLabeledLine(200, 709, "Dokument:", document.getDocName());
        
            // The creation time prints in 24-hour form with seconds, for example 14:05:09.
            printLabeledLine(200, 709, "Czas:", document.getCreation().format("HH:mm:ss"));
            // At most one line comes out of this chain. The dining option wins. The driver branch
            // runs only when the option is neither EAT_IN nor TAKEAWAY and the driver name is
            // non-null and non-empty.
            if (document.getDiningOption() == OrderType.EAT_IN) {
                printLabeledLine(200, 709, "", toPrinterText("Na miejscu"));
            } else if (document.getDiningOption() == OrderType.TAKEAWAY) {
                printLabeledLine(200, 709, "", toPrinterText("Na wynos"));
            } else if (document.getDeliveryDriverName() != null && document.getDeliveryDriverName().length() > 0) {
                // The driver name is lowercased before comparing, so "CustomerPickup" or
                // "CUSTOMERPICKUP" also print the pickup line instead of a "Kierowca:" line.
                if (document.getDeliveryDriverName().toLowerCase().equals("customerpickup")) {
                    printLabeledLine(200, 709, "", toPrinterText("Odbiór własny"));
                } else {
                    printLabeledLine(200, 709, "Kierowca:", toPrinterText(document.getDeliveryDriverName()));
                }
            }
            // Extra info prints under the pager-number label only when it is non-empty; null and
            // empty both skip the line.
            if (document.getExtraInfo() != null && document.getExtraInfo().length() > 0) {
                printLabeledLine(200, 709, "Numer pagera:", toPrinterText(document.getExtraInfo()));
            }
            
            feed();
            // The collecting copy gets a generic heading instead of an order number. On every
            // other copy the order number is appended to "Zlecenie nr ".
            if (operatorCopy) {
                printLabeledLine(200, 709, "", toPrinterText("Wszystkie zamówienia"));
            } else {
                printLabeledLine(200, 709, "", toPrinterText("Zlecenie nr " + document.getOrderNo()));
            }
            
            // Skipped when the table number is null, empty or the exact text "-1". Any other
            // value, for example "12", prints "Stolik nr 12" without passing through
            // toPrinterText.
            if (document.getGastroTableNo() != null && document.getGastroTableNo().length() > 0 && !document.getGastroTableNo().equals("-1")) {
                printLabeledLine(200, 709, "", "Stolik nr " + document.getGastroTableNo());
            }
            
            // This line is always printed, so the header keeps the same number of lines. When
            // there is no user name the line is empty.
            printLabeledLine(200, 709, "", document.getUserName() != null && document.getUserName().length() > 0? toPrinterText(document.getUserName()): "");
            
            // Kept in a local because a cancelled document also forces the value column of every
            // priced item to "anul." further down.
            final boolean cancelled = document.isDeleted();
            if (cancelled) {
                printLabeledLine(200, 709, "", toPrinterText("Anulowano"));
            }
            
            // This notice and the next are suppressed on a deleted document. The connection-error
            // notice below prints whether or not the document is deleted.
            if (document.isPendingSend() && !document.isDeleted()) {
                printLabeledLine(200, 709, "", toPrinterText("Zaktualizowano nr stolika"));
            }
            
            if (document.isChanged() && !document.isDeleted()) {
                printLabeledLine(200, 709, "", toPrinterText("Nastąpiły zmiany"));
            }
            
            // Printed whenever isError is set, independent of the cancelled, pending and changed
            // flags above.
            if (document.isError()) {
                printLabeledLine(200, 709, "", toPrinterText("Przerwa w łączności"));
            }

            feed();
            // The table header sits between two dashed rules made by filling an empty string with
            // '-' at width 38, the same width getLineWidth reports.
            printTextLine(200, 711, TextUtils.fixWidth("", 38, 38, '-'));
            // Fixed column titles laid out for the same name/value split the item rows use below.
            // Only the quantity title goes through toPrinterText.
            printTextLine(200, 711, " PRODUKT                    | " + toPrinterText("ILOŚĆ") + "  ");
            printTextLine(200, 711, TextUtils.fixWidth("", 38, 38, '-'));
            
            // Items are read by index after this call, so both the printed order and where seat
            // separators appear depend on the order sortItems leaves.
            document.sortItems();
            
            // Starting at 0 means that at the very start and after unseated items, seat 999 prints
            // no separator, while any other non-zero seat does.
            int prevSeatNo = 0;
            for (int i = 0; i < document.getItemCount(); ++i) {
                // the item was already handled in an earlier printout
                boolean isChangeItemFound = false;
            
                // Every done item is checked without stopping early. An item whose group key is
                // null never matches, so it is always treated as not yet done.
                for (int j = 0; j < document.getDoneItems().length; j++) {
                    if (document.getItem(i).getGroupKey() != null && document.getItem(i).getGroupKey().equals(document.getDoneItems()[j].getGroupKey())) {
                        isChangeItemFound = true;
                    }
                }
            
                // Modifiers and seat number are captured before the row is built. The modifiers
                // are printed after the comment, and the seat number becomes prevSeatNo at the end
                // of the iteration.
                final String[] itemModifiers = document.getItem(i).getModifiers();
                final int itemSeatNo = document.getItem(i).getSeatNo();
            
                final String itemName = toPrinterText(document.getItem(i).getName());
                // "## " marks an item that is new and has no matching done item. A new item that
                // already matches a done item prints without the marker.
                String modifiedItemName = document.getItem(i).isNew() && !isChangeItemFound? "## " + itemName: itemName;
            
                // Removed items and sub items get the same leading "-". A removed new item
                // therefore reads "-## Name". An item that is both removed and a sub item still
                // gets only one "-".
                if (document.getItem(i).isRemoved()) {
                    modifiedItemName = "-" + modifiedItemName;
                } else if (document.getItem(i).isSubItem()) {
                    modifiedItemName = "-" + modifiedItemName;
                }
                
                final String modifiedItemValue;
                final String itemValuePrefix;
                // An item with a null price leaves both the sign and the value column empty.
                if (document.getItem(i).getPrice() != null) {
                    // Because && binds tighter than ||, this is true either for a cancelled
                    // document alone, or for an item whose only change is the gastro comment and
                    // whose status is exactly "Normal". Either case prints "anul.".
                    if (document.getItem(i).isChangedOnlyGastroComment() && "Normal".equals(document.getItem(i).getStatus()) || cancelled) {
                        modifiedItemValue = "anul.";
                        itemValuePrefix = "";
                    } else if (!isChangeItemFound) {
                        // An item id of -6 prints an empty value column even though it has a
                        // price.
                        if (document.getItem(i).getItemId() == -6) {
                            modifiedItemValue = "";
                            itemValuePrefix = "";
                        } else {
                            Decimal price = document.getItem(i).getPrice();
                            // On a changed document the sign goes into its own prefix and the
                            // magnitude is printed. For example, -2.5 gives prefix "-" and value
                            // "2.500". Any price that is not positive gets "-".
                            if (document.isChanged()) {
                                itemValuePrefix = price.isPositive()? "+": "-";
                                if (price.isNegative()) {
                                    price = price.negate();
                                }
                            } else {
                                itemValuePrefix = "";
                            }
                            // Always three decimal places, so 3 prints as "3.000".
                            modifiedItemValue = price.format("0.000");
                        }
                    } else {
                        // An item that matches a done item prints "wyk." instead of its price,
                        // unless the "anul." rule above already applied.
                        modifiedItemValue = "wyk.";
                        itemValuePrefix = "";
                    }
                } else {
                    modifiedItemValue = "";
                    itemValuePrefix = "";
                }

                // seat separator; seat 999 gets a plain dash
                if (itemSeatNo != prevSeatNo && itemSeatNo != 0) {
                    // Seat 999 prints only a centred dash, and only when the previous row had a
                    // non-zero seat. Any other seat prints a centred label such as "- 3 -". Each
                    // form is centred on 38 columns.
                    if (itemSeatNo == 999) {
                        if (prevSeatNo != 0) {
                            printTextLine(200, 711, TextUtils.centerText("-", 38, ' '));
                        }
                    } else {
                        printTextLine(200, 711, TextUtils.centerText("- " + itemSeatNo + " -", 38, ' '));
                    }
                }
            
                // The name column is 28 characters. A longer trimmed name keeps its first 25
                // characters plus "...". A name of exactly 28 characters is kept whole, and
                // shorter names go through fixWidth with both limits at 28.
                int maxItemRowLen = 28;
                final String modifiedItemName1 = modifiedItemName.trim();
                String result = modifiedItemName1.length() > maxItemRowLen? modifiedItemName1.substring(0, maxItemRowLen - 3).concat("..."): TextUtils.fixWidth(modifiedItemName1, maxItemRowLen, maxItemRowLen, ' ');
                // After the name comes one space and the sign prefix, which is empty or a single
                // character. The row is therefore 29 or 30 characters before the value is added.
                result = result + " " + itemValuePrefix;
                // The value is padded on the left to fill the rest of the 38 columns. For example,
                // "Pizza" padded to 28 plus " +" is 30 characters, so "12.000" is padded to width
                // 8 and the row ends at column 38.
                result = result + TextUtils.padLeft(modifiedItemValue, 38 - result.length(), ' ');
                printTextLine(200, 711, result);
                
                // Item comments are wrapped at 34 so that, with the 4-character prefix, each line
                // fits the 38 columns. The first line is prefixed "  - " and later lines get four
                // spaces.
                final String comment = document.getItem(i).getComment();
                if (comment != null && comment.length() > 0) {
                    String lines[] = TextUtils.wrapText(comment, 34);
                    String prefix = "  - ";
                    for (int k = 0; k < lines.length; ++k) {
                        // CR and LF characters are removed from each wrapped line before the
                        // printer-text conversion, so one wrapped piece never becomes more than
                        // one printed line.
                        printTextLine(200, 711, TextUtils.fixWidth(prefix + toPrinterText(lines[k].replaceAll("(\\r|\\n)", "")), 38, 38, ' '));
                        prefix = "    ";
                    }
                }
            
                // Modifiers print as "  * " lines at 38 columns, with CR and LF removed. They are
                // skipped entirely for sub items and when the array is null.
                if (!document.getItem(i).isSubItem() && itemModifiers != null) {
                    for (int j = 0; j < itemModifiers.length; j++) {
                        printTextLine(200, 711, TextUtils.fixWidth("  * " + toPrinterText(itemModifiers[j].replaceAll("(\\r|\\n)", "")), 38, 38, ' '));
                    }
                }
            
                // Updated on every row, including seat 0. Going from seat 3 to an unseated item
                // and back to seat 3 therefore prints "- 3 -" again.
                prevSeatNo = itemSeatNo;
            }
            // Closing rule of the product table, printed even when the document has no items.
            printTextLine(200, 711, TextUtils.fixWidth("", 38, 38, '-'));
            // The kitchen comment block is printed only for a non-empty comment. A flagged
            // document gets the "## " prefix on its heading, the same marker used for new items.
            if (document.getKitchenComment() != null && document.getKitchenComment().length() > 0) {
                if (document.isFlagged()) {
                    printLabeledLine(200, 709, "", "## Komentarz");
                } else {
                    printLabeledLine(200, 709, "", "Komentarz");
                }
                // Unlike item comments, the whole kitchen comment is converted with toPrinterText
                // first and then wrapped at the full 38 columns, with no prefix and no removal of
                // CR or LF.
                final String[] lines = TextUtils.wrapText(toPrinterText(document.getKitchenComment()), 38);
                for (int i = 0, len = lines.length; i < len; ++i) {
                    printTextLine(200, 711, lines[i]);
                }
            }

            // A last feed before endPrintout leaves blank paper after the ticket's final line.
            feed();
            endPrintout(200);
        }
        catch (PrinterException e) {
            // Wraps the printer failure as the cause, keeping the original error, under a fixed
            // message about the kitchen order printout.
            throw new DocumentException(
                "Błąd podczas wydruku zamówienia kuchennego", e
            );
        }
    }    
    
    /**
     * Reports the same 38 columns that the layout in printOrder hard-codes in its rules, padding
     * and wrapping.
     */
    @Override
    public int getLineWidth() {
        return 38;
    }
    
    /**
     * Maps a numeric error code from the device to a fixed Polish message. The order of the cases
     * has no effect. Several codes share the same or nearly the same text, so a message alone does
     * not always identify its code.
     */
    @Override
    protected String getErrorMessage(int error) {
        // Every listed case returns at once, so no case falls through except the grouped 50–56
        // entry.
        switch (error) {
            case 400: return "Błędna wartość";
            case 30: return "Błąd nietypowy - rezygnacja, przerwanie funkcji";
            case 323: return "Funkcja zablokowana w konfiguracji";
            case 1000: return "Błąd fatalny pamięci fiskalnej";
            case 1001: return "Wypięta pamięć fiskalna";
            case 1002: return "Błąd zapisu";
            case 1003: return "Błąd nie ujęty w specyfikacji bios";
            case 1004: return "Błędne sumy kontrolne";
            case 1006: return "Błąd komunikacji z pamięcią fiskalną";
            case 1007: return "Błędny id rekordu";
            case 1010: return "Numer unikatowy już zapisany";
            case 1011: return "Brak numeru w trybie fiskalnym";
            case 1012: return "Błąd zapisu numeru unikatowego";
            case 1013: return "Przepełnienie numerów unikatowych";
            case 1015: return "Więcej niż jeden NIP";
            case 1016: return "Kasa w trybie do odczytu bez rekordu fiskalizacji";
            case 1017: return "Przekroczono liczbę zerowań RAM";
            case 1018: return "Przekroczono liczbę raportów dobowych";
            case 1025: return "Błędny format numeru unikatowego";
            case 1028: return "Rekord w pamięci fiskalnej nie istnieje - obszar pusty";
            case 1029: return "Rekord w pamięci fiskalnej z datą wcześniejszą od poprzedniego";
            case 1036: return "Niezgodność danych pamięci chronionej";
            // 1036, 1037 and 1040 give the same wording; 1037 differs only by its trailing period.
            case 1037: return "Niezgodność danych pamięci chronionej.";
            case 1038: return "Błąd weryfikacji pamięci chronionej.";
            case 1039: return "Pamięć chroniona zapełniona";
            case 1040: return "Niezgodność danych pamięci chronionej";
            case 1041: return "Błąd dostępu do pamięci chronionej.";
            case 1044: return "Nieudana fiskalizacja";
            case 1045: return "Data i czas wcześniejsze od daty ostatniego zapisu do pamięci fiskalnej.";
            case 1050: return "Przekroczona liczba zapisów trybów pracy";
            case 1051: return "Obszar konfiguracji trybów pracy jest pusty";
            case 1052: return "Błąd odczytu trybu pracy";
            case 1053: return "Błąd odczytu";
            case 1054: return "Brak numeru fabrycznego!";
            case 1055: return "Numer fabryczny już zapisany!";
            case 1056: return "Nieprawidłowy format numeru fabrycznego.";
            case 1057: return "Dane niekompletne";
            case 1060: return "Brak pliku w pamięci fiskalnej.";
            case 1061: return "Błąd otwarcia pliku w pamięci fiskalnej.";
            case 1062: return "Brak zasobów do otwarcia pliku";
            case 1063: return "Plik w pamięci fiskalnej już otwarty.";
            case 1064: return "Błąd odczytu pliku w pamięci fiskalnej.";
            case 1066: return "Błąd zapisu pliku w pamięci fiskalnej.";
            case 1067: return "Błąd utworzenia pliku w pamięci fiskalnej.";
            case 1068: return "Plik w pamięci fiskalnej już istnieje.";
            case 1069: return "Brak wolnej przestrzeni w pamięci fiskalnej.";
            case 1070: return "Brak wolnej przestrzeni w pliku";
            case 1071: return "Błąd ustawienia offsetu w pliku";
            case 1072: return "Suma kontrolna niewyliczona";
            case 1073: return "Próba zapisu do zablokowanej pamięci fiskalnej.";
            case 1074: return "Wykryto podmianę pamięci fiskalnej.";
            case 1075: return "Wykryto zmiany w pamięci fiskalnej.";
            case 1076: return "Błąd utworzenia transakcji w pamięci fiskalnej.";
            // Same text as code 1072.
            case 1077: return "Suma kontrolna niewyliczona";
            case 1078: return "Pamięć fiskalna niegotowa.";
            case 1079: return "Niezgodny firmware pamięci fiskalnej";
            case 1100: return "Błąd odczytu grupy biletowej";
            case 1101: return "Błąd zapisu grupy biletowej";
            case 1102: return "Błąd odczytu kategorii biletowej";
            case 1103: return "Błąd zapisu kategorii biletowej";
            case 1104: return "Błąd odczytu raportu dziennego biletowego";
            case 1105: return "Błąd zapisu raportu dziennego biletowego";
            case 1106: return "Błąd odczytu rekordu sprzedaży biletowej";
            case 1107: return "Błąd zapisu rekordu sprzedaży biletowej";
            case 1200: return "Niewłaściwy tryb pracy";
            case 1210: return "Pamięć fiskalna niezgodna z typem urządzenia";
            case 1211: return "Błąd odczytu identyfikatora typu urządzenia";
            case 1950: return "Przekroczony zakres totalizerów paragonu";
            case 1951: return "Wpłata formą płatności przekracza max. wpłatę";
            case 1952: return "Suma form płatności przekracza max. wpłatę";
            case 1953: return "Formy płatności pokrywają już do zapłaty";
            case 1954: return "Wpłata reszty przekracza max. wpłatę";
            // Same text as code 1952.
            case 1955: return "Suma form płatności przekracza max. wpłatę";
            case 1956: return "Przekroczony zakres total";
            case 1957: return "Przekroczony maksymalny zakres paragonu";
            case 1958: return "Przekroczony zakres wartości opakowań";
            case 1959: return "Przekroczony zakres wartości opakowań przy stornowaniu";
            case 1961: return "Wpłata reszty zbyt duża";
            case 1962: return "Wpłata formą płatności wartości 0";
            case 1963: return "Przekroczony zakres zaliczki";
            case 1964: return "Przekroczony zakres podstawy zaliczki";
            case 1965: return "Przekroczona ilość różnych opakowań zwrotnych";
            case 1966: return "Zaliczka zerowa";
            case 1980: return "Przekroczony zakres kwoty bazowej rabatu/narzutu";
            case 1981: return "Przekroczony zakres kwoty po rabacie / narzucie";
            case 1982: return "Błąd obliczania rabatu/narzutu";
            case 1983: return "Wartość bazowa ujemna lub równa 0";
            case 1984: return "Wartość rabatu/narzutu zerowa";
            case 1985: return "Wartość po rabacie ujemna lub równa 0";
            case 1990: return "Niedozwolone stornowanie towaru.Błędny stan transakcji";
            case 1991: return "Niedozwolony rabat/narzut.Błędny stan transakcji";
            case 1992: return "Brak pozycji na paragonie";
            case 2000: return "Błąd pola VAT ( błędny numer stawki lub nieaktywna stawka)";
            case 2001: return "Ilość niecałkowita";
            case 2002: return "Brak nagłówka";
            case 2003: return "Zaprogramowany nagłówek";
            case 2004: return "Brak aktywnych stawek VAT";
            case 2005: return "Brak trybu transakcji";
            case 2006: return "Błąd pola cena ( cena <= 0 )";
            case 2007: return "Błąd pola ilość ( ilość <= 0 )";
            case 2008: return "Błąd kwoty total";
            case 2009: return "Błąd kwoty total, równa zero";
            case 2010: return "Przekroczony zakres totalizerów dobowych";
            case 2019: return "Data wykracza poza zakres ważności certyfikatów";
            case 2020: return "Zmiana daty niedozwolona";
            case 2022: return "Zbyt duża różnica dat";
            case 2023: return "Różnica większa niż 2 godziny w trybie użytkownika w trybie fiskalnym";
            case 2024: return "Zły format daty (np. 13 miesiąc )";
            case 2025: return "Data wcześniejsza od ostatniego zapisu do modułu";
            case 2026: return "Błąd zegara";
            case 2027: return "Przekroczono maksymalną liczbę zmian stawek VAT";
            case 2028: return "Próba zdefiniowana identycznych stawek VAT";
            case 2029: return "Błędne wartości stawek VAT";
            case 2030: return "Próba zdefiniowania stawek VAT wszystkich nieaktywnych";
            case 2031: return "Błąd pola NIP";
            case 2032: return "Błąd numeru unikatowego pamięci fiskalnej.";
            case 2033: return "Urządzenie w trybie fiskalnym";
            case 2034: return "Urządzenie w trybie niefiskalnym";
            case 2035: return "Niezerowe totalizery";
            case 2036: return "Urządzenie w stanie tylko do odczytu";
            case 2037: return "Urządzenie nie jest w stanie tylko do odczytu";
            case 2038: return "Urządzenie w trybie transakcji";
            case 2039: return "Zerowe totalizery";
            case 2040: return "Błąd obliczeń walut, przepełnienie przy mnożeniu lub dzieleniu";
            case 2041: return "Próba zakończenia pozytywnego paragonu z wartością 0";
            case 2042: return "Błąd formatu daty początkowej";
            case 2043: return "Błąd formatu daty końcowej";
            case 2045: return "Data początkowa późniejsza od bieżącej daty";
            case 2046: return "Data końcowa wcześniejsza od daty fiskalizacji";
            case 2047: return "Numer początkowy lub końcowy równy zero";
            case 2048: return "Numer początkowy większy od numeru końcowego";
            case 2049: return "Numer raportu zbyt duży";
            case 2050: return "Data początkowa późniejsza od daty końcowej";
            case 2052: return "Brak pamięci w buforze transakcji";
            case 2054: return "Formy płatności nie pokrywają kwoty do zapłaty lub reszty";
            case 2055: return "Błędna linia";
            case 2056: return "Tekst pusty";
            case 2057: return "Przekroczony rozmiar lub przekroczona liczba znaków formatujących";
            case 2058: return "Błędna liczba linii";
            case 2059: return "Błędny kod kreskowy";
            case 2060: return "Błędny stan transakcji";
            case 2062: return "Jest wydrukowana część jakiegoś dokumentu";
            case 2063: return "Błąd parametru";
            case 2064: return "Brak rozpoczęcia wydruku lub transakcji";
            case 2066: return "Brak rozpoczęcia stopki wydruku";
            case 2067: return "Błąd ustawień konfiguracyjnych wydruków / drukarki";
            case 2070: return "Data przeglądu wcześniejsza od systemowej";
            case 2074: return "Błędna długość numeru ID serwisanta";
            
            // From here the codes are grouped in blank-line-separated numeric blocks; the gaps
            // between numbers are codes that take the default branch.
            case 2080: return "Nieparzysta liczba danych w formacie HEX";
            case 2081: return "Niepoprawna wartość dla formatu HEX";
            case 2094: return "Występuje forma płatności jako reszta";
            case 2095: return "Nagłówek za długi";
            case 2096: return "Błędna długość NIP. Wymagane dokładnie 10 cyfr";
            case 2097: return "Wydrukowany nagłówek. Wyłącz oszczędność papieru, i wykonaj raport okresowy";
            case 2098: return "Pamięć fiskalna zapełniona";
            case 2101: return "Zapełnienie bazy";
            case 2102: return "Stawka nieaktywna";
            case 2103: return "Nieprawidłowa stawka VAT";
            case 2104: return "Błąd nazwy";
            case 2105: return "Błąd przypisania stawki";
            case 2106: return "Towar zablokowany";
            case 2107: return "Nie znaleziono w bazie drukarkowej";
            case 2110: return "Błąd autoryzacji";
            case 2207: return "Niedozwolony port TCP";
            case 2211: return "Przerwano komunikację z terminalem!";
            case 2282: return "Niepoprawne dane z terminala";
            case 2284: return "Błąd podczas wykonania komendy";
            case 2287: return "Błąd operacji na porcie komunikacyjnym";
            case 2290: return "Niezrozumiała odpowiedź z terminala";

            case 2501: return "Błędny identyfikator raportu";
            case 2502: return "Błędny identyfikator linii raportu";
            case 2503: return "Błędny identyfikator nagłówka raportu";
            case 2504: return "Zbyt mało parametrów raportu";
            case 2505: return "Raport nie rozpoczęty";
            case 2506: return "Raport rozpoczęty";
            case 2507: return "Błędny identyfikator komendy";
            case 2508: return "Próba wydrukowania szerokiej formatki na papierze 57mm";
            case 2509: return "Maska zakrywa zbyt dużo tekstu";
            case 2521: return "Raport już rozpoczęty";
            // Same text as code 2505; 2521 likewise repeats the meaning of 2506 in different
            // words.
            case 2522: return "Raport nie rozpoczęty";
            case 2523: return "Błędna stawka VAT";
            case 2532: return "Błędna liczba kopii faktur";
            case 2533: return "Pusty numer faktury";
            case 2534: return "Błędny format wydruku";
            case 2535: return "Puste dane nabywcy";
            
            case 2600: return "Błędny typ rabatu/narzutu";
            case 2601: return "Wartość rabatu/narzutu spoza zakresu";

            case 2801: return "Błąd weryfikacji wartości rabatu/narzutu";
            case 2802: return "Błąd weryfikacji wartości linii sprzedaży";
            case 2803: return "Błąd weryfikacji wartości opakowania";
            case 2804: return "Błąd weryfikacji wartości formy płatności";
            case 2805: return "Błąd weryfikacji wartości fiskalnej";
            case 2806: return "Błąd weryfikacji wartości opakowań dodatnich";
            case 2807: return "Błąd weryfikacji wartości opakowań ujemnych";
            case 2808: return "Błąd weryfikacji wartości wpłaconych form płatności";
            case 2809: return "Błąd weryfikacji wartości reszt";
            case 2810: return "Próba zakończenia rozliczenia opakowań z wartościami 0 (przyjętych i wydanych)";

            case 2851: return "Błąd stornowania, błędna ilość";
            case 2852: return "Błąd stornowania, błędna wartość";
            case 2853: return "Błąd stornowania, nie znaleziono opakowania";

            case 2900: return "Stan pamięci chronionej nie pozwala na wydrukowanie tego dokumentu";
            case 2901: return "Nośnik niegotowy, operacja na nośniku trwa";
            case 2902: return "Nośnik nie został poprawnie zweryfikowany.";
            case 2903: return "Pamięć zawiera zbyt dużą ilość danych";
            // Matches code 1039 apart from the trailing period.
            case 2904: return "Pamięć chroniona zapełniona.";
            case 2907: return "Brak dostępu do pamięci chronionej";
            case 2908: return "Nośnik nieprawidłowy - nieodpowiedni dla wybranej operacji";
            case 2911: return "Brak pliku na nośniku";
            case 2913: return "Nośnik nie jest poprawnie zweryfikowany";
            case 2916: return "Trwa weryfikacja nośnika";
            case 2917: return "Błędny typ dokumentu";
            case 2918: return "Dane niedostępne (nieaktualne)";

            case 2930: return "Nie znaleziono dokumentu";
            
            case 3051: return "Nie można zmienić dwa razy waluty ewidencyjnej po RD";
            case 3052: return "Próba ustawienia już ustawionej waluty";
            case 3053: return "Błędna nazwa waluty";
            case 3054: return "Automatyczna zmiana waluty";
            case 3055: return "Błędna wartość przelicznika kursu";
            case 3056: return "Przekroczono maksymalną liczbę zmian walut";

            case 3080: return "Próba zdefiniowania stawek VAT ze starą datą";
            case 3084: return "Automatyczna zmiana stawek VAT";
            case 3085: return "Brak pola daty";
            case 3098: return "Błąd parametru własności kasy";
            case 3099: return "Błąd parametru użytkowania kasy";
            case 3100: return "Brak parametru autoryzacji fiskalizacji";
            case 3102: return "Za krotka nazwa parametru destination";
            case 3103: return "Za krotka nazwa parametru transition";
            case 3104: return "Niedozwolone znaki w porcie docelowym";
            case 3105: return "Niedozwolone znaki w porcie tranzytowym";
            case 3106: return "Błędne parametry w bloku 1";
            case 3107: return "Błędne parametry w bloku 2";
            case 3110: return "Błąd napięcia szuflady";
            
            case 3200: return "Próba wydruku pustego kodu";
            case 3201: return "Kod przekracza obszar papieru lub jest zbyt duży";
            case 3202: return "Nieprawidłowa wartość skali wydruku";
            case 3203: return "Nieprawidłowa wartość parametru Y2X ratio";
            case 3205: return "Kod przekracza dopuszczalny obszar pamięci";
            case 3206: return "Strumień wejściowy przekracza dopuszczalną długość";
            case 3207: return "Liczba kolumn poza zakresem";
            case 3208: return "Liczba wierszy poza zakresem";
            case 3209: return "Poziom korekcji błędów poza zakresem";
            case 3210: return "Liczba pikseli na moduł poza zakresem";
            case 3220: return "Nieobsługiwany typ kodu kreskowego";
            case 3221: return "Błąd zapisu kodu kreskowego";
            case 3222: return "Błąd odczytu kodu kreskowego";

            case 3250: return "Numer grafiki poza zakresem";
            case 3251: return "Brak grafiki w slocie";
            case 3252: return "Grafika tylko do odczytu";
            case 3253: return "Niepoprawny rozmiar grafiki";
            case 3254: return "Przekroczony rozmiar pamięci przeznaczony na grafikę";
            case 3255: return "Błąd zapisu grafiki na pamięć chronioną.";
            case 3256: return "Błąd zapisu grafiki";
            case 3257: return "Poziom drukowalności grafik z kopii poza zakresem";
            case 3258: return "Niepoprawny rozmiar danych";
            case 3260: return "Niepoprawna nazwa grafiki";
            case 3261: return "Błąd odczytu grafiki";
            case 3262: return "Grafika już istnieje";
            case 3263: return "Błąd archiwizowania grafiki";
            case 3264: return "Brak podanego rozmiaru dla grafiki w formacie RAW";
            case 3265: return "Konflikt parametrów: podano rozmiar dla grafiki BMP";
            case 3266: return "Niepoprawny nagłówek dla grafiki BMP";
            case 3267: return "Niepoprawny format grafiki";
            case 3268: return "Programowanie grafiki w toku";
            case 3269: return "Nieudany odczyt grafiki przy odbudowie bazy danych";

            case 3280: return "Tryb pracy już zaprogramowany";
            case 3281: return "Tryb pracy poza zakresem";
            case 3282: return "Błąd zapisu trybu pracy";
            case 3283: return "Błędny kod zmiany trybu pracy";

            case 3432: return "Brak aktywnego połączenia z siecią";

            case 3440: return "Błąd modułu WiFi";
            case 3441: return "Błąd połączenia z siecią WiFi";
            case 3442: return "Interfejs WiFi nieaktywny";

            case 3444: return "Niepoprawny SSID";
            case 3445: return "Moduł WiFi niegotowy";
            case 3446: return "Nieznany błąd modułu WiFi";
            case 3447: return "Nie można skasować połączonej sieci";
            case 3448: return "Nieznana nazwa sieci";
            case 3449: return "Pusty rekord";
            case 3450: return "Niepoprawny zestaw znaków";
            case 3451: return "Numer wersji modułu WiFi niedostępny";
            case 3459: return "Błędna długość kodu PIN";
            case 3460: return "Błąd modułu Bluetooth";
            case 3461: return "Interfejs Bluetooth nieaktywny";
            case 3465: return "Nie można skasować urządzenia";
            case 3466: return "Upłynął czas parowania urządzeń";
            case 3470: return "Interfejs Bluetooth niedostępny";
            // Same text as code 3442.
            case 3471: return "Interfejs WiFi nieaktywny";
            case 3472: return "Interfejs COM nieaktywny";

            case 3500: return "Błąd otwarcia pliku";
            case 3501: return "Błąd odczytu nośnika";
            case 3502: return "Błąd zapisu na nośnik";
            case 3503: return "Brak pamięci zewnętrznej";
            case 3504: return "Błąd operacji na pamięci masowej";

            case 3520: return "Nie znaleziono katalogu z logami";

            case 3700: return "Błąd pobierania aktualizacji";
            case 3701: return "Błąd otwarcia pliku aktualizacji";
            case 3702: return "Błąd odczytu z pliku aktualizacji";
            case 3703: return "Błąd zapisu do pliku aktualizacji";
            case 3704: return "Błąd połączenia z serwerem aktualizacji";
            case 3705: return "Błąd deszyfrowania aktualizacji";
            case 3706: return "Niewłaściwa zawartość pobranego pliku aktualizacji";
            case 3707: return "Trwa sprawdzanie aktualizacji. Spróbuj ponownie później";
            case 3708: return "Niekompletny plik z aktualizacją";
            case 3709: return "Brak weryfikacji wersji";
            case 3710: return "Nieprawidłowy adres url aktualizacji";
            case 3711: return "Nie można wykonać RD!";
            case 3712: return "Aktualizacja zakończona błędem";
            case 3713: return "Brak możliwości wymiany kluczy. Zakończ aktualizację";
            case 3714: return "Aktualizacja gotowa do instalacji";

            case 3720: return "Błąd utworzenia pliku z certyfikatem";
            case 3721: return "Błąd kopiowania certyfikatu";
            case 3722: return "Błąd kasowania certyfikatu";
            case 3723: return "Zbyt duży rozmiar pliku z certyfikatem";
            case 3724: return "Błąd odczytu pliku z certyfikatem";
            case 3725: return "Certyfikat nie istnieje";
            case 3726: return "Błąd utworzenia pliku csr";
            case 3727: return "Nieprawidłowy plik certyfikatu";
            case 3728: return "Upłynął termin ważności certyfikatu";
            case 3729: return "Błąd weryfikacji certyfikatu";
            case 3730: return "Certyfikat nie jest jeszcze ważny";
            case 3731: return "Nie znaleziono katalogu z certyfikatami";
            case 3732: return "Osiągnięto maksymalną ilość wymiany kluczy publicznych";
            case 3733: return "Sprzedaż zablokowana. Brak przekazanych kluczy do Repozytorium";
            case 3734: return "Za mało zdarzeń do wykonania operacji";
            case 3735: return "Sprzedaż zablokowana. Wgraj nowe certyfikaty";
            case 3738: return "Błąd wymiany certyfikatów. Wykonaj synchronizację czasu";

            case 3750: return "Błąd modułu szyfrującego";
            case 3751: return "Błąd podczas generowania kluczy";
            case 3752: return "Za mało pamięci w module szyfrującym";
            case 3753: return "Niepoprawny stan modułu szyfrującego";
            
            case 3800: return "Błąd utworzenia wydruku";
            case 3802: return "Błąd zakończenia wydruku";
            case 3804: return "Trwa wydruk";

            case 3901: return "Błąd odczytu z pliku";
            case 3902: return "Błąd utworzenia pliku";
            case 3903: return "Operacja w toku. Spróbuj ponownie";
            case 3904: return "Błąd komunikacji z serwerem CPD";
            case 3905: return "Odmowa fiskalizacji, błędny numer fabryczny";
            case 3906: return "Odmowa fiskalizacji, błędny numer unikatowy";
            case 3907: return "Odmowa fiskalizacji, błędny numer ewidencyjny";
            case 3908: return "Odmowa fiskalizacji, błędny numer NIP";
            case 3909: return "Odmowa fiskalizacji, brak uprawnień serwisanta";
            case 3910: return "Odmowa fiskalizacji, błędny numer fabryczny lub unikatowy";
            case 3911: return "Odmowa fiskalizacji, błędny numer fabryczny lub ewidencyjny";
            case 3912: return "Odmowa fiskalizacji, operacja niedopuszczalna";
            case 3913: return "Odmowa fiskalizacji, kasa w trakcie fiskalizacji z innym NIP";
            case 3914: return "Odmowa fiskalizacji, brak lub błędny numer ewidencyjny";
            case 3915: return "Odmowa fiskalizacji, kasa nie wyrejestrowana";
            case 3916: return "Odmowa fiskalizacji, pamięć fiskalna zamknięta";
            case 3917: return "Odmowa fiskalizacji, błędny numer NIP lub numer ewidencyjny";
            case 3918: return "Odmowa fiskalizacji, poprzednia pamięć fiskalna nie zamknięta";
            case 3919: return "Odmowa fiskalizacji, błąd techniczny, skontaktuj się z administratorem";
            case 3920: return "Operacja nieudana";
            case 3921: return "Błędne dane z Ministerstwa";
            case 3922: return "Zbyt krótki identyfikator Urzędu Skarbowego";
            case 3923: return "Dozwolone tylko cyfry w ident. Urzędu Skarbowego";
            case 3924: return "Adres zbyt krótki";
            case 3926: return "Zbyt wczesne wywołanie połączenia z serwerem";
            case 3927: return "Nieprawidłowy adres url";
            case 3928: return "Urządzenie wyrejestrowane";
            case 3929: return "Sprzedaż zablokowana. Brak klucza współdzielonego";
            case 3930: return "Odmowa fiskalizacji, kasa zafiskalizowana";
            case 3931: return "Odmowa fiskalizacji, brak certyfikatów kasy";
            case 3932: return "Odmowa fiskalizacji, NIP właściciela inny niż w certyfikacie";
            case 3933: return "Odmowa fiskalizacji, brak weryfikacji oprogramowania";

            // Same text as code 2930.
            case 4000: return "Nie znaleziono dokumentu";

            case 4100: return "Brak zdarzeń w podanym zakresie";
            case 4101: return "Błąd zapisu zdarzenia w pamięci";
            case 4102: return "Przepełnienie pamięci fiskalnej. Wezwij serwis.";
            case 4103: return "Przepełnienie pamięci zdarzeń";
            case 4104: return "Brak miejsca w kolejce zdarzeń";
            case 4105: return "Błędny typ zdarzenia";
            case 4201: return "Brak lub błędna nazwa firmy w danych podatnika";
            case 4202: return "Brak lub błędny kod pocztowy w danych podatnika";
            case 4203: return "Brak lub błędna nazwa miasta w danych podatnika";
            case 4204: return "Brak lub błędna nazwa urzędu pocztowego w danych podatnika";
            case 4205: return "Brak lub błędna nazwa ulicy w danych podatnika";
            case 4206: return "Brak lub błędny numer domu w danych podatnika";
            case 4207: return "Brak lub błędny numer lokalu w danych podatnika";
            case 4208: return "Brak lub błędne dodatkowe dane w danych podatnika";
            case 4209: return "Błędny format kodu pocztowego";
            case 4250: return "Kolejka danych do eDokumentu pełna";
            case 4251: return "Błąd wysyłania danych";
            case 4252: return "Błąd otwarcia pliku";
            case 4253: return "Błąd zapisu do pliku";
            case 4254: return "Błąd podczas podpisywania pliku";
            // Same text as codes 3927 and 4454.
            case 4255: return "Nieprawidłowy adres url";
            case 4256: return "EDokument w trakcie wysyłki";
            case 4257: return "Zarejestrowano eDokument dla ostatniego paragonu";
            case 4258: return "Zdefiniowano parametr IDZ dla kolejnego eDokumentu";
            case 4259: return "Nieprawidłowy rozmiar adresu url";
            case 4260: return "Nieprawidłowy rodzaj certyfikatu";
            case 4271: return "Nieprawidłowy rozmiar odcisku";
            case 4272: return "Pusty adres URL";
            case 4273: return "Nie ma skonfigurowanego adresu serwera";
            case 4275: return "Nieudana próba połączenia testowego";
            case 4276: return "Brak grafiki do wysłania";
            case 4277: return "Nieprawidłowe pole IDZ";
            
            case 4454: return "Nieprawidłowy adres url";
            
            case 4900: return "Brak identyfikatora portu docelowego";
            case 4901: return "Identyfikator portu docelowego już istnieje";
            case 4902: return "Zdefiniowano nadmiarową liczbę portów przesiadkowych";
            case 4903: return "Błędne dane portu";

            // Seven consecutive codes, 50 to 56, share one generic message.
            case 50: case 51: case 52: case 53: case 54: case 55: case 56:
                return "Błąd wykonywania operacji przez kasę";

            // The cases from here on are not in numeric order, for example 382 comes after 388.
            // Adding a code requires checking the whole switch for an existing case, since Java
            // rejects duplicate case labels.
            case 360: return "Znaleziono zworę serwisową";
            case 361: return "Nie znaleziono zwory";

            case 364: return "Błędne hasło w sensie niezgodności z poprawnością składniową";
            case 365: return "Błędne hasło w sensie niezgodności z tym z bazy";
            case 701: return "Błąd numeru tonu";

            case 383: return "Brak raportu dobowego";
            case 384: return "Brak rekordu w pamięci";
            
            case 387: return "Sprzedaż zablokowana. Brak miejsca w pamięci";
            case 388: return "Operacja zablokowana. Brak miejsca w pamięci";

            case 382: return "Próba wykonania raportu zerowego";
            case 706: return "Błąd czasu wyłączenia";
            case 705: return "Błąd czasu uśpienia";
            case 703: return "Błąd stawki VAT";
            case 702: return "Błąd długości impulsu szuflady";
            case 709: return "Błędny atrybut nagłówka";
            case 720: return "Błędny identyfikator portu";
            case 713: return "Błędne parametry konfiguracji";
            case 2701: return "Błąd identyfikatora stawki podatkowej";
            case 2704: return "Zbyt słaby akumulator";
            case 2703: return "Przekroczona liczba dodatkowych stopek";
            case 2702: return "Błędny identyfikator dodatkowej stopki";
            case 2707: return "Błędna konfiguracja ładowarki";
            case 2706: return "Brak zasilacza";
            case 2705: return "Błędny identyfikator typu formy płatności";
            case 2710: return "Usługa o podanym identyfikatorze nie jest uruchomiona";

            case 2712: return "Wartość czasu poza zakresem";
            case 500: return "Przepełnienie statystyki minimalnej";
            case 501: return "Przepełnienie statystyki maksymalnej";
            case 502: return "Przepełnienie stanu kasy";
            case 503: return "Wartość stanu kasy po wypłacie staje się ujemna (przyjmuje się stan zerowy kasy)";

            case 40: return "Komenda niedozwolona dla danego interfejsu";
            case 41: return "Zasoby zajęte przez inny interfejs";

            case 404: return "Wprowadzono nieprawidłowy kod kontrolny";
            case 480: return "Drukarka już autoryzowana, bezterminowo";
            case 481: return "Nie rozpoczęto jeszcze autoryzacji";
            case 482: return "Kod już wprowadzony";
            case 483: return "Próba wprowadzenia błędnych wartości";
            case 484: return "Minął czas pracy kasy, sprzedaż zablokowana";
            case 485: return "Błędny kod autoryzacji";
            case 486: return "Blokada autoryzacji. Wprowadź kod z klawiatury";
            case 487: return "Użyto już maksymalnej liczby kodów";
            case 488: return "Subskrypcja wygasła, sprzedaż zablokowana";
            case 714: return "Błędna wartość kontrastu wyświetlacza";
            case 715: return "Błędna wartość podświetlenia wyświetlacza";
            case 716: return "Błędna wartość czasu zaniku podświetlenia";
            case 717: return "Za długa linia nagłówka albo stopki";
            case 718: return "Błędna konfiguracja komunikacji";
            case 719: return "Błędna konfiguracja protokołu kom";
            case 721: return "Błędny numer tekstu reklamowego";
            case 722: return "Podany czas wychodzi poza wymagany zakres";
            case 723: return "Podana data/czas niepoprawne";
            case 724: return "Inna godzina w różnicach czasowych 0<=>23";
            case 726: return "Błędna zawartość tekstu w linii wyświetlacza";
            case 727: return "Błędna wartość dla przewijania na wyświetlaczu";
            case 728: return "Błędna konfiguracja portu";
            case 729: return "Błędna konfiguracja monitora transakcji";
            case 730: return "Port zajęty przez PC1";
            case 731: return "Port zajęty przez TCP/IP";
            case 732: return "Port zajęty przez monitor";
            case 733: return "Port zajęty";
            case 734: return "Port zajęty przez tunelowanie";
            case 735: return "Port zarezerwowany na usługi systemowe";
            case 736: return "Port zajęty przez PC2";
            case 738: return "Nieprawidłowa konfiguracja sieci";
            case 739: return "Nieprawidłowy typ wyświetlacza";
            case 740: return "Dla tego typu wyświetlacza nie można ustawić czasu zaniku podświetlenia";
            case 741: return "Wartość czasu spoza zakresu";
            case 745: return "Błędny numer strony kodowej";
            case 746: return "Błędna konfiguracja ramki monitora transakcji";
            case 747: return "DHCP aktywne. Funkcja niedostępna";
            case 748: return "DHCP dozwolone tylko przy transmisji sieciowej";
            case 752: return "Protokół Thermal jest niedostępny po interfejsie TCP/IP";
            case 762: return "Nie znaleziono adresu IP";
            case 820: return "Negatywny wynik testu";
            case 821: return "Brak testowanej opcji w konfiguracji";
            case 857: return "Brak pamięci na inicjalizację bazy drukarkowej";
            case 901: return "Rekord już zaprogramowany";
            case 903: return "Rekord nie istnieje";
            case 905: return "Baza jest pełna";
            case 910: return "Nazwa nie jest unikalna";
            case 974: return "Niepoprawny kontekst bazy danych";
            case 975: return "Nie ma więcej rekordów wg kontekstu";

            case 460: return "Błąd zegara w trybie fiskalnym";
            case 461: return "Błąd zegara w trybie niefiskalnym";
            case 462: return "Błąd synchronizacji zegara z serwerem";
            case 463: return "Podana data nie istnieje";
            case 464: return "Nieprawidłowa strefa czasowa";

            case 499: return "Aktywny protokół Thermal. Proszę zmienić protokół";
            case 700: return "Błędny adres IP";

            // Any code without a case ends here. The bundle text is looked up by key and
            // String.format substitutes the code for %d, so an unlisted code such as 9999 still
            // yields a message that contains the number.
            default: return String.format(
                MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"), error
            );
        }
    }
}
