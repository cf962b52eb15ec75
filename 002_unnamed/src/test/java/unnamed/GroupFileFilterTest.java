package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** GroupFileFilter: a filter of file types without a description is named after its first type. */
class GroupFileFilterTest {

	@Test
	void namedAfterFirstTypeWithoutDescription() {
		NameFilter png = new NameFilter("png");
		GroupFileFilter filter = new GroupFileFilter(null, png, new NameFilter("jpg"));
		assertEquals(png.toString(), filter.getDescription());
		assertArrayEquals(new FileExtension[] { png, new NameFilter("jpg") }, filter.getExtensions());
	}
}
