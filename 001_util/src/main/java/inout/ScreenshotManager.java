package inout;

import welrovik.WelroVik;
import welrovik.AnnotationToggleButton;
import welrovik.Arrow;
import welrovik.Circles;
import welrovik.Rectangles;
import welrovik.Texts;
import welrovik.ToolProperties;

import app.project.RvProjectManager;

import calibration.RvImagePanel;

import components.MS_ColorPicker;

import io.files.ExtensionFileFilter;
import io.project.IRvProject;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import tuples.Points;

import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;

/**
 * Dialog displaying a screenshot on which the user can draw annotations before saving it.
 */
public class ScreenshotManager extends JDialog 
implements IEventConsumer.KeyboardOnly
{
	// CONSTANTS
	private static final long serialVersionUID = 1L;
	public static final Path CAPTURES = Paths.get("CAPTURES"); 
	
	private static final Color TRANSLUCENT_WHITE = new Color(1f, 1f, 1f, .5f);
	private static ToolProperties.SaveData s_preferences = new ToolProperties.SaveData();

	/**
	 * The annotation currently being drawn or selected.
	 */
	private transient WelroVik	m_annotation = null;
	
	/**
	 * This is the image panel, in which the screens are displayed.
	 */
	private transient RvImagePanel m_imagePanel;
	
	private JPanel m_contentPane;
	
	/**
	 * The screen chosen (= has to be a 2D BufferedImage) to display in this dialog.
	 */
	private BufferedImage m_screenshot;
	
	/**
	 * The static path for saving, for the session.
	 */
	private static Path s_preferredSavingPath;
	
	/**
	 * Stack of stored annotations : last-in, first-out.
	 * Permits to {@link #remove(WelroVik) remove} specific annotations if needed.
	 */
	private Stack<WelroVik> m_listOfAnnotations = new Stack<>();

	private JSpinner m_comboEpaisseur;
	private JSpinner m_comboTextSize;
	private JLabel m_lblEpaisseur;
	private MS_ColorPicker m_colorChooser;
	private JLabel m_lblCouleur;

	private MS_ColorPicker m_backgroudColorChooser;
	private JLabel m_lblBackgroundCouleur;

	private JMenuBar m_menuArrowForm;
	private JPanel m_annotationProperties;
	private JProgressBar m_progressBar;

	private MySurveyAppState m_appState;
	private final ButtonGroup m_buttonGroup = new ButtonGroup();
	
	// variables
	private boolean m_isThisAClickSelection = false;
	private AffineTransform m_transform;
	private Path m_forcedSavingPath;
	private double m_progress;
	private boolean m_displayProgress;
	private JButton m_saveButton;
	private Future<?> m_highresProcess;
	private boolean m_bConsumeKeys = true;
	
	// the source, backend:
	private RvPanel m_panel;
	private final Robot m_robot = new Robot();
	
	/**
	 * @return the amplitude screen shot in all its glory, unmodified
	 */
	public BufferedImage getScreenshot()
	{
		return m_screenshot;
	}
	
    //================================================================================
	// CONSTRUCTORS
	/**
     * Create the dialog
	 * @param panel the view panel that we will extract a screenshot of the canvas
	 * @throws AWTException if the robot is unhappy
     */
    public ScreenshotManager(Window parent, @NotNull RvPanel panel, MySurveyAppState appState) throws AWTException
    {
    	this(parent, Objects.requireNonNull(panel, "need an actual panel"), appState, 1);
    }
    
    /**
     * @param zoomRatio the zoom factor for the screen shot ; by default, should be 1 ; may not be 1 for High-resolution
     * @param panel the view panel that we will extract a screenshot of the canvas
     * @throws AWTException if the robot is unhappy
     */
    public ScreenshotManager(Window parent, RvPanel panel, MySurveyAppState appState, int zoomRatio) throws AWTException
    {
    	// The screenshot is passed as null here, so the delegated constructor skips
    	// constructWithImage. The capture is taken only after m_panel is assigned, because
    	// getDefaultFileName reads it later.
    	this(parent, (BufferedImage)null, appState, 1);
    	m_panel = panel;
    	BufferedImage screenGrab = screenGrab(m_robot, panel.canvas());
    	if(zoomRatio>1 && screenGrab!=null) {
    		screenGrab = RvUtilImage.getResizedImage_FB(screenGrab, zoomRatio*screenGrab.getWidth(), zoomRatio*screenGrab.getHeight(), Image.SCALE_SMOOTH);
    	}
    	constructWithImage(screenGrab);
    }
	
	public static BufferedImage screenGrab(@NotNull Robot roby, @NotNull RvCanvas3D cnv)
	{
		// take a shot of the panel containing the current visualization
        Rectangle bounds = cnv.getBounds();
        // A zero-sized canvas is treated as not displayed, and null is returned. Callers must
        // handle a null result.
        if(bounds.width!=0 && bounds.height!=0) // if canvas is displayed
        {
            // create robot window capture
            bounds.setLocation(cnv.getLocationOnScreen());
            return roby.createScreenCapture(bounds);
        }
        else {
        	return null;
        }
	}
	
  /**
   * @param screenshot the BufferedImage to display and register in {@link #m_screenshot}
   * @param appState 
   * @throws AWTException this is thrown when the robot won't get no pictures
   */
  public ScreenshotManager(Window parent, BufferedImage screenshot, MySurveyAppState appState, int zoomRatio) throws AWTException
  {
    super(parent, Dialog.ModalityType.APPLICATION_MODAL);
    
    m_appState = appState;
    
    //This part is important if you want to have an HiRes screenshot
    if(zoomRatio>1) // then zoom
    {
      final int hints = 4;
      // The image is scaled by the integer factor before it is shown or saved. For example, a
      // 800x600 grab with zoomRatio 2 becomes 1600x1200. With a null screenshot and a ratio above
      // 1 this line dereferences null.
      screenshot = RvUtilImage.getResizedImage_FB(screenshot, zoomRatio*screenshot.getWidth(), zoomRatio*screenshot.getHeight(), hints);
    }
    
    // A null screenshot leaves the dialog without its panel, spinners or progress bar.
    // readPropertiesAndUpdatePropertyPanel then returns early because m_progressBar stays null.
    if(screenshot != null){
        constructWithImage(screenshot);
    }
  }
    
  private void constructWithImage(BufferedImage screenshot)
  {
	  
	m_screenshot = screenshot;
	// security
	if(m_screenshot == null){
	  Rvlog.logger.error("Given screenshot should never be null. Give me a screenshot.");
	  return;
	}
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    
    // initialize an image panel
    m_imagePanel = new ScreenshotPanel(m_screenshot, "Annoter", "");
    
    m_contentPane = new JPanel();
    m_contentPane.setBorder(null);
    m_imagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    setContentPane(m_contentPane);
    m_contentPane.setLayout(new MigLayout("", "[100px:n,grow]", "[][100px:n,grow][]"));

    JPanel panel_Toolbar = new JPanel();
    panel_Toolbar.setBorder(new LineBorder(Color.GRAY));
    m_contentPane.add(panel_Toolbar, "cell 0 0,grow");
    panel_Toolbar.setLayout(new MigLayout("", "[80,fill][80][80,fill][80][80][grow][]", "[23px,grow]"));
    
    AnnotationToggleButton button_1 = new AnnotationToggleButton("Flèches", this, m_buttonGroup, ToolProperties.ARROWS);
	m_buttonGroup.add(button_1);
	panel_Toolbar.add(button_1, "cell 0 0,alignx left,growy");
	
	AnnotationToggleButton button_2 = new AnnotationToggleButton("Rectangles", this, m_buttonGroup, ToolProperties.RECTANGLES);
	m_buttonGroup.add(button_2);
	panel_Toolbar.add(button_2, "cell 1 0,growy");
	
	AnnotationToggleButton button_3 = new AnnotationToggleButton("Cercles", this, m_buttonGroup, ToolProperties.CIRCLES);
	m_buttonGroup.add(button_3);
	panel_Toolbar.add(button_3, "cell 2 0,growy");
	
	AnnotationToggleButton button_4 = new AnnotationToggleButton("Textes", this, m_buttonGroup, ToolProperties.TEXTS);
	m_buttonGroup.add(button_4);
	panel_Toolbar.add(button_4, "cell 3 0,growy");
	
	m_saveButton = new JButton("Enregistrer");
	
	m_saveButton.setIcon(new ImageIcon(ScreenshotManager.class.getResource("/PROGRAMDATA/RESOURCES/DAC/img/c.png")));
	m_saveButton.addActionListener((ActionEvent e) -> saveImageWithAnnotations());
	
	m_annotationProperties = new JPanel();
	m_annotationProperties.setBorder(new LineBorder(new Color(0, 0, 0)));
	panel_Toolbar.add(m_annotationProperties, "cell 5 0,growx,aligny center");
	m_annotationProperties.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
	
    m_comboEpaisseur = new JSpinner();
    // The thickness choices run from 1 to 60 inclusive. setValue with a value outside this list is
    // rejected by the list model.
    SpinnerListModel thickModel = new SpinnerListModel(IntStream.range(1, 60+1).boxed().collect(Collectors.toList()));
    m_comboEpaisseur.setModel(thickModel);
    m_comboEpaisseur.setValue(s_preferences.thickness);
    m_comboEpaisseur.setFocusable(false);
    m_annotationProperties.add(m_comboEpaisseur);
    // this is important, for the user to be able to modify the defaut settings
    m_comboEpaisseur.addChangeListener((ChangeEvent e) -> s_preferences.thickness = (int)thickModel.getValue());
    
    m_comboTextSize = new JSpinner();
    // The text sizes run from 8 to 79 inclusive.
    SpinnerListModel tsModel = new SpinnerListModel(IntStream.range(8, 79+1).boxed().collect(Collectors.toList()));
    m_comboTextSize.setModel(tsModel);
    m_comboTextSize.setValue(s_preferences.textSize);
    m_comboTextSize.setFocusable(false);
    m_annotationProperties.add(m_comboTextSize);
    // this is important, for the user to be able to modify the defaut settings
    m_comboTextSize.addChangeListener((ChangeEvent e) -> s_preferences.textSize = (int)tsModel.getValue());
    
    m_lblEpaisseur = new JLabel("Épaisseur");
    m_annotationProperties.add(m_lblEpaisseur);
    
    m_colorChooser = new MS_ColorPicker();
    m_annotationProperties.add(m_colorChooser);
    m_colorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
    m_colorChooser.setColor(s_preferences.foreground); // default color
    m_colorChooser.addColorChangeListener((ActionEvent ae) -> s_preferences.foreground = m_colorChooser.getColor());
    m_lblCouleur = new JLabel("Couleur");
    m_annotationProperties.add(m_lblCouleur);
    
    m_backgroudColorChooser = new MS_ColorPicker();
    m_annotationProperties.add(m_backgroudColorChooser);
    m_backgroudColorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
    m_backgroudColorChooser.setColor(s_preferences.background); // default background color
    m_backgroudColorChooser.addColorChangeListener((ActionEvent ae) -> s_preferences.background = m_backgroudColorChooser.getColor());
    m_lblBackgroundCouleur = new JLabel("Couleur du fond");
    m_annotationProperties.add(m_lblBackgroundCouleur);
    
    m_menuArrowForm = new JMenuBar();
    m_annotationProperties.add(m_menuArrowForm);
    
    panel_Toolbar.add(m_saveButton, "cell 6 0");
    
    m_contentPane.add(m_imagePanel, "cell 0 1,grow");
    setBounds(100, 100, 1073, 767);
    m_progressBar = new JProgressBar(0, 100);
    m_contentPane.add(m_progressBar, "cell 0 2");
    readPropertiesAndUpdatePropertyPanel();
  }
    
	private boolean saveImageWithAnnotations()
	{
		Path path = m_forcedSavingPath;
        if(path==null)
        {
            path = askForPath();
        }
    	// A null path means the user cancelled or the chooser failed, and nothing is written.
    	if(path == null) return false;
        
        RvUtilFile.ensureFolderExists(path.getParent());
        final BufferedImage img = drawImage();
        // now save the image
        if (!RvUtilImage.saveImage(img, path, ImageFileExt.find(path.toFile()))) {
            JOptionPane.showMessageDialog(this, "Impossible d'enregistrer l'image \u00E0 cet emplacement.", "Erreur", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
	}

    private Path askForPath()
    {
        Path path;
        try
        {
            // Get current user path
            path = getDefaultExportFolder();
            // choose default filename : the date-time
            String sFilename = getDefaultFileName();
    
    	   //Now display filechooser
            String title = RvTranslation.getString("DF_3DView.ttc.ScreenshotSave");
            // Key handling is suspended while the file chooser is open, so typing a file name does
            // not reach a text annotation or trigger the shortcuts. It is restored after the try,
            // even on failure.
            m_bConsumeKeys = false;
            ExtensionFileFilter[] vFilters = {
	                ImageFileExt.JPG.getFileNameExtFilter(),
	                ImageFileExt.PNG.getFileNameExtFilter()
                };
            path = RvFileChooser.browse(title, path, sFilename, this, 0, Arrays.asList(vFilters), true);
        }
        catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            path = null;
        }
		m_bConsumeKeys = true;
        return path;
    }
    
	private BufferedImage drawImage()
	{
		// Create an image buffer in which we paint screenshot and annotations
        final BufferedImage img = new BufferedImage(m_screenshot.getWidth(), m_screenshot.getHeight(), m_screenshot.getType());
        // Paint the image in a graphical context
        final Graphics graphics = img.createGraphics();
        graphics.drawImage(m_screenshot, 0, 0, null);
        // Paint the annotations in the graphical context
        final AffineTransform identity = new AffineTransform();
        // Stack iteration goes from bottom to top, so annotations pushed later are drawn over
        // earlier ones.
        for (WelroVik a : m_listOfAnnotations) {
        	a.draw(graphics, identity, false);
		}
        graphics.dispose(); // close the graphic context
		return img;
	}
    
    /**
     * @return the {@link #CAPTURES} folder inside the export folder of the current main project,
     * or {@link RvUtilFile#PATH_EMPTY} if it cannot be determined
     */
    protected Path getDefaultExportFolder()
    {
        Path path;
        try {
            IRvProject proj = RvProjectManager.getCurrent().getMainProject();
            MySurveyConfiguration cfg = m_appState.getCore().get_MySurvey_Configuration();
            path = cfg.get_EXPORTFOLDER_PATH(proj).resolve(CAPTURES);
        }
        catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            // A failure to resolve the project or configuration is logged, and the empty path is
            // used as the chooser's start folder.
            path = RvUtilFile.PATH_EMPTY;
        }
        return path;
    }

    /**
     * @return <pre>"View " or the ortho panel's site structure node name + " ", followed by the date-time</pre>
     */
	private String getDefaultFileName() 
	{
		String sName = "View "; //$NON-NLS-1$
		// Only ortho panels get a node-based name. Any failure falls back to the "View " prefix.
		if (m_panel instanceof RvPanelOrtho) {
			try {// could throw exception if there is no Ortho Diagram displayed
				IRvProject proj = RvProjectManager.getCurrent().getMainProject();
				proj.getSitename();
				RvPanelOrtho panelOrtho = (RvPanelOrtho)m_panel;
				sName = panelOrtho.siteStructureNode().name() + " ";
			}
			catch (Exception e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		// A date-time with dashes is used so the name has no colons or slashes. Two saves within
		// the same second get the same default name.
		sName += RvUtilDate.getCurDateTimeString("dd-MM-yyyy HH-mm-ss"); 
		return sName;
	}
    
    
	/**
	 * Set the progress for right now. Will be display on the {@link #m_progressBar}.
	 * @param displayProgress if the progress bar should be visible right now
	 * @param progress the value of the progress, between 0 and 1
	 */
	public void setProgress(boolean displayProgress, double progress)
	{
		m_displayProgress = displayProgress;
		m_progress = progress;
		readPropertiesAndUpdatePropertyPanel();
	}
   
    /**
     * @return the static path for saving data
     */
    public Path getPreferredSavingPath()
    {
    	return s_preferredSavingPath;
	}

    /**
     * @param preferredSavingPath setter for the static path for saving data
     */
    public void setPreferredSavingPath(Path preferredSavingPath)
    {
    	s_preferredSavingPath = preferredSavingPath;
    }
    
    /**
     * Come here to get the screenshot manager updated to be in the RF label mode.
     * @param labelName the text for this label
     * @param savePath where to save, always
     */
	public void setRFLabelMode(String labelName, Path savePath, Future<?> highResProcess)
	{
		setTitle(RvUtil.sprintf("éditer l'étiquette %s", labelName));
		m_forcedSavingPath = savePath;
		Texts ann = new Texts(this);
		// The label text is placed at (5, 5) in image coordinates, in black on half-transparent
		// white, at size 100.
		ann.set(labelName, new Point2D.Double(5, 5), Color.BLACK, TRANSLUCENT_WHITE );
		ann.setTextSize(100);
		m_listOfAnnotations.push(ann);
		// An empty circle annotation is pushed on top of the label, so the label is finished
		// content and the user starts in a drawing tool.
		initAnnotation(ToolProperties.CIRCLES); // dump something in it to allow user to modify
		readPropertiesAndUpdatePropertyPanel();

		// A still-running previous process is cancelled before it is replaced, so only one is
		// tracked at a time.
		if(m_highresProcess!=null && !m_highresProcess.isDone()) {
			m_highresProcess.cancel(true);
		}
		m_highresProcess = highResProcess;
	}
    
    public WelroVik initAnnotation(ToolProperties typeToInit)
    {
    	// A new annotation is pushed only when the stack is empty or the top one is finished.
    	// Otherwise the unfinished top annotation is reused. The cast below therefore assumes that
    	// an unfinished top has the requested type.
    	final boolean needANewInstance =  m_listOfAnnotations.isEmpty() || m_listOfAnnotations.peek().isFinished();
  		switch(typeToInit) {
		case ARROWS:
		{
			Arrow myArrow = null;
			if (needANewInstance) {
				m_listOfAnnotations.push(new Arrow(this));
			}
			myArrow = (Arrow) m_listOfAnnotations.peek();
			m_annotation = myArrow;
			break;
		}
		case RECTANGLES:
		{
			Rectangles myRectangle = null;
			if (needANewInstance) {
				m_listOfAnnotations.push(new Rectangles(this));
			}
			myRectangle = (Rectangles) m_listOfAnnotations.peek();
			m_annotation = myRectangle;
			break;
		}
		case CIRCLES:
		{
			Circles myCircle = null;
			if (needANewInstance) {
				m_listOfAnnotations.push(new Circles(this));
			}
			myCircle = (Circles) m_listOfAnnotations.peek();
			m_annotation = myCircle;
			break;
		}
		case TEXTS:
		{
  			Texts myText = null;
  			if (needANewInstance) {
  				m_listOfAnnotations.push(new Texts(this));
  			}
  			myText = (Texts) m_listOfAnnotations.peek();
  			m_annotation = myText;
  			break;
		}
		default: break;
  		}
  		// Choosing a tool always leaves selection mode, so the next click starts drawing instead
  		// of selecting.
  		m_isThisAClickSelection = false;
  		readPropertiesAndUpdatePropertyPanel();
  		int cursorType = Cursor.DEFAULT_CURSOR;
  		if(m_annotation!=null)cursorType = m_annotation.getPreferredCursor();
  		setCursor(new Cursor(cursorType));
  		return m_annotation;
    }

    public void cleanAnnotation()
    {	
    	if(m_listOfAnnotations.isEmpty()) return;
    	// Only unfinished annotations are dropped. Finished ones stay in the stack and are still
    	// drawn and saved.
    	for (Iterator<WelroVik> iterator = m_listOfAnnotations.iterator(); iterator.hasNext();) {
    		WelroVik a = iterator.next();
			if(!a.isFinished()) {
				iterator.remove();
			}
		}
		revalidate();
		repaint();
		m_isThisAClickSelection = false;
		// The current annotation is cleared even when it was a finished one that was kept. The
		// panel then falls back to the NOTHING mode.
		m_annotation = null; // if all were removed, set to null !
		readPropertiesAndUpdatePropertyPanel();
	}
    
    /**
     * Close this window, remove the consumer
     */
    public void onSave()
    {
    	setVisible(false);
    	if(m_appState!=null) m_appState.removeConsumer(this);
    }
    
    /**
     * Show, hide, update the elements of the property panel according to user selections.
     */
    public void readPropertiesAndUpdatePropertyPanel()
    {
    	// The controls are created in constructWithImage. Until that has run, there is nothing to
    	// update.
    	if(m_progressBar==null) {
    		// the dialog is not fully initialized yet
    		return;
    	}
    	// set invisible the not necessary elements - might for example need to choose a color but no thickness
    	final ToolProperties mode = getAnnotationMode();
    	m_comboEpaisseur.setVisible(mode.hasThicknessChooser());
    	m_comboTextSize.setVisible(mode.hasTextSizeChooser());
    	m_lblEpaisseur.setVisible( mode.hasThicknessChooser() || mode.hasTextSizeChooser() );
    	
    	m_colorChooser.setVisible(mode.hasColorChooser());
    	m_lblCouleur.setVisible(mode.hasColorChooser());
    	
    	m_backgroudColorChooser.setVisible(mode.hasBackgroundColorChooser());
    	m_lblBackgroundCouleur.setVisible(mode.hasBackgroundColorChooser());
    	m_menuArrowForm.setVisible(mode.hasSeveralForms());
    	
    	if(m_forcedSavingPath!=null)
    	{
    		// With a forced path, saving stays disabled while the progress bar is shown and below
    		// 5%. For example, progress 0.03 shows "Veuillez patienter".
    		if(m_displayProgress && m_progress < 0.05) {
    			m_saveButton.setText("Veuillez patienter");
    			m_saveButton.setEnabled(false);
    		}
    		else 
    		{
    			m_saveButton.setText("Enregistrer "+m_forcedSavingPath.getFileName());
    			m_saveButton.setEnabled(true);
    		}
    	} else {
    		m_saveButton.setText("Enregistrer");
    	}
    	
    	m_annotationProperties.revalidate();
    	m_annotationProperties.repaint();
    	m_progressBar.setVisible(m_displayProgress);
    	// Progress runs from 0 to 1 and is scaled to the bar's 0 to 100 range. For example, 0.42
    	// gives 42.
    	m_progressBar.setValue((int)(100*m_progress));
    	m_imagePanel.repaint();
    }
    
	/**
	 * @param pointToConvert the Point2D that needs to be converted to Point2d
	 * @return pointToConvert converted to Point2d
	 */
	public static Points.Point2d convertFromPoint2DToPoint2d(Point2D pointToConvert){
		return new Points.Point2d(pointToConvert.getX(), pointToConvert.getY());
	}
    
    /**
     * Set the color for the annotations to be drawn.
     * @param myFillColor
     */
    public void setChosenColor(Color myFillColor)
    {
    	m_colorChooser.setColor(myFillColor);
    	s_preferences.foreground = myFillColor;
    }
    
    /**
     * @return the color the user last selected in the color chooser and used as a foreground color for annotating.
     */
    public Color getChosenColor()
    {
		return s_preferences.foreground;
	}
    
    /**
     * Set the background color
     * @param c
     */
    public void setChosenBackgroundColor(Color c)
    {
    	m_backgroudColorChooser.setColor(c);
    	s_preferences.background = c;
	}

	public Color getChosenBackgroundColor()
	{
    	return s_preferences.background;
	}
	
	/**
	 * Set on screen the desired line thickness.
	 * @param thickness
	 */
	public void setLineThickness( int thickness ){
		m_comboEpaisseur.setValue(thickness);
		s_preferences.thickness = thickness;
	}
	
	/**
	 * @return the thickness the manager should use for the lines in the annotations
	 */
	public int getThickness()
	{
		return s_preferences.thickness;
	}
	
	/**
	 * Set on screen the desired text size
	 * @param size
	 */
	public void setTextSize(int size)
	{
		m_comboTextSize.setValue(size);
		s_preferences.textSize = size;
	}
	
	public int getTextSize()
	{
		return s_preferences.textSize;
	}
    
    /**
     * @return the value of the spinner showing the thickness of text annotations
     */
    public int getTextThickness() {
	    return (int) m_comboTextSize.getValue();
    }
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{
		// By default, keys count as consumed only while this dialog is the active window. A text
		// annotation may then override this with its own result.
		boolean isEventConsumed = isActive();
		if(e.getID()==KeyEvent.KEY_PRESSED && m_bConsumeKeys) 
		{
			if(m_annotation instanceof Texts) {
				Texts myText = (Texts)m_annotation;
				isEventConsumed = myText.consumeEvent(e);
			}
			if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
			{
				if (m_annotation == null){
					m_buttonGroup.clearSelection();
				}
				else
				{
					ToolProperties currType = m_annotation.getType();
					this.cleanAnnotation();
					// if the user really hit ESC, he's not selecting an annotation.
					// but he's in the middle of writing one, so permit him to continue
					if(m_isThisAClickSelection) initAnnotation(currType);
				}
				readPropertiesAndUpdatePropertyPanel();
				// Escape is always consumed, even when nothing was selected.
				isEventConsumed = true;
			}
			else if(e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown())
			{
				Rvlog.logger.debug("CONTROL Z");
				isEventConsumed = true;
			}
			else if(e.getKeyCode() == KeyEvent.VK_DELETE)
			{
				if(m_annotation!=null)
				{
					// if the annotation was defined by a click and the user wants to delete it, delete it =)
					if(m_isThisAClickSelection) remove(m_annotation);
					// LITTLE PB HERE: if annotation is selected, hit DEL to remove it,
					// it won't be an annotation anymore but m_isThisAClickSelection
					// stays true. Therefore another item will be selected as a new annotation.
					// In other words, you can delete an element from a graphic element but it
					// will select it foor a new one after. Maybe not a prob, but it is curious.
				}
				isEventConsumed = true;
			}
			this.revalidate(); //Recalculate the sizes of swing elements.
			this.repaint();
		}
		if(isEventConsumed) e.consume();
		return isEventConsumed;
	}
	
	/**
	 * @return a small area next to the mouse position on the image panel, or null if the mouse is not over it
	 */
	public Rectangle2D getMouseSelectionArea()
	{
		// return the current selection part of the screen
		float width =  20; // specified in pixels, hard-coded.
		float height =  20;
		final Point2D mousePosition = m_imagePanel.getMousePosition();
		if( mousePosition != null ){
			// The rectangle starts half the box to the left and above the mouse but is only half
			// the box wide and high, so it spans from the mouse minus 10 up to the mouse itself.
			// For example, a mouse at (100, 50) gives x 90 to 100 and y 40 to 50.
			return new Rectangle2D.Double(mousePosition.getX()-width/2, mousePosition.getY()-height/2, width/2, height/2);
		}
		return null;
	}
	
	/**
	 * Removes the first occurrence of the given annotation from the stack.
	 */
	private void remove(WelroVik a)
	{
		m_listOfAnnotations.remove(a);
	}

	 // open or close the annotation manager
	@Override
	public void setVisible(boolean visible) 
	{
		if(visible) {
			// The dialog registers as a key consumer while shown and unregisters when hidden.
			// Hiding also cancels any unfinished high-resolution process.
			m_appState.pushConsumer(this);
		}
		else {
			m_appState.removeConsumer(this);
			if(m_highresProcess!=null && !m_highresProcess.isDone()) {
				m_highresProcess.cancel(true);
			}
		}
		super.setVisible(visible);
	}
	
	public ToolProperties getAnnotationMode()
    {
    	return m_annotation==null ? ToolProperties.NOTHING : m_annotation.getType();
    }
	
	private final class ScreenshotPanel extends RvImagePanel
	{
		private ScreenshotPanel(BufferedImage buff, String name, String type) {
		super(buff, name, type);
		}

		@Override
		public void update(Graphics g)
		{
			super.update(g);
			Point mousePosition = getMousePosition();
			// The panel's current view transform is kept so mouse positions can be mapped back to
			// image coordinates.
			m_transform = getTransform();
			for (WelroVik anno : m_listOfAnnotations) {
				if(anno instanceof WelroVik.MouseWelroVik){
					WelroVik.MouseWelroVik annoMouse = (WelroVik.MouseWelroVik) anno;
					if(mousePosition != null){
						// first convert the mouse position ...
						Point2D currentMousePosition = new Point2D.Double(mousePosition.getX(), mousePosition.getY());
						Point2D point = new Point2D.Double();
						try {
							// If the transform cannot be inverted, the point stays at (0, 0) and
							// is still passed on.
							point = m_transform.inverseTransform(currentMousePosition, null);
						} catch (NoninvertibleTransformException e1) {
							Rvlog.logger.error(e1);
						}
						// ... then update the corresponding annotation
						annoMouse.setCurrentMousePosition(point);
					}
				}
				// Only the current annotation is highlighted, and only once it is finished.
				boolean select = ((m_annotation == anno) && anno.isFinished());
				anno.draw(g, m_transform, select);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			super.mouseMoved(e);
			// repaint and revalidate to update mouse position in arrow modification
			if(m_annotation != null) m_annotation.updateProperties();
			revalidate();
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) 
		{
			super.mouseClicked(e);
			final AffineTransform transform = m_imagePanel.getTransform();
			if(m_annotation == null) {
				checkAndSelectIfAnAnnotationHasBeenClicked();			
			}
			else {
				// Outside selection mode, a click starts or continues drawing at the click point
				// converted to image coordinates.
				if(!m_isThisAClickSelection) { // then begin definition of a new annotation
					initAnnotation(m_annotation.getType());
					m_annotation.updateProperties();
					if(m_annotation instanceof WelroVik.MouseWelroVik) {
						Point2D point = new Point2D.Double(e.getX(), e.getY());
						try {
							point = transform.inverseTransform(point, null);
						} catch (NoninvertibleTransformException e1) {
							Rvlog.logger.error(e1);
						}
						((WelroVik.MouseWelroVik)m_annotation).acceptClick(point);
					}
				} else { 
					if(!checkAndSelectIfAnAnnotationHasBeenClicked()) {
						// if didn't click on annotation, assume you're clearing selection
						cleanAnnotation();
					}
				}
			}
			readPropertiesAndUpdatePropertyPanel();
		}
		
		/**
		 * Selects the first finished annotation concerned by the click.
		 * @return true if such an annotation was found and selected
		 */
		private boolean checkAndSelectIfAnAnnotationHasBeenClicked()
		{
			for (WelroVik a : m_listOfAnnotations) {
				// Unfinished annotations are never selectable. The first match in stack order,
				// oldest first, wins.
				if(a.isFinished() && a.amIConcernedByClick()) {
					m_annotation = a;
					m_isThisAClickSelection = true;
					m_annotation.updateParentWithProperties();
					return true;
				}
			}
			return false;
		}
	};
}
