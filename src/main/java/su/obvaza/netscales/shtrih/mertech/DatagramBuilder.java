/*
 * Contract for anything that produces one byte array for the scale.
 */
package su.obvaza.netscales.shtrih.mertech;

import su.obvaza.netscales.exception.NetScalesException;

interface DatagramBuilder {
    byte[] createDatagram() throws NetScalesException;
}
