/*
 * Drives CasNetScalesDriver against the scales server and checks the frames recorded in
 * scales.cas. The body helper drops the ten header bytes and the three trailer bytes, and
 * declaredLength reads the little-endian length at offsets 7 and 8, so a test can compare a
 * frame's declared size with what it actually carries. Each test opens its own driver, and request
 * indexes count frames in the order they reached the server.
 */
package su.obvaza.netscales.cas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.BarcodeFormatFactory;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.StandInTest;
import su.obvaza.netscales.exception.NetScalesException;

class CasNetScalesDriverTest extends StandInTest {

    private CasNetScalesDriver connect(ProtocolType protocolType) throws Exception {
        CasNetScalesDriver driver = new CasNetScalesDriver(500, 2000, 1000, HOST, scales.casPort(), protocolType);
        driver.connect();
        return driver;
    }

    /** Body of a frame that reached the scale. */
    private byte[] body(int request) {
        byte[] frame = scales.cas.get(request);
        return Arrays.copyOfRange(frame, 10, frame.length - 3);
    }

    /** Body length the frame declares. */
    private int declaredLength(int request) {
        byte[] frame = scales.cas.get(request);
        return (frame[7] & 0xFF) | (frame[8] & 0xFF) << 8;
    }

    @Test
    void sendPLU() throws Exception {
        CasNetScalesDriver driver = connect(ProtocolType.DEFAULT);
        PLU unnamed = plu();
        unnamed.setName("");
        // The empty name is refused before anything is sent, so frame 0 below is the valid PLU.
        assertThrows(IllegalArgumentException.class, () -> driver.sendPLU(unnamed));
        // Prefix and goods code travel as one little-endian number: 0x00203B59 = 2112345 = 21 ×
        // 100000 + 12345.
        driver.sendPLU(plu());

        byte[] frame = scales.cas.get(0);
        assertEquals('W', frame[0]);
        assertEquals('L', frame[1]);
        assertEquals(147, declaredLength(0));
        // department 1, PLU 7, weight type, then the name
        assertArrayEquals(new byte[] {1, 0, 7, 0, 0, 0, 1}, Arrays.copyOf(body(0), 7));
        // prefix 21 and goods code 12345 packed as 2112345
        assertArrayEquals(new byte[] {0x59, 0x3B, 0x20, 0x00}, Arrays.copyOfRange(body(0), 105, 109));

        // without a quantity the price keeps its place
        PLU noQuantity = plu();
        noQuantity.setQuantity(null);
        driver.sendPLU(noQuantity);
        // The declared size stays 147 and the price 15990 = 0x3E76 stays at offset 113, so a
        // missing quantity still takes up its slot.
        assertEquals(147, declaredLength(1));
        assertArrayEquals(new byte[] {0x76, 0x3E, 0, 0}, Arrays.copyOfRange(body(1), 113, 117));
    }

    @Test
    void dynamicMemorySendsLongIngredientsInADirectMessage() throws Exception {
        PLU plu = plu();
        // 800 characters are more than the PLU frame carries in DYNAMIC_MEMORY mode.
        plu.setIngredients("с".repeat(800));
        connect(ProtocolType.DYNAMIC_MEMORY).sendPLU(plu);

        assertEquals(2, scales.cas.size());
        // the PLU frame declares all the ingredients and carries the first 450
        assertEquals(147 + 800 + 1, declaredLength(0));
        assertEquals(147 + 450 + 1, body(0).length);
        // The second frame uses command byte 108 and carries the remaining 350 characters, as 450
        // + 350 = 800, behind a four-byte header.
        assertEquals(108, scales.cas.get(1)[1]);
        assertEquals(4 + 800 + 1, declaredLength(1));
        assertEquals(4 + 350 + 1, body(1).length);
    }

    @Test
    void removePLU() throws Exception {
        connect(ProtocolType.DEFAULT).removePLU(plu());

        // Department 1 as two bytes, then PLU 7 as four bytes, both low byte first.
        assertArrayEquals(new byte[] {1, 0, 7, 0, 0, 0}, body(0));
    }

    @Test
    void removeAllPLU() throws Exception {
        connect(ProtocolType.DEFAULT).removeAllPLU();

        // removeAllPLU sends the same six-byte body as removePLU, with department and number both
        // zero.
        assertArrayEquals(new byte[6], body(0));
    }

    @Test
    void barcodeFormats() throws Exception {
        // The factory default is the weight format with W digits; CALCULATE gives Q digits and
        // format number 3.
        Barcode weight = BarcodeFormatFactory.getBarcode();
        Barcode calculated = BarcodeFormatFactory.getBarcode(PLUType.CALCULATE);
        assertEquals("IIIIIIIWWWWWC", weight.getFormat());
        assertEquals("IIIIIIIQQQQQC", calculated.getFormat());
        assertEquals(3, calculated.getBarcodeNumber());

        CasNetScalesDriver driver = connect(ProtocolType.DEFAULT);
        driver.sendBarcode(weight);
        driver.removeBarcode(weight);

        // sendBarcode uses command byte 66 with a 36-byte body, while removeBarcode sends only the
        // four-byte format number.
        assertEquals(66, scales.cas.get(0)[1]);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 'I'}, Arrays.copyOf(body(0), 6));
        assertEquals(36, body(0).length);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, body(1));
    }

    @Test
    void shop() throws Exception {
        Shop shop = new Shop();
        shop.setShopNumber(3);
        shop.setName("Магазин");
        shop.setAddress("ул. Ленина, 1");
        shop.setPhoneNumber("123-45-67");
        CasNetScalesDriver driver = connect(ProtocolType.DEFAULT);
        driver.sendShop(shop);
        driver.removeShop(shop);

        assertEquals(83, scales.cas.get(0)[1]);
        // The body size is fixed at a four-byte number plus fields of 26, 20 and 80 bytes, however
        // short the texts are.
        assertEquals(4 + 26 + 20 + 80, body(0).length);
        assertArrayEquals(new byte[] {3, 0, 0, 0}, body(1));

        shop.setPhoneNumber("");
        // An empty phone is refused before sending, so the count stays at the two earlier frames.
        assertThrows(IllegalArgumentException.class, () -> driver.sendShop(shop));
        assertEquals(2, scales.cas.size());
    }

    @Test
    void sendDate() throws Exception {
        connect(ProtocolType.DEFAULT).sendDate(date());

        assertEquals(90, scales.cas.get(0)[1]);
        // Six single-byte fields: two-digit year, month, day, hour, minute, second.
        assertArrayEquals(new byte[] {26, 12, 17, 19, 42, 5}, body(0));
    }

    @Test
    void errorStatusBecomesNetScalesException() throws Exception {
        // The server answers every request with this status; code 89 becomes the exception's error
        // code and leads its message.
        scales.status = CasNetScalesDriver.ERROR_MEMORY_FULL;

        NetScalesException e = assertThrows(NetScalesException.class, () -> connect(ProtocolType.DEFAULT).sendPLU(plu()));

        assertEquals(89, e.getErrorCode());
        assertEquals("89 - Error. Memory is full", e.getMessage());
    }
}
