/*
 * Frames outgoing command bodies, strips the framing from replies, and reads the reply status
 * code.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.IOException;

import su.obvaza.netscales.exception.ConnectionNetScalesException;

interface ShtrihPackageWrapper {
    byte[] wrap(byte[] bodyPkg) throws IOException;
    
    byte[] unwrap(byte[] pkg);

    int parseResponseCode(byte[] responseData) throws ConnectionNetScalesException;
}
