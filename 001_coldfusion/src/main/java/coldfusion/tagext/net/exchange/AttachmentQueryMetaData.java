package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * QueryTableMetaData object for attachment query
 */

class AttachmentQueryMetaData extends QueryTableMetaData implements CalendarConstants {

	/** attachment file name */
	public static final String key_name = "attachmentFileName";
	/** attachment mime type */
	public static final String key_mimeType = "mimeType";
	/** attachment file size */
	public static final String key_size = "size";
	/** whether the attachment is a message */
	public static final String key_isMessage = "isMessage";
	/** attachment file path */
	public static final String key_path = "attachmentFilePath";
	/** content id */
	public static final String key_cid = "CID";
	
	/** property name for accessing attachment query columns */
	private static String[] colNames = {key_name, key_mimeType, key_size, key_isMessage, key_path, key_cid};
	/** property types of the query columns */
	private static int [] colTypes = {Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR};
	/** property description for query columns */
	private static String[] colTypeNames = {"VARCHAR", "VARCHAR", "BIGINT", "SMALLINT", "VARCHAR", "VARCHAR"};

	/**
	 * Construct AttachmentQueryMetaData object for attachment query
	 */
	protected AttachmentQueryMetaData(){
		// Column count, labels, types and type names all come from the parallel static arrays, so
		// those arrays must stay the same length and in the same order.
		column_count = colNames.length;
		column_label = colNames;
		column_type = colTypes;
		// All columns are case-insensitive. isCaseSensitive below agrees with this for every
		// column index.
		column_case = new boolean[column_count];
		for (int i=0;i<column_count;i++){
			column_case[i] = false;
		}
		column_type_names = colTypeNames;
	}
	
	/**
	 * Indicates whether table column name is case sensitive
	 */
	@Override
	public boolean isCaseSensitive(int column){
		return false;
	}
}
