/*
 * Reloads log4j configuration at runtime and keeps log4j JMX MBeans in step with it. Each
 * reconfigure resets log4j and removes log4j-domain MBeans, then applies XML through
 * DOMConfigurator or properties through PropertyConfigurator. It then registers a hierarchy MBean
 * and one LoggerDynamicMBean for each logger that has an explicit level. An instance is itself
 * exposed as an MBean under the configurator name, and cleanup keeps that name, the hierarchy name
 * and the root logger name. Static helpers set a logger's level and can copy it to the
 * java.util.logging logger of the same name through levelConversionMap.
 */
package net.sf.privovia.utilities.log4j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.privovia.JrrUtils;
import net.sf.privovia.utilities.DefaultObjectName;
import net.sf.privovia.utilities.JavaVMClient;
import net.sf.privovia.utilities.MBeanFromJavaBean;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.jmx.AppenderDynamicMBean;
import org.apache.log4j.jmx.HierarchyDynamicMBean;
import org.apache.log4j.jmx.LoggerDynamicMBean;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.log4j.xml.Log4jEntityResolver;
import org.apache.log4j.xml.SAXErrorHandler;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class Log4jConfigurator implements DefaultObjectName {

    public static final String log4jDomain = "log4j";

    /**
     * The root logger's MBean name; cleanup leaves it registered.
     */
    public static final ObjectName loggerLoggerObjectName = JrrUtils.createObjectName("log4j:logger=root");
    /**
     * Pattern matching every MBean name in the log4j domain.
     */
    public static final ObjectName queryLog4jObjectName = JrrUtils.createObjectName("log4j:*");


    /**
     * The path is checked before anything is reset, so a missing file or a directory leaves the
     * current configuration and MBeans untouched.
     */
    public void reconfigure(File file) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        if (!file.isFile()) {
            throw new IOException( file.getAbsolutePath()+ " not normal file");
        }
        unregisterMbeans();
        // The match is case-sensitive: "log4j.xml" is parsed as XML, while "LOG4J.XML" or
        // "log4j.properties" is loaded as properties.
        if( file.getName().endsWith(".xml")){
            FileReader fileReader = new FileReader(file);
            try{
                configureXml(new InputSource(fileReader));
            }finally{
                fileReader.close();
            }
        }else{
            Properties props = new Properties();
            FileInputStream istream = new FileInputStream(file);
            try {
                props.load(istream);
            } finally {
                istream.close();
            }
            PropertyConfigurator propertyConfigurator = new PropertyConfigurator();
            propertyConfigurator.doConfigure(props, LogManager.getLoggerRepository());
        }


        // Runs after configuring, so loggers that got levels from the new configuration get
        // MBeans.
        registerLog4jLoggersMBeansUsingCreateMethods();
    }


    /**
     * Here the reset happens before parsing, so a parse error leaves log4j reset and no logger
     * MBeans registered again.
     */
    public void reconfigure(String config,boolean xml) throws Exception {
        unregisterMbeans();
        StringReader configReader = new StringReader(config);
        if (xml) {
            configureXml(new InputSource(configReader));
        } else {
            Properties properties = new Properties();
            // The string is turned into bytes with the platform default charset before Properties
            // reads it.
            properties.load( new ByteArrayInputStream(config.getBytes()) );
            PropertyConfigurator propertyConfigurator = new PropertyConfigurator();
            propertyConfigurator.doConfigure(properties, LogManager.getLoggerRepository());
        }
        registerLog4jLoggersMBeansUsingCreateMethods();
    }


    /**
     * Resets log4j first, then removes every log4j-domain MBean except the hierarchy, root logger
     * and configurator names.
     */
    public static void unregisterMbeans() throws MBeanRegistrationException, InstanceNotFoundException {
        LogManager.resetConfiguration();
        MBeanServer beanServer = JrrUtils.findLocalMBeanServer();
        Set<ObjectName> objectNames = beanServer.queryNames(queryLog4jObjectName, null);
        for (ObjectName objectName : objectNames) {
            if (!objectName.equals(JavaVMClient.log4jHierarchyObjectName)) {
                if (!objectName.equals(loggerLoggerObjectName)) {
                    // An appender's MBean takes its layout's MBean with it, so a name may be gone.
                    if (!objectName.equals(JavaVMClient.log4jConfiguratorObjectName) && beanServer.isRegistered(objectName)) {
                        beanServer.unregisterMBean(objectName);
                    }
                }
            }
        }
    }


    /**
     * Registers a new instance only when the configurator name is free, so repeated calls do not
     * fail.
     */
    public static void registerLog4jConfigurator() throws Exception {
        MBeanServer mbeanServer = JrrUtils.findLocalMBeanServer();
        if (!mbeanServer.isRegistered(JavaVMClient.log4jConfiguratorObjectName)) {
            MBeanFromJavaBean.registerMBean(new Log4jConfigurator());
        }
    }


    /**
     * The MBean server instantiates the MBeans here from class names. Loggers with a null level,
     * which inherit from a parent, get no MBean. A logger named "com.example.Foo" is registered as
     * "log4j:type=com.example.Foo".
     */
    public static void registerLog4jLoggersMBeansUsingCreateMethods() throws Exception {
        MBeanServer mbeanServer = JrrUtils.findLocalMBeanServer();
        if (!mbeanServer.isRegistered(JavaVMClient.log4jHierarchyObjectName)) {

            mbeanServer.createMBean(HierarchyDynamicMBean.class.getName(), JavaVMClient.log4jHierarchyObjectName);
        }
        // silence the log4j JMX MBean loggers
        Logger.getLogger(LoggerDynamicMBean.class).setLevel(Level.FATAL);
        Logger.getLogger(AppenderDynamicMBean.class).setLevel(Level.FATAL);

        // A name that is not a valid ObjectName value, such as "a,b", is reported on that logger
        // at INFO and skipped.
        Enumeration<Logger> enumeration = LogManager.getCurrentLoggers();
        while (enumeration.hasMoreElements()) {
            Logger logger = enumeration.nextElement();
            if (logger.getLevel() != null) {
                try {
                    ObjectName loggerObjectName = new ObjectName("log4j:type=" + logger.getName());
                    if (!mbeanServer.isRegistered(loggerObjectName)) {
                        mbeanServer.createMBean(LoggerDynamicMBean.class.getName(), loggerObjectName,new Object[]{logger}, new String[]{Logger.class.getName()});
                    }
                } catch (IllegalArgumentException e) {
                    logger.info(logger.getName() + " " + e);
                } catch (MalformedObjectNameException e) {
                    logger.info(logger.getName() + " " + e);
                }
            }
        }
    }


    /**
     * Same result as the create-method variant, but the MBeans are built directly here, and
     * invalid logger names are skipped without a message.
     */
    public static void registerLog4jLoggersMBeans() throws Exception {
        MBeanServer mbeanServer = JrrUtils.findLocalMBeanServer();
        if (!mbeanServer.isRegistered(JavaVMClient.log4jHierarchyObjectName)) {
            mbeanServer.registerMBean(new HierarchyDynamicMBean(), JavaVMClient.log4jHierarchyObjectName);
        }
        // silence the log4j JMX MBean loggers
        Logger.getLogger(LoggerDynamicMBean.class).setLevel(Level.FATAL);
        Logger.getLogger(AppenderDynamicMBean.class).setLevel(Level.FATAL);

        Enumeration<Logger> enumeration = LogManager.getCurrentLoggers();
        while (enumeration.hasMoreElements()) {
            Logger logger = enumeration.nextElement();
            if (logger.getLevel() != null) {
                try {
                    ObjectName loggerObjectName = new ObjectName("log4j:type=" + logger.getName());
                    if (!mbeanServer.isRegistered(loggerObjectName)) {
                        LoggerDynamicMBean loggerDynamicMBean = new LoggerDynamicMBean(logger);
                        mbeanServer.registerMBean(loggerDynamicMBean, loggerObjectName);
                    }
                } catch (MalformedObjectNameException e) {
                    // loggers whose names are not valid in an ObjectName are skipped
                }
            }
        }
    }

    /**
     * Logger.getLogger creates the logger if it is absent. The name is returned whether or not its
     * MBean already existed.
     */
    public ObjectName setLevelForLogger(String loggerName, Level logLevel) throws Exception {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(logLevel);
        ObjectName loggerObjectName = new ObjectName("log4j:type=" + logger.getName());
        MBeanServer mbeanServer = JrrUtils.findLocalMBeanServer();
        if (!mbeanServer.isRegistered(loggerObjectName)) {

            mbeanServer.createMBean(LoggerDynamicMBean.class.getName(), loggerObjectName,new Object[]{logger}, new String[]{Logger.class.getName()});
        }

        return loggerObjectName;
    }

    /**
     * Level.ERROR has no entry, so mirroring ERROR fails with IllegalArgumentException.
     */
    public static Map<Level, java.util.logging.Level> levelConversionMap = new HashMap<Level, java.util.logging.Level>();

    static {
        levelConversionMap.put(Level.OFF, java.util.logging.Level.OFF);
        levelConversionMap.put(Level.FATAL, java.util.logging.Level.SEVERE);
        levelConversionMap.put(Level.WARN, java.util.logging.Level.WARNING);
        levelConversionMap.put(Level.INFO, java.util.logging.Level.INFO);
        levelConversionMap.put(Level.DEBUG, java.util.logging.Level.FINE);
        levelConversionMap.put(Level.TRACE, java.util.logging.Level.FINEST);
        levelConversionMap.put(Level.ALL, java.util.logging.Level.ALL);
    }

    public static void setLevelForLoggerAndForJdkLogger1(Class loggerClass, Level logLevel) throws Exception {
        setLevelForLoggerAndForJdkLogger1(loggerClass.getName(),logLevel);
    }

    /**
     * The log4j level and MBean are set before the lookup, so an unmapped level throws only after
     * log4j has already changed.
     */
    public static void setLevelForLoggerAndForJdkLogger1(String loggerName, Level logLevel) throws Exception {
        setLevelForLogger1(loggerName, logLevel);
        java.util.logging.Level jdkLogLevel = levelConversionMap.get(logLevel);
        if( jdkLogLevel == null ){
            throw  new IllegalArgumentException("Can't find jdk level "+logLevel);
        }
        java.util.logging.Logger.getLogger(loggerName).setLevel(jdkLogLevel);
    }

    /**
     * Static counterpart of setLevelForLogger that registers a directly built MBean instead of
     * using createMBean.
     */
    public static ObjectName setLevelForLogger1(String loggerName, Level logLevel) throws Exception {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(logLevel);
        ObjectName loggerObjectName = new ObjectName("log4j:type=" + logger.getName());
        MBeanServer mbeanServer = JrrUtils.findLocalMBeanServer();
        if (!mbeanServer.isRegistered(loggerObjectName)) {
            LoggerDynamicMBean loggerDynamicMBean = new LoggerDynamicMBean(logger);
            mbeanServer.registerMBean(loggerDynamicMBean, loggerObjectName);
        }

        return loggerObjectName;
    }




    public Class<LogManager> getLogManagerClass(){
        return LogManager.class;
    }


    /**
     * Logger MBeans are registered before the configurator, so the hierarchy name exists by the
     * time the configurator is exposed.
     */
    public static  void registerLog4jConfiguratorAndMbeans() throws Exception {
        registerLog4jLoggersMBeansUsingCreateMethods();
        registerLog4jConfigurator();
    }

    /**
     * Parses with DTD validation, resolving the log4j DTD through Log4jEntityResolver and turning
     * off external general entities. Only then does it apply the document to the current logger
     * repository.
     */
    public static void configureXml(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();

        docBuilder.setErrorHandler(new SAXErrorHandler());
        docBuilder.setEntityResolver(new Log4jEntityResolver());
        Document document = docBuilder.parse(inputSource);
        DOMConfigurator domConfigurator = new DOMConfigurator();
        domConfigurator.doConfigure(document.getDocumentElement(), LogManager.getLoggerRepository());
    }

    @Override
    public ObjectName getDefaultObjectName() {
        return JavaVMClient.log4jConfiguratorObjectName;
    }


    /**
     * Gives the names of the current loggers, sorted alphabetically with duplicates merged.
     */
    public TreeSet<String> getRegisteredLoggers(){
        List<String> loggers = new LinkedList<String>();
        Enumeration<Logger> loggerEnum = LogManager.getCurrentLoggers();
        while( loggerEnum.hasMoreElements()){
            Logger logger = loggerEnum.nextElement();
            loggers.add(logger.getName());
        }
        return new TreeSet<String>(loggers);
    }




}
