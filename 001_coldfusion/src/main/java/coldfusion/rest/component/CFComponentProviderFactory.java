package coldfusion.rest.component;

import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.server.spi.component.ResourceComponentProvider;
import com.sun.jersey.server.spi.component.ResourceComponentProviderFactory;

/**
 * Jersey's factory of the component providers of REST components (the default one of the REST
 * servlet's resource config): each resource class gets a CFComponentProvider.
 */
public class CFComponentProviderFactory implements ResourceComponentProviderFactory {

    /**
     * Every resource class is per-request, so Jersey asks for a new instance on each request.
     */
    public ComponentScope getScope(Class c) {
        return ComponentScope.PerRequest;
    }

    public ResourceComponentProvider getComponentProvider(Class<?> c) {
        return new CFComponentProvider();
    }

    /**
     * The IoC provider is ignored: REST components are always made by a CFComponentProvider.
     */
    public ResourceComponentProvider getComponentProvider(IoCComponentProvider icp, Class<?> c) {
        return new CFComponentProvider();
    }
}
