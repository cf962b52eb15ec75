/*
 * Pairs an arbitrary user object with a selection flag that starts unselected; both can be changed
 * freely after construction.
 */
package subscriptions;

public class SharedObject
{
    private boolean m_isSelected = false;

    private Object  m_userData   = null;

    public SharedObject()
    {
        m_userData = null;
    }

    public SharedObject(final Object obj)
    {
        m_userData = obj;
    }

    public boolean isSelected()
    {
        return m_isSelected;
    }

    public void setSelected(final boolean b)
    {
        m_isSelected = b;
    }

    public Object getUserData()
    {
        return m_userData;
    }

    public void setUserData(final Object obj)
    {
        m_userData = obj;
    }

}
