package su.obvaza.netscales;

import lombok.Data;

/**
 * Данные магазина
 */
@Data
public class Shop {

    /**
     * Номер магазина
     */
    private int shopNumber;

    /**
     * Наименование
     */
    private String name;

    /**
     * Адрес
     */
    private String address;

    /**
     * Телефон
     */
    private String phoneNumber;
}
