package pricing.discount;

import app.decimal.Decimal;

public class PriceSplit {
    
    private final Decimal gross;
    private final Decimal net;
    private final Decimal tax;

    /**
     * All three fields are final and set once here.
     */
    public PriceSplit(Decimal net, Decimal gross, Decimal tax) {
        this.net = net;
        this.gross = gross;
        this.tax = tax;
    }

    public Decimal getGross() {
        return gross;
    }

    public Decimal getNet() {
        return net;
    }
    
    
}
