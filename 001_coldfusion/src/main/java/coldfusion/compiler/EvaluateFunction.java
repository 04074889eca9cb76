package coldfusion.compiler;

import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * An analysed expression or statement, run against a page.
 */
public class EvaluateFunction {

    private final Node tree;
    private final boolean precise;

    /** The tree of a template (an ASTstart), a statement or an expression (an ExprNode). */
    public EvaluateFunction(Node tree, boolean precise) {
        this.tree = tree;
        this.precise = precise;
    }

    public Node getTree() {
        return tree;
    }

    /** Runs this against page; args are the values of the function's arguments, or null. */
    public Object evaluate(CFPage page, Object[] args) {
        TreeEvaluator evaluator = new TreeEvaluator(page, precise);
        // An expression yields its value directly; statements yield a value only through a return.
        if (tree instanceof ExprNode) {
            return evaluator.eval(tree);
        }
        return run(evaluator);
    }

    /** Runs the statements of this with evaluator; a return statement's value is the result. */
    Object run(TreeEvaluator evaluator) {
        // A return statement ends the run with a signal that carries its value; without one the
        // result is null.
        try {
            evaluator.run(tree);
            return null;
        } catch (TreeEvaluator.ReturnSignal r) {
            return r.value;
        }
    }

    /** Stores value in the variable that this expression names (SetVariable). */
    void assign(CFPage page, Object value) {
        new TreeEvaluator(page, precise).assign(tree, value);
    }

    /**
     * The metadata of the component this template is: its attributes, name, path, type,
     * functions, properties and (a struct) the metadata of the component it extends.
     */
    public AttributeCollection componentMetadata(String name, String path) throws IOException, ParseException {
        ASTstart root = (ASTstart) tree;
        AttributeCollection m = new AttributeCollection();
        m.putAll(TreeFunction.attributes(root.attrList));
        m.put("name", name);
        m.put("fullname", name);
        m.put("path", path);
        m.put("type", root.parser != null && root.parser.isInterface() ? "interface" : "component");
        Array functions = new Array();
        // With no factored nodes the functions array stays empty.
        for (Iterator i = root.factoredNodes == null ? null : root.factoredNodes.values().iterator(); i != null && i.hasNext();) {
            functions.add(new TreeFunction((ASTfunctionDefinition) i.next(), precise).getMetadata());
        }
        m.put("functions", functions);
        Array properties = new Array();
        for (int i = 0; i < root.jjtGetNumChildren(); i++) {
            Node c = root.jjtGetChild(i);
            if (c instanceof TagNode && "cfproperty".equalsIgnoreCase(((TagNode) c).getTagName())) {
                AttributeCollection p = new AttributeCollection();
                p.putAll(TreeFunction.attributes(((TagNode) c).attrList));
                properties.add(p);
            }
        }
        // Properties are stored as a plain array, while functions stay an Array.
        m.put("properties", properties.toArray());
        Object ext = m.get("extends");
        if (ext != null && ext.toString().length() > 0) {
            // A dotted extends name is a path from this file's directory, so "a.b.Base" is
            // a/b/Base.cfc there.
            String rel = ext.toString().replace('.', '/') + ".cfc";
            File f = new File(new File(path).getParentFile(), rel);
            coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
            // Failing that, the name is looked up from the web root, if a servlet context is at
            // hand.
            if (!f.isFile() && fc != null && fc.pageContext != null && fc.pageContext.getServletContext() != null
                    && fc.pageContext.getServletContext().getRealPath("/" + rel) != null) {
                f = new File(fc.pageContext.getServletContext().getRealPath("/" + rel));
            }
            // Neither place has the file, so the parent component is not found.
            if (!f.isFile()) {
                throw new TemplateProxyFactory.ComponentNotFoundException(ext.toString());
            }
            String baseName = ext.toString();
            // A parent in the same directory takes this component's dotted prefix: name
            // "x.y.Child" with extends "Base" gives "x.y.Base".
            if (name.indexOf('.') > 0 && f.getParentFile().equals(new File(path).getParentFile())) {
                baseName = name.substring(0, name.lastIndexOf('.') + 1) + baseName;
            }
            // The parent's metadata is built the same way, so "extends" nests up to the topmost
            // component.
            m.put("extends", TemplateCache.get(f).componentMetadata(baseName, f.getCanonicalPath()));
        }
        return m;
    }
}
