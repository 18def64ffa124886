/*
 * Pricing model exposing a decimal value type and its markup provider.
 */
package pricing.model;

import app.decimal.Decimal;
import pricing.markup.MarkupProvider;

/**
 * Model cennikowy.
 */
public interface PriceModel  {
    public Decimal getValueType();
    public MarkupProvider getMarkup();
}
