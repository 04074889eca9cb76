package coldfusion.compiler;

/**
 * The ids of the parse tree's node types (the node's id field), and the ids of the operators
 * (ASToperator nodes, whose id tells the operator).
 */
public interface cfml40TreeConstants {
    public int JJTCFTAG = 1;
    /**
     * Ids 3, 4 and 5 share the node class ASTcfscriptStatement; only the id tells a statement, a
     * cfscript block and a return apart.
     */
    public int JJTCFSCRIPTSTATEMENT = 3;
    /** A cfscript tag: an ASTcfscriptStatement block of this id. */
    public int JJTCFSCRIPT = 4;
    /** A return statement or cfreturn: an ASTcfscriptStatement of this id. */
    public int JJTRETURN = 5;
    public int JJTCFLOOP = 11;
    public int JJTCFTRY = 12;
    public int JJTCFCATCH = 13;
    public int JJTVARIABLEDEFINITION = 16;
    public int JJTCFSWITCH = 18;
    public int JJTCFCASE = 19;
    public int JJTEXPRLIST = 20;
    public int JJTTAGATTRIBUTE = 21;
    public int JJTFUNCTIONDEFINITION = 22;
    public int JJTPARAMETERDEFINITION = 23;
    public int JJTCFARGUMENT = 24;
    public int JJTCFIMPORT = 25;
    public int JJTSTART = 26;
    public int JJTLITERAL = 28;
    public int JJTFUNCPARAMS = 29;
    public int JJTSIMPLEVARIABLEREFERENCE = 30;
    public int JJTSTRUCTUREREFERENCE = 31;
    public int JJTARRAYREFERENCE = 32;
    public int JJTSTRUCTINITIALIZER = 33;
    public int JJTARRAYINITIALIZER = 34;
    /**
     * A node's kind is told by its id, so every id must stay unique.
     */
    public int JJTRUNTIMECALL = 10001;

    /* Operators: two children (left, right), or one for NOT, NEGATE, PLUS and the steps. */
    public int OP_IMP = 200;
    public int OP_EQV = 201;
    public int OP_XOR = 202;
    public int OP_OR = 203;
    public int OP_AND = 204;
    public int OP_NOT = 205;
    public int OP_EQ = 206;
    public int OP_NEQ = 207;
    public int OP_LT = 208;
    public int OP_LTE = 209;
    public int OP_GT = 210;
    public int OP_GTE = 211;
    public int OP_CONTAINS = 212;
    public int OP_DOES_NOT_CONTAIN = 213;
    public int OP_CONCAT = 214;
    public int OP_ADD = 215;
    public int OP_SUBTRACT = 216;
    public int OP_POWER = 217;
    public int OP_MOD = 218;
    public int OP_INT_DIV = 219;
    public int OP_MULTIPLY = 220;
    public int OP_DIVIDE = 221;
    public int OP_NEGATE = 222;
    public int OP_PLUS = 223;
    /** ++x; x++, --x, x-- follow. */
    public int OP_PREINC = 231;
    /**
     * The ids from 231 to 234 each take one child, the variable.
     */
    public int OP_POSTINC = 232;
    public int OP_PREDEC = 233;
    public int OP_POSTDEC = 234;
    /** c ? a : b is HOOK(c, COLON(a, b)). */
    public int OP_HOOK = 237;
    /** The colon of the ternary, and a struct literal's entry: COLON(key, value). */
    public int OP_COLON = 238;
    /** x += e and the other compound assignments: (x, e). */
    public int OP_PLUS_ASSIGN = 240;
    /**
     * The ids from 241 to 245 take the same (x, e) children as 240.
     */
    public int OP_MINUS_ASSIGN = 241;
    public int OP_MULT_ASSIGN = 242;
    public int OP_DIV_ASSIGN = 243;
    public int OP_CONCAT_ASSIGN = 244;
    public int OP_MOD_ASSIGN = 245;
}
