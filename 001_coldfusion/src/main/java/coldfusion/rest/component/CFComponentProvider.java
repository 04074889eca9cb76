/*
 * Supplies Jersey with a fresh per-request instance of a CFC root resource. init records the
 * generated resource class, and its FilePath annotation gives the CFC template path. Each instance
 * is built by running a path filter chain for that template with mappings enabled, resolving its
 * template proxy and deriving the component's slash path from the metadata name. If the resource
 * class is a skeleton, a new one is returned wired to the proxy and page context. Otherwise the
 * loaded implementation is returned, or, when it was loaded by a different class loader than the
 * resource class, a ModifiedResourceException is thrown.
 */
package coldfusion.rest.component;

import coldfusion.filter.EndFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.PathFilter;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.FilePath;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.spi.component.ResourceComponentProvider;

import java.io.File;

/**
 * Resource component provider for CFCs used as root resources.
 */

public class CFComponentProvider
        implements ResourceComponentProvider {

    private Class<?> annotatedCFCClass;

    @Override
    public void destroy() {
    }

    @Override
    public Object getInstance(HttpContext hc) {
        return this.getInstance();
    }

    @Override
    public ComponentScope getScope() {
        // Per-request scope means Jersey calls getInstance for every request instead of reusing
        // one object.
        return ComponentScope.PerRequest;
    }

    @Override
    public void init(AbstractResource abstractResource) {
        annotatedCFCClass = abstractResource.getResourceClass();
    }

    /**
     * Requires init to have run and the resource class to carry a FilePath annotation; otherwise
     * the class is unset or filePath is null.
     */
    public Object getInstance() {
        CFComponentSkeleton cfCompSkel;
        CFComponentSkeleton cfcImpl;

        FilePath filePath = (FilePath) annotatedCFCClass.getAnnotation(FilePath.class);
        String path = filePath.value();
        FusionContext fusionContext = FusionContext.getCurrent();

        boolean usedMappingsState = true;
        // setUseMappings returns the previous setting, which the finally block restores so the
        // change does not outlive this call.
        usedMappingsState = fusionContext.setUseMappings(usedMappingsState);
        try {
            getFilterChain(path).invoke(FusionContext.getCurrent());
            TemplateProxy page = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, new File(path));
            AttributeCollection pageMetadata = (AttributeCollection) page.getMetadata();
            String cfcName = (String) pageMetadata.get("name");
            // The dotted component name becomes a slash path, for example "api.users.Orders" turns
            // into "/api/users/Orders.cfc".
            cfcName = "/" + cfcName.replace('.', '/') + ".cfc";

            cfcImpl = RestSkeletonClassLoader.newInstance(cfcName, FusionContext.getCurrent().pageContext, page);

            // if jersey's resource object is a skeleton, hand it the template proxy and page context
            Object jerseyResourceInstance = annotatedCFCClass.newInstance();
            if (jerseyResourceInstance instanceof CFComponentSkeleton) {
                cfCompSkel = CFComponentSkeleton.class.cast(jerseyResourceInstance);
                cfCompSkel.__setTemplateProxy(cfcImpl.__getTemplateProxy());
                cfCompSkel.__setPageContext(cfcImpl.__getPageContext());
                return jerseyResourceInstance;
            } else {
                // if cfc is modified then RestSkeletonClassLoader returns another copy,
                // we should give up on that
                ClassLoader newInstanceLoader = cfcImpl.getClass().getClassLoader();
                ClassLoader restAppClassLoader = annotatedCFCClass.getClassLoader();
                // A different loader means the CFC was reloaded after the REST application was
                // built, so the stale resource is rejected. The internal default service name is
                // reported as "Default".
                if (newInstanceLoader != restAppClassLoader) {
                    String serviceName = fusionContext.getRestServiceName();
                    if (serviceName.equals("_cf__default_")) {
                        serviceName = "Default";
                    }
                    throw new ModifiedResourceException(serviceName);
                }
                return cfcImpl;
            }
        } catch (ModifiedResourceException mre) {
            // Rethrown as is so the catch-all below does not wrap it as
            // ResourceNotCreatedException.
            throw mre;
        } catch (Throwable ex) {
            throw new ResourceNotCreatedException(annotatedCFCClass.getName(), ex);
        } finally {
            fusionContext.setUseMappings(usedMappingsState);
        }
    }

    /**
     * The chain is a PathFilter in front of an EndFilter, so invoking it runs the path handling
     * for the template and then ends.
     */
    private FusionFilter getFilterChain(String calledPagePath) {
        FusionFilter filter = new EndFilter();
        filter = new PathFilter(filter, calledPagePath);
        return filter;
    }

    public static class ResourceNotFoundException extends ApplicationException {

        public String name;

        public ResourceNotFoundException(String name) {
            this.name = name;
        }
    }

    public static class ResourceNotCreatedException extends ApplicationException {

        public String name;
        public String message;

        public ResourceNotCreatedException(String name, Throwable t) {
            super(t);
            this.name = name;
            this.message = t.getLocalizedMessage();
        }
    }

    public static class ModifiedResourceException extends ApplicationException {

        public String service;

        public ModifiedResourceException(String service) {
            this.service = service;
        }
    }
}
