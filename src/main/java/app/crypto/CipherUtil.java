/*
 * Static helpers that each build a fresh StringCipher from the key strings and run one decrypt or
 * encrypt over text made of three-digit decimal byte values; readRecords hands the path to a new
 * RecordFile.
 */
package app.crypto;

public final class CipherUtil {

    public static byte[] decryptBytes(String password, String in) throws CryptoException {
        StringCipher dc = new StringCipher(true, password, "");
        return dc.decrypt(in);
    }

    /**
     * Arguments run (in, password), the reverse of decryptBytes. Byte 0 is a length prefix:
     * [3,'a','b','c',0,0,0,0] gives "abc"; a negative prefix or one not below the buffer length
     * throws.
     */
    public static String decryptString(String in, String password) throws CryptoException {
        byte[] buff = decryptBytes(password, in);
        if (buff.length == 0)
            return "";
        if (buff[0] < 0 || buff[0] >= buff.length)
            throw new CryptoException("Nieprawidłowa długość zdekodowanego ciągu");
        byte[] rslt = new byte[buff[0]];
        for (int i = 1; i < buff[0] + 1; ++i)
            rslt[i - 1] = buff[i];
        return new String(rslt);
    }

    public static byte[] decryptBlocks(boolean encrypt, String k1, String k2, String in) throws CryptoException {
        StringCipher cipher = new StringCipher(encrypt, k1, k2);
        return cipher.decrypt(in);
    }

    public static String encryptString(boolean encrypt, String k1, String k2, byte[] in, boolean zeroLen) throws CryptoException {
        StringCipher cipher = new StringCipher(encrypt, k1, k2);
        return cipher.encrypt(in, zeroLen);
    }

    public static ConfigRecord[] readRecords(String fileName, String password) throws CryptoException {
        return new RecordFile(password).readRecords(fileName);
    }
}
