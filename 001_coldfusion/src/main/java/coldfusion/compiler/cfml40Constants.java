package coldfusion.compiler;

/**
 * Token literal values and constants.
 */
public interface cfml40Constants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int STAGO = 1;
  /** RegularExpression Id. */
  int ETAGO = 2;
  /** RegularExpression Id. */
  int EXTAGC = 3;
  /** RegularExpression Id. */
  int EXTAGCEMPTY = 4;
  /** RegularExpression Id. */
  int END_CFSCRIPT = 5;
  /** RegularExpression Id. */
  int INTERFACE = 6;
  /** RegularExpression Id. */
  int PCDATA = 7;
  /** RegularExpression Id. */
  int HASHMARK = 8;
  /** RegularExpression Id. */
  int ESCAPED_HASHMARK = 9;
  /** RegularExpression Id. */
  int CFML_COMMENT_START = 10;
  /** RegularExpression Id. */
  int CFML_COMMENT_END = 11;
  /** RegularExpression Id. */
  int CFIF = 14;
  /** RegularExpression Id. */
  int CFELSEIF = 15;
  /** RegularExpression Id. */
  int CFSET = 16;
  /** RegularExpression Id. */
  int CFRETURN = 17;
  /** RegularExpression Id. */
  int CFELSE = 18;
  /** RegularExpression Id. */
  int CFLOOP = 19;
  /** RegularExpression Id. */
  int CFBREAK = 20;
  /** RegularExpression Id. */
  int CFCONTINUE = 21;
  /** RegularExpression Id. */
  int CFTRY = 22;
  /** RegularExpression Id. */
  int CFCATCH = 23;
  /** RegularExpression Id. */
  int CFFINALLY = 24;
  /** RegularExpression Id. */
  int CFRETHROW = 25;
  /** RegularExpression Id. */
  int CFIMPORT = 26;
  /** RegularExpression Id. */
  int CFARGUMENT = 27;
  /** RegularExpression Id. */
  int CFFUNCTION = 28;
  /** RegularExpression Id. */
  int CFCOMPONENT = 29;
  /** RegularExpression Id. */
  int CFPROPERTY = 30;
  /** RegularExpression Id. */
  int CFSWITCH = 31;
  /** RegularExpression Id. */
  int CFINTERFACE = 32;
  /** RegularExpression Id. */
  int CFCASE = 33;
  /** RegularExpression Id. */
  int CFDEFAULTCASE = 34;
  /** RegularExpression Id. */
  int CFPROCESSINGDIRECTIVE = 35;
  /** RegularExpression Id. */
  int CFBODYTAG = 36;
  /** RegularExpression Id. */
  int CFSCRIPT_STMT = 37;
  /** RegularExpression Id. */
  int CFTAG = 38;
  /** RegularExpression Id. */
  int MISC_HTML_ELEMENT = 39;
  /** RegularExpression Id. */
  int EX_CFSCRIPT_TAGC = 40;
  /** RegularExpression Id. */
  int TagAttrName = 41;
  /** RegularExpression Id. */
  int TagAttrEquals = 42;
  /** RegularExpression Id. */
  int BogusOctothorpe = 43;
  /** RegularExpression Id. */
  int TagAttrOther = 44;
  /** RegularExpression Id. */
  int TagAttrHash = 45;
  /** RegularExpression Id. */
  int TagAttrDoubleQuote = 46;
  /** RegularExpression Id. */
  int TagAttrSingleQuote = 47;
  /** RegularExpression Id. */
  int StartDoubleQuoteStringLiteral = 48;
  /** RegularExpression Id. */
  int StartSingleQuoteStringLiteral = 49;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 53;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 54;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 55;
  /** RegularExpression Id. */
  int ELSE_STMT = 57;
  /** RegularExpression Id. */
  int IF_STMT = 58;
  /** RegularExpression Id. */
  int FOR_STMT = 59;
  /** RegularExpression Id. */
  int WHILE_STMT = 60;
  /** RegularExpression Id. */
  int DO_STMT = 61;
  /** RegularExpression Id. */
  int SWITCH_STMT = 62;
  /** RegularExpression Id. */
  int BREAK_STMT = 63;
  /** RegularExpression Id. */
  int CONTINUE_STMT = 64;
  /** RegularExpression Id. */
  int IMPORT_STMT = 65;
  /** RegularExpression Id. */
  int CFIMPORT_STMT = 66;
  /** RegularExpression Id. */
  int CASE_SUBSTMT = 67;
  /** RegularExpression Id. */
  int DEFAULT_SUBSTMT = 68;
  /** RegularExpression Id. */
  int PROCESSINGDIRECTIVE_STMT = 69;
  /** RegularExpression Id. */
  int IN = 70;
  /** RegularExpression Id. */
  int FUNCTION = 71;
  /** RegularExpression Id. */
  int FINALLY = 72;
  /** RegularExpression Id. */
  int RETURN = 73;
  /** RegularExpression Id. */
  int TRY_STMT = 74;
  /** RegularExpression Id. */
  int CATCH_STMT = 75;
  /** RegularExpression Id. */
  int LT_OP = 76;
  /** RegularExpression Id. */
  int LTE_OP = 77;
  /** RegularExpression Id. */
  int GT_OP = 78;
  /** RegularExpression Id. */
  int GTE_OP = 79;
  /** RegularExpression Id. */
  int EQ_OP = 80;
  /** RegularExpression Id. */
  int NEQ_OP = 81;
  /** RegularExpression Id. */
  int IMP = 82;
  /** RegularExpression Id. */
  int EQV = 83;
  /** RegularExpression Id. */
  int XOR = 84;
  /** RegularExpression Id. */
  int OR = 85;
  /** RegularExpression Id. */
  int AND = 86;
  /** RegularExpression Id. */
  int NOT = 87;
  /** RegularExpression Id. */
  int EQ = 88;
  /** RegularExpression Id. */
  int NEQ = 89;
  /** RegularExpression Id. */
  int LT = 90;
  /** RegularExpression Id. */
  int LTE = 91;
  /** RegularExpression Id. */
  int GT = 92;
  /** RegularExpression Id. */
  int GTE = 93;
  /** RegularExpression Id. */
  int CONTAINS = 94;
  /** RegularExpression Id. */
  int DOES_NOT_CONTAIN = 95;
  /** RegularExpression Id. */
  int CONCAT = 96;
  /** RegularExpression Id. */
  int ADD = 97;
  /** RegularExpression Id. */
  int SUBTRACT = 98;
  /** RegularExpression Id. */
  int CARET = 99;
  /** RegularExpression Id. */
  int MOD = 100;
  /** RegularExpression Id. */
  int INT_DIV = 101;
  /** RegularExpression Id. */
  int MULTIPLY = 102;
  /** RegularExpression Id. */
  int DIVIDE = 103;
  /** RegularExpression Id. */
  int TRUE = 104;
  /** RegularExpression Id. */
  int FALSE = 105;
  /** RegularExpression Id. */
  int DOT = 106;
  /** RegularExpression Id. */
  int LEFT_BRACKET = 107;
  /** RegularExpression Id. */
  int RIGHT_BRACKET = 108;
  /** RegularExpression Id. */
  int COMMA = 109;
  /** RegularExpression Id. */
  int SEMICOLON = 110;
  /** RegularExpression Id. */
  int HOOK = 111;
  /** RegularExpression Id. */
  int COLON = 112;
  /** RegularExpression Id. */
  int ASSIGN = 113;
  /** RegularExpression Id. */
  int MULT_ASSIGN = 114;
  /** RegularExpression Id. */
  int DIV_ASSIGN = 115;
  /** RegularExpression Id. */
  int PLUS_ASSIGN = 116;
  /** RegularExpression Id. */
  int MINUS_ASSIGN = 117;
  /** RegularExpression Id. */
  int CONCAT_ASSIGN = 118;
  /** RegularExpression Id. */
  int MOD_ASSIGN = 119;
  /** RegularExpression Id. */
  int INCREMENT = 120;
  /** RegularExpression Id. */
  int DECREMENT = 121;
  /** RegularExpression Id. */
  int OPEN_BRACE = 122;
  /** RegularExpression Id. */
  int CLOSE_BRACE = 123;
  /** RegularExpression Id. */
  int PARAMETEREXISTS = 124;
  /** RegularExpression Id. */
  int PRESERVESINGLEQUOTES = 125;
  /** RegularExpression Id. */
  int QUOTEDVALUELIST = 126;
  /** RegularExpression Id. */
  int VALUELIST = 127;
  /** RegularExpression Id. */
  int INTEGER = 128;
  /** RegularExpression Id. */
  int DOUBLE = 129;
  /** RegularExpression Id. */
  int Variable = 130;
  /** RegularExpression Id. */
  int Whitespace = 131;
  /** RegularExpression Id. */
  int AnyWS = 132;
  /** RegularExpression Id. */
  int SomeWS = 133;
  /** RegularExpression Id. */
  int EscapedHashMark = 134;
  /** RegularExpression Id. */
  int LiveHashMark = 135;
  /** RegularExpression Id. */
  int HASH = 136;
  /** RegularExpression Id. */
  int CRLF = 137;
  /** RegularExpression Id. */
  int CR = 138;
  /** RegularExpression Id. */
  int LF = 139;
  /** RegularExpression Id. */
  int OPEN_PARENTHESIS = 140;
  /** RegularExpression Id. */
  int CLOSE_PARENTHESIS = 141;
  /** RegularExpression Id. */
  int EndDoubleQuoteString = 142;
  /** RegularExpression Id. */
  int DoubleQuoteString = 143;
  /** RegularExpression Id. */
  int DoubleQuoteEscape = 144;
  /** RegularExpression Id. */
  int EndSingleQuoteString = 145;
  /** RegularExpression Id. */
  int SingleQuoteString = 146;
  /** RegularExpression Id. */
  int SingleQuoteEscape = 147;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int TAG = 1;
  /** Lexical state. */
  int CFEXPR = 2;
  /** Lexical state. */
  int TagAttributeState = 3;
  /** Lexical state. */
  int CFSCRIPT = 4;
  /** Lexical state. */
  int WITHIN_CFML_COMMENT = 5;
  /** Lexical state. */
  int TagAttributeValueState = 6;
  /** Lexical state. */
  int CFSCRIPT_TAG = 7;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 8;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 9;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 10;
  /** Lexical state. */
  int DoubleQuoteStringState = 11;
  /** Lexical state. */
  int SingleQuoteStringState = 12;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\"<\"",
    "<ETAGO>",
    "\">\"",
    "<EXTAGCEMPTY>",
    "<END_CFSCRIPT>",
    "\"interface\"",
    "<PCDATA>",
    "\"#\"",
    "\"##\"",
    "\"<!---\"",
    "\"--->\"",
    "<token of kind 12>",
    "<token of kind 13>",
    "\"cfif\"",
    "\"cfelseif\"",
    "\"cfset\"",
    "\"cfreturn\"",
    "\"cfelse\"",
    "\"cfloop\"",
    "\"cfbreak\"",
    "\"cfcontinue\"",
    "\"cftry\"",
    "\"cfcatch\"",
    "\"cffinally\"",
    "\"cfrethrow\"",
    "\"cfimport\"",
    "\"cfargument\"",
    "\"cffunction\"",
    "\"cfcomponent\"",
    "\"cfproperty\"",
    "\"cfswitch\"",
    "\"cfinterface\"",
    "\"cfcase\"",
    "\"cfdefaultcase\"",
    "\"cfprocessingdirective\"",
    "<CFBODYTAG>",
    "\"cfscript\"",
    "<CFTAG>",
    "<MISC_HTML_ELEMENT>",
    "\">\"",
    "<TagAttrName>",
    "\"=\"",
    "\"#\"",
    "<TagAttrOther>",
    "\"#\"",
    "\"\\\"\"",
    "\"\\'\"",
    "\"\\\"\"",
    "\"\\'\"",
    "\"//\"",
    "<token of kind 51>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 56>",
    "\"ELSE\"",
    "\"IF\"",
    "\"FOR\"",
    "\"WHILE\"",
    "\"DO\"",
    "\"SWITCH\"",
    "\"BREAK\"",
    "\"CONTINUE\"",
    "\"IMPORT\"",
    "\"CFIMPORT\"",
    "\"CASE\"",
    "\"DEFAULT\"",
    "\"PAGEENCODING\"",
    "\"IN\"",
    "\"FUNCTION\"",
    "\"FINALLY\"",
    "\"RETURN\"",
    "\"TRY\"",
    "\"CATCH\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"==\"",
    "\"!=\"",
    "\"IMP\"",
    "\"EQV\"",
    "\"XOR\"",
    "<OR>",
    "<AND>",
    "<NOT>",
    "<EQ>",
    "<NEQ>",
    "<LT>",
    "<LTE>",
    "<GT>",
    "<GTE>",
    "\"CONTAINS\"",
    "<DOES_NOT_CONTAIN>",
    "\"&\"",
    "\"+\"",
    "\"-\"",
    "\"^\"",
    "<MOD>",
    "\"\\\\\"",
    "\"*\"",
    "\"/\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\".\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\";\"",
    "\"?\"",
    "\":\"",
    "\"=\"",
    "\"*=\"",
    "\"/=\"",
    "\"+=\"",
    "\"-=\"",
    "\"&=\"",
    "\"%=\"",
    "\"++\"",
    "\"--\"",
    "\"{\"",
    "\"}\"",
    "\"PARAMETEREXISTS\"",
    "\"PRESERVESINGLEQUOTES\"",
    "\"QUOTEDVALUELIST\"",
    "\"VALUELIST\"",
    "<INTEGER>",
    "<DOUBLE>",
    "<Variable>",
    "<Whitespace>",
    "<AnyWS>",
    "<SomeWS>",
    "\"##\"",
    "\"#\"",
    "\"#\"",
    "\"\\r\\n\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"(\"",
    "\")\"",
    "\"\\\"\"",
    "<DoubleQuoteString>",
    "\"\\\"\\\"\"",
    "\"\\'\"",
    "<SingleQuoteString>",
    "\"\\'\\'\"",
  };

}
