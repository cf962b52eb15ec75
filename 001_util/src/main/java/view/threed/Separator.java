/*
 * An immediate-mode component one pixel high, whose width is four fifths of its parent's, measured
 * on the first request and then cached.
 */
package view.threed;

import ui.immediate.ImmediateModeComponent;

final class Separator extends ImmediateModeComponent
{

    /**
     * True while the parent's width is being read, and layoutMe reports false during that time.
     */
    private boolean m_isMeasuring;
    private int m_size;

    public Separator()
    {
        super();
        setVisible(true);
    }

    @Override
    protected boolean layoutMe()
    {
        return !m_isMeasuring;
    }

    @Override
    public int getWidth()
    {
        // Measured only while the cached size is not positive. For example, a parent 500 wide
        // gives 400, which is kept even if the parent resizes later. A parent width of 1 gives 0
        // (1*4/5), so measurement is retried on the next call.
        if (m_size <= 0 && m_parent != null)
        {
            try
            {
                m_isMeasuring = true;
                m_size = m_parent.getWidth() * 4 / 5;
            } finally
            {
                // Reset in finally so an exception from the parent cannot leave layout disabled.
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

};
