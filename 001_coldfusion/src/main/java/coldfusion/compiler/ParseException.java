/*
 * Builds syntax errors for CFML templates from the parser's token stream or from any exception
 * raised while compiling a node. It keeps the token where parsing failed, the last token accepted,
 * and the page file, and it can hold a list of further ParseExceptions. These three sources feed
 * getMessage, getDetail and getTagContext. The static wrap methods turn other exceptions into
 * CompilerExceptionWrapper instances tied to a node. add_escapes makes token images printable and
 * HTML-safe before they appear in messages.
 */
package coldfusion.compiler;

import coldfusion.runtime.ExceptionInformation;
import coldfusion.runtime.TemplateException;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Vector;

public class ParseException extends TemplateException {
   /**
    * The token at which parsing failed, and the source of getLine and getColumn; currentToken is
    * the token accepted just before it.
    */
   protected Token errorToken = null;
   protected Token currentToken = null;
   private File pageFile;

   /**
    * Created lazily by addAnnotation; while it stays null, getDetail returns the superclass detail
    * unchanged.
    */
   private Vector annotations = null;
   public String snippet = null;

   /**
    * The error is taken to be the token after the last one accepted. When that token is a
    * start-tag "<", an UnexpectedStartTagException annotation is added. A null errorTokenVal
    * leaves both tokens null, so line and column report -1.
    */
   ParseException(Token errorTokenVal, int[][] expectedTokenSequencesVal,
                  java.lang.String[] tokenImageVal){
       this();

      if (errorTokenVal != null){
         currentToken = errorTokenVal;
         errorToken = errorTokenVal.next;
      }

      if (errorToken != null && errorToken.kind == cfml40TokenManager.STAGO){
         addAnnotation(new UnexpectedStartTagException(errorToken));
      }
   }

   protected ParseException(Token errorToken){
      this();

      this.errorToken = errorToken;
   }

   ParseException(){
   }

   protected void setMessage(String errMsg){
      msg = errMsg;
   }

   /**
    * The message set, else the kind of error (the package's text of the class, or the class's name in words)
    * and where it was found.
    */
   public String getMessage() {
      if (msg != null) {
         return msg;
      }
      // Superclass text is used only when there is no cause; a wrapped exception always falls back
      // to the name-derived kind.
      String text = getCause() == null ? super.getMessage() : null;
      String kind = getClass() == ParseException.class ? "Invalid CFML construct"
            : getClass().getSimpleName().replaceAll("Exception$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ").toLowerCase();
      kind = text != null ? text : Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
      return errorToken == null ? kind + "." : kind + " found on line " + getLine() + " at column " + getColumn() + ".";
   }

   /**
    * Used only by CompilerExceptionWrapper; n must be non-null, and the page file comes from the
    * node's translation context.
    */
   private ParseException(Exception ex, Node n) {
      super(ex);

       this.errorToken = n.getStartToken();

      patchPagePosition(n);
   }

   public String getTokenText() {
      if(errorToken != null) {
         return add_escapes(errorToken.image);
      }

      // The fallback is already HTML-escaped, matching the escaped token images returned above.
      return "&lt;unknown parse element&gt;";

   }

   public int getLine() {
      if(errorToken != null) {
         return errorToken.beginLine;
      }
      else {
         return -1;
      }
   }

   public int getColumn() {
      if(errorToken != null) {
         return errorToken.beginColumn;
      }
      else {
         return -1;
      }
   }

   /**
    * The Known getters describe currentToken, the last token accepted before the failure, and
    * return placeholders or -1 when it is null.
    */
   public String getKnownText() {
      if(currentToken != null) {
         return add_escapes(currentToken.image);
      }

      return "&lt;unknown&gt;";

   }

   public int getKnownLine() {
      if(currentToken != null) {
         return currentToken.beginLine;
      }
      else {
         return -1;
      }
   }

   public int getKnownColumn() {
      if(currentToken != null) {
         return currentToken.beginColumn;
      }
      else {
         return -1;
      }
   }

   public class UnexpectedStartTagException extends ParseException {
       UnexpectedStartTagException(Token startToken){
           super(startToken);
       }
   }

   /**
    * Created only for its getMessage text, which getDetail places before the annotation messages
    * and closes with "</ul>".
    */
   public class StartAnnotations extends ParseException {
       StartAnnotations(){
       }
   }

   public Token _getErrorToken() {
      return errorToken;
   }

   public void _setPageFile(File file) {
      pageFile = file;
   }

   public File _getPageFile() {
      return pageFile;
   }

   /**
    * The syntax entry goes in at index 0 so the template position comes first; without a page file
    * the context is left as built.
    */
   public ExceptionInformation getTagContext() {
      ExceptionInformation result = new ExceptionInformation(this);

      if(pageFile != null) {
         Map newEntry = new FastHashtable();

         newEntry.put("TEMPLATE", pageFile.getPath());
         newEntry.put("TYPE", "SYNTAX");
         newEntry.put("LINE", new Integer(getLine()));
         newEntry.put("COLUMN", new Integer(getColumn()));

         result.insertElementAt(newEntry, 0);
      }

      return result;
   }

   public String getDetail() {
      String result;

      // Each annotation contributes its message then its detail, in insertion order, so
      // annotations with their own annotations nest.
      if(annotations != null) {
         StringBuffer buff = new StringBuffer(super.getDetail());

         buff.append(new StartAnnotations().getMessage());

         int count = annotations.size();

         for(int i = 0; i < count; ++i) {
            ParseException nextAnnotation = (ParseException)annotations.elementAt(i);

            buff.append(nextAnnotation.getMessage());
            buff.append(nextAnnotation.getDetail());
         }

         buff.append("</ul>");
         result = buff.toString();
      }
      else {
         result = super.getDetail();
      }

      return result;
   }

   void addAnnotation(ParseException annotation) {
      if(annotations == null) {
         annotations = new Vector();
      }

      annotations.add(annotation);
   }

   public void setSnippet(String s) {
      snippet = s;
   }

   public void setStartToken(Token t){
       errorToken = t;
   }

   /**
    * Only fills missing values, so a position recorded earlier, for example by the parser, is
    * never overwritten by a node's start token.
    */
   public void patchPagePosition(Node n, Token t){
      if(errorToken == null) {
         errorToken = t;
      }

      if(pageFile == null) {
         pageFile = n.getTranslationContext().getPageFile();
      }
   }

   public void patchPagePosition(Node n){
      patchPagePosition(n, n.getStartToken());
   }

   /**
    * A null str throws NullPointerException. Example: "a<b" plus newline becomes "a&lt;b\n" with a
    * literal backslash-n.
    */
   public static String add_escapes(String str) {
      StringBuffer retval = new StringBuffer();

      for(int i = 0; i < str.length(); i++) {
         retval.append(escapeChar(str.charAt(i)));
      }
      return retval.toString();
   }

   public static String escapeChar(char curChar) {
      String result;

      switch(curChar) {
         case '\b' :
            result = "\\b";
            break;
         case '\t' :
            result = "\\t";
            break;
         case '\n' :
            result = "\\n";
            break;
         case '\f' :
            result = "\\f";
            break;
         case '\r' :
            result = "\\r";
            break;
         case '"' :
            result = "\\\"";
            break;
         case '\'' :
            result = "\\'";
            break;
         case '\\' :
            result = "\\\\";
            break;
         case '>' :
            result = "&gt;";
            break;
         case '<' :
            result = "&lt;";
            break;
         default :
            if((curChar >= 32)&&(curChar <= 126)) {
               result = String.valueOf(curChar);
            }
            else {
               String s = "0000" + Integer.toString(curChar, 16);
               result = "\\u" + s.substring(s.length() - 4, s.length());
            }
            break;
      }

      return result;
   }

   public static ParseException wrap(Exception ex, Node n) {
      return wrap(ex, n, n.getStartToken());
   }

   /**
    * An existing ParseException is returned as the same object with only absent position data
    * filled in; any other exception is wrapped.
    */
   public static ParseException wrap(Exception ex, Node n, Token t) {
      ParseException result;

      if(ex instanceof ParseException) {
         result = (ParseException)ex;
         result.patchPagePosition(n, t);
      }
      else {
         result = new CompilerExceptionWrapper(ex, n, t);
      }

      return result;
   }

   /**
    * Keeps the original exception so its class name, message and stack trace can be shown next to
    * the template position.
    */
   public static class CompilerExceptionWrapper extends ParseException {
      private Throwable t;

      CompilerExceptionWrapper(Exception t, Node n, Token errorToken) {
         super(t, n);
         this.t = t;
         // Replaces the node start token set by the private constructor with the token passed to
         // wrap.
         this.errorToken = errorToken;
      }

      public String getWrappedClassName() {
         return t.getClass().getName();
      }

      public String getWrappedMessage() {
         return t.getMessage();
      }

      public String getWrappedStackTrace() {
         StringWriter w = new StringWriter();
         PrintWriter p = new PrintWriter(w);
         t.printStackTrace(p);

         return w.toString();
      }
   }
}
