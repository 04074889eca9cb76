package coldfusion.runtime;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of a CFML component: its page (the component's code with its variables scope) and
 * its public members, seen as a struct of names to values and methods.
 */
public class TemplateProxy extends java.util.AbstractMap implements NamedInvokable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The component's page instance. */
    public CFPage page;

    private final String name;
    private final File file;
    /** The this scope: public members. */
    private final Struct thisScope = new Struct();
    private final LocalScope variables = new LocalScope();
    /** The base component's methods (super), or null. */
    private Struct superScope;
    /** The component's metadata: its attributes, name, path, functions, properties, extends. */
    private final AttributeCollection metadata;
    private List importList;

    public TemplateProxy(String name, File file, AttributeCollection metadata) {
        this.name = name;
        this.file = file;
        this.metadata = metadata;
        // The variables scope holds the instance itself under "this", so component code reaching
        // this gets the same object. Saved.copy leaves this entry out.
        variables.put("this", this);
    }

    /**
     * The Map views show only the this scope (public members). The variables scope is never seen
     * through them.
     */
    public Object get(Object key) {
        return thisScope.get(key);
    }

    public Object put(Object key, Object value) {
        return thisScope.put(key, value);
    }

    public Object remove(Object key) {
        return thisScope.remove(key);
    }

    public boolean containsKey(Object key) {
        return thisScope.containsKey(key);
    }

    public Set keySet() {
        return thisScope.keySet();
    }

    public Set entrySet() {
        return thisScope.entrySet();
    }

    public String getCfcFullyQualifiedName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    /** The component's metadata (GetMetadata), inherited members included. */
    public Map getMetadata() {
        return metadata;
    }

    /** The metadata of this instance as it runs. */
    public AttributeCollection getRuntimeMetadata() {
        return metadata;
    }

    public LocalScope getVariableScope() {
        return variables;
    }

    public Struct getSuperScope() {
        return superScope;
    }

    /** Makes the methods defined so far (those of the base components) the super scope. */
    public void setSuperScope() {
        superScope = new Struct();
        for (Iterator i = variables.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = variables.get(key);
            if (value instanceof UDFMethod) {
                superScope.put(key, value);
            }
        }
    }

    /** Sets each cfproperty's default in the variables scope (a property without one gets ""). */
    public void initProperties() {
        // This walks the component, then each base through "extends". A name already in the
        // variables scope is skipped, so the component's own default wins over a base's. It runs
        // before the body, so the body's assignments override these defaults.
        for (AttributeCollection m = metadata; m != null; m = (AttributeCollection) m.get("extends")) {
            Object[] properties = (Object[]) m.get("properties");
            for (int i = 0; properties != null && i < properties.length; i++) {
                Map p = (Map) properties[i];
                Object pname = p.get("name");
                if (pname != null && !variables.containsKey(pname.toString())) {
                    Object dflt = p.get("default");
                    variables.put(pname.toString(), dflt == null ? "" : dflt);
                }
            }
        }
    }

    public Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable {
        // A null argument array is passed on as an empty one.
        return method(methodName).invoke(this, methodName, callingPage(pageContext), args == null ? new Object[0] : args);
    }

    public Object invoke(String methodName, Map args, NeoPageContext pageContext) throws Throwable {
        return method(methodName).invoke(this, methodName, callingPage(pageContext), args);
    }

    private CFPage callingPage(NeoPageContext pageContext) {
        // The calling page is the context's current page when that is a CFPage. Otherwise,
        // including a null context, it is the component's own page.
        Object p = pageContext == null ? null : pageContext.getPage();
        return p instanceof CFPage ? (CFPage) p : page;
    }

    private UDFMethod method(String methodName) {
        UDFMethod m = resolveMethod(methodName);
        if (m == null) {
            throw new CustomException("Application", "The method " + methodName + " was not found in component "
                    + name + ".", null, null, null);
        }
        return m;
    }

    /** Sets the properties named in args (a struct of names to values) through the variables scope. */
    public void invokeAutoConstructor(Object args, NeoPageContext pageContext) throws Throwable {
        // A non-Map argument is ignored. Existing variables of the same names are overwritten.
        if (args instanceof Map) {
            variables.putAll((Map) args);
        }
    }

    /** True for the component's own name, a base component's, or "component". */
    public boolean isInstanceOf(String typeName) {
        if (typeName.equalsIgnoreCase("component") || typeName.equalsIgnoreCase("WEB-INF.cftags.component")) {
            return true;
        }
        for (Map m = metadata; m != null; m = (Map) m.get("extends")) {
            // the component's name and the interfaces it names in implements
            String[] names = (m.get("name") + "," + (m.get("implements") == null ? "" : m.get("implements"))).split(",");
            for (int i = 0; i < names.length; i++) {
                String n = names[i].trim();
                // Names match ignoring case, either exactly or when one is a dotted suffix of the
                // other. For example, "a.b.Foo" matches "Foo" and "b.Foo", and "Foo" matches
                // "x.Foo". Empty entries from the split are skipped.
                if (n.length() > 0 && (n.equalsIgnoreCase(typeName) || n.toLowerCase().endsWith("." + typeName.toLowerCase())
                        || typeName.toLowerCase().endsWith("." + n.toLowerCase()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The method of that name: a public one, else one of the variables scope. */
    public UDFMethod resolveMethod(String methodName) {
        // The this scope is checked first, so a public method wins over a variables-scope one of
        // the same name. A value that is not a UDFMethod is passed over.
        Object m = thisScope.get(methodName);
        if (!(m instanceof UDFMethod)) {
            m = variables.get(methodName);
        }
        return m instanceof UDFMethod ? (UDFMethod) m : null;
    }

    public void setImportList(List importList) {
        this.importList = importList;
    }

    /**
     * Identity equality replaces AbstractMap's content comparison, so two instances holding the
     * same data are not equal. hashCode agrees with it.
     */
    public boolean equals(Object o) {
        return o == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        return name;
    }

    /** Serialized (ObjectSave) as its name, file and data; read back (ObjectLoad) as a new instance with that data. */
    protected Object writeReplace() {
        return new Saved(this);
    }

    private static final class Saved implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final File file;
        private final Struct thisData = new Struct();
        private final Struct variablesData = new Struct();

        Saved(TemplateProxy c) {
            name = c.name;
            file = c.file;
            // Methods and the self reference are left out. readResolve gets them back by running
            // the component's code again.
            copy(c.thisScope, thisData, c);
            copy(c.variables, variablesData, c);
        }

        /** The values of from but the methods and the component itself. */
        private static void copy(Map from, Map to, TemplateProxy c) {
            for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (!(e.getValue() instanceof UDFMethod) && e.getValue() != c) {
                    to.put(e.getKey(), e.getValue());
                }
            }
        }

        private Object readResolve() {
            // This needs a current FusionContext. The instance is rebuilt by running the
            // component's code, then the saved data is laid over it, replacing defaults and values
            // the body set.
            TemplateProxy c = TemplateProxyFactory.instance(name, file, coldfusion.filter.FusionContext.getCurrent().pageContext);
            c.thisScope.putAll(thisData);
            c.variables.putAll(variablesData);
            return c;
        }
    }
}
