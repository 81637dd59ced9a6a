package com.zoho.sas.util;

import java.util.List;

/**
 * Builds HTML tables whose styles are all inline on each element.
 */
public class HtmlTable {

	/**
	 * The bracketed placeholders are replaced before use: [WHITE_SPACE] in the cell templates,
	 * [TABLE_WIDTH] in the table tag and [HEADER_WIDTH] in TH_1.
	 */
	private static final String TD_CENTER_ALIGN = "<td style='padding: 8px; font-size: 14px; border:1px solid #e6e6e6; border-right:0px; border-bottom:0px; border-collapse: collapse; text-align:center; color: #666; white-space: [WHITE_SPACE];'>";  //no I18n
	private static final String TD = "<td style='padding: 8px; font-size: 14px; border:1px solid #e6e6e6; border-right:0px; border-bottom:0px; border-collapse: collapse; color: #666; white-space: [WHITE_SPACE];'>";  //no I18n
	private static final String VAR_SIZE_TABLE = "<table cellpadding='0' cellspacing='0' border='0' style='width: [TABLE_WIDTH]%;border: 1.0px solid rgb(204,204,204);border-collapse: collapse;table-layout:fixed; font-size: 100.0%;'>";  //no I18n
	private static final String TH = "<th style='background:#f2f2f2; padding:10px; border:1px solid #ccc; font-size:13px; text-align:left;'>";  //no I18n
	private static final String TH_1 = "<th style='background:#f2f2f2; padding:10px; border:1px solid #ccc; font-size:13px; text-align:left; [HEADER_WIDTH]'>";  //no I18n
	private static final String TH_CLOSE = "</th>";  //no I18n
	private static final String TBODY = "<tbody>";  //no I18n
	private static final String TR = "<tr>";  //no I18n
	private static final String TR_CLOSE = "</tr>";  //no I18n
	private static final String TD_CLOSE = "</td>";  //no I18n
	private static final String TBODY_CLOSE = "</tbody>";  //no I18n
	private static final String TABLE_CLOSE = "</table>";  //no I18n
	private static final String HEADER_WIDTH = "[HEADER_WIDTH]";  //no I18n
	
	public static final String ERROR_MESSAGE_SPAN = "<span style=\"color:#F00;\"> %s </span>";  //no I18n
	public static final String LINK_TAG = "<a href=%s>%s</a>";  //no I18n
	public static final String BREAK = "<BR>";  //no I18n
	
	public static final int DEFAULT_TABLE_WIDTH = 100;
	public static final String DEFAULT_HEADER_WIDTH = "width: 30px;";
	
	private static final String DEFAULT_TEXT_ALIGN = "left";
	public static final String ALIGN_CENTER = "center";  //no I18n
	public static final String ALIGN_LEFT = "left";  //no I18n
	
	private static final String WHITE_SPACE_NOWRAP = "nowrap";  //no I18n
	public static final String WHITE_SPACE_NORMAL = "normal";  //no I18n
	
	/**
	 * This to construct a Html table.
	 * @param header Column headers
	 * @param rowList Rows of cell values
	 * @return the table, or null if <code>rowList</code> is null or empty
	 */
	public static String createTable(String[] header, List<List<Object>> rowList) {
		return createTable(header, rowList, DEFAULT_TABLE_WIDTH);
	}
	
	/**
	 * This to construct a Html table.
	 * @param header Column headers
	 * @param rowList Rows of cell values
	 * @param tableWidth Table width in percentage.
	 * @return the table, or null if <code>rowList</code> is null or empty
	 */
	public static String createTable(String[] header, List<List<Object>> rowList, int tableWidth) {
		return createTable(header, rowList, tableWidth, DEFAULT_TEXT_ALIGN);
	}
	
	/**
	 * This to construct a Html table.
	 * @param header Column headers
	 * @param rowList Rows of cell values
	 * @param textAlign Used to align the cell texts. Ex: If <code>ALIGN_CENTER</code> is passed, texts are aligned to center.
	 * @return the table, or null if <code>rowList</code> is null or empty
	 */
	public static String createTable(String[] header, List<List<Object>> rowList, String textAlign) {
		return createTable(header, rowList, DEFAULT_TABLE_WIDTH, textAlign);
	}
	
	/**
	 * This to construct a Html table.
	 * @param header Column headers
	 * @param rowList Rows of cell values
	 * @param tableWidth Table width in percentage.
	 * @param textAlign Used to align the cell texts. Ex: If <code>ALIGN_CENTER</code> is passed, texts are aligned to center.
	 * @return the table, or null if <code>rowList</code> is null or empty
	 */
	public static String createTable(String[] header, List<List<Object>> rowList, int tableWidth, String textAlign) {
		// Null or empty rows give null, not an empty table, so callers must check the result.
		// header must not be null, or the header loop throws.
		if(rowList ==null || rowList.isEmpty())
		{
			return null;//no I18n
		}
		// Cells never wrap here. Any textAlign other than ALIGN_CENTER uses the template with no
		// text-align rule.
		String tdAlign = TD.replace("[WHITE_SPACE]", WHITE_SPACE_NOWRAP); //no I18n
		if(ALIGN_CENTER.equals(textAlign)) {
			tdAlign = TD_CENTER_ALIGN.replace("[WHITE_SPACE]", WHITE_SPACE_NOWRAP);
		}
		
		StringBuilder sb = new StringBuilder();
		// The width is taken as a percentage, e.g. 80 gives "width: 80%".
		sb.append(VAR_SIZE_TABLE.replace("[TABLE_WIDTH]", String.valueOf(tableWidth)));
		
		//Header
		for (String str : header) {
			sb.append(TH).append(str).append(TH_CLOSE);
		}
		
		//Body
		sb.append(TBODY);
		for (List<Object> dataList : rowList) {
			sb.append(TR);
			for(Object value:dataList) {
				// StringBuilder.append(Object) writes a null value as the text "null".
				sb.append(tdAlign).append(value).append(TD_CLOSE);
			}
			sb.append(TR_CLOSE);
		}
		sb.append(TBODY_CLOSE)
		.append(TABLE_CLOSE);
		return sb.toString();
	}
	
	/**
	 * This to construct a Html table.
	 * @param header Column headers
	 * @param rowList Rows of cell values
	 * @param tableWidth Table width in percentage.
	 * @param textAlign Used to align the cell texts. Ex: If <code>ALIGN_CENTER</code> is passed, texts are aligned to center.
	 * @param whitespace To ignore/apply line breaks, use either <code>WHITE_SPACE_NORMAL</code> or <code>WHITE_SPACE_NOWRAP</code>.
	 * @return the table, or null if <code>rowList</code> is null or empty
	 */
	public static String createTable(String[] header, List<List<Object>> rowList, String tableWidth, String textAlign, String whitespace) {
		// Unlike the other overloads, tableWidth is a String inserted as it is, e.g. "60" gives
		// 60%. whitespace must not be null, because String.replace throws on a null replacement.
		if(rowList ==null || rowList.isEmpty())
		{
			return null;//no I18n
		}
		String tdAlign = TD.replace("[WHITE_SPACE]", whitespace); //no I18n
		if(ALIGN_CENTER.equals(textAlign)) {
			tdAlign = TD_CENTER_ALIGN.replace("[WHITE_SPACE]", whitespace);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(VAR_SIZE_TABLE.replace("[TABLE_WIDTH]", String.valueOf(tableWidth)));
		
		//Header
		for (String str : header) {
			// The width placeholder is replaced with nothing, so headers built here carry no width
			// rule.
			String thHeaderAlign = TH_1.replace(HEADER_WIDTH, "");
			sb.append(thHeaderAlign).append(str).append(TH_CLOSE);
		}
		
		//Body
		sb.append(TBODY);
		for (List<Object> dataList : rowList) {
			sb.append(TR);
			for(Object value:dataList) {
				sb.append(tdAlign).append(value).append(TD_CLOSE);
			}
			sb.append(TR_CLOSE);
		}
		sb.append(TBODY_CLOSE)
		.append(TABLE_CLOSE);
		return sb.toString();
	}
	
}
