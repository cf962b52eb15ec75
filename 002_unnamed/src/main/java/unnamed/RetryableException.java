/*
 * Unchecked exception with no state beyond what RuntimeException provides.
 */
package unnamed;

public class RetryableException extends RuntimeException
{
}
