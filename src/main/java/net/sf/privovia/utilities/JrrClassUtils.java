/*
 * Reflection helpers: finding the class that called in, and calling a method by name whatever its
 * visibility.
 */
package net.sf.privovia.utilities;

import java.lang.reflect.Method;

public class JrrClassUtils {

    /**
     * The class whose code calls this method.
     */
    public static Class getCurrentClass() {
        // getCallerClass gives the class of the method that called getCurrentClass; without
        // RETAIN_CLASS_REFERENCE, StackWalker throws UnsupportedOperationException.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
    }

    /**
     * Calls the method found by name and argument count in the target's class or a superclass,
     * even when it is not public.
     */
    public static Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        for (Class clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Only the name and the argument count are compared, so among overloads of equal
                // arity the first one from getDeclaredMethods is called, and a subclass's
                // declarations are searched before its superclass's.
                if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }
}
