/*
 * Every proxy from JavassistProxyFactory implements this, so a caller can reach the creating
 * factory.
 */
package net.sf.privovia.utilities.javassist;

public interface InvokcationAccessor {

    JavassistProxyFactory _getJavassistProxyFactory();

}
