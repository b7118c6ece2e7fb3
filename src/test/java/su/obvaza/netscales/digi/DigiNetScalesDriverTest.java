/*
 * Checks the frames DigiNetScalesDriver sends to the scales server, which keeps each one as it
 * arrived in scales.digi. In the tests sendPLU and sendShop start with 0xF1, removePLU and
 * removeShop with 0xF3, removeAllPLU with 0xF2 and getModelVersion with 0xF7; the second byte is
 * the same for every operation on one kind of record, and the record number follows in BCD. The
 * bytes helper lets expected frames be written with unsigned values.
 */
package su.obvaza.netscales.digi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import su.obvaza.netscales.Label;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.StandInTest;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.exception.ReadFileNSException;

class DigiNetScalesDriverTest extends StandInTest {

    private DigiNetScalesDriver connect() throws Exception {
        DigiNetScalesDriver driver = new DigiNetScalesDriver(500, 2000, 1000, HOST, scales.digiPort());
        driver.connect();
        return driver;
    }

    /**
     * Narrows each int to a byte, so values above 127 such as 0xF1 can be written plainly.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void sendPLU() throws Exception {
        PLU plu = plu();
        // 1234 fills four BCD digits and shows as 0x12 0x34 in the number field.
        plu.setPluNumber(1234);
        connect().sendPLU(plu);

        byte[] frame = scales.digi.get(0);
        // F1 25, PLU number in BCD, the body length, weight status, price 15990 in BCD, label 5,
        // barcode field with prefix 21 and the goods code 12345 as 123450
        assertArrayEquals(bytes(0xF1, 0x25, 0, 0, 0x12, 0x34, 0, frame.length - 2, 0x50), Arrays.copyOf(frame, 9));
        // The price 15990 goes as BCD 00 01 59 90, and the goods code 12345 is shifted one digit
        // to 123450 so it fills three BCD bytes.
        assertArrayEquals(bytes(0, 1, 0x59, 0x90, 5, 0x05, 0x21, 0x12, 0x34, 0x50), Arrays.copyOfRange(frame, 13, 23));
    }

    @Test
    void removePLU() throws Exception {
        PLU plu = plu();
        plu.setPluNumber(1234);
        connect().removePLU(plu);

        // A delete carries only the command, the record byte and the BCD number, with no length or
        // body.
        assertArrayEquals(bytes(0xF3, 0x25, 0, 0, 0x12, 0x34), scales.digi.get(0));
    }

    @Test
    void removeAllPLU() throws Exception {
        connect().removeAllPLU();

        assertArrayEquals(bytes(0xF2, 0x25), scales.digi.get(0));
    }

    @Test
    void modelVersion() throws Exception {
        assertEquals("SM300", connect().getModelVersion());
        // The version read uses record byte 0x4F and four zero bytes.
        assertArrayEquals(bytes(0xF7, 0x4F, 0, 0, 0, 0), scales.digi.get(0));
    }

    @Test
    void shop() throws Exception {
        Shop shop = new Shop();
        shop.setShopNumber(3);
        shop.setName("Магазин");
        shop.setPhoneNumber("123");
        DigiNetScalesDriver driver = connect();
        driver.sendShop(shop);
        driver.removeShop(shop);

        // the empty address is left out: name, terminator, phone
        byte[] frame = scales.digi.get(0);
        // Shop number 3 goes in BCD like a PLU number; the 7 at offset 11 matches the seven
        // letters of the name, which fill offsets 12 to 18.
        assertArrayEquals(bytes(0xF1, 0x3D, 0, 0, 0, 3, 0, frame.length - 2, 0, 0, 4, 7), Arrays.copyOf(frame, 12));
        // After the name come the terminator 0x0D, then 4 and the phone length 3, the digits, and
        // a closing 0x0C and 0.
        assertArrayEquals(bytes(0x0D, 4, 3, '1', '2', '3', 0x0C, 0), Arrays.copyOfRange(frame, 19, frame.length));
        assertArrayEquals(bytes(0xF3, 0x3D, 0, 0, 0, 3), scales.digi.get(1));
    }

    @Test
    void labels(@TempDir File folder) throws Exception {
        Label label = new Label();
        label.setLabelNumber(12);
        label.setData(bytes(1, 2));
        File file = new File(folder, "label.hex");
        // The file holds hex text: 00000012 becomes the record number bytes 00 00 00 12 and 09
        // becomes the data, exactly as frame 1 shows.
        Files.write(file.toPath(), "0000001209".getBytes(StandardCharsets.UTF_8));
        File notHex = new File(folder, "label.txt");
        // This text is not hex, so sending it fails with ReadFileNSException and sends nothing,
        // which leaves four frames.
        Files.write(notHex.toPath(), "label".getBytes(StandardCharsets.UTF_8));

        DigiNetScalesDriver driver = connect();
        driver.sendLabel(label);
        driver.sendLabel(file.getPath());
        driver.removeLabel(label);
        driver.removeAllLabel();
        assertThrows(ReadFileNSException.class, () -> driver.sendLabel(notHex.getPath()));

        // Label 12 goes as BCD 0x12 followed directly by the raw data, with no length field.
        assertArrayEquals(bytes(0xF1, 0x34, 0, 0, 0, 0x12, 1, 2), scales.digi.get(0));
        assertArrayEquals(bytes(0xF1, 0x34, 0, 0, 0, 0x12, 9), scales.digi.get(1));
        assertArrayEquals(bytes(0xF3, 0x34, 0, 0, 0, 0x12), scales.digi.get(2));
        assertArrayEquals(bytes(0xF2, 0x34), scales.digi.get(3));
        assertEquals(4, scales.digi.size());
    }

    @Test
    void sendDateReadsTheVersionFirst() throws Exception {
        connect().sendDate(date());

        // sendDate first reads the model version with record byte 0x4F, and the reply decides the
        // date layout of frame 1.
        assertEquals(0x4F, scales.digi.get(0)[1]);
        // SM300 layout: the date and time in BCD
        assertArrayEquals(bytes(0xF1, 0x4E, 0, 0, 0, 0xFF, 0, 0x17, 0x12, 0x26, 0, 0, 0x19, 0x42), scales.digi.get(1));
    }

    @Test
    void errorStatusBecomesNetScalesException() throws Exception {
        DigiNetScalesDriver driver = connect();
        // The status is set after connect, so only the removePLU reply carries it; 0xE2 = 226
        // becomes the code and leads the message.
        scales.status = DigiNetScalesDriver.ERROR_DATA_NOT_EXISTS;
        NetScalesException e = assertThrows(NetScalesException.class, () -> driver.removePLU(plu()));
        assertEquals(0xE2, e.getErrorCode());
        assertEquals("226 - Error. Data is not exist", e.getMessage());

        // any other status is unknown
        scales.status = 0x15;
        // A status the driver does not know gives code -1 in the message.
        e = assertThrows(NetScalesException.class, () -> driver.removeAllPLU());
        assertEquals("-1 - Unknown error", e.getMessage());
    }
}
