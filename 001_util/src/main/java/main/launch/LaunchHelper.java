/*
 * Declares an empty public class with no fields or methods.
 */
package main.launch;

public class LaunchHelper {
}
