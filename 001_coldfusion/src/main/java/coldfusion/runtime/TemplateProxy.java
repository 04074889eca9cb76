package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of a CFML component: its page (the component's code with its variables scope) and
 * its public members, seen as a struct of names to values and methods.
 */
public class TemplateProxy extends AbstractMap {

    /** The component's page instance. */
    public CFPage page;

    public Object get(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set keySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set entrySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCfcFullyQualifiedName() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The component's metadata (GetMetadata), inherited members included. */
    public Map getMetadata() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The metadata of this instance as it runs. */
    public AttributeCollection getRuntimeMetadata() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getVariableScope() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initProperties() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object invoke(String methodName, Map args, NeoPageContext pageContext) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    public void invokeAutoConstructor(Object args, NeoPageContext pageContext) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isInstanceOf(String typeName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public UDFMethod resolveMethod(String methodName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setImportList(List importList) {
        throw new UnsupportedOperationException("not written yet");
    }
}
