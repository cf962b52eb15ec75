/*
 * Unchecked exception recording the FileRecordSource, file and position where a read failed. One
 * constructor takes a message text; the other keeps the underlying exception as its cause and
 * takes its message from that exception's toString.
 */
package unnamed;

import java.io.File;

class ReadFailure extends RuntimeException
{
  private File file;
  final FileRecordSource source;
  private int position;

  public ReadFailure(
      final FileRecordSource source,
      final String message,
      final File file,
      final int position)
  {
    super(message);
    this.source = source;
    this.file = file;
    this.position = position;
  } // -- read-failure -------------------------------------------

  public ReadFailure(
      final FileRecordSource source2,
      final Exception thrown,
      final File file1,
      final int pos1)
  {
    super(thrown);
    this.source = source2;
    this.file = file1;
    this.position = pos1;
  } // -- read-failure -------------------------------------------
} // -- read-failure ---------------------------------------------
