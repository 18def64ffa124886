/*
 * Empty package-private class with no members.
 */
package fiscal.printer;

class PrinterMarker {
}
