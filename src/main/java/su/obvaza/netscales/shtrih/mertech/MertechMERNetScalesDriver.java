/*
 * Drives Mertech M-ER print scales through the vendor MertechPrintScalesDriver library. Most
 * operations build a fresh driver with host, port and password, connect, set parameters, run one
 * or more commands, and send DISCONNECT in a finally block. PLU upload is batched instead:
 * beginBatch stores a connected driver in a thread-local, sendPLU only stages products and
 * ingredient messages into the driver's JSON data, and commitBatch sends them as one file,
 * disconnects and clears the thread-local. Every nonzero result code from a setter or command is
 * logged in English and Russian and then thrown as NetScalesException, which stops the remaining
 * steps.
 */
package su.obvaza.netscales.shtrih.mertech;

import driver.DriverCommands;
import driver.DriverParams;
import driver.MertechPrintScalesDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.AbstractTCPNetScalesDriver;
import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.TmcScaleImageInfo;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.shtrih.BarcodePrefix;
import su.obvaza.netscales.shtrih.NetScalesPrefixUnload;

public class MertechMERNetScalesDriver extends AbstractTCPNetScalesDriver implements MertechScaleReboot, NetScalesPrefixUnload, ScaleBatchSender {
    private static final Logger log = LoggerFactory.getLogger(MertechMERNetScalesDriver.class);
    /**
     * Separate "db" logger that receives the Russian-language copy of each error through
     * dbErrorLog.
     */
    private static final Logger dbLogger = LoggerFactory.getLogger("db");
    private static final int DEFAULT_PORT = 1111;

    private final String password;

    /**
     * Holds the driver between beginBatch and commitBatch for the calling thread only, so batches
     * on different threads do not mix.
     */
    private final ThreadLocal<MertechPrintScalesDriver> driverThreadLocal = new ThreadLocal<>();

    /**
     * Produced dates come in as yyyyMMdd digits and go to the scale as ddMMyy, so 20240315 becomes
     * "150324".
     */
    private final DateTimeFormatter formatterFromInt = DateTimeFormatter.ofPattern("yyyyMMdd");
    private final DateTimeFormatter formatterToDate = DateTimeFormatter.ofPattern("ddMMyy");

    public MertechMERNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host,
                                     Integer port, String password) {
        super(pingTimeout, socketSoTimeout, connectionTimeout, host, port);
        this.password = password;
    }

    @Override
    protected int getDefaultPort(String host) {
        return DEFAULT_PORT;
    }

    @Override
    public void sendPLU(PLU plu) throws NetScalesException {
        MertechPrintScalesDriver driver = driverThreadLocal.get();
        long handle = driver.getCurrentDeviceHandle();

        // PLU number and item code are set for every product; the other fields below are set only
        // when present.
        param(driver::setIntParam, DriverParams.PLU_NUMBER, plu.getPluNumber(), handle);
        param(driver::setIntParam, DriverParams.ITEM_CODE, plu.getTmcCode(), handle);

        if (StringUtils.isNotEmpty(plu.getName())) {
            param(driver::setUTF8StringParam, DriverParams.NAME_FIRST_UTF8, plu.getName(), handle);
        }
        if (StringUtils.isNotEmpty(plu.getName2())) {
            param(driver::setUTF8StringParam, DriverParams.NAME_SECOND_UTF8, plu.getName2(), handle);
        }
        if (plu.getPrice() != null) {
            param(driver::setIntParam, DriverParams.PRICE, plu.getPrice().intValue(), handle);
        }

        // Goods type 1 for piece and calculated products, 0 for every other type.
        param(driver::setIntParam, DriverParams.GOODS_TYPE, getProductType(plu.getPluType()), handle);


        if (plu.getLabelNumber() != null) {
            param(driver::setIntParam, DriverParams.LABEL_FORMAT, plu.getLabelNumber(), handle);
        }
        // A sell-by value is sent as a shelf life counted in days.
        if (plu.getSellByDate() != null) {
            param(driver::setUTF8StringParam, DriverParams.SHELF_LIFE_TYPE, "DAYS", handle);
            param(driver::setIntParam, DriverParams.SHELF_LIFE_IN_DAYS, plu.getSellByDate(), handle);
        }
        // The message number is the PLU number, which links the product to the ingredients message
        // added after it.
        if (plu.getIngredients() != null) {
            param(driver::setIntParam, DriverParams.MESSAGE_NUMBER, plu.getPluNumber(), handle);
        }
        if (plu.getProducedDate() != null) {
            // The value's text must be eight digits in yyyyMMdd form; otherwise parsing throws an
            // unchecked DateTimeParseException before the product is added.
            String producedDate = plu.getProducedDate().toString();
            LocalDate producedDateValue = LocalDate.from(formatterFromInt.parse(producedDate));
            param(driver::setDateParam, DriverParams.MANUFACTURED_DATE, formatterToDate.format(producedDateValue), handle);
        }

        execute(driver, DriverCommands.ADD_PRODUCT_TO_JSON_DATA, handle);

        // Ingredients travel as a separate message added after the product, with the message
        // number set again before the text.
        if (plu.getIngredients() != null) {
            param(driver::setIntParam, DriverParams.MESSAGE_NUMBER, plu.getPluNumber(), handle);
            param(driver::setUTF8StringParam, DriverParams.MESSAGE_STRING_UTF8, plu.getIngredients(), handle);
            execute(driver, DriverCommands.ADD_MESSAGE_TO_JSON_DATA, handle);
        }
    }

    /**
     * A null type makes the switch throw NullPointerException.
     */
    private int getProductType(PLUType type) {
        int productType = 0;
        switch (type) {
            case PIECE:
            case CALCULATE:
                productType = 1;
                break;
            default:
                break;
        }
        return productType;
    }

    /**
     * Each of address, name and scale number gets its own command and is sent only when not null;
     * with all three null it just connects and disconnects. The first failing command skips the
     * ones after it.
     */
    public void sendScaleAndShopDetails(String shopAddress, String shopName, Integer scaleNumber) throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();

        connect(driver, handle);

        try {
            if (shopAddress != null) {
                param(driver::setUTF8StringParam, DriverParams.SHOP_ADDRESS, shopAddress, handle);
                execute(driver, DriverCommands.SET_SHOP_ADDRESS, handle);
            }

            if (shopName != null) {
                param(driver::setUTF8StringParam, DriverParams.SHOP_NAME, shopName, handle);
                execute(driver, DriverCommands.SET_SHOP_NAME_MULTI_STRINGS, handle);
            }

            if (scaleNumber != null) {
                param(driver::setIntParam, DriverParams.SCALE_NUMBER, scaleNumber, handle);
                execute(driver, DriverCommands.SET_SCALE_NUMBER, handle);
            }
        } finally {
            // Sent once connected, even when a step fails; its result code is not checked.
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public void removePLU(PLU plu) throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);

        try {
            param(driver::setIntParam, DriverParams.PLU_NUMBER, plu.getPluNumber(), handle);

            execute(driver, DriverCommands.DELETE_PRODUCT, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public void removeAllPLU() throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);

        try {
            param(driver::setIntParam, DriverParams.TYPE_DB_CLEAR, 0, handle);

            execute(driver, DriverCommands.CLEAR_DB_PRODUCTS_AND_MESSAGES, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public String getModelVersion() {
        throw new NotImplementedException("");
    }

    @Override
    public void sendBarcode(Barcode barcode) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void removeBarcode(Barcode barcode) {
        throw new NotImplementedException("");
    }

    @Override
    public void sendShop(Shop shop) {
        throw new NotImplementedException("");
    }

    @Override
    public void removeShop(Shop shop) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void sendLabel(Label label) {
        throw new NotImplementedException("");
    }

    @Override
    public void sendLabel(String filePath) {
        throw new NotImplementedException("");
    }

    @Override
    public void removeLabel(Label label) {
        throw new NotImplementedException("");
    }

    @Override
    public void removeAllLabel() {
        throw new NotImplementedException("");
    }

    @Override
    public void sendDate(Date date) throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            DateDatagramBuilder datagramBuilder = new DateDatagramBuilder(calendar);

            param(driver::setBytesArrayParam, DriverParams.DATE, datagramBuilder.createDatagram(), handle);

            execute(driver, DriverCommands.SET_DATE, handle);

            // Waits 100 ms between SET_DATE and SET_TIME on the same connection. If interrupted, it
            // restores the interrupt flag and fails without sending the time.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NetScalesException("Sending the date to the scale failed");
            }
            TimeDatagramBuilder timeDatagramBuilder = new TimeDatagramBuilder(calendar);

            param(driver::setBytesArrayParam, DriverParams.TIME, timeDatagramBuilder.createDatagram(), handle);

            execute(driver, DriverCommands.SET_TIME, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public void sendPrefix(BarcodePrefix prefix) throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);


        try {
            // The type selects which prefix parameter carries the value: weight goods when the
            // type is 0, piece goods otherwise; PREFIX_BC itself receives the type.
            int productType = getProductType(prefix.getPluType());

            DriverParams param = (productType == 0) ? DriverParams.PREFIX_BC_WEIGHT_GOODS : DriverParams.PREFIX_BC_PIECE_GOODS;
            param(driver::setIntParam, DriverParams.PREFIX_BC, productType, handle);
            param(driver::setIntParam, param, prefix.getPrefix(), handle);

            execute(driver, DriverCommands.SET_PARAM_PREFIX_BARCODE, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    /**
     * Without image data it returns without connecting. Otherwise the Base64 image is written to a
     * temporary file whose path is handed to the driver for SEND_FILE into folderPath on the
     * scale. After disconnecting, the file is deleted before its directory, because a directory
     * must be empty to be deleted; a failed deletion is only logged.
     */
    public void sendImage(TmcScaleImageInfo image, String folderPath) throws IOException, NetScalesException {
        if (image.getImage() != null) {
            MertechPrintScalesDriver driver = getConfiguredDriver();
            long handle = driver.getCurrentDeviceHandle();
            connect(driver, handle);

            File tempFile = null;
            try {
                tempFile = createAndGetImage(image);

                param(driver::setIntParam, DriverParams.FILE_TYPE, 0, handle);
                // Path and folder strings are converted to bytes with the platform default
                // charset.
                param(driver::setBytesArrayParam, DriverParams.FILE_PATH, tempFile.getAbsolutePath().getBytes(), handle);
                param(driver::setBytesArrayParam, DriverParams.FOLDER_ON_SCALE, folderPath.getBytes(), handle);

                execute(driver, DriverCommands.SEND_FILE, handle);
            } finally {
                driver.executeCommand(DriverCommands.DISCONNECT, handle);
                if (tempFile != null) {
                    Path path = tempFile.toPath();
                    try {
                        Files.delete(path);
                        Files.delete(path.getParent());
                    } catch (IOException e) {
                        log.warn("Failed to delete temp file {}: {}", path , e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Invalid Base64 makes the decoder throw. The file is named <plu>.<extension> in a new
     * directory under java.io.tmpdir, so concurrent sends for the same PLU each have their own.
     */
    private static File createAndGetImage(TmcScaleImageInfo image) throws IOException {
        byte[] imageBytes = Base64.getDecoder().decode(image.getImage());

        // Decoding happens before the directory is created, so bad Base64 leaves nothing on disk.
        File tempDir = Files.createTempDirectory("image").toFile();
        File tempFile = new File(tempDir, image.getPlu() + "." + image.getExtension());

        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(imageBytes);
        }
        return tempFile;
    }

    /**
     * Returns a new driver that is configured but not connected; callers must connect it. Host,
     * port as text and password come from this instance; the connect timeout is fixed at 20
     * regardless of the timeouts given to the constructor.
     */
    private MertechPrintScalesDriver getConfiguredDriver() throws NetScalesException {
        MertechPrintScalesDriver driver = new MertechPrintScalesDriver();
        long handle = driver.getCurrentDeviceHandle();

        param(driver::setStringParam, DriverParams.IP, getHost(), handle);
        param(driver::setStringParam, DriverParams.PORT, String.valueOf(getPort()), handle);
        param(driver::setStringParam, DriverParams.PASSWORD, password, handle);
        param(driver::setIntParam, DriverParams.PROTOCOL, 1, handle);
        param(driver::setIntParam, DriverParams.DRIVER_CONNECTION_TYPE, 1, handle);

        param(driver::setIntParam, DriverParams.CONNECT_TIMEOUT, 20, handle);

        return driver;
    }

    /**
     * Deletes the file folderPath/plu.extension on the scale, so "img", 42 and "png" target
     * "img/42.png".
     */
    public void removeImage(TmcScaleImageInfo image, String folderPath) throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);

        driver.setBytesArrayParam(DriverParams.FOLDER_ON_SCALE, String.format("%s/%s.%s", folderPath, image.getPlu(),
                image.getExtension()).getBytes(), handle);

        try {
            param(driver::setBytesArrayParam, DriverParams.FOLDER_ON_SCALE, String.format("%s/%s.%s", folderPath,
                    image.getPlu(), image.getExtension()).getBytes(), handle);

            execute(driver, DriverCommands.DELETE_FILE_OR_FOLDER, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public void reboot() throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        long handle = driver.getCurrentDeviceHandle();
        connect(driver, handle);

        try {
            execute(driver, DriverCommands.EXT_RELOAD_FRONT_APPLICATION, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);
        }
    }

    @Override
    public void beginBatch() throws NetScalesException {
        MertechPrintScalesDriver driver = getConfiguredDriver();
        driverThreadLocal.set(driver);

        connect(driver, driver.getCurrentDeviceHandle());
    }

    @Override
    public void commitBatch() throws NetScalesException {
        // Sends all the data accumulated by sendPLU since beginBatch. The connection is closed and
        // the thread-local removed even when sending fails.
        MertechPrintScalesDriver driver = driverThreadLocal.get();
        long handle = driver.getCurrentDeviceHandle();

        try {
            param(driver::setIntParam, DriverParams.FILE_TYPE, 10, handle);
            param(driver::setIntParam, DriverParams.ITEMS_ADDING_TYPE, 1, handle);
            execute(driver, DriverCommands.SEND_FILE, handle);
        } finally {
            driver.executeCommand(DriverCommands.DISCONNECT, handle);

            driverThreadLocal.remove();
        }
    }

    /**
     * Applies one setter through a method reference, then hands its result code to errorLog, which
     * throws when it is nonzero. The message arguments are value then parameter, so the log reads
     * "Can`t set param <value> for type <param>".
     */
    private <T> void param(UseParam<T> paramHandler, Object param, T value, long handle) throws NetScalesException {
        int resultCode = paramHandler.use(param, value, handle);
        // the password must not end up in the logs
        Object loggedValue = param == DriverParams.PASSWORD ? "***" : value;
        errorLog(resultCode, "Can`t set param", "Can`t set param {} for type {}",
                "Не удалось задать параметр {} для типа {}", loggedValue, param);
    }

    /**
     * A failed CONNECT throws here, before any try block in the callers, so no DISCONNECT is sent
     * for it.
     */
    private void connect(MertechPrintScalesDriver driver, long handle) throws NetScalesException {
        int resultCode = driver.executeCommand(DriverCommands.CONNECT, handle);
        errorLog(resultCode, "Can`t connect to scale", "Can`t connect to scale",
                "Не удалось установить соединение с весами");
    }

    /**
     * The driver's error text is fetched only for a nonzero result, and appears only in the logs,
     * not in the thrown exception.
     */
    private void execute(MertechPrintScalesDriver driver, DriverCommands command, long handle) throws NetScalesException {
        int resultCode = driver.executeCommand(command, handle);
        if (resultCode != 0) {
            String errorDescription = driver.getErrorDescription(resultCode, handle);
            errorLog(resultCode, "Can`t execute command " + command, "Can`t execute command {}. Error: {}",
                    "Не удалось выполнить команду {}. Ошибка: {}", command, errorDescription);
        }
    }

    /**
     * Does nothing for result code 0. Otherwise it logs the English text with params to the class
     * logger, the Russian text to the db logger, and throws with the short messageException, which
     * carries no params.
     */
    private void errorLog(int resultCode, String messageException, String messageEn, String messageRu,
                          Object... params)
            throws NetScalesException {
        if (resultCode != 0) {
            log.error(messageEn, params);
            dbErrorLog(messageRu, params);
            throw new NetScalesException(messageException);
        }
    }

    private void dbErrorLog(String log, Object... params) {
        dbLogger.error(log, params);
    }

    @FunctionalInterface
    interface UseParam<T> {
        int use(Object param, T value, long handle);
    }
}
