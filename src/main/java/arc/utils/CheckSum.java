package arc.utils;

import java.util.zip.CRC32;

/**
 * A CRC-32 check sum of the bytes given to update().
 */
public class CheckSum {

    public CheckSum() {
        _crc = new CRC32();
    }

    public long value() {
        return _crc.getValue();
    }

    /**
     * Only the low 8 bits of b are used, so a signed byte counts as its unsigned value.
     */
    public void update(int b) {
        _crc.update(b);
    }

    public void update(byte[] b, int off, int len) {
        _crc.update(b, off, len);
    }

    private CRC32 _crc;
}
