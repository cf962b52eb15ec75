/*
 * Wraps an input stream so that every byte read or skipped is counted, and reports positions
 * shifted by a start offset given at construction. The constructor creates the counting wrapper
 * and makes it the DataInputStream source. The skip override loops until the request is met or the
 * stream ends.
 */
package io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class CountingDataInputStream extends DataInputStream 
{           
    //---------------------------------------------------------------//
    // MEMBERS
    //---------------------------------------------------------------//
    
    final CountingInputStream m_cis = (CountingInputStream)this.in; 
    protected final long m_iStartOffset;
    
    //---------------------------------------------------------------//
    // ACCESSORS
    //---------------------------------------------------------------//
    
    public long getStartOffset(){ return m_iStartOffset; }
    
    //---------------------------------------------------------------//
    // INIT
    //---------------------------------------------------------------//
    
    public CountingDataInputStream( InputStream in ) 
    {
        this( in, 0 );
    }
    
    public CountingDataInputStream( InputStream in, long iStartOffset ) 
    {
        // Field initializers run after super returns, so the m_cis cast of this.in always sees
        // this CountingInputStream.
        super( new CountingInputStream( in ) );
        m_iStartOffset = iStartOffset;
    }
    
    public CountingInputStream getStream()
    {
        return m_cis;
    }
    
    public long getByteCount()
    {
        // The result is the start offset plus the bytes consumed so far, e.g. an offset of 512
        // with 100 bytes read gives 612.
        return getStartOffset() + getStream().getByteCount();
    }
    
    public long resetByteCount()
    {
        // Returns the count from before the reset; the start offset is not part of it and keeps
        // applying in getByteCount.
        return getStream().resetByteCount();
    }
    
    //---------------------------------------------------------------//
    // OVERRIDE
    //---------------------------------------------------------------//
    
    @Override
    public long skip( long length ) throws IOException 
    {
        long iRem = length, iSkipped;
        
        // The wrapped skip may skip fewer bytes than asked, so the loop repeats. Asking for 100
        // when the wrapper skips 60 then 40 returns 100; 60 then 0 returns 60.
        while( iRem > 0 )
        {
            iSkipped = getStream().skip( iRem );
            if ( iSkipped <= 0 )
                break; // end of stream reached
            iRem -= iSkipped;
        }
        
        return length - iRem;
    }
    
}
