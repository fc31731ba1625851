/*
 * Intercepts calls on javassist proxies and hands each one to the subclass's invoke2. A
 * no-argument _getJavassistProxyFactory call returns the owning factory at once. Any other call
 * first runs the optional beforeRun handler. When handleHashCode is set, a no-argument hashCode
 * returns the identity hash. JavassistProxyFactory passes itself in through
 * setJavassistProxyFactory while it is being constructed, so the field is set before that factory
 * creates any proxy.
 */
package net.sf.privovia.utilities.javassist;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import javassist.util.proxy.MethodHandler;

import net.sf.privovia.utilities.JrrClassUtils;

public abstract  class BaseMethodHandler implements MethodHandler {

    private static final Logger log = Logger.getLogger(JrrClassUtils.getCurrentClass().getName() );
    protected JavassistProxyFactory javassistProxyFactory ;
    protected volatile boolean handleHashCode = false;
    /**
     * Its return value is ignored, and it never sees the accessor call.
     */
    public  volatile MethodHandler beforeRun;

    public void setJavassistProxyFactory(JavassistProxyFactory javassistProxyFactory) {
        if (javassistProxyFactory == null) {
            throw new Error("javassistProxyFactory is null");
        }
        this.javassistProxyFactory = javassistProxyFactory;
    }

    /**
     * Receives every call except the accessor call and, when handleHashCode is true, the
     * no-argument hashCode.
     */
    public abstract Object invoke2(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable ;

    @Override
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {


        // This is checked first, so the factory is returned without running beforeRun or invoke2.
        if (isGetJavassistProxyFactory(thisMethod)) {
            return javassistProxyFactory;
        }
        if(beforeRun!=null){
            beforeRun.invoke(self, thisMethod, proceed,args);
        }
        String methodName = thisMethod.getName();
        if (handleHashCode) {
            if (thisMethod.getParameterTypes().length == 0) {
                if ("hashCode".equals(methodName)) {
                    return System.identityHashCode(self);
                }
            }
        }
        return invoke2(self, thisMethod, proceed, args);
    }

    protected boolean isGetJavassistProxyFactory(Method thisMethod) throws Throwable{
        return (thisMethod.getParameterTypes().length == 0) && thisMethod.getName().equals("_getJavassistProxyFactory");
    }
}
