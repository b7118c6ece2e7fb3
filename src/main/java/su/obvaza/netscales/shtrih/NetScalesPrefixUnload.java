package su.obvaza.netscales.shtrih;

import su.obvaza.netscales.exception.NetScalesException;

/**
 * Выгрузка префиксов штрихкодов на весы
 */
public interface NetScalesPrefixUnload {
    /**
     * Отправка префиксов штрихкодов на весы для весового и штучного товара
     * @param weightPrefix Префикс штрихкода для весового товара
     * @param piecePrefix Префикс штрихкода для штучного товара
     * @throws NetScalesException При ошибки взаимодействия с весами
     */
    default void sendPrefixes(BarcodePrefix weightPrefix, BarcodePrefix piecePrefix) throws NetScalesException {
        // The weight prefix is sent first; if it throws, the piece prefix is not sent, and the
        // weight prefix already sent stays on the scale.
        sendPrefix(weightPrefix);
        sendPrefix(piecePrefix);
    }

    /**
     * Отправка префикса штрихкода на весы
     * @param prefix Префикс штрихкода
     * @throws NetScalesException При ошибки взаимодействия с весами
     */
    void sendPrefix(BarcodePrefix prefix) throws NetScalesException;
}
