package su.obvaza.netscales;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.ScaleStandIn;
import su.obvaza.netscales.shtrih.BarcodePrefix;

/**
 * Starts the scale stand-in (stubs/standin) on free loopback ports for each test.
 */
public abstract class StandInTest {

    protected static final String HOST = "127.0.0.1";

    protected ScaleStandIn scales;

    @BeforeEach
    protected void startScales() throws IOException {
        scales = new ScaleStandIn(0, 0, 0, 0);
    }

    @AfterEach
    protected void stopScales() throws IOException {
        scales.close();
    }

    protected static PLU plu() {
        PLU plu = new PLU();
        plu.setName("Яблоки");
        plu.setPluNumber(7);
        plu.setTmcCode(12345);
        plu.setPrice(new BigDecimal("15990"));
        plu.setLabelNumber(5);
        plu.setPrefix(21);
        return plu;
    }

    protected static BarcodePrefix prefix(PLUType pluType, Integer value) {
        BarcodePrefix prefix = new BarcodePrefix();
        prefix.setPluType(pluType);
        prefix.setPrefix(value);
        return prefix;
    }

    /**
     * 17.12.2026 19:42:05 in the default time zone, as the drivers read it.
     */
    protected static Date date() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 17, 19, 42, 5);
        return calendar.getTime();
    }

    /**
     * Body of a UDP frame that reached the scale: command, password, data.
     */
    protected byte[] udpBody(int request) {
        byte[] frame = scales.udp.get(request);
        return Arrays.copyOfRange(frame, 2, frame.length - 1);
    }

    /**
     * Command bytes of the UDP frames that reached the scale (ENQ left out).
     */
    protected List<Integer> udpCommands() {
        return scales.udp.stream().filter(frame -> frame.length > 2).map(frame -> frame[2] & 0xFF)
                .collect(Collectors.toList());
    }
}
