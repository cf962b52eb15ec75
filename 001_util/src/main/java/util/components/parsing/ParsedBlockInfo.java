/*
 * Records which kind of parsed block started and where it started. The position is kept as a
 * Points.Point2i with the column in x and the line in y. Constructors given no line or column
 * store -1 for them. getTrace wraps the start line in a StackTraceElement with empty class, method
 * and file names.
 */
package util.components.parsing;

import java.util.Objects;

import rv3D.NotNull;

import tuples.Points;

public class ParsedBlockInfo
{
    @NotNull
    protected ParsedBlock               m_eBlock;
    @NotNull
    protected Points.Point2i            m_posStart;

    public int getLineStart() { return m_posStart.y; }
    public int getColStart() { return m_posStart.x; }
    
    @NotNull
    public ParsedBlock getBlock() { return m_eBlock;}

    public ParsedBlockInfo(@NotNull ParsedBlock eBlock, int iLineStart, int iColStart)
    {
        m_eBlock = Objects.requireNonNull(eBlock);
        // Point2i takes x then y, so the column goes first and the line second.
        m_posStart = new Points.Point2i(iColStart, iLineStart);
    }
    
    public ParsedBlockInfo(@NotNull ParsedBlock eBlock, @NotNull Points.Point2i posStart)
    {
        // The point's y and x are passed as line and column to match the other constructor's
        // order.
        this(eBlock, posStart.y, posStart.x);
    }
    
    public ParsedBlockInfo(@NotNull ParsedBlock eBlock)
    {
        this(eBlock, -1, -1);
    }
    
    public ParsedBlockInfo(@NotNull ParsedBlock eBlock, int iLineStart)
    {
        this(eBlock, iLineStart, -1);
    }
    
    @Override
    public String toString()
    {
        return String.format("Block '%s' on Line %d", m_eBlock.getOpen(), getLineStart());
    }
    
    public StackTraceElement getTrace()
    {
        return new StackTraceElement("", "", "", m_posStart.y);
    }
}
