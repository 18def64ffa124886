package app.report.layout;

public enum PageSection {

    Basic,             // podstawowe dane wydrukowanego raportu
    NotFirstPageHeader, // nagłówek raportu rozszerzony o nr raportu i bloki systemowe
    TableHeader,    // nagłówek dokumentu protokołu
    TableLine,      // linia protokołu
    TableFooter,    // podsumowanie dokumentu protokołu
    PageFooter    // stopka strony raportu
}
