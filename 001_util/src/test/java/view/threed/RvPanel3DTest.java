package view.threed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.appstate.RvAppState;
import io.xml.RvXmlHelper;
import main.MySurveyAppState;
import main.MySurvey_Core;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class RvPanel3DTest {

	@Test
	void appXmlNamesTheMainThreeDViewByItsNumber() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MySurveyAppState appState = new MySurveyAppState();
		appState.setCore(new MySurvey_Core(MySurveyConfiguration.getcurrent()));
		appState.configurationManager().readXML(RvPanel3DTest.class.getResource("/PROGRAMDATA/config.xml"));
		// as the main window's 3D dock makes its panel, the first of its 3D views
		RvPanel3D panel = new RvPanel3D(appState, RvAppState.PanelContentMode.AUTOMATIC, true, null);
		panel.setCustomId(0);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("ApplicationContext");
		doc.appendChild(root);
		panel.writeXML(doc, root);
		// the start reads it back into the 3D view of this index
		assertEquals(0, RvXmlHelper.getIntValue((Element) root.getElementsByTagName("view3D").item(0), "index"));
	}
}
