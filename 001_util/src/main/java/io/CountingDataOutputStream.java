/*
 * Wraps an output stream in a counting stream, so the number of bytes written through the
 * DataOutputStream methods can be read or reset.
 */
package io;

import java.io.DataOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

public class CountingDataOutputStream extends DataOutputStream
{           
    //---------------------------------------------------------------//
    // MEMBERS
    //---------------------------------------------------------------//
    
    final CountingOutputStream m_cos = (CountingOutputStream)this.out;
    
    //---------------------------------------------------------------//
    // INIT
    //---------------------------------------------------------------//
    
    public CountingDataOutputStream( OutputStream out )
    {
        // The wrapper reaches super before field initializers run, so the m_cos cast of this.out
        // succeeds.
        super( new CountingOutputStream( out ) );
    }
    
    public CountingOutputStream getStream()
    {
        return m_cos;
    }
    
    public long getByteCount()
    {
        return m_cos.getByteCount();
    }
    
    public long resetByteCount()
    {
        // Returns the count accumulated before the reset.
        return m_cos.resetByteCount();
    }
    
}
