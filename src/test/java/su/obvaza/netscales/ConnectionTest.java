/*
 * Checks the connection lifecycle of six NetScalesDriver implementations against two kinds of
 * peer: the running scales server from StandInTest, and local ports held by sockets that never
 * answer. holdDeadPorts runs before each test and releaseDeadPorts after it, so the dead ports
 * stay reserved for the whole test. The drivers helper always builds the drivers in the same
 * order, and the tests rely on it when they pick by index: 0 is CasNetScalesDriver, 1
 * DigiNetScalesDriver, 2 MertechMERNetScalesDriver and 3 ShtrihNetScalesDriver.
 */
package su.obvaza.netscales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import su.obvaza.netscales.cas.CasNetScalesDriver;
import su.obvaza.netscales.cas.ProtocolType;
import su.obvaza.netscales.digi.DigiNetScalesDriver;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.mock.MockDriver;
import su.obvaza.netscales.shtrih.Shtrih16NetScalesDriver;
import su.obvaza.netscales.shtrih.ShtrihNetScalesDriver;
import su.obvaza.netscales.shtrih.ShtrihPackage;
import su.obvaza.netscales.shtrih.mertech.MertechMERNetScalesDriver;
import su.obvaza.netscales.shtrih.mertech.MertechNetScalesDriver;

class ConnectionTest extends StandInTest {

    /** Ports held by sockets that never answer: nothing listens on the TCP one. */
    private Socket deadTcp;
    /**
     * Bound but never read, so a UDP request sent to its port gets no reply and the driver has to
     * wait out its timeout.
     */
    private DatagramSocket deadUdp;

    @BeforeEach
    void holdDeadPorts() throws Exception {
        deadTcp = new Socket();
        // Binding without connect or listen keeps the port taken, while a TCP connection attempt
        // to it is refused on loopback.
        deadTcp.bind(new InetSocketAddress(HOST, 0));
        deadUdp = new DatagramSocket(0, InetAddress.getByName(HOST));
    }

    @AfterEach
    void releaseDeadPorts() throws Exception {
        deadTcp.close();
        deadUdp.close();
    }

    private List<NetScalesDriver> deadDrivers() {
        // The MER driver is pointed at the dead TCP port too, so no listener answers it either.
        return drivers(deadTcp.getLocalPort(), deadUdp.getLocalPort(), deadTcp.getLocalPort());
    }

    /**
     * The MER driver gets its own port, the three UDP drivers share udpPort, and the first two
     * drivers share tcpPort.
     */
    private List<NetScalesDriver> drivers(int tcpPort, int udpPort, int merPort) {
        return List.of(
                new CasNetScalesDriver(500, 2000, 1000, HOST, tcpPort, ProtocolType.DEFAULT),
                new DigiNetScalesDriver(500, 2000, 1000, HOST, tcpPort),
                new MertechMERNetScalesDriver(500, 2000, 1000, HOST, merPort, "0030"),
                new ShtrihNetScalesDriver(500, 100, 500, 10, 1000, HOST, udpPort, null),
                new Shtrih16NetScalesDriver(500, 100, 500, 10, 1000, HOST, udpPort, null),
                new MertechNetScalesDriver(500, 100, 500, HOST, udpPort, "0030"));
    }

    @Test
    void everyDriverConnectsReconnectsAndCloses() throws Exception {
        // Each driver must pass a full cycle: reconnect(2) has to leave it connected again, and
        // close has to clear isConnect.
        for (NetScalesDriver driver : drivers(scales.casPort(), scales.udpPort(), scales.merPort())) {
            driver.connect();
            assertTrue(driver.isConnect(), driver.getClass().getSimpleName());
            driver.reconnect(2);
            assertTrue(driver.isConnect());
            driver.close();
            assertFalse(driver.isConnect());
        }
    }

    @Test
    void pingTimesTheAnswerAndGivesMinusOneWithoutOne() throws Exception {
        List<NetScalesDriver> drivers = drivers(scales.casPort(), scales.udpPort(), scales.merPort());
        for (NetScalesDriver driver : drivers) {
            // On a live scale ping gives a measured time, which can be zero on loopback, hence the
            // check for >= 0 rather than > 0.
            assertTrue(driver.ping() >= 0, driver.getClass().getSimpleName());
        }
        // the three UDP drivers asked with ENQ
        assertEquals(3, scales.udp.stream().filter(frame -> frame.length == 1 && frame[0] == 0x05).count());
        // MockDriver answers ping with 0 without any scale.
        assertEquals(0, new MockDriver().ping());

        for (NetScalesDriver driver : deadDrivers()) {
            // A silent or refusing peer shows as the value -1, not as an exception.
            assertEquals(-1, driver.ping(), driver.getClass().getSimpleName());
        }
    }

    @Test
    void udpReplyIsReadToItsLength() throws Exception {
        ShtrihNetScalesDriver driver = new ShtrihNetScalesDriver(500, 100, 500, 10, 1000, HOST, scales.udpPort(), null);
        driver.connect();

        // STX, length, command, status, three mode bytes, LRC
        assertEquals(8, driver.sendData(ShtrihPackage.create((byte) 0x12).build()).length);
    }

    @Test
    void unreachableScaleGivesConnectionException() throws Exception {
        List<NetScalesDriver> drivers = deadDrivers();

        assertThrows(ConnectionNetScalesException.class, () -> drivers.get(0).connect());
        assertThrows(ConnectionNetScalesException.class, () -> drivers.get(1).reconnect(2));
        // A count of zero is rejected with IllegalArgumentException, not with a connection error.
        assertThrows(IllegalArgumentException.class, () -> drivers.get(1).reconnect(0));
        // nothing reaches the scale before connect
        assertThrows(ConnectionNetScalesException.class, () -> drivers.get(3).sendPLU(plu()));
        // UDP only opens a local socket; the scale's silence shows on the first request
        NetScalesDriver shtrih = drivers.get(3);
        // connect succeeds here even though nothing answers, so the failure has to come from
        // sendPLU.
        shtrih.connect();
        assertThrows(ConnectionNetScalesException.class, () -> shtrih.sendPLU(plu()));
        // The MER driver is never connected in this test; removeAllPLU fails on its own with a
        // NetScalesException whose text is checked exactly.
        NetScalesException mer = assertThrows(NetScalesException.class, () -> drivers.get(2).removeAllPLU());
        assertEquals("Can`t connect to scale", mer.getMessage());
    }
}
