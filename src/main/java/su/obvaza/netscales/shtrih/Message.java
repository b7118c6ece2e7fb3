package su.obvaza.netscales.shtrih;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Сообщение (состав), выводимое на экраны весов и печатаемое на этикетках
 */
@Data
@AllArgsConstructor
public class Message {

    /**
     * Номер сообщения
     */
    private int number;

    /**
     * Строки сообщения: номер строки и текст
     */
    private Map<Integer, String> lines;
}
