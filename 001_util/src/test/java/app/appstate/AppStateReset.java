package app.appstate;

import java.lang.reflect.Field;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import app.project.RvProjectManager;

/**
 * Drops the single application state and project manager a test made, so the next test (or test
 * class) can make its own and the others see none.
 */
public class AppStateReset implements AfterEachCallback {

	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		for (Class<?> c : new Class<?>[] { RvAppState.class, RvProjectManager.class }) {
			Field current = c.getDeclaredField("s_current");
			current.setAccessible(true);
			current.set(null, null);
		}
	}
}
