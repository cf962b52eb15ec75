/*
 * Pairs a consumer with a message that describes it, so callers can run the action and read its
 * context. The constructor rejects a null action, and when no context is given it falls back to a
 * plain message built from the string table.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.Objects;
import java.util.function.Consumer;

public class ActionBinding<T> {

  @NotNull
  final Consumer<T> action;
  @NotNull
  final LocalizedMessage context;

  /**
   * Filled once by the static block. Index 0 is the fallback context text and index 1 is the
   * message given when the action is null.
   */
  private static final String[] strings;
  static {
    String[] strs = new String[2];
    String idx = "";
    int len = idx.length(), sz = 12, j = -1, count = 0, key = 0, zz = 0,
        yy = 0;
    char[] data = null;
    while (true) {
      // Each pass cuts one segment and XORs every char with a key that cycles through seven
      // values. It then interns the result and stores it. The length of each later segment is read
      // from the char that follows the previous segment.
      String s = idx.substring(++j, j + sz);
      data = s.toCharArray();
      key = 0;
      do {
        zz = key % 7;
        yy = (zz == 0) ? 41
            : (zz == 1) ? 36
                : (zz == 2)
                    ? 106
                    : (zz == 3)
                        ? 122
                        : (zz == 4)
                            ? 86
                            : (zz == 5) ? 97 : 46;
        data[key] = (char) (data[key] ^ (25 ^ yy));
        ++key;
      } while (key < data.length);
      s = new String(data).intern();
      strs[count++] = s;
      if ((j += sz) >= len) {
        break;
      }
      sz = idx.charAt(j);
    }
    strings = strs;
  }

  ActionBinding(@NotNull Consumer<T> action, @Nullable LocalizedMessage ctx) {
    this.action = Objects.requireNonNull(action, strings[1]);
    this.context = (ctx == null) ? new PlainMessage(strings[0]) : ctx;
  }

  // Perform the action
  public void accept(T subject) {
    action.accept(subject);
  }

  public LocalizedMessage getContext() {
    return context;
  }
}
