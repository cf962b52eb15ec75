package system;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Per host and project settings of a user are found again under the names they were stored with. */
class MySurveyUserTest {

	@Test
	void projectConfigOfALowerCaseHostIsFound() {
		MySurveyUser user = new MySurveyUser("os", "");
		UserHostconfig config = new UserHostconfig("pc01", null);
		config.setProjectID("site_x");
		user.addHostConfig(config);
		assertSame(config, user.getHostConfigForProject("pc01", "site_x"));
	}
}
