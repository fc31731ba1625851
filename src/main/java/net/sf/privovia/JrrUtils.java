/*
 * Small JMX helpers: turning a string into an ObjectName without a checked exception, and fetching
 * the platform MBean server that the rest of the code registers beans on and queries.
 */
package net.sf.privovia;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JrrUtils {

    /**
     * For static field initializers: a malformed name throws IllegalArgumentException.
     */
    public static ObjectName createObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            // The bad name itself becomes the message, and the parse error is kept as the cause.
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * The JVM's platform MBean server, the one shown by JConsole and the JVM's JMX agent.
     */
    public static MBeanServer findLocalMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
