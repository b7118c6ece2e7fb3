/*
 * Builds and parses the byte frames exchanged with the scale. A frame is opcode0, opcode1, a
 * 4-byte address, a comma, a 2-byte length, a colon, the body, a colon, a checksum byte and CR, so
 * 13 bytes plus the body. create() returns a builder with opcodes 87 and 76, a zero address and an
 * empty body; the chained setters and a setBody overload fill it in, and build() serializes it,
 * computing the checksum at that moment. The static createBody methods lay each record out in
 * fixed-width, zero-padded fields, and parsePackageFromByteArray reads a reply back by fixed
 * offsets.
 */
package su.obvaza.netscales.cas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.util.Utils;

public class CasPackage {

    private static final Logger log = LoggerFactory.getLogger(CasPackage.class);

    public static final byte COMMA = ','; // 0x2C
    public static final byte COLON = ':'; //0x3a
    public static final byte CR = 0x0D; // CR - 13

    /**
     * The first two bytes of a frame.
     */
    private byte opcode0;
    private byte opcode1;
    /**
     * Written as is, so it must stay 4 bytes to keep the offsets that parsePackageFromByteArray
     * relies on.
     */
    private byte[] address = new byte[4];
    /**
     * Usually the encoded body.length. The PLU-with-cap and DirectMessage overloads of setBody
     * instead declare the full ingredients length.
     */
    private byte[] bodyLength = new byte[2];
    private byte[] body;
    /**
     * Zero until build() or parsing sets it.
     */
    private byte cs;

    /**
     * Needs a non-null body, which create() supplies as an empty array. An empty body gives a
     * 13-byte frame.
     */
    private byte[] prepareDataToSend() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(opcode0);
        baos.write(opcode1);
        baos.write(address);
        baos.write(COMMA);
        baos.write(bodyLength);
        baos.write(COLON);
        if (body.length > 0) {
            baos.write(body);
        }
        baos.write(COLON);
        // Computed on every build, so the checksum always matches the current address, length and
        // body.
        cs = getChecksum();
        baos.write(cs);
        baos.write(CR);
        return baos.toByteArray();
    }

    // sum of all bytes from the address up to the closing colon, modulo 256
    private byte getChecksum() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(address);
            baos.write(COMMA);
            baos.write(bodyLength);
            baos.write(COLON);
            if (body.length > 0) {
                baos.write(body);
            }
            baos.write(COLON);
            byte[] input = baos.toByteArray();
            int result = 0;
            // For the empty frame from create(): 0+0+0+0 for the address, 44 for the comma, 0+0
            // for the length and 58 twice for the colons give 160, sent as byte 0xA0.
            for (int i = 0; i < input.length; i++) {
                result = result + (input[i] & 0xFF);
            }
            return (byte) (result % 256);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return 0;
        }
    }

    public byte getOpcode0() {
        return opcode0;
    }

    public CasPackage setOpcode0(byte opcode0) {
        this.opcode0 = opcode0;
        return this;
    }

    public byte getOpcode1() {
        return opcode1;
    }

    public CasPackage setOpcode1(byte opcode1) {
        this.opcode1 = opcode1;
        return this;
    }

    public byte[] getAddress() {
        return address;
    }

    public CasPackage setAddress(byte[] address) {
        this.address = address;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Length is taken from the given array, which must not be null.
     */
    public CasPackage setBody(byte[] body) {
        this.body = body;
        this.bodyLength = Utils.int16ToBytes(body.length);
        return this;
    }

    public CasPackage setBody(PLU plu) throws IOException {
        this.body = createBody(plu);
        this.bodyLength = Utils.int16ToBytes(body.length);
        return this;
    }

    // the declared length covers the whole ingredients text, not only the part carried in this body
    public CasPackage setBody(PLU plu, int maxIngredientsSize) throws IOException {
        this.body = createBody(plu, maxIngredientsSize, true);
        // The declared length is 147, plus the ingredients length capped at 1050, plus one for the
        // terminator when there is any text. For example, 800 characters declare 948, although
        // this body holds at most maxIngredientsSize of them.
        int dataLength = 147;
        dataLength += Math.min(StringUtils.length(plu.getIngredients()), 1050);

        if (StringUtils.length(plu.getIngredients()) > 0) {
            dataLength++;
        }
        this.bodyLength = Utils.int16ToBytes(dataLength);
        return this;
    }

    public CasPackage setBody(Shop shop) throws IOException {
        this.body = createBody(shop);
        this.bodyLength = Utils.int16ToBytes(body.length);
        return this;
    }

    public CasPackage setBody(Barcode barcode) throws IOException {
        this.body = createBody(barcode);
        this.bodyLength = Utils.int16ToBytes(body.length);
        return this;
    }

    public CasPackage setBody(Date date) {
        this.body = createBody(date);
        this.bodyLength = Utils.int16ToBytes(body.length);
        return this;
    }

    public CasPackage setBody(DirectMessage message) throws IOException {
        this.body = createBody(message);

        // The declared length is 4 key bytes, plus the original text capped at 1050, plus 1. For
        // example, an 800-character text declares 805, while the body holds 4 + 350 + 1 = 355
        // bytes.
        int dataLength = 4;
        dataLength += StringUtils.length(message.getIngredientsOriginal()) > 1050 ? 1050 : message.getIngredientsOriginal().length();
        dataLength++;

        this.bodyLength = Utils.int16ToBytes(dataLength);
        return this;
    }

    public byte getCS() {
        return cs;
    }

    /**
     * Can be called again after a change; each call serializes the current state afresh.
     */
    public byte[] build() throws IOException {
        return prepareDataToSend();
    }


    /**
     * Caps ingredients at 300 bytes with no terminating zero; the capped overload is used by the
     * dynamic-memory path.
     */
    public static byte[] createBody(PLU plu) throws IOException {
        return createBody(plu, 300, false);
    }

    /**
     * The fields are written in a fixed order with fixed widths, and the scale finds each field by
     * its position. Adding, removing or resizing a field moves every later field and the
     * ingredients.
     */
    private static byte[] createBody(PLU plu, int ingredientMaxSize, boolean sendExtraByte) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(Utils.int16ToBytes(plu.getDeptNumber()));
        baos.write(Utils.int32ToBytes(plu.getPluNumber()));
        baos.write(plu.getPluType().getValue() & 0xFF);
        int maxLineLength = 40;

        byte[] buffer = Utils.stringToBytes(plu.getName());
        byte[] name1 = new byte[maxLineLength];
        Arrays.fill(name1, (byte) 0);
        // The first 40 name bytes go into line one, zero-padded.
        System.arraycopy(buffer, 0, name1, 0, Math.min(buffer.length, name1.length));
        baos.write(name1);

        byte[] name2 = new byte[maxLineLength];
        Arrays.fill(name2, (byte) 0);

        // Line two gets bytes 40 to 79, but only when the name has more than 40 characters; bytes
        // past 80 are dropped. For example, a 50-character single-byte name gives bytes 40 to 49
        // followed by 30 zeros.
        if (plu.getName().length() > maxLineLength) {
            System.arraycopy(buffer, maxLineLength, name2, 0, Math.min(buffer.length - name1.length, name2.length));
        }

        baos.write(name2);

        byte[] name3 = new byte[5];
        Arrays.fill(name3, (byte) 0);
        baos.write(name3);

        baos.write(Utils.createByteArray(2));

        // A null label number is sent as 0; values outside 0..99 stop the build with
        // IllegalStateException.
        if (plu.getLabelNumber() != null) {
            if (plu.getLabelNumber() < 0 || plu.getLabelNumber() > 99) {
                throw new IllegalStateException("Number label format must be in the range [0..99]");
            }
            baos.write(Utils.int16ToBytes(plu.getLabelNumber()));
        } else {
            baos.write(Utils.int16ToBytes(0));
        }

        baos.write(Utils.createByteArray(9));

        // Without a PLU prefix, prefix 22 with two digits is used.
        int prefix = 22;
        int prefixSize = 2;

        if (plu.getPrefix() != null) {
            if (plu.getPrefix() < 0 || plu.getPrefix() > 99) {
                throw new IllegalStateException("Prefix must be in the range [0..99]");
            }
            prefix = plu.getPrefix();
            // The prefix width is its digit count, and 0 has width 0. For example, 5 has width 1
            // and 0 has width 0.
            prefixSize = prefix != 0 ? String.valueOf(prefix).length() : 0;
        }

        // With width 0 the TMC code gets six digits, otherwise five.
        int tmcCodeSize = prefixSize != 0 ? 5 : 6;

        // prefix and TMC code packed into one number
        baos.write(Utils.int32ToBytes(Utils.prefixAndTmcCode(prefix, prefixSize, plu.getTmcCode(), tmcCodeSize)));

        // A missing quantity is sent as zero, so the later fields keep their offsets.
        if (plu.getQuantity() != null) {
            baos.write(Utils.quantityToByte(plu.getQuantity()));
        } else {
            baos.write(Utils.createByteArray(2));
        }

        baos.write(Utils.createByteArray(2));

        baos.write(Utils.priceToByte(plu.getPrice()));
        baos.write(Utils.createByteArray(9));

        // The PLU type is written again here as 2 bytes, after the 1-byte copy near the start.
        baos.write(Utils.int16ToBytes(plu.getPluType().getValue()));
        baos.write(Utils.createByteArray(2));

        // Produced date takes 2 bytes, sell-by date 4 bytes and sell-by time 1 byte; each is
        // zero-filled when null, so later fields keep their offsets.
        if (plu.getProducedDate() != null) {
            baos.write(Utils.int16ToBytes(plu.getProducedDate()));
        } else {
            baos.write(Utils.createByteArray(2));
        }

        baos.write(Utils.createByteArray(2));
        baos.write(Utils.createByteArray(1));

        if (plu.getSellByDate() != null) {
            baos.write(Utils.int32ToBytes(plu.getSellByDate()));
        } else {
            baos.write(Utils.createByteArray(4));
        }

        if (plu.getSellByTime() != null) {
            baos.write(Utils.int8ToByte(plu.getSellByTime()));
        } else {
            baos.write(Utils.createByteArray(1));
        }

        baos.write(Utils.createByteArray(2));
        baos.write(Utils.createByteArray(5));

        // Null or empty ingredients add no bytes. Otherwise at most ingredientMaxSize bytes are
        // written, plus one zero byte when sendExtraByte is set.
        if (StringUtils.isNotEmpty(plu.getIngredients())) {
            buffer = Utils.stringToBytes(plu.getIngredients());

            // For example, with a 500-byte text, a cap of 450 and the extra byte set, the array is
            // 451 long and gets 450 copied bytes and a trailing zero; with the plain overload, the
            // array is 300 long.
            int size = Math.min(buffer.length, ingredientMaxSize);

            if (sendExtraByte) {
                size++;
            }

            byte[] ingredients = new byte[size];
            Arrays.fill(ingredients, (byte) 0);
            System.arraycopy(buffer, 0, ingredients, 0, Math.min(buffer.length, ingredientMaxSize));

            baos.write(ingredients);
        }
        return baos.toByteArray();
    }

    /**
     * 36 bytes: the 4-byte number, a 1-byte type and the format cut or zero-padded to 31 bytes.
     */
    public static byte[] createBody(Barcode barcode) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(Utils.int32ToBytes(barcode.getBarcodeNumber()));
        baos.write(barcode.getBarcodeType().getValue() & 0xFF);

        byte[] buffer = Utils.stringToBytes(barcode.getFormat());
        byte[] format = new byte[31];
        Arrays.fill(format, (byte) 0);
        System.arraycopy(buffer, 0, format, 0, Math.min(buffer.length, format.length));

        baos.write(format);

        return baos.toByteArray();
    }

    /**
     * 130 bytes: the 4-byte number, then name, phone and address cut or zero-padded to 26, 20 and
     * 80 bytes.
     */
    public static byte[] createBody(Shop shop) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(Utils.int32ToBytes(shop.getShopNumber()));

        byte[] buffer = Utils.stringToBytes(shop.getName());
        byte[] name = new byte[26];
        Arrays.fill(name, (byte) 0);
        System.arraycopy(buffer, 0, name, 0, Math.min(buffer.length, name.length));

        baos.write(name);

        buffer = Utils.stringToBytes(shop.getPhoneNumber());
        byte[] phoneNumber = new byte[20];
        Arrays.fill(phoneNumber, (byte) 0);
        System.arraycopy(buffer, 0, phoneNumber, 0, Math.min(buffer.length, phoneNumber.length));

        baos.write(phoneNumber);

        buffer = Utils.stringToBytes(shop.getAddress());
        byte[] address = new byte[80];
        Arrays.fill(address, (byte) 0);
        System.arraycopy(buffer, 0, address, 0, Math.min(buffer.length, address.length));

        baos.write(address);
        return baos.toByteArray();
    }

    /**
     * Six one-byte fields in the default time zone: the year's last two digits, the month shifted
     * from Calendar's zero-based value to 1..12, then day, hour, minute and second.
     */
    public static byte[] createBody(Date date) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        baos.write(Utils.int8ToByte(cal.get(Calendar.YEAR) % 100));
        baos.write(Utils.int8ToByte(cal.get(Calendar.MONTH) + 1));
        baos.write(Utils.int8ToByte(cal.get(Calendar.DAY_OF_MONTH)));
        baos.write(Utils.int8ToByte(cal.get(Calendar.HOUR_OF_DAY)));
        baos.write(Utils.int8ToByte(cal.get(Calendar.MINUTE)));
        baos.write(Utils.int8ToByte(cal.get(Calendar.SECOND)));

        return baos.toByteArray();
    }

    /**
     * The 4-byte key, at most 600 ingredient bytes, then one zero byte. For example, a 350-byte
     * part gives 4 + 351 = 355 bytes.
     */
    public static byte[] createBody(DirectMessage message) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(message.getDeptPlu());

        byte[] buffer = message.getIngredientsPart();
        int size = Math.min(buffer.length, 600) + 1;
        byte[] ingredients = new byte[size];
        Arrays.fill(ingredients, (byte) 0);
        System.arraycopy(buffer, 0, ingredients, 0, Math.min(buffer.length, 600));

        baos.write(ingredients);

        return baos.toByteArray();
    }

    /**
     * Reads by fixed offsets: opcodes at 0 and 1, address at 2 to 5, length at 7 and 8, and the
     * body from offset 10. The checksum is read at 11 plus the body length, for example at 16 for
     * a 5-byte body. Separators and checksum are not checked. Input shorter than these offsets
     * throws ArrayIndexOutOfBoundsException.
     */
    public static CasPackage parsePackageFromByteArray(byte[] data) {
        CasPackage result = new CasPackage();
        result.opcode0 = data[0];
        result.opcode1 = data[1];
        System.arraycopy(data, 2, result.address, 0, result.address.length);
        System.arraycopy(data, 7, result.bodyLength, 0, result.bodyLength.length);
        result.body = new byte[Utils.byteArrayToInt(result.bodyLength)];
        System.arraycopy(data, 10, result.body, 0, result.body.length);
        result.cs = data[11 + result.body.length];
        return result;
    }

    /**
     * Every request starts here; a different opcode1 is set afterwards where needed.
     */
    public static final CasPackage create() {
        CasPackage casPackage = new CasPackage();
        casPackage.opcode0 = 87;
        casPackage.opcode1 = 76;
        Arrays.fill(casPackage.address, (byte) 0);
        casPackage.body = new byte[]{};
        return casPackage;
    }

}
