/*
 * Stands in for a real scale driver by logging each requested operation and doing no network work.
 * Calls go to two loggers: a class logger for debug tracing, and a logger named "db" that records
 * connect, close and the three PLU operations with Russian messages. Every connect overload ends
 * at connect(host, port), which only logs. isConnect always returns true and ping returns 0, so
 * callers see a device that is always available. No state is kept between calls.
 */
package su.obvaza.netscales.mock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.NetScalesDriver;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;

public class MockDriver implements NetScalesDriver {

	private static final Logger log = LoggerFactory.getLogger(MockDriver.class);

	private static final Logger dbLogger = LoggerFactory.getLogger("db");

	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Port reported by getPort and passed by the connect overloads that take no port.
	 */
	private static final int DEFAULT_PORT = 7447;

	@Override
	public void connect() throws ConnectionNetScalesException {
		// The host comes from getHost, which is the class simple name "MockDriver", so the log
		// shows which driver handled the call.
		connect(getHost(), DEFAULT_PORT);
	}

	@Override
	public void connect(String host) throws ConnectionNetScalesException {
		connect(host, DEFAULT_PORT);
	}

	@Override
	public void connect(String host, int port) throws ConnectionNetScalesException {
		log.debug("connect to host:{} port:{}", host, port);
		dbLogger.debug("Соединение с весами по адресу:{}:{}", host, port);
	}

	@Override
	public void reconnect(int attempts) throws ConnectionNetScalesException {
		log.debug("reconnect to scale, attempts: {}", attempts);
	}

	@Override
	public void close() {
		log.debug("close");
		dbLogger.debug("Закрытие соединения с весами");
	}

	@Override
	public boolean isConnect() {
		log.debug("is connect");
		// Reports connected even before connect or after close, because no connection state is
		// tracked.
		return true;
	}

	@Override
	public String getHost() {
		return getClass().getSimpleName();
	}

	@Override
	public int getPort() {
		return DEFAULT_PORT;
	}

	@Override
	public void sendPLU(PLU plu) throws NetScalesException {
		log.debug("send plu:{}", plu);
		dbLogger.debug("Отправка на весы PLU:{}", plu);
	}

	@Override
	public void removePLU(PLU plu) throws NetScalesException {
		log.debug("remove plu:{}", plu);
		dbLogger.debug("Удаление с весов PLU:{}", plu);
	}

	@Override
	public void removeAllPLU() throws NetScalesException {
		log.debug("remove all plu");
		dbLogger.debug("Удаление всех PLU с весов");
	}

	@Override
	public String getModelVersion() throws NetScalesException {
		// Fixed version text, returned the same on every call.
		String version = "Mock Driver V1.0";
		log.debug("model version:{}", version);

		return version;
	}

	@Override
	public void sendBarcode(Barcode barcode) throws NetScalesException {
		log.debug("send barcode:{}", barcode);
	}

	@Override
	public void removeBarcode(Barcode barcode) throws NetScalesException {
		log.debug("remove barcode:{}", barcode);
	}

	@Override
	public void sendShop(Shop shop) throws NetScalesException {
		log.debug("send shop:{}", shop);
	}

	@Override
	public void removeShop(Shop shop) throws NetScalesException {
		log.debug("remove shop:{}", shop);
	}

	@Override
	public long ping() {
		// Returns zero without contacting any host.
		return 0;
	}

	@Override
	public void sendLabel(Label label) throws NetScalesException {
		log.debug("send label: {}", label);
	}

	@Override
	public void sendLabel(String filePath) throws NetScalesException {
		log.debug("send label from file path: {}", filePath);
	}

	@Override
	public void removeLabel(Label label) throws NetScalesException {
		log.debug("remove label: {}", label);
	}

	@Override
	public void removeAllLabel() throws NetScalesException {
		log.debug("remove all label");
	}

	@Override
	public void sendDate(Date date) throws NetScalesException {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe, so
		// concurrent sendDate calls cannot corrupt each other's output.
		DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		String formattedDate = dateFormat.format(date);
		log.debug("send date/time: {}", formattedDate);
	}
}
