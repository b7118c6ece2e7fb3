/*
 * Checks the JSON commands MertechMERNetScalesDriver sends, recorded in order in scales.mer. No
 * test calls connect: each operation opens with the CONNECT message carrying the password,
 * sendPrefixes and the two image calls send a fresh CONNECT for each command, and
 * sendScaleAndShopDetails and sendDate send their two commands after a single one. The hex helper
 * turns UTF-8 bytes into upper-case hex, the form used for file names and folders.
 */
package su.obvaza.netscales.shtrih.mertech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.StandInTest;
import su.obvaza.netscales.TmcScaleImageInfo;
import su.obvaza.netscales.exception.NetScalesException;

class MertechMERNetScalesDriverTest extends StandInTest {

    /**
     * Protocol and connection type are fixed at 1; only the password comes from the constructor.
     */
    private static final String CONNECT = "{\"command\":\"CONNECT\",\"PASSWORD\":\"0030\",\"PROTOCOL\":1,\"DRIVER_CONNECTION_TYPE\":1}";

    private MertechMERNetScalesDriver driver() {
        return new MertechMERNetScalesDriver(500, 2000, 1000, HOST, scales.merPort(), "0030");
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    void sendPLUInABatch() throws Exception {
        PLU plu = plu();
        plu.setPluType(PLUType.PIECE);
        plu.setProducedDate(20240517);
        plu.setIngredients("мука, вода");
        MertechMERNetScalesDriver driver = driver();
        // Between beginBatch and commitBatch sendPLU only collects; commitBatch sends everything
        // in one SEND_FILE with FILE_TYPE 10.
        driver.beginBatch();
        driver.sendPLU(plu);
        driver.commitBatch();

        // PIECE becomes GOODS_TYPE 1, the ingredients become a message numbered like the PLU, and
        // the yyyyMMdd produced date turns into day, month and two-digit year text.
        assertEquals(List.of(CONNECT, "{\"command\":\"SEND_FILE\",\"FILE_TYPE\":10,\"ITEMS_ADDING_TYPE\":1,\"DATA\":{\"products\":"
                + "[{\"PLU_NUMBER\":7,\"ITEM_CODE\":12345,\"NAME_FIRST_UTF8\":\"Яблоки\",\"PRICE\":15990,\"GOODS_TYPE\":1,"
                + "\"LABEL_FORMAT\":5,\"MESSAGE_NUMBER\":7,\"MANUFACTURED_DATE\":\"170524\"}],"
                + "\"messages\":[{\"MESSAGE_NUMBER\":7,\"MESSAGE_STRING_UTF8\":\"мука, вода\"}]}}"), scales.mer);
    }

    @Test
    void removePLU() throws Exception {
        driver().removePLU(plu());

        // A delete names only the PLU number.
        assertEquals(List.of(CONNECT, "{\"command\":\"DELETE_PRODUCT\",\"PLU_NUMBER\":7}"), scales.mer);
    }

    @Test
    void removeAllPLU() throws Exception {
        driver().removeAllPLU();

        assertEquals(List.of(CONNECT, "{\"command\":\"CLEAR_DB_PRODUCTS_AND_MESSAGES\",\"TYPE_DB_CLEAR\":0}"), scales.mer);
    }

    @Test
    void sendScaleAndShopDetails() throws Exception {
        // The null argument produces no command, while the address and scale number 2 each go out
        // as a command of their own.
        driver().sendScaleAndShopDetails("ул. Ленина, 1", null, 2);

        assertEquals(List.of(CONNECT, "{\"command\":\"SET_SHOP_ADDRESS\",\"SHOP_ADDRESS\":\"ул. Ленина, 1\"}",
                "{\"command\":\"SET_SCALE_NUMBER\",\"SCALE_NUMBER\":2}"), scales.mer);
    }

    @Test
    void sendDateThenTime() throws Exception {
        driver().sendDate(date());

        // Each date and time field is written as two hex digits, the date first and then the time.
        assertEquals(List.of(CONNECT, "{\"command\":\"SET_DATE\",\"DATE\":\"110C1A\"}",
                "{\"command\":\"SET_TIME\",\"TIME\":\"132A05\"}"), scales.mer);
    }

    @Test
    void sendPrefixes() throws Exception {
        driver().sendPrefixes(prefix(PLUType.WEIGHT, 21), prefix(PLUType.PIECE, 22));

        // PREFIX_BC is 0 for WEIGHT and 1 for PIECE, and the key that carries the value names the
        // goods type.
        assertEquals(List.of(CONNECT, "{\"command\":\"SET_PARAM_PREFIX_BARCODE\",\"PREFIX_BC\":0,\"PREFIX_BC_WEIGHT_GOODS\":21}",
                CONNECT, "{\"command\":\"SET_PARAM_PREFIX_BARCODE\",\"PREFIX_BC\":1,\"PREFIX_BC_PIECE_GOODS\":22}"), scales.mer);
    }

    @Test
    void reboot() throws Exception {
        driver().reboot();

        assertEquals(List.of(CONNECT, "{\"command\":\"EXT_RELOAD_FRONT_APPLICATION\"}"), scales.mer);
    }

    @Test
    void sendAndRemoveImage() throws Exception {
        // The image bytes arrive Base64-encoded and are sent as hex, so 01 02 FF becomes 0102FF.
        TmcScaleImageInfo image = new TmcScaleImageInfo(7, "12", Base64.getEncoder().encodeToString(new byte[] {1, 2, (byte) 0xFF}), "png");
        MertechMERNetScalesDriver driver = driver();
        driver.sendImage(image, "/images");
        driver.removeImage(image, "/images");

        // Indexes 1 and 3, because sendImage and removeImage each send CONNECT first.
        String send = scales.mer.get(1);
        assertTrue(send.startsWith("{\"command\":\"SEND_FILE\",\"FILE_TYPE\":0,\"FILE_PATH\":\""), send);
        // The file name is the number plus the extension, "7.png", hex-encoded like the folder.
        assertTrue(send.endsWith(hex("7.png") + "\",\"FOLDER_ON_SCALE\":\"" + hex("/images") + "\",\"FILE\":\"0102FF\"}"), send);
        // Deletion joins the folder and the file name with a slash before hex-encoding them.
        assertEquals("{\"command\":\"DELETE_FILE_OR_FOLDER\",\"FOLDER_ON_SCALE\":\"" + hex("/images/7.png") + "\"}", scales.mer.get(3));
    }

    @Test
    void errorResultBecomesNetScalesException() throws Exception {
        // Result 5 from the server turns into a NetScalesException that names the command.
        scales.status = 5;

        NetScalesException e = assertThrows(NetScalesException.class, () -> driver().removePLU(plu()));
        assertEquals("Can`t execute command DELETE_PRODUCT", e.getMessage());

        // a failed commit ends the batch: the next PLU needs a new beginBatch
        MertechMERNetScalesDriver driver = driver();
        driver.beginBatch();
        driver.sendPLU(plu());
        assertThrows(NetScalesException.class, driver::commitBatch);
        assertThrows(NullPointerException.class, () -> driver.sendPLU(plu()));
    }
}
