/*
 * Holds a base API address in a public, mutable static field.
 */
package Utils;

public class Soap {

    public static String BaseURL = "http://203.0.113.10/E-Quarry-App/api/activation";
}
