/*
 * Stand-in for the scale maker's SDK (package driver), which no registry reachable here serves:
 * the commands that MertechMERNetScalesDriver executes. Compiled with the library, left out of its jar.
 */
package driver;

public enum DriverCommands {
    CONNECT, DISCONNECT,
    ADD_PRODUCT_TO_JSON_DATA, ADD_MESSAGE_TO_JSON_DATA, SEND_FILE,
    DELETE_PRODUCT, CLEAR_DB_PRODUCTS_AND_MESSAGES,
    SET_SHOP_ADDRESS, SET_SHOP_NAME_MULTI_STRINGS, SET_SCALE_NUMBER,
    SET_DATE, SET_TIME, SET_PARAM_PREFIX_BARCODE,
    DELETE_FILE_OR_FOLDER, EXT_RELOAD_FRONT_APPLICATION
}
