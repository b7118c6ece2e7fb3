package su.obvaza.netscales.shtrih.mertech;

import su.obvaza.netscales.exception.NetScalesException;

/**
 * Brackets a series of sends. commitBatch is called once the data has been passed.
 */
public interface ScaleBatchSender {

    /**
     * Начало блока передачи.
     */
    void beginBatch() throws NetScalesException;

    /**
     * Данные были переданы. Конец блока отправки
     */
    void commitBatch() throws NetScalesException;
}
