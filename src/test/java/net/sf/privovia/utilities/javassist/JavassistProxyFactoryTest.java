/*
 * Tests JavassistProxyFactory by proxying an interface and a class with RecordingHandler, then
 * reading back the calls it recorded. Together the tests show four things: interface methods reach
 * invoke2 with a null proceed; class methods get a proceed that runs their real code; a class is
 * accepted only in the first position of the type list; and the beforeRun and handleHashCode
 * settings act around the handler.
 */
package net.sf.privovia.utilities.javassist;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class JavassistProxyFactoryTest {

    public static class Greeter {
        public String greet(String name) {
            return "hi " + name;
        }

        protected void hidden(String name) {
        }
    }

    /** Records each call it sees, proceeds where there is a real method and answers "handled" otherwise. */
    static class RecordingHandler extends BaseMethodHandler {
        final List<String> calls = new ArrayList<String>();

        @Override
        public Object invoke2(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            calls.add(thisMethod.getName());
            // Answering handled when proceed is null lets the tests tell interface calls from
            // calls that ran real code.
            return proceed == null ? "handled" : proceed.invoke(self, args);
        }
    }

    @Test
    public void interfaceProxyRoutesCallsToInvoke2AndLoadsThroughDefaultClassloader() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        JavassistProxyFactory factory = new JavassistProxyFactory(handler, false, Callable.class);
        // With this constructor the factory loads its proxies through defaultClassloader.
        assertSame(JavassistProxyFactory.defaultClassloader, factory.getClassLoader());
        Callable proxy = (Callable) factory.createInstance();
        assertEquals("handled", proxy.call());
        assertEquals("[call]", handler.calls.toString());
        assertSame(handler, factory.getMethodHandler());
    }

    @Test
    public void classProxyProceedsToTheRealMethod() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        // The class comes first and the interfaces follow; the next test shows that the reverse
        // order is refused.
        Object proxy = new JavassistProxyFactory(handler, false, Greeter.class, Callable.class).createInstance();
        assertEquals("hi bob", ((Greeter) proxy).greet("bob"));
        assertEquals("handled", ((Callable) proxy).call());
        assertEquals("[greet, call]", handler.calls.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void classInLaterPositionIsRefused() {
        new JavassistProxyFactory(new RecordingHandler(), false, Callable.class, Greeter.class);
    }

    @Test
    public void accessorBeforeRunAndHashCode() throws Exception {
        final RecordingHandler handler = new RecordingHandler();
        handler.beforeRun = (self, thisMethod, proceed, args) -> handler.calls.add("before " + thisMethod.getName());
        handler.handleHashCode = true;
        JavassistProxyFactory factory = new JavassistProxyFactory(handler, false, Callable.class);
        Object proxy = factory.createInstance();
        assertSame(factory, ((InvokcationAccessor) proxy)._getJavassistProxyFactory());
        // Neither creating the proxy nor calling the accessor went through the handler.
        assertTrue(handler.calls.isEmpty());
        ((Callable) proxy).call();
        // With handleHashCode set, hashCode returns the identity hash, and the recorded list shows
        // that beforeRun ran for it but invoke2 did not.
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertEquals("[before call, call, before hashCode]", handler.calls.toString());
    }

    @Test
    public void methodFilters() throws Exception {
        // finalize is refused even by allMethodFilter, while the protected method hidden passes
        // allMethodFilter but not the public-only filter.
        assertFalse(DefaultMethodFilter.allMethodFilter.isHandled(Object.class.getDeclaredMethod("finalize")));
        assertTrue(DefaultMethodFilter.allMethodFilter.isHandled(Greeter.class.getDeclaredMethod("hidden", String.class)));
        assertFalse(DefaultMethodFilter.allPublicMethodFilter.isHandled(Greeter.class.getDeclaredMethod("hidden", String.class)));
        assertTrue(DefaultMethodFilter.allPublicMethodFilter.isHandled(Greeter.class.getDeclaredMethod("greet", String.class)));
    }
}
