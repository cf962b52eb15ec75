package unnamed;

import view.gen.RvPanelActionHelper;
import main.MySurveyAppState;
import main.MySurvey_Core;
import preferences.DisplayParam3DPanel;

import rv3D.NotNull;
import util.components.dialogs.RvSingleSliderPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Box;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Settings dialog
 */
public class SettingsDialog3 extends JDialog implements KeyHandler {
	private static int selectedTab;

	private final static long serialVersionUID = 1L;

	@NotNull
	private WindowController host;
    private JPanel contentPanel;
    private JTabbedPane tabbedPane;

    private JPanel unitsTab;
    
    private JRadioButton radioOne;
    private JRadioButton radioTwo;
    private JRadioButton radioThree;

    private JPanel radioPanel;
    private JPanel optionsPanel;
    
    private JPanel groupPanel;
    private JPanel sizePanel;
    
    private JPanel rulerPanel;
    private JPanel mapPanel;
    private ExportPanel infoPanel;
    
    private JPanel primaryPanel;
    	    
    private FontComboBox pathCombo;

    private JCheckBox flagCheckBox;
    private JCheckBox toggleCheckBox;

    private JComboBox<Object> typeCombo;

    private JSlider lengthSlider;
    private JSlider depthSlider;
    private JSlider spacingSlider;
    private JSlider scaleSlider;
    
    private JSlider heightSlider;
    private JSlider widthSlider;
    
    private JSlider offsetSlider;

    private JSlider marginSlider;
    private JSlider gapSlider;
    private JSlider thicknessSlider;

    JSlider edgeSlider;
    private JSlider edgeDepthSlider;
    private JSlider edgeHeightSlider;
    JSlider opacitySlider;
    JSlider maxMetreSlider;
    JSlider minMetreSlider;

    private boolean updating = false;

    private ActionListener escapeListener = e -> dispose();

    private AdjustmentPanel previewWindow;

    private JLabel statusLabel;

    private static int mode;

	private static final String[] stringTable;

    // Decodes the string table
	static {
		String[] strings = new String[165];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0007';
		SettingsDialog3.setMode(0);
		int position = -1;
		decode:
		while (true) {
			int key = 20;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int currentKey = key;
				boolean checkBounds = charCount > 1;
				while (true) {
					if (checkBounds) {
						if (charCount <= index) {
							String value = new String(chars).intern();
							switch (stage) {
								case 0:
									strings[count++] = value;
									if ((position += chunkLength) < length) {
										chunkLength = encoded.charAt(position);
										break;
									}
									stringTable = strings;
									selectedTab = 0;
									break decode;
								default:
									strings[count++] = value;
									if ((position += chunkLength) < length) {
										chunkLength = encoded.charAt(position);
										continue decode;
									}
									encoded = "";
									length = "".length();
									chunkLength = '\u0007';
									position = -1;
									break;
							}
							key = 95;
							position++;
							chunk = encoded.substring(position, position + chunkLength);
							stage = 0;
							break;
						}
						checkBounds = false;
						continue;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 50;
							break;
						case 1:
							mask = 62;
							break;
						case 2:
							mask = 59;
							break;
						case 3:
							mask = 112;
							break;
						case 4:
							mask = 19;
							break;
						case 5:
							mask = 79;
							break;
						default:
							mask = 111;
							break;
					}
					chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
					index++;
					checkBounds = true;
				}
			}
		}
	}

    @Override
    public void doLayout() {
        setMinimumSize(new Dimension(430, 450));
        super.doLayout();
    }
        
	@NotNull
	private AppContext getSettings() {
		return this.host.getContext();
	}

	public SettingsDialog3(JFrame parent, @NotNull WindowController host) {
        super(parent);
        String[] strings = SettingsDialog3.stringTable;
        this.host = Objects.requireNonNull(host, strings[66]);
        this.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);

        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        this.getRootPane().registerKeyboardAction(this.escapeListener, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

        try {
        	this.setSize(437, 500);
        	this.setLocationRelativeTo(host.getMainWindow());
        	this.setTitle(SwingMessages.lookupOrDefault(strings[18]));
        	this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        	this.setResizable(true);

        	this.contentPanel = new JPanel();
            this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.contentPanel.setLayout(new BorderLayout(0, 0));
            this.setContentPane(this.contentPanel);

            this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            this.tabbedPane.setBorder(null);
            this.contentPanel.add(this.tabbedPane, strings[85]);
            
            this.radioOne = new JRadioButton(SwingMessages.lookupOrDefault(strings[67]));
            this.radioTwo = new JRadioButton(SwingMessages.lookupOrDefault(strings[106]));
            this.radioThree = new JRadioButton(SwingMessages.lookupOrDefault(strings[13]));

            this.radioPanel = new JPanel();
            this.radioPanel.setBorder(null);
            
            this.initUnitsTab();
            
            this.initDisplayTab();
                        
            if (!Feature2.TOUCH_SCREEN.isEnabled()) {
            	this.initView3DTab();
            	this.initSegmentationTab();
            	this.initItemPanelTab();
            	this.initPocTab();
            }
            
            this.initExtraTab();
            this.initOptionsTab();
            
            this.tabbedPane.addChangeListener(this::onTabChanged);

            this.syncSliders();

            this.updateTabVisibility();
        } catch (Exception e) {
            Log.logger.error(Log.format(e));
        }
	}

    public static JColorChooser createColorChooser() {
        JColorChooser chooser = new JColorChooser();
        int flag = SettingsDialog3.getSystemFlag();
        chooser.setPreviewPanel(new JPanel());
        AbstractColorChooserPanel[] panels = chooser.getChooserPanels();
        int length = panels.length;

        int index = 0;
        boolean checkBounds = flag != 0;
        while (true) {
            if (checkBounds) {
                if (index >= length) {
                    return chooser;
                }
                checkBounds = false;
                continue;
            }

            AbstractColorChooserPanel panel = panels[index];
            String displayName = panel.getDisplayName();
            switch (displayName.hashCode()) {
                case 71841: {
                    if (displayName.equals(SettingsDialog3.stringTable[50])) {
                        chooser.removeChooserPanel(panel);
                    }

                    break;
                }
                case 71851: {
                    if (displayName.equals(SettingsDialog3.stringTable[44])) {
                        chooser.removeChooserPanel(panel);
                    }

                    break;
                }
                case 83373: {
                    if (displayName.equals(SettingsDialog3.stringTable[148])) {
                        chooser.removeChooserPanel(panel);
                    }

                    break;
                }
                case 83383: {
                    if (displayName.equals(SettingsDialog3.stringTable[145])) {
                        chooser.removeChooserPanel(panel);
                    }

                    break;
                }
                case 2072828: {
                    if (displayName.equals(SettingsDialog3.stringTable[103])) {
                        chooser.removeChooserPanel(panel);
                    }

                    break;
                }
                default:
                    break;
            }

            index++;
            checkBounds = true;
        }
    }
        
    private void initUnitsTab() {
    	this.unitsTab = new JPanel();
        this.unitsTab.setBorder(null);
        this.tabbedPane.addTab(SwingMessages.lookupOrDefault(stringTable[25]), null, this.unitsTab, null);
        this.unitsTab.setLayout(new MigLayout(stringTable[128], stringTable[3], stringTable[57]));

        this.groupPanel = new JPanel();
        this.groupPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), 
        		SwingMessages.lookupOrDefault(stringTable[56]), TitledBorder.LEADING, TitledBorder.TOP, null));
        this.unitsTab.add(this.groupPanel, stringTable[43]);
        this.groupPanel.setLayout(new MigLayout("", stringTable[52], stringTable[28]));

        this.groupPanel.add(this.radioPanel, stringTable[138]);
        
        ButtonGroup radioGroup = new ButtonGroup();

        this.radioPanel.setLayout(new MigLayout(stringTable[70], stringTable[123], stringTable[110]));
        
        this.radioPanel.add(this.radioOne, stringTable[39]);
        
        this.radioOne.setSelected(true);
        radioGroup.add(this.radioOne);
        this.radioPanel.add(this.radioTwo, stringTable[41]);
        radioGroup.add(this.radioTwo);

        this.radioPanel.add(this.radioThree, stringTable[46]);
        radioGroup.add(this.radioThree);
        
        this.primaryPanel = new JPanel();
        
        this.groupPanel.add(this.primaryPanel, stringTable[161]);
        this.primaryPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        this.primaryPanel.setLayout(new MigLayout("", stringTable[156], stringTable[53]));
        JLabel label = new JLabel(SwingMessages.lookupOrDefault(stringTable[21]));
        this.primaryPanel.add(label, stringTable[36]);
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[149]));
        this.lengthSlider = new JSlider(DisplaySettings.getMinSize(), DisplaySettings.getMaxSize());
        this.lengthSlider.addChangeListener(new StateChangeListener(this));
        FormPanels.installSliderUi(this.lengthSlider, integer -> new Quantity<>(LengthUnit.CENTIMETER, integer).format(0));
        this.primaryPanel.add(this.lengthSlider, stringTable[23]);
        JLabel typeLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[48]));
        this.primaryPanel.add(typeLabel, stringTable[71]);
        this.typeCombo = new JComboBox<>();
        this.primaryPanel.add(this.typeCombo, stringTable[54]);
        this.typeCombo.addItem(SwingMessages.lookupOrDefault(stringTable[75]));
        this.typeCombo.addItem(SwingMessages.lookupOrDefault(stringTable[114]));
        this.typeCombo.addActionListener(e -> this.pushToModel());
                        
        this.rulerPanel = new JPanel();
        this.groupPanel.add(this.rulerPanel, stringTable[164]);
        this.rulerPanel.setBorder(null);
        this.rulerPanel.setLayout(new MigLayout("", stringTable[86]
                , stringTable[132]));
        JCheckBox disabledCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[63]));
        disabledCheckBox.setEnabled(false);
        this.rulerPanel.add(disabledCheckBox, stringTable[47]);
        JCheckBox usableCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[150]));
        usableCheckBox.setEnabled(true);
        usableCheckBox.setSelected(Selection.isUsable());
        this.rulerPanel.add(usableCheckBox, stringTable[7]);
        usableCheckBox.addActionListener(e -> Selection.setUsable(usableCheckBox.isSelected()));
        JLabel widthLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[11]));
        widthLabel.setToolTipText(SwingMessages.lookupOrDefault(stringTable[33]));
        this.rulerPanel.add(widthLabel, stringTable[22]);
        this.widthSlider = new JSlider(10, 300);
        this.widthSlider.addChangeListener(new WidthSliderListener(this));
        FormPanels.installSliderUi(this.widthSlider, integer -> new Quantity<>(LengthUnit.METRE, integer.intValue() * 0.1F).format(1));
        this.rulerPanel.add(this.widthSlider, stringTable[88]);
        JLabel offsetLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[31]));
        offsetLabel.setToolTipText(SwingMessages.lookupOrDefault(stringTable[141]));
        this.rulerPanel.add(offsetLabel, stringTable[58]);
        this.offsetSlider = new JSlider(0, 40);
        this.offsetSlider.addChangeListener(new OffsetSliderListener(this));
        FormPanels.installSliderUi(this.offsetSlider, integer -> new Quantity<>(LengthUnit.METRE, integer).format(1));
        this.rulerPanel.add(this.offsetSlider, stringTable[153]);

        this.optionsPanel = new JPanel();
        this.optionsPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        this.groupPanel.add(this.optionsPanel, stringTable[97]);
        this.optionsPanel.setLayout(new MigLayout("", stringTable[62], stringTable[125]));

        this.pathCombo = new FontComboBox();
        this.pathCombo.setEditable(false);
        this.pathCombo.setFontName(stringTable[51]);
        this.pathCombo.setSelectedIndex(0);
        this.pathCombo.setFont(new Font(stringTable[92], Font.BOLD, 12));
        this.pathCombo.addActionListener(e -> this.pushToModel());
        this.optionsPanel.add(this.pathCombo, stringTable[126]);

        this.toggleCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[99]));
        this.toggleCheckBox.addChangeListener(new ToggleCheckBoxListener(this));
        this.optionsPanel.add(this.toggleCheckBox, stringTable[69]);
 
        this.flagCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[61]));
        this.flagCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        this.flagCheckBox.addChangeListener(new FlagCheckBoxListener(this));
        this.optionsPanel.add(this.flagCheckBox, stringTable[155]);
        
        JCheckBox hiddenCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[73]));
        this.optionsPanel.add(hiddenCheckBox, stringTable[76]);
        hiddenCheckBox.setVisible(false);

        JLabel label2 = new JLabel(SwingMessages.lookupOrDefault(stringTable[79]));
        label2.setToolTipText(SwingMessages.lookupOrDefault(stringTable[60]));
        this.optionsPanel.add(label2, stringTable[30]);
        this.heightSlider = new JSlider(1, 100);
        this.heightSlider.addChangeListener(new HeightSliderListener(this));
        FormPanels.installSliderUi(this.heightSlider, integer -> new Quantity<>(LengthUnit.CENTIMETER, 10 * integer.intValue()).format(0));
        this.optionsPanel.add(this.heightSlider, stringTable[93]);
        
        this.radioThree.addActionListener(e -> this.onModeChanged(false));
        this.radioTwo.addActionListener(e -> this.onModeChanged(true));
        this.radioOne.addActionListener(e -> this.onModeChanged(true));
        
        this.sizePanel = new JPanel();
        this.sizePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), SwingMessages.lookupOrDefault(stringTable[74]), TitledBorder.LEADING, TitledBorder.TOP, null));
        this.unitsTab.add(this.sizePanel, stringTable[143]);
        this.sizePanel.setLayout(new MigLayout("", stringTable[78], stringTable[16]));
        
        label2 = new JLabel(SwingMessages.lookupOrDefault(stringTable[107]));
        label2.setToolTipText(SwingMessages.lookupOrDefault(stringTable[133]));
        this.sizePanel.add(label2, stringTable[59]);

        JLabel label3 = new JLabel(SwingMessages.lookupOrDefault(stringTable[135]));
        label3.setHorizontalAlignment(SwingConstants.LEFT);
        this.sizePanel.add(label3, stringTable[80]);
        label3.setToolTipText(SwingMessages.lookupOrDefault(stringTable[12]));
        this.depthSlider = new JSlider(20, 250);
        FormPanels.installSliderUi(this.depthSlider, integer -> new Quantity<>(LengthUnit.CENTIMETER, integer).format(0));
        this.sizePanel.add(this.depthSlider, stringTable[115]);
        this.depthSlider.addChangeListener(new DepthSliderListener(this));

        this.spacingSlider = new JSlider(1, 10);
        FormPanels.installSlider(this.spacingSlider);
        this.sizePanel.add(this.spacingSlider, stringTable[139]);
        this.spacingSlider.addChangeListener(new SpacingSliderListener(this));
        JLabel scaleLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[65]));
        scaleLabel.setToolTipText(SwingMessages.lookupOrDefault(stringTable[100]));
        this.sizePanel.add(scaleLabel, stringTable[9]);
        this.scaleSlider = new JSlider(1, 10);
        FormPanels.installSlider(this.scaleSlider);
        this.scaleSlider.addChangeListener(new ScaleSliderListener(this));
        this.sizePanel.add(this.scaleSlider, stringTable[136]);
        
        this.unitsTab.setBounds(0, 0, 425, 500);
    }

    private void onModeChanged(boolean enabled) {
        this.updateTabVisibility();
        this.host.setOverlayMode(enabled);
        this.host.setOverlayVisible(enabled);
        this.pushToModel();
    }

    private void initDisplayTab() {
    	JPanel panel = new JPanel();
    	this.tabbedPane.addTab(SwingMessages.lookupOrDefault(stringTable[68]), null, panel, null);
    	panel.setLayout(new MigLayout(stringTable[26], stringTable[72], stringTable[29]));
    	panel.add(new JPanel(), stringTable[142]);

        JLabel rangeLabel;

        JPanel panel2 = new JPanel();
        panel2.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), SwingMessages.lookupOrDefault(stringTable[144]), TitledBorder.LEADING, TitledBorder.TOP, null));
        panel.add(panel2, stringTable[157]);
        panel2.setLayout(new MigLayout("", stringTable[10], 
        		stringTable[121]));
        JLabel maxLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[49]));
        maxLabel.setToolTipText(SwingMessages.lookupOrDefault(stringTable[55]));
        panel2.add(maxLabel, stringTable[59]);
        rangeLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[108]));
        rangeLabel.setToolTipText(SwingMessages.lookupOrDefault(stringTable[84]));
        rangeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        panel2.add(rangeLabel, stringTable[80]);
        this.maxMetreSlider = new JSlider(1, SettingsManager.getRangeA());
        FormPanels.installSliderUi(this.maxMetreSlider, integer -> new Quantity<>(LengthUnit.METRE, integer).format(0));
        this.maxMetreSlider.addChangeListener(new FirstSliderListener(this));
        panel2.add(this.maxMetreSlider, stringTable[115]);
        this.minMetreSlider = new JSlider(1, SettingsManager.getRangeB());
        FormPanels.installSliderUi(this.minMetreSlider, integer -> new Quantity<>(LengthUnit.METRE, integer).format(0));
        this.minMetreSlider.addChangeListener(new SecondSliderListener(this));
        panel2.add(this.minMetreSlider, stringTable[140]);
        JPanel levelPanel = new JPanel();
        panel.add(levelPanel, stringTable[131]);
        levelPanel.setLayout(new MigLayout("", stringTable[119]
                , stringTable[120]));
        PropertyMap properties = this.getSettings().getProperties();
        DetailLevel detailLevel = DetailLevel.DEFAULT;
        if(properties != null) {
            detailLevel = BaseViewPanel.parseDetailLevel(properties.getString((Object) stringTable[146], DetailLevel.DEFAULT.toString()));
        }

        boolean siteAreasEnabled = false;
        ConflictChecker checker = SessionContext.getConflictChecker();
        if(checker.getSiteLocalAreaStructure() != null) {
            siteAreasEnabled = checker.getSiteLocalAreaStructure().isAtLeastOneLocaux();
        }

        if(!siteAreasEnabled) {
            if (detailLevel == DetailLevel.DISPLAY_ATTACHED_SITE_LOCAL_AREAS || detailLevel == DetailLevel.DISPLAY_NEAREST_SITE_LOCAL_AREAS) {
                detailLevel = DetailLevel.DEFAULT;
            }
        }

        rangeLabel = new JLabel(SwingMessages.lookupOrDefault(stringTable[94]));
        levelPanel.add(rangeLabel, stringTable[137]);
        if(!siteAreasEnabled) {
            rangeLabel.setText(SwingMessages.lookupOrDefault(stringTable[17]));
        }
        
        JRadioButton firstButton = new JRadioButton(SwingMessages.lookupOrDefault(stringTable[116]));
        levelPanel.add(firstButton, stringTable[27]);
        firstButton.setEnabled(true);
        JRadioButton secondButton = new JRadioButton(SwingMessages.lookupOrDefault(stringTable[127]));
        levelPanel.add(secondButton, stringTable[95]);
        secondButton.setEnabled(true);
        JRadioButton attachedButton = new JRadioButton(SwingMessages.lookupOrDefault(stringTable[4]));
        levelPanel.add(attachedButton, stringTable[8]);
        attachedButton.setEnabled(siteAreasEnabled);
        JRadioButton nearestButton = new JRadioButton(SwingMessages.lookupOrDefault(stringTable[19]));
        levelPanel.add(nearestButton, stringTable[109]);
        nearestButton.setEnabled(siteAreasEnabled);
        JRadioButton[] levelButtons = {firstButton, secondButton, attachedButton, nearestButton};
        ButtonGroup levelGroup = new ButtonGroup();
        levelGroup.add(levelButtons[0]);
        levelGroup.add(levelButtons[1]);
        levelGroup.add(levelButtons[2]);
        levelGroup.add(levelButtons[3]);
        if(detailLevel.getIndex() > 0) {
            levelButtons[detailLevel.getIndex() - 1].setSelected(true);
        }
        JPanel panel3 = new JPanel();
        panel3.setLayout(null);
        panel3.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), 
        		SwingMessages.lookupOrDefault(stringTable[158]), TitledBorder.LEADING, TitledBorder.TOP, null));
        panel.add(panel3, stringTable[147]);
        panel3.setVisible(false);

        JLabel label = new JLabel(SwingMessages.lookupOrDefault(stringTable[24]));
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[112]));
        label.setBounds(10, 77, 64, 14);
        panel3.add(label);
        FontComboBox fontCombo = new FontComboBox();
        fontCombo.setSelectedIndex(0);
        fontCombo.setFontName(stringTable[0]);
        fontCombo.setFont(new Font(stringTable[101], Font.BOLD, 12));
        fontCombo.setEditable(false);
        fontCombo.setBounds(10, 20, 218, 20);
        panel3.add(fontCombo);
        JCheckBox firstCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[154]));
        firstCheckBox.setBounds(253, 20, 58, 23);
        panel3.add(firstCheckBox);
        JCheckBox secondCheckBox = new JCheckBox(SwingMessages.lookupOrDefault(stringTable[77]));
        secondCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        secondCheckBox.setBounds(313, 20, 70, 23);
        panel3.add(secondCheckBox);
        label = new JLabel(SwingMessages.lookupOrDefault(stringTable[64]));
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[1]));
        label.setBounds(10, 54, 55, 14);
        panel3.add(label);
        this.marginSlider = new JSlider(1, 100);
        this.marginSlider.setBounds(70, 51, 330, 20);
        FormPanels.installSlider(this.marginSlider);
        panel3.add(this.marginSlider);
        this.gapSlider = new JSlider(1, 30);
        this.gapSlider.setBounds(70, 74, 330, 20);
        FormPanels.installSlider(this.gapSlider);
        panel3.add(this.gapSlider);
        this.thicknessSlider = new JSlider(1, 10);
        this.thicknessSlider.setBounds(70, 97, 330, 20);
        FormPanels.installSlider(this.thicknessSlider);
        panel3.add(this.thicknessSlider);
        label = new JLabel(SwingMessages.lookupOrDefault(stringTable[134]));
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[89]));
        label.setBounds(10, 100, 64, 14);
        panel3.add(label);
        JSlider extraSlider = new JSlider(1, 100);
        extraSlider.setBounds(70, 120, 330, 20);
        panel3.add(extraSlider);
        FormPanels.installSlider(extraSlider);
        label = new JLabel(SwingMessages.lookupOrDefault(stringTable[34]));
        label.setBounds(10, 123, 64, 14);
        panel3.add(label);
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[82]));
        JPanel edgePanel = new JPanel();
        edgePanel.setLayout(null);
        edgePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), SwingMessages.lookupOrDefault(stringTable[91]), TitledBorder.LEADING, TitledBorder.TOP, null));
        panel.add(edgePanel, stringTable[104]);
        label = new JLabel(SwingMessages.lookupOrDefault(stringTable[102]));
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[160]));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setBounds(10, 53, 58, 14);
        edgePanel.add(label);
        this.edgeSlider = new JSlider(1, 100);
        this.edgeSlider.setBounds(70, 50, 330, 20);
        FormPanels.installSlider(this.edgeSlider);
        edgePanel.add(this.edgeSlider);
        this.edgeSlider.addChangeListener(new StateChangeListenerA(this));
        this.edgeDepthSlider = new JSlider(1, 10);
        this.edgeDepthSlider.setEnabled(false);
        this.edgeDepthSlider.setVisible(true);
        this.edgeDepthSlider.setBounds(70, 73, 330, 20);
        FormPanels.installSlider(this.edgeDepthSlider);
        edgePanel.add(this.edgeDepthSlider);
        this.edgeDepthSlider.setVisible(false);
        this.edgeHeightSlider = new JSlider(1, 10);
        this.edgeHeightSlider.setEnabled(false);
        this.edgeHeightSlider.setVisible(true);
        this.edgeHeightSlider.setBounds(70, 96, 330, 20);
        FormPanels.installSlider(this.edgeHeightSlider);
        edgePanel.add(this.edgeHeightSlider);
        this.edgeHeightSlider.setVisible(false);
        label = new JLabel(SwingMessages.lookupOrDefault(stringTable[14]));
        label.setToolTipText(SwingMessages.lookupOrDefault(stringTable[129]));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setBounds(10, 30, 58, 14);
        edgePanel.add(label);
        this.opacitySlider = new JSlider(1, 100);
        this.opacitySlider.setVisible(true);
        FormPanels.installSlider(this.opacitySlider);
        this.opacitySlider.setBounds(70, 27, 330, 20);
        edgePanel.add(this.opacitySlider);
        this.opacitySlider.addChangeListener(new OpacitySliderListener(this));
    }

    private void initView3DTab() {
    	MySurvey_Core core = MySurveyAppState.maybeCurrentMS().map(MySurveyAppState::getCore).orElse(null);
    	if(core != null && Feature2.view3D.isAvailable() && !QualityLevel.VERY_LOW.matches(this.getSettings().getQualityLevel())) {
    		DisplayParam3DPanel view3DPanel = new DisplayParam3DPanel(core);
    		this.tabbedPane.addTab(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[32]), null, view3DPanel, null);
    	}
    }

    private void initExtraTab() {
        this.mapPanel = this.createMapPanel();
        this.tabbedPane.addTab(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[152]), null
                , this.mapPanel, null);
    }

    private void initOptionsTab() {
        this.infoPanel = this.createInfoPanel();
        
        this.tabbedPane.addTab(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[15]), null
                , this.infoPanel, null);
    }
        
    private void initSegmentationTab() {
        if(!Feature2.DEMOL_VIEW.isEnabled() && !Feature2.CloudSegmentation.isEnabled()) {
            return;
        }

        try {
            DeviceSelectionPanel devicePanel = new DeviceSelectionPanel();
            this.tabbedPane.addTab(SettingsDialog3.stringTable[90], null
                    , wrapScrollPane(devicePanel), null);
        }
        catch(Exception e) {
            Log.logger.error(Log.format(e));
        }
    }

    private void initItemPanelTab() {
        if(!Feature2.anyEnabled(Feature2.ObjectConstruction, Feature2.DebugMode, Feature2.AutoDetection)) {
            return;
        }

        try {
            JComponent component = ItemPanelFactory.createPanel(FeatureFlags.getInstance());
            JPanel panel = new JPanel();
            panel.setLayout(new MigLayout(SettingsDialog3.stringTable[42], SettingsDialog3.stringTable[40]
                    , SettingsDialog3.stringTable[96]));
            if(component != null) {
                panel.add(component);
            }

            this.tabbedPane.addTab(SettingsDialog3.stringTable[5], null, panel, null);
        }
        catch(Exception e) {
            Log.logger.error(Log.format(e));
        }
    }

    private void initPocTab() {
        if(!Feature2.POCFeatures.isEnabled()) {
            if(!Feature2.DebugMode.isEnabled()) {
                return;
            }
        }

        this.previewWindow = this.createSettingsWindow();
        this.tabbedPane.addTab(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[122]), null
                , this.previewWindow, null);
    }

    private void initSettingsPanelTab() {
        SettingsPanel2 panel = new SettingsPanel2();
        this.tabbedPane.addTab(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[2])
                , null, wrapScrollPane(panel), null);
    }

    private void onTabChanged(ChangeEvent event) {
        Component component = this.tabbedPane.getSelectedComponent();
        SettingsDialog3.selectedTab = this.tabbedPane.getSelectedIndex();
        if(component != null) {
            component.validate();
        }
    }

    private JScrollPane wrapScrollPane(Component component) {
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }

    private AdjustmentPanel createSettingsWindow() {
        StateHolder visibilityListener = new StateHolder();

        RvSingleSliderPanel firstField = new RvSingleSliderPanel(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[159]), 0, 255, SettingsManager.lowerBoundA);
        RvSingleSliderPanel secondField = new RvSingleSliderPanel(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[163]), 0, 255, SettingsManager.upperBoundA);
        Runnable valueEnabledRunner = () -> {
        	int currentMode = SettingsDialog3.getMode();
        	Iterator iterator = SettingsDialog3.this.getSettings().getViewPanels().iterator();
        	boolean checkNext = currentMode == 0;

        	while(true) {
        		if(checkNext) {
        			if(!iterator.hasNext()) {
        				return;
        			}

        			checkNext = false;
        			continue;
        		}

        		((BaseViewPanel) iterator.next()).acknowledgeSettingsChange(false);
        		checkNext = true;
        	}
        };

        JRadioButtonMenuItem colorItem = new JRadioButtonMenuItem(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[117]));
        JRadioButtonMenuItem grayItem = new JRadioButtonMenuItem(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[111]));
        ButtonGroup itemGroup = new ButtonGroup();
        itemGroup.add(colorItem);
        itemGroup.add(grayItem);
        ActionListener spinListener = event -> {
        	int flag = SettingsDialog3.getSystemFlag();
        	if(colorItem.isSelected()) {
        		SettingsManager.lowerBoundB = firstField.getValue();
        		SettingsManager.upperBoundB = secondField.getValue();
        		if(flag == 0) {
        			SettingsManager.lowerBoundA = firstField.getValue();
        			SettingsManager.upperBoundA = secondField.getValue();
        		}
        	}
        	else {
        		SettingsManager.lowerBoundA = firstField.getValue();
        		SettingsManager.upperBoundA = secondField.getValue();
        	}

        	RvPanelActionHelper.throttleCall(valueEnabledRunner, 500000000L, 50L);
        };

        firstField.setEnabled(true);
        secondField.setEnabled(true);
        firstField.addActionListener(spinListener);
        secondField.addActionListener(spinListener);
        int aimPercent = SettingsManager.scaleTo(SettingsManager.aPa);
        RvSingleSliderPanel aimField = new RvSingleSliderPanel(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[37]), -100, 100, aimPercent);
        int fovPercent = SettingsManager.powerTo(SettingsManager.fPa);
        RvSingleSliderPanel fovField = new RvSingleSliderPanel(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[105]), -100, 100, fovPercent);

        int renderPercent = SettingsManager.boostTo(SettingsManager.renderScale);
        RvSingleSliderPanel renderField = new RvSingleSliderPanel(SwingMessages.lookupOrDefault(SettingsDialog3.stringTable[113]), -100, 100, renderPercent);
        ChangeListener modeListener = event -> {
        	int flag = SettingsDialog3.getSystemFlag();
            if(colorItem.isSelected()) {
            	aimField.setValue(SettingsManager.scaleTo(SettingsManager.aPa));
            	fovField.setValue(SettingsManager.powerTo(SettingsManager.fPa));
                renderField.setValue(SettingsManager.boostTo(SettingsManager.renderScale));
                firstField.setValue(SettingsManager.lowerBoundB);
                secondField.setValue(SettingsManager.upperBoundB);
                firstField.setEnabled(false);
                secondField.setEnabled(false);
                renderField.setEnabled(true);

                if(flag != 0) {
                    return;
                }
            }

            aimField.setValue(SettingsManager.scaleTo(SettingsManager.aPb));
            fovField.setValue(SettingsManager.powerTo(SettingsManager.fPb));
            renderField.setValue(SettingsManager.boostTo(SettingsManager.renderScale));
            firstField.setValue(SettingsManager.lowerBoundA);
            secondField.setValue(SettingsManager.upperBoundA);
            firstField.setEnabled(true);
            secondField.setEnabled(true);
            renderField.setEnabled(false);
        };
    
        Runnable syncRunner = () -> {
        	int currentMode = SettingsDialog3.getMode();
        	boolean color = false;
            resolve: {
                if(visibilityListener.selection != null) {
                    color = (Boolean) visibilityListener.selection;
                    if(currentMode == 0) {
                        break resolve;
                    }
                }

                PovPanel document = PovPanel.findActive();
                if(document != null) {
                    color = document.imageType().getMode() != pov.RvLocator.ImageMode.GRAY;
                }
            }

            if(colorItem.isSelected() != color) {
                colorItem.setSelected(color);
                grayItem.setSelected(!color);
                if(currentMode == 0) {
                    return;
                }
            }

            modeListener.stateChanged(null);
        };

        AdjustmentPanel panel = new AdjustmentPanel(this, 1, syncRunner);
        panel.addFocusListener(new AdjustmentFocusListener(this, valueEnabledRunner, syncRunner));
        panel.addComponentListener(new VisibilityListener(this, valueEnabledRunner
                , syncRunner, colorItem, grayItem, visibilityListener));
        ActionListener scaleListener = event -> {
        	float aim = SettingsManager.scaleFrom(aimField.getValue());
        	int flag = SettingsDialog3.getSystemFlag();
        	float fov = SettingsManager.powerFrom(fovField.getValue());
        	float render = SettingsManager.boostFrom(renderField.getValue());

            if(colorItem.isSelected()) {
            	SettingsManager.aPa = aim;
                SettingsManager.fPa = fov;
                SettingsManager.renderScale = render;
                if(flag == 0) {
                    SettingsManager.aPb = aim;
                    SettingsManager.fPb = fov;
                }
            }
            else {
            	SettingsManager.aPb = aim;
                SettingsManager.fPb = fov;
            }
            
            valueEnabledRunner.run();
        };
    
        colorItem.addChangeListener(modeListener);
        aimField.addActionListener(scaleListener);
        fovField.addActionListener(scaleListener);
        renderField.addActionListener(scaleListener);
        Box itemBox = Box.createHorizontalBox();
        itemBox.add(colorItem);
        itemBox.add(grayItem);
        panel.add(itemBox);
        Box boundsBox = Box.createHorizontalBox();
        boundsBox.add(firstField);
        boundsBox.add(secondField);
        panel.add(boundsBox);
        panel.add(new JSeparator(SwingConstants.HORIZONTAL));
        Box scaleBox = Box.createHorizontalBox();
        scaleBox.add(aimField);
        scaleBox.add(fovField);
        panel.add(scaleBox);
        panel.add(renderField);
        renderField.setMaximumSize(new Dimension(this.getMaximumSize().width, renderField.getMaximumSize().height));
        panel.add(new JSeparator(SwingConstants.HORIZONTAL));
        JButton resetButton = new JButton(SettingsDialog3.stringTable[45]);
        resetButton.addActionListener(e -> {
        	SettingsManager.restoreValues();
            valueEnabledRunner.run();
            syncRunner.run();
        });

        panel.add(resetButton);
        return panel;
    }

    public void refreshPreview() {
        if(this.previewWindow != null && this.previewWindow.isVisible()) {
            this.previewWindow.refresh();
        }
    }
    
    private JPanel createMapPanel() {
        return new RenderSettingsPanel(this.host);
    }

    private ExportPanel createInfoPanel() {
    	return new ExportPanel(FileParams.getInstance());
    }
    
    public void selectTab(int tabIndex) {
    	if(tabIndex < this.tabbedPane.getTabCount()) {
            this.tabbedPane.setSelectedIndex(tabIndex);
            this.tabbedPane.getSelectedComponent().invalidate();
    	}
    }
    
    private void updateTabVisibility() {
        boolean primarySelected = this.radioOne.isSelected();
        boolean secondarySelected = this.radioTwo.isSelected();
        
        this.primaryPanel.setVisible(primarySelected);
        this.optionsPanel.setVisible(secondarySelected);

        this.primaryPanel.revalidate();
        this.optionsPanel.revalidate();
        
        this.groupPanel.revalidate();
    	this.tabbedPane.setSelectedIndex(SettingsDialog3.selectedTab);
        this.revalidate();
    }

    public static boolean checkFlags(String[] args) {
        return false;
    }

    private void syncScale(double val, boolean fromUI) {
        if(!this.updating) {
            this.updating = true;
            this.getSettings().setScale(val, fromUI);
            this.updating = false;
        }
    }
    
    final void applyOffset(double val, boolean fromUI) {
        if(!this.updating) {
        	this.updating = true;
        	this.getSettings().setOffset(val, fromUI);
        	this.updating = false;
        }
    }
    
    final void applyMargin(double val, boolean fromUI) {
        if(!this.updating) {
        	this.updating = true;
            this.getSettings().setMargin(val, fromUI);
            this.updating = false;
        }
    }
    
    final void applyGap(double val, boolean fromUI) {
        if(!this.updating) {
        	this.getSettings().setGap(val, fromUI);
        }
    }

    final void pushToModel() {
	    if(this.updating) {
            return;
        }

        if(this.host == null) {
            return;
        }

        Workspace workspace = this.host.getWorkspace();
        HtmlDocumentPanel documentPanel = workspace != null ? workspace.getDocumentPanel() : null;
        if(documentPanel == null) {
            return;
        }

        DocumentView view = documentPanel.getActiveView();
        if(view == null) {
        	return;
        }

        DataSet dataSet = view.getDataSet();
        if(dataSet == null) {
            return;
        }

        DisplaySettings settings = dataSet.getDisplaySettings();
        if(settings == null) {
        	return;
        }

        this.applyToModel(dataSet, settings);
    }
    
    private void applyToModel(DataSet dataSet, DisplaySettings settings) {
        if(this.updating) {
            return;
        }

        try {
            if(settings != null) {
                boolean primarySelected = this.radioOne.isSelected();
                boolean secondarySelected = this.radioTwo.isSelected();

                settings.setPrimaryMode(primarySelected);
                settings.setSecondaryMode(secondarySelected);
                settings.setTertiaryMode(false);

                settings.setTypeIndex(this.typeCombo.getSelectedIndex());
                
                float length = this.lengthSlider.getValue();
                settings.setLength(new Quantity(LengthUnit.CENTIMETER, length).to(LengthUnit.METRE).floatValue());

                float width = this.widthSlider.getValue();
                settings.setWidth(new Quantity(LengthUnit.DECIMETER, width).to(LengthUnit.METRE).floatValue());

                float offset = this.offsetSlider.getValue();
                settings.setOffset(new Quantity(LengthUnit.METRE, offset).floatValue());

                float height = this.heightSlider.getValue() * 10;
                settings.setHeight(new Quantity(LengthUnit.CENTIMETER, height).to(LengthUnit.METRE).floatValue());

                float depth = this.depthSlider.getValue();
                settings.setRatio(1.0f);
                settings.setDepth(new Quantity(LengthUnit.CENTIMETER, depth).to(LengthUnit.METRE).floatValue());

                float spacing = this.spacingSlider.getValue();
                settings.setSpacing(new Quantity(LengthUnit.CENTIMETER, spacing).to(LengthUnit.METRE).floatValue());

                float scale = this.scaleSlider.getValue() * 200;
                settings.setScale(new Quantity(LengthUnit.CENTIMETER, scale).to(LengthUnit.METRE).floatValue());
                settings.setFontName(this.pathCombo.getSelectedFontName());

                int styleFlags = 0;

                try {
                	if(this.toggleCheckBox.isSelected()) {
                		++styleFlags;
                    }
                }
                catch(Exception e) {
                	throw SettingsDialog3.wrapException(e);
                }

                try {
                	if(this.flagCheckBox.isSelected()) {
                		styleFlags += 2;
                    }
                }
                catch(Exception e) {
		           	throw SettingsDialog3.wrapException(e);
                }

                settings.setStyleFlags(styleFlags);
                this.refreshSelection();
            }
        }
        catch(Exception e) {
            Log.logger.debug(Log.format(e));
        }
    }

    private void refreshSelection() {
        int flag = SettingsDialog3.getSystemFlag();

        if(this.host == null) {
            return;
        }

        Workspace workspace = this.host.getWorkspace();
        HtmlDocumentPanel documentPanel = workspace != null ? workspace.getDocumentPanel() : null;
        if(documentPanel == null) {
            return;
        }

        DocumentView view = documentPanel.getActiveView();
        DataSet dataSet = view.getDataSet();
        if(dataSet == null) {
            return;
        }

        if(view == documentPanel.getMainView()) {
            view.refresh();
            Iterator iterator = this.getSettings().getViewPanels().iterator();
            boolean checkNext = flag != 0;
            while(true) {
                if(checkNext) {
                    if(!iterator.hasNext()) {
                        return;
                    }
                    checkNext = false;
                } else {
                    MapZoomPanel zoomPanel = ((BaseViewPanel) iterator.next()).getZoomPanel();
                    if(zoomPanel != null) {
                        DocumentView otherView = zoomPanel.getMapView();
                        if(otherView.getDataSet() == dataSet) {
                            otherView.refresh();
                        }
                    }
                    checkNext = true;
                }
            }
        }
    }

    public int computeTileSize(DataSet dataSet) {
        float size;
    	int currentMode = SettingsDialog3.getMode();

    	if(dataSet.hasImage()) {
            if(dataSet.getImageInfo() != null) {
                String fileName = dataSet.getImageInfo().getFileName();
                Dimension dimension = ImageBytesReader.readSize(dataSet.getDirectory().resolve(fileName).toFile());
                if(dimension.height > dimension.width) {
                    size = dimension.height;
                    if(currentMode != 0) {
                        size = dimension.width;
                    }
                }
                else {
                    size = dimension.width;
                }
            }
            else {
                size = 1000f;
            }
        }
        else {
            size = 1000f;
        }

        int tiles = (int) (size / 70f);
        if(tiles > 100) {
            tiles = 100;
        }

        return tiles;
    }

    public int adjustValue(String key, int value) {
        int currentMode = SettingsDialog3.getMode();

        int half = value / 2;
        // Outside the normal mode every key keeps its value
        switch(key.hashCode()) {
            case -844695162: {
                if(key.equals(stringTable[162]) && currentMode == 0) {
                    return value;
                }
                break;
            }
            case 70682265: {
                if(key.equals(stringTable[98]) && currentMode == 0) {
                    return half;
                }
                break;
            }
            case 240797179: {
                if(key.equals(stringTable[20]) && currentMode == 0) {
                    return value * 3;
                }
                break;
            }
            case 983090333: {
                if(key.equals(stringTable[87]) && currentMode == 0) {
                    return half;
                }
                break;
            }
            case 1535055818: {
                if(key.equals(stringTable[38]) && currentMode == 0) {
                    return half;
                }
                break;
            }
            case 1553671612: {
                if(key.equals(stringTable[83]) && currentMode == 0) {
                    return half;
                }
                break;
            }
            case 1764510356: {
                if(key.equals(stringTable[81]) && currentMode == 0) {
                    return half;
                }
                break;
            }
            case 2076649480: {
                if(key.equals(stringTable[118]) && currentMode == 0) {
                    return value;
                }
                break;
            }
            default:
                break;
        }

        return value;
    }

    public void loadValues() {
        try {
            this.updating = true;
            PropertyMap properties = this.getSettings().getProperties();
            double baseScale = (Double) properties.get(SettingsDialog3.stringTable[124]);
            this.getSettings().setBaseScale(baseScale, false);
            double edge = (Double) this.getSettings().getProperties().get(SettingsDialog3.stringTable[130]) * 100.0;
            this.edgeSlider.setValue((int) edge);
            double opacity = (Double) this.getSettings().getProperties().get(SettingsDialog3.stringTable[35]) * 100.0;
            this.opacitySlider.setValue((int) opacity);
            double minRange = Math.min(((Double) this.getSettings().getProperties().get(SettingsDialog3.stringTable[6])).doubleValue(), SettingsManager.getRangeB());
            this.minMetreSlider.setValue((int) minRange);
            double maxRange = Math.min(((Double) this.getSettings().getProperties().get(SettingsDialog3.stringTable[151])).doubleValue()
            			, SettingsManager.getRangeA());
            this.maxMetreSlider.setValue((int) maxRange);
        }
        catch(Exception e) {
            Log.logger.debug(Log.format(e));
        }
        finally {
        	this.updating = false;
        }

        this.syncSliders();
    }

	@Override
	public void dispose() {
		this.getSettings().removeKeyHandler(this);
		super.dispose();
	}

	@Override
    public void setVisible(boolean visible) {
		int flag = SettingsDialog3.getSystemFlag();
        if (visible) {
            this.loadValues();
            this.getSettings().addKeyHandler(this);
            if(flag == 0) {
                this.getSettings().removeKeyHandler(this);
            }
        } else {
            this.getSettings().removeKeyHandler(this);
        }
        super.setVisible(visible);
    }

    private void syncSliders() {
        if(this.updating) {
            return;
        }

        this.updating = true;
        try {
            int typeIndex = 0;
        	HtmlDocumentPanel htmlDoc = this.getSettings().getActiveDocumentPanel();
            if(htmlDoc != null && htmlDoc.getActiveView().getDisplayOptions() != null) {
                typeIndex = htmlDoc.getActiveView().getDisplayOptions().getTypeIndex();
            }

            this.typeCombo.setSelectedIndex(typeIndex);

            float length = DisplaySettings.getInstance().getLength();
            length = new Quantity(LengthUnit.METRE, length).to(LengthUnit.CENTIMETER).floatValue();
            this.lengthSlider.setValue(Math.round(length));

            float width = DisplaySettings.getInstance().getWidth();
            width = new Quantity(LengthUnit.METRE, width).to(LengthUnit.DECIMETER).floatValue();
            this.widthSlider.setValue(Math.round(width));

            float offset = DisplaySettings.getInstance().getOffset();
            offset = new Quantity(LengthUnit.METRE, offset).floatValue();
            this.offsetSlider.setValue(Math.round(offset));
            
            float depth = DisplaySettings.getInstance().getDepth();
            depth = new Quantity(LengthUnit.METRE, depth).to(LengthUnit.CENTIMETER).floatValue();
            this.depthSlider.setValue(Math.round(depth));

            float scale = DisplaySettings.getInstance().getScale();
            scale = new Quantity(LengthUnit.METRE, scale).to(LengthUnit.CENTIMETER).floatValue();
            this.scaleSlider.setValue(Math.round(scale) / 200);

            float height = DisplaySettings.getInstance().getHeight();
            height = new Quantity(LengthUnit.METRE, height).to(LengthUnit.CENTIMETER).floatValue();
            this.heightSlider.setValue(Math.round(height) / 10);

            this.findSettings().ifPresent(settings -> {
            	int flag = SettingsDialog3.getSystemFlag();
            	boolean primary = settings.isPrimaryMode();
            	boolean secondary = settings.isSecondaryMode();

            	if(primary) {
            		this.radioOne.setSelected(true);
            		if(flag != 0) {
            			return;
            		}
            	}

            	if(secondary) {
            		this.radioTwo.setSelected(true);
            		if(flag != 0) {
            			return;
            		}
            	}

            	this.radioThree.setSelected(true);
            });
        }
        finally {
            this.updating = false;
        }
    }

    private Optional<DisplaySettings> findSettings() {
        return Optional.ofNullable(this.host.getWorkspace()).map(Workspace::getDocumentPanel)
                .map(HtmlDocumentPanel::getActiveView).map(DocumentView::getDataSet).map(DataSet::getDisplaySettings);
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        return this.isActive();
    }

    public static void setMode(int value) {
        SettingsDialog3.mode = value;
    }

    public static int getMode() {
        return SettingsDialog3.mode;
    }

    public static int getSystemFlag() {
    	if(SettingsDialog3.getMode() == 0) {
    		return 108;
    	}
    	return 0;
    }

	private static Exception wrapException(Exception exception) {
		return exception;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
