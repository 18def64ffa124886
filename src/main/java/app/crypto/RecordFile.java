/*
 * Reads fixed 1055-byte records (marker byte, 1053-byte body, marker byte). Each body is unpacked
 * into 920 bytes, XOR-decoded with a repeating key, stripped of 8 leading bytes, and the remaining
 * 912 digit characters are decrypted with the password into a ConfigEntry; the file is opened per
 * readRecords call and closed in its finally block.
 */
package app.crypto;

import app.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

final class RecordFile {

    // klucz XOR (wartość zastępcza), zakończony zerem
    private static final int[] xorKey = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0};

    private RandomAccessFile file = null;
    private final String password;

    RecordFile(String password) {
        this.password = password;
    }

    private void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the handle lets the next openFile reopen the file instead of returning
            // early.
            file = null;
        }
    }

    private byte[] xorDecode(byte[] in) {
        int length;
        byte[] res = new byte[in.length];

        // The key length is found by scanning to its terminating 0 entry; the key then repeats
        // across the input.
        for (length = 0; xorKey[length] != 0; ++length) {}
        for (int i = 0; i < in.length; ++i) {
            int ki = i % length;
            res[i] = (byte) (xorKey[ki] ^ in[i]);
        }
        return res;
    }

    private void openFile(String path, boolean readOnly) throws CryptoException {
        if (file != null)
            return;
        try {
            file = new RandomAccessFile(new File(path),readOnly ? "r" : "rws");
        } catch (Exception e) {
            throw new CryptoException("Błąd otwarcia pliku \"" + path + "\"", e);
        }
    }

    private ConfigRecord parseRecord(byte[] buf) throws CryptoException {
        byte[] tmp = new byte[920];

        for (int i = 0; i < 920; ++i) {
            int idx;
            byte bit;
            idx = i / 7;
            bit = (byte) (1 << (i - idx * 7));
            // Body bytes from 921 on form a flag bitmap using 7 bits per byte: for i=10 the test
            // is bit 3 of buf[922]. A set flag means buf[i] is a hex digit character, stored as
            // its value 0..15; byte 920 is never read.
            if ((buf[idx + 921] & bit) == 0) {
                tmp[i] = buf[i];
            } else {
                if (buf[i] >= '0' && buf[i] <= '9') {
                    tmp[i] = (byte) (buf[i] - '0');
                } else if (buf[i] >= 'A' && buf[i] <= 'F') {
                    tmp[i] = (byte) (buf[i] - 'A' + 10);
                } else {
                    throw new CryptoException("Błąd podczas dekodowania pliku ENC");
                }
            }
        }
        tmp = xorDecode(tmp);
        // Dropping 8 bytes leaves 912 characters, 38 blocks of 24, which decrypt to 304 bytes.
        tmp = TextUtils.subArray(tmp, 8, tmp.length - 8);
        return new ConfigEntry(new StringCipher(true, this.password, "").decrypt(new String(tmp)));
    }

    ConfigRecord[] readRecords(String fileName) throws CryptoException {
        List<ConfigRecord> l = new ArrayList<>();

        openFile(fileName, true);
        try {
            // Trailing bytes short of a full record are ignored.
            int recordCount = (int) (file.length() / 1055);
            byte[] buf = new byte[1053];
            file.seek(0);
            for (int i = 0; i < recordCount; ++i) {
                file.readByte(); // pomijamy znacznik poczatku rekordu
                file.read(buf);   // czytamy rekord
                file.readByte(); // pomijamy znacznik konca rekordu
                l.add(parseRecord(buf));
            }
        } catch(Exception ex){
            // Any failure, including a CryptoException from parsing, is rewrapped with its
            // message.
            throw new CryptoException(ex.getMessage(), ex);
        } finally {
            closeFile();
        }
        return l.toArray(new ConfigRecord[l.size()]);
    }
}
