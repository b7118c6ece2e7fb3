/*
 * Builds the two-byte body of the barcode prefix command. The first byte is the PLU type value
 * minus one, or 0 when no type is set, so a type value of 1 is sent as 0. The second byte is the
 * prefix itself. A null prefix or one outside 0 to 99 throws IllegalStateException before anything
 * is written.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.shtrih.BarcodePrefix;
import su.obvaza.netscales.util.Utils;

class PrefixDatagramBuilder extends AbstractDatagramBuilder {

    private final BarcodePrefix prefix;

    public PrefixDatagramBuilder(BarcodePrefix prefix) {
        super();
        this.prefix = prefix;
    }

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException {
        if (prefix.getPrefix() == null) {
            throw new IllegalStateException("Prefix can't be null");
        }
        if (prefix.getPrefix() < 0 || prefix.getPrefix() > 99) {
            throw new IllegalStateException("Prefix must be in the range [0..99]");
        }
        if (prefix.getPluType() != null) {
            baos.write(Utils.int8ToByte(prefix.getPluType().getValue() - 1));
        } else {
            //Default
            baos.write(0x00);
        }
        baos.write(Utils.int8ToByte(prefix.getPrefix()));
    }
}
