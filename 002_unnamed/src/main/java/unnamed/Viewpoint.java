package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points.Point3d;

import java.util.Objects;

public record Viewpoint(
    @NotNull BaseItem locator,
    @NotNull Point3d position,
    ImageRequest source,
    @NotNull Double fov,
    @NotNull PovPanel parent
  )
{
  private static int[] flowFlags;
  private static final String[] strings;

  static
  {
    String[] decoded = new String[5];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0006';
    setFlowFlags(null);
    int offset = -1;
    outer: while (true)
    {
      int key = 115;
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
                chunkLength = '\u0011';
                offset = -1;
                break;
              }
              key = 32;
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
              salt = 54;
              break;
            case 1:
              salt = 38;
              break;
            case 2:
              salt = 39;
              break;
            case 3:
              salt = 95;
              break;
            case 4:
              salt = 108;
              break;
            case 5:
              salt = 91;
              break;
            default:
              salt = 105;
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

  public void setPosition(final Point3d p)
  {
    position.set(p);
  }

  //
  // Constructors.
  //
  public Viewpoint(
      @NotNull final PovPanel panel,
      @NotNull final BaseItem locator,
      @NotNull final Double fov,
      final ImageRequest src)
  {
    this( //
        Objects.requireNonNull(locator, strings[1]),
        new Point3d(),
        src,
        fov,
        panel);
    // Logs the calling method for every new instance.
    Log.Logger2.debug(strings[2] + this + strings[0] + new Throwable().getStackTrace()[1].getMethodName());
  } // -- viewpoint ----------------------------------------------

  @Override
  public String toString()
  {
    var panel = parent.getTitle();
    var spot = locator.getName();
    return strings[3] + panel + strings[4] + spot;
  }

  @Nullable
  public String getLocatorName()
  {
    return locator != null ? locator.getName() : null;
  }

  @Override
  public int hashCode()
  {
    return (locator.hashCode() //
        ^ source.hashCode()) //
        ^ fov.hashCode() //
        ^ position.hashCode();
  }

  @Override
  public boolean equals(final Object obj)
  {
    return obj instanceof Viewpoint other && isSameAs(other);
  }

  public boolean isSameAs(final Viewpoint mh)
  {
    if (mh == null)
      return false;

    // Equality is decided by the locator alone.
    if (locator == null)
    {
      return mh.locator == null;
    }
    return locator.equals(mh.locator);
  }

  public static void setFlowFlags(final int[] flags)
  {
    Viewpoint.flowFlags = flags;
  }

  public static int[] getFlowFlags()
  {
    return flowFlags;
  }
}
