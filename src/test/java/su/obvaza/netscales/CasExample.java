/*
 * Connects a CasNetScalesDriver to the host and port given as the first two arguments, falling
 * back to localhost and the driver's DEFAULT_PORT, then sends the current date, one shop record
 * and one PLU, and prints what went out. The driver is closed in the finally block, so the
 * connection is released even when one of the sends throws.
 */
package su.obvaza.netscales;

import java.math.BigDecimal;
import java.util.Date;

import su.obvaza.netscales.cas.CasNetScalesDriver;
import su.obvaza.netscales.cas.ProtocolType;

/**
 * Пример: дата, магазин и PLU на весы CAS по адресу и порту из аргументов.
 */
public class CasExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : CasNetScalesDriver.DEFAULT_PORT;
        NetScalesDriver driver = new CasNetScalesDriver(1000, 3000, 3000, host, port, ProtocolType.DEFAULT);
        driver.connect();
        try {
            driver.sendDate(new Date());

            Shop shop = new Shop();
            shop.setShopNumber(1);
            shop.setName("Магазин");
            shop.setAddress("ул. Ленина, 1");
            shop.setPhoneNumber("123-45-67");
            driver.sendShop(shop);

            PLU plu = new PLU();
            plu.setPluNumber(1);
            plu.setTmcCode(12345);
            plu.setName("Яблоки");
            plu.setPrice(new BigDecimal("15990"));
            driver.sendPLU(plu);
            System.out.println("Sent the date, shop " + shop.getName() + " and PLU " + plu.getPluNumber() + " to " + host + ":" + port);
        } finally {
            driver.close();
        }
    }
}
