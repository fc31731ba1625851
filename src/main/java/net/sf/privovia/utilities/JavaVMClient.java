/*
 * Fixed ObjectNames for the log4j hierarchy and configurator MBeans, built when the class loads; a
 * malformed name would make class initialization fail through createObjectName's
 * IllegalArgumentException.
 */
package net.sf.privovia.utilities;

import javax.management.ObjectName;

import net.sf.privovia.JrrUtils;

/**
 * Names of the log4j MBeans in a JVM. Both are in the "log4j" domain.
 */
public class JavaVMClient {

    /** log4j's own conventional name for its HierarchyDynamicMBean, spelled as log4j spells it. */
    public static final ObjectName log4jHierarchyObjectName = JrrUtils.createObjectName("log4j:hiearchy=default");

    public static final ObjectName log4jConfiguratorObjectName = JrrUtils.createObjectName("log4j:configurator=default");

}
