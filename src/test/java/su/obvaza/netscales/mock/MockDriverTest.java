/*
 * Shows that MockDriver accepts every NetScalesDriver call without a scale or network: none of
 * them throws, not even reconnect(0) or a label path that does not exist, and isConnect is still
 * true after close. Its fixed answers are the version string, a ping of 0 and port 7447.
 */
package su.obvaza.netscales.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.NetScalesDriver;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;

class MockDriverTest {

    @Test
    void everyCallSucceedsWithoutAScale() throws Exception {
        NetScalesDriver driver = new MockDriver();
        driver.connect();
        driver.reconnect(0);
        driver.sendPLU(new PLU());
        driver.removePLU(new PLU());
        driver.removeAllPLU();
        driver.sendBarcode(new Barcode());
        driver.removeBarcode(new Barcode());
        driver.sendShop(new Shop());
        driver.removeShop(new Shop());
        driver.sendLabel(new Label());
        driver.sendLabel("missing.hex");
        driver.removeLabel(new Label());
        driver.removeAllLabel();
        driver.sendDate(new Date());
        driver.close();

        assertTrue(driver.isConnect());
        assertEquals("Mock Driver V1.0", driver.getModelVersion());
        assertEquals(0, driver.ping());
        assertEquals(7447, driver.getPort());
    }
}
