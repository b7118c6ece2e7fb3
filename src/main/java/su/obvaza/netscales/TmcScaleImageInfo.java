package su.obvaza.netscales;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TmcScaleImageInfo {
	
	/** 
	 * Номер PLU (номер товара)
	 */
	private Integer plu;
	
	/** 
	 * Код группы товара 
	 */
	private String tmcScaleGroupCode;
	
	/**
	 * Изображение
	 */
	private String image;
	
	/**
	 * Расширение файла
	 */
	private String extension;

	/**
	 * Конструктор
	 * @param plu - номер PLU (номер товара)
	 * @param tmcScaleGroupCode - код группы товара
	 * @param extension - расширение файла
	 */
	public TmcScaleImageInfo(Integer plu, String tmcScaleGroupCode, String extension) {
		// This constructor leaves image null.
		this.plu = plu;
		this.tmcScaleGroupCode = tmcScaleGroupCode;
		this.extension = extension;
	}
}
