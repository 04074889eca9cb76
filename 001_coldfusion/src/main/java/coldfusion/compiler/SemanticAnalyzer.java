/*
 * Semantic pass over the parsed CFML tree that rewrites nodes in place and stores resolved tag and
 * variable data on them. In preTransform, struct and array literals used as tag attributes, return
 * values, arguments, call parameters, colon operands, loop collections or assignment values are
 * moved into generated assignments to implicit variables. Each such assignment is spliced into an
 * enclosing statement container by one of the adjust* walks, which then run this analyzer over it.
 * In transform, tags get their tag info, class and implicit body; CFPARAM, CFLOCK, literals and
 * IsDefined-style calls are rewritten; try blocks and nested functions are checked. Shared state
 * is the translation context tc, which supplies counters and page-variable declarations, plus a
 * per-instance counter for generated function names.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFInterface;
import coldfusion.runtime.RWLock;
import coldfusion.runtime.Variable;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.validation.CFMLTagLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * Perform semantic analysis that can be done against a
 * post-order traversal of the parse tree. The static semantic
 * information it computes is stored in the nodes
 * of the parse tree.
 */

public class SemanticAnalyzer implements TreeTransformer, cfml40TreeConstants
{	
    /**
     * Compared case-insensitively with an assignment target inside a variable definition;
     * assigning an empty struct literal to a variable of this name empties that statement instead
     * of hoisting the literal.
     */
    static public final String LOCAL  = "LOCAL";
    /**
     * Translation context that every step reads from or writes to: tag lookup, tag and temp
     * counters, implicit-variable counter, page-variable declarations, base class and class name.
     */
    NeoTranslationContext tc;

    /**
     * Pre-incremented each time a FunctionGeneratorTag body is wrapped, so the first generated
     * function name on this instance ends in 1. It is a different variable from the local count
     * used in the try check.
     */
    private int count = 0;

    /**
     * Prefix of every hoisted initializer variable; the value from
     * tc.getImplicitArrayStructCount() is appended, so a counter value of 4 gives
     * ___IMPLICITARRYSTRUCTVAR4.
     */
    static final String IMPLICIT_ARRAY_STRUCT_VAR =  "___IMPLICITARRYSTRUCTVAR";

    /**
     * Create the visitor for this file.
     */
    SemanticAnalyzer(NeoTranslationContext tc)
    {
		this.tc = tc;
    }

    /**
     * Visit each node in the preorder walk of the parse tree.
     */
    public Node preTransform(Node n){
		// Each case casts n to the node class it handles, so the node id and the node class must
		// agree or a ClassCastException follows.
		switch (n.id) {
		// Id 1 nodes are cftags. A cfclient tag bumps the client block count, then falls through
		// so it also gets the id 11 tag handling below.
		case 1:
			{
			String name = ((ASTcftag) n).getTagName();
			// The comparison is case-sensitive, so only the lowercase name "cfclient" is counted.
			if (null != name && "cfclient".equals(name))
				tc.incrementClientBlockCount();
			}
			// fall through
		case 11:
			{
			TagNode tag = (TagNode)n;
			// Runs before the attribute scan; if the tag wraps its body into a generated function,
			// its attribute list is left as it was, so the scan below still finds it.
			preTransformCftag(tag);
                        
			// Every attribute whose value is a struct or array literal is replaced by an implicit
			// variable on both the attribute node and the tag's attribute map, and the new
			// assignment is placed ahead of the tag.
			ASTexprlist exprList = ((TagNode)n).attrList;

			if(exprList != null ) {
                Node[] attrs = exprList.children;
                if (attrs != null) {
                    for( int i=0; i< attrs.length; i++ ) { 
                        Node child = attrs[i];
                        if (child instanceof ASTtagAttribute) {				
                            Node valueNode = ((ASTtagAttribute)child).getValueNode();		
                            if (valueNode instanceof ASTStructInitializer || valueNode instanceof ASTArrayInitializer) {
                                // Passing the tag and the attribute name makes
                                // createInitializerStatement call putAttrNode, so lookups by
                                // attribute name also see the implicit variable. The index i is
                                // not used for tag nodes.
                                ASTcfscriptStatement statement = createInitializerStatement(child, valueNode, i, (TagNode)n, ((ASTtagAttribute)child).getName() );							
                                // Inside client script createInitializerStatement returns null and
                                // this call does nothing, leaving the literal in place.
                                adjustInitializerStmtNodeTagAttr(child, statement);
                            }
                        }
                    }
                }
			}
                break;
			}
		// Script statements. Assignments (type 3) whose value needs an init node are hoisted, but
		// not inside client script. For type 10, a struct or array COLLECTION is hoisted.
		case 3:
			{
			ASTcfscriptStatement cfscriptstmtNode = (ASTcfscriptStatement)n;

                        if (cfscriptstmtNode.stmtType == 3)   {     
                            if (ImplicitInitializerTransformer.isInitNodeReqd(cfscriptstmtNode) && cfscriptstmtNode.getClientScriptParent() == null ) {
                                // What this returns becomes preTransform's result for this node:
                                // the newly inserted statement when the value was synthetic,
                                // otherwise the same assignment.
                                return createInitializerStatementforAssignment(cfscriptstmtNode, cfscriptstmtNode.jjtGetParent(), cfscriptstmtNode.siblingSequence);
                            }
                        }
                        else if(cfscriptstmtNode.stmtType == 10)
                        {
                            ASTcfscriptStatement statement = null;
                            Node namedAttribute = cfscriptstmtNode.getNamedAttribute("COLLECTION");
                            if (namedAttribute instanceof ASTStructInitializer || namedAttribute instanceof ASTArrayInitializer)
                            {
                                // With n of id 3 and type 10, createInitializerStatement swaps the
                                // COLLECTION attribute for the implicit variable.
                                statement = createInitializerStatement(n, namedAttribute, 0, null, null);
                                adjustInitializerStmtNode(n, statement);
                            }
                        }
			break;
			}

		case 5: // return statement
			{
			// The returned expression; when it is a literal it is swapped for the implicit
			// variable and the assignment goes into the nearest enclosing statement container.
			Node returnNode = n.getNamedAttribute("RVAL");
			ASTcfscriptStatement statement = null;
                        if (returnNode != null ) {
                            if (returnNode instanceof ASTStructInitializer || returnNode instanceof ASTArrayInitializer) {
				statement = createInitializerStatement(n, returnNode, 0, null, null );
                                adjustInitializerStmtNode(n, statement);
                            }
                        }
			break;
			}

            // Variable definitions: each child script statement is either emptied (LOCAL case) or
            // hoisted like a plain assignment.
            case 16:
                {
                ASTvariableDefinition vardef =(ASTvariableDefinition)n;              
                int numOfChildren = n.jjtGetNumChildren();
                for (int i = 0; i < numOfChildren; i++) {
                   Node child = n.jjtGetChild(i);
                    if (child instanceof ASTcfscriptStatement)
                    {
                        ASTcfscriptStatement scriptStmt = (ASTcfscriptStatement)child;                 
                        ExprNode lvalExprNode = scriptStmt.getExpression("LVAL");
                        String lvalVar = null;
                        if ((lvalExprNode instanceof ASTsimpleVariableReference)) {
                            lvalVar = ((ASTsimpleVariableReference)lvalExprNode).getCodegenVariableName();
                            // An assignment of an empty struct literal to LOCAL (any case) is
                            // turned into an empty statement: both sides are nulled and the type
                            // is set to 1. The break ends the scan of the remaining children of
                            // this definition.
                            if(LOCAL.equalsIgnoreCase(lvalVar) && scriptStmt.getStatementType() == 3 )
                            {
                                boolean removeNode = false;
                                if ((Object)scriptStmt.getExpression("RVAL") instanceof ASTStructInitializer) {
                                    ASTStructInitializer initializer = (ASTStructInitializer)(Object)scriptStmt.getExpression("RVAL");
                                    // Only an empty literal qualifies; an assignment of a
                                    // non-empty struct literal to LOCAL falls through to the
                                    // normal hoisting below.
                                    if (initializer.getInitializers().isEmpty()) {
                                        removeNode = true;
                                    }
                                }
                                if (removeNode) {
                                    scriptStmt.setNamedAttribute("LVAL", null);
                                    scriptStmt.setNamedAttribute("RVAL", null);
                                    scriptStmt.setStatementType(1);
                                    break;
                                }
                            }
                        }                                        
                        if (ImplicitInitializerTransformer.isInitNodeReqd(scriptStmt) && scriptStmt.getClientScriptParent() == null ) {
                            // The result is not used; the new assignment is inserted into
                            // scriptStmt's parent at scriptStmt's own position inside
                            // createInitializerStatementforAssignment.
                            createInitializerStatementforAssignment(scriptStmt, scriptStmt.jjtGetParent(), scriptStmt.siblingSequence);
                        }                         
                    }
                }
                break;
                }

            case 18:
                {
                // only switches inside client script are restructured
                ASTcfswitch cfswitch=(ASTcfswitch)n;
                if(cfswitch.getClientScriptParent() != null)
                {
                    // A script-form switch must have exactly one child, a statement list holding
                    // case nodes mixed with loose statements. Each loose statement is appended to
                    // the most recent case, and the switch's children become the cases alone.
                    if(!cfswitch.isCFSWITCH)
                    {
                        Node[] stmtList = cfswitch.children;
                        if(stmtList.length != 1) throw new JSException("Invalid Switch syntax");

                        Node[] children = stmtList[0].children;
                        List<Node> cfcaseList = new ArrayList<Node>();
                        for(int i = 0; i < children.length; i++)
                        {	
                            if(children[i] instanceof ASTcfcase)
                            {
                                cfcaseList.add(children[i]);
                            }
                            else
                            {
                                //copy the cf statement into last case block
                                try
                                {
                                    // A statement before the first case makes get(-1) throw; the
                                    // exception is only logged, and that statement does not appear
                                    // in the rebuilt children.
                                    Node cfcase=(Node)cfcaseList.get(cfcaseList.size()-1);
                                    int cfcasechildrenSize=cfcase.jjtGetNumChildren();//JAVASCRIPT doesnt support labelled statements inside case statements
                                    cfcase.jjtAddChild(children[i], cfcasechildrenSize);
                                }catch(Exception e)
                                {
                                    CFLogs.SERVER_LOG.error(e);
                                }
                            }
                        }
                        // The intermediate statement list node is dropped; the switch holds the
                        // case nodes directly.
                        cfswitch.children = (Node[])cfcaseList.toArray(new Node[0]);
                    }
                }
                break;
                }
            case 21:
                {
                // Tag attribute nodes. A literal value is hoisted; when the attribute sits under a
                // TagNode the assignment is placed before the tag in the tag's parent, otherwise
                // the generic walk places it.
                Node valueNode = ((ASTtagAttribute)n).getValueNode();
                if (valueNode != null ) {
                    if (valueNode instanceof ASTStructInitializer || valueNode instanceof ASTArrayInitializer) {
                        ASTcfscriptStatement statement = createInitializerStatement(n, valueNode, 0, null, null );
                        Node tagNode = (Node)CFMLParserBase.getParentNodeOfType(n, TagNode.class);
                        if (tagNode == null ) {
                          adjustInitializerStmtNode(n, statement );         
                        }else {
                          adjustInitializerStmtNodeTagAttr(n, statement );
                        }
                    }
                }
                break;
                }
            case 24:
                {
                // cfargument attributes. Every child is cast to ASTtagAttribute, and a literal
                // value is replaced both on that attribute and under its name in the argument's
                // attribute map.
                ASTexprlist attrList = ((ASTcfargument)n).attrList;
                if(attrList != null ) {
                    Node[] attributes = attrList.children;
                    if (attributes != null) {
                        for( int i=0; i< attributes.length; i++ ) {
                            ASTtagAttribute attr = (ASTtagAttribute)attributes[i];
                            Node attrValue = attr.getValueNode();
                            String attrName = attr.getName();
                            if (attrValue instanceof ASTStructInitializer || attrValue instanceof ASTArrayInitializer) {
                                ASTcfscriptStatement statement = createInitializerStatement(n, attrValue, i, null, attrName );
                                adjustInitializerStmtNode(n, statement );
                            }
                        }
                    }
                }
                break;
                }
            case 29: // function call parameters
                {
                // Each literal parameter at index i is replaced in place by the implicit variable,
                // and the assignment is placed by the function-parameter walk.
                Node[] funcParamsChild = n.children;
                if ( funcParamsChild != null ) {
                    for( int i=0; i< funcParamsChild.length; i++ ) {
                        Node child = funcParamsChild[i];
                        if (child instanceof ASTStructInitializer || child instanceof ASTArrayInitializer) {
                            ASTcfscriptStatement statement = createInitializerStatement(n, funcParamsChild[i], i, null, null );
                            adjustInitializerStmtNodeFuncParams(n, statement);
                        }
                    }
                }
                break;
                }
            case 238: // colon operator
                {
                // Both operands are checked separately, so a colon with literals on both sides
                // produces two implicit variables and two inserted assignments, index 0 first.
                ASToperator colon = (ASToperator)n;
                if (colon.jjtGetChild(0) instanceof ASTArrayInitializer || colon.jjtGetChild(0) instanceof ASTStructInitializer) {
                    ASTcfscriptStatement statement = createInitializerStatementforColon(colon, colon.jjtGetChild(0), 0 );
                    adjustInitializerStmtNode(n, statement );                        
                }
                if (colon.jjtGetChild(1) instanceof ASTArrayInitializer || colon.jjtGetChild(1) instanceof ASTStructInitializer) {
                    ASTcfscriptStatement statement = createInitializerStatementforColon(colon, colon.jjtGetChild(1), 1 );
                    adjustInitializerStmtNode(n, statement );   
                }            
                break;
                }
            default:
                break;
		}
	return n;
    }
        

    /**
     * Rewrite this node with translations for places where rewrite
     * is desirable, and perform other semantic actions after children
     * have been processed.
     */
    public Node transform(Node n)
    {
		// Defaults to n; only CFPARAM and CFLOCK tags, literals and runtime calls can come back as
		// a different node.
		Node result;	
		result=n;
	
		switch (n.id)
		{
		case 1:
			{
			TagNode tag = (TagNode)n;
			// Tag info and tag class are resolved before the CFPARAM and CFLOCK rewrites below
			// read the tag's attributes.
			cftag(tag);
			String tagName = tag.getTagName();
			// The match is case-insensitive; the break skips the CFLOCK check for CFPARAM.
			if (tagName.equalsIgnoreCase("CFPARAM")) {
				result = transformCFPARAM(tag);
				break;
			}
			if (tagName.equalsIgnoreCase("CFLOCK")) {
				result = transformCFLOCK(tag);
			}
			break;
			}
	    case 3:
                {
                ASTcfscriptStatement cfscriptStmt = (ASTcfscriptStatement)n;

                switch (cfscriptStmt.getStatementType())
                {
                    case 3:
                        {
                            ExprNode expression = cfscriptStmt.getExpression("LVAL");

                            // A function call as assignment target, such as foo() = 1, is rejected
                            // at the call's start token.
                            if ( expression instanceof ASTruntimeCall) 
                            {
                                throw new InvalidRuntimeCallAsLvarException(expression.getStartToken());
                            }

                            // Walks from the target down through each stem while the node is a
                            // VariableReference, flagging every ASTstructureReference met as a
                            // left-hand side; the walk stops at a null stem or the first node of
                            // another kind.
                            while (expression != null) 
                            {
                                if (!(expression instanceof VariableReference)) 
                                {
                                    break;
                                }
                                if (expression instanceof ASTstructureReference) {
                                    ((ASTstructureReference)expression).isLHS = true;
                                } 
                                expression = (ExprNode)((VariableReference)expression).getStem();
                            }

                            // Runs only after the whole target chain has been flagged, with
                            // JavaAssembler.doubleClass as its argument.
                            cfscriptStmt.preTransformAssignment(JavaAssembler.doubleClass);
                            break;
                        }
                    default:
                        break;
                }
                break;
                }
            case 11:
                // cfloop may relabel the node as a plain tag and resolve it through cftag.
                cfloop((ASTcfloop)n);
                break;
                //This validates the cftryStatement for having atleast one finally or catch blocks
            case 12:
                {
                ASTcftry cftry=(ASTcftry)n;		
                // Stores the value of tc.getTempCounter() on the node as this try's catch suffix.
                cftry.tryCatchUniqueSuffix=tc.getTempCounter();		
                // A try with neither a catch nor a finally is rejected at its end token; the
                // prefix is empty for the script form and "CF" for the tag form.
                if(cftry.catchBlocks.size()==0 && cftry.finallyStmt==null)
                {
                    if(cftry.isCFScript())
                        throw new InvalidTryCatchFinallyException(cftry.getEndToken(),"");
                    else
                        throw new InvalidTryCatchFinallyException(cftry.getEndToken(),"CF");
                }
                // This local shadows the count field used for generated function names.
                int count=cftry.catchBlocks.size();

                //Dont allow people to declare a local variable with same name as the catch variable.
                for (int i=0;i<count; i++) {
                    ASTcfcatch cfcatch=(ASTcfcatch)cftry.catchBlocks.elementAt(i);
                    ASTfunctionDefinition funcDef=cfcatch.getFunctionDef();			
                    // Only catches that lie inside a function are checked; a catch at page level
                    // has a null funcDef and is skipped.
                    if (funcDef!=null && funcDef.isLocalReference(cfcatch.getVarname()))
                    {
                        throw new  ASTvariableDefinition.CannotRedefineException(cfcatch.getVarname());
                    }
                }
                break;
                }
		case 16:
			{
			ASTvariableDefinition vardef =(ASTvariableDefinition)n;
			// Variable definitions register themselves unless an ancestor is CFCATCH. Returning n
			// here has the same effect as the break used by the other cases.
			if (!vardef.hasAncestor("CFCATCH"))
				vardef.register();			
				
			return n;
			}
		case 22://Throws exception if nesting of function definitions 
			{
			// A non-closure function definition that lies under a cffunction tag is passed to
			// setNameForClosure with its own name before the nesting check.
			Node tagNode = CFMLParserBase.getParentNodeOfType(n, ASTcffunction.class);
			if (tagNode != null && !((ASTfunctionDefinition)n).isClosure()) {
				((ASTfunctionDefinition)n).setNameForClosure(((ASTfunctionDefinition)n).functionName, true);
			}
			// Named (non-closure) functions inside another function definition raise
			// IllegallyNestedFunctionException; closures pass.
			cffunction((ASTfunctionDefinition)n);
			break;
			}
            case 26:
                {
                // The root node picks the base class: CFComponent for a component, CFInterface for
                // an interface, otherwise tc's base class is left unchanged.
                ASTstart start = (ASTstart) n;
                if(start.isComponent()){
                    tc.setBaseClass(CFComponent.class);
                }else{
                    if(start.parser.isInterface())
                    {
                        tc.setBaseClass(CFInterface.class);
                    }
                }

                start.initAttr();
                // The map is created fresh just before factorNodes fills it, so running this again
                // replaces earlier results.
                start.factoredNodes = new HashMap<>();
                start.factorNodes(start.factoredNodes);
                break;
                }
		case 28:
			// Expression nodes embedded in the literal get their own postorder pass.
			result = transformLiteral((ASTliteral)n);
			break;
		case 10001:
			// Rewrites IsDefined and ParameterExists calls, and clears STEM on other built-in
			// calls.
			result = transformRuntimeCall((ASTruntimeCall)n);
			break;
		default:
			break;
		}

		return result;
    }

    /**
     * Raised for a try with no catch and no finally; prefix is "" for script syntax and "CF" for
     * tag syntax.
     */
    public static class InvalidTryCatchFinallyException extends ParseException {
            public String prefix;

        InvalidTryCatchFinallyException (Token t, String prefix ) {
            super( t );
            this.prefix = prefix;
        }
    }

    /**
     * Raised when the target of an assignment is a function call.
     */
    public static class InvalidRuntimeCallAsLvarException extends ParseException {	    
        InvalidRuntimeCallAsLvarException( Token t ) {
            super(t);
        }
    }
	

    /**
     * Loops over QUERY, FILE or GROUP, or with no attributes, are relabelled id 1 and resolved
     * through cftag like any other tag. Other loops only get a default step: FROM=1 TO=10 with no
     * STEP gains STEP 1.0.
     */
    private void cfloop(ASTcfloop cfloop) {
        ExprNode query = cfloop.getAttrNode("QUERY");
        ExprNode file = cfloop.getAttrNode("FILE");
        ExprNode groupNode = cfloop.getAttrNode("GROUP");
        
        if (     query != null 
            ||   file  != null 
            ||   groupNode != null 
            ||   cfloop.attrList.children == null  
            ||   cfloop.attrList.children.length == 0 ) {
            // After the relabel, later dispatch on id treats this loop as a plain tag.
            cfloop.id = 1;
            cftag(cfloop);
        } else {
            if ( cfloop.getAttrNode("FROM") != null 
                 && cfloop.getAttrNode("TO") != null 
                 && cfloop.getAttrNode("STEP") == null ) {
                ASTliteral one = new ASTliteral (new Double(1.0), cfloop);
                cfloop.putAttrNode("STEP", one);
            } 
        }
    }

    /**
     * Closures may nest; a named function directly inside another function definition is an error
     * that reports both functions' tokens.
     */
    private void cffunction (ASTfunctionDefinition cffunction) {
        if (!cffunction.isClosure()) {
            ASTfunctionDefinition enclosing = cffunction.getFunctionDef();
            if (enclosing != null) {
                throw new IllegallyNestedFunctionException(cffunction.getNameToken(), enclosing.getNameToken() );
            }		
        }
    }

    /**
     * Carries the nested function's name and the enclosing function's token, whose line, column
     * and name are exposed for the error message.
     */
    public static class IllegallyNestedFunctionException extends ParseException {
        public String funcName;
        Token enclosingFunc;

        IllegallyNestedFunctionException (Token funcToken, Token enclosingFunc) {
            super (funcToken);
            this.funcName = funcToken.image;
            this.enclosingFunc = enclosingFunc;

        }

            public int getEnclosingLine () { return enclosingFunc.beginLine; }
            public int getEnclosingColumn () {return enclosingFunc.beginColumn; }
            public String getEnclosingFuncName () { return enclosingFunc.image; }
    }

    /**
     * Resolves tag info early, before the tag's children are walked, but only for known built-in
     * tags. Client-script tags, cfx_ tags, unknown tags, CFMODULE and tags whose info is a
     * JSTTagInfo are skipped here and handled in cftag during transform.
     */
    private void preTransformCftag( TagNode cftag ) {
        if( cftag.getClientScriptParent() != null ) {
            return;
        }		
	
        String tagName = cftag.getTagName();
            // The cfx_ test is case-insensitive through toLowerCase.
            if (tagName.toLowerCase().startsWith("cfx_") 
            || (!tc.isKnownTag(tagName))
            || tagName.equalsIgnoreCase("CFMODULE")
            ) { //then this cannot be done now
            return;
        }
        TagInfo tagInfo = tc.getTagInfo(cftag.getTagName());

        if ((Object)tagInfo instanceof JSTTagInfo) 
        {
            return;
        }

        cftag.tagInfo = tagInfo;
        cftag.templateInfo = null;
        cftag.tagClass = cftag.getTagClass(tagInfo);
        
        // Only tags with a body are wrapped: the body becomes a generated function whose single
        // parameter is named attributes.
        if( cftag.tagClass != null && FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass) 
            && cftag.children != null ) { //tag body is wrapped into a generated function
            ASTfunctionDefinition func = new ASTfunctionDefinition();
            func.setParser( cftag.parser );
            func.jjtSetParent( cftag );
		
            ASTparameterDefinition paramDefn = new ASTparameterDefinition(23);

            // Generated tokens are zero-width and sit at the end of the tag, so errors on
            // generated parts point there.
            Token paramToken = new Token();
            paramToken.image = "attributes";
            paramToken.beginLine = cftag.getEndToken().endLine;
            paramToken.beginColumn = cftag.getEndToken().endColumn;
            paramToken.endLine = paramToken.beginLine;
            paramToken.endColumn = paramToken.beginColumn;
            
            paramDefn.addParameter(paramToken);
            paramDefn.setParser( cftag.parser );

            func.setParameterdefinition(paramDefn);
		
            Token token = new Token();
            String name = tc.getClassName().replace('.','_');
            // For tag name cftest, class name pkg.Page and a fresh analyzer the name is
            // _cffunccftest_pkg_Page1; the dots in the class name become underscores.
            token.image = "_cffunc" + tagName+"_"+name + ++count;
            token.beginLine = cftag.getEndToken().endLine;
            token.beginColumn = cftag.getEndToken().endColumn;
            token.endLine = token.beginLine;
            token.endColumn = token.beginColumn;
            func.setName(token);
		
            int childrenLen = cftag.jjtGetNumChildren();
            // The parameter definition takes slot 0 and the original body nodes follow from slot 1
            // in their original order.
            Node[] newNodes = new Node[childrenLen+1];
            newNodes[0] = paramDefn;
            if(cftag.children != null) {
                System.arraycopy(cftag.children, 0, newNodes, 1, childrenLen);
            }
            func.children = newNodes;
		
		
            for( int i=0; i<func.children.length; i++ ) { //make sure no-one thinks that block of the tag now belong to the function def 
                func.children[i].jjtSetParent( func );
            }
		
            //use the new function def as the only child of this tag
            cftag.children = new Node[] {func};
        }
    }

    /**
     * Resolves the tag info and tag class of the given tag and wraps
     * its children into an implicit tag body where needed.
     * @param cftag
     */
    private void cftag(TagNode cftag ) {
        // Transform-time resolution for every tag outside client script: names the tag class,
        // assigns tag counter, variable name and slot, and wraps the children in an implicit body
        // when the tag takes one. Unknown tags and unresolvable classes throw
        // TagInfoNotFoundException wrapped with the tag's position.
        String tagName = null;
	
        if (cftag.getClientScriptParent() != null) {
            return;
        }
		
        // A tag such as cfx_Image is renamed cfx and gets a class attribute Image; cfx_j is
        // renamed but gets no class attribute.
        if( ((tagName = cftag.getTagName()).toLowerCase().startsWith("cfx_")) ) {
                    cftag.setTagName( "cfx" );
                if( !tagName.equalsIgnoreCase("cfx_j") ) {
                    cftag.putAttrNode("class",new ASTliteral(tagName.substring(4), cftag) );
            }
        } else if( !tc.isKnownTag( tagName = cftag.getTagName() ) ) {
            throw ParseException.wrap(new TagInfoNotFoundException( tagName ), cftag);
        }
	    
		
        // For CFMODULE the local tagName is derived from the TEMPLATE or NAME constant, so foo.cfm
        // becomes CF_foo. A non-constant value throws inside and is ignored. The derived name is
        // used only by the cfquery check below, since tag info is looked up by the node's own
        // name.
        if( tagName.equalsIgnoreCase("CFMODULE") ) {
            try {
                ExprNode tagNameNode = cftag.getAttrNode( "TEMPLATE" );
                if( tagNameNode == null) {
                    tagNameNode = cftag.getAttrNode( "NAME" );
                }
                tagName = EvaluateEngine._String( tagNameNode );
				
                // Requires at least one character before the extension: x.cfm (length 5) becomes
                // CF_x.
                if( tagName.length() > 4 && tagName.toUpperCase().endsWith(".CFM")) {
                    tagName = "CF_" + tagName.substring(0,tagName.length()-4);
                }
            } catch( Exception runtimeName ) {}
                
            }
		
        // Looked up by the node's name, which for cfx_ tags is now cfx.
        TagInfo tagInfo = tc.getTagInfo(cftag.getTagName());
        validate( cftag , tagInfo);
		
        // A JSTTagInfo is kept as templateInfo while tagInfo becomes cfmodule's. Names starting
        // cf_ or cfa_ get CustomTag; other names get ImportedTag.
        if ((Object)tagInfo instanceof JSTTagInfo)
        {
            cftag.templateInfo = (JSTTagInfo)(Object) tagInfo;
            cftag.tagInfo = tc.getTagInfo("cfmodule");
			
            String ttl = cftag.getTagName().toLowerCase();
            if( ttl.startsWith("cf_") || ttl.startsWith("cfa_") ) {
                cftag.tagClass = CustomTag.class;
            } else {
                cftag.tagClass = ImportedTag.class;
            }
        } else {
            cftag.tagInfo = tagInfo;
            cftag.templateInfo = null;
            cftag.tagClass = cftag.getTagClass(tagInfo);
            if(cftag.tagClass == null) 
            {
                throw ParseException.wrap(new TagInfoNotFoundException(cftag.getTagName()), cftag);
            }
        }
		
        cftag.tagCount = tc.getTagCount();
        // tagInfo.getTagName() is the name without the cf prefix (validate adds it back), so name
        // x with tag count 7 gives x7.
        cftag.tagVar = cftag.tagInfo.getTagName()+cftag.tagCount;
        // Page-level tags use their tag count as slot; tags inside a function get -1.
        cftag.slot = (cftag.getFunctionDef() == null)? 
            cftag.tagCount: -1;

        // Uses the local tagName, so it is case-insensitive.
        if ( tagName.equalsIgnoreCase( "cfquery" )) {
            cftag.setEscapeSingleQuotes( true );
        }	
	
        // An implicit body is needed when the tag allows body content and isEmpty() holds, has an
        // end tag, or is called from script with body content allowed. FunctionGeneratorTag
        // classes are excluded because preTransformCftag already wrapped their body.
        // tagBodyprocessed stops a second wrap when cftag runs again on the same tag.
        if( (  ((cftag.tagInfo.getBodyContent() != TagInfo.BODY_CONTENT_EMPTY) && cftag.isEmpty())
            || cftag.hasEndTag()
            || (cftag.isCalledFromScript() && cftag.tagInfo.getBodyContent() != TagInfo.BODY_CONTENT_EMPTY))
            
            && !FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass)
            && !tagBodyprocessed((TagNode)cftag)
            ) { 
            //create implicit tag body
            TagBodyNode tagbody = new TagBodyNode(cftag);
            // The old children move into the body and are reparented, so the tag ends with the
            // body as its only child.
            tagbody.children = cftag.children;
            int  childrenLen = tagbody.jjtGetNumChildren();
            for (int i=0; i < childrenLen; i++)
            {
                tagbody.children[i].jjtSetParent(tagbody);
            }
            cftag.children = new Node[] { tagbody};
        }
    }
	
    /**
     * @param cftag
     * @param tagInfo
     */
    private void validate(TagNode cftag, TagInfo tagInfo) {
        // Only tags whose cf-prefixed name CFMLTagLibrary.isCFTag does not recognise, and that
        // have no arguments attribute, are checked through TagInfo.isValid on their attribute map.
        String tagName = "cf"+tagInfo.getTagName();
        if(!CFMLTagLibrary.isCFTag(tagName))
        {
            if(!cftag.containsArgumentsAttr())
            {
                TagData tagData = new TagData(cftag.attrMap);
                tagInfo.isValid(tagData);
            }
        }
    }

	
    /**
     * CFPARAM without TYPE, outside any function and not in client mode becomes a call. A constant
     * one-part NAME gives checkSimpleParameter(var, DEFAULT). A two-part NAME gives
     * checkSimpleParameter(stem, key, full name, DEFAULT): "form.id" yields FORM, ID and FORM.ID.
     * A non-constant or invalid NAME gives _checkParam(name expression, DEFAULT, page instance).
     * Three or more parts, or any other case, leave the tag unchanged.
     */
    private Node transformCFPARAM(TagNode tag) {
        boolean isInClientmode = false;
        // Client mode also holds when the JS translation context reports being within a CFC, even
        // without a client-script parent.
        if (null != tag.getClientScriptParent() || tag.parser.translationContext.getJSTranslationContext().isWithinCFC() ){
            isInClientmode = true;
        }
        Node parent = (Node)tag.jjtGetParent();
        Node enclosingFunction = (Node)tag.getFunctionDef();		
        Node node = tag;
        ExprNode typeExpr = tag.getAttrNode("TYPE");
        if ((typeExpr == null) && (!(enclosingFunction instanceof ASTfunctionDefinition)) && (!isInClientmode)){		
            ExprNode nameExpr = tag.getRequiredAttrNode("NAME");
            CanonicalStringifiedVariable cName = new CanonicalStringifiedVariable(nameExpr);
            if (cName.getSuccessStatus()) {
                String[] canonicalNameArray = cName.getCanonicalNames();
                if (canonicalNameArray.length == 1){
                    String constantVarName = canonicalNameArray[0];
                    // Declaring the name makes it a page variable, so the argument can be a typed
                    // field reference.
                    tc.declarePageVariable( constantVarName );
                    node = ASTtoolkit.statementLevelExpr
                        (ASTtoolkit.builtin(parent, "checkSimpleParameter", 
                                            new Node[] { pageVariableReference(parent, constantVarName), tag.getAttrNode("DEFAULT")}));
                } else if (canonicalNameArray.length == 2) {
                    String stem = canonicalNameArray[0];
                    String key  = canonicalNameArray[1];
                    tc.declarePageVariable( stem );
                    node = ASTtoolkit.statementLevelExpr
                        (ASTtoolkit.builtin(parent, "checkSimpleParameter", 
                                            new Node[] { pageVariableReference(parent, stem),
                                                         ASTtoolkit.literal(parent, key),
                                                         ASTtoolkit.literal(parent, cName.getBaseString()),
                                                         tag.getAttrNode("DEFAULT")}));
			
                }
            }
            else {
                node = ASTtoolkit.statementLevelExpr
                    (ASTtoolkit.builtin(parent, "_checkParam", 
                                        new Node[] { nameExpr, tag.getAttrNode("DEFAULT"), ASTtoolkit.pageInstanceExpr(parent, tag)}));
            }
        }	
        return node;
    }
	
    /**
     * A CFLOCK with neither NAME nor SCOPE gets a GENERATEDLOCK attribute holding a static RWLock
     * object built by ASTtoolkit.staticObject; the tag node itself is returned.
     */
    private Node transformCFLOCK(TagNode tag) {
        Node result = tag;
        if (tag.getAttrNode("NAME") == null && tag.getAttrNode("SCOPE") == null ) 
        {
            tag.putAttrNode("GENERATEDLOCK", ASTtoolkit.staticObject(tag, RWLock.class) );
        }
        return result;
    }

    private ASTruntimeCall transformRuntimeCall(ASTruntimeCall call) {
        
        if( call.getClientScriptParent() != null ) {
            return call;
        }		
        
        ASTruntimeCall result = call;
        Node parent = call.jjtGetParent();
        
        // Only page-level IsDefined or ParameterExists calls with one constant, dot-separated
        // argument are rewritten. A matching call with any other argument is left as is and does
        // not reach the STEM clearing below.
        if (parent.getFunctionDef() == null 
            && (call.getFunctionName().equalsIgnoreCase("IsDefined")
                || call.getFunctionName().equalsIgnoreCase("ParameterExists"))) {
            
            Node[] callParams = call.getParameters().children;

            if (callParams != null 
                && callParams.length == 1) {
                String[] nameArray;
                CanonicalStringifiedVariable cName =  new CanonicalStringifiedVariable((ExprNode)callParams[0]);
                if(cName.getSuccessStatus()){
                    nameArray = cName.getCanonicalNames();

                    switch (nameArray.length) {
                    case 1:
                        // Here parent is outside any function, so baseVariableReference yields a
                        // page-variable reference.
                        result = ASTtoolkit.builtin(parent, "isDefinedCanonicalVariable", 
                                                    new Node[] {cName.baseVariableReference(parent)});
                        break;
                    case 2:
                        result = ASTtoolkit.builtin(parent, "isDefinedCanonicalVariableAndKey", 
                                                    new Node[] {cName.baseVariableReference(parent),
                                                                ASTtoolkit.literal(parent, nameArray[1]),
                                                                ASTtoolkit.literal(parent, cName.getBaseString())
                                                    });
                        break;
                    default:
                        // Three or more parts fall back to the whole upper-cased string:
                        // IsDefined("url.x.y") becomes isDefinedCanonicalName("URL.X.Y").
                        result = ASTtoolkit.builtin(parent, "isDefinedCanonicalName", 
                                                    new Node[] { ASTtoolkit.literal(parent, cName.getBaseString()) });
                        break;
                    }
                }
            }
        }		
        else if (call.isBuiltin()) {
            
            // Built-in calls that were not rewritten lose their STEM attribute.
            call.setNamedAttribute("STEM", null);
            
        }
		
        return result;
    }

	
    private Node transformLiteral(ASTliteral literal) {
        Node result = (Node)literal;
        // Only Node entries of tokens are walked, each with a full postorder pass of this
        // analyzer, and replaced by the result; other entries are left alone.
        for (int i=0; i < literal.tokens.size(); i++) {
            Object o = literal.tokens.get(i);
            if (o instanceof Node) {
                Node temp = Treewalker.postorder((Node)o, this);
                literal.tokens.setElementAt(temp, i);
            }
        }

        return result;
    }
	
	
    /**
     * Evaluates a constant string expression, upper-cases it and splits it into simple identifiers
     * on dots: "Form.userId" gives FORM.USERID and the names FORM, USERID. Callers must check
     * getSuccessStatus before reading the names.
     */
    private class CanonicalStringifiedVariable {
        private boolean successful;
        private String baseString;
        private String[] canonicalNames;
		
        CanonicalStringifiedVariable(ExprNode n) {
            try {
                StringTokenizer tokenizer;
                // EvaluateEngine._String throws for an expression that is not a constant string,
                // which ends in the outer catch with successful false.
                baseString = (EvaluateEngine._String(n)).toUpperCase();
		
                // A string that is already one simple identifier becomes a single name without
                // splitting.
                if (CFMLParserBase.isValidSimpleIdentifier(baseString)) {
                    successful = true;
                    canonicalNames= new String[1];
                    canonicalNames[0] = baseString;
                } else {			    
                    // StringTokenizer skips empty segments, so "a..b" yields two names, A and B.
                    tokenizer = new StringTokenizer (baseString, ".");
                    canonicalNames = new String[tokenizer.countTokens()];
                    successful = true;
                    // The loop stops at the first invalid segment; later entries stay null, so the
                    // array is only meaningful when successful is true.
                    for (int i=0; successful && i < canonicalNames.length; i++) {			
                        try {
                            String nextKey = tokenizer.nextToken();
                            if (CFMLParserBase.isValidSimpleIdentifier(nextKey)) {    
                                canonicalNames[i] = nextKey;
                            } else {
                                successful = false;
                            }
                        } catch(Exception tokenizerProblem) {
                            successful = false;
                        }
                    }
                }

            } catch (Exception notConstantStringExpr) {
                successful = false;
            }
        }

        String getBaseString() { return baseString; }
        boolean getSuccessStatus() { return successful; }
        String[] getCanonicalNames() { return canonicalNames;}
		
        /**
         * At page level this declares the first name as a page variable and returns a field
         * reference; inside a function it returns only the name as a string literal.
         */
        ExprNode baseVariableReference (Node parent) {
            String varName = canonicalNames[0];
            if ( parent.getFunctionDef() == null) {
                return pageVariableReference(parent, varName);
            } else {
                return ASTtoolkit.literal(parent, varName);
            }
        }
    }

    /**
     * Declares varName in tc before building the reference, so the field exists for the returned
     * InstanceFieldReference typed as Variable.
     */
    private ExprNode pageVariableReference(Node parent, String varName) {
        tc.declarePageVariable( varName );
        InstanceFieldReference ref = new InstanceFieldReference(parent, varName);
        ref.setType(Variable.class);
        return ref;
    }

        /**
         * Builds an assignment of the literal node to a new implicit variable, marks it inserted,
         * runs it through pretransformInitializer and swaps the literal at its use site for that
         * variable, chosen by n's id. It does not insert the statement; the caller passes it to an
         * adjust* method. Returns null inside client script, which the adjust* methods ignore.
         */
        private ASTcfscriptStatement createInitializerStatement(Node n, Node node, int childSequence, TagNode cftag, String attrName)
        {
            if( n.getClientScriptParent() != null ) {
                return null;
            }
	    String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
	    Token varNameTok = Token.newToken(0);
	    varNameTok.image = varName;
	    ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
	    statement.insertedNode = true;
	    statement.implicitArrayStructVarName = varName;
	    statement.parser = n.parser;
	    statement.setStatementType(3);
	    // The start token comes from the literal, so errors in the generated assignment point at
	    // the literal.
	    statement.setStartToken(node.getStartToken());
	    ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference (varNameTok);
	    implictVar.setImplicitVariable(true);

	    statement.setNamedAttribute("LVAL", implictVar);
	    statement.setNamedAttribute("RVAL", node);
	    statement = (ASTcfscriptStatement)ImplicitInitializerTransformer.pretransformInitializer(statement);
		
	    if (n.id == 21) { // <cfset struct={} >
                ((ASTtagAttribute)n).setRuntimeValue(implictVar);
            }
            else if (n.id == 5) {
                n.setNamedAttribute("RVAL", implictVar );
            }
            else if (n.id == 29) {
                // childSequence is the literal's index in the call's parameter list.
                n.children[childSequence] = implictVar;
            }
            else if (n.id == 24) {
		((ASTtagAttribute)((ASTcfargument)n).attrList.children[childSequence]).setRuntimeValue(implictVar);
                if (attrName != null ) {
                    ((ASTcfargument)n).putAttrNode(attrName, implictVar );    
                }
                
            }
            else if (n.id == 3) {
		ASTcfscriptStatement cfscriptstmtNode = (ASTcfscriptStatement)n;
		if(cfscriptstmtNode.stmtType == 10)
		{
                    cfscriptstmtNode.setNamedAttribute("COLLECTION", implictVar);
		}
            }
            // Only the tag-level caller passes a tag; its attribute map entry for attrName then
            // refers to the implicit variable.
            if (cftag != null ) {
                cftag.putAttrNode(attrName, implictVar );
            }

            return statement;
	}
	
        
        /**
         * Colon-operator variant: the same assignment is built, and the operand at childSequence
         * (0 left, 1 right) is replaced. Unlike createInitializerStatement, the implicit
         * variable's parser is set from the literal.
         */
        private ASTcfscriptStatement createInitializerStatementforColon(Node n, Node node, int childSequence)
        {
            if( n.getClientScriptParent() != null ) {
                return null;
            }
	    String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
	    Token varNameTok = Token.newToken(0);
	    varNameTok.image = varName;
	    ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
	    statement.insertedNode = true;
	    statement.implicitArrayStructVarName = varName;
	    statement.parser = n.parser;
	    statement.setStatementType(3);
	    statement.setStartToken(node.getStartToken());
	    ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference (varNameTok);
	    implictVar.setImplicitVariable(true);
            implictVar.parser = node.parser;
	    statement.setNamedAttribute("LVAL", implictVar);
	    statement.setNamedAttribute("RVAL", node );
	    statement = (ASTcfscriptStatement)ImplicitInitializerTransformer.pretransformInitializer(statement);
            n.children[childSequence] = implictVar;
	    return statement;
	}
        
        /**
         * If the RVAL of the assignment n is a synthetic initializer, a new assignment of it to an
         * implicit variable is inserted before n and n is made to use that variable;
         * otherwise n itself is pretransformed.
         * @param n
         * @param parent
         * @param childSequence
         * @return statement
         */
        private Node createInitializerStatementforAssignment(ASTcfscriptStatement n, Node parent, int childSequence) {            
            // Callers have already checked isInitNodeReqd, so RVAL is an ArrayStructInitializer
            // here.
            ArrayStructInitializer rNode = (ArrayStructInitializer)n.getNamedAttribute("RVAL");
            if  (rNode.isSynthetic()) {
                // Clearing the flag means a later visit of n takes the else branch instead of
                // hoisting the same literal again.
                rNode.setSynthetic(false);
                String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
                Token varNameTok = Token.newToken(0);
                varNameTok.image = varName;
                ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
                statement.insertedNode = true;
                statement.implicitArrayStructVarName = varName;
                statement.parser = n.parser;
                statement.setStatementType(3);
                statement.setStartToken(n.getStartToken());
                ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference (varNameTok);
                implictVar.setImplicitVariable(true);
                implictVar.parser = n.parser;
                statement.setNamedAttribute("LVAL", implictVar);
                statement.setNamedAttribute("RVAL", rNode);
                n.setNamedAttribute("RVAL", implictVar );
                // Inserted into the parent at n's own sibling position, so the new assignment
                // comes ahead of n.
                parent.jjtInsertChild(statement, childSequence);
                statement = (ASTcfscriptStatement) ImplicitInitializerTransformer.pretransformInitializer(statement);
                return statement;
            }else {
                ImplicitInitializerTransformer.pretransformInitializer(n);
            }
            return n;

        }
        
        /**
         * Function used to add the ASTcfcriptStatement node that handles object intialization. 
         * It looks for the parent that handles the variables and inserts the statement
         * before this parent so that it shows that the initialization code happens in 
         * the scope whose variable declaration is present.
         * @param n
         * @param statement
         */
        
        private void adjustInitializerStmtNode(Node n, ASTcfscriptStatement statement){
            // Null means the literal lay in client script and was left where it was.
            if (statement == null)
                return;
            Node start = n;
            int sequence = 0;
            Node temp = start;
            // Climbs from n until the root or a node with id 1, 11, 4, 22 or 43334. sequence is
            // the index of the child the climb came up through, so an insertion lands just before
            // that branch. Script statements of types 1, 2, 5, 6, 7 or 10 take the statement
            // unless checkConditionForInsertion refuses; nodes with ids 14, 19, 13, 18 and 12
            // always take it.
            while ((start.jjtGetParent() != null) && 
								   (start.id != 1) && 
								   (start.id != 11)  && 
	                           (start.id != 4) && 
	                           (start.id != 22) && 
	                           (start.id != 43334)) {				
                if (start.id == 3){
					ASTcfscriptStatement cfScript = (ASTcfscriptStatement)start;				
					if ((cfScript.getStatementType() == 1 || cfScript.getStatementType() == 2 ||
							  cfScript.getStatementType() == 5 || cfScript.getStatementType() == 7 ||
							  cfScript.getStatementType() == 6 || cfScript.getStatementType() == 10) 
	                    && checkConditionForInsertion(cfScript, temp)){
						start.jjtInsertChild(statement, sequence);
	                    break;
					}
				} 	                    
	            else if (start.id == 14 ||  
	            		        start.id == 19 ||
	            		        start.id == 13 ||
	            		        start.id == 18 ||
	            		        start.id == 12 )
	            {
	              start.jjtInsertChild(statement, sequence);
	              break; // breaking the loop
	            }
				sequence = start.siblingSequence;
				temp = start;
				start = start.jjtGetParent();										
				
            }				
            // After a break, start has none of these ids, so nothing is inserted twice. Stopping
            // on 1, 11, 4, 22 or the root with id 26 inserts there; stopping on 43334 inserts
            // nothing, though the parent is still set.
            if (start.id == 1 || start.id == 11 || start.id == 4 || start.id == 26 || start.id == 22 && start.id != 43334) {					
                start.jjtInsertChild(statement, sequence);
            }
            statement.jjtSetParent(start);
            statement.insertedNode = true; 
            // Each container counts the statements inserted into it.
            start.insertedNodeCount ++ ;
            // The statement was added after the walk passed this point, so the analyzer is run
            // over it here.
            Treewalker.postorder((Node)statement, this);			
        }
        private boolean checkConditionForInsertion(ASTcfscriptStatement cfScript, Node temp){
            // Never insert inside the statement's own predicate, test or collection expression.
            if( cfScript.getStatementType() == 2 && cfScript.getExpression("PREDICATE") == temp){
                return false;
            }
            if( (cfScript.getStatementType() == 5 || cfScript.getStatementType() == 7 || cfScript.getStatementType() == 6 ) && cfScript.getExpression("TEST") == temp){
                return false;
            }
            // For type 10 it also refuses when the climb started at the statement itself, as for a
            // hoisted COLLECTION, so the statement never receives its own assignment.
            if (cfScript.getStatementType() == 10 && 
                    (cfScript.getNamedAttribute("COLLECTION") == temp || cfScript == temp)){
                return false;
            }
            return true;
            
        }
        
        /**
         * Tag-attribute variant. sequence1 is the index of the child the climb came through;
         * sequence is the index of the current node in its own parent. When the climb stops at a
         * tag (id 1 or 11), the assignment goes into the tag's parent at the tag's own index,
         * ahead of the whole tag. At ids 4, 26 or 22 it goes into that node at sequence1.
         */
        private void adjustInitializerStmtNodeTagAttr(Node n, ASTcfscriptStatement statement){
        	
            if (statement == null)
                return;
            Node start = n;
            int sequence = 0;
            int sequence1 = 0;
            Node temp = start;
            
            while ((start.jjtGetParent() != null) && 
            		(start.id != 1) && 
            		(start.id != 11)  && 
            		(start.id != 4) && 
            		(start.id != 22)) {            			
            	if (start.id == 3){
            		ASTcfscriptStatement cfScript = (ASTcfscriptStatement)start;				
            		if ((cfScript.getStatementType() == 1 || cfScript.getStatementType() == 2 ||
            				cfScript.getStatementType() == 5 || cfScript.getStatementType() == 7 ||
            				cfScript.getStatementType() == 6 || cfScript.getStatementType() == 10) 				                       
            				 && checkConditionForInsertion(cfScript, temp)){
            			start.jjtInsertChild(statement, sequence1);
            			// Only a type 1 container counts the insertion in this variant.
            			if (cfScript.getStatementType() == 1) {
            			  start.insertedNodeCount ++ ;  
            			}
            			break;
            		}
            	} 	                    
             sequence1 = start.siblingSequence;
             temp = start;
             start = start.jjtGetParent();			
             sequence = start.siblingSequence;									
            	
            }	
            if (start.id == 1 || start.id == 11) { 
            	if (start.jjtGetParent() != null) {
                	start.jjtGetParent().jjtInsertChild(statement, sequence);
                	statement.jjtSetParent(start.jjtGetParent()); 
                	
            	}
                            	
            }
            else if (start.id == 4 || start.id == 26 || start.id == 22) 
            {	            
            	start.jjtInsertChild(statement, sequence1); 
            	statement.jjtSetParent(start);
            	
                            	
            }
            
            statement.insertedNode = true; 
            Treewalker.postorder((Node)statement, this);			
        }
        
/**
 * Function-parameter variant. The climb also stops at ids 43334 and 101, and here sequence is the
 * index of the child came through while sequence1 is the current node's index in its parent. At a
 * tag (id 1) the assignment goes inside the tag only if the child it came through has id 8;
 * otherwise it goes before the tag in the tag's parent.
 */
private void adjustInitializerStmtNodeFuncParams(Node n, ASTcfscriptStatement statement){
        	
            if (statement == null)
                return;
            Node start = n;
            int sequence = 0;
            int sequence1 = 0;
            Node temp = start;
            
            while ((start.jjtGetParent() != null) && 
            		(start.id != 1) && 
            		(start.id != 11)  && 
            		(start.id != 4) && 
            		(start.id != 22) && 
	                           (start.id != 43334) &&
            		(start.id != 101)) {
            	if (start.id == 3){
            		ASTcfscriptStatement cfScript = (ASTcfscriptStatement)start;				
            		if ((cfScript.getStatementType() == 1 || cfScript.getStatementType() == 2 ||
            				cfScript.getStatementType() == 5 || cfScript.getStatementType() == 7 ||
            				cfScript.getStatementType() == 6 || cfScript.getStatementType() == 10) 				                       
            				 && checkConditionForInsertion(cfScript, temp)){
            			start.jjtInsertChild(statement, sequence);
                        break;
            		}
            	} 	                    
             sequence = start.siblingSequence;
             temp = start;
             start = start.jjtGetParent();			
             sequence1 = start.siblingSequence;									
            	
            }	
            if (start.id == 1 ) { 
            	// children is checked first because jjtGetChild indexes the child array directly.
            	if (start.children != null && (start.jjtGetChild(sequence).id == 8)) {
                        start.jjtInsertChild(statement, sequence);
                        statement.jjtSetParent(start);
                        start.insertedNodeCount ++ ;
                }else if (start.jjtGetParent() != null) {
                	Node node = start.jjtGetParent();
                	node.jjtInsertChild(statement, sequence1);                            
                	statement.jjtSetParent(node);
                        node.insertedNodeCount ++ ;
                }
                            	
            }
            else if (start.id == 4 || start.id == 26 || start.id == 22 || start.id == 101 ||
                    (start.id == 11 && start.id != 43334)) 
            {	            
            	start.jjtInsertChild(statement, sequence); 
                            	
            }
            // The id 1 branch already set the parent and count itself; every other stop, including
            // a break at a script statement, is handled here.
            if (start.id != 1 ) { 
               statement.jjtSetParent(start);
               start.insertedNodeCount ++ ;    
            }
            statement.insertedNode = true; 
            Treewalker.postorder((Node)statement, this);			
        }
        
        /**
         * True when any child is already a TagBodyNode, which tells cftag the tag's body was
         * wrapped on an earlier pass.
         */
        private boolean tagBodyprocessed(TagNode cftag){
            Node[] children = cftag.children;
            if(children != null)
            {
                for(int i = 0; i < children.length; i++)
                {	
                    if(children[i] instanceof TagBodyNode)
                    {   
                        return true;
                    }
                }
            }
            return false;
        }
}
