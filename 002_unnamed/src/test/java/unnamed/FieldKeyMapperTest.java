package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** FieldKeyMapper.lookupKey: the setting a header field kind is stored under. */
class FieldKeyMapperTest {

	@Test
	void mapsKindsToSettings() {
		assertEquals(GeneralKey.DATECREATION, FieldKeyMapper.lookupKey(Kind.DATE_CREATED, null));
		assertEquals(CoreKey.DATE_CREATED, FieldKeyMapper.lookupKey(Kind.DATE_SURVEY, null));
		assertEquals(CoreKey.NAME, FieldKeyMapper.lookupKey(Kind.NAME, null));
		assertEquals(GeneralKey.PRODUCERNAME, FieldKeyMapper.lookupKey(Kind.PRODUCER_NAME, null));
		assertNull(FieldKeyMapper.lookupKey(Kind.GRID_SIZE, null));
		assertNull(FieldKeyMapper.lookupKey(null, null));
	}
}
