package coldfusion.runtime;

import coldfusion.util.RuntimeWrapper;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Set;

/**
 * A read-only struct view of a Java bean: its readable properties by name.
 */
public class StructBean extends AbstractMap {
    private final Object bean;

    public StructBean(Object bean) {
        this.bean = bean;
    }

    public Set entrySet() {
        return properties().entrySet();
    }

    /** Property names are looked up as struct keys, ignoring case. */
    public Object get(Object key) {
        // Rebuilt on every call, so each lookup reads every getter of the bean.
        return properties().get(key);
    }

    public boolean containsKey(Object key) {
        return properties().containsKey(key);
    }

    /** The bean's readable properties (getClass left out), read now. */
    private Struct properties() {
        Struct result = new Struct();
        try {
            // Stopping at Object leaves getClass out.
            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass(), Object.class)
                    .getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                Method read = descriptors[i].getReadMethod();
                // Only getters that take no arguments are read.
                if (read == null || read.getParameterTypes().length != 0)
                    continue;
                // Lets getters of non-public bean classes be invoked.
                read.setAccessible(true);
                result.put(descriptors[i].getName(), read.invoke(bean));
            }
        } catch (IntrospectionException e) {
            // Checked reflection errors leave wrapped as unchecked.
            throw new RuntimeWrapper(e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeWrapper(e);
        }
        return result;
    }
}
