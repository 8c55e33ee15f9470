/*
 * Stand-in for the reflection library's class reference: anything that names a Java class.
 */
package reflect;

public interface ClassSupplier {
    Class<?> getJavaClass();
}
