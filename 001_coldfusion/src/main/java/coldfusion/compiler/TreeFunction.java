package coldfusion.compiler;

import coldfusion.runtime.Array;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Closure;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * The code of a function (cffunction, function statement or closure), run by the evaluator with
 * its own local and arguments scopes.
 */
final class TreeFunction implements UDFMethod.Body {

    private final ASTfunctionDefinition def;
    private final boolean precise;
    private Struct metadata;
    /** The super scope of the component that defines the function (its base's methods), or null. */
    Map superScope;

    TreeFunction(ASTfunctionDefinition def, boolean precise) {
        this.def = def;
        this.precise = precise;
    }

    public Object call(UDFMethod f, TemplateProxy owner, CFPage caller, Object args) throws Throwable {
        NeoPageContext pc = caller.pageContext;
        CFPage page = caller;
        Object previousPage = pc.getPage();
        if (owner != null && owner.page != null) {
            // the component's page, copied: calls of one instance on several threads at once each keep their context
            page = (CFPage) owner.page.copy(pc);
            pc.setPage(page);
        }
        ASTparameterDefinition pd = def.getParameterDefinition();
        // Parameter names in declared order, so positional arguments map to them.
        Object[] keys = pd == null ? new Object[0] : pd.getParameterNames().toArray();
        ArgumentCollection arguments = args instanceof Map ? new ArgumentCollection(keys, (Map) args)
                : new ArgumentCollection(keys, args == null ? new Object[0] : (Object[]) args);
        // A closure reads this, super and its variables from where it was defined.
        NeoPageContext.Frame outer = f instanceof Closure ? ((Closure) f).definedIn : null;
        Map thisScope = owner != null ? owner : outer != null ? outer.thisScope : null;
        // The stored super scope, if set, wins over the owner's own.
        Map superScope = owner != null ? (this.superScope != null ? this.superScope : owner.getSuperScope()) : outer != null ? outer.superScope : null;
        NeoPageContext.Frame previousFrame = pc.setFrame(
                new NeoPageContext.Frame(new LocalScope(), arguments, thisScope, superScope, outer));
        LocalScope variables = owner != null ? owner.getVariableScope()
                : f instanceof Closure ? ((Closure) f).variables : null;
        LocalScope previousVariables = variables != null ? pc.setVariableScope(variables) : null;
        // With output "false" or "no", output goes to a pushed body that is popped in finally.
        boolean silent = "false".equalsIgnoreCase(constant(def.getAttrNode("output")))
                || "no".equalsIgnoreCase(constant(def.getAttrNode("output")));
        if (silent) {
            pc.pushBody();
        }
        try {
            TreeEvaluator evaluator = new TreeEvaluator(page, precise);
            for (int i = 0; pd != null && i < pd.jjtGetNumChildren(); i++) {
                ASTcfargument a = (ASTcfargument) pd.jjtGetChild(i);
                Object value = arguments.get(a.paramName);
                // A missing argument counts as null. Defaults run in order with the new frame set,
                // so a default can use arguments declared before it.
                if (value == null) {
                    Node dflt = a.getAttrNode("DEFAULT");
                    if (dflt != null) {
                        arguments.put(a.paramName, evaluator.eval(dflt));
                    } else if (Cast._boolean(nz(constant(a.getAttrNode("REQUIRED")), "false"))) {
                        throw new UDFMethod.MissingArgumentException(f.getName() == null ? "anonymous" : f.getName(), a.paramName);
                    }
                } else {
                    // Only passed values are type-checked; defaults are not.
                    String type = constant(a.getAttrNode("TYPE"));
                    if (type != null && !isOfType(value, type)) {
                        throw new CustomException("Expression", "The " + a.paramName.toUpperCase() + " argument passed to the "
                                + f.getName() + " function is not of type " + type + ".", null, null, null);
                    }
                }
            }
            try {
                for (int i = 0; i < def.jjtGetNumChildren(); i++) {
                    evaluator.run(def.jjtGetChild(i));
                }
            } catch (TreeEvaluator.ReturnSignal r) {
                String type = constant(def.getAttrNode("returntype"));
                // A null return and returntype "void" skip the check.
                if (r.value != null && type != null && !"void".equalsIgnoreCase(type) && !isOfType(r.value, type)) {
                    throw new CustomException("Expression", "The value returned from the " + f.getName()
                            + " function is not of type " + type + ".", null, null, null);
                }
                return r.value;
            }
            // Reached when the body ends without a return signal.
            return null;
        } finally {
            // Undone in reverse of setup: body, variables scope, frame, page.
            if (silent) {
                pc.popBody();
            }
            // Null means the scope was never replaced, so there is nothing to restore.
            if (previousVariables != null) {
                pc.setVariableScope(previousVariables);
            }
            pc.setFrame(previousFrame);
            pc.setPage(previousPage);
        }
    }

    /** A CFML type name, a component's name (an instance of it or of a base), function or query. */
    private static boolean isOfType(Object value, String type) {
        switch (type.toLowerCase()) {
        case "function":
            return value instanceof UDFMethod;
        case "component":
            return value instanceof TemplateProxy;
        case "query":
            return value instanceof coldfusion.sql.QueryTable;
        default:
            // Surrounding spaces match whole words only, so for a component "any", "struct" or
            // "string" goes to the general check, while "str" does not match.
            if (value instanceof TemplateProxy && !" any struct string ".contains(" " + type.toLowerCase() + " ")) {
                return ((TemplateProxy) value).isInstanceOf(type);
            }
            return ExceptionTypes.isOfType(value, type);
        }
    }

    private static String nz(String s, String dflt) {
        return s == null ? dflt : s;
    }

    /** The text of a constant attribute value, or null. */
    static String constant(Node n) {
        // A value with one plain token counts; an interpolated one, holding a Node token, yields
        // null.
        if (n instanceof ASTliteral && ((ASTliteral) n).tokens.size() == 1 && !(((ASTliteral) n).tokens.get(0) instanceof Node)) {
            return Cast._String(((ASTliteral) n).tokens.get(0));
        }
        return null;
    }

    /** The attributes of a function or argument that are constants, by lower-case name. */
    static Struct attributes(ASTexprlist list) {
        Struct s = new Struct();
        for (int i = 0; list != null && i < list.jjtGetNumChildren(); i++) {
            ASTtagAttribute a = (ASTtagAttribute) list.jjtGetChild(i);
            String v = constant(a.getValueNode());
            // Non-constant attributes are left out of the metadata.
            if (v != null) {
                s.put(a.getName().toLowerCase(), v);
            }
        }
        return s;
    }

    /**
     * Built once under the lock; later calls return the same Struct.
     */
    public synchronized Map getMetadata() {
        if (metadata == null) {
            metadata = attributes(def.attrList);
            if (def.functionName != null) {
                metadata.put("name", def.functionName);
            }
            Array params = new Array();
            ASTparameterDefinition pd = def.getParameterDefinition();
            for (int i = 0; pd != null && i < pd.jjtGetNumChildren(); i++) {
                params.add(attributes(((ASTcfargument) pd.jjtGetChild(i)).attrList));
            }
            metadata.put("parameters", params);
        }
        return metadata;
    }
}
