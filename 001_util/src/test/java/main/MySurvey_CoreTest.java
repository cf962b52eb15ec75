package main;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import deviation.RvDeviationAnalysisConfig;
import gallerix.epr2.FerraillageConfig;
import main.launch.MySurvey_Application;
import orys.orga.RvDUS;
import planning.RvMy4D;
import system.MySurveyConfiguration;
import tag.orga.RvTag;
import tuples.Col3f;
import util.config.ConeTemplatesConfig;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

/** Each licensed module's configuration is read from the program's data folder and set at start. */
class MySurvey_CoreTest {

	private static RvConfigurationManager read(Path data, String name) throws Exception {
		RvConfigurationManager mgr = new RvConfigurationManager();
		assertTrue(mgr.readXML(data.resolve(name).toUri().toURL()), name);
		return mgr;
	}

	@Test
	void moduleConfigurationsAreReadAndSetAtStart() throws Exception {
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		Path data = conf.get_APPLICATION_DATAPATH();

		RvDUS.set(read(data, "CONFIG_DAC.xml"));

		RvTag.set(read(data, "CONFIG_TAG.xml"));
		RvMy4D.set(read(data, "config_planning.xml"));
		assertEquals("field: name", RvTag.browserTableStructure()[0].split(", ")[1]); // the tag window's columns
		// the icons that the tag legend and the planning window's buttons load by these names
		for (RvConfigurationManager mgr : new RvConfigurationManager[] { RvTag.paramManager, RvMy4D.paramManager })
			for (Object icon : mgr.getKeys())
				if (!icon.toString().toLowerCase().contains("browsertable")) // the table structures beside them
					assertNotNull(Rv_Resourceloader.getResource(mgr.getString(icon)), icon.toString());
		for (String image : new String[] { RvMy4D.IMG_HAS_NO_VOLUME, RvMy4D.IMG_HAS_COACTIVITY, RvMy4D.IMG_HAS_NO_COACTIVITY, RvMy4D.IMG_ISNT_MY4D_DATA, RvMy4D.IMG_ANIMATED_OBJECT })
			assertNotNull(RvMy4D.getBufferedImage(image), image);

		RvDeviationAnalysisConfig.set(read(data, "CONFIG_DEVIATION.xml"));
		assertEquals(6, RvDeviationAnalysisConfig.browserTableStructure().length);
		FerraillageConfig.set(read(data, "CONFIG_FERRAILLAGE.xml"));
		assertNotNull(FerraillageConfig.browserTableStructure());

		// config.xml is read into the same manager first; the module file adds its own items
		for (String name : new String[] { "CONFIG_LORRANIX.xml", "CONFIG_CLASH.xml" })
			assertNotNull(read(data, name).get("panelBackgroundColor", Col3f.class), name);

		ConeTemplatesConfig cones = new ConeTemplatesConfig();
		cones.readXML(data.resolve("CONFIG_CONE_TEMPLATES.xml").toFile());
		assertEquals("Cone 45", cones.getConeTemplates().get(0).toString()); // listed by its name: it has no label key
		assertEquals(2f, cones.getConeTemplates().get(0).getConeTemplateItems().get(0).computeHeight(2f));
	}

	@Test
	void launchFileKeepsTheLicensedModulesAndNamesTheAnnotationButton() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		preferences.Translation.init();
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.initialize_ApplicationPaths(MySurvey_Application.class);
		MySurvey_Core core = new MySurvey_Core(conf);
		Method load = MySurvey_Core.class.getDeclaredMethod("load_forClasspath", String.class);
		load.setAccessible(true);
		load.invoke(core, conf.get_APPLICATION_DATAPATH().resolve("LAUNCH.txt").toString());
		assertTrue(Feature.allAvailable(Feature.PLATINE_DETECTION, Feature.RFTAG, Feature.PLANNING, Feature.MY4D_EXTENDED));
		// the item toolbar's update needs the annotation split button that a class 3202 line makes
		assertTrue(((List<?>) core.getFilenameManager().getConfigurationItem("EDIT_BUTTON")).stream().anyMatch(b -> b.toString().split("#")[4].equals("3202")));
	}
}
