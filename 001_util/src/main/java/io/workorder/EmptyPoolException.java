/*
 * Unchecked exception that declares no message or fields of its own.
 */
package io.workorder;

public class EmptyPoolException extends RuntimeException
{
}
