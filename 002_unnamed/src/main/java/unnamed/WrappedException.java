/*
 * Unchecked exception that stores its message, a cause and an Exception in its own fields, while
 * the RuntimeException part is built with no message or cause. wrap chooses the constructor from
 * the runtime type of the thrown value. supplierOf turns a Loader call into a Supplier that
 * reports load failures through wrap. log writes the stored parts to a log4j Logger. All log and
 * message text comes from the strings table filled by the static initializer.
 */
package unnamed;

import rv3D.NotNull;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;

public class WrappedException extends RuntimeException
{
  private static final long serialVersionUID = 5323222760649590505L;

  /**
   * This field is separate from Throwable's own cause, which is never set, so getCause() returns
   * null rather than this field.
   */
  @NotNull
  public final Throwable cause;

  @NotNull
  public final Exception exception;

  @NotNull
  private final String message;

  WrappedException(
      @NotNull final String msg,
      @NotNull final Throwable cause,
      @NotNull final Exception exce)
  {
    // Each argument is checked, so any null argument makes construction throw
    // NullPointerException.
    this.exception = Objects.requireNonNull(exce);
    this.cause = Objects.requireNonNull(cause);
    this.message = Objects.requireNonNull(msg);
  }

  WrappedException(
      @NotNull final String msg,
      @NotNull final Throwable cause,
      @NotNull final Error error)
  {
    // The Error is wrapped so it fits the Exception field, and it stays reachable through
    // getTargetError.
    this(msg, cause, new RuntimeErrorException(error, error.getMessage()));
  }

  /**
   * Wraps an error or exception together with its cause.
   * @param msg
   * @param exce
   * @param throwable
   * @return
   */
  public static RuntimeException wrap(
      @NotNull final String msg,
      final Throwable exce,
      @NotNull final Throwable throwable)
  {
    // A null exce matches neither instanceof test and falls through to the last branch.
    if (exce instanceof Error error)
    {
      return new WrappedException(msg, throwable, error);
    }
    if (exce instanceof Exception exi)
    {
      return new WrappedException(msg, throwable, exi);
    }
    return new WrappedException(msg, throwable,
        new UnsupportedOperationException(strings[0], exce));
  } // -- wrap ---------------------------------------------------

  /**
   * Returns a supplier that loads the data for a key and wraps load failures.
   *
   * @param caller The loader that produces the data.
   * @param badKey The key to load.
   * @param cause
   * @return A supplier that may return the data of type TData.
   */
  public static <TKey, TData> Supplier<TData> supplierOf(
      final @NotNull Loader<TKey, TData> caller,
      final TKey badKey,
      final Throwable cause)
  {
    // Loading happens on each get call, not when the supplier is created.
    return () ->
    {
      try
      {
        final var data = caller.load(badKey);
        return data;
      } catch (final InterruptedException e)
      {
        // Re-sets the interrupt flag that catching cleared, then returns null, so get can yield
        // null.
        Thread.currentThread().interrupt();
        return null;
      } catch (final ExecutionException | IOException e)
      {
        // badKey must not be null here, or toString throws NullPointerException.
        final String msg = caller.toString() + strings[6] + badKey.toString();
        // The supplied cause fills both slots, so its type picks the wrapper: an Error cause ends
        // as a RuntimeErrorException, and a null cause makes the constructor throw
        // NullPointerException. Other runtime exceptions from load pass through unwrapped.
        throw WrappedException.wrap(msg, cause, cause);
      }
    };
  } // -- supplier-of --------------------------------------------

  public void log(@NotNull final Logger logger)
  {
    // Cancellations log one info line. Anything else logs four error lines: a fixed line, the
    // message, the exception and the formatted cause.
    if (isCancellation())
    {
      logger.info(strings[1], message);
    } else
    {
      logger.error(strings[7]);
      logger.error(strings[4], message);
      logger.error(strings[2], exception);
      logger.error(strings[3], Log.format(cause, strings[5]));
    }
  }

  /**
   * Looks only one level down, so an ExecutionException wrapping a CancellationException counts
   * but a deeper one does not.
   */
  private boolean isCancellation()
  {
    if (exception instanceof CancellationException)
      return true;

    return exception.getCause() instanceof CancellationException;
  }

  private static final String[] strings;

  /**
   * Fills strings from two literals read in turn. Each literal is cut into chunks, and every chunk
   * after the first takes its length from the character just before it. Each chunk is XORed
   * character by character with a key and a salt from index % 7, and the results are stored in
   * order. The first literal uses key 37 and the second uses key 112.
   */
  static
  {
    String[] decoded = new String[8];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0017';
    int offset = -1;
    outer: while (true)
    {
      int key = 37;
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      int mode = -1;
      while (true)
      {
        int currentMode = mode;
        int initialMode = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        int limit = charCount;
        char[] buffer = chars;
        int keyCopy = key;
        int checkEnd;
        if (charCount <= 1)
        {
          checkEnd = 0;
        } else
        {
          checkEnd = 1;
        }
        while (true)
        {
          if (checkEnd != 0)
          {
            int savedLimit = limit;
            char[] savedBuffer = buffer;
            int savedKey = keyCopy;
            limit = savedLimit;
            if (savedLimit <= index)
            {
              String value = new String(buffer).intern();
              int finalLimit = limit;
              // Mode -1 marks the first literal, and running out of it starts the second literal.
              // Mode 0 marks the second literal, and reaching its end publishes the table.
              switch (currentMode)
              {
              case 0:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(offset);
                  break;
                }
                strings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(offset);
                  continue outer;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0015';
                offset = -1;
                break;
              }
              key = 112;
              offset++;
              chunk = packed.substring(offset, offset + chunkLength);
              mode = 0;
              break;
            }
            checkEnd = 0;
            continue;
          }
          int mixKey = keyCopy;
          char[] target = buffer;
          int cursor = index;
          while (true)
          {
            char[] out = target;
            int slot = cursor;
            int xorKey = mixKey;
            char ch = target[cursor];
            int salt;
            switch (index % 7)
            {
            case 0:
              salt = 41;
              break;
            case 1:
              salt = 113;
              break;
            case 2:
              salt = 39;
              break;
            case 3:
              salt = 60;
              break;
            case 4:
              salt = 21;
              break;
            case 5:
              salt = 125;
              break;
            default:
              salt = 61;
              break;
            }
            out[slot] = (char) (ch ^ (xorKey ^ salt));
            index++;
            if (keyCopy != 0)
            {
              checkEnd = 1;
              break;
            }
            mixKey = keyCopy;
            target = buffer;
            cursor = keyCopy;
          }
        }
      }
    }
  }
} // -- wrapped-exception ----------------------------------------
