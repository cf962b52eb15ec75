package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Logger;

public class PathSelectorPanel extends JPanel {
	private static final String PANEL_COLUMN_CONSTRAINTS;
	private static final String PANEL_LAYOUT_CONSTRAINTS;
	public static final int DELAY_MILLIS = 2000;
	private boolean advancedVisible = false;
	private Component geom = null;
	private JPanel annotations;
	private boolean initialized = false;
	private boolean net = false;
	private File	CLContext2	= null;
	private File	CLKernel2	= null;
	private JRadioButton	applicationButton;
	private JRadioButton	projectButton;
	JRadioButton	customButton;
 	private JTextField	pathField;
	private JButton	browseButton;
	private final ButtonGroup	modeGroup	= new ButtonGroup();
	private Path	TextureCache	= FileUtil.DEFAULT_PATH;
	private String resolvedPath;
	private JPanel pathPanel;
	private JLabel	statusLabel;
	private boolean	checkExists;
	private boolean	matchResult;
	private static String	okIcon;
	private static String	warningIcon;
	private static String	errorIcon;
	private boolean	usingRelative;
	private String	relativePrefix	= "";
	public TitledBorder titledBorder;
	private String	title				= "";
	private String	tooltip				= "";
	private static String	sharedValue;
	private String	lastCustomText		= "";
	private JLabel	infoLabel;
	private String	applicationPath;
	private String	projectPath			= "";
	private boolean			relativeMode		= false;
	private JLabel	modeLabel;
	private JPanel CLBuffer2;
	private JPanel contentPanel;
	private static final long serialVersionUID = 1L;
	private static final String[] STRINGS;

	static {
		// Decodes the packed string table
		String[] decoded = new String[41];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '@';
		setSharedValue(null);
		int offset = -1;
		decode:
		while (true) {
			int key = 14;
			String chunk = packed.substring(++offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 4;
							break;
						case 1:
							mask = 94;
							break;
						case 2:
							mask = 6;
							break;
						case 3:
							mask = 100;
							break;
						case 4:
							mask = 43;
							break;
						case 5:
							mask = 9;
							break;
						default:
							mask = 3;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				String value = new String(chars).intern();
				decoded[count++] = value;
				if (pass == 0) {
					if ((offset += chunkLength) < packedLength) {
						chunkLength = packed.charAt(offset);
					} else {
						break decode;
					}
				} else {
					if ((offset += chunkLength) < packedLength) {
						chunkLength = packed.charAt(offset);
						continue decode;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0002';
					offset = -1;
				}
				key = 26;
				chunk = packed.substring(++offset, offset + chunkLength);
				pass = 0;
			}
		}
		STRINGS = decoded;
		PANEL_COLUMN_CONSTRAINTS = STRINGS[40];
		PANEL_LAYOUT_CONSTRAINTS = STRINGS[23];
		okIcon = STRINGS[20];
		warningIcon = STRINGS[33];
		errorIcon = STRINGS[31];
	}

	public boolean exists() {
		if (!CollectionUtil.isPresent(getTexturePath())) {
			return false;
		}
		return Files.exists(getTexturePath());
	}

	public boolean isEmptyDirectory() {
		Path pPath = getTexturePath();
		if (CollectionUtil.isPresent(pPath)) {
			File file = pPath.toFile();
			return file.isDirectory() && file.list().length == 0;
		}
		return false;
	}

	public boolean isUsingRelative() {
		return usingRelative;
	}

	public void setRelativeMode(boolean value) {
		relativeMode = value;
	}

	public void setBaseFiles(String CLContext, Path CLKernel) {
		if (CLContext != null) {
            CLContext2 = new File(CLContext);
        }
		if (CLKernel != null) {
            CLKernel2 = CLKernel.toFile();
        }
	}

	public Path getTexturePath() {
		return TextureCache;
	}

	@Deprecated
	public void setPathText(String value) {
		TextureCache = Paths.get(value);
		pathField.setText(value);
		String oldSharedValue = getSharedValue();
		refreshPath();
		if (Logger2.getCurrent() == null) {
            setSharedValue("");
        }
	}

	public void setPath(@NotNull Path path) {
		TextureCache = path;
		pathField.setText(TextureCache.toString());
		refreshPath();
	}


	public PathMode getMode() {
		if (pathField.getText().equals(applicationPath)) {
            return PathMode.APPLICATION;
        } else if (pathField.getText().equals(projectPath)) {
            return PathMode.PROJECT;
        } else {
            return PathMode.CUSTOM;
        }
	}

	private Path readPathField() {
		return Paths.get(pathField.getText());
	}

	public void setMode(PathMode value) {
		String oldSharedValue = getSharedValue();
		if (value.equals(PathMode.APPLICATION)) {
			applicationButton.setSelected(true);
			if (oldSharedValue == null) {
                return;
            }
		}
		if (value.equals(PathMode.PROJECT)) {
			projectButton.setSelected(true);
			if (oldSharedValue == null) {
                return;
            }
		}
		if (value.equals(PathMode.CUSTOM)) {
            customButton.setSelected(true);
        }
	}

	public void addDataListener(DataHolderListener l) {
		listenerList.add(DataHolderListener.class, l);
	}
	public void removeDataListener(DataHolderListener l) {
		listenerList.remove(DataHolderListener.class, l);
	}
	public void addPathMapper(PathMapper m) {
		listenerList.add(PathMapper.class, m);
	}
	public void removePathMapper(PathMapper m) {
		listenerList.remove(PathMapper.class, m);
	}

	public DataHolderListener[] getDataListeners() {
		return listenerList.getListeners(DataHolderListener.class);
	}

	public void setStatus(boolean flag, String message, String header ) {
		EventQueue.invokeLater(() -> {
            try {
                String pName;
                if (flag) {
                    pName = okIcon;
                } else {
                    pName = errorIcon;
                }
                statusLabel.setIcon(new ImageIcon(ResourceLoader.toUrl(pName)));
                statusLabel.setToolTipText(header);
                TitledBorder border = (TitledBorder) annotations.getBorder();
                if (border != null) {
                    Color color;
                    if (flag) {
                        color = Color.GREEN.darker();
                    } else {
                        color = Color.RED;
                    }
                    border.setTitle(message);
                    border.setTitleColor(color);
                }
                annotations.validate();
                annotations.updateUI();
            } catch (Exception e) {
                Log.LOGGER.error(e);
            }
        });
	}


	private void onPathChanged(ChangeEvent event) {
		Path basePath = usingRelative ? TextureCache : readPathField();
		Path mappedPath = mapPath(basePath);
		if (!mappedPath.equals(basePath)) {
			setPath(mappedPath);
		}
	}

	public PathSelectorPanel(Component parent, String CLContext, String CLKernel, String title, String relativePrefix, String headerToolTip, boolean advanced, boolean checkExists, boolean match) {
		try {
			annotations = new JPanel();
			if (CLContext != null) {
                CLContext2 = new File(CLContext);
            }
			if (CLKernel != null) {
                CLKernel2 = new File(CLKernel);
            }
			this.geom = parent;
			this.relativePrefix = relativePrefix;
			this.title = title;
			this.tooltip = headerToolTip;
			this.checkExists = checkExists;
			this.matchResult = match;
			setLayout(new MigLayout(STRINGS[5], STRINGS[30], STRINGS[10]));
			setPreferredSize(new Dimension(425, 58));
			if (!this.title.equals("")) {
				titledBorder = new TitledBorder(null, this.title, TitledBorder.LEADING, TitledBorder.TOP, null, null);
				annotations.setBorder(titledBorder);
			}
			annotations.setLayout(new MigLayout(STRINGS[23], STRINGS[40], STRINGS[39]));
			add(annotations, STRINGS[36]);
			contentPanel = new JPanel();
			annotations.add(contentPanel, STRINGS[22]);
			contentPanel.setLayout(new MigLayout(STRINGS[23], STRINGS[40], STRINGS[7]));


			CLBuffer2 = new JPanel();
			CLBuffer2.setBorder(null);
			contentPanel.add(CLBuffer2, STRINGS[26]);
			CLBuffer2.setLayout(new MigLayout(STRINGS[23], STRINGS[0], STRINGS[39]));

			infoLabel = new JLabel("");
			CLBuffer2.add(infoLabel, STRINGS[18]);

			customButton = new JRadioButton(Messages.translate(STRINGS[4]));
			customButton.setSelected(true);
			modeGroup.add(customButton);
			customButton.addActionListener(actionEvent -> {
                if (!lastCustomText.equals("")) {
                    pathField.setText(lastCustomText);
                }
                refreshPath();
            });
			customButton.setEnabled(false);

			applicationButton = new JRadioButton(Messages.translate(STRINGS[15]));
			modeGroup.add(applicationButton);
			applicationButton.addActionListener(actionEvent -> refreshPath());
			applicationButton.setVisible(advanced);

			projectButton = new JRadioButton(Messages.translate(STRINGS[38]));
			projectButton.setSelected(true);
			modeGroup.add(projectButton);
			projectButton.addActionListener(actionEvent -> refreshPath());

			CLBuffer2.add(projectButton, STRINGS[14]);
			CLBuffer2.add(applicationButton, STRINGS[19]);
			customButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			CLBuffer2.add(customButton, STRINGS[32]);

			modeLabel = new JLabel(Messages.translate(STRINGS[6]));
			CLBuffer2.add(modeLabel, STRINGS[24]);

			CLBuffer2.setVisible(advancedVisible);

			pathPanel = new JPanel();
			contentPanel.add(pathPanel, STRINGS[13]);
			pathPanel.setLayout(new MigLayout(STRINGS[23], STRINGS[29], STRINGS[39]));

			statusLabel = new JLabel(STRINGS[8]);
			pathPanel.add(statusLabel, STRINGS[37]);

			pathField = new JTextField();
			pathPanel.add(pathField, STRINGS[17]);
			pathField.setColumns(10);

			SwingStyles.listenTextChanges(pathField, (ChangeEvent evt) -> {
                onPathChanged(evt);
            });
			pathField.addKeyListener(new PathKeyListener(this));
			pathField.setToolTipText(tooltip);
			pathField.setFont( new Font(STRINGS[21], Font.PLAIN, 11));
			pathField.setColumns(10);

			browseButton = new JButton();
			browseButton.setIcon(IconLoader.load(STRINGS[28], STRINGS[9], 24));
			browseButton.setMaximumSize(new Dimension(30, 30));
			browseButton.setFocusPainted(false);
			pathPanel.add(browseButton, STRINGS[2]);
			browseButton.addActionListener(actionEvent -> {
                File selectedFile = new File(pathField.getText());
                FileChooser imageLocationChooser = new FileChooser();
                imageLocationChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                imageLocationChooser.setCurrentDirectory(selectedFile.getAbsoluteFile());
                imageLocationChooser.setSelectedFile(selectedFile.getAbsoluteFile());
                imageLocationChooser.setDialogTitle(Messages.translate(STRINGS[3]));
                imageLocationChooser.setApproveButtonText(Messages.translate(STRINGS[1]));
                int chooserStatus = Integer.MIN_VALUE;
                chooserStatus = imageLocationChooser.showOpenDialog(parent);
                if (parent != null) {
                    parent.requestFocus();
                }
                switch (chooserStatus) {
                    case JFileChooser.APPROVE_OPTION:
                        if (imageLocationChooser.getSelectedFile() != null) {
                            File newPathFile;
                            if (imageLocationChooser.getSelectedFile().exists()) {
                                newPathFile = imageLocationChooser.getSelectedFile();
                            } else {
                                newPathFile = new File(imageLocationChooser.getSelectedFile().getParent());
                            }
                            pathField.setText(newPathFile.getAbsolutePath());
                            lastCustomText = pathField.getText();
                        }
                    break;
                    case JFileChooser.CANCEL_OPTION:
                    break;
                    case JFileChooser.ERROR_OPTION:
                    break;
                    default:
                    break;
                }
                imageLocationChooser.removeAll();
                imageLocationChooser = null;
                if (!customButton.isSelected()) {
                    customButton.setSelected(true);
                }
                refreshPath();
            });
			initialized = true;
			refreshPath();
		} catch (Exception e) {
			Log.LOGGER.error(e);
		}
	}

	public static Boolean validatePath(JTextField field, JLabel label, String path, String relativePrefix, boolean doCheck, boolean hasResult) {
		String oldSharedValue = getSharedValue();
		Boolean result = null;
		try {
			String storedPath = path;
			trimPath: {
				if (storedPath.equals("")) {
					storedPath = field.getText();
					if (!storedPath.endsWith(File.separator)) {
						break trimPath;
					}
					storedPath = storedPath.substring(0, storedPath.lastIndexOf(File.separator));
					if (oldSharedValue == null) {
						break trimPath;
					}
				}
				File storedFile = new File(storedPath);
				if (!storedFile.exists() && relativePrefix != null && !(relativePrefix.equals("") && storedPath.endsWith(relativePrefix))) {
					storedPath = storedPath.substring(0, storedPath.lastIndexOf(File.separator));
				}
			}
			File relatedPathFile = new File(storedPath);

			String icon = "";
			String message = "";
			label.setText("");
			if (doCheck) {
				File pathFile = new File(field.getText());
				if (pathFile.exists()) {
					icon = okIcon;
					message = Messages.translate(STRINGS[12]);
					field.setForeground(label.getForeground());
					result = true;
				} else {
					icon = errorIcon;
					message = Messages.translate(STRINGS[16]);
					field.setForeground(Color.RED);
					result = false;
				}		
			} else {

				if (relatedPathFile.toString().equals("") || relatedPathFile.getParent() == null || !new File(relatedPathFile.getParent()).canWrite()) {
					icon = errorIcon;
					message = Messages.translate(STRINGS[35]);
					field.setForeground(Color.RED);
				} else {
					File pathFile = new File(field.getText());
					if (pathFile.exists()) {
						icon = okIcon;
						message = Messages.translate(STRINGS[34]);
						field.setForeground(Color.BLACK);
						result = true;
					} else {
						icon = warningIcon;
						message = Messages.translate(STRINGS[25]);
						field.setForeground(Palette.ORANGE);
						result = false;
					}
				}
	
			}
			label.setIcon(IconLoader.load(STRINGS[11], icon, 14));
			label.setToolTipText(message);
		} catch (Exception e) {
			Log.LOGGER.error(Log.describe(e));
		}
		return result;
	}

	final void refreshPath() {
		String oldSharedValue = getSharedValue();
		try {
			if (initialized && !net) {
				net = true;
				usingRelative = false;
				Boolean result = false;
				applicationButton.setEnabled(true);
				projectButton.setEnabled(true);
				customButton.setEnabled(true);
				String adaptableText = "";
				String prefix;
				if (this.relativeMode) {
					prefix = relativePrefix + File.separator + CLKernel2.getName();
					if (oldSharedValue != null) {
	                    prefix = relativePrefix;
	                }
				} else {
					prefix = relativePrefix;
				}
				if (applicationButton.isSelected()) {
					resolvedPath = CLContext2.getAbsolutePath();
					adaptableText = prefix;
					applicationPath = resolvedPath + adaptableText;
					pathField.setText(applicationPath);
				}
				if (projectButton.isSelected()) {
					resolvedPath = CLKernel2.getAbsolutePath();
					adaptableText = relativePrefix;
					projectPath = resolvedPath + adaptableText;
					pathField.setText(projectPath);
				}
				if (customButton.isSelected()) {
					lastCustomText = pathField.getText();
					resolvedPath = pathField.getText();
					if (CLContext2 != null && resolvedPath.toLowerCase().startsWith(CLContext2.getAbsolutePath().toLowerCase())) {
						adaptableText = resolvedPath.substring(CLContext2.getAbsolutePath().length());
						resolvedPath = CLContext2.getAbsolutePath();
						if (oldSharedValue != null) {
	                        adaptableText = "";
	                    }
					} else {
	                    adaptableText = "";
	                }
				}
				result = validatePath(pathField, statusLabel, this.resolvedPath, adaptableText, checkExists, matchResult);
				updatePath: {
					if (this.checkExists) {
						if (!result) {
							TextureCache = FileUtil.DEFAULT_PATH;
							usingRelative = false;
							if (oldSharedValue == null) {
								break updatePath;
							}
						}
						TextureCache = Paths.get(resolvedPath, adaptableText);
						usingRelative = true;
						if (oldSharedValue == null) {
							break updatePath;
						}
					}
					if (result == null) {
						TextureCache = FileUtil.DEFAULT_PATH;
						usingRelative = false;
						if (oldSharedValue == null) {
							break updatePath;
						}
					}
					TextureCache = Paths.get(resolvedPath, adaptableText);
					usingRelative = true;
				}
				pathField.setToolTipText(pathField.getText());
				DataHolder dataHolder = null;
				for (DataHolderListener listener : getDataListeners()) {
					if (dataHolder == null) {
	                    dataHolder = new DataHolder(this);
	                }
					listener.handle(dataHolder);
				}
				net = false;
			}
		} catch (Exception e) {
			Logger logger = Log.LOGGER;
			logger.error(STRINGS[27] + e.getMessage());
		}
		net = false;
	}

	private Path mapPath(Path path) {
		String oldSharedValue = getSharedValue();
		PathMapper[] mappers = listenerList.getListeners(PathMapper.class);
		int index = 0;
		if (oldSharedValue != null) {
			path = mappers[index++].resolvePath(path);
		}
		while (index < mappers.length) {
			path = mappers[index++].resolvePath(path);
		}
		return path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String aTitle) {
		title = aTitle;
		titledBorder.setTitle(aTitle);
	}

	public String getRelativePrefix() {
		return relativePrefix;
	}

	public void setRelativePrefix(String relativePrefix) {
		this.relativePrefix = relativePrefix;
	}

	public static void setSharedValue(String p_sharedValue) {
		sharedValue = p_sharedValue;
	}
	public static String getSharedValue() {
		return sharedValue;
	}

	/** The path chosen (as {@link #getTexturePath()}). */
	public Path getPath() {
		return getTexturePath();
	}

	public Path getSelectedPath() {
		return getTexturePath();
	}

	/** Lets the path be typed and browsed for, or not. */
	public void setEditable(boolean editable) {
		pathField.setEditable(editable);
		if (browseButton != null) browseButton.setEnabled(editable);
	}

	/** Shows the text as the tool tip of the path field. */
	public void setDescription(String description) {
		pathField.setToolTipText(description);
	}

	/** Checks the path of the field (see {@link #validatePath}). */
	public static Boolean validateField(JTextField field, JLabel label, String path, String relativePrefix, boolean doCheck, boolean hasResult) {
		return validatePath(field, label, path, relativePrefix, doCheck, hasResult);
	}
}
