package su.obvaza.netscales;

import java.util.Date;

import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;

/**
 * Интерфейс драйвера для работы с весами.
 * 
 * 
 */
public interface NetScalesDriver {
    
	/**
	 * Соединиться с весами.<br>
	 * Для соединения будут использоваться хосты и порты установленные ранее или в конструкторе класса драйвера
	 *  
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
	 */
    public void connect() throws ConnectionNetScalesException;
    
    /**
     * Соединиться с весами.<br>
     * Для соединения будет использоваться порт по умолчанию установленный для класса
     * 
     * @param host - адрес весов
     * 
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */
    public void connect(String host) throws ConnectionNetScalesException;
    
    /**
     * Соединиться с весами
     * 
     * @param host - адрес весов
     * @param port - номе порта весов
     * 
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */
    public void connect(String host, int port) throws ConnectionNetScalesException;

    /**
     * Соединиться с весами c нескольким попытками.
     * 
     * @param attempts - The number of attempts to connect
     * <pre>
     * Если попытки неудачные генерируется исключение - {@link ConnectionNetScalesException}
     * Если суммарное время всех попыток меньше таймаута соединения с весами и аттрибут 
     * socket timeout ({@link AbstractTCPNetScalesDriver} свойство socketSoTimeout) больше 0,
     * может возникнуть исключение - {@link ConnectionNetScalesException}
     * </pre>
     * 
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */
    public void reconnect(int attempts) throws ConnectionNetScalesException;
    
    /**
     * Закрыть соединение с весами
     */
    public void close();
    
    /**
     * Указывает на соединение с весами
     * 
     * @return true - соединение открыто, false - соединение закрыто
     */
    public boolean isConnect();
    
    /**
     * Возвращает IP адрес текущих весов
     * 
     * @return IP адрес текущих весов
     */
    public String getHost();
    
    /**
     * Возвращает сетевой порт текущих весов
     * 
     * @return сетевой порт текущих весов
     */
    public int getPort();
    
    /**
     * Отправка PLU на весы
     * 
     * @param plu - PLU
     * 
     * @throws NetScalesException
     */
    public void sendPLU(PLU plu) throws NetScalesException;
    
    /**
     * Удаление PLU с весов
     * 
     * @param plu - PLU
     * 
     * @throws NetScalesException
     */    
    public void removePLU(PLU plu) throws NetScalesException;    
    
    
    /**
     * Удаление всех PLU с весов
     * 
     * @throws NetScalesException
     */ 
    public void removeAllPLU() throws NetScalesException;
    
    /**
     * Получение модели и версии ПО весов
     * 
     * @return модель и версия ПО весов
     */
    public String getModelVersion() throws NetScalesException;
    
    /**
     * Отправка ШК формата на весы
     * 
     * @param barcode ШК
     * 
     * @throws NetScalesException
     */
    void sendBarcode(Barcode barcode) throws NetScalesException;
    
    /**
     * Удаление ШК с весов
     * 
     * @param barcode - ШК
     * 
     * @throws NetScalesException
     */    
    public void removeBarcode(Barcode barcode) throws NetScalesException;    
    
    /**
     * Отправка данных магазина на весы
     * 
     * @param shop - данные магазина
     * 
     * @throws NetScalesException
     */
    void sendShop(Shop shop) throws NetScalesException;
    
    /**
     * Удаление данных магазина с весов
     * 
     * @param shop - данные магазина
     * 
     * @throws NetScalesException
     */    
    public void removeShop(Shop shop) throws NetScalesException;    
    
    /**
     * Пинг весов
     * @return результат проверки весов в мсек, <b>-1</b> - нет связи
     */
    public long ping();

    /**
     * Отправка ценника на весы
     * @param label - ценник
     * 
     * @throws NetScalesException
     */
    public void sendLabel(Label label) throws NetScalesException;
        
    /**
     * Отправка ценника на весы в виде xml
     * @param label - ценник
     * 
     * @throws NetScalesException
     */
    public void sendLabel(String label) throws NetScalesException;    
    
    /**
     * Удаление ценника с весов
     * @param label - ценник
     * 
     * @throws NetScalesException
     */    
    public void removeLabel(Label label) throws NetScalesException;
    
    /**
     * Удаление всех ценников с весов
     * 
     * @throws NetScalesException
     */ 
    public void removeAllLabel() throws NetScalesException;    
    
    /**
     * Установить дату в весы
     * @param date - дата
     * @throws NetScalesException
     */
    public void sendDate(Date date) throws NetScalesException;

}
