/*
 * Reports which of five markup kinds, from none to value-based, applies.
 */
package pricing.markup;

public interface MarkupProvider {
    enum MarkupType {
        NONE,           // brak
        RATE,
        VALUE,
        MARKUP_RATE,
        MARKUP_VALUE
    }
    
    MarkupType getType();
}
