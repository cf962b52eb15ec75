/*
 * Builds a Swing panel that shows a project's structure tree next to a set of export option
 * controls, and writes the user's choices into a ProjectCryptingWorkOrder. The constructor lays
 * out a placeholder tree and applies default choices. initializePanel then binds a work order,
 * swaps in the tree that work order builds, and fetches its SelectionSettings. Every option
 * control calls settingsChanged, which copies the widget states into that shared settings object
 * and hands it back to the work order. setPanelReady and setEnabledState decide which controls are
 * usable from the work order's per-type sizes and from whether the current project is a
 * sub-project; availability is stored in each component's name as "true" or "false".
 */
package panels;

import app.project.MySurveyProject;

import inout.conversion.ProjectCryptingWorkOrder;
import inout.conversion.StructureDataHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import projectlist.MySurveyAdminProject;

import util.components.RvUtilComponent;
import util.logging.RvLogger;
import util.resource.Rv_Resourceloader;

public class Panel_ProjectStructure extends JPanel
{
	/**
	 * Shared by all instances; written to on each settings change and when a renameable node has
	 * no target name.
	 */
	private static final RvLogger log = RvLogger.createSimple();

	private static final long serialVersionUID = 1L;
	/* work order */
	private ProjectCryptingWorkOrder currentWO;
	/**
	 * Holds only the tree's scroll pane; initializePanel clears it and refills it with the work
	 * order's tree.
	 */
	private JPanel panel_structure;

	/* Radio buttons */
	private final ButtonGroup buttonGroup_DEPTHType = new ButtonGroup();
	/* checkbox */
	private JCheckBox cb_SelectScans;
	private JCheckBox cb_SelectUHD;
	private JCheckBox cb_ImagesNB;
	private JCheckBox cb_ImagesColor;
	/* radiobuttons */
	private JRadioButton rb_DepthMAX;
	private JRadioButton rb_DepthMED;
	private JRadioButton rb_DepthLOW;
	private JRadioButton rb_DepthNONE;
	private JPanel panel_radioImagesSCAN;
	private JPanel panel_radioDEPTHType;
	/**
	 * Public, and its text doubles as a status: "En cours de calcul" while setPanelReady(false, …)
	 * is in effect.
	 */
	public JButton btn_DefaultSettings;

	/**
	 * Null until initializePanel; the same object from the work order is mutated in place by
	 * applySettingsToWorkOrder and re-read by checkAndUpdateButtonsAccordingToProject.
	 */
	private ProjectCryptingWorkOrder.SelectionSettings structureSelectionSettings;

	private JCheckBox cb_SpatialIndex;
	/**
	 * Dereferenced by setEnabledState, so it must be set (initializePanel or setCurrentProject)
	 * before that method runs.
	 */
	private MySurveyProject currentProject;
	private JTextField tf_NodeName;
	private JButton btn_NodeEdit;
	private JButton btn_NodeValidate;
	private JButton btn_NodeCancel;
	private JPanel panel_NodeEdit;
	public JPanel panel_ProjectOptions;
	/**
	 * Node whose name the validate button writes to; reset to null on every selection and only set
	 * for a renameable node with a non-null target name.
	 */
	private StructureDataHelpers.StructureData currentSelectedNode;
	private JPanel panel_status;
	private JLabel lb_status2;
	private JLabel lb_status1;

	public Panel_ProjectStructure(ProjectCryptingWorkOrder currentWO)
	{
		this.currentWO = currentWO;

		// Two columns (tree, then a 200px minimum options column); rows are spacer, status,
		// default button, options, node editor.
		setLayout(new MigLayout("ins 0", "[grow][200px:n]", "[5px:n][][][grow][]"));

		panel_status = new JPanel();
		// hidemode 3 lets the status panel take no space at all when setEnabledState hides it.
		add(panel_status, "hidemode 3,cell 0 1 2 1,grow");
		panel_status.setLayout(new MigLayout("", "[445px][238px]", "[14px]"));

		lb_status1 = new JLabel("La structure ne peut être modifiée directement sur l'instance du projet original");
		panel_status.add(lb_status1, "flowy,cell 0 0 2 1,alignx center,aligny top");
		lb_status1.setFont(new Font("Calibri", Font.BOLD, 16));

		lb_status2 = new JLabel("(veuillez d'abord en créer un sous-projet )");
		lb_status2.setHorizontalAlignment(SwingConstants.CENTER);
		lb_status2.setFont(new Font("Calibri", Font.BOLD, 16));
		panel_status.add(lb_status2, "cell 0 0,alignx center,aligny top");

		panel_structure = new JPanel();

		panel_structure.setBorder(new LineBorder(new Color(0, 0, 0), 1, true));
		add(panel_structure, "flowy,cell 0 2 1 2,grow");
		panel_structure.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));

		JScrollPane scrollPane = new JScrollPane();
		panel_structure.add(scrollPane, "cell 0 0,grow");

		JTree tree = new JTree();
		scrollPane.setViewportView(tree);

		panel_ProjectOptions = new JPanel();
		panel_ProjectOptions.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// define sections
		panel_ProjectOptions.setLayout(new MigLayout("", "[176.00]", "[2px:n][][][][]"));

		JPanel panel_radioStationType = new JPanel();
		panel_radioStationType.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Types de stations", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_ProjectOptions.add(panel_radioStationType, "cell 0 1,grow");
		panel_radioStationType.setLayout(new MigLayout("ins 0", "[129px]", "[23px][23px]"));

		cb_SelectScans = new JCheckBox("Scanoramas");
		cb_SelectScans.addActionListener(e -> settingsChanged());
		// The name is the availability marker read by isAvailable and
		// setDefaultSettings_DependingOnWhatExist; "" counts as available until setAvailable
		// writes "true" or "false".
		cb_SelectScans.setName("");
		panel_radioStationType.add(cb_SelectScans, "cell 0 0,alignx left,aligny center");

		cb_SelectUHD = new JCheckBox("Panoramiques photo UHD");
		cb_SelectUHD.addActionListener(e -> settingsChanged());
		cb_SelectUHD.setName("");

		btn_DefaultSettings = new JButton("Valeurs par défaut");

		// Sits in the right column above the options panel, next to the tree which spans rows 2
		// and 3.
		add(btn_DefaultSettings, "cell 1 2,grow");
		btn_DefaultSettings.addActionListener(event -> setDefaultSettings_DependingOnWhatExist());

		panel_radioStationType.add(cb_SelectUHD, "cell 0 1,alignx left,aligny center");

		add(panel_ProjectOptions, "flowx,hidemode 3,cell 1 3,growx,aligny top");

		panel_radioImagesSCAN = new JPanel();
		panel_radioImagesSCAN.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Scanoramas", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_radioImagesSCAN.setLayout(new MigLayout("ins 0", "[176.00]", "[][][5px:n][]"));
		panel_ProjectOptions.add(panel_radioImagesSCAN, "cell 0 2,grow");

		cb_ImagesNB = new JCheckBox("Intensité ");
		cb_ImagesNB.addActionListener(e -> settingsChanged());
		cb_ImagesNB.setName("");
		cb_ImagesNB.setSelected(true);
		// Intensity is always checked and never user-editable;
		// checkAndUpdateButtonsAccordingToProject keeps it disabled and ties its checked state to
		// the scan selection.
		cb_ImagesNB.setEnabled(false);
		panel_radioImagesSCAN.add(cb_ImagesNB, "cell 0 0");

		cb_ImagesColor = new JCheckBox("Couleur ");
		cb_ImagesColor.setName("");
		cb_ImagesColor.setSelected(true);
		cb_ImagesColor.addActionListener(e -> settingsChanged());
		panel_radioImagesSCAN.add(cb_ImagesColor, "cell 0 1");

		panel_radioDEPTHType = new JPanel();
		panel_radioDEPTHType.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Résolution des mesures", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_radioDEPTHType.setLayout(new MigLayout("ins 0", "[69px,grow]", "[23px][23px][23px][23px]"));
		panel_ProjectOptions.add(panel_radioDEPTHType, "cell 0 3,grow");

		rb_DepthMAX = new JRadioButton("maximale");
		rb_DepthMAX.addActionListener(e -> settingsChanged());
		rb_DepthMAX.setName("");
		// The group keeps at most one depth resolution selected at a time.
		buttonGroup_DEPTHType.add(rb_DepthMAX);
		panel_radioDEPTHType.add(rb_DepthMAX, "cell 0 0,alignx left,aligny center");

		rb_DepthMED = new JRadioButton("normale");
		rb_DepthMED.addActionListener(e -> settingsChanged());
		rb_DepthMED.setName("");
		buttonGroup_DEPTHType.add(rb_DepthMED);
		panel_radioDEPTHType.add(rb_DepthMED, "cell 0 1,alignx left,aligny center");

		rb_DepthLOW = new JRadioButton("basse");
		rb_DepthLOW.addActionListener(e -> settingsChanged());
		rb_DepthLOW.setName("");
		buttonGroup_DEPTHType.add(rb_DepthLOW);
		panel_radioDEPTHType.add(rb_DepthLOW, "cell 0 2,alignx left,aligny center");

		rb_DepthNONE = new JRadioButton("aucune");
		// This choice has no flag of its own in computeSelectedQuality; it shows there only as all
		// three other flags being false.
		rb_DepthNONE.addActionListener(e -> settingsChanged());
		rb_DepthNONE.setName("");
		buttonGroup_DEPTHType.add(rb_DepthNONE);
		panel_radioDEPTHType.add(rb_DepthNONE, "cell 0 3,alignx left,aligny center");

		JPanel panel_Complements = new JPanel();
		panel_Complements.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Compléments", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_ProjectOptions.add(panel_Complements, "cell 0 4,grow");
		panel_Complements.setLayout(new MigLayout("ins 0", "[176.00]", "[]"));

		cb_SpatialIndex = new JCheckBox("Nuage de points");
		cb_SpatialIndex.addActionListener(e -> settingsChanged());
		cb_SpatialIndex.setToolTipText("Le \"Spatial Index\" est utlisé uniquement lors de les Clippings de nuage de points.");
		panel_Complements.add(cb_SpatialIndex, "cell 0 0");

		// Node panels
		panel_NodeEdit = new JPanel();
		panel_NodeEdit.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		add(panel_NodeEdit, "cell 0 4,grow");
		panel_NodeEdit.setLayout(new MigLayout("ins 2", "[grow]", "[]"));

		tf_NodeName = new JTextField();
		tf_NodeName.setFont(new Font("Tahoma", Font.PLAIN, 14));
		panel_NodeEdit.add(tf_NodeName, "flowx,cell 0 0,grow");
		// Read-only until the edit button is pressed; validate and cancel make it read-only again.
		tf_NodeName.setEditable(false);

		btn_NodeEdit = new JButton("");
		btn_NodeEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				tf_NodeName.setEditable(true);
				// The edit button is hidden during editing and shown again by validate or cancel.
				btn_NodeEdit.setVisible(false);
			}
		});
		panel_NodeEdit.add(btn_NodeEdit, "cell 0 0,growy");
		btn_NodeEdit.setToolTipText("Renommer le noeud");
		btn_NodeEdit.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/edit16.png")));

		btn_NodeValidate = new JButton("");
		panel_NodeEdit.add(btn_NodeValidate, "cell 0 0,growy");
		btn_NodeValidate.setToolTipText("Valider le nom");
		btn_NodeValidate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (currentSelectedNode != null)
				{
					// Only the node's target name changes here; the tree and work order see it
					// through that node object.
					currentSelectedNode.targetName(tf_NodeName.getText());
				}
				tf_NodeName.setEditable(false);
				btn_NodeEdit.setVisible(true);
			}
		});
		btn_NodeValidate.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_ok_small.png")));

		btn_NodeCancel = new JButton("");
		panel_NodeEdit.add(btn_NodeCancel, "cell 0 0,growy");
		btn_NodeCancel.setToolTipText("Anuller la modification du noeud");
		btn_NodeCancel.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_cancel_medium.png")));
		btn_NodeCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				tf_NodeName.setEditable(false);
				btn_NodeEdit.setVisible(true);
			}
		});

		// structureSelectionSettings is still null here, so this only sets the widgets and the
		// work order is not touched yet.
		setDefaultSettings_RegardlessofWhatExist();
	}

	/**
	 * Resets every option to the fixed defaults (scans, UHD, both image types, normal depth, no
	 * spatial index) without looking at availability, then pushes them through settingsChanged.
	 */
	private void setDefaultSettings_RegardlessofWhatExist()
	{
		cb_SelectScans.setSelected(true);
		cb_SelectUHD.setSelected(true);
		cb_ImagesNB.setSelected(true);
		cb_ImagesColor.setSelected(true);
		rb_DepthMED.setSelected(true);
		cb_SpatialIndex.setSelected(false);
		// update the workorder
		settingsChanged();
	}

	/**
	 * Same defaults, but UHD, colour and normal depth stay unchecked when marked unavailable; e.g.
	 * a project with no colour images has cb_ImagesColor named "false", so it ends up unchecked.
	 */
	private void setDefaultSettings_DependingOnWhatExist()
	{
		cb_SelectScans.setSelected(true);
		cb_ImagesNB.setSelected(true);

		// getName() is non-null here because the constructor set "" and setAvailable only writes
		// "true" or "false".
		cb_SelectUHD.setSelected(!cb_SelectUHD.getName().equals("false"));
		cb_ImagesColor.setSelected(!cb_ImagesColor.getName().equals("false"));
		rb_DepthMED.setSelected(!rb_DepthMED.getName().equals("false"));
		cb_SpatialIndex.setSelected(false);

		// update the workorder
		settingsChanged();
	}

	/**
	 * Single entry point for every option control's listener and both default-setting methods.
	 */
	protected void settingsChanged()
	{
		log.printLn("WorkOrder settings changed.");
		applySettingsToWorkOrder();
	}

	private void applySettingsToWorkOrder()
	{
		// Skipped until initializePanel has fetched the settings, which keeps the constructor's
		// defaults from reaching any work order.
		if (structureSelectionSettings != null)
		{
			structureSelectionSettings.takeScan = cb_SelectScans.isSelected();
			structureSelectionSettings.takeUHD = cb_SelectUHD.isSelected();
			// Colour images count only with scans: scans unchecked and colour checked gives
			// takeColorImg false.
			structureSelectionSettings.takeColorImg = structureSelectionSettings.takeScan && cb_ImagesColor.isSelected();
			structureSelectionSettings.computeSelectedQuality(rb_DepthMAX.isSelected(), rb_DepthMED.isSelected(), rb_DepthLOW.isSelected());
			structureSelectionSettings.takeSpatialIndex = cb_SpatialIndex.isSelected();
			if (currentWO != null)
			{
				// Hands back the same object fetched from the work order, after the fields above
				// were updated in place.
				currentWO.settings(structureSelectionSettings);
			}
		}
	}

	/**
	 * Called by the tree built in initializePanel each time its selection changes; drives the node
	 * rename panel.
	 */
	private void onNodeSelected(StructureDataHelpers.StructureData node)
	{
		currentSelectedNode = null;
		if (node != null)
		{
			if (node.isRenameable())
			{
				// value entered
				if (node.targetName() != null)
				{
					currentSelectedNode = node;
					String str = node.targetName();
					tf_NodeName.setText(str);
					// set some panels enableds
					if (currentWO.nodesAreSelectable())
					{
						RvUtilComponent.setEnabledPropagate(panel_NodeEdit, true);
					}
				} else
				{
					log.printErr("Targetname is null !");
				}
			} else
			{
				// disable the panel
				RvUtilComponent.setEnabledPropagate(panel_NodeEdit, false);
			}

		}
	}

	/**
	 * Order matters: settings are fetched before the defaults are applied so the defaults reach
	 * the work order, and the tree is swapped before the panel is left disabled.
	 */
	public void initializePanel(MySurveyAdminProject project, ProjectCryptingWorkOrder wo)
	{
		this.currentWO = wo;
		this.currentProject = project;
		// The lambda routes each tree selection into onNodeSelected.
		final JTree list = wo.createDisplayableList((Consumer<StructureDataHelpers.StructureData>) node -> onNodeSelected(node));
		// Matches the tree background to its container.
		list.setBackground(panel_structure.getBackground());
		this.structureSelectionSettings = wo.settings();
		setDefaultSettings_RegardlessofWhatExist();
		// Drops the placeholder tree built in the constructor.
		panel_structure.removeAll();
		JScrollPane scrollPane = new JScrollPane();
		panel_structure.add(scrollPane, "cell 0 0,grow");
		scrollPane.setViewportView(list);
		// Leaves the options disabled until setPanelReady enables them.
		setEnabledState(false, true);
	}

	/**
	 * While not ready, the options are hidden and the button shows a computing label; once ready,
	 * availability and checked states are reloaded from the work order before enabling.
	 */
	public void setPanelReady(boolean ready, boolean enabled)
	{
		if (ready)
		{
			// Passing true reloads the checked states from the work order's current settings as
			// well as the availability.
			checkAndUpdateButtonsAccordingToProject(currentWO, true);
			btn_DefaultSettings.setText("Valeurs par défaut");
		} else
		{
			btn_DefaultSettings.setText("En cours de calcul");
		}
		panel_ProjectOptions.setVisible(ready);

		setEnabledState(enabled, true);

	}

	public void setCurrentProject(MySurveyProject project)
	{
		this.currentProject = project;
	}

	/**
	 * Just a helperFunct in order to be consistent ! we set some state here. The
	 * result depends on the project-state, it's not entirely dependant on the given
	 * parameter !
	 * 
	 * @param enabled
	 * @param setdefaultCheck
	 */
	public void setEnabledState(boolean enabled, boolean setdefaultCheck)
	{
		// The node editor always starts disabled; onNodeSelected re-enables it for a renameable
		// node.
		RvUtilComponent.setEnabledPropagateCheckName(panel_NodeEdit, false);

		/* check if we are able to select specials items */
		boolean cantSelectNodes = currentWO == null || (!currentProject.isSubProject());
		// and update the possible value
		if (cantSelectNodes)
		{
			if (currentWO != null)
			{
				currentWO.setNodesAreSelectable(false);
			}
			// set the colors
			if (enabled)
			{
				// Red means enabling was requested but refused because the project is not a
				// sub-project; enabled is forced false so the options stay locked.
				lb_status1.setForeground(Color.RED);
				lb_status2.setForeground(Color.RED);
				enabled = false;
			} else
			{
				// Black when the panel is disabled anyway, so the message is shown without the
				// warning colour.
				lb_status1.setForeground(Color.BLACK);
				lb_status2.setForeground(Color.BLACK);
			}

		} else
		{
			// we set that from user request
			currentWO.setNodesAreSelectable(enabled);
		}

		// set the status panel visible
		panel_status.setVisible(cantSelectNodes);
		// enable all. individual state will be refreshed
		RvUtilComponent.setEnabledPropagateCheckName(panel_ProjectOptions, enabled);
		// Follows the possibly overridden enabled value, so the defaults button also stays locked
		// for a non-sub-project.
		btn_DefaultSettings.setEnabled(enabled);
	}

	/**
	 * Marks each control available from the work order's per-type byte sizes and, when
	 * setdefaultCheck is true and a work order is bound, re-checks controls from the work order's
	 * settings.
	 */
	private void checkAndUpdateButtonsAccordingToProject(ProjectCryptingWorkOrder wo, boolean setdefaultCheck)
	{

		/* get size informations for stations based exporter */
		long colorImagesSize = wo.sizeForTypeIndex(2) + wo.sizeForTypeIndex(3);
		// Type indices 0 and 1 are summed as greyscale scan images, 2 and 3 above as colour ones.
		long bwImagesSize = wo.sizeForTypeIndex(0) + wo.sizeForTypeIndex(1);
		// Indices 4, 5 and 6 map to the max, normal and low depth resolutions.
		long depthHighSize = wo.sizeForTypeIndex(4);
		long depthMedSize = wo.sizeForTypeIndex(5);
		long depthLowSize = wo.sizeForTypeIndex(6);

		/* get photopanos infos */
		long uhdSize = wo.sizeUHD();

		// Scans count as present when either image variant has a non-zero size.
		long scanSizes = colorImagesSize + bwImagesSize;

		String tt = "";
		/* we can always select UHD when availables */
		setAvailable(cb_SelectScans, scanSizes > 0);
		setAvailable(cb_SelectUHD, uhdSize > 0);

		/* but we cannot select Scans if there are no UHD */
		if (uhdSize == 0)
		{
			setAvailable(cb_SelectScans, false);
		}
		// set if availables
		setAvailable(cb_ImagesNB, false);
		// The tooltip reports the size in bytes, or says the variant is absent.
		tt = bwImagesSize > 0 ? "la version 'niveaux de gris' des Scanoramas représente " + bwImagesSize + " bytes" : "Le projet ne contient pas de version 'niveaux de gris' des Scanoramas";
		cb_ImagesNB.setToolTipText(tt);
		// Colour is offered only when its types have data; e.g. sizes 0 and 0 for types 2 and 3
		// leave it disabled and named "false".
		setAvailable(cb_ImagesColor, colorImagesSize > 0);
		tt = colorImagesSize > 0 ? "la version couleur des Scanoramas représente " + colorImagesSize + " bytes" : "Le projet ne contient pas de version couleur des Scanoramas";
		cb_ImagesColor.setToolTipText(tt);
		// Each depth resolution is offered only if its type has data; "aucune" is never disabled
		// here.
		setAvailable(rb_DepthLOW, depthLowSize > 0);
		setAvailable(rb_DepthMED, depthMedSize > 0);
		setAvailable(rb_DepthMAX, depthHighSize > 0);
		// The spatial index is always offered, whatever the sizes.
		setAvailable(cb_SpatialIndex, true);

		/* Assure le choix des items en fonction de la selection de la WO */
		if (setdefaultCheck && currentWO != null)
		{
			// Re-reads the settings so widgets match the work order; a choice only stays checked
			// if its control is still available.
			structureSelectionSettings = currentWO.settings();
			cb_SelectScans.setSelected((scanSizes > 0) && structureSelectionSettings.takeScan);
			cb_ImagesNB.setSelected((scanSizes > 0) && structureSelectionSettings.takeScan); // same than scans
			cb_SelectUHD.setSelected(isAvailable(cb_SelectUHD) && structureSelectionSettings.takeUHD);
			cb_ImagesColor.setSelected(isAvailable(cb_ImagesColor) && structureSelectionSettings.takeColorImg);

			// Clearing first lets the following calls leave no depth selected; if several flags
			// were true, the group keeps the last one set.
			buttonGroup_DEPTHType.clearSelection();
			rb_DepthLOW.setSelected(isAvailable(rb_DepthLOW) && structureSelectionSettings.resolution.low());
			rb_DepthMED.setSelected(isAvailable(rb_DepthMED) && structureSelectionSettings.resolution.medium());
			rb_DepthMAX.setSelected(isAvailable(rb_DepthMAX) && structureSelectionSettings.resolution.full());

			// Not gated on availability, since choosing no depth data needs none.
			rb_DepthNONE.setSelected(structureSelectionSettings.resolution.none());
			cb_SpatialIndex.setSelected(structureSelectionSettings.takeSpatialIndex);
		}

	}

	/**
	 * Set the component as available or unavailable
	 * 
	 * @param comp
	 * @param state
	 */
	private void setAvailable(JComponent comp, boolean state)
	{
		// Writes the flag isAvailable reads back, and enables or disables the component to match.
		comp.setName(String.valueOf(state));
		comp.setEnabled(state);
	}

	/**
	 * Tell whether the component has not been marked as unavailable
	 * 
	 * @param comp
	 */
	private boolean isAvailable(JComponent comp)
	{
		// A null, empty or "true" name all count as available; only the exact name "false" does
		// not.
		if (comp.getName() != null && comp.getName().equals("false"))
			return false;
		return true;
	}

}
