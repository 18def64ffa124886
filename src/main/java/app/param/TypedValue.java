/*
 * A parameter's type, null flag and raw value, used to render SQL text.
 */
package app.param;

public interface TypedValue {
    enum ValueType { TIMESTAMP, NUMBER, INTEGER, STRING, BOOLEAN }
    boolean isNull();
    ValueType getType();
    Object getValue();
}
