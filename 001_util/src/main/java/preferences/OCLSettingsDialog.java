/*
 * Builds a settings panel with two titled sections: an OpenCL device chooser and a row of buttons
 * that open projection pattern dialogs. The constructor fetches the GPU, demolition and clash
 * manager singletons, then builds the device section before the projection section, because the
 * projection section reads the device list that the first one fills. Choosing a device asks the
 * GPU manager to switch to it and, on success, persists the user configuration. When no device is
 * available, both sections are disabled as a whole.
 */
package preferences;

import clash.RvClashManager;

import com.jogamp.opencl.CLDevice;

import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.Feature;

/**
 * Panel used for OCL settings
 */
public class OCLSettingsDialog extends JPanel
{
	private static final long serialVersionUID = 1L;
	RvGPUManager m_hGPUMan;
	RvDemoManager m_hDemoMan;
	RvClashManager m_hClashGuy;
	/**
	 * Devices in the same order as the combo entries, so a combo index maps straight to a device;
	 * the list is empty when the GPU manager is not ready.
	 */
	private transient List<CLDevice> m_devices; // no need to serialize this
																							// type

	/**
	 * Create the panel.
	 */
	public OCLSettingsDialog()
	{
		setLayout(new MigLayout("aligny top", "[grow]", "[][][]"));
		m_hDemoMan = RvDemoManager.getInstance();
		m_hGPUMan = RvGPUManager.getInstance();
		m_hClashGuy = RvClashManager.getInstance();
		// Must run before createPanelProjection, which checks m_devices to decide whether to
		// disable its panel.
		createPanelDevices();
		createPanelProjection();
	}

	private void createPanelDevices()
	{
		final int curInd;
		m_devices = m_hGPUMan.isReady() ? m_hGPUMan.getAllDevices() : new ArrayList<>();
		Vector<String> strDevices = new Vector<>();
		// Stays -1 when the manager's current device is not in the list; devices are compared by
		// reference, so an equal but distinct object does not match.
		int temp = -1;
		for (int i = 0; i < m_devices.size(); ++i)
		{
			strDevices.add(m_devices.get(i).getName());
			if (m_devices.get(i) == m_hGPUMan.getDevice())
				temp = i;
		}
		curInd = temp;

		JPanel panelOCL = new JPanel();
		panelOCL.setBorder(new TitledBorder(null, "OpenCL", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));
		panelOCL.setLayout(new MigLayout("", "[grow]", "[][][]"));
		add(panelOCL, "cell 0 0,growx");

		JLabel labelDevice = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.selectedDevice") + ":");
		panelOCL.add(labelDevice, "cell 0 0,growx");

		JComboBox<String> listCLDevices = new JComboBox<String>(strDevices);
		panelOCL.add(listCLDevices, "cell 1 0,growx");
		// The selection is set before the listener is attached, so filling the combo never
		// triggers a device switch; an index of -1 leaves the combo with no selection.
		listCLDevices.setSelectedIndex(curInd);

		listCLDevices.addActionListener(e ->
		{
			// Does nothing if the GPU manager is not ready; the range check also drops the -1
			// reported when nothing is selected.
			if (!m_hGPUMan.isReady())
				return;
			int ind = listCLDevices.getSelectedIndex();
			if (ind >= 0 && ind < m_devices.size())
			{
				MySurveyAppState appState=MySurveyAppState.getCurrent();
				// Only a successful switch is written to the user config; a failed one leaves the
				// config untouched and shows a warning over the application frame.
				if (m_hGPUMan.selectDevice(m_devices.get(ind)))
				{
					appState.getCore().get_MySurvey_Configuration().writeUserConfig();
				}
				else
					JOptionPane.showMessageDialog(
					    appState.getApplicationFrame(),
					    "OCL device selection failed", "Cannot select device", JOptionPane.WARNING_MESSAGE);
			}
		});

		// Disables the label and combo recursively when no device was found, so the listener
		// cannot be reached.
		if (m_devices.isEmpty())
			RvUtilComponent.setEnabledPropagate(panelOCL, false);
	}

	private void createPanelProjection()
	{
		JPanel panelProj = new JPanel();
		panelProj.setBorder(new TitledBorder(null, RvTranslation
				.getString("OCLSettingsDialog.ttc.cloudProjectionAppearance"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(panelProj, "cell 0 1,growx");
		panelProj.setLayout(new MigLayout("", "[85px][42.00][10.00,left][grow]", "[][][]"));

		JLabel lblDemolition = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.demolition") + ":");
		panelProj.add(lblDemolition, "cell 0 0,alignx right");

		JButton btnDemoPattern = new JButton(RvTranslation.getString("Base.PREVIEW") + "...");
		panelProj.add(btnDemoPattern, "cell 1 0,grow");
		btnDemoPattern.addActionListener(e ->
		{
			Window window = SwingUtilities.getWindowAncestor(OCLSettingsDialog.this);
			// The demolition preview and batch buttons open the same modal dialog with different
			// projection types; they pass true as the last argument, while the virtual station and
			// augment buttons pass false.
			DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_PATCH, true);
		});

		JButton btnBatchDemo = new JButton(RvTranslation.getString("OCLSettingsDialog.ttc.batch") + "...");
		panelProj.add(btnBatchDemo, "cell 2 0,growx");
		btnBatchDemo.addActionListener(e ->
		{
			Window window = SwingUtilities.getWindowAncestor(OCLSettingsDialog.this);
			DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, true);
		});
		
		// A single feature check gates the preview, batch and virtual station buttons together.
		boolean bAllowDemo=Feature.DEMOL_EDIT.isAvailable();
		btnDemoPattern.setEnabled(bAllowDemo);
		btnBatchDemo.setEnabled(bAllowDemo);

		JLabel lblVirtualStation = new JLabel(
				RvTranslation.getString("OCLSettingsDialog.ttc.virtualStation") + ":");
		panelProj.add(lblVirtualStation, "cell 0 1,alignx right");

		JButton btnVirtualPattern = new JButton(RvTranslation.getString("Base.SETTINGS") + "...");
		btnVirtualPattern.setEnabled(bAllowDemo);
		panelProj.add(btnVirtualPattern, "cell 1 1,growx");
		btnVirtualPattern.addActionListener(e ->
		{
			Window window = SwingUtilities.getWindowAncestor(OCLSettingsDialog.this);
			DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.VIRTUAL, false);
		});

		JLabel lblAugment = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.augment") + ":");
		panelProj.add(lblAugment, "cell 0 2,alignx right");

		JButton btnAugment = new JButton(RvTranslation.getString("Base.SETTINGS") + "...");
		panelProj.add(btnAugment, "cell 1 2");
		btnAugment.addActionListener(e ->
		{
			Window window = SwingUtilities.getWindowAncestor(OCLSettingsDialog.this);
			DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.AUGMENT, false);
		});

		// TODO implementer option d'affichage en caviar
		lblAugment.setEnabled(false);
		// The augment row is built with a working listener but disabled here, so clicks never
		// reach it.
		btnAugment.setEnabled(false);

		// Runs after the feature-based enabling, so having no device disables every button in this
		// panel regardless of the feature flag.
		if (m_devices.isEmpty())
			RvUtilComponent.setEnabledPropagate(panelProj, false);
	}

}
