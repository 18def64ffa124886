package udr.model;

/**
 * Identifier with no value.
 */
class IdentifierImpl implements UdrIdentifier {

    @Override
    public UdrIdentifier copy() {
        return new IdentifierImpl();
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
