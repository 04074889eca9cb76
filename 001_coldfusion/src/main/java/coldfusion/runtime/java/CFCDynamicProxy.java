package coldfusion.runtime.java;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplatePage;
import coldfusion.runtime.TemplateProxy;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Makes a java.lang.reflect.Proxy that implements the named Java interfaces by calling the methods
 * of a component (CreateDynamicProxy). A call on a thread that runs no request (a Java thread)
 * gets a page context of its own over the creating page's scopes.
 */
public final class CFCDynamicProxy {

    private CFCDynamicProxy() {
    }

    /** A name that is not a Java interface. */
    public static class NotAnInterfaceException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public NotAnInterfaceException(String name) {
            msg = "The dynamic proxy cannot implement " + name + ": it is not a Java interface.";
        }
    }

    public static Object createDynamicProxy(String cfcName, List<String> interfaces, NeoPageContext pageContext, List importList) throws Throwable {
        return createDynamicProxy(ComponentProxyFactory.getProxy(cfcName, pageContext, importList, null), interfaces,
                pageContext, importList);
    }

    public static Object createDynamicProxy(TemplateProxy cfc, List<String> interfaces, NeoPageContext pageContext, List importList) throws Throwable {
        // The context class loader comes first, so interfaces the application's loader sees are
        // found; the class's own loader is used when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CFCDynamicProxy.class.getClassLoader();
        }
        Class[] types = new Class[interfaces.size()];
        for (int i = 0; i < types.length; i++) {
            String name = String.valueOf(interfaces.get(i)).trim();
            try {
                // false leaves the class uninitialized for the check. A name not found and a class
                // that is no interface give the same error.
                types[i] = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                throw new NotAnInterfaceException(name);
            }
            if (!types[i].isInterface()) {
                throw new NotAnInterfaceException(name);
            }
        }
        return Proxy.newProxyInstance(loader, types, (proxy, method, args) -> call(cfc, pageContext, proxy, method, args));
    }

    private static Object call(TemplateProxy cfc, NeoPageContext creator, Object proxy, Method method, Object[] args) throws Throwable {
        // Object's methods never reach the component: equality and hash are by identity, and
        // toString (the default case) names the component.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals":
                return Boolean.valueOf(proxy == args[0]);
            case "hashCode":
                return Integer.valueOf(System.identityHashCode(proxy));
            default:
                return "dynamic proxy of " + cfc.getCfcFullyQualifiedName();
            }
        }
        // The proxy passes null args for a method without parameters; the component gets an empty
        // array.
        Object[] values = args == null ? new Object[0] : args;
        Object result;
        FusionContext current = FusionContext.getCurrent();
        // A call on a thread that runs a request uses that request's page context.
        if (current != null && current.pageContext != null) {
            result = cfc.invoke(method.getName(), values, current.pageContext);
        } else {
            // Otherwise the call gets a FusionContext carrying the creator's application name, and
            // a page context over the creator's scopes whose output goes to a StringWriter of its
            // own.
            FusionContext fc = new FusionContext();
            fc.setApplicationToken(creator.getFusionContext() == null ? null : creator.getFusionContext().getApplicationName());
            FusionContext.setCurrent(fc);
            try {
                NeoPageContext pc = new NeoPageContext();
                pc.initializeThread(creator, new StringWriter(), new Struct(), new Struct());
                Object page = creator.getPage();
                TemplatePage threadPage = new TemplatePage(page instanceof coldfusion.runtime.CFPage
                        ? ((coldfusion.runtime.CFPage) page).getPagePath() : null, null);
                threadPage.pageContext = pc;
                pc.setPage(threadPage);
                result = cfc.invoke(method.getName(), values, pc);
            } finally {
                // Cleared even when invoke throws, so the thread keeps no context after the call.
                FusionContext.setCurrent(null);
            }
        }
        // A void method returns null whatever the component returned; other results are converted
        // to the declared return type.
        if (method.getReturnType() == void.class) {
            return null;
        }
        return JavaProxy.convert(method.getReturnType(), result);
    }
}
