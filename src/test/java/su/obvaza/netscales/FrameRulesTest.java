/*
 * Checks byte-level rules of the packet builders directly, without any network: the CasPackage
 * checksum and two-byte length, the ShtrihPackage XOR check byte and PLU record layout, BCD
 * packing in Utils, and the 0 to 99 range check on label number and prefix that CasPackage,
 * DigiPackage and ShtrihPackage each apply.
 */
package su.obvaza.netscales;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.cas.CasPackage;
import su.obvaza.netscales.digi.DigiPackage;
import su.obvaza.netscales.shtrih.ShtrihPackage;
import su.obvaza.netscales.util.Utils;

class FrameRulesTest {

    @Test
    void casFrameSumsFromTheAddressToTheClosingColon() throws Exception {
        // Empty frame: 'W', 'L', four address bytes, comma, body length 0 as two bytes low first,
        // colon, no body, colon, checksum, CR; the checksum is 0x2C + 0x3A + 0x3A = 160 = 0xA0.
        assertArrayEquals(new byte[] {'W', 'L', 0, 0, 0, 0, ',', 0, 0, ':', ':', (byte) 0xA0, 0x0D}, CasPackage.create().build());
        // 0x2C + 2 + 0x3A + 0xFF + 0x01 + 0x3A = 418, which keeps 162
        byte[] frame = CasPackage.create().setBody(new byte[] {(byte) 0xFF, 0x01}).build();
        assertEquals((byte) 162, frame[frame.length - 2]);

        // a reply with a body over 255 bytes is read whole
        byte[] body = new byte[300];
        body[299] = 9;
        CasPackage reply = CasPackage.parsePackageFromByteArray(CasPackage.create().setBody(body).build());
        assertArrayEquals(body, reply.getBody());
    }

    @Test
    void shtrihFrameLrcCoversTheLengthOnward() throws Exception {
        // The check byte is the XOR from the length onward: 0x01 ^ 0x11 = 0x10; with message id
        // 0x0102, sent low byte first, it is 0x03 ^ 0x11 ^ 0x02 ^ 0x01 = 0x11.
        assertArrayEquals(new byte[] {0x02, 0x01, 0x11, 0x10}, ShtrihPackage.create((byte) 0x11).build());
        assertArrayEquals(new byte[] {0x02, 0x03, 0x11, 0x02, 0x01, 0x11},
                ShtrihPackage.create((byte) 0x11).setMessageId(0x0102).build());
    }

    @Test
    void shtrihPluRecordCarriesThePriceInKopecks() throws Exception {
        byte[] record = ShtrihPackage.getPLUEx(StandInTest.plu());

        // 15990 kopecks, then the format byte with label 5
        assertArrayEquals(new byte[] {0x76, 0x3E, 0x00, 0x75}, Arrays.copyOfRange(record, 62, 66));
        assertEquals(82, record.length);

        // the basic body takes an item without a prefix too
        PLU noPrefix = StandInTest.plu();
        noPrefix.setPrefix(null);
        assertEquals(84, ShtrihPackage.create().setPassword("0030").getBody(noPrefix).length);
    }

    @Test
    void digiBcdKeepsTheLowDigits() {
        // Digits are packed two per byte from the right, so 123456 in two bytes loses its leading
        // 12.
        assertArrayEquals(new byte[] {0x00, 0x12, 0x34}, Utils.intToBCD(1234, 3));
        assertArrayEquals(new byte[] {0x34, 0x56}, Utils.intToBCD(123456, 2));
    }

    @Test
    void labelNumberAndPrefixStayWithin0To99() {
        PLU label = StandInTest.plu();
        label.setLabelNumber(100);
        PLU prefix = StandInTest.plu();
        prefix.setPrefix(-1);
        // Each bad PLU must be refused by all three encoders with IllegalStateException.
        for (PLU plu : new PLU[] {label, prefix}) {
            assertThrows(IllegalStateException.class, () -> CasPackage.create().setBody(plu));
            assertThrows(IllegalStateException.class, () -> DigiPackage.createBody(plu));
            assertThrows(IllegalStateException.class, () -> ShtrihPackage.getPLUEx(plu));
        }
    }
}
