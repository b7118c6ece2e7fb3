/*
 * Stand-in for the networked scales, which are devices and are not rebuilt. It plays them on
 * 127.0.0.1: CAS (TCP), DIGI (TCP), Shtrih and Mertech (UDP) and Mertech MER (TCP, the line form
 * of the SDK stand-in in stubs/driver). It prints each request it gets and keeps them for the
 * tests; a nonzero status makes it answer that error instead of success.
 *
 * Run: java stubs/standin/ScaleStandIn.java [casPort digiPort udpPort merPort [status]]
 * (defaults 20304 2001 1111 1111 0; port 0 takes a free one).
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScaleStandIn implements Closeable {

    /** Bytes of one PLU record of the 0x57, 0x5C and 0x55 commands */
    private static final int PLU_RECORD = 82;
    /** DIGI model byte at offset 85 of the info reply (SM300) */
    private static final byte DIGI_MODEL = 0x05;
    /** Mertech model code (M-ER 725 DM-6.1) */
    private static final byte MERTECH_MODEL = 7;
    /** Lines in one message */
    private static final byte MESSAGE_LINES = 8;

    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    public final List<byte[]> cas = new CopyOnWriteArrayList<>();
    public final List<byte[]> digi = new CopyOnWriteArrayList<>();
    public final List<byte[]> udp = new CopyOnWriteArrayList<>();
    public final List<String> mer = new CopyOnWriteArrayList<>();

    /** 0 answers success, anything else is answered as the scale's error status */
    public volatile int status;

    private final Map<Integer, byte[]> plus = new ConcurrentHashMap<>();
    private final ServerSocket casServer;
    private final ServerSocket digiServer;
    private final ServerSocket merServer;
    private final DatagramSocket udpSocket;

    public ScaleStandIn(int casPort, int digiPort, int udpPort, int merPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        casServer = new ServerSocket(casPort, 50, loopback);
        digiServer = new ServerSocket(digiPort, 50, loopback);
        merServer = new ServerSocket(merPort, 50, loopback);
        udpSocket = new DatagramSocket(udpPort, loopback);
        serve(casServer, this::cas);
        serve(digiServer, this::digi);
        serve(merServer, this::mer);
        start(this::udp);
    }

    public int casPort() {
        return casServer.getLocalPort();
    }

    public int digiPort() {
        return digiServer.getLocalPort();
    }

    public int udpPort() {
        return udpSocket.getLocalPort();
    }

    public int merPort() {
        return merServer.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {20304, 2001, 1111, 1111};
        for (int i = 0; i < ports.length && i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        ScaleStandIn standIn = new ScaleStandIn(ports[0], ports[1], ports[2], ports[3]);
        standIn.status = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        System.out.printf("Scale stand-in on 127.0.0.1: CAS %d, DIGI %d, UDP %d, MER %d%n",
                standIn.casPort(), standIn.digiPort(), standIn.udpPort(), standIn.merPort());
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        casServer.close();
        digiServer.close();
        merServer.close();
        udpSocket.close();
    }

    private interface Connection {
        void run(Socket socket) throws IOException;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(ServerSocket server, Connection connection) {
        start(() -> {
            while (true) {
                Socket socket = server.accept();
                start(() -> {
                    try (socket) {
                        connection.run(socket);
                    }
                });
            }
        });
    }

    /**
     * The bytes that arrive together: the drivers write one frame and wait for the reply.
     */
    private static byte[] readRequest(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int length = in.read(buffer);
        if (length < 0) {
            return null;
        }
        while (in.available() > 0 && length < buffer.length) {
            length += in.read(buffer, length, buffer.length - length);
        }
        return Arrays.copyOf(buffer, length);
    }

    private void print(String scale, byte[] request) {
        System.out.println(scale + " <- " + HEX.formatHex(request));
    }

    private void cas(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        byte[] request;
        while ((request = readRequest(socket.getInputStream())) != null) {
            cas.add(request);
            print("CAS ", request);
            // 'N' frame: opcodes, address, ',', length, ':', 5-byte body with the status last, ':', sum, CR
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(new byte[] {'N', request.length > 1 ? request[1] : 0, 0, 0, 0, 0, ',', 5, 0, ':',
                    0, 0, 0, 0, (byte) status, ':'});
            byte[] data = frame.toByteArray();
            int sum = 0;
            for (int i = 2; i < data.length; i++) {
                sum += data[i] & 0xFF;
            }
            frame.write(sum);
            frame.write(0x0D);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private void digi(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        byte[] request;
        while ((request = readRequest(socket.getInputStream())) != null) {
            digi.add(request);
            print("DIGI", request);
            if (request.length > 1 && request[0] == (byte) 0xF7 && request[1] == 0x4F) {
                byte[] info = new byte[182];
                info[85] = DIGI_MODEL;
                out.write(info);
            } else {
                out.write(status == 0 ? 0x06 : status);
            }
            out.flush();
        }
    }

    private void mer(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        String line;
        while ((line = reader.readLine()) != null) {
            mer.add(line);
            System.out.println("MER  <- " + line);
            // the connection itself is accepted, as the UDP scales answer ENQ whatever the status
            writer.write((line.startsWith("{\"command\":\"CONNECT\"") ? 0 : status) + "\n");
            writer.flush();
        }
    }

    private void udp() throws IOException {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udpSocket.receive(packet);
            byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
            udp.add(request);
            print("UDP ", request);
            byte[] reply = request.length == 1 && request[0] == 0x05 ? new byte[] {0x06} : udpReply(request);
            udpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    /**
     * STX, length, command, status, data, LRC; the frame asked is STX, length, body, LRC.
     */
    private byte[] udpReply(byte[] request) {
        byte[] body = Arrays.copyOfRange(request, 2, 2 + (request[1] & 0xFF));
        byte[] data = new byte[0];
        switch (body[0]) {
            case 0x11:
                // state: PLU base size, message base size, lines in a message
                data = new byte[72];
                data[7] = (byte) 0xA0;
                data[8] = 0x0F;
                data[9] = (byte) 0xE8;
                data[10] = 0x03;
                data[11] = MESSAGE_LINES;
                break;
            case 0x12:
                // mode: the clear-db bit off
                data = new byte[3];
                break;
            case (byte) 0xD2:
                data = new byte[] {MESSAGE_LINES};
                break;
            case 0x57:
            case 0x5C:
                plus.put(pluNumber(body, 5), Arrays.copyOfRange(body, 5, 5 + PLU_RECORD));
                if (body[0] == 0x5C) {
                    data = Arrays.copyOfRange(body, body.length - 2, body.length);
                }
                break;
            case 0x55:
                for (int i = 0, at = 6; i < (body[5] & 0xFF); i++, at += PLU_RECORD) {
                    plus.put(pluNumber(body, at), Arrays.copyOfRange(body, at, at + PLU_RECORD));
                }
                break;
            case 0x58:
                byte[] record = plus.getOrDefault(pluNumber(body, 5), new byte[PLU_RECORD]);
                data = Arrays.copyOfRange(record, 2, PLU_RECORD);
                break;
            case (byte) 0xAD:
                data = new byte[] {MERTECH_MODEL};
                break;
            default:
                break;
        }
        byte[] reply = new byte[data.length + 5];
        reply[0] = 0x02;
        reply[1] = (byte) (data.length + 2);
        reply[2] = body[0];
        reply[3] = (byte) status;
        System.arraycopy(data, 0, reply, 4, data.length);
        byte lrc = 0;
        for (int i = 1; i < reply.length - 1; i++) {
            lrc ^= reply[i];
        }
        reply[reply.length - 1] = lrc;
        return reply;
    }

    private static int pluNumber(byte[] body, int at) {
        return (body[at] & 0xFF) | (body[at + 1] & 0xFF) << 8;
    }
}
