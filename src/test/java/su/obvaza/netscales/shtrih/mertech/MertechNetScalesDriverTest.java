package su.obvaza.netscales.shtrih.mertech;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.StandInTest;
import su.obvaza.netscales.exception.NetScalesException;

class MertechNetScalesDriverTest extends StandInTest {

    private MertechNetScalesDriver connect() throws Exception {
        MertechNetScalesDriver driver = new MertechNetScalesDriver(500, 200, 2000, HOST, scales.udpPort(), "0030");
        driver.connect();
        return driver;
    }

    @Test
    void sendPLUWithMessagesBlock() throws Exception {
        PLU plu = plu();
        plu.setPrice(new BigDecimal("159.90"));
        plu.setProducedDate(20240517);
        plu.setIngredients("мука, вода, соль");
        connect().sendPLU(plu);

        assertEquals(List.of(0x57, 0x59), udpCommands());
        byte[] record = Arrays.copyOfRange(udpBody(0), 5, udpBody(0).length);
        assertEquals(82, record.length);
        // price in kopecks, label 5 in the format byte, produced date 17.05.24, message 7
        assertArrayEquals(new byte[] {0x76, 0x3E, 0, 0x75}, Arrays.copyOfRange(record, 62, 66));
        assertArrayEquals(new byte[] {(byte) 0x98, (byte) 0x8A, 7, 0}, Arrays.copyOfRange(record, 70, 74));
        // 8 lines of 50 characters, each behind the message number and the line number
        assertEquals(5 + 1 + 8 * 53, udpBody(1).length);
        assertArrayEquals(new byte[] {8, 7, 0, 1}, Arrays.copyOfRange(udpBody(1), 5, 9));
    }

    @Test
    void removePLU() throws Exception {
        connect().removePLU(plu());

        assertArrayEquals(new byte[] {0x54, '0', '0', '3', '0', 7, 0}, udpBody(0));
    }

    @Test
    void removeAllPLU() throws Exception {
        connect().removeAllPLU();

        assertArrayEquals(new byte[] {0x18, '0', '0', '3', '0'}, udpBody(0));
    }

    @Test
    void modelVersion() throws Exception {
        assertEquals("M-ER 725 DM-6.1", connect().getModelVersion());
        assertEquals(List.of(0xAD), udpCommands());
    }

    @Test
    void sendDateThenTime() throws Exception {
        connect().sendDate(date());

        assertArrayEquals(new byte[] {0x22, '0', '0', '3', '0', 17, 12, 26}, udpBody(0));
        assertArrayEquals(new byte[] {0x21, '0', '0', '3', '0', 19, 42, 5}, udpBody(1));
    }

    @Test
    void sendPrefixes() throws Exception {
        MertechNetScalesDriver driver = connect();

        assertThrows(IllegalStateException.class, () -> driver.sendPrefixes(prefix(PLUType.WEIGHT, 21), prefix(PLUType.PIECE, 100)));
        assertArrayEquals(new byte[] {0x77, '0', '0', '3', '0', 0, 21}, udpBody(0));
        assertEquals(1, scales.udp.size());
    }

    @Test
    void useExpirationDateAndReboot() throws Exception {
        MertechNetScalesDriver driver = connect();
        driver.sendUseExpirationDate();
        driver.reboot();

        assertArrayEquals(new byte[] {(byte) 0x8D, '0', '0', '3', '0', 1}, udpBody(0));
        assertArrayEquals(new byte[] {(byte) 0xB8, '0', '0', '3', '0'}, udpBody(1));
    }

    @Test
    void errorStatusBecomesNetScalesException() throws Exception {
        scales.status = 0xA8;

        NetScalesException e = assertThrows(NetScalesException.class, () -> connect().removeAllPLU());
        assertEquals(0xA8, e.getErrorCode());
        assertEquals("168 - Error. PLU database structure", e.getMessage());
    }
}
