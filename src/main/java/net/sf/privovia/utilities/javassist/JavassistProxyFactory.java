/*
 * Configures a javassist ProxyFactory from a handler and a list of types, then builds proxy
 * instances bound to that handler. The constructor appends InvokcationAccessor to the list. It
 * treats the first type as the superclass unless that type is an interface, and requires all the
 * others to be interfaces. It installs allMethodFilter and registers itself with the handler.
 * createInstance generates the class, instantiates it and attaches the handler, calling setHandler
 * by reflection when the instance fails the instanceof Proxy test. getClassLoader tells javassist
 * which loader to use.
 */
package net.sf.privovia.utilities.javassist;

import java.util.logging.Logger;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

import net.sf.privovia.utilities.JrrClassUtils;

/**
 * Simple wrapper on javassist proxy factory
 */
public class JavassistProxyFactory extends ProxyFactory {

    private static final Logger log = Logger.getLogger(JrrClassUtils.class.getName() );

    /**
     * Used whenever no class loader was given.
     */
    public static ClassLoader defaultClassloader = ClassLoader.getSystemClassLoader();

    private ClassLoader classLoader;
    private BaseMethodHandler methodHandler;

    public JavassistProxyFactory(BaseMethodHandler methodHandler, boolean useCache, ClassLoader cl, Class... interfaces) {
        classLoader=cl;
        this.methodHandler = methodHandler;
        // The accessor always goes last: {Foo} becomes {Foo, InvokcationAccessor}.
        Class[] typesWithAccessor = new Class[interfaces.length + 1];
        System.arraycopy(interfaces, 0, typesWithAccessor, 0, interfaces.length);
        typesWithAccessor[typesWithAccessor.length - 1] = InvokcationAccessor.class;
        interfaces = typesWithAccessor;

        // With an empty list, the first entry is the accessor itself, so the proxy implements only
        // that. For {Base, Foo}, Base becomes the superclass and the interfaces are {Foo,
        // InvokcationAccessor}.
        if (interfaces[0].isInterface()) {
            for (Class iface : interfaces) {
                if (!iface.isInterface()) {
                    throw new IllegalStateException("Class is not interface : " + iface.getName());
                }
            }
            setInterfaces(interfaces);
        } else {
            setSuperclass(interfaces[0]);
            Class[] interfacesAfterSuperclass = new Class[interfaces.length - 1];
            System.arraycopy(interfaces, 1, interfacesAfterSuperclass, 0, interfaces.length - 1);
            for (Class iface : interfacesAfterSuperclass) {
                if (!iface.isInterface()) {
                    throw new IllegalStateException("Class is not interface : " + iface.getName());
                }
            }
            setInterfaces(interfacesAfterSuperclass);
        }
        setUseCache(useCache);
        setFilter(DefaultMethodFilter.allMethodFilter);
        // The handler rejects a null factory with an Error; this call passes the factory under
        // construction.
        methodHandler.setJavassistProxyFactory(this);
    }

    public JavassistProxyFactory(BaseMethodHandler methodHandler, boolean useCache, Class... interfaces) {
        // Needs at least one type. A type from the bootstrap loader gives a null loader here, and
        // getClassLoader then falls back to defaultClassloader.
        this(methodHandler,useCache, interfaces[0].getClassLoader(),interfaces);
    }

    public Object createInstance() throws InstantiationException, IllegalAccessException {
        Class proxyClass = createClass();
        // Requires an accessible no-argument constructor on the superclass, if one was set.
        final Object newInstance = proxyClass.newInstance();
        if (newInstance instanceof Proxy) {
            ((Proxy) newInstance).setHandler(this.methodHandler);
        } else {
            log.fine("newInstance classloader: " + newInstance.getClass().getClassLoader());
            log.fine("Proxy classloader: " + Proxy.class.getClassLoader());
            log.fine("methodHandler classloader: " + methodHandler.getClass().getClassLoader());
            try {
                // Finds setHandler by name on the instance. Any failure is rethrown unchecked.
                JrrClassUtils.invokeMethod(newInstance,"setHandler",this.methodHandler);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return newInstance;
    }


    @Override
    protected ClassLoader getClassLoader() {
        if (classLoader==null) {
            return defaultClassloader;
        } else {
            return classLoader;
        }
    }

    public MethodHandler getMethodHandler() {
        return methodHandler;
    }
}
