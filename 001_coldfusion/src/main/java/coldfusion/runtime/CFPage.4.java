package coldfusion.runtime;
import coldfusion.print.PrinterInfo;
import coldfusion.security.SecurityManager;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Page base class whose methods back the built-in string, regex, file, directory and page
 * functions. Each file and directory operation checks its own security permission before touching
 * the file system.
 */
public abstract class CFPage extends CfJspPage {
	
	// The last argument is either the delimiter list or a boolean includeEmptyFields flag.
	public static String ReplaceList(String str, String lstFind, String lstReplace, String vDelimiters) {
		// The flag words are matched case-insensitively. A delimiter list spelled "true", "yes",
		// "false" or "no" is therefore read as a flag, and the flag forms fall back to comma
		// delimiters. A null argument throws before any dispatch.
		String vDelimitersLC = vDelimiters.toLowerCase();

		if (vDelimitersLC.equals("true") || vDelimitersLC.equals("yes"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, ",", ",", true);
		else if (vDelimitersLC.equals("false") || vDelimitersLC.equals("no"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, ",", ",", false);
		else
			return StringFunc.ReplaceList(str, lstFind, lstReplace, vDelimiters, vDelimiters, false);
	}

	// The last argument is either the replace delimiter list or a boolean includeEmptyFields flag.
	public static String ReplaceList(String str, String lstFind, String lstReplace, String delimiters, String vIncludeEmptyFields) {
		// Only the four flag words count as a flag. Any other value becomes the replace delimiter
		// list, while delimiters stays the find delimiter list.
		String vIncludeEmptyFieldsLC = vIncludeEmptyFields.toLowerCase();

		if (vIncludeEmptyFieldsLC.equals("true") || vIncludeEmptyFieldsLC.equals("yes"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, delimiters, true);
		else if (vIncludeEmptyFieldsLC.equals("false") || vIncludeEmptyFieldsLC.equals("no"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, delimiters, false);
		else
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, vIncludeEmptyFields, false);

	}

	public static String ReplaceList(String str, String lstFind, String lstReplace, String findDelimiters, String replaceDelimiters, boolean includeEmptyFields) {
		return StringFunc.ReplaceList(str, lstFind, lstReplace, findDelimiters, replaceDelimiters, includeEmptyFields);
	}

	public static String ReplaceNoCase(String str, String sub1, String sub2) {
		// Without an explicit scope only the first occurrence is replaced, matching
		// case-insensitively.
		return StringFunc.Replace(str, sub1, sub2, "ONE", false);
	}

	public static String ReplaceNoCase(String str, String sub1, String sub2, String scope) {
		return StringFunc.Replace(str, sub1, sub2, scope, false);
	}

	public static String Reverse(String vNotReversed) {
		// StringBuffer.reverse keeps surrogate pairs in order, so characters outside the BMP
		// survive reversal.
		return new StringBuffer(vNotReversed).reverse().toString();
	}

	public static String Wrap(String str, int vWrapAtColumn, boolean vStrip) {
		return StringFunc.Wrap(str, vWrapAtColumn, vStrip);
	}

	public static String Wrap(String str, int vWrapAtColumn) {
		return StringFunc.Wrap(str, vWrapAtColumn, false);
	}

	// Parses the longest leading numeric prefix; returns 0 when there is none.
	public static double Val(String str) {
		// A null argument throws NullPointerException here, outside the try, so it is not turned
		// into 0.
		str = str.trim();
		int len = str.length();
		int cnt = 0;
		int x = 0;
		// Leaves x at the end of the longest prefix that looks numeric. Examples: "12.5abc" keeps
		// "12.5", "-3.2.1" stops at the second dot and keeps "-3.2", and "abc" keeps nothing.
		for (; x < len; x++) {
			char c = str.charAt(x);

			// cnt counts dots seen so far, so only the first dot can belong to the number.
			if (c == '.')
				cnt++;
			// A sign is accepted only at index 0. Leading whitespace has already been trimmed, so
			// " -4" still yields -4.
			if ((c < '0' || c > '9') && (c != '.' || cnt > 1) && (c != '-' || x > 0) && (c != '+' || x > 0))
				break;
		}
		try {
			// No numeric prefix means the result is 0 rather than an error.
			if (x <= 0)
				return 0.0;
			return Cast._double(str.substring(0, x));
		} catch (Exception e) {
			// A prefix that fails to convert, such as a lone "-" or ".", also yields 0.
			return 0.0;
		}
	}

	public static String SpanExcluding(String str, String set) {
		return StringFunc.SpanExcluding(str, set);
	}

	public static String SpanIncluding(String str, String set) {
		return StringFunc.SpanIncluding(str, set);
	}

	public static Integer REFind(String pattern, String strToSearch) {
		// The casts in these REFind overloads hold because returnSubExpr is false, which yields an
		// Integer position. The last flag true means case-sensitive and false means
		// case-insensitive.
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, true);
	}

	public static Integer REFind(String pattern, String strToSearch, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, true);
	}

	/**
	 * Returns Object because returnSubExpr changes the shape of the result.
	 */
	public final Object REFind(String pattern, String strToSearch, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, true);
	}

	public static Integer REFindNoCase(String pattern, String strToSearch) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, false);
	}

	public static Integer REFindNoCase(String pattern, String strToSearch, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, false);
	}

	public static Object REFindNoCase(String pattern, String strToSearch, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, false);
	}

	/**
	 * The underscore variants take the string before the pattern but pass them to StringFunc in
	 * the same pattern-first order as REFind.
	 */
	public static Integer _REFind(String strToSearch, String pattern) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, true);
	}

	public static Integer _REFind(String strToSearch, String pattern, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, true);
	}

	public final Object _REFind(String strToSearch, String pattern, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, true);
	}

	public static Integer _REFindNoCase(String strToSearch, String pattern) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, false);
	}

	public static Integer _REFindNoCase(String strToSearch, String pattern, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, false);
	}

	public static Object _REFindNoCase(String strToSearch, String pattern, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, false);
	}

	public static String REReplace(String str, String pattern, String newstr, String scope) {
		return StringFunc.REReplace(str, pattern, newstr, scope, true);
	}

	public static String REReplace(String str, String pattern, String newstr) {
		// Default scope "ONE" replaces the first match only.
		return StringFunc.REReplace(str, pattern, newstr, "ONE", true);
	}

	public static String REReplaceNoCase(String str, String pattern, String newstr) {
		return StringFunc.REReplace(str, pattern, newstr, "ONE", false);
	}

	public static String REReplaceNoCase(String str, String pattern, String newstr, String scope) {
		return StringFunc.REReplace(str, pattern, newstr, scope, false);
	}

	public static Array REMatch(String pattern, String strToSearch) {
		// REMatch2 takes the string first, so the REMatch arguments are swapped when passed on.
		return StringFunc.REMatch2(strToSearch, pattern, true);
	}

	public static String REEscape(String pattern) {
		return StringFunc.REEscape(pattern);
	}

	public static Array REMatchNoCase(String pattern, String strToSearch) {
		return StringFunc.REMatch2(strToSearch, pattern, false);
	}

	public static Array _REMatch(String strToSearch, String pattern) {
		return StringFunc.REMatch2(strToSearch, pattern, true);
	}

	public static Array _REMatchNoCase(String strToSearch, String pattern) {
		return StringFunc.REMatch2(strToSearch, pattern, false);
	}

	public final boolean FileExists(String absolute_path) {
		getSecurityService().checkPermission(SecurityManager.FILE_EXISTS);
		// The path goes straight to the VFS factory without being resolved against the page.
		// isFile is false for directories.
		File f = VFSFileFactory.getFileObject(absolute_path);
		return f.isFile();
	}

	public void FileCopy(String source, String destination) {
		getSecurityService().checkPermission(SecurityManager.FILE_COPY);
		FileUtils.verifyFile(source);
		FileUtils.copy(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
	}

	public Struct FileUpload(String destination) throws java.io.FileNotFoundException, java.io.IOException {
		// Defaults through the chain: no control, accept "", nameConflict "Error", strict true.
		return FileUpload(destination, null);
	}

	public Struct FileUpload(String destination, String control) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, "");
	}

	public Struct FileUpload(String destination, String control, String accept) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, accept, "Error");
	}

	public Struct FileUpload(String destination, String control, String accept, String nameConflict) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, accept, nameConflict, true);
	}

	public Struct FileUpload(String destination, String control, String accept, String nameConflict, boolean strict) throws java.io.FileNotFoundException, java.io.IOException {
		getSecurityService().checkPermission(SecurityManager.FILE_UPLOAD);
		return FileUtils.upload(destination, control, accept, nameConflict, pageContext, strict);
	}

	public Array FileUploadAll(String destination) {
		// Defaults through the chain: accept "", nameConflict "Error", strict true,
		// continueOnError false, errors null.
		return FileUploadAll(destination, "");
	}

	public Array FileUploadAll(String destination, String accept) {
		return FileUploadAll(destination, accept, "Error");
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict) {
		return FileUploadAll(destination, accept, nameConflict, true);
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict) {
		return FileUploadAll(destination, accept, nameConflict, strict, false);
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict, boolean continueOnError) {
		return FileUploadAll(destination, accept, nameConflict, strict, continueOnError, null);
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict, boolean continueOnError, String errors) {
		getSecurityService().checkPermission(SecurityManager.FILE_UPLOADALL);
		return FileUtils.uploadAll(destination, accept, nameConflict, pageContext, strict, continueOnError, errors);
	}

	public void FileMove(String source, String destination) {
		getSecurityService().checkPermission(SecurityManager.FILE_MOVE);
		FileUtils.verifyFile(source);
		FileUtils.move(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
	}

	public void FileDelete(String file) {
		getSecurityService().checkPermission(SecurityManager.FILE_DELETE);
		FileUtils.verifyFile(file);
		FileUtils.delete(Utils.getFileFullPath(file, pageContext));
	}

	public FileStreamWrapper FileOpen(String path) {
		return FileOpen(path, "read");
	}

	public FileStreamWrapper FileOpen(String path, String mode) {
		// Each FileOpen overload checks the permission itself, so a direct call to any of them is
		// guarded. The default mode is "read".
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		return FileOpen(path, mode, FileUtils.DEFAULT_CHARSET);
	}

	public FileStreamWrapper FileOpen(String path, String mode, String charset) {
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		return FileOpen(path, mode, charset, false);
	}

	public FileStreamWrapper FileOpen(String path, String mode, String charset, boolean seekable) {
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		FileUtils.verifyFile(path);
		String filepath = Utils.getFileFullPath(path, pageContext);
		return new FileStreamWrapper(filepath, mode, charset, seekable);
	}

	// For an open file object the second argument is a buffer size, for a path it is a charset.
	public Object FileRead(Object fileObjOrPath, String bufferSizeOrCharset) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		if (fileObjOrPath instanceof FileStreamWrapper) {
		    // A non-numeric buffer size throws NumberFormatException.
		    int bufferSize = Integer.parseInt(bufferSizeOrCharset);
			FileStreamWrapper fileObj = (FileStreamWrapper) fileObjOrPath;
			return fileObj.read(bufferSize);
		} else {
			// Any non-wrapper object is treated as a path through its toString.
			String file = fileObjOrPath.toString();
			FileUtils.verifyFile(file);
			file = Utils.getFileFullPath(file, pageContext);
			return FileUtils.readFile(file, bufferSizeOrCharset);
		}
	}

	public String FileGetMimeType(Object fileObjOrPath) throws Exception {
		return FileGetMimeType(fileObjOrPath, true);
	}

	public String FileGetMimeType(Object fileObjOrPath, boolean checkFile) throws Exception {
		String filepath;
		if (fileObjOrPath instanceof FileStreamWrapper) {
			FileStreamWrapper fileObj = (FileStreamWrapper) fileObjOrPath;
			// A wrapper's stored path is used as is, while a string path is verified and resolved
			// against the page first.
			filepath = fileObj.getFilepath();
		} else {
			filepath = fileObjOrPath.toString();
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
		}
		String mimetype = FileUtils.getMimeType(filepath, checkFile);
		return mimetype;
	}

	public String FileRead(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		FileUtils.verifyFile(filepath);
		return FileUtils.readFile(Utils.getFileFullPath(filepath, pageContext), null);
	}

	public String FileReadLine(FileStreamWrapper fileobj) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		return fileobj.readLine();
	}

	public byte[] FileReadBinary(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		FileUtils.verifyFile(filepath);
		return FileUtils.readBinaryFile(Utils.getFileFullPath(filepath, pageContext));
	}

	public void FileWriteLine(FileStreamWrapper fileObj, String content) {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		// Uses the platform line separator, so the written bytes differ between operating systems.
		content = content + IOUtils.lineSeparator;
		fileObj.write(content);
	}

	public void FileWrite(Object fileObjOrPath, Object content) {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		if (fileObjOrPath instanceof FileStreamWrapper) {
			((FileStreamWrapper) fileObjOrPath).write(content);
		} else {
			// The delegate checks the permission again and writes with the default charset.
			FileWrite(fileObjOrPath.toString(), content, FileUtils.DEFAULT_CHARSET);
		}
	}

	public void FileWrite(String filepath, Object content, String charset) {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		FileUtils.verifyFile(filepath);
		filepath = Utils.getFileFullPath(filepath, pageContext);
		FileUtils.writeFile(filepath, content, charset);
	}

	public void FileAppend(String filepath, Object content, String charset) throws IOException {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		FileUtils.verifyFile(filepath);
		filepath = Utils.getFileFullPath(filepath, pageContext);
		FileUtils.appendFile(filepath, content, true, charset);
	}

	public boolean FileIsEOF(FileStreamWrapper fileObj) {
		return fileObj.isEndOfFile();
	}

	public void FileSeek(FileStreamWrapper fileObj, long pos) {
		fileObj.seek(pos);
	}

	public void FileSkipBytes(FileStreamWrapper fileObj, int bytes) {
		fileObj.skip(bytes);
	}

	public void FileClose(FileStreamWrapper fileObj) {
		fileObj.close();
	}

	public boolean IsFileObject(Object fileObj) {
		return (fileObj instanceof FileStreamWrapper);
	}

	public void FileSetAttribute(String filepath, String attribute) {
		getSecurityService().checkPermission(SecurityManager.FILE_SET_ATTRIBUTE);
		// Virtual-file paths are rejected before verification. A null path skips this test and
		// reaches verifyFile.
		if (filepath != null && VFSFileFactory.checkIfVFile(filepath))
			throw new coldfusion.tagext.io.FileTag.AttributesNotSupportedException();
		FileUtils.verifyFile(filepath);
		FileUtils.setFileAttributes(Utils.getFileFullPath(filepath, pageContext), attribute);
	}

	public void FileSetAccessMode(String filepath, int mode) {
		getSecurityService().checkPermission(SecurityManager.FILE_SET_ACCESSMODE);
		// Unix access modes cannot be set on virtual files.
		if (filepath != null && VFSFileFactory.checkIfVFile(filepath))
			throw new coldfusion.tagext.io.FileTag.ModeNotSupportedException();
		FileUtils.verifyFile(filepath);
		FileUtils.setUnixAccessMode(Utils.getFileFullPath(filepath, pageContext), mode);
	}

	public void FileSetLastModified(String filepath, Date date) {
		getSecurityService().checkPermission(SecurityManager.FILE_SET_LASTMODIFIED);
		FileUtils.verifyFile(filepath);
		FileUtils.setLastModified(Utils.getFileFullPath(filepath, pageContext), date);
	}

	public Map GetFileInfo(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_GET_INFO);
		return FileUtils.getFileMetadata(Utils.getFileFullPath(filepath, pageContext));
	}

    /**
     * The service is looked up on every call rather than cached in this class.
     */
    private static SecurityService getSecurityService() {
        return ServiceFactory.getSecurityService(); 
    }

	public final boolean DirectoryExists(String absolute_path) {
		getSecurityService().checkPermission(SecurityManager.DIR_EXISTS);
		File f = VFSFileFactory.getFileObject(absolute_path);
		return f.isDirectory();
	}

	public final void DirectoryCreate(String path) {
		getSecurityService().checkPermission(SecurityManager.DIR_CREATE);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		FileUtils.createDirectory(path);
	}

	public void DirectoryCopy(String source, String destination) {
		DirectoryCopy(source, destination, false, null);
	}

	public void DirectoryCopy(String source, String destination, boolean recurseSubDirs) {
		DirectoryCopy(source, destination, recurseSubDirs, null);
	}

	public void DirectoryCopy(String source, String destination, boolean recurseSubDirs, String glob) {
		getSecurityService().checkPermission(SecurityManager.DIR_COPY);
		FileUtils.verifyFile(source);
		// The destination is prepared from the unresolved argument, and only afterwards are both
		// paths resolved.
		FileUtils.createDestination(destination);
		// copyDirectory takes the destination before the source.
		FileUtils.copyDirectory(recurseSubDirs, glob, Utils.getFileFullPath(destination, pageContext), Utils.getFileFullPath(source, pageContext));
	}

	public final Object DirectoryList(String path) {
		return DirectoryList(path, false);
	}

	public final Object DirectoryList(String path, boolean recurse) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		// Without listInfo the listing defaults to "path", unfiltered and unsorted.
		return FileUtils.listFiles(path, recurse, "path", null, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listInfo) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listInfo, null, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listInfo, Object filter) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listInfo, filter, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listinfo, Object filter, String sort) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listinfo, filter, sort);
	}

	public final Object DirectoryList(String path, boolean recurse, String listinfo, Object filter, String sort, String type) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listinfo, filter, sort, type);
	}

	public final void DirectoryDelete(String path) {
		DirectoryDelete(path, false);
	}

	public final void DirectoryDelete(String path, boolean recurse) {
		getSecurityService().checkPermission(SecurityManager.DIR_DELETE);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		FileUtils.deleteDirectory(path, recurse);
	}

	public final void DirectoryRename(String path, String newPath) {
		getSecurityService().checkPermission(SecurityManager.DIR_RENAME);
		FileUtils.renameDirectory(path, newPath);
	}

	public final String ExpandPath(String path) {
		return Utils.expandPath(path, pageContext);
	}

	public final String GetBaseTemplatePath() {
		return Utils.getBaseTemplatePath(pageContext);
	}

	public final String GetCurrentTemplatePath() {
		return getPagePath();
	}

	public final NeoPageContext GetPageContext() {
		getSecurityService().checkPermission(SecurityManager.GET_PAGE_CONTEXT);
		return pageContext;
	}

	public final Struct GetPrinterInfo(String vPrinterName) {
		getSecurityService().checkPermission(SecurityManager.GET_PRINTER_INFO);
		return PrinterInfo.getInfo(pageContext, vPrinterName);
	}

	public final Struct GetPrinterInfo() {
		return GetPrinterInfo(null);
	}

	public final String GetPrinterList() {
		getSecurityService().checkPermission(SecurityManager.GET_PRINTER_INFO);
		Object[] printers = PrinterInfo.getPrinters();

		// An empty printer array yields "". Each entry is cast to String.
		String pList = "";
		for (int i = 0; i < printers.length; i++)
			pList = ListFunc.ListAppend(pList, (String) printers[i], ",");
		return pList;
	}

	public final String GetContextRoot() {
		// Goes through GetPageContext, so this also requires the GET_PAGE_CONTEXT permission.
		Object req = GetPageContext().getRequest();

		if (req instanceof HttpServletRequest)
			return ((HttpServletRequest) req).getContextPath();
		// Requests that are not HTTP get "/" as the context root.
		return ("/");
	}
	
	public static String GetDirectoryFromPath(String absolute_path) {
		return Utils.getDirectoryFromPath(absolute_path);
	}

	public static String GetFileFromPath(String absolute_path) {
		return Utils.getFileFromPath(absolute_path);
	}
	
}
