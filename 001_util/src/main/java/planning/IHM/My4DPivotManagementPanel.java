/*
 * Shows and extends the list of timed pivots attached to one scenario element, on top of a base
 * time-visualisation panel that owns the table model, date pickers and checkbox fields. The
 * constructor titles the two inherited panels and then calls createPanels, which is expected to
 * call back into createMiddleOfMainPanel, getmodelColumnName and
 * fillModelWithExistingScenarioEltContent. Clicking "Ajouter" builds a PivotObjectTimed from the
 * pivot editor and the date pickers. It appends that object to the element's pivot list and adds a
 * matching table row, so the list and the table stay in step.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.helper.ObjectTimed;
import planning.helper.PivotMatrixEdition;
import planning.helper.PivotObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;

import util.gen.RvUtilDate;

public class My4DPivotManagementPanel extends My4DObjectVisualizationTimePanel {

	public My4DPivotManagementPanel(String name, RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		super(name, module, scenarioElt);

		m_topOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Paramètres Scénario Element", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null),
				"Paramètres de la gestion d'ajout de Pivot", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		createPanels();
	}

	@Override
	protected void createMiddleOfMainPanel() {
		Matrices.Mat4f scenarioEltMtx = m_scenarioElt.getTransformableItem().getLocalToWorldTransformationMatrix();

		// The row counter is mutable so that the pivot editor can move it past the rows it fills,
		// and so that the checkbox listener can read its value at click time. Concatenating it
		// into a constraint string uses its current value.
		AtomicInteger pos = new AtomicInteger(5);
		PivotMatrixEdition pivotMatrixEdition = RvMy4DHelper.pivotMatrixEdition(m_middleOfMainPanel, "Nom du Pivot:",
				"center", scenarioEltMtx, pos);
		pivotMatrixEdition.addListener();
		pivotMatrixEdition.hasToBeVisible(true);
		pivotMatrixEdition.hasToBeEnable(true);

		JPanel datePanel = new JPanel();
		datePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		JLabel hookTimeLabel = new JLabel("Temps d'utilisation:");
		m_middleOfMainPanel.add(hookTimeLabel, "cell 0 " + pos + ",growx");
		hookTimeLabel.setToolTipText(getPopupDescription());

		m_hookTimeCB = new JCheckBox("Tout le temps", true);
		m_middleOfMainPanel.add(m_hookTimeCB, "cell 1 " + pos + ",growx");
		m_hookTimeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = ((JCheckBox) e.getSource());
				boolean selected = source.isSelected();
				if (selected == true) {
					m_middleOfMainPanel.remove(datePanel);
				} else {
					// By the time of a click, pos has already been raised by 2 at the end of this
					// method. If the checkbox row was 7, pos is 9 and the date panel goes into row
					// 8, between the checkbox and the "Ajouter" button.
					m_middleOfMainPanel.add(datePanel, "cell 0 " + (pos.get() - 1) + ",growx");
				}

				// The layout changed, so the panel is validated and repainted for the date panel
				// to appear or disappear.
				validate();
				repaint(50);
			}
		});
		JButton startDateButton = new JButton("Choisir date de début");
		startDateButton.addActionListener(e -> {
			m_startDateTimePicker.setVisible(true);
		});
		datePanel.add(startDateButton, "flowx,cell 0 0,growx");

		JButton endDateButton = new JButton("Choisir date de fin");
		endDateButton.addActionListener(e -> {
			m_endDateTimePicker.setVisible(true);
		});
		datePanel.add(endDateButton, "flowx,cell 1 0,growx");

		JButton btnNewButton = new JButton("Ajouter");
		btnNewButton.addActionListener(e -> {
			String name = pivotMatrixEdition.nameLb.getText();
			boolean bAlwaysHooked = m_hookTimeCB.isSelected();
			Date startDate = m_startDateTimePicker.getDate();
			Date endDate = m_endDateTimePicker.getDate();
			// The relative matrix is read from the editor when the button is clicked, so it
			// reflects the latest edits and not the matrix at panel creation.
			Matrices.Mat4f pivotRelatifMtx = pivotMatrixEdition.deltaPivotMtx;

			// The id comes from nextFreeId over the element's current pivot list, and the scenario
			// element's start time is passed in milliseconds.
			PivotObjectTimed pivotObjTimed = new PivotObjectTimed(
					nextFreeId(m_scenarioElt.getPivotObjectTimedList()), name, pivotRelatifMtx,
					m_scenarioElt.getStartDate().getTimeInMillis(), bAlwaysHooked, startDate.getTime(),
					endDate.getTime());
			m_scenarioElt.getPivotObjectTimedList().add(pivotObjTimed);

			// The row layout is the same as in fillModelWithExistingScenarioEltContent and matches
			// the six column titles, so loaded pivots and newly added pivots look identical.
			Object[] data = { pivotObjTimed.getId(), pivotObjTimed.getName(),
					pivotObjTimed.getRelativePivot().toString(),
					RvMy4DHelper.getDurationSmartString(pivotObjTimed.getDuration()),
					RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getStartDate()), "dd.MM.yyyy HH:mm:ss"),
					RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getEndDate()), "dd.MM.yyyy HH:mm:ss") };
			m_model.addRow(data);
		});
		// Skips one row past the date panel's slot so the button sits below it.
		pos.set(pos.get() + 2);
		m_middleOfMainPanel.add(btnNewButton, "cell 0 " + pos + " 4 " + pos + ",growx");

	}

	protected Object[] getmodelColumnName() {
		// titre des colonnes
		Object[] columnNames = { "Id", "Nom", "Pivot", "Durée", "date de début", "date de fin" };

		return columnNames;
	}

	@Override
	protected List<? extends ObjectTimed> getTimedList() {
		return m_scenarioElt.getPivotObjectTimedList();
	}

	protected void fillModelWithExistingScenarioEltContent() {
		// Fills the table once with the pivots already stored on the element, one row each. An
		// empty list leaves the table empty.
		if (m_scenarioElt.getPivotObjectTimedList().size() > 0) {

			for (PivotObjectTimed pivotObjTimed : m_scenarioElt.getPivotObjectTimedList()) {
				Object[] data = { pivotObjTimed.getId(), pivotObjTimed.getName(),
						pivotObjTimed.getRelativePivot().toString(),
						RvMy4DHelper.getDurationSmartString(pivotObjTimed.getDuration()),
						RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getStartDate()), "dd.MM.yyyy HH:mm:ss"),
						RvUtilDate.getDateTimeString(new Date(pivotObjTimed.getEndDate()), "dd.MM.yyyy HH:mm:ss") };
				m_model.addRow(data);
			}
		}

	}

}
