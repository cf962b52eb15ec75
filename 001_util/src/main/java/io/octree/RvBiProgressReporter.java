/*
 * Holds read and write progress as fractions from 0 to 1, updated through accept as a two-argument
 * consumer, and formats them as percentages; started reports whether either has moved above zero.
 */
package io.octree;

import java.util.function.BiConsumer;

public class RvBiProgressReporter implements BiConsumer<Float, Float>
{
  private float m_read = 0f;
  public float getRead0to1() { return m_read; }
  private float m_writ = 0f;
  public float getWrit0to1() { return m_writ; }
  private String m_reader = "";
  private String m_writer = "";

  @Override
  public void accept(Float read, Float writ)
  {
    // A zero or negative argument leaves the stored value unchanged, so a caller can update one
    // side by passing 0 for the other.
    if (read > 0f) m_read = read;
    if (writ > 0f) m_writ = writ;
  }

  public void setReader(String reader) { this.m_reader = reader; }
  public String getReader() { return m_reader; }

  public void setWriter(String writer) { this.m_writer = writer; }
  public String getWriter() { return m_writer; }

  public String report() {
    // Fractions are scaled to percent, so a read of 0.5 prints as 50.00.
    return String.format("\tcurrent progress : read %.2f percent, written %.2f percent",100f*m_read,100f*m_writ);
  }

  public boolean started() { return m_read > 0. || m_writ > 0.; }

}
