package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Edition.parseEdition: the edition named in a licence header "** VERSION=<code> **". */
class EditionTest {

	@Test
	void parsesCodeFromHeader() {
		assertEquals(Edition.EXPERT, Edition.parseEdition("** VERSION=EXPERT **"));
		assertEquals(Edition.DACVIEWER, Edition.parseEdition("** VERSION=DAC_VIEWER ** more"));
		assertTrue(Edition.isKnown(Edition.parseEdition("** VERSION=DAC **")));
	}

	@Test
	void malformedOrUnknownHeaderIsUndefined() {
		assertEquals(Edition.UNDEFINED, Edition.parseEdition("** VERSION=EXPERT"));
		assertEquals(Edition.UNDEFINED, Edition.parseEdition("VERSION=EXPERT **"));
		assertEquals(Edition.UNDEFINED, Edition.parseEdition("** VERSION=DACVIEWER **")); // the enum name is not the code
		assertEquals(Edition.UNDEFINED, Edition.parseEdition(null));
		assertFalse(Edition.isKnown(Edition.UNDEFINED));
	}
}
