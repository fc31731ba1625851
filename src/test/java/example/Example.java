/*
 * Runs the library end to end. It builds a proxy for the List interface and one for the ArrayList
 * class, both printing each call through PrintingHandler. It then reconfigures log4j directly and
 * through the platform MBean server. Output goes to standard out. The configurator must be
 * registered before the JMX section, which reaches it only by
 * JavaVMClient.log4jConfiguratorObjectName.
 */
package example;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import net.sf.privovia.JrrUtils;
import net.sf.privovia.utilities.JavaVMClient;
import net.sf.privovia.utilities.javassist.BaseMethodHandler;
import net.sf.privovia.utilities.javassist.InvokcationAccessor;
import net.sf.privovia.utilities.javassist.JavassistProxyFactory;
import net.sf.privovia.utilities.log4j.Log4jConfigurator;

import org.apache.log4j.Level;

/**
 * Uses the library as a caller would: two proxies, then the log4j configurator and its JMX bean.
 * Run with: mvn -B -q test-compile exec:exec
 */
public class Example {

    /** Prints each call, then runs the class's own method, or the backing object's for an interface. */
    static class PrintingHandler extends BaseMethodHandler {
        final Object target;

        PrintingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke2(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            System.out.println("call " + thisMethod.getName());
            // For an interface proxy, proceed is null, as the tests show, so the call goes to the
            // backing list; for a class proxy, proceed runs the proxy's inherited code, so target
            // may be null.
            return proceed == null ? thisMethod.invoke(target, args) : proceed.invoke(self, args);
        }
    }

    public static void main(String[] args) throws Exception {
        JavassistProxyFactory listFactory = new JavassistProxyFactory(new PrintingHandler(new ArrayList<String>()), false, List.class);
        // add and size both pass through the handler to the backing ArrayList, so the size printed
        // is 1.
        List list = (List) listFactory.createInstance();
        list.add("a");
        System.out.println("List proxy size: " + list.size());
        // Prints true when the proxy reports the factory that created it.
        System.out.println("factory: " + (((InvokcationAccessor) list)._getJavassistProxyFactory() == listFactory));

        // No target is needed: every call here has a proceed method, ArrayList's own code.
        ArrayList<String> arrayList = (ArrayList<String>) new JavassistProxyFactory(new PrintingHandler(null), false, ArrayList.class).createInstance();
        arrayList.add("one");
        System.out.println("ArrayList proxy: " + arrayList.get(0) + ", size " + arrayList.size());

        Log4jConfigurator.registerLog4jConfiguratorAndMbeans();
        Log4jConfigurator configurator = new Log4jConfigurator();
        // false marks the text as properties; the next call passes true for XML, the same pairing
        // the tests use.
        configurator.reconfigure("log4j.rootLogger=INFO, A\n"
                + "log4j.appender.A=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.logger.example.props=DEBUG\n", false);
        configurator.reconfigure("<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
                + "  <logger name=\"example.xml\"><level value=\"warn\"/></logger>\n"
                + "</log4j:configuration>", true);
        System.out.println("set: " + configurator.setLevelForLogger("example.level", Level.ERROR));
        System.out.println("loggers: " + configurator.getRegisteredLoggers());

        // The same through JMX, as a JMX client would
        JrrUtils.findLocalMBeanServer().invoke(JavaVMClient.log4jConfiguratorObjectName, "reconfigure",
                new Object[]{"log4j.logger.example.jmx=INFO", false}, new String[]{String.class.getName(), "boolean"});
        System.out.println("loggers through JMX: " + JrrUtils.findLocalMBeanServer().getAttribute(
                JavaVMClient.log4jConfiguratorObjectName, "RegisteredLoggers"));
        System.out.println("log4j MBeans: " + JrrUtils.findLocalMBeanServer().queryNames(new ObjectName("log4j:*"), null));
    }
}
