/*
 * Runs a layer preparation and load as a background task, reporting progress at 0 and then 100 and
 * driving a progress dialog when one exists. The layer is first asked to prepare for the bounds,
 * recursion flag and depth. Only if that succeeds is a store resolved and the items loaded, with
 * their string form stored as a layer property. The static block fills the string table used for
 * the dialog text and the property name.
 */
package unnamed;

import tuples.Points.Point3d;

class ApplyTask extends Task {
  final LayerDocument model;
  private final LayerDocument layer;
  private final Point3d bounds;
  private final boolean recursive;
  private final int depth;

  ApplyTask(final LayerDocument model,
            final LayerDocument layer, final Point3d bounds,
            final boolean recursive, final int depth) {
    this.model = model;
    this.layer = layer;
    this.bounds = bounds;
    this.recursive = recursive;
    this.depth = depth;
  }

  @Override
  public Integer doInBackground() {
    super.doInBackground();
    int progress = 0;
    setProgress(progress);
    if (progressDialog != null) {
      progressDialog.open(true, false, true, S_STR[1], progress);
    }
    if (this.layer.prepare(bounds, recursive, depth)) {
      // The store is null when the layer has no source or its source has no connection, and load
      // still runs with that null store.
      final AbstractStore store
          = layer.getSource() == null ? null : layer.getSource().getConnection() != null ?
              layer.getSource().getConnection().getStore() : null;
      final AbstractModel items
          = layer.load(store, null, recursive, depth);
      if (items != null) {
        layer.setProperty(S_STR[0], (Object) items.toString(), false);
      }
    }
    // Progress moves from 0 to 100 in one step, and Math.min keeps it at 100 or below.
    progress += 100;
    setProgress(Math.min(100, progress));
    if (progressDialog != null) {
      progressDialog.setActive(false);
    }
    // The result is carried only through the layer property, never through the return value.
    return null;
  }

  private static final String[] S_STR;

  // decodes the string table from its packed source
  static {
    final String[] strings = new String[2];
    int i = 0;
    final String packed = "";
    final int len = packed.length();
    char offset = '\u0017';
    int pos = -1;
    final int base = 26;
    while (true) {
      // Each chunk begins one past the previous length character and spans offset characters.
      final char[] chars = packed.substring(++pos, pos + offset).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
        case 0:
          key = 118;
          break;
        case 1:
          key = 96;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 90;
          break;
        case 4:
          key = 33;
          break;
        case 5:
          key = 14;
          break;
        default:
          key = 69;
          break;
        }
        // Each character is xored with base xor a key that cycles through seven values by index
        // mod 7.
        chars[index] = (char) (chars[index] ^ (base ^ key));
        index += 1;
      } while (index < chars.length);
      strings[i++] = new String(chars).intern();
      if ((pos += offset) >= len) break;
      offset = packed.charAt(pos);
    }
    S_STR = strings;
  }
}
