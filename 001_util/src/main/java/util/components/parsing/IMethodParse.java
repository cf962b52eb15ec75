/*
 * Describes a callable method by its key and minimum parameter count.
 */
package util.components.parsing;

public interface IMethodParse
{
    String getKey();
    int getMinParams();
} // IMethodParse interface
