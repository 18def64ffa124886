package app.util;

import java.text.ParseException;

/**
 * The bits of a printer status value, with optional names for single bits; bit 0 is the least
 * significant one.
 */
public class BitSet {

    private int value;
    private final String[] labels = new String[32];

    public BitSet(int value) {
        this.value = value;
    }

    public BitSet(byte value) {
        this(value & 0xFF);
    }

    /**
     * Names for bits 0, 1, ... in order, and the initial value.
     */
    public BitSet(String[] labels, int value) {
        this(value);
        System.arraycopy(labels, 0, this.labels, 0, labels.length);
    }

    /**
     * Bits written most significant first, e.g. "11111001" = 0xF9.
     */
    public BitSet(String bits) throws ParseException {
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c != '0' && c != '1')
                throw new ParseException(bits, i);
            value = (value << 1) | (c - '0');
        }
    }

    public void setLabel(int bit, String label) {
        labels[bit] = label;
    }

    public void setByte(byte b) {
        value = b & 0xFF;
    }

    public boolean get(int bit) {
        return (value & (1 << bit)) != 0;
    }

    public void clear(int bit) {
        value &= ~(1 << bit);
    }

    public int toInt() {
        return value;
    }

    /**
     * The names of the set bits joined with commas; a set bit without a name shows as its
     * number.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int bit = 0; bit < 32; bit++) {
            if (!get(bit))
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(labels[bit] != null ? labels[bit] : String.valueOf(bit));
        }
        return sb.toString();
    }
}
