/*
 * Draws as a one-pixel-high line whose width is four fifths of its parent's width, computed once
 * and then cached.
 */
package ui.immediate;

/**
 * A horizontal line.
 *
 */
public final class Separator extends ImmediateModeComponent
{

    private boolean m_isMeasuring;
    private int m_size;

    public Separator()
    {
        setVisible(true);
    }

    @Override
    protected boolean layoutMe()
    {
        // False while measuring, so the parent's getWidth leaves this separator out instead of
        // calling back into it.
        return !m_isMeasuring;
    }

    @Override
    public int getWidth()
    {
        if(m_size<=0 && m_parent != null){
            try{
                m_isMeasuring = true;
                // For example, a parent width of 112 gives 448 / 5 = 89 after integer division;
                // without a parent the width stays 0 and is tried again on the next call.
                m_size = m_parent.getWidth() * 4/5;
            }finally{
                m_isMeasuring = false;
            }
        }
        return m_size;
    }

    @Override
    public int getHeight()
    {
        return 1;
    }

    @Override
    protected int getBlanketEventMask()
    {
        return 0;
    }
}
