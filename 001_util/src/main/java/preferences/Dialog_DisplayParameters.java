/*
 * Shows a non-modal Swing dialog whose tabs adjust how the site map, the 360 views and, depending
 * on enabled features, the 3D view, OCL, algorithm, debug colour, performance and rule settings
 * are displayed. The constructor builds each tab and then loads current values into the controls
 * with updateSliders, followed by updateVisiblePanel. Control listeners send values either to the
 * 2D display manager of the main site view, through applyObjetSettingsFor2DMap, or to the
 * application state. The shared isChangeInitiator flag stops values that the code sets on controls
 * from being written back by those same listeners. Showing the dialog reloads fields from the
 * configuration manager and registers it as a keyboard consumer; hiding or disposing it
 * unregisters it.
 */
package preferences;

import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import dockingframes.DF_SiteLevelView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import pov.LocImageType;
import pov.RvLocator;

import properties.MySurveyPropertyComponent;
import properties.PanelValuesForAutoCylinder;
import properties.Util_PanelLayout;

import rv3D.NotNull;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import util.FontChooserComboBox;
import util.components.dialogs.RvSingleSliderPanel;
import util.components.parsing.RvRuleManager;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * Keyboard-only event consumer: setVisible(true) pushes it onto the application state and it is
 * removed again on hide or dispose, so it only takes part in key handling while shown.
 */
public class Dialog_DisplayParameters extends JDialog implements IEventConsumer.KeyboardOnly {

    /**
     * Static, so it is shared by every instance of the dialog. updateSelectedTab writes it and
     * updateVisiblePanel selects it again, so a newly built dialog reopens on the last tab that
     * was chosen. Tab indices depend on which feature-gated tabs were added.
     */
    private static int s_latestTab= 0; // because default will be reset to first at will

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor through Objects.requireNonNull, so passing a null core throws
     * before any UI is built.
     */
    @NotNull
    private MySurvey_Core m_core ;

    private JPanel contentPane;

    private JTabbedPane tabbedPane;
    private JPanel m_panel2DMap;
    /**
     * The three locator display modes share one ButtonGroup. Pastilles shows the symbol subpanel,
     * texts shows the text subpanel, and the third hides both and turns off station display
     * through setStationsVisibility.
     */
    private JRadioButton rdbtnPastilles;
    private JRadioButton rdbtnTextes;
    private JRadioButton rdbtnRien;
    private JPanel m_panelLocatorDisplayType;
    private JPanel m_panelTextes;
    private JPanel m_panelTypepastillesTextes;
    private JPanel m_panelObjets;
    private JPanel m_panelDivers;
    private JPanel m_panelPerformance;
    private PanelRules m_panelRules;

    /**
     * m_panelPastilles and m_panelTextes occupy the same layout cell and are shown one at a time
     * by updateVisiblePanel.
     */
    private JPanel m_panelPastilles;
    private FontChooserComboBox fontChooserComboBox;
    private JCheckBox m_chkbTextItalic;
    private JCheckBox m_chkbTextBold;
    /**
     * The selected index itself, 0 for the default entry or 1 for the stations entry, is what
     * setDisplayTypeColor receives. updateSliders sets it back from the display manager's colour
     * type.
     */
    private JComboBox<Object> m_comboBoxTypeColor;

    /**
     * Slider units for the 2D map: symbol size, item icon size and item thickness are centimetres;
     * sector length is decimetres; text size is tens of centimetres; the text size factor is
     * hundreds of centimetres in steps of 200. applyObjetSettingsFor2DMap converts each of them to
     * metres.
     */
    private JSlider m_slideBar2DmapSymbolSize;
    private JSlider m_sliderbar2DmapItemIconSize;
    private JSlider m_slidebar2DmapItemThickness;
    private JSlider m_slider2DmapItemTextSizeFactor;
    private JSlider m_slidebar2DmapTextSize;
    private JSlider m_slidebar2DmapSectorLength;

    /**
     * Close-up diameter in whole metres, 0 to 40, passed to the display manager without
     * conversion.
     */
    private JSlider m_slidebar2dMapZoom;



    private JSlider m_sliderObjectsTextNameSize;
    private JSlider m_sliderObjectsTextNameOutline;
    private JSlider m_sliderObjectsTextNameTransparency;
    /**
     * The 3D icon sliders hold hundredths: a slider value of 35 stands for a size of 0.35 in the
     * application state, and updateGUIFields multiplies the configured size by 100 to go the other
     * way.
     */
    private JSlider m_sliderObjectsIconSize;
    private JSlider m_sliderObjectsLineThickness;
    private JSlider m_sliderObjectsTransparency;
    private JSlider m_sliderStationIconSize;
    /**
     * Distance limits in metres for the 360 views. Their upper bounds come from
     * RvGraphicalSettings, and updateGUIFields clamps the configured thresholds to those bounds
     * before setting them.
     */
    private JSlider m_slidebarPanoViewDistanceLimitStations;
    private JSlider m_sliderPanoViewDistanceLimitObjects;

    /**
     * A Box that carries a Runnable, so that code outside createDebugPanel (updateDebugPanel) can
     * rerun the debug panel's slider sync through redoLayout without holding its local lambdas.
     */
    private final class BoxExtension extends Box {

        private BoxExtension(int axis, Runnable redo) {
            super(axis);
            r = redo;
        }

        /* -------------------------------------------------- */
        private static final long serialVersionUID = 1L;
        private final Runnable r;
        public void redoLayout() {
            r.run();
        }
    }
    /**
     * Mutable holder captured by the debug panel lambdas. A null value means the colour or
     * black-and-white mode is worked out from the latest active point-of-view panel; a non-null
     * value forces that mode.
     */
    private final class ObjectExtension {
        Boolean value = null;
    }

    /**
     * Runs on every layout pass, so the 430 by 450 minimum is applied again before Swing lays out
     * the children, whatever the current size.
     */
    @Override
    public void doLayout() {
        // explicitly setting minimum, which is not that easy.
        Dimension dim = new Dimension( 430, 450);
        setMinimumSize(dim);
        super.doLayout();
    }




    /*-------------------------------------------------*/
    @NotNull
    private MySurveyAppState getAppState() {
        return m_core.appState();
    }

    /**
     * Re-entrancy guard. Setting a slider, combo or radio from code fires its listeners. While
     * this flag is true, the apply methods and updateSliders return at once, so values loaded from
     * settings are not pushed back to the settings they came from.
     */
    private boolean isChangeInitiator = false; // If a slider update a parameter with some callbacks, we should avoid updating the slider
    /**
     * Bound to Escape in the constructor. It disposes the dialog, which also unregisters it as a
     * key consumer through the overridden dispose.
     */
    private ActionListener escapeKeyActionListener = e-> {
            dispose();
        };
    /**
     * Stays null when the debug tab is not added, either on touch screens or without the POC or
     * debug features. updateDebugPanel checks for that.
     */
    private BoxExtension debugPanel;
    private JLabel m_lblLuminosit;

    /*-------------------------------------------------*/


    /**
     * Create the frame with given core.
     * 
     * @param mscore non null
     */
    public Dialog_DisplayParameters(final JFrame parentframe, @NotNull final MySurvey_Core mscore	) {
        super(parentframe);

        // Fails fast with a NullPointerException that carries this message. Most later methods
        // reach the core through getAppState and would fail anyway without it.
        m_core= Objects.requireNonNull(mscore, "[Display parameter dialog] core is null.");

        // exempt of parentality to see colorchooser in front.
        setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);

        // allow closing with ESCAPE
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); // with no modifier
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component has the
        // focus.
        getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Any exception thrown while building the tabs is logged and swallowed, leaving a dialog
        // that may have only some of its tabs.
        try {
            setSize(437, 500); // TODO scale
            setLocationRelativeTo(mscore.getFrame());
            setTitle( Translation.getString("DisplayParameters_Dialog.ttc.title") );
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setResizable(true);
            contentPane = new JPanel();
            contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
            contentPane.setLayout(new BorderLayout(0, 0));
            setContentPane(contentPane);

            tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            tabbedPane.setBorder(null);
            contentPane.add(tabbedPane, BorderLayout.CENTER);

            // The radio buttons are created here, before any tab, because addTabMap places them in
            // the layout and attaches their listeners.
            rdbtnPastilles = new JRadioButton(Translation.getString("DisplayParameters_Dialog.ttc.rdbtnPastilles"));
            rdbtnTextes = new JRadioButton(Translation.getString("DisplayParameters_Dialog.ttc.rdbtnTextes"));
            rdbtnRien =  new JRadioButton(Translation.getString("DisplayParameters_Dialog.ttc.rdbtnRien"));

            m_panelLocatorDisplayType = new JPanel();
            m_panelLocatorDisplayType.setBorder(null);

            // Tabs are added in a fixed order, but the gated tabs may be skipped, so the index of
            // the performance and rules tabs changes with the enabled features and the
            // touch-screen mode.
            addTabMap();
            addTabStations();
            // On touch screens the 3D, OCL, algorithm and debug tabs are never offered, whatever
            // their own feature checks would allow.
            if (!Feature.TOUCH_SCREEN.isAvailable()) {
                addTabView3D();
                addTabOCL();
                addTabAlgo();
                addTabDebug();
            }
            addTabPerformance();
            addTabRules();

            // show selecte panel => not opaque
            tabbedPane.addChangeListener( this::updateSelectedTab);

            // updateSliders first loads the radio choice from the main top view.
            // updateVisiblePanel then shows the matching subpanel. Setting a radio from code fires
            // no ActionEvent, so setStationsVisibility would not do this step.
            this.updateSliders();
            this.updateVisiblePanel();

        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /**
     * Builds a colour chooser with an empty preview panel and removes the chooser panels whose
     * display names match the listed ones. The two extra names cover locale variants of the same
     * panels. RGB, swatches and any panel with another name are kept.
     */
    public static JColorChooser createColorChooser() {
        final JColorChooser cc = new JColorChooser();
        cc.setPreviewPanel(new JPanel());
        // remove some some colorpanels
        for ( AbstractColorChooserPanel p : cc.getChooserPanels()) {
            String displayName = p.getDisplayName();
            // Matching is on the panel's display name, which comes from the look and feel and the
            // locale, so a panel under a name not listed here stays in the chooser.
            switch (displayName) {
                case "HSL":
                case "HSV":
                case "CMYK":
                case "TSV":
                case "TSL":
                    cc.removeChooserPanel(p);
                    break;
                case "RGB":
                case "Swatches":
                default:
             break;
            }
        }
        return cc;
    }

    /**
     * Builds the 2D map tab. A titled group holds the locator display-type radios, the symbol and
     * text subpanels (which share one cell), and a miscellaneous row for sector length, zoom and
     * 3D-on-map views. A second group holds the item icon, thickness and text-size sliders. Apart
     * from the 3D-on-map checkbox and the disabled checkbox, every control ends in
     * applyObjetSettingsFor2DMap: the radios do so through setStationsVisibility.
     */
    private void addTabMap ( ) {
        m_panel2DMap = new JPanel();
        m_panel2DMap.setBorder(null);
        tabbedPane.addTab(Translation.getString("DisplayParameters_Dialog.ttc.tabPane_2DMap"), null, m_panel2DMap, null);

        m_panel2DMap.setLayout(new MigLayout("aligny top", "[416px, grow]", "[][]"));

        m_panelTypepastillesTextes = new JPanel();
        m_panelTypepastillesTextes.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel_TypepastillesTextes.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
        m_panel2DMap.add(m_panelTypepastillesTextes, "aligny top, hidemode 3,cell 0 0,growx");
        m_panelTypepastillesTextes.setLayout(new MigLayout("", "[411px,grow]", "[35px][64px][74px]"));

        // Panel with display type : Type à afficher périodique locators types :   pastille, texte ou rien
         m_panelTypepastillesTextes.add(m_panelLocatorDisplayType, "cell 0 0,grow");

        ButtonGroup bgPastilles = new ButtonGroup();
        m_panelLocatorDisplayType.setLayout(new MigLayout("ins 0", "[76px][83px][181px]", "[23px]"));

        m_panelLocatorDisplayType.add(rdbtnPastilles, "cell 0 0,growx,aligny top");
        // Default choice until updateSliders reads the main top view's display manager. If no such
        // manager exists, this default stays.
        rdbtnPastilles.setSelected(true);
        bgPastilles.add(rdbtnPastilles);

         m_panelLocatorDisplayType.add(rdbtnTextes, "cell 1 0,growx,aligny top");
        bgPastilles.add(rdbtnTextes);

         m_panelLocatorDisplayType.add(rdbtnRien, "cell 2 0,growx,aligny top");
        bgPastilles.add(rdbtnRien);

        m_panelPastilles = new JPanel();
        // Both subpanels go into cell 0 1 with hidemode 3, so the hidden one takes no space and
        // the visible one appears in the same place.
        m_panelTypepastillesTextes.add(m_panelPastilles, "flowx,hidemode 3,cell 0 1,growx");
        m_panelPastilles.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        m_panelPastilles.setLayout(new MigLayout("", "[][grow,fill]", "[20px][20px][]"));

        JLabel lblTaille = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblTaille")  );
        m_panelPastilles.add(lblTaille, "cell 0 0,growx,aligny center");
        lblTaille.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblTaille_tooltip") );

        // The range comes from the display manager's station size limits, read in centimetres;
        // applyObjetSettingsFor2DMap turns the value into metres, for example 25 into 0.25.
        m_slideBar2DmapSymbolSize = new JSlider(RvDisplayManagerTopView2D.getMinStationSize(), RvDisplayManagerTopView2D.getMaxStationSize());
        m_slideBar2DmapSymbolSize.addChangeListener( new ChangeListener() {	@Override
            public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
        }});
        // Tick labels are formatted as lengths: the value is read as centimetres and printed with
        // no decimals.
        Util_PanelLayout.setUI_invokelater( m_slideBar2DmapSymbolSize, val -> new RvMeasurement<>(UnitOfLength.CENTIMETER, val).prettyPrint(0) );
        m_panelPastilles.add(m_slideBar2DmapSymbolSize, "cell 1 0,grow");

        JLabel lblCouleurDesStations = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblCouleurDesStations") ); // TODO ajuster si on rend visible...
        m_panelPastilles.add(lblCouleurDesStations, "cell 0 2");

         m_comboBoxTypeColor = new JComboBox<>();
        m_panelPastilles.add( m_comboBoxTypeColor, "cell 1 2, growx");
         // Entry order matters: the selected index, 0 or 1, is sent as the display colour type.
         m_comboBoxTypeColor.addItem( Translation.getString("DisplayParameters_Dialog.ttc.default") );
         m_comboBoxTypeColor.addItem( Translation.getString("DisplayParameters_Dialog.ttc.stations"));
         m_comboBoxTypeColor.addActionListener( e -> applyObjetSettingsFor2DMap() );

        m_panelDivers = new JPanel();
        m_panelTypepastillesTextes.add(m_panelDivers, "cell 0 2,grow");
        m_panelDivers.setBorder(null);
        m_panelDivers.setLayout(new MigLayout("", "[50px][10px][330px, grow]", "[23px][20px]"));

        JCheckBox chckbxActiverAutomatiquementLe = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.chckbxActiverAutomatiquementLe") );
        chckbxActiverAutomatiquementLe.setEnabled(false);
        m_panelDivers.add(chckbxActiverAutomatiquementLe, "cell 0 0 3 1,growx,aligny top");

        JCheckBox chckbxActiverShowCamembert3D = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.chckbxShow3DOnMap") );
        chckbxActiverShowCamembert3D.setEnabled( true );
        // Starts from the static RvPanel3D state and writes straight back to it when clicked. It
        // does not go through applyObjetSettingsFor2DMap or the change guard.
        chckbxActiverShowCamembert3D.setSelected(RvPanel3D.are3DViewsShownOnMaps());
        m_panelDivers.add(chckbxActiverShowCamembert3D, "cell 0 1 3 1,growx,aligny top");
        chckbxActiverShowCamembert3D.addActionListener( e -> RvPanel3D.setShow3DViewsOnMaps(chckbxActiverShowCamembert3D.isSelected() ));

        JLabel lblTailleCamembert = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblTailleCamembert") );
        lblTailleCamembert.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblTailleCamembert_tooltip") );
        m_panelDivers.add(lblTailleCamembert, "cell 0 2,growx,aligny center");

         // Decimetres, from 1 m to 30 m. The label shows value times 0.1 m, so 150 is shown as
         // 15.0 m, and the apply step converts DECIMETER to METRE with the same result.
         m_slidebar2DmapSectorLength = new JSlider(10, 300);
         m_slidebar2DmapSectorLength.addChangeListener( new ChangeListener() {	public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
            }});
        Util_PanelLayout.setUI_invokelater( m_slidebar2DmapSectorLength, val -> new RvMeasurement<>(UnitOfLength.METRE, val *0.1f).prettyPrint(1));
        m_panelDivers.add( m_slidebar2DmapSectorLength, "cell 1 2 2 1,growx");

        JLabel lblZoom = new JLabel(Translation.getString("DisplayParameters_Dialog.ttc.lblZoom"));
        lblZoom.setToolTipText(Translation.getString("DisplayParameters_Dialog.ttc.lblZoom.tooltip"));
        m_panelDivers.add(lblZoom, "cell 0 3,growx,aligny center");

        // Whole metres used directly as the close-up diameter. For example, 12 becomes 12 m.
        m_slidebar2dMapZoom = new JSlider( 0, 40 );
         m_slidebar2dMapZoom.addChangeListener(new ChangeListener() {public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
         }});
 		Util_PanelLayout.setUI_invokelater(m_slidebar2dMapZoom, val -> new RvMeasurement<>(UnitOfLength.METRE, val).prettyPrint(1));
         m_panelDivers.add(m_slidebar2dMapZoom, "cell 1 3 2 1,growx");

        m_panelTextes = new JPanel();
        m_panelTextes.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        m_panelTypepastillesTextes.add(m_panelTextes, "hidemode 3,cell 0 1,growx");
        m_panelTextes.setLayout(new MigLayout("", "[][][][]", "[23px][20px][20px][23px]"));

        // Selects the first font by default. Its name is sent as the locator text font each time
        // the selection changes.
        fontChooserComboBox = new FontChooserComboBox();
        fontChooserComboBox.setEditable(false);
        fontChooserComboBox.setPreviewString("( A01 )"); //$NON-NLS-N$
        fontChooserComboBox.setSelectedIndex(0);
        fontChooserComboBox.setFont(new Font("Tahoma", Font.BOLD, 12));
         fontChooserComboBox.addActionListener( e -> applyObjetSettingsFor2DMap() );

        m_panelTextes.add(fontChooserComboBox, "cell 0 0 2 1,growx,aligny center");

         m_chkbTextBold = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.chkb_TextBold") );
         // Bold and italic are combined into one font type bit mask in applyObjetSettingsFor2DMap.
         // ChangeListener also fires on hover and press state changes, so the settings are applied
         // again then as well.
         m_chkbTextBold.addChangeListener(new ChangeListener() { @Override
            public void stateChanged(ChangeEvent e) {
                applyObjetSettingsFor2DMap();
            }});
        m_panelTextes.add( m_chkbTextBold, "cell 2 0,growx,aligny top");

         m_chkbTextItalic = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.chkb_TextItalic") );
         m_chkbTextItalic.setHorizontalAlignment(SwingConstants.TRAILING);
         m_chkbTextItalic.addChangeListener(new ChangeListener() { @Override
            public void stateChanged(ChangeEvent e) {
                applyObjetSettingsFor2DMap();
            }});
        m_panelTextes.add( m_chkbTextItalic, "cell 3 0,alignx left,aligny top");

        JCheckBox chckbx_TextFrameOutline = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.chckbx_TextFrameOutline") );
        m_panelTextes.add(chckbx_TextFrameOutline, "cell 0 3,growx,aligny top");
        chckbx_TextFrameOutline.setVisible(false); // TODO

        JLabel lbl_TextSize = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lbl_TextSize") );
        lbl_TextSize.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lbl_TextSize_tooltip") );
        m_panelTextes.add(lbl_TextSize, "cell 0 1,growx,aligny center");

         // Tens of centimetres: the label shows 10 times the value in cm, and the apply step
         // multiplies by 10 before converting. For example, 5 becomes 50 cm, which is 0.5 m.
         m_slidebar2DmapTextSize = new JSlider(1, 100);
         m_slidebar2DmapTextSize.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
            }} );
        Util_PanelLayout.setUI_invokelater( m_slidebar2DmapTextSize, val -> new RvMeasurement<>(UnitOfLength.CENTIMETER, 10*val).prettyPrint(0) );
        m_panelTextes.add( m_slidebar2DmapTextSize, "cell 1 1 3 1,grow");


         /* listeners */
         rdbtnRien.addActionListener( e -> setStationsVisibility( false) );
         rdbtnTextes.addActionListener( e -> setStationsVisibility(true) );
        rdbtnPastilles.addActionListener( e -> setStationsVisibility(true) );

        //Items  ROW2
        m_panelObjets = new JPanel();
        m_panelObjets.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel_Objets.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
        m_panel2DMap.add( m_panelObjets, "aligny top, cell 0 1,growx");
        m_panelObjets.setLayout(new MigLayout("", "[58px][330px, grow]", "[20px][20px][20px]"));

        JLabel lblEpaisseur = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblEpaisseur") );
        lblEpaisseur.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblEpaisseur_tooltip") );
        m_panelObjets.add(lblEpaisseur, "cell 0 1,growx,aligny center");

        JLabel lblFacteurAnnotations = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblFacteurAnnotations") );
        lblFacteurAnnotations.setHorizontalAlignment(SwingConstants.LEFT);
        m_panelObjets.add(lblFacteurAnnotations, "cell 0 0,growx,aligny center");
        lblFacteurAnnotations.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblFacteurAnnotations_tooltip") );

        // Item icon size in centimetres, 20 to 250. For example, 100 is applied as 1.0 m.
        m_sliderbar2DmapItemIconSize = new JSlider(20,  250);
        Util_PanelLayout.setUI_invokelater( m_sliderbar2DmapItemIconSize, val -> new RvMeasurement<>(UnitOfLength.CENTIMETER, val).prettyPrint(0) );
        m_panelObjets.add(m_sliderbar2DmapItemIconSize, "cell 1 0,grow");
        m_sliderbar2DmapItemIconSize.addChangeListener( new ChangeListener() {@Override
            public void stateChanged(ChangeEvent e) {
                applyObjetSettingsFor2DMap();
            }});

         // Line thickness in centimetres, 1 to 10. For example, 3 is applied as 0.03 m.
         m_slidebar2DmapItemThickness = new JSlider(1,  10);
		Util_PanelLayout.setUI_invokelater( m_slidebar2DmapItemThickness);
        m_panelObjets.add(m_slidebar2DmapItemThickness, "cell 1 1,grow");
         m_slidebar2DmapItemThickness.addChangeListener( new ChangeListener() {@Override
            public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
        }});

        JLabel lblTextes = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblTextes") );
        lblTextes.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblTextes_tooltip") );
        m_panelObjets.add(lblTextes, "cell 0 2,growx,aligny center");

         // The factor is multiplied by 200 cm, so 3 becomes 600 cm, or 6 m. updateSliders divides
         // the centimetre value by 200 with integer division to set it back.
         m_slider2DmapItemTextSizeFactor = new JSlider(1,  10);
		Util_PanelLayout.setUI_invokelater( m_slider2DmapItemTextSizeFactor);
        m_slider2DmapItemTextSizeFactor.addChangeListener( new ChangeListener() {@Override
            public void stateChanged(ChangeEvent e) {
            applyObjetSettingsFor2DMap();
        }});
        m_panelObjets.add(m_slider2DmapItemTextSizeFactor, "cell 1 2,grow");
        m_panel2DMap.setBounds(0, 0, 425, 500);
    }

    /**
     * @param visibility
     */
    private void setStationsVisibility( boolean visibility) {
        updateVisiblePanel();
        // TODO this is really 2d activity
        m_core.setShowStationSCAN(visibility);
        m_core.setShowStationsUHD(visibility);

        applyObjetSettingsFor2DMap();
    }

    /**
     * Builds the 360-view tab. It has the station and object distance-limit sliders, a radio group
     * for the item display criteria, a hidden text panel, and a panel with absolute bounds holding
     * the 3D station and annotation icon-size sliders.
     */
    private void addTabStations( ) {

        // TODO: share code with VHIdent
        JPanel pnlObjects = new JPanel();
        tabbedPane.addTab(Translation.getString("DisplayParameters_Dialog.ttc.tabPane_360Views"), null, pnlObjects, null);
        pnlObjects.setLayout(new MigLayout("aligny top, ins 0", "[410px,grow]", "[][80.00][][139.00px][154px]"));

        JPanel pnlDispDist = new JPanel();
        pnlObjects.add(pnlDispDist, "cell 0 0,grow");

        JPanel pnl_neighboorVisibilityDistance = new JPanel();
        pnl_neighboorVisibilityDistance.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel_4.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
        pnlObjects.add(pnl_neighboorVisibilityDistance, "cell 0 1,grow");
        pnl_neighboorVisibilityDistance.setLayout(new MigLayout("", "[58px][330px,grow]", "[20px][20px]"));

        JLabel lbl_2 = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.label_2"));
        lbl_2.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.label_2_tooltip"));
        pnl_neighboorVisibilityDistance.add(lbl_2, "cell 0 1,growx,aligny center");

        JLabel lbl_4 = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.label_4"));
        lbl_4.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.label_4_tooltip"));
        lbl_4.setHorizontalAlignment(SwingConstants.LEFT);
        pnl_neighboorVisibilityDistance.add(lbl_4, "cell 0 0,growx,aligny center");

        // Range 1 to the maximum station distance, in metres. The listener passes the raw value as
        // a double and asks for an event, and the guard stops it while values are loaded from
        // code.
        m_slidebarPanoViewDistanceLimitStations = new JSlider(1, RvGraphicalSettings.getMaxDistanceStations());
		Util_PanelLayout.setUI_invokelater( m_slidebarPanoViewDistanceLimitStations, val -> new RvMeasurement<>(UnitOfLength.METRE, val).prettyPrint(0));
        m_slidebarPanoViewDistanceLimitStations.addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyPanoViewDistanceLimitStations( 
                     m_slidebarPanoViewDistanceLimitStations.getValue(), true );

            }});
        pnl_neighboorVisibilityDistance.add( m_slidebarPanoViewDistanceLimitStations, "cell 1 0,grow");

         m_sliderPanoViewDistanceLimitObjects = new JSlider(1, RvGraphicalSettings.getMaxDistanceObjects());
		Util_PanelLayout.setUI_invokelater( m_sliderPanoViewDistanceLimitObjects, val -> new RvMeasurement<>(UnitOfLength.METRE, val).prettyPrint(0));
        m_sliderPanoViewDistanceLimitObjects.addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyPanoViewDistanceLimitObjects( m_sliderPanoViewDistanceLimitObjects.getValue(), true );                            
            }});
        pnl_neighboorVisibilityDistance.add( m_sliderPanoViewDistanceLimitObjects, "cell 1 1,grow");

        JPanel pnl_neighboorVisibilityArea = new JPanel();
        pnlObjects.add(pnl_neighboorVisibilityArea, "hidemode 3,cell 0 2,grow");
        pnl_neighboorVisibilityArea.setLayout(new MigLayout("", "[grow][]", "[][][]"));

        // The criteria are stored as a string under "ITEM DISPLAY DETAILED CRITERIA". Without a
        // configuration manager, DEFAULT is kept.
        RvConfigurationManager paramMgr = getAppState().configurationManager();
        RvPanel.DisplayCriteria displayDetailedCriteria= RvPanel.DisplayCriteria.DEFAULT;
        if (paramMgr != null) {
            String requestedDisplayCriteriaStr = paramMgr.getString("ITEM DISPLAY DETAILED CRITERIA", RvPanel.DisplayCriteria.DEFAULT.toString());
            displayDetailedCriteria=RvPanel.getDisplayCriteria(requestedDisplayCriteriaStr);
        }

        boolean isAreaModeAvailable=false;
        RvSiteStructure activeSiteStructure= RvSelectionManager.getActiveSiteStructure();
        // Area-based modes are offered only when the active site has a local area structure that
        // reports at least one area.
        if( activeSiteStructure.getSiteLocalAreaStructure() !=null ) { // check we have any chance to propose Area based display
            isAreaModeAvailable=activeSiteStructure.getSiteLocalAreaStructure().isAtLeastOneLocaux();
        }

        // A stored area criteria is dropped back to DEFAULT when no area data exists, so the
        // dialog never preselects a button that is disabled.
        if ( !isAreaModeAvailable && (
                displayDetailedCriteria==RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS
                || displayDetailedCriteria==RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS )) {
            // If not possible, then reset to Default
            displayDetailedCriteria=RvPanel.DisplayCriteria.DEFAULT;
        }

        JLabel lb_AreaFile = new JLabel( Translation.getString("DisplayParameters_Dialog.cb_AreaFileLoaded"));
        pnl_neighboorVisibilityArea.add(lb_AreaFile, "cell 0 0");
        if (!isAreaModeAvailable) {
            lb_AreaFile.setText( Translation.getString("DisplayParameters_Dialog.cb_AreaFileNotAvailable"));
        }

        // Indexed by criteria index minus one: index 1 selects the spherical-distance button and
        // index 4 the nearest-area button. A criteria index of 0 or less leaves all four
        // unselected.
        JRadioButton[] displayUsed= new JRadioButton[4];
        JRadioButton cb_displayobjectsDistanceSheric = new JRadioButton( Translation.getString("DisplayParameters_Dialog.rdbtnDistanceSpheric.text") );
        pnl_neighboorVisibilityArea.add(cb_displayobjectsDistanceSheric, "cell 0 1");
        cb_displayobjectsDistanceSheric.setEnabled(true);
        displayUsed[0]=cb_displayobjectsDistanceSheric;

        JRadioButton cb_displayobjectsDistanceCylindric = new JRadioButton( Translation.getString("DisplayParameters_Dialog.rdbtnDistanceCylindric.text") );
        pnl_neighboorVisibilityArea.add(cb_displayobjectsDistanceCylindric, "cell 0 2");
        cb_displayobjectsDistanceCylindric.setEnabled(true);
        displayUsed[1]=cb_displayobjectsDistanceCylindric;

        JRadioButton cb_displayobjectsSameArea = new JRadioButton( Translation.getString("DisplayParameters_Dialog.rdbtnAttachedLocalArea.text") );
        pnl_neighboorVisibilityArea.add(cb_displayobjectsSameArea, "cell 0 3");
        cb_displayobjectsSameArea.setEnabled(isAreaModeAvailable);
        displayUsed[2]=cb_displayobjectsSameArea;

        JRadioButton cb_displayobjectsNeighboorArea = new JRadioButton( Translation.getString("DisplayParameters_Dialog.rdbtnNearestLocalArea.text") );
        pnl_neighboorVisibilityArea.add(cb_displayobjectsNeighboorArea, "cell 0 4");
        cb_displayobjectsNeighboorArea.setEnabled(isAreaModeAvailable);
        displayUsed[3]=cb_displayobjectsNeighboorArea;

        final ButtonGroup bg= new ButtonGroup();
        bg.add(cb_displayobjectsDistanceSheric);
        bg.add(cb_displayobjectsDistanceCylindric);
        bg.add(cb_displayobjectsSameArea);
        bg.add(cb_displayobjectsNeighboorArea);
        if ( displayDetailedCriteria.getIndex()>0) {
            displayUsed[displayDetailedCriteria.getIndex()-1].setSelected(true);
        }


        //Items
        JPanel panel_5 = new JPanel();
        // A null layout means each child's setBounds alone sets its position and size in this
        // panel.
        panel_5.setLayout(null);
        panel_5.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel_5.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
        pnlObjects.add(panel_5, "cell 0 4,grow");
        // FIXME : finalize or remove
        panel_5.setVisible(false);

        JLabel label = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.label") );
        label.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.label_tooltip") );
        label.setBounds(10, 77, 64, 14);
        panel_5.add(label);

        FontChooserComboBox fontChooserComboBox_2 = new FontChooserComboBox();
        fontChooserComboBox_2.setSelectedIndex(0);
        fontChooserComboBox_2.setPreviewString("( A01 )"); //$NON-NLS-N$
        fontChooserComboBox_2.setFont(new Font("Tahoma", Font.BOLD, 12));
        fontChooserComboBox_2.setEditable(false);
        fontChooserComboBox_2.setBounds(10, 20, 218, 20);
        panel_5.add(fontChooserComboBox_2);

        JCheckBox checkBox = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.checkBox") );
        checkBox.setBounds(253, 20, 58, 23);
        panel_5.add(checkBox);

        JCheckBox checkBox_1 = new JCheckBox( Translation.getString("DisplayParameters_Dialog.ttc.checkBox_1") );
        checkBox_1.setHorizontalAlignment(SwingConstants.TRAILING);
        checkBox_1.setBounds(313, 20, 70, 23);
        panel_5.add(checkBox_1);

        JLabel label_1 = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.label_1") );
        label_1.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.label_1_tooltip") ); // TODO
        label_1.setBounds(10, 54, 55, 14);
        panel_5.add(label_1);

         m_sliderObjectsTextNameSize = new JSlider(1, 100);
         m_sliderObjectsTextNameSize.setBounds(70, 51, 330, 20);
		Util_PanelLayout.setUI_invokelater( m_sliderObjectsTextNameSize);
        panel_5.add( m_sliderObjectsTextNameSize);

        m_sliderObjectsTextNameOutline = new JSlider(1, 30);
        m_sliderObjectsTextNameOutline.setBounds(70, 74, 330, 20);
		Util_PanelLayout.setUI_invokelater( m_sliderObjectsTextNameOutline);
        panel_5.add( m_sliderObjectsTextNameOutline);

        m_sliderObjectsTextNameTransparency = new JSlider(1, 10);
        m_sliderObjectsTextNameTransparency.setBounds(70, 97, 330, 20);
		Util_PanelLayout.setUI_invokelater( m_sliderObjectsTextNameTransparency );
        panel_5.add( m_sliderObjectsTextNameTransparency);

        JLabel lblOpacit = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblOpacit") );
        lblOpacit.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblOpacit_tooltip") );
        lblOpacit.setBounds(10, 100, 64, 14);
        panel_5.add(lblOpacit);

        JSlider slider_ObjectsTextCommentSize = new JSlider(1, 100);
        slider_ObjectsTextCommentSize.setBounds(70, 120, 330, 20);
        panel_5.add(slider_ObjectsTextCommentSize);
		Util_PanelLayout.setUI_invokelater( slider_ObjectsTextCommentSize);

        JLabel lblCommentaires = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblTaille_1")
                 );
        lblCommentaires.setBounds(10, 123, 64, 14);

        panel_5.add(lblCommentaires);
        lblCommentaires.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblTaille_1_tooltip") );

        //Objects ROW3
        // TODO: share code with DisplayParam3d

        // TODO fills tags
        // TODO search xml name

        JPanel panel = new JPanel();
        // Also uses a null layout, so the labels and sliders rely on their explicit bounds:
        // station icon size at y 27, annotation icon size at y 50.
        panel.setLayout(null);
        panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null));
        pnlObjects.add(panel, "cell 0 3,grow");

        JLabel label_6 = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.label_6") );
        label_6.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.label_6_tooltip") );
        label_6.setHorizontalAlignment(SwingConstants.LEFT);
        label_6.setBounds(10, 53, 58, 14);
        panel.add(label_6);

         m_sliderObjectsIconSize = new JSlider(1, 100);
         m_sliderObjectsIconSize.setBounds(70, 50, 330, 20);
        Util_PanelLayout.setUI_invokelater( m_sliderObjectsIconSize);
        panel.add( m_sliderObjectsIconSize);
        // Divides by 100 to get the 3D annotation size: for example, 50 is sent as 0.5 with an
        // event fired.
        m_sliderObjectsIconSize.addChangeListener( new ChangeListener() {public void stateChanged(ChangeEvent e) {
            int valInt=m_sliderObjectsIconSize.getValue();
            double val=((double)valInt)/100;
            applyAnnotationIconSizeIn3D(val, true);
        }});

         m_sliderObjectsLineThickness = new JSlider(1, 10);
         m_sliderObjectsLineThickness.setEnabled(false);
         m_sliderObjectsLineThickness.setVisible(true);
         m_sliderObjectsLineThickness.setBounds(70, 73, 330, 20);
        Util_PanelLayout.setUI_invokelater( m_sliderObjectsLineThickness);
        panel.add( m_sliderObjectsLineThickness);
        m_sliderObjectsLineThickness.setVisible(false); // TODO

         m_sliderObjectsTransparency = new JSlider(1, 10);
         m_sliderObjectsTransparency.setEnabled(false);
         m_sliderObjectsTransparency.setVisible(true);
         m_sliderObjectsTransparency.setBounds(70, 96, 330, 20);
        Util_PanelLayout.setUI_invokelater( m_sliderObjectsTransparency);
        panel.add( m_sliderObjectsTransparency);
         m_sliderObjectsTransparency.setVisible(false); // TODO

        JLabel lblStations_1 = new JLabel( Translation.getString("DisplayParameters_Dialog.ttc.lblStations_1") );
        lblStations_1.setToolTipText( Translation.getString("DisplayParameters_Dialog.ttc.lblStations_1_tooltip") );
        lblStations_1.setHorizontalAlignment(SwingConstants.LEFT);
        lblStations_1.setBounds(10, 30, 58, 14);
        panel.add(lblStations_1);

         m_sliderStationIconSize = new JSlider(1, 100);
         m_sliderStationIconSize.setVisible(true);
        Util_PanelLayout.setUI_invokelater( m_sliderStationIconSize);
         m_sliderStationIconSize.setBounds(70, 27, 330, 20);
        panel.add( m_sliderStationIconSize);
         // Same scaling as the annotation slider: the value over 100 is sent as the 3D station
         // size, with an event fired.
         m_sliderStationIconSize.addChangeListener( new ChangeListener() {public void stateChanged(ChangeEvent e) {
            int valInt=m_sliderStationIconSize.getValue();
            double val=((double)valInt)/100;
            applyStationIconSizeIn3D(val, true);
        }});
    }



    /**
     * No 3D tab is added when the 3D view feature is not allowed, or when VERY_LOW compares as
     * equal to or better than the allowable octree quality.
     */
    private void addTabView3D()
    {
        if (!Feature.view3D.isAllowed() || Quality.VERY_LOW.isEqualOrBetterThan(getAppState().allowableOctreeQuality())) {
            return;
        }
        DisplayParam3DPanel panel3DView = new DisplayParam3DPanel(m_core);
        tabbedPane.addTab(Translation.getString("MySurvey_Core.ttc.view3D"), null, panel3DView, null);
    }

    private void addTabPerformance( ) {
        m_panelPerformance= createPerformancePanel();
        tabbedPane.addTab(Translation.getString("DisplayParameters_Dialog.ttc.6"), null, m_panelPerformance, null);
    }

    private void addTabRules( ) {
        m_panelRules= createRulesPanel();
        tabbedPane.addTab(Translation.getString("DisplayParameters_Dialog.ttc.tabRules"), null, m_panelRules, null);
    }


    /**
     * Added only if the demolition view or cloud segmentation feature is available. If the
     * settings panel fails to build, the error is logged and the tab is left out.
     */
    private void addTabOCL() {
        if (!( Feature.DEMOL_VIEW.isAvailable() || Feature.CloudSegmentation.isAvailable() )) {
            return;
        }
        try {
            final OCLSettingsDialog panelOCL = new OCLSettingsDialog(); 
            // Wrapped in a scroll pane that never scrolls sideways, so the panel is fitted to the
            // tab width and scrolls only vertically.
            tabbedPane.addTab("OCL", null, createScrollPane( panelOCL), null);
        }
        catch( Exception e ) {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /**
     * Offered when any one of object construction, debug mode or auto detection is available. The
     * property panel is built from the current RvAlgoSettings; if that returns null, an empty tab
     * is still added.
     */
    private void addTabAlgo() {
        boolean available = Feature.anyAvailable(Feature.ObjectConstruction , Feature.DebugMode , Feature.AutoDetection);
        if ( !available ){
            return;
        }
        try {

            // TODO use RvPropertisComponent!
            // use reflexivity to show RvAlgoSettings
            JComponent compAlgo = MySurveyPropertyComponent.createAndUpdatePropertyPanel(RvAlgoSettings.getCurrent());
            JPanel panelAlgo= new JPanel() ;
            panelAlgo.setLayout(new MigLayout("ins 0, aligny top","[fill,grow]", "[grow]")) ;

            if (compAlgo!=null) {
                panelAlgo.add ( compAlgo ) ;
            }
            tabbedPane.addTab("Algo", null, panelAlgo, null);
            
        }
        catch( Exception e ) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * The debug tab needs POC features or debug mode. Its panel is kept in debugPanel so that
     * updateDebugPanel can resync it later.
     */
    private void addTabDebug() {
        if( !(Feature.POCFeatures.isAvailable()  || Feature.DebugMode.isAvailable() )) {
            return;
        }
        debugPanel= createDebugPanel();
        tabbedPane.addTab( Translation.getString("DisplayParameters_Dialog.ttc.debug"), null, debugPanel, null);

    }

    private void addTabTest( ) {
        final PanelValuesForAutoCylinder testPanel = new PanelValuesForAutoCylinder();
        tabbedPane.addTab( Translation.getString("DisplayParameters_Dialog.ttc.test"), null, createScrollPane( testPanel ), null);
    }

    /**
     * The selected index is stored in the static s_latestTab on each tab change. The newly
     * selected component is validated so that its layout is computed before it paints.
     */
    private void updateSelectedTab( ChangeEvent e) {
        // This method helps to avoid artefact when tab is modify
        final Component selectedComponent = tabbedPane.getSelectedComponent();
        s_latestTab=tabbedPane.getSelectedIndex();
        if ( selectedComponent!=null) {
            selectedComponent.validate();
        }
    }

    /**
     * Horizontal scrolling is turned off, so the content is sized to the viewport width; a
     * vertical bar appears only when the content is taller.
     */
    private JScrollPane createScrollPane( Component content )
    {
        JScrollPane ret= new JScrollPane( content );
        ret.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        ret.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        return ret;
    }

    /**
     * Builds the debug colour panel. A colour or black-and-white radio chooses which group of
     * RvGraphicalSettings fields the intensity, brightness, contrast and saturation sliders read
     * and write. After a change, runnable r asks each application panel to acknowledge the new
     * settings. updateSliders picks the mode and reloads the sliders each time the panel is shown
     * or focused, and redoLayout triggers the same reload.
     */
    private BoxExtension createDebugPanel( ) {
        ObjectExtension boolHolder= new ObjectExtension();

        // Both intensity sliders start from the black-and-white limits, 0 to 255. colorListener
        // loads the colour limits into them when the colour mode is active.
        final RvSingleSliderPanel minBWSlider = new RvSingleSliderPanel( Translation.getString("int min"), 0, 255,
                                                                  RvGraphicalSettings.SETTING_BWINTENSITY_MIN);
        final RvSingleSliderPanel maxBWSlider = new RvSingleSliderPanel(Translation.getString("int max"), 0, 255,
                                                                  RvGraphicalSettings.SETTING_BWINTENSITY_MAX);

        // Notification step shared by the listeners. It calls acknowledgeSettingsChange(false) on
        // every panel the application state lists.
        final Runnable r = () -> {for ( RvPanel rvpanel : getAppState().panels()) {
            rvpanel.acknowledgeSettingsChange(false );
        }};


        final JRadioButtonMenuItem colorRadio = new JRadioButtonMenuItem( Translation.getString("color"));
        final JRadioButtonMenuItem bwRadio = new JRadioButtonMenuItem( Translation.getString("B&W"));
        final ButtonGroup bg = new ButtonGroup();
        bg.add(colorRadio);
        bg.add(bwRadio);

        // first bw slider behaviour
        final ActionListener valuesListener = e -> {
                if ( colorRadio.isSelected()) {
                    RvGraphicalSettings.SETTING_INTENSITY_MIN = minBWSlider.getValue();
                    RvGraphicalSettings.SETTING_INTENSITY_MAX = maxBWSlider.getValue();
                } else {
                    RvGraphicalSettings.SETTING_BWINTENSITY_MIN = minBWSlider.getValue();
                    RvGraphicalSettings.SETTING_BWINTENSITY_MAX = maxBWSlider.getValue();
                }
                // Nanoseconds: 500000000 ns is 500 ms.
                long delay = 500000000;// 500ms
                RvPanelActionHelper.throttleCall(r, delay, 50);
            } ;
        minBWSlider.setEnabled(true);
        maxBWSlider.setEnabled(true);

        minBWSlider.addActionListener(valuesListener);
        maxBWSlider.addActionListener(valuesListener);

        // second bw slider behaviour default use for b&W
        int value = RvGraphicalSettings.brightnessToInt(RvGraphicalSettings.SETTING_BRIGHTNESS);
        final RvSingleSliderPanel brightnessSlider = new RvSingleSliderPanel(Translation.getString("lum"),-100, 100, value);
        value= RvGraphicalSettings.contrastToInt(RvGraphicalSettings.SETTING_CONTRAST);
        final RvSingleSliderPanel contrastSlider = new RvSingleSliderPanel(Translation.getString("contrast"), -100, 100, value);
        value = RvGraphicalSettings.saturationToInt(RvGraphicalSettings.SETTING_SATURATION);

        final RvSingleSliderPanel saturationSlider = new RvSingleSliderPanel(Translation.getString("saturation"),-100, 100, value);
        // select color radio behaviour.
        final ChangeListener colorListener = e -> {
                if (colorRadio.isSelected()) {
                    // Brightness, contrast, saturation activated
                    // update values for color
                    brightnessSlider.setValueQuiet(
                            RvGraphicalSettings.brightnessToInt(RvGraphicalSettings.SETTING_BRIGHTNESS));
                    contrastSlider.setValueQuiet(
                            RvGraphicalSettings.contrastToInt(RvGraphicalSettings.SETTING_CONTRAST));
                    saturationSlider.setValueQuiet(
                            RvGraphicalSettings.saturationToInt(RvGraphicalSettings.SETTING_SATURATION));
                    minBWSlider.setValueQuiet(RvGraphicalSettings.SETTING_INTENSITY_MIN);
                    maxBWSlider.setValueQuiet(RvGraphicalSettings.SETTING_INTENSITY_MAX);
                    minBWSlider.setEnabled(false);
                    maxBWSlider.setEnabled(false);
                    saturationSlider.setEnabled(true);

                } else {
                    // update values for b&w
                    brightnessSlider.setValueQuiet(
                            RvGraphicalSettings.brightnessToInt(RvGraphicalSettings.SETTING_BWBRIGHTNESS));
                    contrastSlider.setValueQuiet(
                            RvGraphicalSettings.contrastToInt(RvGraphicalSettings.SETTING_BWCONTRAST));
                    // There is a single saturation setting, so the black-and-white branch shows
                    // the colour saturation while keeping its slider disabled.
                    saturationSlider.setValueQuiet(
                            RvGraphicalSettings.saturationToInt(RvGraphicalSettings.SETTING_SATURATION));
                    minBWSlider.setValueQuiet(RvGraphicalSettings.SETTING_BWINTENSITY_MIN);
                    maxBWSlider.setValueQuiet(RvGraphicalSettings.SETTING_BWINTENSITY_MAX);
                    minBWSlider.setEnabled(true);
                    maxBWSlider.setEnabled(true);

                    saturationSlider.setEnabled(false);
                }
            };

            // auto update slider from appear to view the right slider
        final Runnable updateSliders = () -> {
                    boolean color=false;
                    if (boolHolder.value != null) {
                        color= boolHolder.value;
                    }else {
                        RvPanelPointOfView lac = RvPanelPointOfView.getLatestActive();
                        if (lac != null) {
                            LocImageType type = lac.imageType();
                            color = (type.getMode() != RvLocator.ImageMode.GRAY);
                        }
                    }
                    if (colorRadio.isSelected() != color) {
                        colorRadio.setSelected(color);
                        bwRadio.setSelected(!color);
                    } else {
                        colorListener.stateChanged(null);
                    }

            };


        // The reload runnable is handed to the box so that redoLayout, and through it
        // updateDebugPanel, can run it.
        final BoxExtension panel= new BoxExtension( BoxLayout.Y_AXIS, updateSliders);
        // On focus, panels are told to refresh and then the sliders are synced with the active
        // view's mode.
        panel.addFocusListener( new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained( e);
                r.run();
                updateSliders.run();
            }
        });
        // Showing the panel does the same refresh and sync as gaining focus, so it matches the
        // current view each time it appears.
        panel.addComponentListener( new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                super.componentShown( e);
                r.run();
                updateSliders.run();
            };

            // On hide the holder goes back to null, so the next show works out the mode again from
            // the latest active view.
            @Override
            public void componentHidden(ComponentEvent e) {
                colorRadio.setSelected(false);
                bwRadio.setSelected(false);
                boolHolder.value = null;
                super.componentHidden( e );
            };
        });
        // Converts the three slider positions back to setting values. Colour mode stores
        // brightness, contrast and saturation. Black-and-white mode stores only brightness and
        // contrast, because there is no black-and-white saturation field. Panels are then notified
        // at once, without throttling.
        final ActionListener bcsListener = e -> {
                float b = RvGraphicalSettings.intToBrightness(brightnessSlider.getValue());
                float c = RvGraphicalSettings.intToContrast(contrastSlider.getValue());
                float s = RvGraphicalSettings.intToSaturation(saturationSlider.getValue());
                if (colorRadio.isSelected())
                {
                    RvGraphicalSettings.SETTING_BRIGHTNESS = b;
                    RvGraphicalSettings.SETTING_CONTRAST = c;
                    RvGraphicalSettings.SETTING_SATURATION = s;
                } else {
                    RvGraphicalSettings.SETTING_BWBRIGHTNESS = b;
                    RvGraphicalSettings.SETTING_BWCONTRAST = c;
                }
                r.run();
            };
        colorRadio.addChangeListener(colorListener);

        brightnessSlider.addActionListener(bcsListener) ;
        contrastSlider.addActionListener(bcsListener) ;
        saturationSlider.addActionListener(bcsListener) ;


        // color type

        Box hb = Box.createHorizontalBox();
        hb.add(colorRadio);
        hb.add(bwRadio);

        panel.add( hb);

        hb = Box.createHorizontalBox();
        hb.add(minBWSlider);
        hb.add(maxBWSlider);

        panel.add( hb );
        panel.add( new JSeparator( SwingConstants.HORIZONTAL ));


        hb = Box.createHorizontalBox();
        hb.add(brightnessSlider) ;
        hb.add(contrastSlider) ;
        panel.add( hb );
        panel.add(saturationSlider);

        // The saturation slider sits alone in the vertical box, so its maximum width is set to the
        // dialog's maximum width, keeping its own height, to let it stretch like the paired rows
        // above.
        saturationSlider
            .setMaximumSize(
                new Dimension( getMaximumSize().width, saturationSlider.getMaximumSize().height) );


        panel.add( new JSeparator( SwingConstants.HORIZONTAL ));

        // Resets the colour values in RvGraphicalSettings, notifies the panels, then reloads the
        // sliders so that they show the reset values.
        JButton btn = new JButton( "reinit" );
        btn.addActionListener(e -> {
                RvGraphicalSettings.reinitColorValues();
                r.run();
                updateSliders.run();
            });
        panel.add(btn);

        return panel;
    }

    /**
     * Reruns the debug panel's mode and slider sync from outside. It does nothing when the debug
     * tab was not built or its panel is not visible.
     */
    public void updateDebugPanel() {
        if (debugPanel!=null && debugPanel.isVisible()) {
            debugPanel.redoLayout();
        }
    }




    private JPanel createPerformancePanel( ) {
        return new PanelPerformance360( m_core);
    }

    private PanelRules createRulesPanel( ) {
        return new PanelRules( RvRuleManager.getCurrent());
    }

    /**
     * @param index
     */
    public void setVisibleTabPane( int index) {
        // An index at or past the tab count is ignored, which matters because the number of tabs
        // depends on the features.
        if( index < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex( index );
            // Invalidates the newly selected component so that its layout is redone the next time
            // it is validated.
            tabbedPane.getSelectedComponent().invalidate();
        }
    }


    /**
     * Shows at most one locator subpanel according to the radios, and neither for the "nothing"
     * choice. It revalidates the subpanels and their shared container so that the freed space
     * closes, then selects the remembered tab again.
     */
    private void updateVisiblePanel( ) {

        // Update visible panel
        boolean isVisiblePastilles = rdbtnPastilles.isSelected();
        boolean isVisibleTextes = rdbtnTextes.isSelected();
        m_panelPastilles.setVisible(isVisiblePastilles);
        m_panelTextes.setVisible(isVisibleTextes);
        m_panelPastilles.revalidate();
        m_panelTextes.revalidate();
        m_panelTypepastillesTextes.revalidate();

        tabbedPane.setSelectedIndex( s_latestTab);
        revalidate();

     }

    /**
     * @param tmpSplit
     * @return always false
     */
    public static boolean readConfigLine( String[] tmpSplit ) {
        return false;
    }

    /**
     * While the call runs, the guard is raised, so slider updates set off by the application
     * state's callbacks do not re-enter and send the value again.
     */
    private void applyAnnotationIconSizeIn3D( double val, boolean bFireEvent) {
        if( !isChangeInitiator ) {
            isChangeInitiator = true;
            getAppState().setAnnotationSizeIn3D(val, bFireEvent);
            isChangeInitiator = false;
        }
    }

    /**
     * Same guarded pattern as the annotation size, for the 3D station icon size.
     */
    private void applyStationIconSizeIn3D( double val, boolean bFireEvent) {
        if( !isChangeInitiator ) {
            isChangeInitiator = true;
            getAppState().setStationSizeIn3D(val, bFireEvent);
            isChangeInitiator = false;
        }
    }

    /**
     * Same guarded pattern: while setting the station distance threshold, the guard is raised.
     */
    private void applyPanoViewDistanceLimitStations( double val, boolean bFireEvent) {
        if( !isChangeInitiator ) {
            isChangeInitiator = true;
            getAppState().setStationDisplayDistanceThreshold(val, bFireEvent);
            isChangeInitiator = false;
        }
    }

    /**
     * Forwards the object distance threshold only when no update from code is running.
     */
    private void applyPanoViewDistanceLimitObjects( double val, boolean bFireEvent) {
        if( !isChangeInitiator ) {
            getAppState().setItemDisplayDistanceThreshold(val, bFireEvent);
        }
    }

    /**
     * Finds the target for the 2D settings: core, docked site view, site node container, ortho
     * panel, site structure node, then its top-view display manager. Each missing step makes it
     * return quietly, so the controls can change while no map is shown.
     */
    private void applyObjetSettingsFor2DMap( ) {
        if( !isChangeInitiator ) {
            if( m_core == null ) {
                return; // not initialised
            }
            final DF_SiteLevelView sitelevelview = m_core.getDockSiteNode();
            final RvSiteNodeContainer component = sitelevelview != null ? sitelevelview.getSiteNodeContainer() : null;
            if( component == null ) {
                // keep  silence if nothing is displayed
                return;
            }
            final RvPanelOrtho siteLevelPanel = component.panelOrtho();
            if( siteLevelPanel == null ) {
                return;
            }
            final RvSiteStructureNode ssNode = siteLevelPanel.siteStructureNode();
            if( ssNode == null ) {
                // keep  silence if nothing is displayed
                return;
            }
            /* add the active display manager */
            final RvDisplayManagerTopView2D displayMgrTopView = ssNode.displayManagerTopView2D();
            if( displayMgrTopView == null ) {
                // keep  silence if nothing is displayed
                return;
            }
            applyObjetSettingsFor2DMap( ssNode, displayMgrTopView );
        }
    }

    /**
     * Copies the state of the 2D tab into the given display manager, converting sizes to metres,
     * and then propagates the change to the main view and its key plans. Any exception is logged
     * at debug level and otherwise ignored.
     */
    private void applyObjetSettingsFor2DMap( final RvSiteStructureNode ssnode,
                                             final RvDisplayManagerTopView2D destdisplayMgrTopView) {
        if( !isChangeInitiator ) {
            try
            {
                Object val=null;
                if( destdisplayMgrTopView != null ) {
                    // id pastille or textes + ruban
                    final boolean displayPosition = rdbtnPastilles.isSelected();
                    final boolean displayText = rdbtnTextes.isSelected();
                    destdisplayMgrTopView.setDisplayLocatorPosition( displayPosition);
                    destdisplayMgrTopView.setDisplayLocatorText( displayText);
                    destdisplayMgrTopView.setDisplayLocatorTextFrame(false);
                    destdisplayMgrTopView.setDisplayTypeColor( m_comboBoxTypeColor.getSelectedIndex() );

                    // Example: symbol slider 25 gives 25 cm, sent as 0.25 m.
                    float valcurrent =  m_slideBar2DmapSymbolSize.getValue();
                    destdisplayMgrTopView.setDisplayLocatorPositionUnitSize( 
                        new RvMeasurement<>(UnitOfLength.CENTIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue());

                    // Example: sector slider 150 is read as decimetres, 15 m.
                    valcurrent = m_slidebar2DmapSectorLength.getValue();
                    destdisplayMgrTopView.setDisplayLocatorUnitConicLength( 
                        new RvMeasurement<>(UnitOfLength.DECIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue() );

                    valcurrent = m_slidebar2dMapZoom.getValue();
                    destdisplayMgrTopView.setDisplayDiamCloseUp( new RvMeasurement<>(UnitOfLength.METRE, valcurrent).floatValue() );

                    // Text size slider 5 becomes 50 cm, sent as 0.5 m.
                    valcurrent = m_slidebar2DmapTextSize.getValue() * 10;
                    destdisplayMgrTopView.setDisplayLocatorTextUnitSize(
                        new RvMeasurement<>(UnitOfLength.CENTIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue());

                    //Items  ROW2
                    valcurrent =  m_sliderbar2DmapItemIconSize.getValue();
                    // The annotation scale factor is fixed at 1.0. The icon size slider sets the
                    // item point size in absolute units instead.
                    destdisplayMgrTopView.setDisplayAnnotationScaleFactor(1.0f);

                    destdisplayMgrTopView.setDisplayItemPointUnitSize(
                        new RvMeasurement<>(UnitOfLength.CENTIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue());

                    valcurrent = m_slidebar2DmapItemThickness.getValue();
                    destdisplayMgrTopView.setDisplayItemLineUnitSize( 
                        new RvMeasurement<>(UnitOfLength.CENTIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue());

                    // Factor 3 becomes 600 cm, sent as 6 m.
                    valcurrent= m_slider2DmapItemTextSizeFactor.getValue()*200;
                    float floatValue = new RvMeasurement<>(UnitOfLength.CENTIMETER, valcurrent).convertTo(UnitOfLength.METRE).floatValue();
                    destdisplayMgrTopView.setDisplayItemTextUnitSize(
                        floatValue);

                    // Textes Items
                    val = fontChooserComboBox.getSelectedFontName();
                    destdisplayMgrTopView.setDisplayLocatorTextFontName((String) val);

                    // font type
                    int activeType =0;
                    if( m_chkbTextBold.isSelected() ) {
                        activeType++;
                    }
                    if( m_chkbTextItalic.isSelected() ) {
                        activeType+=2;
                    }
                    destdisplayMgrTopView.setDisplayLocatorTextFontType(activeType);

                    // updates main panel monoView
                    propagateChangeObjetSettingsFor2DMaps();

                }
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
    }

    /**
     * Makes the displays reload their parameters. This is done only when the ortho panel is the
     * container's main component. The ortho panel is notified first, then the key plan of each
     * application panel whose site structure node is the very same object (identity comparison).
     */
    private void propagateChangeObjetSettingsFor2DMaps() {
        if (m_core == null) {
            return;
        }
        final DF_SiteLevelView sitelevelview = m_core.getDockSiteNode();
        final RvSiteNodeContainer component = sitelevelview != null ? sitelevelview.getSiteNodeContainer() : null;
        if (component == null) {
           // keep  silence if nothing is displayed
           return;
        }
        final RvPanelOrtho siteLevelPanel = component.panelOrtho();
        final RvSiteStructureNode ssNode = siteLevelPanel.siteStructureNode();
        if (ssNode == null) {
           // keep  silence if nothing is displayed
           return;
        }
        if (siteLevelPanel == component.getMainComponent()) {
           siteLevelPanel.acknowledgeDisplayParametersChanged();

           // update also other panels
           // NB keyplans from other sites are not updated
           for (RvPanel panel : getAppState().panels()) {
              RvPanelKeyPlan keyplan = panel.keyplan();
              if (keyplan != null) {
                 RvPanelOrtho keyplanSiteLevelPanel = keyplan.siteLevelPanel();
                 RvSiteStructureNode ssNodeKeyplan = keyplanSiteLevelPanel.siteStructureNode();
                 if (ssNodeKeyplan == ssNode) {
                    keyplanSiteLevelPanel.acknowledgeDisplayParametersChanged();
                 }
              }
           }
        }
    }

    /**
     * Compute here the max value for the slider.
     *
     * @param node site structure node holding the map
     */
    public int getMaxValuefromMapSize( RvSiteStructureNode node ) {

        float mapSize= 1000;
        if (node.isSiteLevel2D() && node.mainGeoRef() !=null) {
            String mapFileName = node.mainGeoRef().mapFileName();
            Dimension imSize = RvUtilImage.getImageSize(node.path().resolve(mapFileName).toFile());

            if (imSize.height>imSize.width) {
                mapSize=imSize.height;
            } else {
                mapSize=imSize.width;
            }
        }

        int maxValue= (int) (mapSize/70f);
        if ( maxValue>100) {
            maxValue=100;
        }
        return maxValue;
    }
    /**
     * Compute here the max value for the slider.
     *
     * @param slidername name of the slider
     * @param value reference value
     */
    public int getMaxValueforSlider( String slidername, int value ) {

        int smallmaxValue= value/2;
        int maxValue= value;

        switch (slidername){
            case "slideBar_2DmapSymbolSize":
                maxValue= value;
                break;
            case "slidebar_2DmapSectorLength":
                maxValue= smallmaxValue;
                break;
            case "slidebar_2DmapTextSize":
                maxValue= value*3;
                break;
            case "slideBar_2DmapSymbolOutline":
                maxValue=smallmaxValue;
                break;
            case "sliderbar_2DmapItemIconSize":
                maxValue= smallmaxValue;
                break;
            case "slidebar_2DmapItemThickness":
                maxValue= smallmaxValue;
                break;
            case "slider_2DmapItemTextSizeFactor":
                maxValue= smallmaxValue;
                break;
            case "slidebar_2DmapTextOutline":
                maxValue= value;
                break;
            default:
                break;
        }

        return maxValue;
    }


    /**
     * Loads the 3D and 360 values from the configuration manager with the guard raised, so the
     * sliders' listeners do not send them back. Each item is cast to a double, so a value that is
     * not a Double throws, which stops the remaining fields; the exception is logged at debug
     * level. The finally block always lowers the guard before updateSliders reloads the 2D
     * controls.
     */
    public void updateGUIFields() {
        try {
            double  val = 0;
            isChangeInitiator = true;

            // world point cloud
            val = (double) getAppState().configurationManager()
                .getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
            // The gamma correction goes straight to the application state without firing an event;
            // it has no control in this dialog.
            getAppState().setPointCloudGammaCorrection(val,false);

            // view 3D
            val = (double) getAppState().configurationManager()
                .getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
            // Stored sizes are fractions, and the sliders hold hundredths: 0.35 becomes 35.
            val *= 100;
            this.m_sliderObjectsIconSize.setValue((int)val);

            val = (double) getAppState().configurationManager()
                .getConfigurationItem("STATION ITEM DEFAULT SIZE");
            val *= 100;
            this.m_sliderStationIconSize.setValue((int)val);

            val = (double) getAppState().configurationManager()
                 .getConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD");
            // Clamped to the slider maximum: for example, a configured 500 m with a 200 m maximum
            // shows as 200.
            val=Math.min( val, RvGraphicalSettings.getMaxDistanceObjects() );

            this.m_sliderPanoViewDistanceLimitObjects.setValue((int)val);

            val = (double) getAppState().configurationManager()
                 .getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
            val=Math.min( val, RvGraphicalSettings.getMaxDistanceStations() );

            this.m_slidebarPanoViewDistanceLimitStations.setValue((int)val);

         } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
         } finally {
            isChangeInitiator = false;
         }
        updateSliders();
    }
    /*-------------------------------------------------*/


    @Override
    public void dispose() {
        // Unregisters before releasing the window, so the key event stack never keeps a disposed
        // dialog.
        getAppState().removeConsumer(this);
        super.dispose();
    }

    @Override
    public void setVisible(boolean visible) {
        // Fields are reloaded before the window appears, so it opens with current settings, and
        // the dialog then joins the key consumers. Hiding it removes it from them.
        if (visible) {
            // only update will appears
            updateGUIFields();
            getAppState().pushConsumer(this);

        } else {
            getAppState().removeConsumer(this);
        }
        super.setVisible(visible);
    }

    /**
     * Update value from all display sliders
     */
    private void updateSliders() {

        if( isChangeInitiator ) {
            return;
        }

        isChangeInitiator = true;
        try {
            int colorType=0;
            RvSiteNodeContainer siteNodeContainer = getAppState().siteNodeContainer();
            if (siteNodeContainer!=null ) {
                if (siteNodeContainer.panelOrtho().getDisplayManager()!= null)
                    colorType = siteNodeContainer.panelOrtho().getDisplayManager().getDisplayTypeColor();
            }
            // Without a site node container or its display manager, the colour type combo is set
            // to 0, the default entry.
            m_comboBoxTypeColor.setSelectedIndex(colorType );

            // locators
            // dimensions

            float stationsDisplaySize= RvDisplayManagerTopView2D.getDefault().getLocatorPositionDisplaySize();
            // Reverse of the apply conversion, rounded: 0.25 m becomes 25.
            int size = Math.round( new RvMeasurement(UnitOfLength.METRE, stationsDisplaySize).convertTo(UnitOfLength.CENTIMETER).floatValue() );
            m_slideBar2DmapSymbolSize.setValue(size);

            float sectorSize= RvDisplayManagerTopView2D.getDefault().getFoVConicLength();
            // 1.5 m becomes 15 decimetres.
            size= Math.round( new RvMeasurement(UnitOfLength.METRE, sectorSize).convertTo(UnitOfLength.DECIMETER).floatValue() );
            m_slidebar2DmapSectorLength.setValue(size );

            float diamCloseUp= RvDisplayManagerTopView2D.getDefault().getDiamCloseUp();
            size = Math.round( new RvMeasurement(UnitOfLength.METRE, diamCloseUp).floatValue() );
            m_slidebar2dMapZoom.setValue(size);

            // items
            float iconsSize= RvDisplayManagerTopView2D.getDefault().getItemPointDisplaySize();
            size = Math.round( new RvMeasurement(UnitOfLength.METRE, iconsSize).convertTo(UnitOfLength.CENTIMETER).floatValue() );
            m_sliderbar2DmapItemIconSize.setValue(size);

            float iconsTextSize= RvDisplayManagerTopView2D.getDefault().getItemTextDisplaySize();
            size = Math.round( new RvMeasurement(UnitOfLength.METRE, iconsTextSize).convertTo(UnitOfLength.CENTIMETER).floatValue() );
            // 6 m gives 600 cm, and integer division by 200 gives 3. Values below 200 cm give 0,
            // below the slider minimum of 1.
            m_slider2DmapItemTextSizeFactor.setValue(size/200);

            float textSize= RvDisplayManagerTopView2D.getDefault().getLocatorNameAsTextDisplaySize();
            size = Math.round( new RvMeasurement(UnitOfLength.METRE, textSize).convertTo(UnitOfLength.CENTIMETER).floatValue() );
            // 0.5 m gives 50 cm, and dividing by 10 gives 5.
            m_slidebar2DmapTextSize.setValue(size/10);


            final Optional<RvDisplayManagerTopView2D> displayMan = displayManagerOfMainTopView();
            displayMan.ifPresent( man -> {
                // boolean handling for position / text
                boolean locatorPosition = man.displayLocatorPosition();
                boolean locatorText = man.displayLocatorText();
                // Position display wins over text when both flags are set; with neither set, the
                // "nothing" choice is selected. Setting a radio from code fires no ActionEvent, so
                // the visibility of the subpanels is not updated here.
                if( locatorPosition ) {
                    rdbtnPastilles.setSelected(true);
                }else if( locatorText ) {
                    rdbtnTextes.setSelected(true);
                }else {
                    // in case direct unproper  call
                    rdbtnRien.setSelected(true);
                }
            });
        } finally {
            isChangeInitiator = false;
        }
    }

    /**
     * Same route as applyObjetSettingsFor2DMap, as an Optional chain: it is empty if the docked
     * site view, container, ortho panel, site structure node or display manager is missing.
     */
    private Optional<RvDisplayManagerTopView2D> displayManagerOfMainTopView( ) {
        Optional<RvDisplayManagerTopView2D> displayMan = Optional.ofNullable(m_core.getDockSiteNode())
                .map( DF_SiteLevelView::getSiteNodeContainer)
                .map( RvSiteNodeContainer::panelOrtho)
                .map( RvPanelOrtho::siteStructureNode)
                .map( RvSiteStructureNode::displayManagerTopView2D);
        return displayMan;
    }

    /**
     * Reports the key event as consumed only while this dialog is the active window.
     */
    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        return isActive();
    }


}
