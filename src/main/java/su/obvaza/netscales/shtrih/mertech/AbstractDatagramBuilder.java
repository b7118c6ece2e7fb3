/*
 * Serializes a value into a datagram by template method: createDatagram opens a fresh in-memory
 * stream, lets the subclass write its bytes through buildDatagramToStream, and returns exactly
 * those bytes, turning any IOException into a ConnectionNetScalesException.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;

abstract class AbstractDatagramBuilder implements DatagramBuilder {
    @Override
    public byte[] createDatagram() throws NetScalesException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            buildDatagramToStream(baos);
            return baos.toByteArray();
        } catch (IOException e) {
            // The wrapped exception keeps the original message and cause, so callers see one
            // NetScalesException subtype for write failures.
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
    }

    protected abstract void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException;
}
