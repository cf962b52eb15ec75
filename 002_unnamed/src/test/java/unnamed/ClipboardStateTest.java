package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** ClipboardState.begin: the selection handed in is checked and kept for the cut or copy. */
class ClipboardStateTest {

	private static PermissionChecker selection(boolean readOnly, boolean enabled) {
		return new PermissionChecker() {
			@Override public boolean isReadOnly() {return readOnly;}
			@Override public boolean isEnabled() {return enabled;}
			@Override public boolean canRead(ClipboardState layer) {return true;}
			@Override public boolean canWrite(ClipboardState layer) {return true;}
			@Override public boolean canReadSince(ClipboardState layer, Date since) {return true;}
			@Override public boolean canWriteSince(ClipboardState layer, Date since) {return true;}
			@Override public boolean canDelete(ClipboardState layer) {return true;}
			@Override public boolean isExpired(Date date) {return false;}
		};
	}

	@Test
	void beginChecksTheGivenSelectionNotThePreviousOne() {
		ClipboardState state = new ClipboardState(null);
		PermissionChecker first = selection(true, true);
		Date now = new Date();
		assertTrue(state.begin(ClipAction.COPY, first, now));
		assertSame(first, state.selectionA);
		assertSame(now, state.timestamp);
		assertFalse(state.begin(ClipAction.CUT, selection(true, false), now));
		assertSame(first, state.selectionA);
	}
}
