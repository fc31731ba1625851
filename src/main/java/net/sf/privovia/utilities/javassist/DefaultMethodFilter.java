/*
 * Holds shared javassist method filters that decide which proxy methods go to the handler.
 */
package net.sf.privovia.utilities.javassist;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

import javassist.util.proxy.MethodFilter;

import net.sf.privovia.utilities.JrrClassUtils;

public class DefaultMethodFilter {


    private static final Logger log = Logger.getLogger(JrrClassUtils.getCurrentClass().getName() );

    /**
     * Passes every method except a no-argument finalize; finalize(int), for example, is still
     * passed.
     */
    public static MethodFilter allMethodFilter = new MethodFilter() {
        @Override
        public boolean isHandled(Method m) {
            if (m.getParameterTypes().length == 0) {
                return !m.getName().equals("finalize");
            } else {
                return true;
            }
        }
    };

    /**
     * No-argument methods other than finalize pass whatever their visibility. A method with
     * parameters passes only if its declaring class is an interface or the method is public, so a
     * protected doWork(int) on a class is not intercepted.
     */
    public static MethodFilter allPublicMethodFilter = new MethodFilter() {
        @Override
        public boolean isHandled(Method m) {
            if (m.getParameterTypes().length == 0) {
                return !m.getName().equals("finalize");
            } else if (m.getDeclaringClass().isInterface()) {
                return true;
            } else if (Modifier.isPublic(m.getModifiers())) {
                return true;
            } else {
                return false;
            }
        }
    };


}
