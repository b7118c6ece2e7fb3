/*
 * Frames a body as STX, a one-byte length, the body, then an LRC computed over the length byte and
 * the body, so a 5-byte body becomes an 8-byte frame. unwrap does the reverse for replies by
 * dropping the first 4 bytes and the last byte. parseResponseCode reads byte index 3 as the status
 * and throws when the reply is null or shorter than 4 bytes.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.shtrih.ShtrihPackage;
import su.obvaza.netscales.util.Utils;

class ShtrihPackageWrapperImpl implements ShtrihPackageWrapper {

    @Override
    public byte[] wrap(byte[] bodyPkg) throws IOException {
        byte[] packageToLrc;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            baos.write(Utils.int8ToByte(bodyPkg.length));//Длина сообщения

            if (bodyPkg.length > 0) {
                baos.write(bodyPkg);
            }
            byte lrc = Utils.calculateLRC(baos.toByteArray());
            baos.write(lrc);
            packageToLrc = baos.toByteArray();

        }

        // STX is added after the LRC is computed, so it is not part of the checksum.
        return ArrayUtils.addAll(new byte[] {ShtrihPackage.STX}, packageToLrc);
    }

    @Override
    public byte[] unwrap(byte[] pkg) {
        // Skip the 4-byte response header and the trailing LRC
        byte[] body = new byte[pkg.length - 5];
        System.arraycopy(pkg, 4, body, 0, body.length);
        return body;
    }

    @Override
    public int parseResponseCode(byte[] responseData) throws ConnectionNetScalesException {
        if (responseData == null || responseData.length < 4) {
            throw new ConnectionNetScalesException("Empty response");
        }

        // The mask turns the signed byte into 0 to 255, so a byte of -1 reads as status 255.
        return 0xFF & responseData[3];
    }
}
