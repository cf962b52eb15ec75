package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** ItemData: a scheduled task's dates; the planned dates kept from the first shift; the row written as bytes. */
class ItemDataTest {

	private static Calendar at(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	@Test
	void shiftKeepsFirstPlannedDatesAndWriteGivesRow() throws Exception {
		ItemData d = new ItemData();
		d.setDates(at(1000), at(5000));
		d.setShifted(true);
		d.setDates(at(2000), null);
		d.setDuration(500);
		d.setShifted(true); // a second shift keeps the first planned dates
		assertEquals(1000, d.getOriginalStart().getTimeInMillis());
		assertEquals(5000, d.getOriginalEnd().getTimeInMillis());
		assertEquals(2500, d.getEnd().getTimeInMillis());

		d.setPosition(7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		d.write(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(7, in.readInt());
		assertEquals(2000, in.readLong());
		assertEquals(2500, in.readLong());
		assertFalse(in.readBoolean());
		assertTrue(in.readBoolean());
	}

	@Test
	void refreshBoundsFillsOnlyMissingLimits() {
		ItemData d = new ItemData();
		d.setDates(at(1000), at(2000));
		assertSame(d.getStart(), d.getMinStart());
		d.refreshBounds();
		assertEquals(1000, d.getEarliestStart().getTimeInMillis());
		assertNotSame(d.getStart(), d.getEarliestStart());
		d.setDates(at(3000), at(4000));
		d.refreshBounds();
		assertEquals(2000, d.getLatestEnd().getTimeInMillis());
		assertEquals(1000, d.getMaxStart().getTimeInMillis());
	}
}
