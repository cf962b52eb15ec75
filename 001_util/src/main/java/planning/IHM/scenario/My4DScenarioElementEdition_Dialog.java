/*
 * A dialog for editing one scenario element. The constructor stores the element and calls
 * createPanels. mainPanelContent builds the edition panel, registers it as a planning listener and
 * as a DE item listener on m_appState, and places it in the main panel. OK applies the panel's
 * settings and then restores the animated object's position, while cancel only restores the
 * position; both then hide the dialog. getPopupDescription returns the HTML help text.
 */
package planning.IHM.scenario;

import java.awt.Dimension;

import planning.IHM.My4DGUIModel;
import planning.RvMy4DModule;
import planning.my4DElement.scenario.My4DynScenarioElement;

/**
 * gérante du JFrame d'édition d'un élément de scénario
 *
 */
public class My4DScenarioElementEdition_Dialog extends My4DGUIModel {

	protected My4DynScenarioElement m_scenarioElt = null;

	private My4DScenarioElementEditionPanel m_scenarioElementEditionPanel = null;

	public My4DScenarioElementEdition_Dialog(String name, RvMy4DModule module, My4DynScenarioElement scenarioElt) {

		super(name, module, (byte) 6);
		setPreferredSize(new Dimension(1000, 400));
		// Stored before createPanels, because mainPanelContent reads this field when it builds the
		// edition panel.
		m_scenarioElt = scenarioElt;

		createPanels();
	}

	@Override
	protected void mainPanelContent() {

		// Stays null until this runs, and both button actions dereference it.
		m_scenarioElementEditionPanel = new My4DScenarioElementEditionPanel(this, m_scenarioElt);
		addPlanningListener(m_scenarioElementEditionPanel);
		m_appState.addDEItemListener(m_scenarioElementEditionPanel);
		m_mainPanel.add(m_scenarioElementEditionPanel, "cell 0 0,grow");
	}

	@Override
	protected void okButtonAction() {

		// Order: the panel's settings are applied first, then the animated object is put back, and
		// then the dialog is hidden.
		m_scenarioElementEditionPanel.applySetting();

		m_scenarioElementEditionPanel.resetAnimatedObjectPosition();

		setVisible(false);
	}

	@Override
	protected void cancelButtonAction() {

		// Cancel skips applySetting, so only the position reset takes place.
		m_scenarioElementEditionPanel.resetAnimatedObjectPosition();

		setVisible(false);
	}

	@Override
	public String getPopupDescription() {

		String title = "Aide";
		String content = "<HTML>";
		content += "  <BODY>";
		// title is a non-null literal just above, so the heading is always added.
		if (title != null) {
			content += "<H2>" + "<font color=\"black\">" + title + "</H2></font>";
		}
		content += "<p>\"Objet\":</p>";
		content += "<p>- Sélectionner l'objet à animer.</p>";
		content += "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";
		content += "<p></p>";
		content += "<p>\"Cinématique\":</p>";
		content += "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
		content += "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";
		content += "<p></p>";
		content += "<p>\"Top Chrono\":</p>";
		content += "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
		content += "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";
		content += "<p></p>";
		content += "<p>\"Position initiale\":</p>";
		content += "<p>- Permet de définir la position de départ de l'objet animé</p>";
		content += "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";
		content += "<p></p>";
		content += "<p>\"Pivot\":</p>";
		content += "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";
		content += "<p></p>";
		content += "  </BODY>";
		content += "</HTML>";

		return content;

	}
}
