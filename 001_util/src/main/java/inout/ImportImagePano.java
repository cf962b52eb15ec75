/*
 * Dialog for creating a panoramic station from an image file, a virtual render or a snapshot
 * point: it gathers name, output folder, origin coordinates, north angle, target site node,
 * comment and hyperlink, then hands them to an RvVirtualStationBuilder. The constructor builds the
 * panels in a fixed order and ends with populateFields(true) and setVisible(true), so constructing
 * the dialog also shows it. For virtual sources the Validate button is a small state machine on
 * m_iStage: 0 or 1 means "Calculate" (preview runs reach stage 1, a full run reaches stage 2) and
 * 2 means the next press saves. Calculations and saves run through CompletableFutures whose
 * completion handlers reset setRunning and refresh the fields. Input verifiers and listeners call
 * checkValidity, which copies the text fields into m_valueXYZ and the builder and enables or
 * disables Validate.
 */
package inout;

import static preferences.Translation.getString;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import calibration.RvImageMarker;
import calibration.RvImagePanel;

import converter.ImportOptions;

import demolition.RvDemoManager;
import demolition.RvVirtualStationBuilder;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import object.misc.RvSnapshotItem;

import org.apache.commons.io.FilenameUtils;

import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;
import pov.panoramic.RvProjector.ProjectionResult;
import pov.panoramic.RvVirtualProjector;

import preferences.DemoPatternDialog;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Vectors;

import util.IFileChooser;
import util.RvFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.site.RvSiteStructureHelper;

import view.gen.IEventConsumer;

/**
 * Registered with the app state as a keyboard consumer while visible, so Escape reaches
 * consumeKeyEvent.
 */
public class ImportImagePano extends JDialog implements IEventConsumer.KeyboardOnly
{

    private static final long				serialVersionUID	= 2980663771578329442L;

    /**
     * Used only when browsing for the panorama, not for the hyperlink file.
     */
    static private final FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter(
			"Image", "bmp", "jpg", "jpeg", "png", "gif" );

    /**
     * Root panel on the left side of the content pane; its doLayout override refits the dialog
     * height after every layout pass.
     */
    private final JPanel					panelDialog			= new JPanel()
																{

																	private static final long serialVersionUID = 5440857040241790466L;

																	@Override
                                                                    public void doLayout()
																	{
																		super.doLayout();
																		childComponentResized();
																	}
																};
    /**
     * Holds every value that ends up in the saved station; the dialog only edits and forwards to
     * it.
     */
    @NotNull private final RvVirtualStationBuilder m_vsBuilder;
	private int								m_heigthPanel		= 450;
	private int								m_widthPanel		= 400;
	private int								m_widthImagePanel	= 800;

	// Coordonnees du point d'origine
	private double[]					m_valueXYZ			= { 0., 0., 0. };

	// Choix du nord
	private double							m_valueNorth		= Math.PI;

	// Boutons
	private JButton							m_selectPanoButton;
	private JButton							m_selectHyperlink;
	private JButton							m_btnValid;
	private JButton							m_btnCancel;
	private JComboBox<Path>				m_cbSiteNodePaths;

// Les panels
private JPanel m_pnlPano;
private JPanel							m_panelComment;
private JPanel							m_panelLocation;

// Labels
private JLabel							nameCommentaire;
private JLabel							nameHyperlien;
// Nord
private JLabel m_labelValueNorth;

// TextField
private JTextField m_tfPathInputImage;

private JTextField						m_tfOutPath;
private JTextField						m_tfName;
private JTextField[]					m_tfXYZ				= new JTextField[ 3 ];
private JTextField						tf_hyperlink;
private JTextArea						ta_comment;

private RvImagePanel m_imagePanel;
	@NotNull private RvProjector.ProjectionResult m_lastResult;

	private File							m_fileSourceImg = null;
	protected JButton						m_btnMatrix;

	private JButton							m_btnPreview;
	private JCheckBox m_checkBoxZenith;

/**
 * 0 = nothing calculated, 1 = preview done, 2 = full-size calculation done and ready to save; only
 * used for virtual sources.
 */
private int m_iStage = 0;

	private JComboBox<String> m_cmbSizeImage;
	private MouseAdapter					m_mouseAdapter;
	/**
	 * The image panel is added to the content pane lazily, on the first image shown, to keep the
	 * dialog narrow until then.
	 */
	private boolean							m_bImagePanelAdded	= false;
private File							m_lastPath			= Paths
																		.get( "C:\\" ).toFile();
	private JButton							m_btnAdvanced;
	private RvSiteStructureNode m_nodeParentDefault;
	private RvImageMarker					m_marker;
	/**
	 * Index into the builder's flat site-node list, kept in step with the combo selection; -1
	 * means no node.
	 */
	private int								m_iSiteNodeIndex;

	private final DropTarget				m_dropTarget		= new DropTarget()
																{

																	@SuppressWarnings( "unchecked" )
																	@Override
																	public synchronized void drop(
                                                                            DropTargetDropEvent evt )
																	{
																		try
																		{
																			// Accepting as a copy is required before the
																			// transferable data may be read.
																			evt.acceptDrop( DnDConstants.ACTION_COPY );

																			List<File> droppedFile = (List<File>) evt
																					.getTransferable()
																					.getTransferData(
                                                                                            DataFlavor.javaFileListFlavor );

																			// Each dropped file is read in turn, so with several
																			// files the last readable one ends up displayed.
																			for (File file : droppedFile) readImage( file.toPath() );
																		}
																		catch (Exception e)
																		{
																			// A failed drop, such as a non-file flavor or an
																			// unreadable image, is only logged at debug level.
																			Rvlog.logger.debug( Rvlog.toString( e ) );
																		}
																	}
																};

private final InputVerifier m_inputVerif = new InputVerifier()
{
	@Override
	public boolean verify( JComponent input )
{
	// Re-evaluates the whole form whenever a verified field loses focus; returning true means
	// focus is never held back.
	checkValidity();
		return true;
	}
};

private JCheckBox						m_cbxClean;
private RvSnapshotItem					m_itemPOI;

@Override
public boolean consumeKeyEvent( KeyEvent e )
{
	// While the dialog is active every key event is reported as consumed, not just Escape.
	if( !isActive() ) return false;

		if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		saveDataAndClose( false );
		return true;
	}

public Point3d getCenter()
{
	// Built from m_valueXYZ, so it reflects the last checkValidity or populateFields, not unparsed
	// text.
	return new Point3d( m_valueXYZ );
}

/**
 * Minimal combo model over the site-node paths; it keeps the selection itself and holds the given
 * list by reference rather than a copy.
 */
class ComboBoxModel_siteNodes extends AbstractListModel<Path> implements ComboBoxModel<Path>
{
	private static final long		serialVersionUID	= 6259835032737490460L;
	private Object					selectedItem;
	private List<Path> elements;
	public ComboBoxModel_siteNodes(List<Path> siteNodesPathSortedFlatList)
	{
		elements = siteNodesPathSortedFlatList;
	}

	@Override
    public Object getSelectedItem()
	{
		return selectedItem;
	}

	@Override
    public void setSelectedItem( Object newValue )
	{
		selectedItem = newValue;
	}

	@Override
	public int getSize()
	{
		return elements.size();
	}

	@Override
	public Path getElementAt( int i )
	{
		return elements.get( i );
	}
}

public ImportImagePano(			@Nullable Frame frameParent,
					   Mat4d matFrustumToCommon,
					   LocSourceType sourceType,
					   @Nullable RvSiteStructureNode nodeParent,
					   String sNamePreferred)
{
		super(frameParent, "", false);

	// The project comes from the explicit parent node when given, otherwise from the active site
	// structure.
	RvProject project;
	if( nodeParent != null )
			project = nodeParent.getRelatedProject();
	else
		project = RvSelectionManager.getActiveSiteStructure().getProject();

	// The builder starts at the 8K depth-buffer size; for virtual sources populateFields later
	// selects that size in the combo.
	m_vsBuilder = RvVirtualStationBuilder.create( project, matFrustumToCommon, sourceType,
												  RvDepthBuffer.ImageSize._8K, sNamePreferred,
												  false, false );

		panelDialog.setPreferredSize( new Dimension(	m_widthPanel,
                                                        m_heigthPanel ) );
		panelDialog.setMinimumSize( new Dimension(	m_widthPanel,
                                                    m_heigthPanel ) );

m_nodeParentDefault = nodeParent;


// Until a calculation succeeds the last result is invalid, so populateFields shows no rendered
// image.
m_lastResult = RvProjector.ProjectionResult.invalid( ErrorCodes.UNKNOWN );


		setMinimumSize( new Dimension(	m_widthPanel + 10,
                                            m_heigthPanel ) );

setTitleText( sourceType );


getContentPane().setLayout( new BorderLayout() );


panelDialog.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
getContentPane().add( panelDialog, BorderLayout.WEST );
panelDialog.setLayout( new MigLayout(	"",
                                        "[100px:382.00px]",
                                        "[49.00][45.00px][59.00][][][grow]" ) );

// Panel contenant les chemins et le nom de l'image panoramique
createPanelPaths();
// Panel contenant le commentaire et l'hyperlien
createPanelInformation();
// Panel permettant de changer le repere courant
createPanelCS();
// Created here but added to the content pane only by showImage.
m_imagePanel = new RvImagePanel( null, "", "toFit", new Color( 128, 128, 128 ) );
m_imagePanel.setPreferredSize( new Dimension(	m_widthImagePanel,
												m_heigthPanel ) );

// Panel contenant les informations de localisation du repere courant
createPanelLocation();
// Panel contenant les boutons de validation, d'annulation et d'apercu
createButtonPanel();

// Must come after all panels exist because it writes into the name, size, path and coordinate
// fields and calls checkValidity and pack.
populateFields( true );


		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		setLocationRelativeTo( getParent() );
		setVisible( true );
	}

	public ImportImagePano(	Frame frameParent, Mat4d matFrustumToCommon, LocSourceType sourceType, String sNamePreferred )
	{
		this( frameParent, matFrustumToCommon, sourceType, null, sNamePreferred );
}

public ImportImagePano( Frame frameParent, Mat4d matFrustumToCommon, RvSnapshotItem itemPOI )
{
	this( frameParent, matFrustumToCommon, LocSourceType.POI, null, itemPOI.name() );
	m_itemPOI = itemPOI;
}

@NotNull
private RvAppState getAppState()
{
	return RvAppState.getCurrent();
	}

private void setTitleText( LocSourceType sourceType )
{
// Picks a translation key per source type; every source other than VIRTUAL and POI gets the
// panorama title.
String sTitle = null;

switch( sourceType )
{
	case VIRTUAL:	 sTitle = "ImportImagePano.ttc.titleWindowVirt"; break;
	case POI: 		 sTitle = "ImportImagePano.ttc.titleWindowPOI"; break;
	default:
		sTitle = "ImportImagePano.ttc.titleWindowPano";
	}

	setTitle( getString( sTitle ) );
	}

private void createPanelPaths()
	{
	// Un panel
m_pnlPano = new JPanel();
	m_pnlPano.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED, null, null ), getString( "ImportImagePano.ttc.blockImagePano" ),
				TitledBorder.LEADING, TitledBorder.TOP, null, null ) );
	panelDialog.add( m_pnlPano, "cell 0 0,growx,aligny top" );
	m_pnlPano.setLayout( new MigLayout(	"",
                                        "[46.00][grow][]",
                                        "[][][][]" ) );

	// Virtual builds show a fixed label because the input field then holds the generated output
	// image path rather than a chosen file.
	String sInPath = m_vsBuilder.isVirtual() ? "Base Example" : getString( "ImportImagePano.ttc.panoPath" );

	LocSourceType typeSource = getSourceType();

	// POI sources have no input image, so the path field, its listener and its browse button stay
	// null; later code checks for null before using them.
	if( typeSource != LocSourceType.POI )
		{
		JLabel lblInputImage = new JLabel( sInPath );
		m_pnlPano.add( lblInputImage, "cell 0 0" );

		m_tfPathInputImage = new JTextField();
		m_tfPathInputImage.setToolTipText( getString( "ImportImagePano.tf_panoPath.toolTipText" ) );
		m_tfPathInputImage.setDropTarget( m_dropTarget );
		m_tfPathInputImage.setInputVerifier( m_inputVerif );
		m_tfPathInputImage.setFont( new Font( "Tahoma", Font.PLAIN, 11 ) );
		m_tfPathInputImage.setColumns( 10 );
			m_tfPathInputImage.setEditable( false );
			m_pnlPano.add( m_tfPathInputImage, "cell 1 0,growx" );

			m_tfPathInputImage.getDocument().addDocumentListener( new DocumentListener()
			{
				@Override
				public void changedUpdate( DocumentEvent e )
				{
					makeupdate();
				}

				@Override
				public void removeUpdate( DocumentEvent e )
				{
					makeupdate();
				}

				@Override
				public void insertUpdate( DocumentEvent e )
				{
					makeupdate();
				}

				public void makeupdate()
				{
					// TEST QUE LE CHEMIN SOIT BIEN ECRIT AVEC DES SLASH
					final Path pathPano = Paths.get( m_tfPathInputImage.getText() );
					if( !pathPano.toString().equals( m_tfPathInputImage.getText() ) )
					{
						// The rewrite is deferred because a Swing document may not be changed from
						// inside its own listener; the second notification finds the text already
						// matching and stops.
						SwingUtilities.invokeLater( new Runnable()
						{
							@Override
							public void run()
							{
								m_tfPathInputImage.setText( pathPano.toString() );
							}
						} );
					}
				}
			} );

			// Bouton pour la recherche
			m_selectPanoButton = createAddPanoButton();
			m_pnlPano.add( m_selectPanoButton, "cell 2 0" );
		}

		// Out path
		JLabel nameImOutPano = new JLabel( getString( "ImportImagePano.ttc.panoOutPath" ) );
		m_pnlPano.add( nameImOutPano, "cell 0 1" );

		m_tfOutPath = new JTextField( m_vsBuilder.getPathDest().toString() );
		m_tfOutPath.setToolTipText( getString( "ImportImagePano.tf_panoOutPath.toolTipText" ) );
		m_tfOutPath.setEditable( false );
		m_tfOutPath.setFont( new Font( "Tahoma", Font.PLAIN, 11 ) );
		m_tfOutPath.setColumns( 10 );
		m_pnlPano.add( m_tfOutPath, "cell 1 1,growx" );

		// Name
		JLabel lblName = new JLabel( getString( "ImportImagePano.ttc.name" ) );
		m_pnlPano.add( lblName, "cell 0 2" );

		m_tfName = new JTextField( "" );
		m_pnlPano.add( m_tfName, "cell 1 2,growx" );
		m_tfName.setInputVerifier( m_inputVerif );
		m_tfName.setFont( new Font( "Tahoma", Font.PLAIN, 11 ) );
		m_tfName.setColumns( 10 );

// POI imports offer a "delete the POI" option, checked by default, instead of the size chooser, so
// m_cmbSizeImage is null for POI.
if( typeSource == LocSourceType.POI )
{
	m_cbxClean = new JCheckBox( RvTranslation.getString( "ImportImagePano.cbxDeletePOI" ) );
	m_pnlPano.add( m_cbxClean, "cell 0 3" );
			m_cbxClean.setSelected( true );
		}
		else
		{
	JLabel labelSize = new JLabel( "Pixel Width" );
	m_pnlPano.add( labelSize, "cell 0 3" );

	// The combo order follows ImageSize.getNames(), which getSelectedSize relies on to map an
	// index back to ImageSize.values().
	m_cmbSizeImage = new JComboBox<>( RvDepthBuffer.ImageSize.getNames() );
	m_cmbSizeImage.setToolTipText( getString( "ImportImagePano.comboBoxSize.toolTipText" ) );
	m_pnlPano.add( m_cmbSizeImage, "cell 1 3,growx" );
		}
	}

	private void createPanelInformation() {
		m_panelComment = new JPanel();
		m_panelComment
				.setBorder(
						new TitledBorder(
								new EtchedBorder( EtchedBorder.LOWERED, null, null ),
								getString( "ImportImagePano.ttc.blockInformation" ),
								TitledBorder.LEADING,
								TitledBorder.TOP,
								null,
								null ) );
		panelDialog.add( m_panelComment, "cell 0 1,growx" );
		m_panelComment.setLayout( new MigLayout( "", "[][grow][]", "[grow][]" ) );

		// Comments
		nameCommentaire = new JLabel( getString( "ImportImagePano.ttc.comments" ) );
		m_panelComment.add( nameCommentaire, "cell 0 0,alignx leading" );

		ta_comment = new JTextArea();
		m_panelComment.add( ta_comment, "cell 1 0,grow" );

		// Hyperlink
		nameHyperlien = new JLabel( getString( "ImportImagePano.ttc.hyperlink" ) );
		m_panelComment.add( nameHyperlien, "cell 0 1,alignx leading" );

		tf_hyperlink = new JTextField();
		m_panelComment.add( tf_hyperlink, "cell 1 1,growx" );
		tf_hyperlink.setColumns( 10 );
		m_selectHyperlink = createAddHyperlinkButton();
		m_panelComment.add( m_selectHyperlink, "cell 2 1" );
	}

	private void createPanelCS() {
		// Uses the default locale's number format but forces '.' as the decimal separator so
		// coordinates are typed and shown the same way everywhere.
		final NumberFormat numbFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
		final DecimalFormat decFormat = (DecimalFormat) numbFormat;
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator( '.' );
		decFormat.setDecimalFormatSymbols( custom );
		for (int i = 0; i < m_tfXYZ.length; i++)
			m_tfXYZ[i] = new JFormattedTextField( decFormat );

		// Bloc informations du repere
		final JPanel panelRepere = new JPanel();
		panelRepere.setLayout( new MigLayout( "", "[][grow]", "[][][][]" ) );
		JLabel nameX = new JLabel( getString( "ImportImagePano.ttc.x" ) );
		panelRepere.add( nameX, "cell 0 1" );
		panelRepere.add( m_tfXYZ[0], "cell 1 1,grow" );
		JLabel nameY = new JLabel( getString( "ImportImagePano.ttc.y" ) );
		panelRepere.add( nameY, "cell 0 2" );
		panelRepere.add( m_tfXYZ[1], "cell 1 2,grow" );
		JLabel nameZ = new JLabel( getString( "ImportImagePano.ttc.z" ) );
		panelRepere.add( nameZ, "cell 0 3" );
		panelRepere.add( m_tfXYZ[2], "cell 1 3,grow" );
		panelRepere.setBorder(
				new TitledBorder(
						new EtchedBorder( EtchedBorder.LOWERED, null, null ),
						getString( "ImportImagePano.ttc.blockCoordinates" ),
						TitledBorder.LEADING,
						TitledBorder.TOP,
						null,
						null ) );

		// Created here because createPanelLocation later enables or disables it according to the
		// source type.
		m_btnMatrix = new JButton( getString( "ImportImagePano.btnMatrix.caption" ) );
		panelRepere.add( m_btnMatrix, "cell 1 4" );
		m_btnMatrix.addActionListener( ev -> pressedMatrix() );

		panelRepere.setBorder(
				new TitledBorder(
						new EtchedBorder( EtchedBorder.LOWERED, null, null ),
						getString( "ImportImagePano.ttc.blockCoordinates" ),
						TitledBorder.LEADING,
						TitledBorder.TOP,
						null,
						null ) );

		panelDialog.add( panelRepere, "cell 0 2,growx" );
	}

/**
 * Imports a transformation matrix from a text file.
 */
private void pressedMatrix() {
	List<ExtensionFilter> filters = new ArrayList<>();
	filters.add( new ExtensionFilter( "Text files (*.txt)", "*.txt" ) );
		// Only the file returned by getFile() is used even though the chooser allows several.
		IFileChooser.FileSelectionResult selection = JFXFileChooser.showFileChooser( IFileChooser.SelectMode.OPEN_MULTIPLE, null, filters );
		if( selection != null && selection.isValid() )
		{
			Path path = selection.getFile().toPath();
			if (RvUtil.isNullOrEmpty( path )) return;

			// The file matrix is taken to be expressed in the real system of the active project.
			Mat4d mat = RvMatrixTransformation.readMatrix( path );

			// matrix is expressed a posteriori in system real of active project

		Mat4d matRealToData = IRvProject.getMatSystemToData( null, RvSelectionManager.getActiveProject(), true );
		Mat4d matDataToReal = RvMatrixTransformation.invert( matRealToData );
		// Sandwiching the file matrix between the project's real-to-data matrix and its inverse
		// re-expresses it in project data coordinates before the builder receives it.
		Mat4d newMat = RvMatrixTransformation.prod( matRealToData, mat, matDataToReal );
		m_vsBuilder.updateMatrix( newMat );

		// Refreshes the coordinate fields from the new projector position, and paramChanged drops
		// a completed calculation back to stage 1 so it must be recalculated.
		populateFields( false );
			paramChanged();
		}
	}

	private void createPanelLocation() {
boolean bVirtual = m_vsBuilder.isVirtual();
	// Un panel
	m_panelLocation = new JPanel();
	m_panelLocation.setBorder(	new TitledBorder(
								new EtchedBorder( EtchedBorder.LOWERED, null, null ),
								getString( "ImportImagePano.ttc.blockLocalisation" ),
								TitledBorder.LEADING, TitledBorder.TOP, null, null ) );
	panelDialog.add( m_panelLocation, "flowx,cell 0 4,growx" );
	m_panelLocation.setLayout( new MigLayout(	"",
                                                "[53px][grow][28px,grow]",
                                                "[][20px][]" ) );
	{
		// Nord
		String sNameNorthSetting = bVirtual ? "" : getString( "ImportImagePano.ttc.northDirection" );
		JLabel lblNorthSetting = new JLabel( sNameNorthSetting );
		lblNorthSetting.setEnabled( !bVirtual );
		m_panelLocation.add( lblNorthSetting, "cell 0 0" );

		m_labelValueNorth = new JLabel( "" );
		m_labelValueNorth.setEnabled( !bVirtual );
		m_panelLocation.add( m_labelValueNorth, "flowx,cell 1 0,alignx left,aligny center" );
// With the default north of PI this shows 180.00 degrees before any marker is moved.
displayNorthDirection( RvUtilGeom.rad2deg( m_valueNorth ) );

		}

	{
JLabel lblSiteNode = new JLabel( getString( "ImportImagePano.ttc.attached" ) );
	m_panelLocation.add( lblSiteNode, "cell 0 1,growx,aligny center" );
	}

m_checkBoxZenith = new JCheckBox( getString( "ImportImagePano.chckbxNewCheckBox.text" ), true );
m_checkBoxZenith.setToolTipText( getString( "ImportImagePano.m_checkBoxZenith.toolTipText" ) );
m_checkBoxZenith.setEnabled( bVirtual );
m_checkBoxZenith.addActionListener( e -> paramChanged() );
m_checkBoxZenith.setSelected( true );
m_panelLocation.add( m_checkBoxZenith, "flowx,cell 2 0,alignx right" );

m_btnAdvanced = new JButton( getString( "ImportImagePano.btnAdvanced.text" ) );
m_btnAdvanced.addActionListener( e ->
{
	Window window = SwingUtilities.getWindowAncestor( this );
	// The advanced pattern settings only invalidate the calculation when the modal dialog reports
	// a change.
	if( DemoPatternDialog.showModal( window, RvDemoManager.OctreeProjectionType.VIRTUAL, false ) )
	{
		paramChanged();
	}
} );

// buttons that set orientation or position are only enabled for virtual stations
m_btnMatrix.setEnabled( bVirtual );
m_btnAdvanced.setEnabled( bVirtual );

m_panelLocation.add( m_btnAdvanced, "cell 2 0" );

m_checkBoxZenith.addActionListener( e -> paramChanged() );

// The combo lists paths while selection is tracked as an index into getSiteNodeFlatList, so both
// lists are expected to share one order.
ComboBoxModel_siteNodes mdc = new ComboBoxModel_siteNodes( m_vsBuilder.getAllSiteNodesPathFlatList() );
createSiteNodeComboBox( mdc );
m_cbSiteNodePaths.addActionListener( e ->
	{
	@SuppressWarnings( "unchecked" )

	JComboBox<String> cb = (JComboBox<String>) e.getSource();

	// Stores the index that getSelectedParentNode uses at save time.
	m_iSiteNodeIndex = cb.getSelectedIndex();
		checkValidity();
	} );
m_panelLocation.add( m_cbSiteNodePaths, "cell 1 1 2 1,growx,aligny top" );

}

protected void createSiteNodeComboBox( ComboBoxModel_siteNodes mdc )
{
	m_cbSiteNodePaths = new JComboBox<>();
	m_cbSiteNodePaths.setModel( mdc );

	m_cbSiteNodePaths.setInputVerifier( m_inputVerif );


	// With no site nodes nothing is selected, and checkValidity then keeps Validate disabled.
	if( mdc.getSize() == 0 ) return;

	if( m_nodeParentDefault == null )
		{
			m_cbSiteNodePaths.setSelectedIndex( 0 );
		}

	// indexOf gives -1 when the node is not in the flat list, which clears the combo selection.
	selectParentNode( m_nodeParentDefault );
}

	private void createButtonPanel() {
boolean bVirtual = m_vsBuilder.isVirtual();
		// Bloc
		JPanel panelValidate = new JPanel();
		panelDialog.add( panelValidate, "cell 0 5,alignx center,aligny center" );

		// Valider
		m_btnValid = new JButton();
		m_btnValid.setIcon( RvIconHelper.setImageIcon( "icons/dialogues/", "check_ok.png", 12 ) );
// Needs m_checkBoxZenith, which is why createPanelLocation runs before this method.
updateValidButton();
m_btnValid.addActionListener( e ->
{
// For virtual sources the first presses run a full calculation at the chosen size; only after it
// succeeds (stage 2) does the same button save.
if( bVirtual && m_iStage < 2 )
calculate( getSelectedSize(), 2 );
else
	saveDataAndClose( true );
} );
		panelValidate.add( m_btnValid, "cell 0 1" );

m_btnCancel = new JButton( RvTranslation.getString( "Base.CLOSE" ) );
		m_btnCancel.setIcon( RvIconHelper.setImageIcon( "icons/dialogues/", "check_cancel.png", 12 ) );
		m_btnCancel.addActionListener( e -> saveDataAndClose( false ) );
		panelValidate.add( m_btnCancel, "cell 0 2" );

m_btnPreview = new JButton( RvTranslation.getString( "Base.PREVIEW" ) );
		m_btnPreview.setToolTipText( RvTranslation.getString( "ImportImagePano.m_btnPreview.toolTipText" ) );
		m_btnPreview.setIcon( RvIconHelper.setImageIcon( "icons/dialogues/", "oeilgris.png", 16 ) );
		m_btnPreview.setEnabled( bVirtual );
		// Preview always renders at 2K and at best reaches stage 1, so Validate still asks for a
		// full calculation afterwards.
		m_btnPreview.addActionListener( e -> calculate( RvDepthBuffer.ImageSize._2K, 1 ) );
		panelValidate.add( m_btnPreview );
	}

	/**
	 * Called when parameters are changed
	 */
private void paramChanged()
	{
// Any parameter change after a full calculation demotes it to preview level, forcing a new
// calculation before saving.
if( m_iStage >= 2 ) m_iStage = 1;

	updateValidButton();
	}

private void updateValidButton()
{
	// Non-virtual imports have nothing to calculate, so the button always reads as validate for
	// them.
	if( !m_vsBuilder.isVirtual() || m_iStage == 2 )
	{
		m_btnValid.setText( getString( "ImportImagePano.ttc.validate" ) );
	}
	else
	{
		if( m_iStage < 2 )
		{
			m_btnValid.setText( "Calculate" );
		}
	}
	// The zenith flag is pushed to the builder on every refresh, so the builder follows the
	// checkbox without a dedicated listener.
	m_vsBuilder.setZenith( m_checkBoxZenith.isSelected() );
}

	/**
	 * iRunning is 0 when idle, 1 while calculating and 2 while saving; any non-zero value locks
	 * the controls, blocks window closing and turns Close into Cancel.
	 */
	private void setRunning(int iRunning)
	{
		setDefaultCloseOperation( (iRunning == 0) ? JDialog.DISPOSE_ON_CLOSE : JDialog.DO_NOTHING_ON_CLOSE );
		m_btnValid.setEnabled( ( iRunning == 0 ) );
		if( m_btnAdvanced != null ) m_btnAdvanced.setEnabled( ( iRunning == 0 ) );
		if( m_cmbSizeImage != null ) m_cmbSizeImage.setEnabled( ( iRunning == 0 ) );
		m_checkBoxZenith.setEnabled( ( iRunning == 0 ) );
		m_btnPreview.setEnabled( ( iRunning == 0 ) );
		m_btnCancel.setText( RvTranslation.getString( iRunning == 0 ? "Base.CLOSE" : "Base.CANCEL" ) );
}

private RvDepthBuffer.ImageSize getSelectedSize()
	{
	// Assumes the combo entries are in the same order as ImageSize.values(), so index 0 is the
	// first enum constant.
	return RvDepthBuffer.ImageSize.values()[m_cmbSizeImage.getSelectedIndex()];
	}

private void calculate( RvDepthBuffer.ImageSize sizeImage, int i_iStageAfter )
{
m_vsBuilder.setSize( sizeImage );

CompletableFuture<ProjectionResult> cf = calculate( sizeImage );

cf.thenAcceptAsync( result ->
{
	// A builder without a projector leaves the stage and button untouched.
	if( m_vsBuilder.getProjector() == null ) return;

	// The stage only advances on success; a failed run keeps the previous stage so the button
	// still offers Calculate.
	if( result.isSuccess() ) m_iStage = i_iStageAfter;

	updateValidButton();
} );
	}

	private CompletableFuture<ProjectionResult> calculate(RvDepthBuffer.ImageSize sizeImage)
	{
	setRunning( 1 );
	// Controls are locked before the builder starts; onDone unlocks them when the projection
	// finishes.
	CompletableFuture<ProjectionResult> cf = m_vsBuilder.calculate();

	return cf.thenApplyAsync( this::onDone );
	}

	private ProjectionResult onDone( ProjectionResult res )
{
	setRunning( 0 );
	// Stored so populateFields can display its colour image and saveDataAndClose can pass it to
	// saveStation.
	m_lastResult = res;

	populateFields( false );

	return res;
}

	private void populateFields(boolean bFirst)
	{
	final boolean bVirtual = m_vsBuilder.isVirtual();
	final boolean bPOI = getSourceType() == LocSourceType.POI;

	String guessName = m_vsBuilder.getNameSafe();
	// First-time setup: resolves the default name and output folder, configures the size combo and
	// pre-fills the input path.
	if( bFirst )
		{
			makeDirs( false, guessName );

			// For virtual sources the input field shows where the rendered image will be written:
			// output folder plus name plus the virtual type's extension.
			Path outPathBaseImage = m_vsBuilder.getPathDest().resolve( guessName + RvVirtualProjector.DEF_VIRTUAL_TYPE.getDotExt() );

			m_tfName.setText( guessName );
			if( m_cmbSizeImage != null )
			{
				if( bVirtual )
				{
					m_cmbSizeImage.setSelectedItem( m_vsBuilder.getSize().getName() );
					// The listener is attached after the initial selection so setting the default
					// size does not count as a parameter change.
					m_cmbSizeImage.addActionListener( e -> paramChanged() );
		}
		else
		{
					// Non-virtual imports take their size from the image (see showImage), so the
					// combo is disabled here.
					m_cmbSizeImage.setSelectedIndex( 0 );
					m_cmbSizeImage.setEnabled( false );
				}
			}
			if( m_tfPathInputImage != null ) m_tfPathInputImage.setText( bVirtual ? outPathBaseImage.toString() : "" );
		}

if( m_selectPanoButton != null ) m_selectPanoButton.setEnabled( !bVirtual );



	final RvVirtualProjector virtualProjector = m_vsBuilder.getProjector();
	if( virtualProjector != null )
	{
	// Transforming the zero point by the frustum-to-common matrix yields the station origin in
	// common coordinates, which is then converted to the real destination system.
	Point3d posInCommonSystem = new Point3d();
		virtualProjector.getMatFrustumToCommon().transform( posInCommonSystem );
	Point3d posInCurrentCSReal = IRvProject.fromProjectDataToDestReal( posInCommonSystem, null, null );

	// The coordinates pass through float precision before being stored.
	m_valueXYZ[0] = (float) posInCurrentCSReal.x;
	m_valueXYZ[1] = (float) posInCurrentCSReal.y;
	m_valueXYZ[2] = (float) posInCurrentCSReal.z;

	BufferedImage imgColor = m_lastResult.isSuccess() ? m_lastResult.irgb() : null;
	if( imgColor != null )
	{
		showImage( imgColor, null, false );
	}

	populateLevelField( posInCommonSystem );
		}

		final int i_valueXYZ = 3;
		for( int i = 0; i < i_valueXYZ; i++ )
		{
			m_tfXYZ[i].setText( Double.toString( m_valueXYZ[i] ) );
			m_tfXYZ[i].setInputVerifier( m_inputVerif );
			// Coordinates are editable only for plain panoramas; virtual and POI stations take
			// their position from the projector.
			m_tfXYZ[i].setEnabled( !bVirtual && !bPOI );
		}

	checkValidity();
	pack();
}

public boolean populateLevelField( Point3d posInCommonSystem )
{
	RvSiteStructureNode nodeParent = m_vsBuilder.getNodeParent();


	// not already populated from a POI for example
	if( nodeParent == null )
		{
		// Falls back to the level that contains the station position when the builder has no
		// parent node.
		nodeParent = RvSiteStructureHelper.autoDetectLevel( posInCommonSystem );
		}


		// Only fills the combo when no parent was given up front; returns true in that case.
		if( m_nodeParentDefault == null && nodeParent != null )
	{
			m_nodeParentDefault = nodeParent;
			m_cbSiteNodePaths.setSelectedItem( nodeParent.path( false ) );

		return true;
		}

	return false;
}

private void childComponentResized()
	{
		// Takes the minimum height the layout needs, keeps the current width and adds a fixed
		// margin of 35 pixels.
		final Dimension dim = panelDialog.getLayout().minimumLayoutSize( panelDialog );
		dim.width = getSize().width;
		// Perso hauteur est de 35
		dim.height += 35;
		// Resizing is deferred because this runs inside doLayout, and a resize there would start
		// another layout pass.
		SwingUtilities.invokeLater( () -> setSize( dim ) );
	}

	private void checkValidity() {
		boolean bIsOK = true;
		for( int i = 0; i < 3; i++ )
		{
			String sNum = m_tfXYZ[i].getText();
			// An empty coordinate stops parsing; the remaining m_valueXYZ entries keep their
			// previous values.
			if( sNum.isEmpty() )
			{
				bIsOK = false;
				break;
			}

			Number num = RvUtilParsing.string2Number( sNum );
			m_valueXYZ[i] = num.doubleValue();
		}

		String nameStation = m_tfName.getText();
		// POI sources have no path field, so a non-empty placeholder is used and the path check
		// always passes for them.
		Path pathPano = Paths.get( m_tfPathInputImage != null ? m_tfPathInputImage.getText() : "IGNORE" );

		// The builder gets the current name on every check, even when the form is otherwise
		// invalid.
		m_vsBuilder.setName(nameStation);

		// The north requirement only applies to image panoramas; a north label stays empty until
		// displayNorthDirection writes it.
		boolean bVirtual = getSourceType() == LocSourceType.VIRTUAL || getSourceType() == LocSourceType.POI;

		if(	nameStation.isEmpty() ||
				( !bVirtual && m_labelValueNorth.getText().isEmpty() ) ||
			pathPano.toString().isEmpty() ||
			RvUtil.isNullOrEmpty( ( (Path) m_cbSiteNodePaths.getSelectedItem() ) ) )
		{
			bIsOK = false;
		}

		m_btnValid.setEnabled( bIsOK );
	}

	private JButton createAddPanoButton() {
		final JButton buttonPano = new JButton( "..." );
		buttonPano.setToolTipText( getString( "ImportImagePano.ttc.addPano" ) );
		buttonPano.addActionListener( e -> browserForImagesFile(
					e,
					getString( "ImportImagePano.ttc.selectFolder" ),
					m_lastPath,
					"pano" ) );
		return buttonPano;
	}

	private JButton createAddHyperlinkButton() {
		final JButton buttonHyperlink = new JButton( "..." );
		buttonHyperlink.setToolTipText( getString( "ImportImagePano.ttc.addHyperlink" ) );
		buttonHyperlink.addActionListener( e -> browserForImagesFile(
					e,
					getString( "ImportImagePano.ttc.selectFolder" ),
					m_lastPath,
					"hyplink" ) );
		return buttonHyperlink;
	}

	private boolean browserForImagesFile(	ActionEvent e, String title, File baseDir, String cas ) {
		RvFileChooser fdialog = new RvFileChooser( baseDir );

		fdialog.setDialogTitle( title );
		fdialog.setMultiSelectionEnabled( true );
		fdialog.setFileSelectionMode( JFileChooser.FILES_ONLY );

		// Hyperlinks may point at any file type, so only the panorama browse gets the image
		// filter.
		if( cas.equals( "pano" ) ) fdialog.addChoosableFileFilter( imagesFilter );

		fdialog.setAcceptAllFileFilterUsed( true );

		final int returnValue = fdialog.showDialog( this, getString( "ImportImagePano.ttc.launch" ) );

		if( returnValue == JFileChooser.APPROVE_OPTION )
		{
			File selectedFile = fdialog.getSelectedFile();

			if( cas.equals( "pano" ) )
			{
			// A rejected image (too large or not 2:1) returns false and leaves m_lastPath
			// unchanged.
			if( !readImage( selectedFile.toPath() ) ) return false;
			}
			else if( cas.equals( "hyplink" ) )
				{
				String m_pathLink = selectedFile.getAbsolutePath();
				tf_hyperlink.setText( m_pathLink );
			}

			// The chooser reopens at the last chosen file next time.
			m_lastPath = selectedFile;
		}

		return true;
	}

	@Override
	public void setVisible(boolean bVis)
	{
		RvAppState appState = getAppState();
		if( bVis )
		{
			// Registering on show and removing on hide keeps the keyboard consumer tied to
			// visibility; dispose removes it again.
			appState.pushConsumer( this );
			super.setVisible( true );
		}
		else
		{
			appState.removeConsumer( this );
			super.setVisible( false );
		}
	}

	@Override
	public void dispose()
	{
		getAppState().removeConsumer( this );
		super.dispose();
	}

	/**
	 * Affiche l'image dans la view avec un marker pour definir le nord.
	 *
	 * @param pathSourceImg
	 */
	private boolean readImage(Path pathSourceImg)
	{
	if( RvUtil.isNullOrEmpty( pathSourceImg ) ) return false;

	BufferedImage img = ResourceManager.DEFAULT.getImage( pathSourceImg ).tryToLoadNow();
	// Images at or above the configured maximum width are refused outside editor mode; in editor
	// mode they switch the builder to UHD, otherwise the source becomes PANO.
	if( img.getWidth() >= ImportOptions.getMaxPanoSize() )
{
	if( !getAppState().getEditorMode() )
	{
		JOptionPane.showMessageDialog( this, "The chosen image is too large to be supported.", "Oversized high-quality image", JOptionPane.INFORMATION_MESSAGE );
		return false;
	}

	m_vsBuilder.setSourceType( LocSourceType.UHD );
}
else
{
	m_vsBuilder.setSourceType( LocSourceType.PANO );
	}

	return showImage( img, pathSourceImg, true );
	}

	LocSourceType getSourceType()
	{
	return m_vsBuilder.getSourceType();
	}

	private boolean showImage(	@Nullable final BufferedImage buff, @Nullable Path pathSourceImg, boolean showMarker )
	{
	if( buff == null )
		{
			return false;
		}

	// Remembered so saveDataAndClose can hand the original file to the builder.
	if( pathSourceImg != null ) m_fileSourceImg = pathSourceImg.toFile();

	// reset result
m_lastResult.withImage( buff );

	// Panoramas must be equirectangular, so a 2:1 ratio check rejects, for example, a 4000x3000
	// image before anything is displayed.
	if( !RvVirtualStationBuilder.hasCorrectAspectRatio( buff ) )
	{
		JOptionPane.showMessageDialog( this, "The chosen image does not have the proper aspect ratio of exactly 2:1.", "Invalid panorama", JOptionPane.INFORMATION_MESSAGE );
		return false;
		}


		if( !m_bImagePanelAdded )
		{
			// On first display the dialog grows to at least 800 + 400 = 1200 by 450 pixels to fit
			// the image beside the form.
			m_imagePanel.setSize( m_widthImagePanel, getHeight() );
			setMinimumSize( new Dimension(m_widthImagePanel + m_widthPanel, m_heigthPanel ) );
			getContentPane().add( m_imagePanel, BorderLayout.CENTER );
			m_bImagePanelAdded = true;
		}

	m_imagePanel.setBufferedImage( RvUtilImage.convertToRGB( buff ) );

	if( showMarker )
{
		// Only one marker exists; the old one is removed before the new one is placed.
		if( m_marker != null )
		{
			m_imagePanel.removeAllMarkers();
		}
			m_marker = new RvImageMarker( buff );
		// The marker starts at the image centre, e.g. (4000, 2000) for an 8000x4000 panorama,
		// which the release handler maps to PI, matching the default north.
		m_marker.setPosition( new Point2f( buff.getWidth() / 2, buff.getHeight() / 2 ) );
			m_imagePanel.setMarker( 0, m_marker, true );



			// The previous handler is removed so repeated image loads do not stack several
			// listeners.
			if( m_mouseAdapter != null )
			{
				m_imagePanel.removeMouseListener( m_mouseAdapter );
			}

			m_mouseAdapter = new MouseAdapter()
		{
				@Override
				public void mouseReleased( MouseEvent e )
				{
					if( m_marker != null )
					{
					// horizontal marker position mapped onto a full turn
					m_valueNorth = 6.2831855F * m_marker.position().x / buff.getWidth();
					displayNorthDirection( RvUtilGeom.rad2deg( m_valueNorth ) );
					}

					m_panelLocation.revalidate();
				}
			};
		}
		else
		{
			// Without a marker the handler is cleared; passing null to addMouseListener below adds
			// nothing.
			m_marker = null;
			m_imagePanel.removeAllMarkers();
			m_mouseAdapter = null;
		}



	m_imagePanel.addMouseListener( m_mouseAdapter );

if( !m_vsBuilder.isVirtual() )
{
		// Plain panoramas take the station name from the file's base name, e.g. hall.jpg becomes
		// hall.
		String nameStation = FilenameUtils.getBaseName( pathSourceImg.getFileName().toString() );
		m_tfName.setText( nameStation );

		// The size combo is offset by one from CanvasDimensions' enum, so the closest canvas
		// size's ordinal minus one is selected.
		m_cmbSizeImage.setSelectedIndex( CanvasDimensions.getClosestImage( m_lastResult.irgb().getHeight() ).ordinal() - 1 );
		m_tfPathInputImage.setText( pathSourceImg.toString() );
	}

	checkValidity();

	setLocationRelativeTo( getParent() );
	revalidate();

	pack();

	return true;
}

	private void displayNorthDirection(double valueDegre)
	{
	// Virtual and POI stations have no north setting, so the label is left untouched for them.
	if( getSourceType() == LocSourceType.VIRTUAL ||
		getSourceType() == LocSourceType.POI ) return;

	// Always two decimals in the default locale, so 180 becomes "180.00" followed by a degree
	// sign.
	DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits( 2 );
		df.setMinimumFractionDigits( 2 );
		df.setDecimalSeparatorAlwaysShown( true );
	String valueDegreStr = df.format(valueDegre);

		if( m_labelValueNorth != null ) m_labelValueNorth.setText( valueDegreStr + " \u00b0" );
	}

private CompletableFuture<Void> saveDataAndClose( boolean bValid )
{
	boolean bWasRunning = m_vsBuilder.getRunning() != 0;

	// Close/Cancel path: while a job runs it only unlocks the controls; when idle it detaches the
	// marker handler and disposes the dialog.
	if( !bValid )
	{
		if( bWasRunning )
		{
			setRunning( 0 );
		}
		else
		{
			if( m_imagePanel != null && m_mouseAdapter != null ) m_imagePanel.removeMouseListener( m_mouseAdapter );

			dispose();
		}

		// Returns an already completed future so callers can treat both paths alike.
		return CompletableFuture.completedFuture(  null );
	}

	IRvNotifProgress notif = NotificationsUtil.createAndAddNotification( "Saving new Locator" );

	// May be null when the stored index is -1 or beyond the site-node list.
	RvSiteStructureNode nodeParent = getSelectedParentNode();

	CompletableFuture<Void> cf = m_vsBuilder.saveStation( m_lastResult, m_fileSourceImg, nodeParent, bValid, notif );

	// Locks the dialog for the whole save; locatorDone unlocks it.
	setRunning( 2 );

	prepareBuilder();

	// A null future from saveStation means nothing is pending, so completion is handled at once on
	// this thread.
	if( cf == null )
	{
		locatorDone( notif );
	}
	else
	{
		cf.thenRunAsync( () -> locatorDone( notif ) );
	}

	return cf;
}

private void prepareBuilder()
{
	// Comment and hyperlink are copied for every source type; only non-virtual sources continue to
	// rebuild the matrix.
	m_vsBuilder.setComment( ta_comment.getText() ).setHyperlink( tf_hyperlink.getText() );

	if( m_vsBuilder.isVirtual() ) return;

		Mat4d mtxCurrentToFrustum = RvMatrixTransformation.createIdentityMatrix();
		// m_valueNorth is already in radians
		mtxCurrentToFrustum.rotZ( m_valueNorth );

		Mat4d mtxFrustumToCommonMotor = RvTransformations.realInOutToMotorInOut( mtxCurrentToFrustum );

	Point3d pReal = getCenter();
		// The origin typed in real coordinates becomes the translation after conversion to project
		// data coordinates.
		Point3d pMotor = IRvProject.fromSystemRealToProjectData( pReal, null, null );

	mtxFrustumToCommonMotor.setTranslation( new Vectors.Vector3d( pMotor ) );

	m_vsBuilder.updateMatrix( mtxFrustumToCommonMotor );
}

protected void selectParentNode( RvSiteStructureNode nodeParent )
{
	// The combo's index is the position of the node in this flat list, which getSelectedParentNode
	// reads back the same way.
	List<RvSiteStructureNode> vNodes = m_vsBuilder.getSiteNodeFlatList();

	m_iSiteNodeIndex = vNodes.indexOf( nodeParent );
	m_cbSiteNodePaths.setSelectedIndex( m_iSiteNodeIndex );
}

protected RvSiteStructureNode getSelectedParentNode()
{
	List<RvSiteStructureNode> vNodes = m_vsBuilder.getSiteNodeFlatList();

	// Covers the cleared selection (-1) and an index left over from a longer list.
	if( m_iSiteNodeIndex >= vNodes.size() || m_iSiteNodeIndex == -1 ) return null;

	return vNodes.get( m_iSiteNodeIndex );
	}

private void locatorDone( @NotNull IRvNotifProgress notif )
{
	// The outcome is read from the builder's error code, not from the future.
	boolean bSucceeded = m_vsBuilder.getErrorResult() == ErrorCodes.SUCCESS;

	setRunning( 0 );

	notif.finish( false );

	// On failure the dialog stays open and unlocked so the user can change settings and retry.
	if( !bSucceeded ) return;

	if( m_imagePanel != null && m_mouseAdapter != null ) m_imagePanel.removeMouseListener( m_mouseAdapter );

	dispose();

	// the checkbox only exists for POI sources
	deleteOrHidePOI( m_itemPOI, m_cbxClean != null && m_cbxClean.isSelected() );
	}

private static boolean deleteOrHidePOI( RvSnapshotItem itemSnapshot, boolean bDelete )
	{
	// Returns true in every case; the result only signals that the call ran.
	if( itemSnapshot == null ) return true;

	RvAppState as = RvAppState.getCurrent();
	if( bDelete && as != null )
	{
		// With the delete option checked and an app state present the snapshot is deleted
		// outright; otherwise it is only hidden.
		as.deleteItemForced( itemSnapshot );
		itemSnapshot = null;
	}
	else
	{
		itemSnapshot.setDrawnAll( false, true );
	}
	return true;
}

private boolean makeDirs( boolean bCreateToo, String nameStation )
{
	// The builder does the directory work; this wrapper only reports a failure to the user.
	if( m_vsBuilder.makeDirs( bCreateToo, nameStation ) ) return true;

	JOptionPane.showMessageDialog( null, "makeDirs Could not create at least one of the directories." );
	return false;
}
}
