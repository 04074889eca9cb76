/*
 * Builds a six-column query result from a list of Exchange attachments, one row per attachment.
 * When a directory is given, it writes the content of each non-message attachment to a file there
 * and puts that file's absolute path in the path column.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.sql.QueryTable;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class AttachmentQuery extends QueryTable {
	
	public void populate(ArrayList resultArray, String dirPath,boolean generateUniqueFileNames){
		meta = new AttachmentQueryMetaData();
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();

		// Column metadata is set before this check, so a null or empty list still gives a query
		// with all columns and no rows.
		if (resultArray == null || resultArray.size() == 0) {
			row_count = 0;
			return;
		}
		this.ensureCapacity(resultArray.size());
		Iterator it = resultArray.iterator();
		while(it.hasNext()){
			ExchangeAttachment atch = (ExchangeAttachment) it.next();
			Object [] colData = new Object[col_count];
			colData[0] = atch.getFileName();
			colData[1] = atch.getMimeType();
			colData[2] = atch.getFileSize();
			colData[3] = atch.isMessage();
			colData[4] = "";			
			addRow(colData);
			
			// Only attachments explicitly flagged as non-message are written to disk
			if(dirPath != null && atch.isMessage() != null && !atch.isMessage()){
				File attachmentFile = null;
				try {
					String attchFileName = atch.getFileName();
					// Slashes of both kinds are removed so the name carries no directory part; for
					// example "sub/a.txt" becomes "suba.txt".
					if(attchFileName.contains("\\")){
						attchFileName = attchFileName.replace("\\","");
					}
					
					if(attchFileName.contains("/")){
						attchFileName = attchFileName.replace("/","");
					}
					
					attachmentFile = Utils.getFullName(dirPath,attchFileName, generateUniqueFileNames);
					colData[4] = attachmentFile.getAbsolutePath(); 
					saveAttachment(attachmentFile, atch.getFileContent());
				} catch (IOException e) {
					// The error names the resolved path when one was reached, and otherwise the
					// attachment's own name.
					ExchangeExceptions.throwExchangeAttachmentIOException((attachmentFile == null?atch.getFileName():attachmentFile.getAbsolutePath()));
				}
			}
			
			colData[5] = atch.getCID();
			if (colData[5] == null)
				colData[5] = "";
		}
	}	

	/**
	 * Null content writes nothing and creates no file; otherwise the file is created if absent and
	 * the bytes are written through a VFS output stream.
	 */
	private void saveAttachment(File attachFile, byte[] content) throws IOException {
		if (content ==null)
			return;

		if (!attachFile.exists())
			attachFile.createNewFile();

		OutputStream outStream = VFSFileFactory.getOutputStream(attachFile);
		outStream.write(content);
		outStream.close();
	}
}
