package de.bravania.client.dms.tools.dataexport;

/**
 * Beschreibung einer Spalte des Exports
 */
public class HeaderInformation {
	
	/** Name der Spalte */
	private final String name;
	
	/** Datentyp der Spalte */
	private final int dataType;
	
	/** Format fuer die Verarbeitung in Java */
	private final String javaFormat;
	
	/** Format fuer die Anzeige in Excel */
	private final String excelFormat;
	
	public HeaderInformation(String name, int dataType, String javaFormat, String excelFormat){
		this.name=name;
		this.dataType=dataType;
		this.javaFormat=javaFormat;
		this.excelFormat=excelFormat;
	}
	
	public String getName(){
		return name;
	}
	
	public int getDataType(){
		return dataType;
	}
	
	public String getJavaFormat(){
		return javaFormat;
	}
	
	public String getExcelFormat(){
		return excelFormat;
	}
	
}
