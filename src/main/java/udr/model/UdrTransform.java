/*
 * Contract for a step that takes a record builder and returns one.
 */
package udr.model;

public interface UdrTransform {
    DataRecordBuilder transform(DataRecordBuilder input);
}
