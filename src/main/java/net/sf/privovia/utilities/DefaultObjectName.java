/*
 * Lets a bean supply its own MBean name, which MBeanFromJavaBean.registerMBean casts to and
 * registers under.
 */
package net.sf.privovia.utilities;

import javax.management.ObjectName;

/**
 * A bean that knows the name it is registered under in the MBean server.
 */
public interface DefaultObjectName {

    ObjectName getDefaultObjectName();

}
