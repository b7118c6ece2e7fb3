/*
 * Checks ShtrihNetScalesDriver and Shtrih16NetScalesDriver against the UDP side of the scales
 * server. udpCommands lists the command byte of each recorded frame longer than two bytes, and
 * udpBody drops the first two bytes and the check byte, so a body starts with the command and the
 * password characters '0030', which appear even though the driver is built with a null password.
 * Frames are counted in the order they reach the server, across all calls of a test.
 */
package su.obvaza.netscales.shtrih;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.StandInTest;
import su.obvaza.netscales.exception.NetScalesException;

class ShtrihNetScalesDriverTest extends StandInTest {

    private ShtrihNetScalesDriver connect() throws Exception {
        ShtrihNetScalesDriver driver = new ShtrihNetScalesDriver(500, 200, 2000, 10, 2000, HOST, scales.udpPort(), null);
        driver.connect();
        return driver;
    }

    @Test
    void sendPLUWithIngredientMessages() throws Exception {
        PLU plu = plu();
        plu.setIngredients("мука, вода, соль");
        // sendPLU first reads the number of lines per message with 0xD2 and uses it for the 0x59
        // block.
        connect().sendPLU(plu);

        // the PLU, the lines a message holds, one block of 8 lines numbered by the PLU
        assertEquals(List.of(0x57, 0xD2, 0x59), udpCommands());
        // Command 0x57 carries PLU number 7 as two bytes, low first.
        assertArrayEquals(new byte[] {0x57, '0', '0', '3', '0', 7, 0}, Arrays.copyOf(udpBody(0), 7));
        assertArrayEquals(new byte[] {0x59, '0', '0', '3', '0', 8, 7, 0, 1, (byte) 0xEC}, Arrays.copyOf(udpBody(2), 10));
    }

    @Test
    void shtrih16SendsPLUWithMessageId() throws Exception {
        Shtrih16NetScalesDriver driver = new Shtrih16NetScalesDriver(500, 200, 2000, 10, 2000, HOST, scales.udpPort(), null);
        driver.connect();
        driver.sendPLU(plu());
        driver.sendPLU(plu());

        // Shtrih16 sends each PLU with command 0x5C; the last two body bytes are a message id, 2
        // on the second call, low byte first.
        assertEquals(List.of(0x5C, 0x5C), udpCommands());
        byte[] body = udpBody(1);
        assertArrayEquals(new byte[] {2, 0}, Arrays.copyOfRange(body, body.length - 2, body.length));
    }

    @Test
    void removePLUClearsTheSelectionFirst() throws Exception {
        connect().removePLU(plu());

        // 0x37 goes first, then 0x54 with PLU number 7 as two bytes.
        assertEquals(List.of(0x37, 0x54), udpCommands());
        assertArrayEquals(new byte[] {0x54, '0', '0', '3', '0', 7, 0}, udpBody(1));
    }

    @Test
    void removeAllPLUWaitsForTheMode() throws Exception {
        connect().removeAllPLU();

        // After 0x37 and 0x18 the driver reads the mode with 0x12, the same command readMode uses
        // in serviceCalls.
        assertEquals(List.of(0x37, 0x18, 0x12), udpCommands());
    }

    @Test
    void sendDateThenTime() throws Exception {
        connect().sendDate(date());

        // The date goes with 0x22 as day, month and two-digit year; the time follows with 0x21 as
        // hour, minute and second.
        assertArrayEquals(new byte[] {0x22, '0', '0', '3', '0', 17, 12, 26}, udpBody(0));
        assertArrayEquals(new byte[] {0x21, '0', '0', '3', '0', 19, 42, 5}, udpBody(1));
    }

    @Test
    void sendPrefixes() throws Exception {
        ShtrihNetScalesDriver driver = connect();
        driver.sendPrefixes(prefix(PLUType.WEIGHT, 21), prefix(PLUType.PIECE, 22));

        // 0x77 takes a type byte, 0 for WEIGHT and 1 for PIECE, then the prefix value, one frame
        // per prefix; a null value is refused with IllegalStateException.
        assertArrayEquals(new byte[] {0x77, '0', '0', '3', '0', 0, 21}, udpBody(0));
        assertArrayEquals(new byte[] {0x77, '0', '0', '3', '0', 1, 22}, udpBody(1));
        assertThrows(IllegalStateException.class, () -> driver.sendPrefix(prefix(PLUType.WEIGHT, null)));
    }

    @Test
    void serviceCalls() throws Exception {
        ShtrihNetScalesDriver driver = connect();
        // checkCommunication adds no command to udpCommands, so the list checked below starts with
        // readMaxLinesMessage.
        assertTrue(driver.checkCommunication());
        assertEquals(8, driver.readMaxLinesMessage());
        assertFalse(driver.readMode().isClearDb());
        State state = driver.readState();
        assertEquals(4000, state.getSizePluDb());
        assertEquals(8, state.getCountLineInMessage());
        driver.sendMessage(new Message(3, Map.of(1, "строка")));

        PLU second = plu();
        second.setPluNumber(8);
        second.setTmcCode(70000);
        second.setName2("Вторая строка");
        // A list of PLUs goes in one 0x55 frame; each readPLU then sends its own 0x58.
        driver.sendPLU(List.of(plu(), second));
        PLU read = driver.readPLU(second);
        assertEquals(70000, read.getTmcCode());
        assertEquals("Яблоки", read.getName());
        assertEquals("Вторая строка", read.getName2());
        assertEquals(12345, driver.readPLU(plu()).getTmcCode());

        driver.clearSelectedPLU();
        driver.removeAllPLUWithoutWait();
        // In call order: readMaxLinesMessage, readMode, readState, sendMessage, sendPLU(list), two
        // readPLU, clearSelectedPLU as 0x37 alone, and removeAllPLUWithoutWait as 0x37 then 0x18,
        // without the 0x12 mode read that removeAllPLU adds; the 5 counted below is the command
        // byte plus four password characters.
        assertEquals(List.of(0xD2, 0x12, 0x11, 0x59, 0x55, 0x58, 0x58, 0x37, 0x37, 0x18), udpCommands());
        // two records of 82 bytes behind the count
        assertEquals(5 + 1 + 2 * 82, udpBody(5).length);
    }

    @Test
    void errorStatusBecomesNetScalesException() throws Exception {
        ShtrihNetScalesDriver driver = connect();
        // 0xA5 = 165 becomes the code and leads the message once sendPLU throws.
        scales.status = 0xA5;
        // the clock error still gives the state
        assertEquals(8, driver.readState().getCountLineInMessage());

        NetScalesException e = assertThrows(NetScalesException.class, () -> driver.sendPLU(plu()));
        assertEquals(0xA5, e.getErrorCode());
        assertEquals("165 - Error. Clock error", e.getMessage());
        // errorByCode is a static lookup; a code it does not know gives "Unknown error".
        assertEquals("Error. PLU database structure", ShtrihNetScalesDriver.errorByCode(0xA8));
        assertEquals("Unknown error", ShtrihNetScalesDriver.errorByCode(0x01));
    }
}
