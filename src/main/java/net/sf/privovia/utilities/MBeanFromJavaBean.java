/*
 * Exposes any JavaBean to JMX without a hand-written MBean interface. The constructor introspects
 * the bean once and caches the property descriptors, the public methods and a fixed MBeanInfo.
 * getAttribute, setAttribute and invoke then find those cached members by name and run them
 * through call, which turns reflection failures into JMX exceptions. registerMBean ties it
 * together: it wraps a bean and registers it on the platform server under the name the bean
 * reports.
 */
package net.sf.privovia.utilities;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;

import net.sf.privovia.JrrUtils;

/**
 * DynamicMBean built by reflection over a plain JavaBean: its readable properties are the
 * attributes, named with a capital first letter, and its public methods are the operations.
 */
public class MBeanFromJavaBean implements DynamicMBean {

    private final Object bean;
    /**
     * Searched by capitalized name in findProperty; the attribute infos are built from it in the
     * same order.
     */
    private final PropertyDescriptor[] properties;
    private final List<Method> operations = new ArrayList<Method>();
    private final MBeanInfo mbeanInfo;

    public MBeanFromJavaBean(Object bean) throws Exception {
        this.bean = bean;
        // Stopping introspection at Object leaves out the class property from getClass, so every
        // attribute comes from the bean's own class or its superclasses below Object.
        properties = Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
        MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[properties.length];
        for (int i = 0; i < properties.length; i++) {
            // MBeanAttributeInfo takes the type and the readable and writable flags from the
            // getter and setter; for a property with only a setter, the type comes from the
            // setter's parameter.
            attributeInfos[i] = new MBeanAttributeInfo(attributeName(properties[i]), properties[i].getName(),
                    properties[i].getReadMethod(), properties[i].getWriteMethod());
        }
        List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();
        // getMethods includes inherited public methods, so getters and setters are listed here as
        // operations too, and each overload gets its own entry.
        for (Method method : bean.getClass().getMethods()) {
            if (method.getDeclaringClass() != Object.class) {
                operations.add(method);
                operationInfos.add(new MBeanOperationInfo(method.getName(), method));
            }
        }
        // Built once, so the attributes and operations a client sees are those of the bean's class
        // at construction.
        mbeanInfo = new MBeanInfo(bean.getClass().getName(), bean.getClass().getName(), attributeInfos, null,
                operationInfos.toArray(new MBeanOperationInfo[0]), null);
    }

    /**
     * Registers the bean on the local MBean server under its DefaultObjectName.
     */
    public static ObjectInstance registerMBean(Object bean) throws Exception {
        // The bean must implement DefaultObjectName or the cast throws ClassCastException; the
        // server refuses the registration if the name is already in use.
        return JrrUtils.findLocalMBeanServer().registerMBean(new MBeanFromJavaBean(bean),
                ((DefaultObjectName) bean).getDefaultObjectName());
    }

    private static String attributeName(PropertyDescriptor property) {
        // Example: property registeredLoggers becomes attribute RegisteredLoggers.
        return Character.toUpperCase(property.getName().charAt(0)) + property.getName().substring(1);
    }

    private PropertyDescriptor findProperty(String attribute) throws AttributeNotFoundException {
        for (PropertyDescriptor property : properties) {
            // Matching is case-sensitive on the capitalized form, so a client asking for
            // registeredLoggers gets AttributeNotFoundException.
            if (attributeName(property).equals(attribute)) {
                return property;
            }
        }
        throw new AttributeNotFoundException(attribute);
    }

    /**
     * A checked exception from the bean becomes an MBeanException. An unchecked one is thrown
     * as it is, and the MBean server wraps it for the client.
     */
    private Object call(Method method, Object... args) throws MBeanException, ReflectionException {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            // Unwrapping InvocationTargetException lets the bean's own exception, not the
            // reflection wrapper, reach the server.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new MBeanException((Exception) e.getCause());
        } catch (IllegalAccessException e) {
            // Access refused by reflection, for example for a public method of a non-public bean
            // class, is reported as ReflectionException.
            throw new ReflectionException(e);
        }
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method getter = findProperty(attribute).getReadMethod();
        // A write-only property still has an attribute name, so findProperty finds it and it is
        // refused here.
        if (getter == null) {
            throw new AttributeNotFoundException(attribute + " is not readable");
        }
        return call(getter);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method setter = findProperty(attribute.getName()).getWriteMethod();
        if (setter == null) {
            throw new AttributeNotFoundException(attribute.getName() + " has no setter");
        }
        // The value is passed as given; a value of the wrong type makes Method.invoke throw
        // IllegalArgumentException, which call does not catch, so it leaves unchanged.
        call(setter, attribute.getValue());
    }

    /**
     * As JMX asks, an attribute that can't be read is left out of the list.
     */
    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (String attribute : attributes) {
            try {
                // Each name is read on its own, so one failure does not stop the rest, and the
                // result can be shorter than the request.
                list.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (JMException e) {
                // left out
            }
        }
        return list;
    }

    /**
     * Returns the attributes that were set.
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        // Attributes are applied one at a time in list order; a failure leaves the earlier ones
        // set.
        for (Attribute attribute : attributes.asList()) {
            try {
                setAttribute(attribute);
                list.add(attribute);
            } catch (JMException e) {
                // left out
            }
        }
        return list;
    }

    /**
     * The method is found by the operation name and the parameter type names of the signature.
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        for (Method method : operations) {
            // Class.getName writes primitives as they are spelled in Java, so reconfigure(String,
            // boolean) matches the signature java.lang.String, boolean; arrays use the JVM form,
            // such as [Ljava.lang.String;.
            String[] types = new String[method.getParameterTypes().length];
            for (int i = 0; i < types.length; i++) {
                types[i] = method.getParameterTypes()[i].getName();
            }
            // A null signature counts as no parameters, so a zero-argument operation can be
            // invoked without one; the first method whose name and types match is called.
            if (method.getName().equals(actionName) && Arrays.equals(types, signature == null ? new String[0] : signature)) {
                // params is passed on as the argument array itself, not wrapped in a new array.
                return call(method, params);
            }
        }
        // An unknown name or a signature that matches nothing is reported as ReflectionException,
        // with NoSuchMethodException as the cause.
        throw new ReflectionException(new NoSuchMethodException(actionName + Arrays.toString(signature)));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }
}
