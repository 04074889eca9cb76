/*
 * Turns the body of an HTTP POST into this request's form field table. fillMultipart sets up a
 * MultipartParser for multipart/form-data requests. fillForm then reads each part, copies file
 * parts into temp files and stores their paths, or parses a url-encoded body into postHt and
 * copies it into the table through parseHTMLFormData. FIELDNAMES receives a comma list of the
 * field names. setEncoding(charset, request, application) decodes the fields again under a new
 * charset, either by replaying a marked stream or from the saved parts and postHt.
 * processSpecialFields maps prefixed control fields to plain names, processServerSideValidation
 * checks fields with validator suffixes, and reProcessFormScope joins list values into comma
 * strings.
 */
package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.pdf.PDFFormFieldNamesConverter;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Variable;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RB;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The runtime struct used to store the Form fields.
 */
public class FormScope extends coldfusion.runtime.LocalScope {
	
	/**
	 * Created only by fillMultipart, and only for multipart/form-data requests. fillForm reads
	 * parts from it after that, and setEncoding later uses it to parse file-part disposition
	 * headers again.
	 */
	private MultipartParser parser;
    /**
     * Holds every part fillForm read, in arrival order. It is created on the first part, emptied
     * but not nulled by clear(), and walked by setEncoding to decode the values again.
     */
    private List partsArray = null;
    /**
     * A marked body stream kept so setEncoding can rewind and parse again. fillMultipart sets it
     * when markResetForMultipart is on, and fillForm sets it for url-encoded and octet-stream
     * bodies; setEncoding always nulls it in its finally block.
     */
    private InputStream sis = null;
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. It is
     * read once, when the instance is created.
     */
    private boolean markResetForMultipart = Boolean.getBoolean("coldfusion.markResetForMultiPart");
    /**
     * When true, fillForm also buffers application/octet-stream bodies into sis, without adding
     * any fields.
     */
    private boolean bufferOctetStream = Boolean.getBoolean("coldfusion.bufferoctetstream");

    /**
     * Rebuilds the fields under a new charset, by one of three paths. With a rewindable sis, it
     * clears everything and runs the whole multipart and form parse again. With a sis that cannot
     * be marked, it converts only postHt again. Without sis, it decodes saved parts again (only
     * when the charset differs from the server default) and then converts postHt. Every path ends
     * with processSpecialFields and reProcessFormScope.
     */
    public void setEncoding(final String charset,
                     final HttpServletRequest request,
                     final ServletContext application)
        throws IOException
    {
        // Set first, because every later step decodes through getEncoding(). On the replay path,
        // fillForm may replace it again if the Content-Type header carries its own charset
        // parameter.
        this.charset = charset;
        try {
            if (sis != null) {
                // reset() returns to the mark set in fillMultipart or fillForm. clear() must run
                // before the parse, so the replay does not append to the old values and so the old
                // temp files are deleted.
                if (sis.markSupported()) {
                    sis.reset();
                    clear();
                    fillMultipart(request);
                    fillForm(request,application);
                    processSpecialFields();
                }
                else {
                    // A stream that cannot be marked cannot be read again, so only the already
                    // parsed postHt is converted under the new charset.
                    parseHTMLFormData();
                    processSpecialFields();
                }
            }
            else {
                // Compared ignoring case. When the new charset is the server default, the parts
                // are left as read, and only postHt is converted again below.
                if (this.getEncoding()
                    .equalsIgnoreCase(RuntimeServiceImpl.getDefaultCharset()) == false)
                {
                    final List parts = this.getPartsArray();
                    if(null != parts)
                    {
                        // Removes every non-file field first. Otherwise populateFieldValues in the
                        // next loop would append the newly decoded values to the old ones with a
                        // comma.
                        for (int i = 0 ; i < parts.size() ; i++) {
                            final Part part = (Part) parts.get(i);
                            if(part.isFile() == false) {
                                table.remove(
                                        coldfusion.util.Key.getInstance(part.getName()));
                            }
                        }

                        for(int i = 0 ; i < parts.size() ; i++) {
                            final Part part = (Part)parts.get(i);
                            if (part.isFile() == false) 
                            {
                                // getStringValue(encoding) decodes the part's bytes again with the
                                // new charset. The name is uppercased so it matches the keys
                                // fillForm stored.
                                populateFieldValues(
                                		part.getName().toUpperCase(),
                                        ((ParamPart) part).getStringValue(this.getEncoding()));
                            }
                            else {
                                final FilePart fp = (FilePart)part;
                                // File parts keep their stored temp path. Only the file name and
                                // path on the FilePart are set again, from the disposition header
                                // decoded in the new charset and split by the parser.
                                final String encDispInfo = fp.getEncodedBytes(this.getEncoding());
                                final String[] dispInfo  = parser.extractDispositionInfo(encDispInfo);
                                fp.setFileName(dispInfo[2]);
                                fp.setFilePath(dispInfo[3]);
                            }
                        }
                    }
                }
                // When postHt is null, as for a multipart body, this changes nothing, because it
                // writes FIELDNAMES only when it collected names.
                parseHTMLFormData();
                processSpecialFields();
            }
            // reProcessFormScope is static and works on the current FusionContext's formScope, not
            // necessarily on this instance.
            reProcessFormScope();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Runs on success and on failure, so any later call takes the no-stream branch even if
            // the stream could still be rewound.
            sis = null;
        }
    }
	
	/**
	 * Only records the charset; nothing is decoded again. fillForm uses it when the Content-Type
	 * header names a charset.
	 */
	public void setEncoding(final String charset)
    {
        this.charset = charset;
    }
    /**
     * convert() skips conversion only when this is null.
     */
    private String charset = RuntimeServiceImpl.getDefaultCharset();
    /**
     * Maps each uppercased file field name to its temp File, or to an Array of Files when the same
     * field carried several uploads. clear() deletes these files.
     */
    private coldfusion.util.FastHashtable tempFileFHt;
    /**
     * Maps each decoded, not yet uppercased parameter name to a String[] of its values in body
     * order, as built by parseQueryString.
     */
    private coldfusion.util.OrderedProperties postHt; // Parsed POST
                                                      // Data
    public String getEncoding()
    {
        return charset;
    }

    /**
     * Created lazily on the first request, so a form with no uploads never allocates it.
     */
    public coldfusion.util.FastHashtable getTempFiles()
    {
        if (tempFileFHt == null)
        {
            tempFileFHt = new coldfusion.util.FastHashtable();
        }
        return tempFileFHt;
    }
    
    /**
     * Returns null when the current context has no form scope, which reProcessFormScope checks
     * for.
     */
    public static FormScope getFormScope() {
    	return FusionContext.getCurrent().formScope;
    }
    
    /**
     * Unless the application setting sameformfieldsasarray is true, replaces each List value with
     * its items joined by commas. An item is kept only if it is non-null and not empty.
     * Whitespace-only items are kept only at index 0. For example, ["a", " ", "", "b"] becomes
     * "a,b", [" ", "b"] becomes " ,b", and a list with every item dropped becomes "".
     */
    static void reProcessFormScope() {
 	   FormScope fs = FusionContext.getCurrent().formScope;
 	   if(fs == null) {
 		   return;
 	   }
       boolean bSameNameFieldAsArraySetting = false;
       // A setting that cannot be cast to boolean is ignored, which leaves the default: lists are
       // collapsed.
       Object sameNameFieldAsArraySetting = coldfusion.runtime.AppHelper.getApplicationSetting("sameformfieldsasarray");
       if(sameNameFieldAsArraySetting != null) {
           try {
               bSameNameFieldAsArraySetting = coldfusion.runtime.Cast
                       ._boolean(sameNameFieldAsArraySetting);
           } catch (Throwable t) {

           }
       }
       if(!bSameNameFieldAsArraySetting) {
 	      Iterator<String> iterator = fs.keySet().iterator();
    	  while (iterator.hasNext())
    	  {	     
    		  String fieldName = iterator.next();     
    		  Object fieldValue = fs.get(fieldName);
    		  if(fieldValue instanceof java.util.List) {
    			  List fieldList = (List)fieldValue;
    			  String fieldFinalValue = null;
    			  for(int index = 0; index < fieldList.size(); index++) {
    				  Object itemValue = fieldList.get(index);
    				  if(itemValue != null) {
    					  String fieldItemVal = itemValue.toString();
    					  if((fieldItemVal.trim().length() > 0 || index == 0) && fieldItemVal.length() > 0) {
    						  if(fieldFinalValue == null) {
    							  fieldFinalValue = fieldItemVal;
    						  }else {
    							  fieldFinalValue = fieldFinalValue + "," + fieldItemVal;
    						  }
    					  }
    				  }
    			  }
    			  fieldFinalValue = fieldFinalValue == null ?  "" : fieldFinalValue;
    			  fs.put(fieldName,fieldFinalValue);
    			  
    		  }
    	  }  
       }
       
 	   
    }
    
    /**
     * Does anything only when the Content-Type starts with multipart/form-data, ignoring case. The
     * parser is bounded by the smaller of the server post limit and any MAX_FILE_SIZE request
     * parameter.
     */
    void fillMultipart(final HttpServletRequest request)
		throws IOException
    {
        final String contentType = request.getContentType();
        // Create a new file upload handler
        if((contentType != null) &&
            (contentType.toLowerCase()).startsWith(
            "multipart/form-data"))
        {
            HttpServletRequest bufferredRequest = request;
			// Reads through the buffered request and marks its stream at twice the content length,
			// so setEncoding can rewind and parse the whole body again.
			if( markResetForMultipart ){
	            bufferredRequest = FusionContext.getCurrent().getBufferedRequest();
	
	            sis = bufferredRequest.getInputStream();
	            if (sis.markSupported()) {
	                sis.mark(bufferredRequest.getContentLength() * 2);
	            }
			}

			final RuntimeService runtimeService = ServiceFactory.getRuntimeService();
			final String postSize = bufferredRequest.getParameter("MAX_FILE_SIZE");
			// The runtime limit is in megabytes. For example, a limit of 100 gives 100 * 1024 *
			// 1024 = 104857600 bytes, with the long cast keeping the multiplication from
			// overflowing int.
			long size = ((long) runtimeService.getPostSizeLimit()) * 1024L * 1024L;
			// MAX_FILE_SIZE can only lower the limit. With the 100 MB limit, "1048576" lowers it
			// to 1 MB, a larger value leaves 104857600, and a non-numeric value is ignored.
			if (postSize != null && !postSize.trim().equals("")) {
				try {
					final long requestedSize = Long.parseLong(postSize);
					if (requestedSize < size) {
						size = requestedSize;
					}
				} catch (final NumberFormatException e) {
				}
			}
			// Uses the buffered request when mark/reset is on, and the original request otherwise.
			parser = new MultipartParser(bufferredRequest, size);
        }
    }

	/**
	 * Handles only POST requests and dispatches on the base content type. Multipart bodies need
	 * fillMultipart to have run first. Url-encoded bodies are parsed into postHt and copied into
	 * the table. Octet-stream bodies are only buffered. Any IllegalArgumentException from parsing
	 * becomes a 400 response.
	 */
	void fillForm(final HttpServletRequest request,
                  final ServletContext application)
		throws IOException
    {
        try
        {
            if ("post".equalsIgnoreCase(request.getMethod()) == false)
            {
                return;
            }

            final StringBuffer fieldNames = new StringBuffer();
            String contentString = "";
            try
            {
                final String ct = request.getContentType();
                if (ct != null)
                {
                    // If the header cannot be parsed, contentString stays "", no branch below
                    // matches, and no fields are filled.
                    final ContentType contentType = new ContentType(ct);
                    contentString = contentType.getBaseType();
                    final String cs = contentType.getParameter("charset");
                    if (cs != null)
                    {
                        // A charset parameter in the header replaces the current encoding before
                        // any value is decoded.
                        this.setEncoding(cs);
                    }
                }
            }
            catch (ParseException e1)
            {
            }

            if (contentString.equalsIgnoreCase("multipart/form-data"))
            {
                // Get server temp directory
                final File tempDir = (File) application
                    .getAttribute("javax.servlet.context.tempdir");
                // parser is null when fillMultipart did not run first. The loop is then skipped
                // and FIELDNAMES is set to an empty string.
                if (parser != null)
                {
                    // Decode the parts with the current encoding
                    final String encoding = this.getEncoding();
                    // ParamPart values read from here on are decoded with this encoding.
                    parser.setEncoding(encoding);
                    Array tempFileArray = null;
                    Array tempFilePathArray = null;
                    Part part;
                    // Process the uploaded items
                    while ((part = parser.readNextPart()) != null)
                    {
                        // Every part is kept, so setEncoding can decode it again later.
                        if (partsArray == null)
                        {
                            partsArray = new ArrayList();
                        }
                        partsArray.add(part);
                        // Names are uppercased, so parts whose names differ only in case share one
                        // key.
                        final String field = part.getName().toUpperCase(); 

                        // Each file part is written to a fresh temp file in the servlet container
                        // temp directory. The table stores its canonical path, or "" when the part
                        // has no file name, although the temp file is still registered.
                        if (part.isFile())
                        {
                            // An incoming File
                            File tempFile = File.createTempFile("neotmp",
                                                                ".tmp",
                                                                tempDir);
                            try
                            {
                                ((FilePart) part).writeTo(tempFile);

                                // A second upload to the same field turns both entries into
                                // Arrays. For example, after uploads p1 and then p2 to field DOC,
                                // getTempFiles() holds Array[f1, f2] and DOC holds Array[path1,
                                // path2], with the earlier scalar path carried over as the first
                                // element.
                                Object fieldTempFile = this.getTempFiles().get(
                                    field);
                                if (fieldTempFile != null)
                                {
                                    if (fieldTempFile instanceof Array)
                                    {
                                        tempFileArray = (Array) fieldTempFile;
                                    }
                                    else
                                    {
                                        tempFileArray = new Array();
                                        tempFileArray.add(fieldTempFile);
                                    }
                                    tempFileArray.add(tempFile);
                                    this.getTempFiles().put(field, tempFileArray);
                                    if (this.get(field) instanceof Array)
                                    {
                                        tempFilePathArray = (Array) this
                                            .get(field);
                                    }
                                    else
                                    {
                                        tempFilePathArray = null;
                                    }
                                    // The earlier value is usually a single path string. If the
                                    // field came from a non-file part instead, it has no temp file
                                    // entry, so the else branch below overwrites it.
                                    if (tempFilePathArray == null)
                                    {
                                        tempFilePathArray = new Array();
                                        tempFilePathArray.add(this.get(field));
                                    }

                                    if (((FilePart) part).getFileName() != null)
                                    {
                                        tempFilePathArray.add(tempFile
                                            .getCanonicalPath());
                                    }
                                    else
                                    {
                                        tempFilePathArray.add("");
                                    }
                                    this.put(field, tempFilePathArray);
                                }
                                else
                                {
                                    this.getTempFiles().put(field, tempFile);

                                    if (((FilePart) part).getFileName() != null)
                                    {
                                        this.put(field, tempFile
                                            .getCanonicalPath());
                                    }
                                    else
                                    {
                                        this.put(field, "");
                                    }

                                }
                            }
                            catch (IOException e)
                            {
                                // The temp file is not yet registered in tempFileFHt, so it is
                                // deleted here; clear() would not find it.
                                tempFile.delete();
                                throw e;
                            }
                        }
                        else
                        {
                        	// Non-file parts go through populateFieldValues, which joins repeated
                        	// names into one comma string.
                        	populateFieldValues(field, ((ParamPart) part)
                                    .getStringValue());
                        }
                        
                        // Append the field to the field names
                        if (fieldNames.length() > 0)
                        {
                            // This list keeps one entry per part, so duplicates stay: two A parts
                            // and one B give "A,A,B". parseHTMLFormData removes duplicates
                            // instead.
                            fieldNames.append(',');
                        }

                        fieldNames.append(field);
                    }
                }
                // Set even when no part was read.
                this.put("FIELDNAMES", fieldNames.toString());
                // Rewinds once the parser has consumed the body, so the raw stream can be read
                // again.
                if (markResetForMultipart && sis != null
                    && sis.markSupported())
                {
                    sis.reset();
                }
            }
            else if (contentString.equalsIgnoreCase("application/x-www-form-urlencoded"))
            {
                // The url-encoded body comes from the request content bytes held by FusionContext,
                // not from the servlet input stream.
                final coldfusion.runtime.BufferedHttpServletRequestWrapper bufferedRequest = FusionContext
                    .getCurrent().getBufferedRequest();

                //read content from the request
                final byte[] requestContent = FusionContext.getCurrent().getRequestContent();

                // An empty body returns before postHt or FIELDNAMES is touched, so the table is
                // left unchanged.
                if(requestContent.length == 0) {
                	return;
                }
                // ByteArrayInputStream supports mark, so setEncoding can always replay this
                // branch.
                sis = new ByteArrayInputStream(requestContent);
                // parsePostData reads exactly this header length from sis. A length longer than
                // the buffered bytes leads to a short read and a 400 response.
                final int sisLen = request.getContentLength();

                if (sis.markSupported())
                {
                    sis.mark(sisLen * 2);
                }
                // postHt is kept after this call, so setEncoding can convert the same raw values
                // again under another charset.
                this.postHt = parsePostData(sisLen, sis);
                // Copies the parsed arrays into the buffered request's parameter map, so its
                // parameter lookups return these values.
                HashMap<String, String[]> parameterMap = new HashMap<String, String[]>(postHt.size());                
                for (Object name : postHt.keySet()) {
                	parameterMap.put(name.toString(), (String[]) postHt.get(name));
                }
                bufferedRequest.setParameterMap(parameterMap);
                
                // Fills the table from postHt first; the PDF step then rewrites names inside that
                // table.
                parseHTMLFormData();
                manipulatePDFHTTPPost(request);
            } else if (bufferOctetStream
            			&& contentString.equalsIgnoreCase("application/octet-stream")) {
                // The return value is not used. The branch only buffers the body into a marked sis
                // and adds no fields.
                FusionContext.getCurrent().getBufferedRequest();
                //read content from the request
                final byte[] requestContent = FusionContext.getCurrent().getRequestContent();
                
                if(requestContent.length == 0) {
                	return;
                }
                sis = new ByteArrayInputStream(requestContent);
                final int sisLen = request.getContentLength();

                if (sis.markSupported())
                {
                    sis.mark(sisLen * 2);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // Parse failures here (a short body, a pair without '=', a bad %-escape, an unknown
            // charset) are logged and answered with 400.
            sendBadRequest(e);
        }
    }

    /**
     * Reads exactly len bytes, decodes them with the current encoding and parses the result as a
     * query string. A len of 0 or less gives an empty table without reading. I/O and charset
     * failures become IllegalArgumentException, so fillForm answers with 400.
     */
    private coldfusion.util.OrderedProperties parsePostData(final int len, final InputStream in)
        throws IOException
    {

        if (len <= 0)
        {
            return new coldfusion.util.OrderedProperties();
        }

        if (in == null)
        {
            throw new IllegalArgumentException();
        }

        final byte[] postedBytes = new byte[len];

        try
        {
            int offset = 0;

            // read() may return fewer bytes than asked, so it loops. For example, with len 10, a
            // read of 6 bytes and then -1 throws with the message key "err.io.short_read".
            do
            {
                final int inputLen = in.read(postedBytes,
                                             offset,
                                             len - offset);
                if (inputLen <= 0)
                {
                    final String msg = "err.io.short_read";
                    throw new IllegalArgumentException(msg);
                    // use the servlet def. of SC_BAD_REQUEST
                }
                offset += inputLen;
            }
            while ((len - offset) > 0);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e.getMessage());
            // use the servlet def. of SC_BAD_REQUEST
        }

        try
        {
            // At this point %-escapes are still literal text. parseName and convert decode them
            // later.
            final String postedBody = new String(postedBytes,
                                                 0,
                                                 len,
                                                 getEncoding());
            return parseQueryString(postedBody);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e.getMessage());
            // use the servlet def. of SC_BAD_REQUEST
        }
    }

    /**
     * Logs the exception to the server log, then sends 400 with the exception message, or without
     * one when the message is null.
     */
    private void sendBadRequest(final IllegalArgumentException e)
        throws IOException
    {
        final HttpServletResponse response = FusionContext.getCurrent()
            .getResponse();
        CFLogs.SERVER_LOG.error(e);
        final String error = e.getMessage();
        if (error != null)
        {
            // Send error with description
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
        }
        else
        {
            // Send error with generic description
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Splits on '&' and then on the first '=' of each token, so "a=1=2" gives key a with value
     * "1=2". StringTokenizer skips empty tokens, so "a=1&&b=2" is accepted. Repeated names collect
     * their values in order in one String[].
     */
    private coldfusion.util.OrderedProperties parseQueryString(final String s)
        throws IOException
    {
        String valArray[] = null;

        if (s == null)
        {
            throw new IllegalArgumentException();
        }
        final coldfusion.util.OrderedProperties ht = new coldfusion.util.OrderedProperties();
        final StringBuffer sb = new StringBuffer();
        // The tokenizer splits raw text, so an encoded %26 inside a value does not split a pair.
        final StringTokenizer st = new StringTokenizer(s, "&");
        // The limit counts distinct names in the table. Repeated values of one name do not count
        // toward it.
        final int postParamLimit = ServiceFactory.getRuntimeService()
            .getPostParametersLimit();
        while (st.hasMoreTokens())
        {
            final String pair = st.nextToken();
            final int pos = pair.indexOf('=');
            // A token with no '=' at all, such as "flag", rejects the whole body.
            if (pos == -1)
            {
                throw new IllegalArgumentException();
            }
            // sb is one scratch buffer shared by both calls. parseName resets it and returns a new
            // String each time.
            final String key = parseName(pair.substring(0, pos), sb);
            final String val = parseName(pair.substring(pos + 1,
                                                        pair.length()), sb);
            // The array grows by one copy per repeat, so "c=1&c=2&c=3" ends as ["1","2","3"].
            if (ht.containsKey(key))
            {
                final String oldVals[] = (String[]) ht.get(key);
                valArray = new String[oldVals.length + 1];
                System.arraycopy(oldVals,
                                 0,
                                 valArray,
                                 0,
                                 oldVals.length);
                valArray[oldVals.length] = val;
            }
            else
            {
                valArray = new String[1];
                valArray[0] = val;
            }
            ht.put(key, valArray);
            // With a limit of 100, adding the 101st distinct name sends 400 and stops parsing.
            if (ht.size() > postParamLimit)
            {
                final String error = RB.getString(this,
                    "FormScope.postParamLimitExceeded");
                final String logError = RB.getString(
                    this,
                    "FormScope.postParamLimitExceededLogs",
                    postParamLimit);
                CFLogs.SERVER_LOG.error(logError);
                final HttpServletResponse response = FusionContext
                    .getCurrent().getResponse();
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                   error);
                // Returns the pairs parsed so far, including the one that passed the limit.
                // fillForm still copies them into the form, even though the error has already been
                // sent.
                break;
            }
        }
        return ht;
    }

    /**
     * Decodes one url-encoded name or value. '+' becomes a space, and %XX becomes the char whose
     * code is the hex byte XX (0 to 255). Bytes are not yet combined into multi-byte characters;
     * convert() does that later.
     */
    private static String parseName(String s, final StringBuffer sb)
    {
        // Resets the shared buffer, so text from the previous call does not leak into this result.
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++)
        {

            final char c = s.charAt(i);
            switch (c)
            {
                case '+' :
                    sb.append(' ');

                    break;

                case '%' :
                    try
                    {
                        // Skips the two hex digits after a successful parse. A non-hex pair such
                        // as "%zz" becomes IllegalArgumentException.
                        sb
                            .append((char) Integer.parseInt(s.substring(i + 1,
                                                                        i + 3),
                                                            16));
                        i += 2;
                    }
                    catch (final NumberFormatException e)
                    {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                    catch (final StringIndexOutOfBoundsException e)
                    {
                        // A '%' with fewer than two characters after it is kept literally. "ab%4"
                        // stays "ab%4", because the index also moves past the '4', and "ab%" stays
                        // "ab%".
                        final String rest = s.substring(i);
                        sb.append(rest);
                        if (rest.length() == 2)
                        {
                            i++;
                        }

                    }
                    break;

                default :
                    sb.append(c);

                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Copies postHt into the table. Each name and value passes through convert(), names are
     * uppercased, script protection is applied, and several values become an Array. FIELDNAMES is
     * written without duplicates and without FieldValidator special fields.
     */
    private void parseHTMLFormData()
    {

        final StringBuffer fieldNames = new StringBuffer();
        final HashSet hFieldNames = new HashSet();
        // The table is cleared, which also deletes temp files, only when there is parsed POST data
        // to rebuild from.
        if (postHt != null )
        {
        	clear();

            try
            {
                final Enumeration eParameters = postHt.propertyNames();
                while (eParameters.hasMoreElements())
                {
                    final String parameterName = (String) eParameters
                        .nextElement();
                    final String[] parameters = (String[]) postHt
                        .get(parameterName);
                    if (parameters != null)
                    {
                        String field;
                        Array paramValueList = null;
                        // Two or more values give an Array, and one value gives a plain string.
                        if (parameters.length >= 2)
                        {
                            paramValueList = new Array(1);
                        }
                        StringBuffer parameter = new StringBuffer();
                        for (int i = 0; i < parameters.length; ++i)
                        {
                            if (paramValueList != null) // multiple
                            // checkbox
                            {
                                paramValueList.add(convert(parameters[i]));
                            }
                            else // normal case
                            {
                                parameter.append(convert(parameters[i]));
                            }
                        }
                        if ((paramValueList != null)
                            && (paramValueList.size() == 1)
                            && (parameters.length <= 1))
                        {
                            parameter.append(paramValueList.get(0));// convert the array
                            // with single
                            // value to simple
                            // value for
                            // backwards
                            // compatability
                            paramValueList = null;
                        }
                        // After conversion and uppercasing, different postHt names such as "name"
                        // and "NAME" can land on the same key; the merge branch below handles
                        // them.
                        field = convert(parameterName);
                        field = field.toUpperCase();
                        String paramValue = parameter.toString();

                        // Applies when the current context's script protection list contains
                        // "FORM", to the plain value and to each Array element.
                        FusionContext ctx = FusionContext.getCurrent();
                        if (ctx != null) {
                            List sciptProtect = ctx.getScriptProtect();
                            if (sciptProtect != null && sciptProtect.contains("FORM")) {
                                paramValue = ServiceFactory.getSecurityService().crossSiteProtectString(paramValue);
                                for (int v = 0; paramValueList != null && v < paramValueList.size(); v++) {
                                    paramValueList.set(v, ServiceFactory.getSecurityService().crossSiteProtectString((String) paramValueList.get(v)));
                                }
                            }
                        }


                        if (table.containsKey(coldfusion.util.Key
                        		.getInstance(field)) == false)
                        {
                            if (paramValueList != null)
                            {
                                this.put(field, paramValueList);
                            }
                            else
                            {
                                this.put(field, paramValue);
                            }

                        }
                        else
                        { // merge into the existing list of param values
                            // Merge rules. An existing Array gets the new values appended. An
                            // existing scalar is inserted with ArrayInsertAt at position 1 of a
                            // new Array. Two scalars are joined with a comma and split by
                            // ListToArray, so "a" and "b" become ["a","b"], and a comma inside a
                            // value also splits it.
                            Object finalParams = this.get(field);

                            if (finalParams instanceof Array)
                            {
                                if (paramValueList != null)
                                {
                                    ((Array) finalParams)
                                        .addAll(paramValueList);
                                }
                                else
                                {
                                    ((Array) finalParams).add(paramValue);
                                }
                            }
                            else
                            {

                                if (paramValueList != null)
                                {
                                    if (paramValueList.size() > 0)
                                    {
                                        Array
                                            .ArrayInsertAt(paramValueList,
                                                           1,
                                                           finalParams);
                                    }
                                    finalParams = paramValueList;
                                }
                                else
                                { // merge
                                    finalParams = CFPage
                                        .ListToArray(finalParams + ","
                                                     + paramValue);
                                }
                            }
                            put(field, finalParams);
                        }

                        // hFieldNames makes each name appear once in FIELDNAMES, even when several
                        // postHt names merged into it.
                        if (hFieldNames.contains(field) == false &&
                        		(FieldValidator.isSpecialValidator(field) == false))
                        {
                            if (fieldNames.length() > 0)
                            {
                                fieldNames.append(',');
                            }

                            fieldNames.append(field);
                            hFieldNames.add(field);
                        }
                    }
                }

            }
            catch (IllegalArgumentException e)
            {
                // A conversion error stops the loop but keeps the fields already stored, and
                // FIELDNAMES is still written from the names collected so far.
                CFLogs.SERVER_LOG.error(e);
            }
            catch (UnsupportedEncodingException ex)
            {
                // Raised when the charset named for convert() is not supported.
                throw new UnsupportedCharacterEncodingException(charset);
            }
        }
        // With no names collected, FIELDNAMES is left as it was.
        if (fieldNames.toString().length() > 0)
        {
            put("FIELDNAMES", fieldNames.toString());
        }

    }
    
    /**
     * The form.oldbehaviour system property is read on every call. When it is "true", keys are
     * uppercased and stored through putInternal instead of LocalScope.put.
     */
    public Object put(final Object key, final Object value)
    {
    	if(System.getProperty("form.oldbehaviour", "false").equalsIgnoreCase("true"))
    	{
            return putInternal(key.toString().toUpperCase(), value);
    	}	
    	return super.put(key, value);
    }

    /**
     * Also deletes every temp file registered in tempFileFHt, whether stored as a single File or
     * as an Array of Files, and then empties that table.
     */
    public synchronized void clear()
    {
        table.clear();
        if (partsArray != null)
        {
            // The list is emptied but kept, so setEncoding's part loops see an empty list rather
            // than null.
            partsArray.clear();
        }
        if (tempFileFHt != null)
        {
            final Enumeration en = tempFileFHt.elements();
            while (en.hasMoreElements())
            {
                final Object element = en.nextElement();
                if (element instanceof File)
                {
                    final File f = (File) element;
                    f.delete();
                }
                else if (element instanceof Array)
                {
                    final Array arr = (Array) element;
                    final java.util.Iterator itr = arr.iterator();
                    while (itr.hasNext())
                    {
                        ((File) itr.next()).delete();
                    }
                }
            }
            tempFileFHt.clear();
        }

    }

    /**
     * Returns the live list, which is null until fillForm reads a first part.
     */
    public List getPartsArray()
    {
        return partsArray;
    }

    /**
     * Handles the control fields whose names start with __CFGRID__, __CFTREE__, __CFAPPLET__,
     * __CFTEXT__ or __CFSLIDER__. Each name is split into a form name and a control name after the
     * next "__", and the value is stored under that control name. The prefixed fields stay in the
     * table. A name without the expected shape throws CorruptFieldException.
     */
    public void processSpecialFields()
    {
        if (table.size() == 0)
        {
            return;
        }

        final List validatorErrors = new ArrayList();

        // Copies the keys first, because the puts below add new keys while the loop is running.
        Object tempKeys[] = table.keySet().toArray();
        for (int i = 0; i < tempKeys.length; i++)
        {
            final String fieldName = ((coldfusion.util.Key) tempKeys[i])
                .getUCasedString();
            // Grid fields are decoded by GridFieldProcessor, which writes its results into this
            // scope.
            if (fieldName.startsWith("__CFGRID__"))
            {
                GridFieldProcessor.decode(this, fieldName);
            }
            else if (fieldName.startsWith("__CFTREE__"))
            {
                final String fieldValue = this.get(fieldName).toString();

                // The 10-character prefix, the "__" separator and the control name must all fit.
                // For "__CFTREE__FORM1__MYTREE", the form name starts at index 10 and formNameEnd
                // is 15, so treeName is "MYTREE".
                if (fieldName.length() < 14)
                {
                    throw new FormScope.CorruptFieldException("cftree",
                                                              fieldName);
                }

                final int formNameEnd = fieldName.indexOf("__", 10);
                if ((formNameEnd == -1) || (fieldName.length() <= formNameEnd + 2)
                    || (fieldName.substring(formNameEnd, formNameEnd + 2).equals(
                        "__") == false))
                {
                    throw new FormScope.CorruptFieldException("cftree",
                                                              fieldName);
                }

                // The key is the uppercased name, so the tree entry is stored under an uppercase
                // name.
                final String treeName = fieldName.substring(formNameEnd + 2);

                if (treeName.length() == 0)
                {
                    throw new FormScope.CorruptFieldException("cftree",
                                                              fieldName);
                }

                final FastHashtable treevars = new FastHashtable();
                // An empty value gives a struct whose path and node are both "".
                if ((fieldValue == null) || fieldValue.length() == 0)
                {
                	treevars.put("path", "");
                	treevars.put("node", "");
                	this.put(treeName, treevars);
                }
                else
                {
                	// path is the text from index 5 up to the first ';', and node is the text from
                	// seven characters after that ';' to the end.
                	treevars.put("path",
                            fieldValue.substring(5, fieldValue.indexOf(";")));
                	treevars.put("node",
                            fieldValue.substring(fieldValue.indexOf(";") + 7,
                            		fieldValue.length()));
                	this.put(treeName, treevars);
                }
            }
            else if (fieldName.startsWith("__CFAPPLET__"))
            {
                // Same scheme as the tree branch, with a 12-character prefix. The shortest valid
                // name is "__CFAPPLET__F__A", which gives formNameEnd 13 and the applet name "A".
                if (fieldName.length() < 16)
                {
                    throw new FormScope.CorruptFieldException("cfapplet",
                                                              fieldName);
                }

                final int formNameEnd = fieldName.indexOf("__", 12);
                if ((formNameEnd == -1) || (fieldName.length() <= formNameEnd + 2)
                    || (fieldName.substring(formNameEnd, formNameEnd + 2).equals(
                        "__") == false))
                {
                    throw new FormScope.CorruptFieldException("cfapplet",
                                                              fieldName);
                }

                final String appletName = fieldName.substring(formNameEnd + 2);

                if (appletName.length() == 0)
                {
                    throw new FormScope.CorruptFieldException("cfapplet",
                                                              fieldName);
                }

                // The value is stored as its string form under the applet name.
                this.put(appletName, this.get(fieldName).toString());
            }
            else if (fieldName.startsWith("__CFTEXT__")) {
                // The text input prefix is 10 characters, so the checks match the tree branch. The
                // value is copied as a string.
                if(fieldName.length() < 14)
                  throw new FormScope.CorruptFieldException("cftextinput", fieldName);
        
                int formNameEnd = fieldName.indexOf("__", 10);
                if(formNameEnd == -1 || fieldName.length() <= formNameEnd + 2 || fieldName.substring(formNameEnd, formNameEnd + 2).equals("__") == false)
                  throw new FormScope.CorruptFieldException("cftextinput", fieldName);
                  
        
                String textinputName = fieldName.substring(formNameEnd + 2);
                if(textinputName.length() == 0)
                  throw new FormScope.CorruptFieldException("cftextinput", fieldName);
                
                this.put(textinputName, this.get(fieldName).toString());        
            } else if (fieldName.startsWith("__CFSLIDER__")) {
                // The slider prefix is 12 characters, so the checks match the applet branch.
                if(fieldName.length() < 16)
                  throw new FormScope.CorruptFieldException("cfslider", fieldName);
        
                int formNameEnd = fieldName.indexOf("__", 12);
                if(formNameEnd == -1 || fieldName.length() <= formNameEnd + 2 || fieldName.substring(formNameEnd, formNameEnd + 2).equals("__") == false)
                  throw new FormScope.CorruptFieldException("cfslider", fieldName);
        
                String sliderName = fieldName.substring(formNameEnd + 2);
                if(sliderName.length() == 0)
                  throw new coldfusion.filter.FormScope.CorruptFieldException("cfslider", fieldName);
                
                this.put(sliderName, this.get(fieldName).toString());
            }
        }

        if (validatorErrors.size() > 0)
        {
        	throw new FormValidationException(validatorErrors);
        }
    }

    /**
     * Runs server-side validation driven by field suffixes. For each name whose text from its last
     * '_' is listed in FieldValidator.suffixes, it validates the base field if present. A missing
     * base with _REQUIRED is itself an error. All errors are collected and thrown together as one
     * FormValidationException.
     */
    public void processServerSideValidation()
    {
        if (table.size() == 0)
        {
            return;
        }

        FieldValidator fieldValidator = null;
        final List validatorErrors = new ArrayList();
        java.util.Iterator iter = table.keySet().iterator();
        while (iter.hasNext())
        {
            final coldfusion.util.Key fieldKey = (coldfusion.util.Key) iter.next();
            final String fieldName = fieldKey.getUCasedString();
            // Names shorter than 6 characters or without '_' cannot carry a suffix and are
            // skipped.
            if ((fieldName.length() < 6) || fieldName.indexOf("_") == -1)
            {
                continue;
            }

            // The suffix includes the last underscore. "MY_FIELD_REQUIRED" gives "_REQUIRED" with
            // base "MY_FIELD", and "AGE_INTEGER" gives "_INTEGER" with base "AGE".
            final String suffix = fieldName
                .substring(fieldName.lastIndexOf("_")).toUpperCase();
            if (FieldValidator.suffixes.contains(suffix))
            {
                final String baseFieldName = fieldName.substring(0,
                                                                 fieldName
                                                                     .length()
                                                                     - suffix
                                                                         .length());
                if (table.containsKey(coldfusion.util.Key
                    .getInstance(baseFieldName)))
                {
                    if (fieldValidator == null)
                    {
                        fieldValidator = new FieldValidator();
                    }
                    final String errorString = fieldValidator.validate(
                    		fieldName, 
                    		suffix, 
                    		this);
                    // Only a non-empty message from validate() counts as an error.
                    if (errorString.length() > 0) {
                        validatorErrors.add(errorString);
                    }
                }
                else if (suffix.equalsIgnoreCase("_REQUIRED"))
                {
                    // The base field is missing, for example an unchecked checkbox that the
                    // browser never sends. The suffixed field's own value is used as the message,
                    // or a default required message when that value is empty.
                    String errorString = this.get(fieldName).toString();
                    if (errorString.length() == 0) {
                    	errorString = new FieldValidator.RequiredValidatorException(
                        		baseFieldName, "").getMessage();
                    }
                    validatorErrors.add(errorString);
                }
            }
        }

        if (validatorErrors.size() > 0)
        {
        	throw new FormValidationException(validatorErrors);
        }
    }

	/**
	 * Runs only for requests with an Acrobat-Version header whose FIELDNAMES contains '#' or '['.
	 * It strips '#' from names, hands each name and value to PDFFormFieldNamesConverter, replaces
	 * translated fields with the converter's output, and rewrites FIELDNAMES to match.
	 */
	private void manipulatePDFHTTPPost(HttpServletRequest request)
    {
        // If Acrobat-Version request header exists then PDF FORM submission needs to be postprocessed
        if (request.getHeader("Acrobat-Version") == null)
        {
            return;
        }
        
		// Reads the raw Variable from the backing map, so FIELDNAMES can be replaced in place at
		// the end through setValue.
		Variable fieldnames = (Variable) this.getBacking().get(Key.getInstance("FIELDNAMES"));
        String fieldNamesValue = null; 
        if (fieldnames != null)
        {
            fieldNamesValue = (String) fieldnames.getValue();
        }
        
        if ((fieldNamesValue != null) && ((fieldNamesValue.indexOf('#') != -1) || (fieldNamesValue.indexOf('[') != -1)))
        {
            PDFFormFieldNamesConverter pdfFormFieldNamesConverter = new PDFFormFieldNamesConverter();
            // The loop walks a copy because it removes and puts entries on this scope.
            FormScope clonedFormScope = new FormScope();
            clonedFormScope.cloneScope(this);
            /* All the # qualified names are removed
             * and converted to equivalent [] notation
             */
            StringBuffer modFieldNamesValue = new StringBuffer(fieldNamesValue.replaceAll("#", ""));
            Iterator i = clonedFormScope.entrySet().iterator();
            while(i.hasNext())
            {
                Map.Entry e = (Map.Entry)i.next();
                String key  = e.getKey().toString().toUpperCase();
                // An Array value from a repeated field is joined with commas for translation.
                Object rawValue = e.getValue();
                // Repeated-field Array values are joined with commas for the converter; any other
                // value is cast to String.
                String value = (rawValue instanceof List) ? joinValues((List) rawValue) : (String) rawValue;
                boolean hasHash = false;
                String newKey;
                // A name with '#' is removed under its old key. Depending on the translation
                // result, it comes back below under its stripped name or through the converter's
                // output.
                if(key.indexOf('#') != -1)
                {
                    hasHash = true;
                    newKey = key.replaceAll("#", "");
                    // If # removal then its necessary to remove that field and replace by new removed # field
                    this.getBacking().remove(Key.getInstance(key));
                }
                else
                {
                    newKey = key;
                }
                boolean translationSuccess = pdfFormFieldNamesConverter.extractFieldDetail(newKey, value);
                
                // An untranslated '#' name is restored under its stripped name, with the original
                // value rather than the joined string.
                if (!translationSuccess && hasHash)
                {
                     this.put(newKey, rawValue);
                     //newKey is the field name and is a modified form of # notation
                }
                else if(translationSuccess && !hasHash)
                {
                    /* if the translation is successful, the above newkey is not required with its orginal
                     * value, rather it is in translated form.
                     */
                    
                     this.getBacking().remove(Key.getInstance(newKey)); // converstion success, remove the field without # field
                     // A translated plain name is dropped from the table and from the FIELDNAMES
                     // buffer, because the converter's output replaces it.
                     replaceOccurance(modFieldNamesValue, newKey, "");
                    
                    
                     //newKey is the field name and is originally the [] notation
                }
                
                else if(translationSuccess && hasHash)
                {
                    // The '#' key was already removed above, so only the stripped name leaves the
                    // FIELDNAMES buffer.
                    replaceOccurance(modFieldNamesValue, newKey, "");
                }
               
            }
            // populate converted fields with values
            Map convertedMap = pdfFormFieldNamesConverter.getConvertedMap();
            // Adds each converted field and appends its name. A comma is added only when the
            // buffer is not blank, so an emptied list does not start with one.
            Iterator iter =  convertedMap.entrySet().iterator();
            while ( iter.hasNext() )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                this.put(entry.getKey(), entry.getValue());
                
                if(!"".equals(modFieldNamesValue.toString().trim()))
                {
                    modFieldNamesValue.append(',');
                }
                
                modFieldNamesValue.append(entry.getKey());
            }
            // Writes the rebuilt list back into the same FIELDNAMES Variable read at the start.
            fieldnames.setValue(modFieldNamesValue.toString());
     }
                
            

    
    }
	
	/**
	 * Joins items with commas using String.valueOf, so [a, b] gives "a,b" and a null item gives
	 * "null".
	 */
	private static String joinValues(List values)
	{
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < values.size(); n++)
		{
			if (n > 0)
			{
				sb.append(',');
			}
			sb.append(String.valueOf(values.get(n)));
		}
		return sb.toString();
	}

	/**
	 * Thrown by processSpecialFields with the control type and the offending field name.
	 * fieldValue stays null in that use.
	 */
	public static class CorruptFieldException extends coldfusion.runtime.NeoException
	{
        public String control, fieldName, fieldValue;
        public CorruptFieldException(final String control, final String fieldName, final String fieldValue)
        {
            this.control = control;
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        public CorruptFieldException(final String control, final String fieldName)
        {
            this(control, fieldName, null);
        }
    }

    private String convert(final String text)
        throws UnsupportedEncodingException
    {
        if (charset != null)
        {
            return new String(text.getBytes("ISO-8859-1"), charset);
        }
        else
        {
            return text;
        }

    }

/**
 * Removes the first occurrence of replacekey together with one adjacent comma. In "A,B,C",
 * removing "B" gives "A,C", "A" gives "B,C" and "C" gives "A,B". Removing "A" from "A" alone gives
 * "". Any exception, such as for a key that is not found, is swallowed, leaving the buffer
 * unchanged.
 */
private void replaceOccurance(StringBuffer originalString , String replacekey , String replaceValue)
{

try
{
    int start = originalString.indexOf(replacekey);
    int length = replacekey.length();
    int end = start + length;
    
    if(start == 0)
       end = start + length + 1;
    
    if(end == originalString.length())
        start = start - 1;
    
    if(start != 0 && end != originalString.length())
       end = end + 1;
    
    originalString.replace(start, end, replaceValue);

}
catch (Exception ex)
    {

    }



}
    
    /**
     * Adds a multipart value after optional script protection. A first value is stored as is. A
     * later non-blank value is appended with a comma, or replaces an empty earlier value.
     * Whitespace-only repeats are ignored. For example, "a", " ", "b" gives "a,b", and "", "x"
     * gives "x".
     */
    private void populateFieldValues(String field, String value) {
    	FusionContext ctx = FusionContext.getCurrent();
        if (ctx != null) {
            List sciptProtect = ctx.getScriptProtect();
            if (sciptProtect != null && sciptProtect.contains("FORM")) {
                value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
            }
        }
        if (table.containsKey(coldfusion.util.Key
        		.getInstance(field)) == false)
        {
            put(field, value);
        }
        else {
        	if(value.trim().length() > 0)
        	{
        		if (get(field).toString().length() > 0)
        		{
        			put(field, (get(field) + "," + value));
        		}
        		else{
        			put(field, value);
        		}
        	}
        }
    }
    
    /**
     * Carries the charset name that parseHTMLFormData could not convert with.
     */
    public static class UnsupportedCharacterEncodingException extends coldfusion.runtime.ExpressionException
    {
		private static final long serialVersionUID = 1L;
		public String charset;

        UnsupportedCharacterEncodingException(final String charset)
        {
            this.charset = charset;
        }
    }
}
