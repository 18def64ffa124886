package udr.model;

/**
 * Immutable name, type and value of one record field.
 */
class FieldImpl implements UdrStruct.UdrField {
    private final String name;
    private final UdrStruct.UdrType type;
    private final Object value;

    FieldImpl(String name, UdrStruct.UdrType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    @Override
    public UdrStruct.UdrType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
