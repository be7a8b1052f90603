/*
 * Declares a public class that has no fields, constants or methods.
 */
package nz.co.norvoza.androidutil;

public class Constants {
}
