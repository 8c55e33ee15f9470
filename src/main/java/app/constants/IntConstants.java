/*
 * Holds five fixed int values as public static final constants for other code to read.
 */
package app.constants;

public final class IntConstants {
    /**
     * Compile-time constants are copied into the classes that use them, so changing a value means
     * recompiling those classes.
     */
    public final static int firstValue = 270168685;
    public final static int secondValue = 1742559519;
    public final static int thirdValue = 314198253;
    public final static int fourthValue = 1641973339;
    public final static int fifthValue = 1446402441;
}
