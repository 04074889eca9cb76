package coldfusion.compiler;

/**
 * The ids of the parse tree's node types (the node's id field).
 */
public interface cfml40TreeConstants {
    public int JJTCFTAG = 1;
    public int JJTCFSCRIPTSTATEMENT = 3;
    public int JJTCFLOOP = 11;
    public int JJTCFTRY = 12;
    public int JJTVARIABLEDEFINITION = 16;
    public int JJTCFSWITCH = 18;
    public int JJTEXPRLIST = 20;
    public int JJTTAGATTRIBUTE = 21;
    public int JJTFUNCTIONDEFINITION = 22;
    public int JJTPARAMETERDEFINITION = 23;
    public int JJTCFARGUMENT = 24;
    public int JJTSTART = 26;
    public int JJTLITERAL = 28;
    public int JJTFUNCPARAMS = 29;
    public int JJTRUNTIMECALL = 10001;
}
