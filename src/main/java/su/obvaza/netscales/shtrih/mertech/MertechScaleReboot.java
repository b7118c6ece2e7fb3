/*
 * Declares a reboot operation for scales, implemented by the network driver.
 */
package su.obvaza.netscales.shtrih.mertech;

import su.obvaza.netscales.exception.NetScalesException;

/**
 * Перезагрузка весов.
 */
public interface MertechScaleReboot {

    public void reboot() throws NetScalesException;
}
