package app.report.element;

/**
 * Interfejs znacznikowy elementów raportu.
 */
public interface ReportElement {
}
