/*
 * Stand-in for the scale maker's SDK (package driver), which no registry reachable here serves:
 * the parameters that MertechMERNetScalesDriver sets. Compiled with the library, left out of its jar.
 */
package driver;

public enum DriverParams {
    IP, PORT, PASSWORD, PROTOCOL, DRIVER_CONNECTION_TYPE, CONNECT_TIMEOUT,
    PLU_NUMBER, ITEM_CODE, NAME_FIRST_UTF8, NAME_SECOND_UTF8, PRICE, GOODS_TYPE, LABEL_FORMAT,
    SHELF_LIFE_TYPE, SHELF_LIFE_IN_DAYS, MESSAGE_NUMBER, MESSAGE_STRING_UTF8, MANUFACTURED_DATE,
    SHOP_ADDRESS, SHOP_NAME, SCALE_NUMBER, TYPE_DB_CLEAR, DATE, TIME,
    PREFIX_BC, PREFIX_BC_WEIGHT_GOODS, PREFIX_BC_PIECE_GOODS,
    FILE_TYPE, FILE_PATH, FOLDER_ON_SCALE, ITEMS_ADDING_TYPE
}
