/*
 * Abstract subclass of PM_Base with no members of its own.
 */
package properties;

public abstract class PM_Node extends PM_Base
{

}
