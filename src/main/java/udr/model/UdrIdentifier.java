/*
 * Contract for identifier values; copyStruct duplicates them through copy.
 */
package udr.model;

public interface UdrIdentifier {
    UdrIdentifier copy();
    boolean isNull();
}
