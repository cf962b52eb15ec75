/*
 * Declares read, write and delete checks against a ClipboardState, with date-bound variants, plus
 * read-only, enabled and expiry queries.
 */
package unnamed;

import java.util.Date;

public interface PermissionChecker {

  boolean isReadOnly();

  boolean isEnabled();

  boolean canRead(ClipboardState layer);

  boolean canWrite(ClipboardState layer);

  boolean canReadSince(ClipboardState layer, Date since);

  boolean canWriteSince(ClipboardState layer, Date since);

  boolean canDelete(ClipboardState layer);

  boolean isExpired(Date date);
}
