/*
 * Builds a fixed Swing form with MigLayout and wires no listeners, so it only shows a layout. The
 * panel has five vertical rows: a toolbar of toggle buttons, a bordered block of labelled text
 * fields (group, station, name, comment, link), a centre-point editor, a five-column property
 * table in a scroll pane, and creator and date labels. Every value shown is set as literal text or
 * a literal number inside the constructor. The static main method opens the panel alone in a frame
 * on the Swing event thread, after the look and feel is applied.
 */
package properties;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import preferences.LookAndFeel;

import tuples.Points;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvPointPanel;
import util.logging.Rvlog;

public class PM_Modele_miglay extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JTextField tf_name ;
	private JTextField tf_link ;
	private JTextField tf_group ;
	
    
    PM_Modele_miglay m_Modele = this;
    private static int MINIMUMWIDTH = 400;
	private JTextField textField;
	private JTable propertyTable;
    
	
	public PM_Modele_miglay()
	{
		/* Définition du Layout du Panel */
		setLayout(new MigLayout("ins 0", "[grow]", "[][][][grow][]"));
		
		JPanel panel_topTools = new JPanel();
		add(panel_topTools, "cell 0 0,grow");
		// Toolbar grid: panel_5 spans columns 0 and 1 of row 0, panel_4 fills column 2 over both
		// rows, and the checkbox sits at column 1 of row 1, whose minimum height is 25px.
		panel_topTools.setLayout(new MigLayout("ins 0", "[][][grow]", "[grow][25px:n]"));
		
		JPanel panel_5 = new JPanel();
		panel_topTools.add(panel_5, "cell 0 0 2 1,grow");
		
		JToggleButton tb_color = new JToggleButton("B");
		panel_5.add(tb_color);
		
		JPanel panel_4 = new JPanel();
		// "cell 2 0 1 2" means column 2, row 0, spanning 1 column and 2 rows.
		panel_topTools.add(panel_4, "cell 2 0 1 2,grow");
		// Column 3 receives nothing and column 4 grows, so the button placed in column 4 is pushed
		// to the right edge, apart from the three view toggles.
		panel_4.setLayout(new MigLayout("", "[][][][][grow]", "[]"));
		
		JToggleButton tb_show360 = new JToggleButton("B");
		panel_4.add(tb_show360, "cell 0 0");
		
		JToggleButton tg_show2d = new JToggleButton("B");
		panel_4.add(tg_show2d, "cell 1 0");
		
		JToggleButton tb_show3d = new JToggleButton("B");
		panel_4.add(tb_show3d, "cell 2 0");
		
		JButton btnB = new JButton("B");
		panel_4.add(btnB, "cell 4 0,alignx right");
		
		JCheckBox cb_propagerCouleur = new JCheckBox("Propager");
		panel_topTools.add(cb_propagerCouleur, "cell 1 1");
		
		JPanel panel_GenericInfos = new JPanel();
		panel_GenericInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(panel_GenericInfos, "cell 0 1,grow");
		// Row 0 has a 4px maximum and receives no child, so it acts as a small top gap; children
		// go in rows 1 to 5, and the "1lp!" gaps fix the spacing between them at one logical
		// pixel.
		panel_GenericInfos.setLayout(new MigLayout("", "[grow]", "[::4px][grow]1lp![]1lp![grow]1lp![grow]1lp![grow]1lp!"));
		
		JPanel pn_group = new JPanel();	
		panel_GenericInfos.add(pn_group, "cell 0 1,grow");
		// The first column has a 70px minimum in every field sub-panel, so the labels line up
		// across the rows; min, preferred and max are all 25px, which pins the row height.
		pn_group.setLayout(new MigLayout("ins 0", "[70px:n][grow]", "[25px:25px:25px]"));
		
		JLabel lb_group = new JLabel("Groupe");
		pn_group.add(lb_group, "cell 0 0,alignx left");		
		
		tf_group = new JTextField();
		tf_group.setColumns(10);
		pn_group.add(tf_group, "cell 1 0,grow");
		
		
		JPanel pn_sourceloc = new JPanel();	
		panel_GenericInfos.add(pn_sourceloc, "cell 0 2,grow");
		pn_sourceloc.setLayout(new MigLayout("ins 0", "[70px:n][grow]", "[]"));
	
		JLabel lb_source = new JLabel("Station");
		pn_sourceloc.add(lb_source, "cell 0 0,alignx left");
		
		textField = new JTextField();
		textField.setColumns(10);
		pn_sourceloc.add(textField, "cell 1 0,growx");
		
		JPanel pn_name = new JPanel();
		panel_GenericInfos.add(pn_name, "cell 0 3,grow");
		pn_name.setLayout(new MigLayout("ins 0", "[70px:n][grow]", "[25px:25px:25px]"));
		
		JPanel pn_nametitle = new JPanel();
		pn_name.add(pn_nametitle, "cell 0 0,grow");
		// A nested panel holds the label and the eye toggle so both fit in the 70px label column:
		// the label on the left, the toggle on the right.
		pn_nametitle.setLayout(new MigLayout("ins 0", "[36px][16px,grow]", "[16px,grow]"));
		
		JLabel lb_name = new JLabel("Nom     ");
		pn_nametitle.add(lb_name, "cell 0 0,alignx left,aligny center");
	
		JToggleButton tb_name = new JToggleButton("");
		pn_nametitle.add(tb_name, "cell 1 0,alignx right,aligny center");
		tb_name.setHorizontalTextPosition(SwingConstants.LEFT);
		tb_name.setHorizontalAlignment(SwingConstants.RIGHT);
		// Margin, border, focus ring and content fill are all removed so the toggle draws only its
		// icon; the grey eye shows when unselected and the orange eye when selected.
		tb_name.setMargin(new Insets(0, 0, 0, 0));
		tb_name.setBorderPainted(false);
		tb_name.setFocusPainted(false);
		tb_name.setContentAreaFilled(false);
		tb_name.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		tb_name.setIcon(RvIconHelper.setImageIcon("icons/properties/", "oeil_gris_16.png",16));
		tb_name.setSelectedIcon(RvIconHelper.setImageIcon("icons/properties/", "oeil_orange_16.png",16));
		
		
		tf_name = new JTextField();
		pn_name.add(tf_name, "cell 1 0,grow");
		tf_name.setColumns(10);
		
		JPanel pn_comment = new JPanel();
		panel_GenericInfos.add(pn_comment, "cell 0 4,grow");
		pn_comment.setLayout(new MigLayout("ins 0", "[70px:n][grow]", "[25px:25px:25px,grow]"));
	
		JPanel pn_commenttitle = new JPanel();
		pn_comment.add(pn_commenttitle, "cell 0 0,grow");
		pn_commenttitle.setLayout(new MigLayout("ins 0", "[25px][16px,grow]", "[16px,grow]"));
		
		JLabel lb_comment = new JLabel("Infos");
		lb_comment.setHorizontalAlignment(SwingConstants.LEFT);
		pn_commenttitle.add(lb_comment, "cell 0 0,alignx left,aligny center");
		
		JToggleButton tb_comment = new JToggleButton("");
		pn_commenttitle.add(tb_comment, "cell 1 0,alignx right,growy");		
		tb_comment.setMargin(new Insets(0, 0, 0, 0));
		tb_comment.setHorizontalTextPosition(SwingConstants.LEFT);
		tb_comment.setHorizontalAlignment(SwingConstants.RIGHT);
		tb_comment.setFocusPainted(false);
		tb_comment.setContentAreaFilled(false);
		tb_comment.setBorderPainted(false);
		tb_comment.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		tb_comment.setIcon(RvIconHelper.setImageIcon("icons/properties/", "oeil_gris_16.png",16));
		tb_comment.setSelectedIcon(RvIconHelper.setImageIcon("icons/properties/", "oeil_orange_16.png",16));
		
		JTextArea ta_comment = new JTextArea();	
		ta_comment.setText("Test de commentaire");
		// A gray line border is set on the text area so its edge stays visible.
		ta_comment.setBorder( BorderFactory.createLineBorder(Color.GRAY) );
		
		pn_comment.add(ta_comment, "cell 1 0,grow");
		
		JPanel pn_link = new JPanel();
		panel_GenericInfos.add(pn_link, "cell 0 5,growx");
		pn_link.setLayout(new MigLayout("ins 0", "[70px:n][grow]", "[25:25:25]"));
		
		JLabel lb_link = new JLabel("Lien      ");
		pn_link.add(lb_link, "cell 0 0,alignx left,growy");
		
		tf_link = new JTextField();
		tf_link.setColumns(10);
		// "flowx" lets the browse button, added next to the same cell 1 0, sit beside the text
		// field on one line.
		pn_link.add(tf_link, "flowx,cell 1 0,grow");
		
		JButton bt_browselink = new JButton("...");
		pn_link.add(bt_browselink, "cell 1 0,alignx right");
		
		JPanel panel_specificInfos = new JPanel();
		add(panel_specificInfos, "cell 0 2,grow");
		panel_specificInfos.setLayout(new MigLayout("", "[70px:n][grow]", "[]"));
		
		JLabel lblNewLabel_3 = new JLabel("Centre");
		panel_specificInfos.add(lblNewLabel_3, "cell 0 0");
		
		// The warning is suppressed because RvPointPanel is used here without a type argument.
		@SuppressWarnings("rawtypes")
		RvPointPanel panel_Centercoord = new RvPointPanel(RvTranslation.EMPTY, false, TypeField.POSITION3, IProperty.EditableState.ENABLED,null);
		panel_specificInfos.add(panel_Centercoord, "cell 1 0,grow");
		// Fixed 3D coordinates are loaded so the point panel shows values as soon as it is built.
		panel_Centercoord.setRealPointCoordinates(new Points.Point3d(500480.123,600879.345,7000.678));
		
		JPanel panel_SpecificTools = new JPanel();
		add(panel_SpecificTools, "cell 0 3,grow");
		panel_SpecificTools.setLayout(new MigLayout("", "[grow]", "[grow]"));
		
		JScrollPane scrollPane = new JScrollPane();
		panel_SpecificTools.add(scrollPane, "cell 0 0,grow");
		
		propertyTable = new JTable();
		propertyTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		propertyTable.setBackground(SystemColor.controlLtHighlight);
		propertyTable.setBorder(null);
		// Single selection combined with cell selection lets the user select one cell at a time.
		propertyTable.setCellSelectionEnabled(true);
		// The model has 4 rows and 5 columns; every cell starts null except the action cell of row
		// 0, which holds an empty string.
		propertyTable.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null, null, null, ""},
				{null, null, null, null, null},
				{null, null, null, null, null},
				{null, null, null, null, null},
			},
			new String[] {
				"id", "property", "current value", "saved value", "action"
			}
		) {
			// Byte for the id column makes JTable look up its Number renderer and editor, so ids
			// are drawn right-aligned; the other columns use the Object defaults.
			Class[] columnTypes = new Class[] {
				Byte.class, Object.class, Object.class, Object.class, Object.class
			};
			@Override
			public Class getColumnClass(int columnIndex) {
				// JTable only asks for indices 0 to 4 here; any other index would throw
				// ArrayIndexOutOfBoundsException.
				return columnTypes[columnIndex];
			}
		});
		// Equal preferred, minimum and maximum widths fix the id column at 25px; the action column
		// further down is held between 25 and 40px and cannot be resized.
		propertyTable.getColumnModel().getColumn(0).setPreferredWidth(25);
		propertyTable.getColumnModel().getColumn(0).setMinWidth(25);
		propertyTable.getColumnModel().getColumn(0).setMaxWidth(25);
		propertyTable.getColumnModel().getColumn(1).setPreferredWidth(60);
		propertyTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		propertyTable.getColumnModel().getColumn(2).setMinWidth(60);
		propertyTable.getColumnModel().getColumn(4).setResizable(false);
		propertyTable.getColumnModel().getColumn(4).setPreferredWidth(40);
		propertyTable.getColumnModel().getColumn(4).setMinWidth(25);
		propertyTable.getColumnModel().getColumn(4).setMaxWidth(40);
		scrollPane.setViewportView(propertyTable);
		
		JPanel panel_BottomInfos = new JPanel();
		add(panel_BottomInfos, "cell 0 4,growx,aligny baseline");
		panel_BottomInfos.setLayout(new MigLayout("", "[70px:n][grow][]", "[][]"));
		
		JLabel lb_creatortitle = new JLabel("Créateur");
		panel_BottomInfos.add(lb_creatortitle, "cell 0 0");
		
		JLabel lb_creatorname = new JLabel("Paul");
		panel_BottomInfos.add(lb_creatorname, "cell 1 0,growx");
		
		JLabel label_1 = new JLabel("New label");
		// "cell 2 0 1 2" makes this label take column 2 over both rows of the creator and date
		// block.
		panel_BottomInfos.add(label_1, "cell 2 0 1 2,grow");
		
		JLabel lb_datetitle = new JLabel("Créé le :");
		panel_BottomInfos.add(lb_datetitle, "cell 0 1");
		
		JLabel lb_date = new JLabel("05/09/2015 12:45:32");
		panel_BottomInfos.add(lb_date, "cell 1 1,growx");

	}
	
	/**
	 * Entry point that shows the panel alone in a frame, for viewing the layout.
	 */
	public static void main(String[] args) {
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// The look and feel is applied before any component is created, because Swing
					// components pick up their UI delegate at construction.
					LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());

					JFrame mainFrame = new JFrame();
					PM_Modele_miglay testPanel = new PM_Modele_miglay();
					
					mainFrame.getContentPane().add(testPanel);
					 
					// pack sizes the frame to the preferred size that MigLayout computes for the
					// panel.
					mainFrame.pack();
					mainFrame.setVisible(true);
					mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
					
				} catch (Exception e) {
					// Any failure during setup is logged only at debug level, and the frame may
					// then never appear.
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}
}
