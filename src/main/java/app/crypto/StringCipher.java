/*
 * Encrypts and decrypts byte arrays as text, with each byte written as three decimal digits and
 * eight bytes per cipher block. The key is mixed from two strings into 16 bytes and handed to
 * DesCipher as two 8-byte halves.
 */
package app.crypto;

import app.util.TextUtils;

final class StringCipher {

    private final DesCipher des = new DesCipher();

    StringCipher(boolean encrypt, String k1, String k2) {
        if (encrypt)
            des.setEncryptMode();
        else
            des.setDecryptMode();
        setKey(k1, k2);
    }

    private void setKey(String k1, String k2) {
        byte[] key = new byte[16];
        // Each byte is the XOR of the uppercased characters at that position in k1 and k2;
        // positions past both strings stay 0 and characters past 16 are ignored, so k1="ab", k2=""
        // gives 'A','B', then zeros.
        for (int i = 0; i < 16; i++) {
            key[i] = 0;
            if (k1.length() > i)
                key[i] ^= toKeyByte(k1.charAt(i));
            if (k2.length() > i)
                key[i] ^= toKeyByte(k2.charAt(i));
        }
        des.setEncryptMode();
        des.setKeys(TextUtils.subArray(key, 0, 8),
                TextUtils.subArray(key, 8, 8));
    }

    private byte toKeyByte(char c) {
        // Only the first byte of the Windows-charset encoding is used.
        return TextUtils.toBytes(TextUtils.convertCharset(String.valueOf(Character.toUpperCase(c)), TextUtils.Charset.UTF8, TextUtils.Charset.WINDOWS))[0];
    }

    byte[] decrypt(String data) throws CryptoException {
        byte[] inbuff = new byte[8];
        byte[] rslt;

        // dane komórek każda komórka ma rozmiar 3 cyfry * 8 bajtów
        if (data.length() % 24 != 0)
            throw new CryptoException("Rozmiar bloku do zdekodowania musi być podzielny przez 24 (3 cyfry * 8 bajtów)");

        int outBuffIdx = 0;
        rslt = new byte[data.length() / 3];

        // There are 24 characters per block, so 48 characters give two blocks and 16 bytes.
        for (int blockNr = 0; blockNr < data.length() / 8 / 3; ++blockNr) {
            for (int i = 0; i < 8; ++i) {
                try {
                    int idx = (blockNr * 8 + i) * 3;
                    // Values above 255 keep only their low 8 bits, so "300" yields 44.
                    inbuff[i] = (byte) (Integer.valueOf(data.substring(idx, idx + 3)) & 0xff);
                } catch(NumberFormatException e) {
                    throw new CryptoException("Nieprawidłowy ciąg do zdekodowania");
                }
            }
            des.decryptBlock(inbuff, null);
            for (int i = 0; i < 8; ++i) {
                rslt[outBuffIdx] = inbuff[i];
                ++outBuffIdx;
            }
        }
        return rslt;
    }

    String encrypt(byte[] src, boolean noenc) throws CryptoException {
        byte[] inbuff = new byte[8];
        String tmp;

        // dane komórek każda komórka ma rozmiar 3 cyfry * 8 bajtów
        int blockCount = (src.length + 7) / 8;
        // Empty input yields "" when noenc is true; otherwise it yields one all-zero block of 24
        // digits.
        if (blockCount == 0)
            if (noenc)
                blockCount = 0;
            else
                blockCount = 1;

        String rslt = "";

        // szyfrujemy kolejne bloki 8 bajtowe
        for (int blockNr = 0; blockNr < blockCount; ++blockNr) {
            for (int i = 0; i < 8; ++i) {
                // The last block is zero-padded: 10 bytes give two blocks and 48 digits.
                if (blockNr * 8 + i < src.length)
                    inbuff[i] = src[blockNr * 8 + i];
                else
                    inbuff[i] = 0;
            }
            des.encryptBlock(inbuff, null);
            for (int i = 0; i < 8; ++i) {
                // Bytes print unsigned and zero-padded, so -1 becomes "255" and 7 becomes "007".
                tmp = String.format("%03d", inbuff[i] & 0xff);
                rslt += tmp;
            }
        }
        return rslt;
    }
}
