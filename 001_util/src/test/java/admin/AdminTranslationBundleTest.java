package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import preferences.Translation;

/** The admin start's own translation bundle, PROGRAMDATA.lang, as its worker sets it up. */
class AdminTranslationBundleTest {

	@Test
	void adminStartFindsItsBundle() throws Exception {
		Translation.init();
		Class<?> adminTranslation = Class.forName("admin.MySurveyAdminProject_Application$AdminTranslation");
		Method init = adminTranslation.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
		Method getString = adminTranslation.getDeclaredMethod("getString", String.class);
		getString.setAccessible(true);
		// the bundle ships empty: a key shows as itself between exclamation marks
		assertEquals("!title!", getString.invoke(null, "title"));
	}
}
