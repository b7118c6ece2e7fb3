package su.obvaza.netscales;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * PLU объект
 * 
 * 
 */
@Data
@EqualsAndHashCode(of = {"deptNumber", "pluNumber"})
public class PLU {
    
    /**
     * Наименование
     */
    private String name;
    
    /**
     * Может назначаться как разделитель названия
     */
    private String name2;
    
    /**
     * Цена
     */
    private BigDecimal price = BigDecimal.ZERO;
    
    /**
     * Группа товара
     */
    private int deptNumber = 1;
    
    /**
     * Тип PLU
     */
    private PLUType pluType = PLUType.WEIGHT;
    
    /**
     * Номер PLU
     */
    private int pluNumber;
    
    /**
     * Префикс
     */
    private Integer prefix;
    
    /**
     * Код тмц (пока числовое значение)
     */
    private int tmcCode;
    
    /**
     * Для используемых тех. процессов, когда код ТМЦ не числовой 
     */
    private String tmcCodeRaw;
    
    /**
     * Идентификатор ценника (поле в весы )
     */
    private Integer labelNumber;
    
    /**
     * Объем или масса упаковок товара
     */
    private BigDecimal quantity = BigDecimal.ZERO;
    
    /**
     * Размер скидки
     */
    private BigDecimal discount;
    
	/**
	 * Номер даты выработки из списка дат на весах
	 */
	private Integer producedDate;
	
	/**
	 * Номер даты годности из списка дат на весах
	 */
	private Integer sellByDate;
	
	/**
	 * Номер времени годности из списка дат на весах
	 */
	private Integer sellByTime;
	
    /**
     * Состав, либо класс помещения и енд. температура
     */
	private String ingredients;
	
}
