/*
 * Builds a window that shows, for every Feature, whether each LicenceVersion allows it, and
 * exports that table as semicolon-separated CSV; a command-line mode writes the same CSV without
 * any window. The table is filled only when the window opens. fillTable switches the global
 * version through RvFunctionManager.set_versiontype for each licence and then asks each feature
 * isAllowed, so the version stays set to the last one processed. Each licence has a checkbox that
 * hides or shows its column by setting the column's widths, and the checkbox array is indexed like
 * the table columns. The Export button asks for a file, confirms an overwrite, and writes the
 * table rows.
 */
package license;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.Style;

import license.gui.LicensingTitlePanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.swingx.JXTable;

import preferences.Translation;

import util.RvFileChooser;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class CheckLicenceFeatures extends JFrame {
	private static final long serialVersionUID = -1385175209613859822L;

	public Style styledefaut;
	public Style style1;
	public Style styleError;

	private LicensingTitlePanel panel_Title;
	private JPanel panel_bottombuttons;
	private JPanel panel_Choice;
	private JButton btn_Validate;

	public int dialogresult = JOptionPane.CANCEL_OPTION;
	public String LicenceKey = "";

	/**
	 * Cet ActionListener ferme la fenêtre (comme si on cliquait sur annuler ou sur
	 * la croix pour fermer la fenêtre)
	 */
	ActionListener escapeKeyActionListener = new java.awt.event.ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
			discardAndCloseDialog();
		}
	};

	/**
	 * Column 0 holds the feature name and column 1 its description, followed by one column per
	 * LicenceVersion in enum order; the model is built only in fillTable.
	 */
	private JXTable m_table;
	private JScrollPane m_scrollPane;
	private CheckLicenceFeatures thisdialog;
	/**
	 * Indexed like the table columns: slots 0 and 1 stay null because the fixed columns have no
	 * checkbox, and slot i+2 belongs to the i-th LicenceVersion.
	 */
	private JCheckBox[] m_cbselectlics;

	private final int nbFixedColums = 2; // une colonne pour la feature, une colonne pour la description

	public CheckLicenceFeatures() {

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		thisdialog = this;
		/*
		 * Ajout de la touche d'échappement pour fermer la fenêtre sans sauvegarde.
		 */
		javax.swing.KeyStroke stroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		// Registered with WHEN_IN_FOCUSED_WINDOW so Escape closes the window whichever child
		// component has focus.
		this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke,
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);



		// Ajout de l'icone de la fenetre
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(CheckLicenceFeatures.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));
		// The model is built on windowOpened, so the table and the checkbox strip stay empty until
		// the frame is first shown; a title-bar close follows the same hide path as Cancel.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				fillTable();
			}

			@Override
			public void windowClosing(final WindowEvent e) {
				discardAndCloseDialog();
			}

		});

		this.setTitle("Sélection du mode de licence");

		this.setSize(888, 795);
		// One column and four rows: title, a checkbox strip fixed at 40px, the growing table, and
		// a 30px button row; the "cell 0 n" constraints below refer to these rows.
		getContentPane().setLayout(new MigLayout("", "[350px,grow]", "[55px][40px:40px][grow][30px]"));

		panel_Title = new LicensingTitlePanel();
		getContentPane().add(panel_Title, "cell 0 0,grow");

		panel_Choice = new JPanel();
		panel_Choice.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(panel_Choice, "cell 0 1,grow");
		panel_Choice.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		m_scrollPane = new JScrollPane();
		getContentPane().add(m_scrollPane, "cell 0 2,grow");

		m_table = new JXTable();
		m_scrollPane.setViewportView(m_table);

		panel_bottombuttons = new JPanel();
		panel_bottombuttons.setBorder(null);
		getContentPane().add(panel_bottombuttons, "cell 0 3,alignx center,growy");

		panel_bottombuttons.setLayout(new MigLayout("ins 0", "[350px,grow,fill]", "[pref!][]"));

		JPanel panel_buttons = new JPanel();
		panel_bottombuttons.add(panel_buttons, "cell 0 0 1 2,growx,aligny bottom");
		panel_buttons.setLayout(new MigLayout("ins 0", "[106.00][130.00,grow]", "[36.00]"));

		JButton btn_Cancel = new JButton("Annuler");
		btn_Cancel.setActionCommand("Cancel");
		btn_Cancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
		btn_Cancel.addActionListener(e -> discardAndCloseDialog());
		panel_buttons.add(btn_Cancel, "cell 0 0,grow");

		// Labelled for export: its action writes the CSV and does not close the window. As the
		// root pane's default button it is also triggered by Enter.
		btn_Validate = new JButton("Exporter");
		btn_Validate.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_Validate.setActionCommand("OK");
		btn_Validate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
		btn_Validate.addActionListener(e -> acceptAndCloseDialog());
		this.getRootPane().setDefaultButton(btn_Validate);
		panel_buttons.add(btn_Validate, "cell 1 0,grow");


	}

	private void fillTable() {

		DefaultTableModel tableModel = new DefaultTableModel(0, 0);

		// Sized with the two fixed slots so that checkbox indexes equal column indexes; with 5
		// licence versions, for example, the array has 7 slots and the checkboxes sit at 2 to 6.
		m_cbselectlics = new JCheckBox[LicenceVersion.values().length + nbFixedColums];

		// ctr tracks the index of the column just added, so it is 1 after the description column
		// and the first licence raises it to 2.
		int ctr = 0;
		tableModel.addColumn("features");

		ctr++;
		tableModel.addColumn("Description");

		// Only these versions start ticked, so every other licence column is collapsed to zero
		// width by the loop at the end of this method.
		LicenceVersion[] checkedByDefault = new LicenceVersion[] { LicenceVersion.DISCOVERPLUS,
				LicenceVersion.STANDARD, LicenceVersion.EXPERT, LicenceVersion.EDFAVANCEE };
		for (LicenceVersion lic : LicenceVersion.values()) {
			ctr++;
			boolean selected = false;
			for (LicenceVersion clic : checkedByDefault) {
				if (lic.equals(clic)) {
					selected = true;
				}
			}
			m_cbselectlics[ctr] = new JCheckBox(lic.getName());
			m_cbselectlics[ctr].setSelected(selected);
			// The anonymous listener needs an effectively final copy because ctr keeps changing;
			// each checkbox therefore resizes only its own column.
			final int index = ctr;
			m_cbselectlics[ctr].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					columVisibility(index, 70, 100);
				}
			});

			panel_Choice.add(m_cbselectlics[ctr]);

			tableModel.addColumn(lic.getName());
		}

		// Ajout des données dans le tableau

		// un string représentant la licence pour une feature (oui/pas de fonctionnalité)
		String[] licAllowed = new String[LicenceVersion.values().length + nbFixedColums];
		// The licAllowed buffer is refilled for every feature: cell 0 holds the name, cell 1 the
		// description, then one cell per licence in enum order.
		for (Feature feature : Feature.values()) {
			ctr = 0;
			licAllowed[ctr] = feature.getName();
			ctr++;
			licAllowed[ctr] = feature.getDescription();

			for (LicenceVersion lic : LicenceVersion.values()) {
				// This call must come before isAllowed, because isAllowed answers for the version
				// set here.
				RvFunctionManager.set_versiontype(lic);
				if (lic.equals(LicenceVersion.EXPERT) && feature == Feature.ExportFormat_STEP) {
					System.out.println(true);
				}
				ctr++;
				// "OUI" marks an allowed feature and "-" one that is not allowed; save writes the
				// same markers.
				String content = feature.isAllowed() ? "OUI" : "-";
				licAllowed[ctr] = content;
			}
			tableModel.addRow(licAllowed);
		}
		// With the default auto-created columns, setting the model rebuilds the column model, so
		// the widths below must be applied after this call.
		m_table.setModel(tableModel);

		TableColumn column;

		column = m_table.getColumnModel().getColumn(0);
		column.setMinWidth(100);
		column.setMaxWidth(200);
		column.setPreferredWidth(150);

		column = m_table.getColumnModel().getColumn(1);
		column.setMinWidth(150);
		column.setMaxWidth(250);
		column.setPreferredWidth(200);

		// c runs over the licence column indexes only, from 2 to the last column, and sets each
		// column's initial width from its checkbox.
		for (int c = nbFixedColums; c < LicenceVersion.values().length + nbFixedColums; c++) {
			columVisibility(c, 70, 100);
		}

		btn_Validate.setEnabled(true);
		thisdialog.validate();
		thisdialog.toFront();

	}


	/**
	 * modifie la visibilité d'une colonne du tableau
	 * 
	 * @param index indice de la colonne (et de sa case à cocher)
	 * @param prefSize largeur préférée si la colonne est visible
	 * @param maxSize largeur maximale si la colonne est visible
	 */
	private void columVisibility(int index, int prefSize, int maxSize) {

		JCheckBox jCheckBox = m_cbselectlics[index];

		// Slots 0 and 1 are always null, so a call for a fixed column only logs and returns.
		if (jCheckBox == null) {
			// there is no checkbox created for the index
			System.err.println("no checkbox for index " + index);
			return;
		}
		if (index > m_table.getColumnModel().getColumnCount()) {
			// the index is greater to the supported columns number
			System.err.println("no column for index " + index);
			return;
		}

		TableColumn column = m_table.getColumnModel().getColumn(index);
		boolean sel = m_cbselectlics[index].isSelected();
		// An unticked licence collapses its column to zero width instead of removing it, so the
		// column stays in the model; with the 70/100 used here, the widths become 0/0.
		if (!sel) {
			prefSize = 0;
			maxSize = 0;
		}
		// The minimum width equals the preferred width, so a visible licence column stays between
		// 70 and 100 pixels.
		column.setMinWidth(prefSize);
		column.setMaxWidth(maxSize);
		column.setPreferredWidth(prefSize);
		thisdialog.validate();

	}


	@SuppressWarnings("unused")
	private void columVisibility_remove(int index, boolean visible) {

		TableColumn column = m_table.getColumnModel().getColumn(index);
		boolean sel = m_cbselectlics[index].isSelected();
		thisdialog.validate();

	}


	/**
	 * Export only; the window stays open afterwards.
	 */
	private void acceptAndCloseDialog() {
		exportCSVReport();
	}



	/**
	 * Only hides the frame. Because windowClosing also calls this, the title-bar close hides the
	 * window too.
	 */
	private void discardAndCloseDialog() {
		dialogresult = JOptionPane.CANCEL_OPTION;
		this.setVisible(false);
	}



	/**
	 * Writes the CSV without a window: the header features;Description, then one column per
	 * selected licence, then one line per Feature, with a trailing separator on every line. Names
	 * must match getName exactly, and an empty list exports every LicenceVersion.
	 */
	public static void save(String saveLocation, ArrayList<String> selectedLics)
			throws FileNotFoundException, IllegalArgumentException {
		try (PrintWriter out = new PrintWriter(new File(saveLocation));) {

			// Filled in the order the names are given, so the CSV columns follow the caller's
			// order; unused trailing slots stay null, and both loops below stop at the first null.
			LicenceVersion[] licVersionValues = new LicenceVersion[LicenceVersion.values().length];
			if (!selectedLics.isEmpty()) {
				int cpt = 0;
				int nbFind = 0;
				for (String select : selectedLics) {
					for (LicenceVersion lic : LicenceVersion.values()) {
						if (select.equals(lic.getName())) {
							licVersionValues[cpt] = lic;
							++cpt;
							break;
						}
					};
					// nbFind counts the names processed and cpt the names matched, so the two
					// differ at the first unknown name. For example, STANDARD then FOO gives
					// nbFind 2 and cpt 1, and the call throws after the PrintWriter has already
					// opened the file.
					if (++nbFind != cpt)
						throw new IllegalArgumentException(select + " is not an available licence version");
				}
			} else
				licVersionValues = LicenceVersion.values();

			StringBuilder sb = new StringBuilder("features;Description");
			String separator = ";";
			for (LicenceVersion lic : licVersionValues) {
				if (lic == null)
					break;
				sb.append(separator + lic.getName());
			}
			sb.append(separator);
			out.println(sb.toString());
			for (Feature feature : Feature.values()) {
				sb = new StringBuilder("");

				sb.append(feature.getName() + separator + feature.getDescription());
				for (LicenceVersion lic : licVersionValues) {
					if (lic == null)
						break;
					// As in fillTable, the version must be switched before isAllowed is asked.
					RvFunctionManager.set_versiontype(lic);

					String content = feature.isAllowed() ? "OUI" : "-";
					sb.append(separator + content);
				}
				sb.append(separator);
				out.println(sb.toString());
			}
		}
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		// "-save DEST [LICENCE...]" runs without a window. Licence arguments are upper-cased and
		// de-duplicated, so "-save out.csv expert EXPERT standard" selects EXPERT then STANDARD;
		// with no licence arguments every version is written.
		if (args.length > 0 && args[0].equals("-save")) {
			if (args.length < 2)
				throw new IllegalArgumentException("No destination given");
			String saveLocation = args[1];
			ArrayList<String> selectedLics = new ArrayList<String>();
			for (int i = 0; i + 2 < args.length; i++) {
				if (!selectedLics.contains(args[i + 2].toUpperCase()))
					selectedLics.add(args[i + 2].toUpperCase());
			}
			// Failures are printed to stderr rather than thrown, and the method returns without
			// opening the window.
			try {
				save(saveLocation, selectedLics);
				System.out.println("\nThe CSV file has been saved at the location : " + saveLocation);
			} catch (FileNotFoundException e) {
				System.err.println("The CSV file could not be created at the location : " + saveLocation);
			} catch (IllegalArgumentException e) {
				System.err.println(e.getMessage());
			}
			return;
		}

		/*
		 * Programme principal
		 * 
		 */
		final Properties props = new Properties();
		props.put("logoString", "");

		props.put("drawSquareButtons", "on");
		props.put("centerWindowTitle", "on");
		// Text antialiasing
		props.put("textAntiAliasing", "on");
		props.put("textAntiAliasingMode", "hrgb");
		props.put("windowDecoration", "off");
		props.put("dynamicLayout", "off");
		// If any step fails, the failure is only logged at debug level and Swing's current look
		// and feel stays in place.
		try {
			AluminiumLookAndFeel.setTheme(props);
			UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		// Built and shown on the event dispatch thread; showing the frame fires windowOpened,
		// which fills the table.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				CheckLicenceFeatures dialog = new CheckLicenceFeatures();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

			}
		});
	}



	/**
	 * Demande à l'utilisateur le fichier de destination de l'export.
	 * 
	 * @return le fichier choisi, ou null si l'utilisateur a annulé
	 */
	private File promptForExportLocation(Path suggestedExportFolder, String fileName, String defaultextension) {
		// defaultextension must include its leading dot because it is appended directly, giving
		// MySurveyLicences.csv here.
		String suggestedFileName = fileName + defaultextension;

		// pour la selection du repertoire
		File fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();

		RvFileChooser fdialog = new RvFileChooser(suggestedExportFolder.toFile());
		fdialog.setDialogTitle(Translation.getString("Export_Dialog.ttc.ChoixNomFichier"));
		fdialog.setMultiSelectionEnabled(false);
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fdialog.setDialogType(JFileChooser.SAVE_DIALOG);
		fdialog.setSelectedFile(fileToSave);

		File selectedfile = null;
		// Only approval returns a file; cancelling or closing the chooser returns null.
		if (fdialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selectedfile = fdialog.getSelectedFile();

			String extension = FilenameUtils.getExtension(selectedfile.getName());
			// Compared case-insensitively with the dot added, so report.CSV is kept, report.txt
			// becomes report.txt.csv, and a name with no extension gets .csv appended.
			if (!("." + extension).equalsIgnoreCase(defaultextension)) {
				// on rajoute l'extension si ce n'est pas déjà fait :
				selectedfile = new File(selectedfile + defaultextension);
			}

		}
		return selectedfile;
	}


	/**
	 * 
	 * @return success status
	 */
	private boolean exportCSVReport() {

		// The process working directory is suggested as the export folder.
		String userFolder = System.getProperty("user.dir");
		Path path = Paths.get(userFolder);
		String fileName = "MySurveyLicences";

		File selectedFile = promptForExportLocation(path, fileName, ".csv");
		if (selectedFile == null) {
			return false;
		}


		boolean canWrite = true;
		// After confirmation the existing file is deleted before writing; a failed delete stops
		// the export with an error message. Closing the confirm box returns CLOSED_OPTION rather
		// than CANCEL_OPTION, so it continues as if OK was chosen.
		if (selectedFile.exists()) {
			int userChoice = JOptionPane.showConfirmDialog(this, "Ecraser le fichier existant ?",
					"Le fichier existe déjà", JOptionPane.OK_CANCEL_OPTION);
			if (userChoice == JOptionPane.CANCEL_OPTION) {
				return false;
			} else {
				try {
					canWrite = selectedFile.delete();
				} catch (Exception ex) {
					canWrite = false;
				}
			}
		}
		if (!canWrite) {
			JOptionPane.showMessageDialog(this,
					"Impossible d'écrire dans le fichier " + fileName
							+ "\nIl est probablement ouvert dans un autre logiciel.",
					"Erreur d'accès au fichier", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// écriture du contenu du tableau au format CSV dans le fichier choisi
		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(selectedFile, false);
			PrintWriter writer = new PrintWriter(fileWriter);
			String sep = ";";

			// Rows and columns come from the JXTable, so columns collapsed to zero width are still
			// written; each line ends with a trailing separator, as in save.
			int nbRow = m_table.getRowCount();
			int nbCol = m_table.getColumnCount();
			Object[] firstCol = new Object[m_table.getColumnCount()];
			Object[] secondCol = new Object[m_table.getRowCount()];

			StringBuilder line = null;

			// on recupère les données pour l'en-tête du table
			line = new StringBuilder();
			for (int c = 0; c < nbCol; c++) {
				String columnName = m_table.getColumnName(c);
				line.append(columnName + sep);
			}
			writer.println(line);

			for(int r =0 ;r < m_table.getRowCount();r++){
				line = new StringBuilder();
				for(int c =0 ; c<nbCol;c++){
					// The cast holds because fillTable stores only strings in the model.
					String cellvalue = (String) m_table.getValueAt(r, c);
					line.append(cellvalue + sep);
				}
				writer.println(line);


			}
			writer.close();
			fileWriter.close();
		} catch (IOException e) {
			// The error is only logged at debug level and reported as false; the user sees no
			// message.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}

		return true;
	}
}
