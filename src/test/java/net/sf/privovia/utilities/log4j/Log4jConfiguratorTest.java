/*
 * Tests Log4jConfigurator against the real log4j repository and the platform MBean server. It
 * covers reconfiguring from files and from strings, registering logger MBeans in two ways, and
 * setting levels for log4j and JDK loggers. It also drives the configurator through JMX alone. The
 * server and the log4j state belong to the whole JVM and are shared between tests, so several
 * tests unregister the MBeans first, and each test checks only the logger names it sets itself. A
 * logger's MBean is looked up under log4j:type= followed by the logger name.
 */
package net.sf.privovia.utilities.log4j;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import net.sf.privovia.JrrUtils;
import net.sf.privovia.utilities.JavaVMClient;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jConfiguratorTest {

    /**
     * Configures levels for both foo and bar, so both get MBeans; the XML below names only foo,
     * which lets the tests watch bar drop out.
     */
    static final String PROPERTIES = "log4j.rootLogger=INFO, A\n"
            + "log4j.appender.A=org.apache.log4j.ConsoleAppender\n"
            + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.logger.foo=DEBUG, A\n"
            + "log4j.logger.bar=WARN\n";
    static final String XML = "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
            + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
            + "  <logger name=\"foo\"><level value=\"error\"/></logger>\n"
            + "  <root><priority value=\"info\"/></root>\n"
            + "</log4j:configuration>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final MBeanServer server = JrrUtils.findLocalMBeanServer();
    final Log4jConfigurator configurator = new Log4jConfigurator();

    boolean hasMBean(String logger) throws Exception {
        return server.isRegistered(new ObjectName("log4j:type=" + logger));
    }

    /**
     * Files go in the folder that the TemporaryFolder rule deletes after each test.
     */
    File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void reconfigureFromFiles() throws Exception {
        // Creates a logger the configuration never mentions, to show that a logger merely existing
        // gets no MBean.
        Logger.getLogger("unset");
        configurator.reconfigure(write("log4j.properties", PROPERTIES));
        assertEquals(Level.WARN, Logger.getLogger("bar").getLevel());
        assertTrue(hasMBean("foo") && hasMBean("bar"));
        assertFalse(hasMBean("unset"));

        configurator.reconfigure(write("log4j.xml", XML));
        assertEquals(Level.ERROR, Logger.getLogger("foo").getLevel());
        // Reconfiguring replaces rather than merges: bar was WARN and is absent from the XML, so
        // it is left with no level and loses its MBean.
        assertNull(Logger.getLogger("bar").getLevel());
        assertTrue(hasMBean("foo"));
        assertFalse(hasMBean("bar"));
    }

    @Test
    public void reconfigureRefusesMissingFileAndDirectory() throws Exception {
        try {
            // A missing file gives FileNotFoundException, while a directory gives some other
            // IOException.
            configurator.reconfigure(new File(folder.getRoot(), "missing.properties"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            configurator.reconfigure(folder.getRoot());
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }

    /** log4j's appender MBean unregisters its layout MBean itself. */
    @Test
    public void reconfigureFromStringsAgainAndAgain() throws Exception {
        // Reconfiguring twice with the same text must not fail on MBeans that are already
        // registered.
        configurator.reconfigure(PROPERTIES, false);
        configurator.reconfigure(PROPERTIES, false);
        assertTrue(hasMBean("foo"));
        // Removing bar's line removes its MBean on the next reconfigure, while foo's survives.
        configurator.reconfigure(PROPERTIES.replace("log4j.logger.bar=WARN\n", ""), false);
        assertTrue(hasMBean("foo"));
        assertFalse(hasMBean("bar"));

        configurator.reconfigure(XML, true);
        assertEquals(Level.ERROR, Logger.getLogger("foo").getLevel());
    }

    @Test
    public void registerLoggersMBeansBothWays() throws Exception {
        // Starts with no logger MBeans, since earlier tests leave theirs on the shared server.
        Log4jConfigurator.unregisterMbeans();
        Logger.getLogger("direct").setLevel(Level.INFO);
        Log4jConfigurator.registerLog4jLoggersMBeans();
        assertTrue(hasMBean("direct"));
        assertTrue(server.isRegistered(JavaVMClient.log4jHierarchyObjectName));

        Log4jConfigurator.unregisterMbeans();
        Logger.getLogger("created").setLevel(Level.INFO);
        // The create-methods variant registers created but, unlike the first variant, not direct,
        // although direct still has its INFO level.
        Log4jConfigurator.registerLog4jLoggersMBeansUsingCreateMethods();
        assertTrue(hasMBean("created"));
        assertFalse(hasMBean("direct"));
    }

    @Test
    public void setLevelForLoggers() throws Exception {
        Log4jConfigurator.unregisterMbeans();
        // setLevelForLogger returns the ObjectName of the logger's MBean, here log4j:type=one.
        assertEquals(new ObjectName("log4j:type=one"), configurator.setLevelForLogger("one", Level.WARN));
        Log4jConfigurator.setLevelForLogger1("two", Level.DEBUG);
        assertEquals(Level.WARN, Logger.getLogger("one").getLevel());
        assertEquals(Level.DEBUG, Logger.getLogger("two").getLevel());
        assertTrue(hasMBean("one") && hasMBean("two"));

        // Levels map from log4j to the JDK as WARN to WARNING, INFO to INFO and DEBUG to FINE.
        Log4jConfigurator.setLevelForLoggerAndForJdkLogger1("three", Level.WARN);
        assertEquals(java.util.logging.Level.WARNING, java.util.logging.Logger.getLogger("three").getLevel());
        Log4jConfigurator.setLevelForLoggerAndForJdkLogger1("three", Level.INFO);
        assertEquals(java.util.logging.Level.INFO, java.util.logging.Logger.getLogger("three").getLevel());
        Log4jConfigurator.setLevelForLoggerAndForJdkLogger1("three", Level.DEBUG);
        assertEquals(java.util.logging.Level.FINE, java.util.logging.Logger.getLogger("three").getLevel());
        try {
            // ERROR has no mapping and throws IllegalArgumentException, but only after the log4j
            // level has been set, as the catch block checks.
            Log4jConfigurator.setLevelForLoggerAndForJdkLogger1("three", Level.ERROR);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(Level.ERROR, Logger.getLogger("three").getLevel());
        }
    }

    /** The configurator driven through the MBeanServer alone. */
    @Test
    public void configuratorThroughJmx() throws Exception {
        Log4jConfigurator.registerLog4jConfigurator();
        // A second registration is accepted, and the query below confirms that only one MBean
        // exists under the name.
        Log4jConfigurator.registerLog4jConfigurator();
        ObjectName name = JavaVMClient.log4jConfiguratorObjectName;
        // The properties text is one string with lines split by a newline; the signature names the
        // primitive parameter as boolean.
        server.invoke(name, "reconfigure", new Object[]{"log4j.logger.jmx1=DEBUG\nlog4j.logger.jmx2=WARN", false},
                new String[]{String.class.getName(), "boolean"});
        assertEquals(Level.DEBUG, Logger.getLogger("jmx1").getLevel());
        assertEquals(Level.WARN, Logger.getLogger("jmx2").getLevel());
        assertTrue(hasMBean("jmx1") && hasMBean("jmx2"));
        // RegisteredLoggers comes back as a Set of logger names, including the two just
        // configured.
        assertTrue(((Set) server.getAttribute(name, "RegisteredLoggers")).containsAll(Arrays.asList("jmx1", "jmx2")));
        assertEquals(1, server.queryNames(name, null).size());
        Set<String> described = new HashSet<String>();
        for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
            described.add(attribute.getName() + ":" + attribute.getType());
        }
        for (MBeanOperationInfo operation : server.getMBeanInfo(name).getOperations()) {
            StringBuilder signature = new StringBuilder(operation.getName());
            for (MBeanParameterInfo parameter : operation.getSignature()) {
                signature.append(' ').append(parameter.getType());
            }
            described.add(signature.toString());
        }
        // The types are reported as exact class names: java.util.TreeSet for RegisteredLoggers and
        // org.apache.log4j.Level for the level parameter.
        assertTrue(described.contains("RegisteredLoggers:java.util.TreeSet"));
        assertTrue(described.contains("reconfigure java.lang.String boolean"));
        assertTrue(described.contains("setLevelForLogger java.lang.String org.apache.log4j.Level"));
    }

    @Test
    public void jmxErrorsReachTheClient() throws Exception {
        Log4jConfigurator.registerLog4jConfigurator();
        ObjectName name = JavaVMClient.log4jConfiguratorObjectName;
        try {
            // A checked exception from the configurator, here FileNotFoundException for a missing
            // file, reaches the client wrapped in MBeanException.
            server.invoke(name, "reconfigure", new Object[]{new File(folder.getRoot(), "missing.xml")}, new String[]{File.class.getName()});
            fail();
        } catch (MBeanException expected) {
            assertTrue(expected.getCause() instanceof FileNotFoundException);
        }
        try {
            // No reconfigure operation takes a single String, so the server answers with
            // ReflectionException.
            server.invoke(name, "reconfigure", new Object[]{"x"}, new String[]{String.class.getName()});
            fail();
        } catch (ReflectionException expected) {
        }
        try {
            // RegisteredLoggers has no setter, which the server reports as
            // AttributeNotFoundException.
            server.setAttribute(name, new Attribute("RegisteredLoggers", null));
            fail();
        } catch (AttributeNotFoundException expected) {
        }
    }
}
