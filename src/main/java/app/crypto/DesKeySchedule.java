/*
 * Expands an 8-byte key into sixteen 48-bit round subkeys: 56 key bits are selected into two
 * 28-bit halves, both rotated left once or twice per round as shiftTable says, and 48 bits picked
 * from them fill subkeys[round]; ready turns true once generateSubkeys has run.
 */
package app.crypto;

final class DesKeySchedule {

    private final static byte[] pc1Table = {
            57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35,
            27, 19, 11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54,
            46, 38, 30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
    };

    private final static byte[] pc2Table = {
            14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27,
            20, 13, 2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56,
            34, 53, 46, 42, 50, 36, 29, 32
    };

    private final static byte[] shiftTable = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    byte[][] subkeys = new byte[16][6];
    boolean ready = false;

    private int toUnsigned(byte value) {
        return (value & 0xff);
    }

    private byte bitMask(int bit) {
        return (byte) (1 << bit);
    }

    void generateSubkeys(byte[] key) {
        byte[] temp = new byte[7];
        // Bits are only OR-ed in below, so both buffers start zeroed; otherwise a repeat call
        // would keep bits of the previous key.
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 6; j++) this.subkeys[i][j] = 0;
        for (int i = 0; i < 7; i++) temp[i] = 0;

        for (int i = 0; i < 56; i++) {
            // Key bit n is bit (n-1)%8 of byte (n-1)/8; entry 57 reads bit 0 of key[7].
            if ((bitMask((((DesKeySchedule.pc1Table[i] - 1) % 8))) & key[(DesKeySchedule.pc1Table[i] - 1) / 8]) != 0)
            {
                temp[i / 8] |= (bitMask((i % 8)));
            }
        }
        long c = (toUnsigned(temp[0]) + toUnsigned(temp[1]) * 256 +
                toUnsigned(temp[2]) * 65536 + toUnsigned(temp[3]) * 16777216);

        // d takes selected bits 28..55 (the high nibble of temp[3], then temp[4..6]); the low 28
        // bits of c hold bits 0..27.
        long d = ((toUnsigned(temp[3]) >> 4) + toUnsigned(temp[4]) * 16l +
                toUnsigned(temp[5]) * 4096l + toUnsigned(temp[6]) * 1048576l);
        for (int i = 0; i < 16; i++) {
            c = c << 1;
            // 28-bit left rotate: a bit reaching position 28 moves to bit 0, so 0x08000000 becomes
            // 0x00000001.
            if ((c & 0x10000000l) != 0l) c = c ^ 0x10000001l;
            d = d << 1;
            if ((d & 0x10000000l) != 0l) d = d ^ 0x10000001l;
            if (shiftTable[i] > 1) {
                c = c << 1;
                if ((c & 0x10000000l) != 0l) c = c ^ 0x10000001l;
                d = d << 1;
                if ((d & 0x10000000l) != 0l) d = d ^ 0x10000001l;
            }
            for (int j = 0; j < 48; j++) {
                // Entries up to 28 read bit entry-1 of c, higher ones bit entry-29 of d; a set bit
                // turns on bit j%8 of byte j/8.
                if (pc2Table[j] <= 28) {
                    if (((1l << (pc2Table[j] - 1)) & c) != 0l)
                        subkeys[i][j / 8] |= (bitMask((j % 8)));
                } else {
                    if (((1l << (pc2Table[j] - 29)) & d) != 0l)
                        subkeys[i][j / 8] |= (bitMask((j % 8)));
                }
            }
        }
        this.ready = true;
    }
}
