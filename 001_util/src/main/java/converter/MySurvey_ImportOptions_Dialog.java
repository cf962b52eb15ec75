/*
 * Builds a modal Swing dialog that lets the user edit one ImportOptions object, which holds the
 * settings for importing PTX/E57 point clouds and panoramic photos. The constructor lays out the
 * widgets with MigLayout, then SetSettings copies each mapped field of the options object into its
 * widget, and that copy runs again every time the dialog is shown. The object changes only when OK
 * runs saveSettingsandClose, which reads the widgets back, applies the locator-only overrides and
 * hides the dialog; Cancel and Escape just hide it. Because the dialog is application-modal, a
 * caller's setVisible(true) returns once the dialog is hidden, and getImportOptions then yields
 * the same instance, either edited in place or left as it was.
 */
package converter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Keeps one widget field per option. The constructor assigns them all, and SetSettings,
 * updateLocatorDependents and saveSettingsandClose read them, so every widget must exist before
 * any of those methods runs.
 */
public class MySurvey_ImportOptions_Dialog extends JDialog {
private static final long serialVersionUID = 1L;
/**
 * Bound to Escape in the constructor and wired to the same method as Cancel, so it hides the
 * dialog without touching the options object.
 */
ActionListener escapeKeyActionListener = e -> DiscardandClose();

	private final JPanel contentPanel = new JPanel();
	/**
	 * The single options instance this dialog edits: created in the constructor, loaded into the
	 * widgets by SetSettings, overwritten only by saveSettingsandClose and handed out as is by
	 * getImportOptions.
	 */
	private ImportOptions m_importOptions;
	
	private JCheckBox cb_ImagesinSameFolder;
	private JCheckBox cb_getColorFields;
	private JCheckBox cb_getIntensityField;

	private JPanel panel;
	private JPanel panel_1;
	private JSpinner spinner_PanoImageWidth;
	private JCheckBox cb_PanoImageSmall;
	private JCheckBox cb_createdepthbuffer;

	private JCheckBox cb_fillBlankPixels;
	private JCheckBox cb_GenerateRawImage;
	private JCheckBox cb_generateThumbnails;
	private JSpinner spinner_ThumbnailWidth;
	private JCheckBox cb_GenerateThumbnailsPanos;
	private JSpinner spinner_ThumbnailPanoWidth;
	private JCheckBox cb_generateBlocks;
	private JCheckBox cb_createOnlyLocator;
	private JCheckBox cb_forceGrayScale;
	private JCheckBox cb_FillPixelsFromNeighbors;
	private JCheckBox cb_deleteFileAfterImport;
	private JCheckBox cb_adjustHistogram;
	private JCheckBox cb_useExternalImage;
	private JTextField tf_externalImageSuffix;
	private JLabel lblOption;
	/**
	 * Enabled only while cb_forceGrayScale is selected, through that box's listener, and disabled
	 * at construction.
	 */
	private JCheckBox cb_useRGBForIntensity;
	private JCheckBox cbSaveE57HeaderAsXmlFile;
	private JPanel m_panel;
	private JRadioButton m_rbrotationminus90;
	private JRadioButton m_rbrotationdefault;
	private JLabel m_label;
	private JRadioButton m_rbrotationPlus90;
	private JRadioButton m_rbrotationPlus180;

/**
 * Returns the live instance, so a caller that keeps it sees later OK presses reflected in the same
 * object; after a Cancel it still holds what the last OK, or construction, left in it.
 */
public ImportOptions getImportOptions() {
	return this.m_importOptions;
}

	/**
	 * Groups the four rotation radio buttons so that at most one is selected; SetSettings selects
	 * exactly one through its if/else chain, and saveSettingsandClose maps the selected one to an
	 * angle.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox m_cbPixelsOverlappingArea;
	private JSpinner m_spPixelsOverlappingArea;
	private JCheckBox cb_limitOutputImageWidth;
	private JSpinner sp_limitOutputImageWidthValue;
	private JLabel m_label_1;
	private JSpinner spinner_ColorWhenNoGreyInfo;
	private JCheckBox m_cbConsiderBadE57File;
	private JLabel m_label_2;
	private JSpinner m_Spinner_MaxZImageWidth;
	private JCheckBox m_cbOffsetRowsinE57becauseOfNormals;
	private JCheckBox m_cb_addHoriziontalRotation;
	private JSpinner m_spinner_ThumbnailWidth;


	/**
	 * Create the dialog.
	 */
	public MySurvey_ImportOptions_Dialog(Window parent) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog
		// shows, and makes setVisible(true) return only after the dialog is hidden.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		// Created once here, so its initial field values, not the widget defaults set below, are
		// what the first SetSettings call shows.
		m_importOptions = new ImportOptions();
		// Reloads the widgets from the options object each time the dialog is shown, which
		// replaces any edits left behind by Cancel or Escape with the last saved values.
		// Registering the listener before the widgets exist is fine, because it only fires once
		// the dialog becomes visible, after the constructor has finished.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				SetSettings();
			}
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
	    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component holds the focus.
	    getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Places the dialog at a fixed screen position with a fixed 642 by 779 pixel size; pack()
		// is never called, so the layout has to fit into that size.
		setBounds(100, 100, 642, 779);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// One column at least 500 pixels wide that grows; the point-cloud panel takes the
		// 403-pixel first row and the panorama panel takes the growing second row.
		contentPanel.setLayout(new MigLayout("ins 0", "[500px:n,grow]", "[403.00][grow]"));
		{
			panel = new JPanel();
			panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Import de nuages de points (PTX/E57)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			contentPanel.add(panel, "cell 0 0,grow");
			// Two columns, the right one at least 240 pixels wide, and sixteen rows, of which only
			// row 4, holding the external-image sub-panel, grows.
			panel.setLayout(new MigLayout("", "[grow][240px:n,grow]", "[][][][][grow][][][][][][][][][][][]"));
			{
				cb_createOnlyLocator = new JCheckBox("Générer uniquement le fichier locator");
				cb_createOnlyLocator.setToolTipText("Crée uniquement le fichier 'LOC' sans créer les images ni le nuage de points");
				// This listener enables or disables the dependent checkboxes. The options object
				// is written only on OK.
				cb_createOnlyLocator.addActionListener(e -> {
					updateLocatorDependents();
				});						
				panel.add(cb_createOnlyLocator, "cell 0 0");
			}
			{
				cbSaveE57HeaderAsXmlFile = new JCheckBox("Extraire l'entête du E57 au format XML");
				cbSaveE57HeaderAsXmlFile.setToolTipText("Lors de l'injection de fichiers E57, leur entête est sauvegardée en tant que fichier XML");
				panel.add(cbSaveE57HeaderAsXmlFile, "cell 1 0");
			}
			{
				cb_createdepthbuffer = new JCheckBox("Générer image solide (depth buffer)");
				panel.add(cb_createdepthbuffer, "cell 0 1");
			}
			{
				cb_ImagesinSameFolder = new JCheckBox("Placer les images dans le même dossier *");
				cb_ImagesinSameFolder.setForeground(new Color(25, 25, 112));
				cb_ImagesinSameFolder.setToolTipText("Par défaut les images sont créées dans le sous-dossier 'IMG' du dossier du locator");
				panel.add(cb_ImagesinSameFolder, "cell 1 1");
			}
			{
				cb_getColorFields = new JCheckBox("Générer image couleur (si disponible)");
				panel.add(cb_getColorFields, "cell 0 2");
				// This default, like the other constructor-time selections on widgets that
				// SetSettings maps, is overwritten by the SetSettings call at the end of the
				// constructor; only widgets SetSettings does not touch keep theirs.
				cb_getColorFields.setSelected(true);
			}
			{
				m_cbConsiderBadE57File = new JCheckBox("Fichier E57 provenant de Cyclone Clientco");
				String tt = "in the case of certain files (exported by cyclone), the i, j coordinates associated    <br>";
				tt+= "with cartesian x,y,z don't come sequencially (randomized), and they are not               <br>";
				tt+= "conforming to the portrait/landscape info defined in the XML. we rectify that by calculating  <br>";
				tt+= "an index in LANDSCAPE mode from i, j, then recalculating an I,J in portrait mode from that index . <br>";
				// The text carries its own <br> tags and is wrapped by get_HtmlTooltip_Info, so
				// the tooltip renders as HTML with those line breaks.
				m_cbConsiderBadE57File.setToolTipText(get_HtmlTooltip_Info(tt));
				m_cbConsiderBadE57File.setSelected(false);
				panel.add(m_cbConsiderBadE57File, "cell 1 2");
			}
			{
				m_cbOffsetRowsinE57becauseOfNormals = new JCheckBox("Fichier E57 avec Normales (cyclone Samplecorp)");
				m_cbOffsetRowsinE57becauseOfNormals.setToolTipText("Le fichier contient des normales de ce fait les colonnes de la grille sont présumées à 45°");
				m_cbOffsetRowsinE57becauseOfNormals.setSelected(false);
				panel.add(m_cbOffsetRowsinE57becauseOfNormals, "cell 1 3");
			}
			{
				m_panel = new JPanel();
				m_panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				// Spans both columns of row 4, the panel's only growing row, and groups the
				// external-image suffix with its rotation choice.
				panel.add(m_panel, "cell 0 4 2 1,grow");
				m_panel.setLayout(new MigLayout("", "[][][][][][]", "[][]"));
				{
					cb_useExternalImage = new JCheckBox("Suffixe de l'image externe");
					m_panel.add(cb_useExternalImage, "flowx,cell 0 0");
					cb_useExternalImage.setSelected(true);
				}
				{
					tf_externalImageSuffix = new JTextField();
					m_panel.add(tf_externalImageSuffix, "cell 1 0");
					tf_externalImageSuffix.setHorizontalAlignment(SwingConstants.CENTER);
					// Replaced by SetSettings with the options object's externalImageSuffix before
					// the user ever sees it.
					tf_externalImageSuffix.setText("_color");
					tf_externalImageSuffix.setColumns(10);
				}
				{
					m_label = new JLabel("décalage angulaire de l'image externe: ");
					m_panel.add(m_label, "flowx,cell 0 1 2 1");
				}
				{
					// The four buttons stand for angles in radians: -90° is -PI/2, 0° is 0.0, +90°
					// is PI/2 and +180° is PI; SetSettings and saveSettingsandClose convert
					// between button and angle.
					m_rbrotationminus90 = new JRadioButton("-90°");
					buttonGroup.add(m_rbrotationminus90);
					m_panel.add(m_rbrotationminus90, "cell 2 1");
				}
				{
					m_rbrotationdefault = new JRadioButton("0°");
					buttonGroup.add(m_rbrotationdefault);
					m_rbrotationdefault.setSelected(true);
					m_panel.add(m_rbrotationdefault, "cell 3 1");
				}
				{
					m_rbrotationPlus90 = new JRadioButton("+90°");
					buttonGroup.add(m_rbrotationPlus90);
					m_panel.add(m_rbrotationPlus90, "cell 4 1");
				}
				{
					m_rbrotationPlus180 = new JRadioButton("+180°");
					buttonGroup.add(m_rbrotationPlus180);
					m_panel.add(m_rbrotationPlus180, "cell 5 1");
				}
			}
			{
				cb_getIntensityField = new JCheckBox("Générer image niveau de gris (si disponible)");
				cb_getIntensityField.setSelected(true);
				panel.add(cb_getIntensityField, "cell 0 5");
			}
			{
				cb_adjustHistogram = new JCheckBox("Optimiser histogramme");
				cb_adjustHistogram.setForeground(Color.BLACK);
				panel.add(cb_adjustHistogram, "cell 1 5");
			}
			{
				cb_fillBlankPixels = new JCheckBox("Colorer pixels sans info 3D (fillBlankPixels)");
				cb_fillBlankPixels.setToolTipText("Permet de conserver la couleur et l'intensité des pixels n'ayant pas de point 3D (ciel, points filtrés, ...)");
				cb_fillBlankPixels.setSelected(true);
				panel.add(cb_fillBlankPixels, "cell 0 6");
			}
			{
				cb_FillPixelsFromNeighbors = new JCheckBox("Colorer les pixels vides par les pixels avoisinants");
				cb_FillPixelsFromNeighbors.setForeground(Color.BLACK);
				cb_FillPixelsFromNeighbors.setToolTipText("Utile pour des scans de faible résoltuion ou présentant des 'trous' disséminés dans l'image");
				panel.add(cb_FillPixelsFromNeighbors, "cell 0 7");
			}
			{
				cb_GenerateRawImage = new JCheckBox("Genérer l'image \"RAW\"");
				cb_GenerateRawImage.setToolTipText("Génère l'image 'brute' du PTX, sans traitement ");
				panel.add(cb_GenerateRawImage, "cell 0 8");
			}
			{
				cb_limitOutputImageWidth  = new JCheckBox("Limiter la taille des images générées");
				// Starts disabled and no code here enables it. SetSettings still ticks it when
				// outputImageWidth is not -1, and saveSettingsandClose reads it, so a limit loaded
				// from the options object is kept when OK is pressed.
				cb_limitOutputImageWidth.setEnabled(false);
				cb_limitOutputImageWidth.setToolTipText("Limite la taille des images couleur, depth et intensité");
				// flowx lets this checkbox share cell 0 9 with the width spinner added further
				// down, which alignx right pushes to the right edge of the cell.
				panel.add(cb_limitOutputImageWidth, "flowx,cell 0 9,growx");
			}
			{
				m_cb_addHoriziontalRotation = new JCheckBox("Ajouter une rotation horizontale (%)");
				m_cb_addHoriziontalRotation.setToolTipText("Ajoute une rotation de l'image de sortie");
				m_cb_addHoriziontalRotation.setEnabled(false);
				panel.add(m_cb_addHoriziontalRotation, "flowx,cell 1 9");
			}
			{
				cb_generateThumbnails = new JCheckBox("Générer les vignettes");
				cb_generateThumbnails.setToolTipText("Génère de petites images (thumbnails)");
				panel.add(cb_generateThumbnails, "flowx,cell 0 10,growx");
			}
			{
				spinner_ThumbnailWidth = new JSpinner();
				// Starts at 512 and moves in steps of 512 between 512 and 4096, so one up-arrow
				// from 512 gives 1024; the int-based model is why saveSettingsandClose can cast
				// its value to Integer.
				spinner_ThumbnailWidth.setModel(new SpinnerNumberModel(512, 512, 4096, 512));
				spinner_ThumbnailWidth.setToolTipText("Largeur des vignettes");
				panel.add(spinner_ThumbnailWidth, "cell 0 10,alignx right");
			}
			{
				cb_forceGrayScale = new JCheckBox("Forcer en Niveau de gris *");
				cb_forceGrayScale.setForeground(new Color(25, 25, 112));
				// Enables the RGB-for-intensity box only while gray scale is forced. The listener
				// runs on user clicks; the setSelected call in SetSettings does not fire it, and
				// the dependent box starts disabled.
				cb_forceGrayScale.addActionListener(e -> {
					cb_useRGBForIntensity.setEnabled(cb_forceGrayScale.isSelected());
				});
				cb_forceGrayScale.setToolTipText("Ne tient pas compte des informations RGB (notamment lorssque celles-ci sont en fait un codage de gris)");
				cb_forceGrayScale.setSelected(true);
				panel.add(cb_forceGrayScale, "cell 0 11");
			}
			{
				cb_useRGBForIntensity = new JCheckBox("Utiliser les valeurs RGB pour intensité");
				cb_useRGBForIntensity.setEnabled(false);
				cb_useRGBForIntensity.setSelected(false);
				panel.add(cb_useRGBForIntensity, "cell 1 11");
			}
			{
				cb_deleteFileAfterImport = new JCheckBox("Supprimer le fichier après l'import *");
				cb_deleteFileAfterImport.setForeground(new Color(25, 25, 112));
				panel.add(cb_deleteFileAfterImport, "cell 0 12");
			}
			{
				lblOption = new JLabel("* : option ne concernant que les PTX");
				lblOption.setForeground(new Color(25, 25, 112));
				panel.add(lblOption, "cell 1 12");
			}
			{
				m_cbPixelsOverlappingArea = new JCheckBox("Forcer l'exclusion de la zone de recouvrement (en pixels)");
				m_cbPixelsOverlappingArea.setToolTipText("correspondan au nombre de pixels de la zone du zéro qui recouvrent l'autre hémisphère. cette valeur se retrouve 4 fois dans l'image.");
				panel.add(m_cbPixelsOverlappingArea, "flowx,cell 0 13 2 1");
			}
			{
				m_spPixelsOverlappingArea = new JSpinner();
				// Starts at 74 with a minimum of 0, no upper bound because the maximum is null,
				// and a step of 1; saved as excludePixelsOverlappingArea.
				m_spPixelsOverlappingArea.setModel(new SpinnerNumberModel(Integer.valueOf(74), Integer.valueOf(0), null, Integer.valueOf(1)));
				m_spPixelsOverlappingArea.setToolTipText("Zone de recouvrement exclue");
				panel.add(m_spPixelsOverlappingArea, "cell 0 13 2 1,growx");
			}
			{
				sp_limitOutputImageWidthValue = new JSpinner();
				sp_limitOutputImageWidthValue.setEnabled(false);
				// Range 2048 to 32768 in steps of 1024, starting at the top value; SetSettings
				// writes into it only when outputImageWidth is not -1.
				sp_limitOutputImageWidthValue.setModel(new SpinnerNumberModel(32768, 2048, 32768, 1024));
				sp_limitOutputImageWidthValue.setToolTipText("Largeur de l'image de sortie");
				panel.add(sp_limitOutputImageWidthValue, "cell 0 9,alignx right");
			}
			{
				m_label_1 = new JLabel("Couleur masque niveau de gris");
				panel.add(m_label_1, "flowx,cell 0 14,growx");
			}
			{
				spinner_ColorWhenNoGreyInfo = new JSpinner();
				// Bounded to 0..255, the range of one 8-bit channel, and saved as
				// colorWhenNoGreyInfo.
				spinner_ColorWhenNoGreyInfo.setModel(new SpinnerNumberModel(255, 0, 255, 1));
				spinner_ColorWhenNoGreyInfo.setToolTipText("Couleur des masque");

				panel.add(spinner_ColorWhenNoGreyInfo, "cell 0 14,alignx right");
			}
			{
				m_spinner_ThumbnailWidth = new JSpinner();
				m_spinner_ThumbnailWidth.setEnabled(false);
				m_spinner_ThumbnailWidth.setToolTipText("Rotation de l'image");
				// Shares flow cell 1 9 with the horizontal-rotation checkbox; no model is set, so
				// JSpinner's default unbounded integer model applies.
				panel.add(m_spinner_ThumbnailWidth, "cell 1 9,growx");
			}
		}
		{
			panel_1 = new JPanel();
			panel_1.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Import de photos panoramiques Ultra-HD", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			contentPanel.add(panel_1, "cell 0 1,grow");
			panel_1.setLayout(new MigLayout("", "[][]", "[][][][]"));
			{
				cb_generateBlocks = new JCheckBox("Générer la mosaique");
				cb_generateBlocks.setSelected(true);
				panel_1.add(cb_generateBlocks, "cell 0 0");
			}
			{
				cb_PanoImageSmall = new JCheckBox("Image suplémentaire");
				cb_PanoImageSmall.setSelected(true);
				panel_1.add(cb_PanoImageSmall, "cell 0 1");
			}
			{
				spinner_PanoImageWidth = new JSpinner();
				spinner_PanoImageWidth.setToolTipText("Largeur de l'image suplémentaire");
				// Starts at 4096 within 1024..20480 in steps of 1024, so two up-arrows from 4096
				// give 6144; saved as SmallPanoramicWidth.
				spinner_PanoImageWidth.setModel(new SpinnerNumberModel(4096, 1024, 20480, 1024));
				panel_1.add(spinner_PanoImageWidth, "cell 1 1");
			}
			{
				cb_GenerateThumbnailsPanos = new JCheckBox("Générer les vignettes");
				cb_GenerateThumbnailsPanos.setEnabled(false);
				cb_GenerateThumbnailsPanos.setSelected(true);
				panel_1.add(cb_GenerateThumbnailsPanos, "cell 0 2");
			}
			{
				spinner_ThumbnailPanoWidth = new JSpinner();
				spinner_ThumbnailPanoWidth.setEnabled(false);
				spinner_ThumbnailPanoWidth.setModel(new SpinnerNumberModel(1024, 512, 4096, 512));
				spinner_ThumbnailPanoWidth.setToolTipText("Largeur des vignettes");
				panel_1.add(spinner_ThumbnailPanoWidth, "cell 1 2,growx");
			}
			{
				m_label_2 = new JLabel("Limite de taille image Z");
				panel_1.add(m_label_2, "cell 0 3");
			}
			{
				m_Spinner_MaxZImageWidth = new JSpinner();
				// Starts at 8192 within 4096..16384 in steps of 512; saved as maxImageWidthForZ.
				m_Spinner_MaxZImageWidth.setModel(new SpinnerNumberModel(8192, 4096, 16384, 512));
				m_Spinner_MaxZImageWidth.setToolTipText("Largeur de l'image suplémentaire");
				panel_1.add(m_Spinner_MaxZImageWidth, "cell 1 3");
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				// OK is the only path that writes the options object.
				okButton.addActionListener(e -> saveSettingsandClose());
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter triggers OK, the saving path, unless the focused component consumes the
				// key.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(e -> DiscardandClose());
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		// Must come after every widget is built, because SetSettings and updateLocatorDependents
		// touch them all; it replaces the widget defaults set above with the options object's
		// values.
		SetSettings();
	}
	/**
	 * Copies the options object into the widgets, one field per widget. It runs at the end of the
	 * constructor and on every componentShown, so it decides what the user sees each time the
	 * dialog opens.
	 */
	private void SetSettings(){
		cb_ImagesinSameFolder.setSelected(m_importOptions.bimagesinSamefolder);
		cb_getColorFields.setSelected(m_importOptions.bgetColorFields);
		cb_useExternalImage.setSelected(m_importOptions.bUseExternalImage);
		tf_externalImageSuffix.setText(m_importOptions.externalImageSuffix);
		cb_getIntensityField.setSelected(m_importOptions.bgetIntensityFields);
		cb_adjustHistogram.setSelected(m_importOptions.badjusthistogram);		
		cb_createdepthbuffer.setSelected(m_importOptions.bgenerateDepthImage);
		cb_fillBlankPixels.setSelected(m_importOptions.bFillBlankPixels);
		cb_FillPixelsFromNeighbors.setSelected(m_importOptions.bFillPixelsFromNeighbors);
		cb_GenerateRawImage.setSelected(m_importOptions.bgenerateRAWimage);
		spinner_ThumbnailWidth.setValue(m_importOptions.thumbnailWidth);
		m_Spinner_MaxZImageWidth.setValue(m_importOptions.maxImageWidthForZ);
		m_cbConsiderBadE57File.setSelected(m_importOptions.bConsiderBadE57File);
		m_cbOffsetRowsinE57becauseOfNormals.setSelected(m_importOptions.bOffsetRowsinE57becauseOfNormals);
		
		cb_forceGrayScale.setSelected(m_importOptions.bforceGrayscale);
		m_cbPixelsOverlappingArea.setSelected(m_importOptions.bExcludeOverlappingArea); 
		spinner_ColorWhenNoGreyInfo.setValue(m_importOptions.colorWhenNoGreyInfo); 
		cb_generateBlocks.setSelected(m_importOptions.bgenerateBlocks);
		cb_PanoImageSmall.setSelected(m_importOptions.bgenerateSmallPanoramic);

		spinner_PanoImageWidth.setValue(m_importOptions.SmallPanoramicWidth);
		cbSaveE57HeaderAsXmlFile.setSelected(m_importOptions.bSaveE57HeaderASXmlFile);
		cb_generateThumbnails.setSelected(m_importOptions.bgenerateThumbnails);
		cb_useRGBForIntensity.setSelected(m_importOptions.bUseRGBforIntensity);
		m_spPixelsOverlappingArea.setValue(m_importOptions.excludePixelsOverlappingArea);
		cb_deleteFileAfterImport.setSelected(m_importOptions.bdeleteFileAfterImport);
		// Compares the stored radians exactly against the same three constants that
		// saveSettingsandClose writes, so saved values round-trip; any other angle, such as PI/4
		// or 0.0, selects the 0° button.
		if(m_importOptions.externalImageRotationAngle == -Math.PI / 2)
			m_rbrotationminus90.setSelected(true);
		else if(m_importOptions.externalImageRotationAngle == Math.PI / 2)
			m_rbrotationPlus90.setSelected(true);
		else if(m_importOptions.externalImageRotationAngle == Math.PI)
			m_rbrotationPlus180.setSelected(true);
		else
			m_rbrotationdefault.setSelected(true);
		// An outputImageWidth of -1 means no width limit, and any other value ticks the checkbox.
		// For example, 8192 ticks it and puts 8192 in the spinner, while -1 clears it and leaves
		// the spinner at its previous value.
		cb_limitOutputImageWidth.setSelected(m_importOptions.outputImageWidth != -1);
		if(m_importOptions.outputImageWidth != -1)
			sp_limitOutputImageWidthValue.setValue(m_importOptions.outputImageWidth);
		cb_createOnlyLocator.setSelected(m_importOptions.bgenerateOnlyLocator);
		// setSelected does not fire ActionListeners, so the enabled states that the locator
		// checkbox's listener keeps up to date have to be refreshed explicitly here.
		updateLocatorDependents();
	}
	/**
	 * Enables ten option checkboxes when locator-only is off and disables them when it is on; it
	 * changes only whether they are enabled, never their selection or the options object.
	 */
	private void updateLocatorDependents(){
		boolean onlyLocator= cb_createOnlyLocator.isSelected();
		cb_ImagesinSameFolder.setEnabled(!onlyLocator);
		cb_getColorFields.setEnabled(!onlyLocator);
		cb_getIntensityField.setEnabled(!onlyLocator);
		cb_createdepthbuffer.setEnabled(!onlyLocator);
		cb_fillBlankPixels.setEnabled(!onlyLocator);
		cb_GenerateRawImage.setEnabled(!onlyLocator);
		cb_generateThumbnails.setEnabled(!onlyLocator);
		cb_forceGrayScale.setEnabled(!onlyLocator);
		cb_adjustHistogram.setEnabled(!onlyLocator);
		cb_useExternalImage.setEnabled(!onlyLocator);
	}
	/**
	 * Writes each mapped widget back into the options object, then hides the dialog, which lets a
	 * modal setVisible(true) in the caller return.
	 */
	private void saveSettingsandClose(){
		m_importOptions.bimagesinSamefolder= cb_ImagesinSameFolder.isSelected();
		m_importOptions.bgetColorFields= cb_getColorFields.isSelected();
		m_importOptions.bUseExternalImage= cb_useExternalImage.isSelected();
		m_importOptions.externalImageSuffix= tf_externalImageSuffix.getText();
		m_importOptions.bgetIntensityFields= cb_getIntensityField.isSelected();
		m_importOptions.badjusthistogram= cb_adjustHistogram.isSelected();
		m_importOptions.bgenerateDepthImage= cb_createdepthbuffer.isSelected();
		m_importOptions.bFillBlankPixels= cb_fillBlankPixels.isSelected();
		m_importOptions.bFillPixelsFromNeighbors= cb_FillPixelsFromNeighbors.isSelected();
		m_importOptions.bgenerateRAWimage= cb_GenerateRawImage.isSelected();
		m_importOptions.bConsiderBadE57File= m_cbConsiderBadE57File.isSelected();
		m_importOptions.bOffsetRowsinE57becauseOfNormals= m_cbOffsetRowsinE57becauseOfNormals.isSelected();


		m_importOptions.bgenerateThumbnails= cb_generateThumbnails.isSelected();
		// The casts match the Integer values of the SpinnerNumberModels built in the constructor.
		m_importOptions.thumbnailWidth= (Integer) spinner_ThumbnailWidth.getValue();
		m_importOptions.maxImageWidthForZ= (Integer) m_Spinner_MaxZImageWidth.getValue();
		m_importOptions.bforceGrayscale= cb_forceGrayScale.isSelected();
		m_importOptions.bUseRGBforIntensity= cb_useRGBForIntensity.isSelected();
		m_importOptions.bExcludeOverlappingArea= m_cbPixelsOverlappingArea.isSelected();
		m_importOptions.excludePixelsOverlappingArea= (Integer) m_spPixelsOverlappingArea.getValue();
		m_importOptions.colorWhenNoGreyInfo=  (Integer) spinner_ColorWhenNoGreyInfo.getValue();
		// The Boolean casts box the isSelected result and unbox it on assignment, so the stored
		// value is unchanged.
		m_importOptions.bdeleteFileAfterImport= (Boolean) cb_deleteFileAfterImport.isSelected();
		m_importOptions.bgenerateBlocks= (Boolean) cb_generateBlocks.isSelected();
		m_importOptions.bgenerateSmallPanoramic= (Boolean) cb_PanoImageSmall.isSelected();
		m_importOptions.SmallPanoramicWidth= (Integer) spinner_PanoImageWidth.getValue();
		
		m_importOptions.bSaveE57HeaderASXmlFile= (Boolean) cbSaveE57HeaderAsXmlFile.isSelected();
		m_importOptions.bgenerateOnlyLocator= cb_createOnlyLocator.isSelected();
		// Locator-only mode sets ten image-related fields to false after they were read from the
		// widgets, so what those boxes showed is not saved. On the next SetSettings they appear
		// cleared, and unticking locator-only later does not bring back the earlier choices.
		if(m_importOptions.bgenerateOnlyLocator){
			m_importOptions.bimagesinSamefolder= false;
			m_importOptions.bgetColorFields= false;
			m_importOptions.bUseExternalImage= false;
			m_importOptions.bgetIntensityFields= false;
			m_importOptions.bgenerateDepthImage= false;
			m_importOptions.bFillBlankPixels= false;
			m_importOptions.bFillPixelsFromNeighbors= false;
			m_importOptions.bgenerateRAWimage= false;
			m_importOptions.bforceGrayscale= false;
			m_importOptions.badjusthistogram= false;
		}
		// Starts at 0.0 so that the 0° button, which has no branch below, yields zero; the
		// ButtonGroup lets at most one of the three checks match. For example, with +90° selected
		// the result is PI/2, about 1.5708.
		m_importOptions.externalImageRotationAngle= 0.0;
		if(m_rbrotationminus90.isSelected())
			m_importOptions.externalImageRotationAngle= -Math.PI / 2;
		if(m_rbrotationPlus90.isSelected())
			m_importOptions.externalImageRotationAngle= Math.PI / 2;
		if(m_rbrotationPlus180.isSelected())
			m_importOptions.externalImageRotationAngle= Math.PI;

		// Writes -1 when the limit box is unticked, the same no-limit value SetSettings tests for;
		// otherwise it stores the spinner width, for example 16384.
		m_importOptions.outputImageWidth= cb_limitOutputImageWidth.isSelected() ? (Integer)sp_limitOutputImageWidthValue.getValue() : -1;
		
		setVisible(false);

	}
	/**
	 * Hides the dialog without writing anything; the next show reloads the widgets from the
	 * unchanged options object through componentShown.
	 */
	private void DiscardandClose(){
		// Do not save any changes and close the window	
		setVisible(false);

	}
	/**
	 * Wraps the text in an HTML document with a style block and puts it in a span of class
	 * 'classic' inside a 'tooltip' paragraph; Swing renders a tooltip as HTML when its text starts
	 * with an html tag, in either case.
	 */
	private static String get_HtmlTooltip_Info(String tooltipText) {
		String s="";
		s += "<HTML>";
		s += "<HEAD>";
		s += "<style type='text/css'>";
		s += ".tooltip { border-bottom: 1px dotted #000000; color: #000000; outline: none; cursor: help; text-decoration: none; position: relative;\t}";
		s += ".tooltip span {\tmargin-left: -999em; position: absolute;}";
		s += ".tooltip:hover span {\tborder-radius: 5px 5px; -moz-border-radius: 5px; -webkit-border-radius: 5px;";
		s += "box-shadow: 5px 5px 5px rgba(0, 0, 0, 0.1); -webkit-box-shadow: 5px 5px rgba(0, 0, 0, 0.1); -moz-box-shadow: 5px 5px rgba(0, 0, 0, 0.1);";
		s += "font-family: Calibri, Tahoma, Geneva, sans-serif;position: absolute; left: 1em; top: 2em; z-index: 99;\tmargin-left: 0; width: 250px; }";
		s += ".tooltip:hover img { border: 0; margin: -10px 0 0 -55px; float: left; position: absolute; }";
		s += ".tooltip:hover em { font-family: Candara, Tahoma, Geneva, sans-serif; font-size: 1.2em; font-weight: bold;\tdisplay: block; padding: 0.2em 0 0.6em 0;\t}";
		s += ".classic { padding: 0.8em 1em; }";
		s += ".custom { padding: 0.5em 0.8em 0.8em 2em; }";
		s += "* html a:hover { background: transparent; }";
		s += ".classic {background: #FFFFAA; border: 1px solid #FFAD33; }";
		s += ".critical { background: #FFCCAA; border: 1px solid #FF3334;\t}";
		s += ".help { background: #9FDAEE; border: 1px solid #2BB0D7;\t}";
		s += ".info { background: #9FDAEE; border: 1px solid #2BB0D7;\t}";
		s += ".warning { background: #FFFFAA; border: 1px solid #FFAD33; }";
		s += "</style>";
		s += "</HEAD>";
		s += "<BODY>";
		// tooltipText is inserted without escaping, so its <br> tags act as line breaks and any
		// other markup in it is interpreted too.
		s += "<p class='tooltip'><span class='classic'>"+tooltipText+"</span></p>";
		s += "</BODY>";
		s += "</HTML>";
		
		return s;
	}

}
