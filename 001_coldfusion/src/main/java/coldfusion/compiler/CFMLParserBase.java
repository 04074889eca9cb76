package coldfusion.compiler;

import coldfusion.util.BOMReader;

import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

public abstract class CFMLParserBase
    implements cfml40Constants, cfml40TreeConstants {

  public static final int CF_COMPONENT = 1;
  public static final int CF_INTERFACE = 2;

  // If the context is not cf component or interface
  public static final int NONE  = 0;

  public static final Random random = new Random(System.nanoTime());

  public static final String CFCLIENT_TAG = "cfclient";
  public static final String ELVIS_INTERNAL_VARIABLE = "_cf_Evar";
  //Holding the module Attributes like component or interface creation
  private int moduleAttribute = 0;

	protected boolean precisionEvaluate = false;
    protected boolean withinCFClient = false;
   

   protected boolean isPrecisionEvaluate(String methodName) {
	   
	   if ( "PrecisionEvaluate".equalsIgnoreCase( methodName )) {
		   return true;
	   }else {
		   return false;
	   }
   }

  /** Returns true if the next token is an access modifier (public, private, remote, package)
   */	
  boolean isAccessModifier () {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	if (modStr.equals("PUBLIC") || modStr.equals("PRIVATE") || modStr.equals("REMOTE") ||  
		modStr.equals("PACKAGE")) {
	  return true;
	}
	else {
	  return false;
	}
  }


  /** Checks if the tag mentioned here can be embeddded in cfml code */
  boolean isSupportedTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	String []tagsInScript = { "THROW", "ABORT", "INCLUDE", "LOCATION", "DUMP", "LOG",
							  "TRACE", "EXIT" };
	for (int i=0; i < tagsInScript.length; i++) {
	  if (modStr.equals(tagsInScript[i])) {
		return true;
	  }
	}
	return false;
  }

  boolean isThrowTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "THROW".equals(modStr);
  }

  boolean isAbortTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "ABORT".equals(modStr);
  }
  
  boolean isCfclientSettingsTag() {
	    String modStr;
		Token  t1;
		t1 = getToken(1);
		modStr = t1.image.toUpperCase();
		return "CLIENTSETTINGS".equals(modStr);
	  }
    boolean isRethrowTag() {
	    String modStr;
		Token  t1;
		t1 = getToken(1);
		modStr = t1.image.toUpperCase();
		return "RETHROW".equals(modStr);
	  }
  boolean isIncludeTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "INCLUDE".equals(modStr);
  }

  boolean isSettingTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "SETTING".equals(modStr);
  }


   boolean isExitTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "EXIT".equals(modStr);
  }

   boolean isFlushTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "FLUSH".equals(modStr);
  }

    boolean isLogoutTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "LOGOUT".equals(modStr);
  }

    boolean isComponentToken () {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "COMPONENT".equals(modStr);
  }

  boolean isParamTag() {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "PARAM".equals(modStr);
  }

    boolean isProperty () {
    String modStr;
	Token  t1;
	t1 = getToken(1);
	modStr = t1.image.toUpperCase();
	return "PROPERTY".equals(modStr);
  }

  boolean isRequiredToken() {
    String modStr;
	Token  t1, t2;

	t1 = getToken(1);
	t2 = getToken(2);
	modStr = t1.image.toUpperCase();

	// Kinds 109 and 141 after the word mean REQUIRED is not a modifier here, so it is treated as
	// an ordinary name.
	return ("REQUIRED".equals(modStr) && (t2.kind != 109)
			&& t2.kind != 141);
  }	
  boolean isNew() {
	try {
	String modStr;
	Token  t1, t2;

	t1 = getToken(1);
	t2 = getToken(2);
	modStr = t1.image.toUpperCase();

	// "new" starts an object creation only when an identifier (kind 130) or a quote follows it. A
	// lookahead error means it does not.
	return ("NEW".equals(modStr) &&
			(t2.kind == 130 || t2.image.equals("\"") || t2.image.equals("'")));
	}catch(Exception ex) {
	  return false;
	}
 
  }

   boolean isNotNewKeyword() {
     /* If the token is param/exit/abort/throw.. Some tag and it is not within the function
      * Then it is a variable else it is a tag. 
      */
     boolean result = isParamTag() || isExitTag() || isIncludeTag() || isAbortTag() || 
        isThrowTag() || isRethrowTag() || isFlushTag() || isLogoutTag();
     // These tag words count as tags only when followed by "(", so a bare "param" or "exit" stays
     // a variable name.
     if (result) return "(".equals(getToken(2).image);
     else return !result;
  }
  
  boolean isInitializerAttrValue() {
    Token t1 = getToken(1);
    Token t2 = getToken(2);
    Token t3 = getToken(3);
    if (("\"".equals(t1.image) || "\'".equals(t1.image)) &&
        "#".equals(t2.image) && ("{".equals(t3.image)||"[".equals(t3.image))) return true;
    else return false;
  }


  /**
   * Add support for javadocstyle comments on functions
   * @param currentToken
   * Collects the hint text and the @ metadata entries of the comment
   */
  protected Map processJavaDocComment(Token currentToken) {

    String javaDocComments = null;
    HashMap metadata = new HashMap();
    Token specialToken = currentToken.specialToken;
   
    if (specialToken != null) {
        // Skip special tokens that only hold whitespace
        if(checkIfSpaceChars(specialToken)) {
          // A special token made only of whitespace is skipped by recursing on the special token
          // that comes before it, so the doc comment may sit above blank lines.
          return processJavaDocComment(specialToken);
        }
        javaDocComments = specialToken.image;
        int start = javaDocComments.indexOf("/**");
	    int end = javaDocComments.indexOf("*/");
	    if (start == -1 || end-start < 3) {
	      return null;
	    }
	    javaDocComments = javaDocComments.substring(start+3, end);
	    StringBuffer functionHint = new StringBuffer();
	    // The comment is split on the platform line separator, so a file with other line endings
	    // can show up here as one long line.
	    StringTokenizer comment = new StringTokenizer(javaDocComments,
		  												System.getProperty("line.separator"));
        while (comment.hasMoreTokens()) {
          String token = (String)comment.nextToken();
          token = token.trim();
          if(token.startsWith("*")) {
              token = token.substring(1);
              token = token.trim();
          }
          if (token.startsWith("@")) {
            // An @ line without a space becomes a flag whose value is "yes", stored under the
            // whole token with its "@" kept.
            int keyIndex = token.indexOf(" ");
            if (keyIndex != -1) {
              String value = "yes";
              String key = token.substring(0,keyIndex);
              int dotIndex = key.indexOf(".");
              String customKey = null;
              // A dotted key such as "@arg.hint value" is stored under "@arg" as a nested entry
              // "hint" holding "value". An undotted key is stored under the nested entry "hint".
              if (dotIndex != -1) {
                if(dotIndex+1 > key.length()) {
                  customKey = "";
                }else {
                  customKey = key.substring(dotIndex+1).trim();  
                }
                key = key.substring(0,dotIndex).trim();
              }
              // putting the values of all metadatas as <meta,<value,yes/NO>>>. Doing form @meta<name>--> obj
              HashMap valueMap = (metadata.get(key) != null)? (HashMap)metadata.get(key) : new HashMap();
              if (keyIndex + 1 < token.length()) {
                value = token.substring(keyIndex+1);
                value  = value.trim();
                // One leading quote and one trailing quote are removed, either kind, so "'x'"
                // becomes x. A quote is dropped even when the other end has none.
                if(value.startsWith("\"") || value.startsWith("'")) {value = value.substring(1);}
                if(value.endsWith("\"") || value.endsWith("'")) {value =
                  value.substring(0,value.length()-1);}
              }
              if(customKey == null) {
                valueMap.put("hint",value);
              }else {
                valueMap.put(customKey,value);
              }
              metadata.put(key,valueMap);
            } else {
               //This metadata has a empty value
              metadata.put(token,"yes");
            }
          }
          else {
            // Lines that are not metadata are joined with single spaces into the hint, so that
            // value starts with a space.
            functionHint.append(" ");
            functionHint.append(token);
          }
       
        } 
	  
	    // A hint that is empty after trimming is not recorded at all.
	    if (!functionHint.toString().trim().equalsIgnoreCase("")){
	      metadata.put("hint", functionHint.toString());
	    }
	   
    }
    return metadata;

  }

  private boolean checkIfSpaceChars(Token specialToken) {
     if(specialToken == null) {
        return false;
     }
    // Backspace counts as space here as well as the usual whitespace characters; an empty image
    // counts as all space.
    char[] spaceChars = new char[]{' ', '\t', '\n', '\r', '\f', '\b'};
    String spaceString = new String(spaceChars);
    char[] special = specialToken.image.toCharArray();
    for(int i = 0; i < special.length; i++) {
      // if this char is not present in spacestring return false
      if(spaceString.indexOf(special[i]) == -1) {
          return false;
      }
    }
    return true;
  }
 	/*
   * ASTparameterDefinition
   *  ||
   * ASTcfargument - is used to get the name and value attributes of cfargument. Even though
   *           there is an attribute node at the lower level, there is no way to know 
   *           which attributenode has which name since there is no enforcement that the name is
   *           always first/default etc. Below, we get name from the argument(this) and
   *           get all the other attributes from another ASTexprlist(we can do it in single
   *           class too).
   *  ||
   * ASTexprlist - this is a list of attribute nodes.
   */
  void createParameterDefinition(ASTparameterDefinition ASTParamDef,
								   ASTexprlist addList,
								   Token type,
								   Token paramName,
								   ExprNode defaultVal,
								   Token required,
								   int i) {
	 Token keyword = null;
	 ASTtagAttribute tagAttribute = null;
	 int j = 0;
	 // Attribute order is type (if given), name, DEFAULT (if given), REQUIRED, then the extra
	 // attributes; j tracks the next free slot.
	 ASTcfargument arg = new ASTcfargument(24);	
	 ASTexprlist exprList = new ASTexprlist(20);
	 if (type != null) {
	   tagAttribute = new ASTtagAttribute(21);
	   keyword = Token.newToken(0);
	   keyword.image = "type";
	   tagAttribute.setName(keyword);
	   tagAttribute.setConstantValue(type);
	   exprList.jjtAddChild(tagAttribute, j++);
	 }
	 tagAttribute = new ASTtagAttribute(21);
	 keyword = Token.newToken(0);
	 keyword.image = "name";
	 tagAttribute.setName(keyword);
	 tagAttribute.setConstantValue(paramName);
	 exprList.jjtAddChild(tagAttribute, j++);
	 if (defaultVal != null) {

     // A bare yes/no default is taken as a literal value
     if(defaultVal instanceof ASTsimpleVariableReference) {
       if("yes".equalsIgnoreCase(defaultVal.getStartToken().image) || "no".equalsIgnoreCase(defaultVal.getStartToken().image)) {
         defaultVal = new ASTliteral(defaultVal.getStartToken().image,defaultVal);
       }
     }
	   tagAttribute = new ASTtagAttribute(21);
	   keyword = Token.newToken(0);
	   keyword.image = "DEFAULT";
	   tagAttribute.setName(keyword);
	   tagAttribute.setRuntimeValue(defaultVal);
	   exprList.jjtAddChild(tagAttribute, j++);
	 }
	 tagAttribute = new ASTtagAttribute(21);
	 keyword = Token.newToken(0);
	 keyword.image = "REQUIRED";
	 tagAttribute.setName(keyword);
	 String reqValue = "false";
	 // A REQUIRED token of any spelling makes the value "true"; with none it is "false".
	 if (required != null) {
	   reqValue = "true";
	 }
	 Token falseTok = new Token();
	 falseTok.image = reqValue;
	 tagAttribute.setConstantValue(falseTok);
	 exprList.jjtAddChild(tagAttribute, j++);
	 if (addList != null) {
	   for (int count=0; count < addList.jjtGetNumChildren(); count++) {
		  exprList.jjtAddChild(addList.jjtGetChild(count), j++);
	   }
	 }
	
	 arg.setAttrList(exprList);
	 ASTParamDef.jjtAddChild(arg, i);
	 arg.registerArgument(ASTParamDef);
   }
    /**
   * Create a cftag attribute with the attr name and attr value passed
   * @param exprList
   * @param attrName
   * @param attrValue
   * @param i
   */
  void createASTTagAttribute(ASTexprlist exprList, String attrName, Token attrValue, int i) {
    ASTtagAttribute tagAttribute = new ASTtagAttribute(21);
    Token keyword = Token.newToken(0);
    keyword.image = attrName;
    tagAttribute.setName(keyword);
    // The value token's image is trimmed in place, so the caller's token is changed too.
    if ( attrValue.image != null ) {
		attrValue.image = attrValue.image.trim();
	}
    tagAttribute.setConstantValue(attrValue);
    exprList.jjtAddChild(tagAttribute,i);
 
  }
  
  void createRuntimeASTTagAttribute(ASTexprlist exprList, String attrName, ExprNode attrValue, int i) {
	    ASTtagAttribute tagAttribute = new ASTtagAttribute(21);
	    tagAttribute.setParser(this);
	    Token keyword = Token.newToken(0);
	    keyword.image = attrName;
	    tagAttribute.setName(keyword);
	    tagAttribute.setRuntimeValue(attrValue);
	    exprList.jjtAddChild(tagAttribute,i);
	  }
  /**
   * Create ASTtagAttribute when the attr value is an ExprNode. This will evaluate the value 
   * and create a tagAttribute with the evaluated _String value
   * @param exprList - Holds the taglist of attributes
   * @param attrName - attribute name
   * @param attrValue - ExprNode of attribute value
   * @param i - index of attribute in the exprlist
   */
  void createASTTagAttribute(ASTexprlist exprList, String attrName, ExprNode attrValue, int i) {
    ASTliteral attrValueltr = null;
    if(! (attrValue instanceof ASTliteral)) {
      // A non-literal value is accepted only when it starts with yes or no, taken as a literal;
      // anything else throws UnsupportedVariablesException.
      if("yes".equalsIgnoreCase(attrValue.getStartToken().image) || "no".equalsIgnoreCase(attrValue.getStartToken().image))
       {
        attrValueltr = new ASTliteral(attrValue.getStartToken().image,attrValue);
      }else {
        throw new UnsupportedVariablesException(attrName,attrValue.getStartToken().image);
      }
    }else {
      attrValueltr = (ASTliteral)attrValue;
    }
    ASTtagAttribute tagAttribute = new ASTtagAttribute(21);
    Token keyword = Token.newToken(0);
    keyword.image = attrName;
    tagAttribute.setName(keyword);
    String attrValueString = EvaluateEngine._String(attrValueltr);
    Token attrValueToken = Token.newToken(0);
    attrValueToken.image = attrValueString;
    tagAttribute.setConstantValue(attrValueToken);
    exprList.jjtAddChild(tagAttribute,i);
  }
  
  /**
   * Create ASTtagAttribute when the attr value is a String.
   * @param exprList - Holds the taglist of attributes
   * @param attrName - attribute name
   * @param attrValue - String attribute value
   * @param i - index of attribute in the exprlist
   */
  void createASTTagAttribute(ASTexprlist exprList, String attrName, String attrValue, int i) {
    Token attrValueToken = Token.newToken(0);
    attrValueToken.image = attrValue;
    createASTTagAttribute(exprList, attrName, attrValueToken, i);
    
  }
  
  /**
   * @param exprList
   * @param metadata
   * Creates ast tagAttribute for key value of the metadata.Internally has a check to check if
   * metadata contains a <param> tag. Since parameter tag will be processed using ParamDecleration,
   * if we use tagAttribute also for param then it will be duplicate.
   *
   */
  void createASTTagAttribute(ASTexprlist exprList, Map metadata, ASTparameterDefinition paramdef, int i) {
    Iterator iter = metadata.entrySet().iterator();
    while(iter.hasNext()) {
      boolean hintlAreadyPresent = false;
      boolean parameterHint = false;
      Map.Entry element = (Map.Entry) iter.next();
      String key = (String)element.getKey();
      boolean isHint = "hint".equalsIgnoreCase(key);
      if(isHint) {
        int num = exprList.jjtGetNumChildren();
        for(int j = 0; j < num; j++) {
          ASTtagAttribute tagattribute = (ASTtagAttribute)exprList.jjtGetChild(j);
          if("hint".equalsIgnoreCase(tagattribute.getName())) {
            hintlAreadyPresent = true;
            break;
          }
        }
      }
      // A hint that is already an attribute takes precedence over the metadata hint.
      if(hintlAreadyPresent) {
        continue;
      }
      // Metadata keys other than the hint carry a leading '@'
      if(key.length() >= 2 && !isHint)key = key.substring(1);
      Object value = element.getValue();
      if(paramdef != null) {
        Node[] args = paramdef.children;
        if (args != null) {
          for (int j=0; j < args.length; j++) {
            ASTcfargument arg = (ASTcfargument)args[j];
            if (arg.paramName.equalsIgnoreCase(key)) {
              // Metadata naming a parameter is applied to that argument
              iter.remove();
              if (arg.attrList != null) {
                if(value instanceof String) {
                  // New argument attributes are appended after that argument's existing ones, at
                  // index 0 when it has none.
                  createASTTagAttribute(arg.attrList,"hint",(String)value,(arg.attrList.children == null)?0:arg.attrList.children.length);
                  arg.putAttrNode("hint",new ASTliteral(value));
                }else {
                    Iterator iter1 = ((Map)value).entrySet().iterator();
                    while(iter1.hasNext()) {
                      Map.Entry element1 = (Map.Entry) iter1.next();
                      String key1 = (String)element1.getKey();
                      String value1 = (String)element1.getValue();
                      createASTTagAttribute(arg.attrList,key1,value1,(arg.attrList.children == null)?0:arg.attrList.children.length);
                      arg.putAttrNode(key1,new ASTliteral(value1));
                    }
                }
                parameterHint = true;
                break;
              }
            }
          }
        }
      }
      // Entries that did not match a parameter go onto the function's own attribute list; nested
      // values become "key.sub" attributes, with the nested "hint" stored under the bare key.
      if(!parameterHint) {
        if(value instanceof String) {
            createASTTagAttribute(exprList, key, (String)value, i++);
        }else if (value != null) {
           // value will always be a HashMap of <attr,attr value>. We should create a
          // tagAttribute for each one of them;
            String attrValue = (String)((Map)value).get("hint");
            if(attrValue != null) {
              createASTTagAttribute(exprList, key, attrValue, i++);
            }
          for(Iterator iterator = ((Map)value).entrySet().iterator();iterator.hasNext();) {
              Map.Entry element1 = (Map.Entry) iterator.next();
              Object keyobj = element1.getKey();
              if(keyobj != null && !  "hint".equalsIgnoreCase((String)keyobj)) {
                 String key1  = key + "." + keyobj;
                 String value1 = (String)element1.getValue();
                 createASTTagAttribute(exprList, key1, value1, i++);
              }
          }
        }
      }
    }
    
  }

  public static Node getParentNodeOfType(Node node, Class type) {
  if (node == null) return null;
  Node parentNode = node.jjtGetParent();
  if (parentNode == null)
      return null;
  else if (type.isAssignableFrom(parentNode.getClass())) {
    return parentNode;
  }
  else {
     parentNode = getParentNodeOfType(parentNode, type);
     if (parentNode != null)
       return parentNode;
     else
       return null;
  }
  }


  abstract public Token getToken (int index);
  abstract Node peekNode(int indexFromTop);
  abstract Node popNode(boolean scriptAllowed);
  /**
   * Sets the new module attribute
   * @param type <code>CF_COMPONENT</code> or <code>CF_INTERFACE</code>
   * @exception ParseException
   * @see CFMLParserBase#CF_COMPONENT
   * @see CFMLParserBase#CF_INTERFACE
   */
  public void setModuleAttribute(int type) throws ParseException{
    if(type == CF_COMPONENT || type == CF_INTERFACE)
      moduleAttribute = type;
    else moduleAttribute = 0;
  }

  /**
   * Gets the module attribute
   * @return The type of module either <code>CF_COMPONENT</code> or <code>CF_INTERFACE</code>.
   * @see CFMLParserBase#CF_COMPONENT
   * @see CFMLParserBase#CF_INTERFACE
   */
  public int getModuleAttribute(){
    return moduleAttribute;
  }

  /**
   * Gets the module attribute
   * @return the <code>true</code> if a <code>component</code> is expected else <code>false</code>.
   * @see CFMLParserBase#CF_COMPONENT
   */

  public boolean isComponent() {
    if (this.moduleAttribute == CF_COMPONENT) return true;
    else return false;
  }

   /**
   * Gets the module attribute
   * @return the <code>true</code> if a <code>interface</code> is expected else <code>false</code>.
   * @see CFMLParserBase#CF_INTERFACE
   */
  public boolean isInterface() {
    if (this.moduleAttribute == CF_INTERFACE) return true;
    else return false;
  }

  NeoTranslationContext translationContext;
  private Token firstToken;
  
  public void setTranslationContext(NeoTranslationContext tc) {
      this.translationContext = tc;
  }
  
  public void setFirstToken(Token t) {
      firstToken = t;
  }

  public boolean isKnownTagName(String image) {
      // Any name starting with "cfx_", in any case, is treated as known without asking the
      // translation context.
      if (image.regionMatches(true, 0, "cfx_", 0, 4)) {
          return true;
      } else {
          return translationContext.isKnownTag(image);
      }
  }
  
  public boolean validateComponent() {
      String tkImg = firstToken.image.trim().toLowerCase();
      if (tkImg.startsWith("component") ||
              tkImg.startsWith("//") ||
              tkImg.startsWith("import") ||
              tkImg.startsWith("/*") ||
              tkImg.startsWith("interface"))
          return true;
      
      return false;
  }

    public boolean isaCFC() {
        String fileName = translationContext.getPageFile().getName().toLowerCase();
        if (fileName.endsWith(".cfc") || fileName.endsWith(".cfr")) {
      return true;
    } else
      return false;
    }

    /** lastKnownTagStart contains the tag name token of the
     * last tag start that was recognized.
     */
    protected Token lastKnownTagStart = null;

    /***
     * Returns true if there is a known tag start next.
     */
    protected boolean isStartTag() {
        if (getToken(1).kind == 1) {
            Token t2 = getToken(2);
            // Kind 1 followed by a known tag name (kind 38) is a start tag; a cfclient start also
            // sets withinCFClient, so this check has side effects.
            if (t2.kind == 38 && isKnownTagName(t2.image)) {
                // Track entering a cfclient block.
                if ( t2.image.equalsIgnoreCase( CFCLIENT_TAG )) {
                    withinCFClient = true;
                }
                lastKnownTagStart = t2;
                return true;
            }
        }
        return false;
    }

    /*
     * This is approximately the same as above but it is a little more restrictive
     * It only returns true for builtin tags (CFIF, CFLOOP, CFOUTPUT, etc. rather than
     * any known tag)
     */
    protected boolean isBuiltinTag(int builtinKind) {
        int kind = getToken(1).kind;
        if ((kind == 1) || (kind == 2)){
            Token t2 = getToken(2);
            if (t2.kind == builtinKind) {
                lastKnownTagStart = t2;
                return true;
            }
        }
        return false;
    }

    protected boolean isBuiltinTagWithPcData(int builtinKind){
        try{
            int lookahead = 1;
            int kind = getToken(lookahead).kind;
            // One leading kind-7 token is skipped before looking for the tag opener.
            if (kind == 7){
                lookahead++;
                kind = getToken(lookahead).kind;
            }
            if ((kind != 1) && (kind != 2)) return false;
            lookahead++;
            Token t2 = getToken(lookahead);
            if (t2.kind != builtinKind) return false;
            lastKnownTagStart = t2;
            return true;
        }catch (Exception ex){
            return false;
        }
    }
    
    protected boolean isEndTag() {
        if (getToken(1).kind == 2) {
            Token t2 = getToken(2);
            if (t2.kind == 38 && isKnownTagName(t2.image)) {
                // Reset the cfclient flag.
                if ( t2.image.equalsIgnoreCase( CFCLIENT_TAG )) {
                    withinCFClient = false;
                }
                return true;
            }
        }
        return false;
    }
    
    /** Returns true if the next 2 tokens are "<" and something that's not
     *  a tag name. this is inherently ambiguous but it's much easier to
     *  resolve it by hand.
     */
    protected boolean isTrivialAngleBracket() {
        Token t1 = getToken(1);
        if ((t1.kind != 1) && (t1.kind != 2)) return false;
        Token t2 = getToken(2);
        int kind = t2.kind;
        // These kinds, or an unknown name, after "<" or "</" mean the bracket is plain text and
        // not a tag.
        return kind == 39 || kind == 7 || kind == 8 ||
               kind == 9 || kind == 1 || kind == 2 ||
               (kind == 38 && !isKnownTagName(t2.image)); 
    }

    /** Identifies "var identifier"
     */
    protected boolean isVarDeclaration() {
        Token t1 = getToken(1);
        if (t1.kind != 130) return false;
        if (!(t1.image.equalsIgnoreCase("var"))) return false;
        Token t2 = getToken(2);
        return (t2.kind == 130);
    }
    
    /** Returns false if the next tokens open a cffinally or cfcatch tag
     *  or close a cftry tag, true otherwise.
     */
    protected boolean notFinallyBlock() {
        Token t1 = getToken(1);
        if (t1.image.equalsIgnoreCase("<") && getToken(2).image.equalsIgnoreCase("cffinally")) return false;
        if (t1.image.equalsIgnoreCase("</") && getToken(2).image.equalsIgnoreCase("cftry")) return false;
        if (t1.image.equalsIgnoreCase("<") && getToken(2).image.equalsIgnoreCase("cfcatch")) return false;
        return true;
    }
    
    /***
     * Simple function to return true if the next two tokens are these tokens.
     */
    protected boolean next2Tokens(int t1, int t2) {
        return getToken(1).kind == t1 && getToken(2).kind == t2;
    }

    protected boolean isFunction(){
    	   try{
    		  int pos = 1;
    	      int condSatisfied = 0;
    	      // Needs two tokens of kinds 71, 130 or 68; an empty pair 107 108 (an array type,
    	      // "string[]") between them is skipped. Any other kind, or a lookahead error, means it
    	      // is not a function (st[x] = 1 is a statement).
    	      while (condSatisfied < 2){
    	    	  int tokenKind = getToken(pos).kind;
    	    	  if ((tokenKind == 71) || 
    	    	      (tokenKind == 130) ||
    	    	      (tokenKind == 68)){
    	 	         condSatisfied++;
    	 	         pos++;
    	 	      }
    	    	  else if ((tokenKind == 107) && 
    	 	              (getToken(pos + 1).kind == 108)) {
    	 	          pos += 2;
    	 	      }
    	 	      else
    	 	         break;
    	 	   }
    	      if (condSatisfied == 2) 
    	         return true;
    	      else
    	         return false;
    	   } catch (Exception ex){
    	      return false;
    	   }
    }

    /**
     * Simple function to return true if the next four tokens are these tokens.
     */
    protected boolean next4Tokens(int t1, int t2, int t3, int t4) {
        return getToken(1).kind == t1
            && getToken(2).kind == t2
            && getToken(3).kind == t3
            && getToken(4).kind == t4;
    }

    public boolean isBodyTag(){
        return !bodyTagStack.empty();
    }

    protected Stack bodyTagStack = new Stack();
    protected void pushBodyTag(Token t){
        bodyTagStack.push(t);
    };

    protected void popBodyTag(){
        if (bodyTagStack.empty()) throw new CompilerInternalException(bodyTagStack);
        bodyTagStack.pop();
    }

    public static boolean isValidSimpleIdentifier(Token t){
        return CFMLParserBase.isValidSimpleIdentifier(t.image);
    }

    /**
     * Returns true if the specified string is a valid CFML simple identifier 
     * (variable names, function names, argument names, udf names) consisting
     * solely of java identifier characters starting with a java identifier
     * start character.
     * 
     * @param image the string containing presumptive java identifier characters
     * @return true if the string consists only of java identifier characters and begins
     * with a java identifier start character, false otherwise 
     */
     public static boolean isValidSimpleIdentifier(String image) {
         if ( image == null ) {
             return false;
         }
        // An empty string throws here because charAt(0) is read before the length is checked.
        boolean result = Character.isJavaIdentifierStart(image.charAt(0));
        int i = 1;
        for (; (result && (i < image.length())) ; i++) {
            result &= Character.isJavaIdentifierPart(image.charAt(i));
        }
        return result;
    }

    /** Detects "orphan tags", i.e cftry, cfcatch, cfif when header tags, such as cfcatch or 
     *  cfelseif are on top level, i.e when there isn't a matching
     *  cftry or cfif on top of the openNodes stack. This method is just a simple switch
     *  statement which is modified as needed to detect any more header tags.
     *  Throws InvalidTagNestingException for an orphan tag, otherwise returns false.
     */
    protected boolean isOrphanTag(JJTcfml40State jjtree){
        Token t1 = getToken(1);
        Token t2 = getToken(2);
        Node openNode;
        try{
            // An empty open-node stack is treated as no enclosing node, so any header tag listed
            // below is an orphan.
            openNode = (Node)this.openNodes.peek();
        } catch (EmptyStackException ex){
            openNode = null;
        }
        if (t1.kind == 1 ) {
            switch (t2.kind) {
            case 15:
            case 18:
                // Kinds 15 and 18 need an open node that starts with kind 14 or 15.
                if (openNode != null && (openNode.getStartToken().kind == 14 || openNode.getStartToken().kind == 15)) break;
                throw new InvalidTagNestingException(t2, "CFIF"); 
            case 23:
                if (openNode != null && openNode.id == 12) break;
                throw new InvalidTagNestingException(t2, "CFTRY");
            case 24:
                if (openNode != null && openNode.id == 12) break;
                throw new InvalidTagNestingException(t2, "CFTRY");
            case 27:
                if (openNode != null && openNode.id == 22) break;
                throw new InvalidTagNestingException(t2, "CFFUNCTION");
            default: 
            }
        }
        return false;
    }
    
    
    void jjtreeOpenNodeScope(Node astNode) {
        astNode.setParser(this);
        astNode.setStartToken(getToken(1));
        openNodes.push(astNode);
    }
    
    private Stack openNodes = new Stack();
    
    private String inputEncoding;
    
    void jjtreeCloseNodeScope(Node astNode) {
        astNode.setEndToken(getToken(0));
        openNodes.pop();
    }

    void createOperator(JJTcfml40State jjtree, Token t, int id, Class type) {
        ASToperator op = new ASToperator(id);
        // The right operand is on top of the stack, so it is popped first and stored at index 1;
        // the left operand follows at index 0.
        op.jjtAddChild( jjtree.popNode(true), 1);  // Pop the right operand
        op.jjtAddChild(jjtree.popNode(true), 0); // Pop the left operand
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        op.setStartToken(t);
    }
    
    void resolvePreIndices(JJTcfml40State jjtree, ASTarrayReference root){
        Object[] indices = root.indices.toArray();
        for (int i = 0; i < indices.length; i++){
            if (indices[i] instanceof ASToperator){
                ASToperator temp = (ASToperator) indices[i];
                // Operator ids 231 to 234 are kept as they are; any other operator used as an
                // index is hoisted into a separate assignment to a fresh temporary variable.
                if (temp.id != 231 && temp.id != 233 &&
                    temp.id != 232 && temp.id != 234){
	                // A random non-negative suffix keeps the temporary names apart, e.g. -42
	                // becomes "_tempindex42". Name clashes are unlikely but not ruled out.
	                long rnd = random.nextInt();
	                if (rnd < 0) rnd = -1L*rnd; 
	                String varName = "_tempindex" + rnd;
	                Token varNameTok = Token.newToken(0);
	                varNameTok.image = varName;
	                ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
	                statement.parser = temp.parser;
	                statement.setStatementType(3);
	                statement.setStartToken(temp.getStartToken());
	                ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
	                statement.setNamedAttribute("LVAL", implictVar);
	                statement.setNamedAttribute("RVAL", temp);
	                jjtree.pushNode(statement);
	                root.indices.set(i, implictVar);
	                // The replacement is recorded both in the indices list and as the named
	                // attribute INDEXi, so both views of the index stay in step.
	                root.setNamedAttribute("INDEX" + i , implictVar); 
                } else {
                	// For ids 231 to 234 the operand is assumed to be a simple variable; the
                	// operator itself is pushed as its own node and the index is replaced by a
                	// fresh copy of that variable.
                	ASTsimpleVariableReference child = (ASTsimpleVariableReference) temp.children[0];
                    ASTsimpleVariableReference newChild = new ASTsimpleVariableReference(child.getStartToken());
                    newChild.parser = child.parser;
                    newChild.setType(child.getType());
	                jjtree.pushNode(temp);
	                root.indices.set(i, newChild);
	                root.setNamedAttribute("INDEX" + i , newChild); 
                	
                }
            }
        }
    }
    
    void resolvePostIndices(JJTcfml40State jjtree){
        // Operators other than 232 and 234 become expression statements pushed before the top
        // node, and 232 and 234 become statements pushed after it. This puts some effects before
        // the enclosing statement and others after it.
        Node top =  jjtree.popNode(true);
        for (int i = 0; i < top.children.length; i++){
            if (top.children[i] instanceof ASToperator){
                ASToperator temp = (ASToperator) top.children[i];
                if (temp.id != 232 && temp.id != 234){
	                ASTcfscriptStatement stmt = new ASTcfscriptStatement(3);
	                stmt.setStatementType(4);
	                stmt.setParser(temp.parser);
	                stmt.jjtSetParent(temp.jjtGetParent());
	                stmt.setNamedAttribute("EXPR",temp);
	                jjtree.pushNode(stmt);
                }
            }
            else if (top.children[i] instanceof ASTcfscriptStatement) {
            	jjtree.pushNode(top.children[i]);
            }
        }
        jjtree.pushNode(top); 
        for (int i = 0; i < top.children.length; i++){
            if (top.children[i] instanceof ASToperator){
                ASToperator temp = (ASToperator) top.children[i];
                if ((temp.id == 232 || temp.id == 234)){
	                ASTcfscriptStatement stmt = new ASTcfscriptStatement(3);
	                stmt.setStatementType(4);
	                stmt.setParser(temp.parser);
	                stmt.jjtSetParent(temp.jjtGetParent());
	                stmt.setNamedAttribute("EXPR",temp);
	                jjtree.pushNode(stmt);
                }
            } 
        }
        // The children have been moved into separate statements on the stack, so the top node's
        // child array is dropped.
        top.children = null;
    }
  
    void createTernaryOperator(JJTcfml40State jjtree, Token t1, Token t2, ExprNode n1, ExprNode n2, int id1, int id2, Class type) {
        ASToperator op1 = new ASToperator(id1);
        ASToperator op2 = new ASToperator(id2);
        op2.jjtAddChild(n1, 0);
        op2.jjtAddChild(n2, 1);
        op2.setOperator(t2, id2, type);
        jjtree.pushNode(op2);
        op2.setStartToken(t2);
        // op2 was just pushed, so this first pop takes op2 as the right operand of op1 and the
        // next pop takes the condition left below it.
        op1.jjtAddChild(jjtree.popNode(true), 1);  // Pop the right operand
        op1.jjtAddChild(jjtree.popNode(true), 0); // Pop the left operand
        op1.setOperator(t1, id1, type);
        jjtree.pushNode(op1);
        op1.setStartToken(t1);
        op1.parser = n1.parser;
        op2.parser = n1.parser;
    }
    
    /**
     * Replaces the Elvis operator with a runtime call to _isDefinedElvis taking the
     * text of the popped expression, the default value and a flag computed from both
     * operands. The original nodes are kept as the LHS and RHS attributes of the call.
     * @param jjtree
     * @param n1
     */
    void createElvisTernaryOperator(JJTcfml40State jjtree, Node n1) {
    	Node cachedN1 = n1;
    	Node exprNode = jjtree.popNode();
    	
    	// firstly build the fullExpr & push to stack first - for runtime eval
    	ASTliteral astLiteral = new ASTliteral(28);
    	Token t = new Token(); 
    	astLiteral.setStartToken(t);
    	// The popped left-hand expression becomes a lower-cased source text such as "a.b" that the
    	// runtime call gets as its first argument.
    	String exprVal = reconstructElvisExprToken(exprNode, false);
		astLiteral.tokens.add(exprVal);
		astLiteral.setType(String.class);
		astLiteral.jjtSetParent(exprNode.jjtGetParent());
		
    	// Secondly, back to build the defValue - which should be used/evaluated at runtime
    	if(!(cachedN1 instanceof ASToperator)){
    		// re-build node to ensure runtime works
    		ASTliteral astLiteral2 = new ASTliteral(28);
    		Token t2 = new Token(); 
    		astLiteral2.setStartToken(t2);
    		String exprVal2 = cachedN1 instanceof ArrayStructInitializer
    				? cfml40.sourceText(cachedN1.getStartToken(), cachedN1.getEndToken()) : reconstructElvisExprToken(cachedN1, false);
    		// When the left side is itself a literal, its text is reused for the default as well.
    		if(exprNode instanceof ASTliteral) {
    			astLiteral2.tokens.add(exprVal);
    		} else {
    			astLiteral2.tokens.add(exprVal2);
    		}
    		astLiteral2.setType(String.class);
    		astLiteral2.jjtSetParent(cachedN1.jjtGetParent());
    		n1 = astLiteral2;
    	}
    	
    	ASTliteral astLiteral3 = new ASTliteral(28);
    	Token t3 = new Token();
    	astLiteral3.setStartToken(t3);
    	String literalVal3 = "false";
    	// The flag is "true" only when the left side is not a literal and the right side is a call,
    	// a variable reference or an array or struct literal; otherwise it stays "false".
    	if(!(exprNode instanceof ASTliteral)) {
	    	if(cachedN1 instanceof ASTruntimeCall || 
	    			cachedN1 instanceof ASTsimpleVariableReference ||
	    			cachedN1 instanceof VariableReference || cachedN1 instanceof ArrayStructInitializer) {
	    		literalVal3 = "true";
	    	}
    	} 
    	
    	astLiteral3.tokens.add(literalVal3);
    	astLiteral3.setType(Boolean.class);
    	astLiteral3.jjtSetParent(cachedN1.jjtGetParent());
    	
    	Node[] nodes = new Node[3];
    	nodes[0] = astLiteral;
    	nodes[1] = n1;
    	nodes[2] = astLiteral3;
    	String isdefined = "_isDefinedElvis";
    	
    	Token startToken = new Token();
    	startToken.image = isdefined;
    	ASTruntimeCall astRuntimeCall = new ASTruntimeCall(isdefined, startToken);
    	ASTfuncparams newArgs = new ASTfuncparams(29);
    	
    	// Children are added from the last index down to the first, so the argument array is sized
    	// once and slots 0 to 2 hold the expression text, the default and the flag.
    	for(int i = nodes.length - 1; i >= 0; i--) {
    		newArgs.jjtAddChild(nodes[i], i);
    	}
    	
    	astRuntimeCall.setArguments(newArgs);
    	astRuntimeCall.parser = exprNode.parser;
    	
    	// treat the call as a simple (stemless) function call
    	astRuntimeCall.setSimpleReference(true);
    	
    	// The original nodes stay reachable on the call as LHS and RHS even though its arguments
    	// are rebuilt literals.
    	astRuntimeCall.setNamedAttribute("LHS", exprNode);
    	astRuntimeCall.setNamedAttribute("RHS", cachedN1);
    	
    	jjtree.pushNode(astRuntimeCall);
    }

    /**
     * Rebuilds a lower-cased source-like text of an expression for the Elvis operator.
     * Returns an empty string if the expression cannot be rebuilt.
     * 
     * @param node
     */
    private String reconstructElvisExprToken(Node node, boolean quote) {
    	String varName = "";
    	try {
	    	if(node instanceof ASTsimpleVariableReference) {
	    		varName = node.getStartToken().image;
	    	} else if(node instanceof ASTstructureReference) {
	    		ASTstructureReference stRef = (ASTstructureReference)node;
	    		VariableReference stemNode = stRef.getStem();
	    		
	    		if(stemNode != null && stemNode instanceof ASTsimpleVariableReference) {
	    			varName = stemNode.getStartToken().image;
	    		} else {
	    			VariableReference stemRef = stRef.getStem();
	    			varName = reconstructElvisExprToken(stemRef, true);
	    		}
	    		
	    		String[] keys = stRef.getStructureKeys();
	    		if(keys != null) {
	    			for(String key : keys) {
	    				// A dot is added only when text already exists, so a stem that cannot be
	    				// rebuilt still yields the bare keys, e.g. "x" instead of ".x".
	    				if(!("".equals(varName))) {
	    					varName += ".";
	    				}
	    				varName += key;
	    			}
	    		}
	    	} else if(node instanceof ASTarrayReference) {
	    		ASTarrayReference arrRef = (ASTarrayReference)node;
	    		VariableReference stemNode = arrRef.getStem();
	    		
	    		if(stemNode != null && stemNode instanceof ASTsimpleVariableReference) {
	    			varName = stemNode.getStartToken().image;
	    		} else {
	    			VariableReference stemRef = arrRef.getStem();
	    			varName = reconstructElvisExprToken(stemRef, true);
	    		}
	    		if(arrRef.indices != null) {
	    			for(int i = 0; i < arrRef.indices.size(); i++) {
	    				// Indices are appended only after some stem text; literal indices are
	    				// quoted, e.g. a stem "arr" with literal index "k" gives "arr['k']".
	    				if(!("".equals(varName))) {
	    					ExprNode exNode = (ExprNode)arrRef.indices.get(i);
	    					boolean quoteString = exNode instanceof ASTliteral;
	    					varName += quoteString ? "['" : "[";
	    					varName += EvaluateEngine._String(exNode);
	    					varName += quoteString ? "']" : "]";
	    				}
	    			}
	    		}
	    	} else if(node instanceof ASTliteral){
	    		//Image + List of other Tokens
	    		ASTliteral literalRef = (ASTliteral)node;
	    		List<String> tokens = literalRef.tokens;
	    		Class clazz = literalRef.getType();
	    		// String literals get single quotes only when nested inside a larger expression,
	    		// which is why callers pass quote as true for operands and arguments.
	    		boolean needQuote = (String.class == clazz) && quote;
	    		varName = (needQuote) ? "'" : "";
	    		for(String image : tokens){
	    			varName += image;
	    		}
	    		varName += (needQuote) ? "'" : "";
	    		return varName;
	    	} else if(node instanceof ASTruntimeCall){
	    		ASTruntimeCall astRuntime = (ASTruntimeCall)node;
	    		if(!astRuntime.hasSimpleReference()) {
	    			varName = reconstructElvisExprToken(astRuntime.getStem(), false) + ".";
	    		}
	    		varName +=  astRuntime.getFunctionName() + "(";
	    		
	    		Node[] paramNodes = astRuntime.arguments.children;
	    		if(paramNodes != null && paramNodes.length > 0) {
	    			for(int i = 0; i < paramNodes.length; i++) {
	    				if(i > 0) {varName += ",";}
	        			varName += reconstructElvisExprToken(paramNodes[i], true);
	        		}
	    		}
	    		varName += ")";
	    	} else if(node instanceof ASToperator){
	    		ASToperator astOperator = (ASToperator)node;
	    		String operatorName = astOperator.getStartToken().image;
	    		Node[] paramNodes = astOperator.children;
	    		String leftExpression = reconstructElvisExprToken(paramNodes[0], true);
	    		String rightExpression = reconstructElvisExprToken(paramNodes[1], true);
	    		
	    		varName = leftExpression + operatorName + rightExpression;
	    	} else {
	    		varName = node.getStartToken().image;
	    	}
		} catch (Exception ex) { }
    	// The result is always lower-cased, so the same reference written with different case
    	// gives the same text.
    	return (varName == null) ? null : varName.toLowerCase();
    }
    
    ASTcfscriptStatement createcfScriptStmt(JJTcfml40State jjtree){
        ASTcfscriptStatement stmt =  new ASTcfscriptStatement(3);
        Node peeknod = jjtree.peekNode();
        peeknod.jjtAddChild(stmt,0);
        return stmt;
    }
    
    void swapChildVarDef(JJTcfml40State jjtree, Node[] child){
        Node top = jjtree.popNode(true);
        for (int i = 0; i < child.length; i++){
            jjtree.pushNode(child[i]);
        }
        jjtree.pushNode(top);
    }
    
    void createUnaryOperator(JJTcfml40State jjtree, Token t, int id, Class type) {
        ASToperator op = new ASToperator(id);
        op.jjtAddChild( jjtree.popNode(true), 0);  // Pop the operand
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        op.setStartToken(t);
    }
    
    public boolean isTagInvocation_old() {
        Token t = getToken(1);
        boolean isKnownTag = "LOCK".equalsIgnoreCase(t.image) || 
            "THREAD".equalsIgnoreCase(t.image) || 
            "TRANSACTION".equalsIgnoreCase(t.image) ||
            "SAVECONTENT".equalsIgnoreCase(t.image);
        return isKnownTag;
    }

    public boolean isTagInvocation() {
    	String tName = getToken(1).image;
    	tName = tName.toLowerCase();
    	boolean isKnownTag = false;
        // Only names starting with "cf" are checked; a known tag counts only when "(" follows it.
        if ((!tName.startsWith("cf")) && (!tName.startsWith("cf_"))){
             return false;
        }
        if (tName.regionMatches(true, 0, "cfx_", 0, 4)) {
            isKnownTag = true;
          } else {
        	  isKnownTag = translationContext.isKnownTagNoCustom(tName);
          }
        if (isKnownTag) {
            // These compare references, not text, so they only match when the token image is that
            // same string instance.
            if (getToken(2).image != "("){
                return false;
            }
        }
        
        return isKnownTag;
    }

    public boolean isImportTagInvocation() {
    	Token t1 = getToken(1);
    	Token t2 = null, t3 = null, t4 = null;
    	try {
    		t2 = getToken (2);
    		t3 = getToken(3);
    		t4 = getToken(4);
    	} catch (Exception e) {
    		return false;
    	}
    	
    	// Needs prefix, ":" and name with no gaps on the same line, then "(", and a cfimport whose
    	// namespace is that prefix plus ":".
    	if (t2.image == ":" && t1.beginLine == t2.endLine && t2.beginColumn - t1.endColumn == 1 &&
    			t3.beginLine ==t2.endLine && t3.beginColumn - t2.endColumn == 1 && t4.image == "(" && 
    			isTagPrefixDefined(t1.image + t2.image)) {
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean isTagPrefixDefined(String tagPrefix) {
    	int count = 0;
    	
    	// Looks down the node stack until a matching cfimport is found; running off the stack
    	// throws, which ends the search with false.
    	while(true){
    		try {
    			Node tagNode = peekNode(count);
    			// Iterate till ASTcfimport is found.
    			if (tagNode instanceof ASTcfimport) {
    				String nameSpace = ((ASTcfimport)tagNode).getNamespace();
    				if (nameSpace != null && nameSpace.equalsIgnoreCase(tagPrefix) ) {
    					return true;
    				}
    			} 

    		} catch (RuntimeException e) {
    			return false;
    		}
    		count++;
    	}
    }
    
    public boolean isTagInvocationAsFunction() {
        Token t = getToken(1);
        Token t1 = null;
        try {
        	t1 = getToken (2);
        } catch (Exception ex ) {}
        boolean isKnownTag = "WRITEDUMP".equalsIgnoreCase(t.image) || 
                             "WRITELOG".equalsIgnoreCase(t.image) || 
                             "TRACE".equalsIgnoreCase(t.image) ||
                             "THROW".equalsIgnoreCase(t.image) ||
                             "LOCATION".equalsIgnoreCase(t.image);
        
        if (t1!=null && t1.kind == 140 && isKnownTag) {
        	return true;
        }
        		
        return false;
    }
    
    
    protected boolean isUnaryMinusIntegerLiteral(Node unaryOpertor) {
	    if (unaryOpertor instanceof ASToperator && unaryOpertor.jjtGetNumChildren() == 1) {
	        Node node = unaryOpertor.jjtGetChild(0);
	        if (node instanceof ASTliteral) {
	            ASTliteral literal = (ASTliteral) node;
	            List tokens = literal.tokens;
	            if (tokens.size() == 1) {
	                Token startToken = literal.getStartToken();
	                if (startToken != null && startToken.kind == 128) {
	                    String number = startToken.image;
	                    try {
		                    // The literal counts only if it fits in a long; a larger number makes
		                    // this false.
		                    Long.parseLong(number);
		                    return true;
		                } catch (NumberFormatException nfe) {
		                    return false;
		                }
	                }
	            }
	        }
	    }
	    return false;
	}

	/* Hook this in the openTagStart production. When we pop an 
	 * end tag, we find the matching start tag and remove everything
	 * base and including the start tag by making it children of the
	 * start tag.  
	 * This is needed because it is often not possible to predict at
	 * the top of the body if a tag is a bodytag 
	 * (cfimport takeontextstart="<cf" takeontextend=">")
	 * or it is a nonbody tag with separate end tag 
	 * (cfapplication APPLICATIONNAME="abc"> </cfapplication>)
	 */
	protected void matchEndToStartTag(Token tagName, Class tagClass) throws UnmatchedEndTagException {
        int i = 0;
        try {
	        // The loop ends either when a match at depth i has absorbed its i followers (i drops
	        // to -1) or when a match is found at depth zero.
	        do {
	            Node n = peekNode(i);
	            // Only a childless, non-empty start tag of the same class and the same tag name,
	            // compared without case, can claim this end tag.
	            if (n.jjtGetNumChildren() == 0 && n.getClass() == tagClass &&
	                  !((TagNode) n).isEmpty() && ((TagNode) n).getTagName().equalsIgnoreCase(tagName.image)){
	                // A match at depth zero has nothing after it, so the start tag is marked empty
	                // instead of taking children.
	                if (i == 0) ((ASTcftag) n).setEmpty();
	                // Walks back over the i nodes above the matching start tag, popping each and
	                // re-adding it at the same index i, so the popped nodes keep their source
	                // order as children of the start tag.
	                while (i-- > 0) {
 	                	try {
	                        Node c = popNode(true);
	                        c.jjtSetParent(n);
	                        n.jjtAddChild(c, i);
	                	} catch (Exception badPop) {
	                		// A pop failure inside the match is reported against the start tag and
	                		// the node that is open now.
	                		throw new InvalidEndTagNestingConfigurationException(n.getStartToken(), ((Node)openNodes.peek()).getStartToken());
	                	}
	                }
	            }
	            else {
	                i += 1;
	            }
	        }while (i > 0);
        }catch (ArrayIndexOutOfBoundsException ex){
            throw new UnmatchedEndTagException(tagName);
        }
	}
	
	protected boolean looksLikeUnmatchedEndTag(ParseException pex) {
		// Only a plain ParseException counts, not a subclass, with "</" followed by a tag name or
		// a word starting with CF.
		boolean result = pex.getClass() == ParseException.class;
		result &= pex.errorToken != null && pex.errorToken.kind == 2 &&
		             pex.errorToken.next != null;
		if (result) {
		    Token next = pex.errorToken.next;
			result &= next.kind == 38 || 
		    	 next.image != null && next.image.toUpperCase().startsWith("CF");
		}
		return result;
	}
	
	
	protected void verifyPageEncoding(ExprNode encoding){
	    String desiredEncoding = EvaluateEngine._String(encoding);
        try {
            // A missing input encoding, or one that differs from the requested encoding, is a
            // conflict even if the requested one is valid.
            if (inputEncoding == null || !BOMReader.isEncodingMatch(desiredEncoding, inputEncoding)){
                throw new ConflictingEncodingSpecificationException(desiredEncoding, inputEncoding);
            }
            // Fails for encodings the JVM does not support.
            InputStreamReader r = new InputStreamReader(new StringBufferInputStream(""), desiredEncoding);
            r.getEncoding();
        } catch (UnsupportedEncodingException noEncoding){
            throw new InvalidEncodingSpecificationException(desiredEncoding);
        }         
    }
	
	public void setInputEncoding(String encoding) {
		inputEncoding = encoding;
	}
	
	/**
	 * Returns true if our unexpected input (errorToken) looks like a possibly unterminated
	 * string, end octothorpe missing, PCDATA inside of a cffunction, etc.
	 */
	protected boolean possibleUnterminatedConstruct(Token startToken, Token errorToken) {
		int kind = errorToken.next.kind;	
		// The error must come right after the start token; this reads errorToken.next, which must
		// not be null.
		boolean result = startToken.next == errorToken;
		result &= kind == 1 || kind == 2 || kind == 3 || kind == 4 ||
		    kind == 47 || kind == 46 || kind == 48 || kind == 49;
		return result;
	}
    
    /*
     * Attaches the page file and the source text of the error line to the exception.
     */
    protected void addContextLines(ParseException pex) {
        pex._setPageFile(translationContext.getPageFile());
        int errorLine = pex.getLine();
        if (errorLine >= 1 && firstToken != null) {
            StringBuffer result = new StringBuffer();
            // Tokens are walked from the first one up to the error line, and each token on that
            // line is collected with its preceding special text.
            for (Token t = firstToken; t != null && t.beginLine <= errorLine; t = t.next){
                if (t.beginLine == errorLine){
                    if (t.specialToken != null)
                        result.append(t.specialToken.image);
                    result.append(t.image);
                }
            }
            pex.setSnippet(result.toString());
        }
    }
	
    public boolean isWithinCFClient(){
        return withinCFClient;
    }
    
    public void setWithinCFClient(boolean flag){
        this.withinCFClient = flag;
    }
    
    public static class InvalidSimpleIdentifierException extends ParseException { 
        InvalidSimpleIdentifierException(Token startToken){
            super(startToken);
        }
    }
    
    public static class KeywordIdentifierException extends ParseException { 
        public KeywordIdentifierException(Token errorToken){
            super(errorToken);
        }
    }
    
    public static class UnterminatedStringException extends ParseException {
        UnterminatedStringException(Token startToken){
            super(startToken);
        }
    }
    
    public static class UnterminatedCommentException extends ParseException {
        public int startCommentLine;
        
        UnterminatedCommentException(int startCommentLine){
            this.startCommentLine = startCommentLine;
        }
    }


    public static class EndOctothorpeMissingException extends ParseException {
        EndOctothorpeMissingException(Token startToken){
            super(startToken);
        }
    }
    
    public static class StartOctothorpeMissingException extends ParseException {
        StartOctothorpeMissingException(Token startToken){
            super(startToken);
        }
    }
    
    public static class UnexpectedExpressionElementException extends ParseException {
        UnexpectedExpressionElementException(Token startToken){
            super(startToken);
        }
    }
   
    public static class InvalidScriptStatementException extends ParseException {
        InvalidScriptStatementException(Token scriptToken){
            super(scriptToken);
        }
    } 
    
    public static class InvalidTagAttributeException extends ParseException {
        InvalidTagAttributeException(Token tagName){
            super(tagName);
        }
    } 

    public static class MissingNameException extends ParseException {
        MissingNameException(Token t){
            super(t);
        }
    }

    public static class UnsupportedComplexException extends ParseException {
        UnsupportedComplexException(Token t){
            super(t);
        }
    }
    
    public static class TagLevelParseException extends ParseException {
        TagLevelParseException(Token startToken){
            super(startToken);
        }
    }
    
    public static class BodyTagParseException extends ParseException {
        BodyTagParseException(Token startToken){
            super(startToken);
        }
    }
    
    public static class UnknownParseElementException extends ParseException {
        UnknownParseElementException(Token t){
            super(t);
        }
    }
    
    
    
    public static class InvalidEncodingSpecificationException extends ParseException {
        public String desiredEncoding;
        InvalidEncodingSpecificationException(String desiredEncoding){
            super();
            this.desiredEncoding = desiredEncoding;
        }
    }

    public static class UnsupportedVariablesException extends ParseException {
        public String attrparam;
        public String attrvalue;
        UnsupportedVariablesException(String param,String value){
            super();
            this.attrparam = param;
            this.attrvalue = value;
        }
    }
    
    public static class PossiblyEmptyCPDException extends ParseException {
        PossiblyEmptyCPDException(Token t){
            super(t);
        }
    }
    
    /**
     * This class is not static, so it is created through a parser instance.
     */
    public class InvalidEndTagNestingConfigurationException extends ParseException {
        public Token startTagToken;
        InvalidEndTagNestingConfigurationException(Token st, Token nt){
            super(nt);
            startTagToken = st;
        }
        public String getStartTagName(){ return startTagToken.image; }
        public int getStartTagLine(){ return startTagToken.beginLine; }
        public int getStartTagColumn(){ return startTagToken.beginColumn; }
    }
 
 
}
