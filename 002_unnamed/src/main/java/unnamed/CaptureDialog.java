/*
 * Shows an image in a modal dialog, either a screen capture of a panel's window or an image passed
 * in, and lets the user draw annotations on it and save the result. The setupUi method builds the
 * tool buttons, option spinners, colour buttons, canvas, save button and progress bar, and then
 * calls refresh, which shows or hides the options that apply to the active annotation's tool type.
 * Annotations are kept on toolStack in drawing order, and renderImage paints them over a copy of
 * the image when the user saves. Tool options live in one static settings object, so every dialog
 * reads and writes the same values. A caller can attach a running task with startTask and report
 * its progress with setProgress; hiding the dialog cancels that task.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Points.Point2d;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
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
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * This dialog displays a image.
 *
 * <p>
 * The user is allowed to add some annotations and selected a file where the
 * resulting image should be saved.
 */
public class CaptureDialog extends JDialog implements KeyHandler {
	/**
	 * Filled by the static initializer below and indexed by position for titles, labels, layout
	 * constraints, resource paths and patterns, so the indexes must match that table's order.
	 */
	private static final String[] strings;

	/* Decode the string table of this class */
	static {
		// Splits the source string into segments, where each segment's length is given by the
		// character just before it. Each character is XORed with the current key combined with one
		// of seven masks chosen by its index mod 7. The loop makes two passes with different
		// sources and keys, and the second pass ends it.
		String[] decryptedStrings = new String[34];
		int count = 0;
		String string = "";
		int length = "".length();
		char segmentLength = '\r';
		int position = -1;
		int key = 42;
		boolean secondPart = false;
		while (true) {
			position++;
			String segment = string.substring(position, position + segmentLength);
			final char[] charArray = segment.toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 11;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 86;
						break;
					case 3:
						mask = 99;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 94;
						break;
				}
				charArray[j] = (char) (charArray[j] ^ (key ^ mask));
				j++;
			} while (j < charArray.length);
			decryptedStrings[count++] = new String(charArray).intern();
			if ((position += segmentLength) < length) {
				segmentLength = string.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			string = "";
			length = "".length();
			segmentLength = '\u0013';
			position = -1;
			key = 85;
			secondPart = true;
		}
		// This block has to come before baseDir in the source text, because baseDir's initializer
		// reads this array during the same class initialization.
		strings = decryptedStrings;
	}

	/**
	 * The image that should be edited.
	 */
	public BufferedImage getImage() {
			return image;
		}

	/**
	 * Create a capture dialog for the window of the given panel.
	 */
	public CaptureDialog(Window parent, @NotNull BaseViewPanel source, AppContext appContext) throws AWTException {
		// Fails fast with a message from the table when source is null, and always captures at
		// scale 1.
		this(parent, Objects.requireNonNull(source, strings[21]), appContext, 1);
	}

	public CaptureDialog(Window parent, BaseViewPanel source, AppContext appContext, int scale) throws AWTException {
			// Passing a null image makes the delegated constructor skip setupUi, so the UI is
			// built only once, below, after the capture exists.
			this(parent, (BufferedImage) null, appContext, 1);
			this.source = source;
			// The robot field initializer has already run by this point, because the delegated
			// constructor invoked super.
			BufferedImage capture = captureWindow(robot, source.cx());
			if (scale > 1 && capture != null) {
				// Scales both dimensions by the same factor; for example, a 400x300 capture at
				// scale 2 becomes 800x600.
				capture = ImageBytesReader.resizeWithQuality(capture, scale * capture.getWidth(), scale * capture.getHeight(), 4);
			}
			setupUi(capture);
		}

	/**
	 * Capture window of given component. Returns null if the component has no
	 * size.
	 */
	public static BufferedImage captureWindow(@NotNull Robot robot, @NotNull java.awt.Component source) {
		// getBounds is relative to the parent container, so the location is replaced with the
		// on-screen location before the capture; the width and height are kept.
		Rectangle rect = source.getBounds();
		{
			if (rect.width != 0 && rect.height != 0) {
				rect.setLocation(source.getLocationOnScreen());
				BufferedImage captureImage = robot.createScreenCapture(rect);
				return captureImage;
			} else {
				return null;
			}
		}

	}

	/**
	 * Create a capture dialog for the specified image.
	 */
	public CaptureDialog(Window parent, BufferedImage capture, AppContext appContext, int scale) throws AWTException {
			// Field initializers, including the Robot, run right after this call; creating the
			// Robot is why every constructor declares AWTException.
			super(parent, ModalityType.APPLICATION_MODAL);
			this.appContext = appContext;
			if (scale > 1) {
				capture = ImageBytesReader.resizeWithQuality(capture, scale * capture.getWidth(), scale * capture.getHeight(), 4);
			}
			// When no image is given, no controls are created, progressBar stays null, and refresh
			// does nothing.
			if (capture != null) {
				setupUi(capture);
			}
		}

	/**
	 * Setup the dialog controls.
	 */
	private void setupUi(BufferedImage capture) {
		// Stored even when null, so that getImage reflects exactly what was passed in.
		this.image = capture;
		{
			if (image == null) {
				Log2.Logger2.error(strings[30]);
			} else /* If we have an image, build the dialog. */ {
				/* Window modifiers */
				{
					setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				}

				/* Build UI */
				{
					canvas = new EditorCanvas(this, image, strings[31], "");
					{
						/* Content panel */
						{
							{
								{
									contentPanel = new JPanel();
									contentPanel.setBorder(null);
								}
							}
							canvas.setBorder(new EmptyBorder(5, 5, 5, 5));
							setContentPane(contentPanel);
							// Content, tool and canvas layouts use MigLayout constraint strings
							// taken from the table.
							contentPanel.setLayout(new MigLayout("", strings[10], strings[28]));
						}

						/* Tools panel */
						{
							{
								final JPanel toolPanel = new JPanel();
								{
									{
										toolPanel.setBorder(new LineBorder(Color.GRAY));
										contentPanel.add(toolPanel, strings[0]);
										toolPanel.setLayout(new MigLayout("", strings[1], strings[33]));
									}
								}

								/* Toolbar content */
								{
									/* Tool selection buttons */
									{
										{
											ToolButton tbtnArrow = new ToolButton(strings[19], this, toolGroup, Config.ARROWS);
											toolGroup.add(tbtnArrow);
											toolPanel.add(tbtnArrow, strings[13]);
										}
										{
											ToolButton tbtnRectangle = new ToolButton(strings[3], this, toolGroup, Config.RECTANGLES);
											toolGroup.add(tbtnRectangle);
											toolPanel.add(tbtnRectangle, strings[15]);
										}
										{
											ToolButton tbtnCircle = new ToolButton(strings[23], this, toolGroup, Config.CIRCLES);
											toolGroup.add(tbtnCircle);
											toolPanel.add(tbtnCircle, strings[25]);
										}
										{
											ToolButton tbtnText = new ToolButton(strings[17], this, toolGroup, Config.TEXTS);
											toolGroup.add(tbtnText);
											toolPanel.add(tbtnText, strings[4]);
										}
										// The save button is created here but added to toolPanel
										// only after the toolbar panel, which puts it after the
										// options.
										saveButton = new JButton(strings[8]);
										saveButton.setIcon(new ImageIcon(CaptureDialog.class.getResource(strings[12])));
										saveButton.addActionListener(e -> saveImage());
									}

									{
										/* Tool configuration panel */
										{
											toolbarPanel = new JPanel();
											{
												{
													toolbarPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
													toolPanel.add(toolbarPanel, strings[14]);
													toolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
												}
											}
										}

										/* Tool options */
										{
											{
												{
													thicknessSpinner = new JSpinner();
													// Offers thicknesses 1 to 60, because the range end
													// is exclusive. SpinnerListModel rejects a value
													// that is not in the list, so the static thickness
													// setting must lie in this range.
													final SpinnerListModel model = new SpinnerListModel(IntStream.range(1, 61)
															.boxed()
															.collect(Collectors.toList()));
													thicknessSpinner.setModel(model);
													// Starts from the shared static setting, so a new
													// dialog opens with the last thickness used in any
													// dialog.
													thicknessSpinner.setValue(settings.thickness);
													{
														// Kept unfocusable so that key presses reach
														// handleKey instead of the spinner.
														thicknessSpinner.setFocusable(false);
														toolbarPanel.add(thicknessSpinner);
														thicknessSpinner.addChangeListener(a -> {
															// Writes back to the static settings, so the change
															// applies to every dialog instance.
															settings.thickness = (Integer) model.getValue();
														});
													}
												}
											}
											{
												{
													fontSizeSpinner = new JSpinner();
													// Offers font sizes 8 to 79; as with thickness, the
													// stored font size must be in this list or setValue
													// fails.
													final SpinnerListModel model = new SpinnerListModel(IntStream.range(8, 80)
															.boxed()
															.collect(Collectors.toList()));
													fontSizeSpinner.setModel(model);
													fontSizeSpinner.setValue(settings.fontSize);
													{
														fontSizeSpinner.setFocusable(false);
														toolbarPanel.add(fontSizeSpinner);
														fontSizeSpinner.addChangeListener(a -> {
															settings.fontSize = (Integer) model.getValue();
														});
													}
												}
											}

											thicknessLabel = new JLabel(strings[2]);
											toolbarPanel.add(thicknessLabel);

											primaryColorChooser = new ColorButton();
											toolbarPanel.add(primaryColorChooser);
											primaryColorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
											// The colour buttons are seeded from the shared
											// settings and copy the chosen colour back to them
											// when the user acts on the button.
											primaryColorChooser.setAwtColor(settings.primaryColor);
											primaryColorChooser.addActionListener(a -> {
												settings.primaryColor = primaryColorChooser.getAwtColor();
											});

											primaryColorLabel = new JLabel(strings[5]);
											toolbarPanel.add(primaryColorLabel);

											secondaryColorChooser = new ColorButton();
											toolbarPanel.add(secondaryColorChooser);
											secondaryColorChooser.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
											secondaryColorChooser.setAwtColor(settings.secondaryColor);
											secondaryColorChooser.addActionListener(a -> {
												settings.secondaryColor = secondaryColorChooser.getAwtColor();
											});

											optionsLabel = new JLabel(strings[16]);
											toolbarPanel.add(optionsLabel);

											menuBar = new JMenuBar();
											toolbarPanel.add(menuBar);
										}
									}

									/* Other content */
									{
										{
											{
												toolPanel.add(saveButton, strings[27]);
											}
										}
									}
								}
							}

							/* Canvas panel */
							{
								{
									contentPanel.add(canvas, strings[29]);
								}
							}

							/* Dialog window placement */
							{
								{
									{
										setBounds(100, 100, 1073, 767);
									}
								}
							}

							/* Progress bar */
							{
								// Must stay the last control assigned, because refresh treats a
								// non-null progressBar as the sign that every control it touches
								// already exists.
								progressBar = new JProgressBar(0, 100);
								{
									contentPanel.add(progressBar, strings[7]);
								}
							}
						}
					}
				}

				// Applies the initial tool type (NOTHING while no annotation is active) to the
				// visibility of the options.
				refresh();
			}
		}
	}

	/**
	 * Returns false when no path is available, either because the chooser was cancelled or because
	 * it failed, and nothing is written in that case.
	 */
	private boolean saveImage() {
			// A target path set by startTask skips the file chooser entirely.
			Path result = targetFile;
			{
				/* Show file-save dialog if no file was selected for task */
				if (result == null) {
					result = chooseSavePath();
				}
				if (result == null) {
					return false;
				}
			}

			FileUtil.ensureDirectory(result.getParent());
			BufferedImage resultImage = renderImage();
			// The output format is chosen from the file's name, so the extension the user picks
			// decides whether JPG or PNG is written.
			ImageFormat type = ImageFormat.fromFile(result.toFile());
			ImageBytesReader.write(resultImage, result, type);
			return true;
		}

	/**
	 * Returns null when the chooser fails; the exception is logged rather than passed on.
	 */
	private Path chooseSavePath() {
			Path result;
			{
				try {
					final Path parent = resolveSaveDir();
					final String filename = getFileTitle();
					final String title = Messages.format(strings[9], new Object[0]);
					// Stops handleKey from editing annotations while the chooser is open. The flag
					// is turned back on outside the try block, so it is reset even after a
					// failure.
					editingEnabled = false;
					final List<GroupFileFilter> toFilter = Arrays.asList(ImageFormat.JPG.filter(), ImageFormat.PNG.filter());
					result = FileChooser.showSaveAndGroup(title, parent, filename, this, 0, toFilter, true);
				} catch (Exception ex) {
					Log2.Logger2.error(Log2.describe(ex));
					result = null;
				}
			}
			editingEnabled = true;
			return result;
		}

	/**
	 * The original image stays unchanged; annotations are drawn onto a new image of the same size
	 * and type.
	 */
	private BufferedImage renderImage() {
			BufferedImage resultImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
			{
				{
					final int[] v = IntArrayHolder.getValues();
					Graphics graphics = resultImage.createGraphics();
					graphics.drawImage(image, 0, 0, null);
					{
						// An identity transform, so annotations are drawn in image coordinates and
						// not in canvas view coordinates.
						AffineTransform transform = new AffineTransform();
						// A Stack iterates from bottom to top, so older annotations are painted
						// first and newer ones cover them.
						Iterator<Annotation> it = toolStack.iterator();
						boolean checkNext = v != null;
						while (!checkNext || it.hasNext()) {
							Annotation tool = it.next();
							tool.draw(graphics, transform, false);
							checkNext = true;
						}
						graphics.dispose();
						return resultImage;
					}
				}
			}
		}

	/**
	 * Falls back to the default path on any failure, including a missing current project, so the
	 * chooser always receives a directory.
	 */
	protected Path resolveSaveDir() {
			Path parent;
			{
				try {
					ProjectInfo2 config = FilterMatcher.current().config();
					parent = appContext.getPaths().getOutputPath(config) //
							.resolve(baseDir);
				} catch (Exception e) {
					Log2.Logger2.error(Log2.describe(e));
					parent = FileUtil.defaultPath;
				}
			}
			return parent;
		}

	private String getFileTitle() {
			// Default name prefix, used when the source panel is not a Selection or when reading
			// its project fails.
			String prefix = strings[22];
			if (source instanceof Selection) {
				try {
					Selection panel = (Selection) source;
					FilterMatcher.current().config().reloadSettings();
					prefix = panel.getProject().getName() + " ";
				} catch (Exception e) {
					Log2.Logger2.error(Log2.describe(e));
				}
			}
			// A timestamp from the current time is appended using a pattern from the table, so
			// repeated captures get distinct names.
			final String filename = prefix + DateTimeUtils.formatNowWith(strings[32]);
			return filename;
		}

	/**
	 * p is a fraction, because refresh multiplies it by 100 for the bar; for example, 0.42 shows
	 * as 42.
	 */
	public void setProgress(boolean busy, double p) {
			this.busy = busy;
			this.progress = p;
			refresh();
		}

	/**
	 * @return the lastDir
	 */
	public Path getLastDir() {
			return lastDir;
		}

	/**
	 * @param lastDir
	 *            the lastDir to set
	 */
	public void setLastDir(Path lastDir) {
			// lastDir is static, so this setter changes the value for every dialog, even though it
			// is called on an instance.
			CaptureDialog.lastDir = lastDir;
		}

	private boolean busy;

	private double progress;

	private JButton saveButton;

	/**
	 * The task started by startTask; it is cancelled with interruption when it is replaced or when
	 * the dialog is hidden.
	 */
	private Future<?> task;

	private JProgressBar progressBar;

	/**
	 * Once a target file is set, saving writes there without asking the user, and refresh labels
	 * the save button with that file's name.
	 */
	public void startTask(String message, Path targetFile, Future<?> task) {
			setTitle(Lists.format(strings[26], new Object[] { message }));
			this.targetFile = targetFile;
			{
				TextAnnotation tool = new TextAnnotation(this);
				// Places the message as a text annotation near the top-left corner, drawn in black
				// over a half-transparent white background.
				tool.setup(message, new Point2D.Double(5, 5), Color.BLACK, overlayColor);
				tool.setFontSize(100);
				toolStack.push(tool);
				/* Enable circle tool */
				{
					// The text annotation is now on top of the stack, so whether a new circle
					// annotation is pushed depends on whether that text annotation reports itself
					// active.
					selectTool(Config.CIRCLES);
					{
						refresh();
						// An earlier task that has not finished is interrupted before the new one
						// replaces it.
						if (this.task != null && !this.task.isDone()) {
							this.task.cancel(true);
						}
						this.task = task;
					}
				}
			}
		}

	private Path targetFile;

	private static Path lastDir;

	/**
	 * Subdirectory under the project output path where resolveSaveDir points the save dialog.
	 */
	public static final Path baseDir = Paths.get(strings[18]);

	/**
	 * The float constructor is used because of 0.5f, so 1,1,1 means full white and 0.5 is half
	 * opacity.
	 */
	private static final Color overlayColor = new Color(1, 1, 1, 0.5f);

	/**
	 * Annotations in drawing order, oldest at the bottom. The top entry is the one selectTool
	 * reuses when it is still inactive.
	 */
	Stack<Annotation> toolStack = new Stack<>();

	transient Annotation activeTool = null;

	/**
	 * Static and therefore shared by every dialog; the spinners, colour buttons and setters all
	 * write to it.
	 */
	private static ApplicationState settings = new ApplicationState();

	/* Canvas to draw annotations on */
	transient ImageCanvas canvas;

	/* The captured image */
	private BufferedImage image;

	/**
	 * Group of the tool selection buttons.
	 */
	private final ButtonGroup toolGroup = new ButtonGroup();

	/**
	 * Cleared by selectTool and removeFinishedTools. It gates Delete and re-selecting the tool on
	 * Escape.
	 */
	boolean pending = false;

	private JSpinner thicknessSpinner;

	private JSpinner fontSizeSpinner;

	private JLabel thicknessLabel;

	private ColorButton primaryColorChooser;

	private JLabel primaryColorLabel;

	private ColorButton secondaryColorChooser;

	private JLabel optionsLabel;

	private JMenuBar menuBar;

	private JPanel toolbarPanel;

	private JPanel contentPanel;

	AffineTransform transform;

	/**
	 * Select the specified tool and return the active tool.
	 */
	public Annotation selectTool(Config tool) {
			final int[] v = IntArrayHolder.getValues();
			{
				boolean add = toolStack.isEmpty() || toolStack.peek().isActive();
				/* Create the corresponding drawing tool and add it to the list of tools */
				switch (tool) {
					case NOTHING:
						if (v != null) {
							break;
						}

					case ARROWS:
						{
							if (add) {
								toolStack.push(new ArrowAnnotation(this));
							}
							activeTool = (ArrowAnnotation) toolStack.peek();
						}
						if (v != null) {
							break;
						}

					case CIRCLES:
						{
							if (add) {
								toolStack.push(new CircleAnnotation(this));
							}
							activeTool = (CircleAnnotation) toolStack.peek();
						}
						if (v != null) {
							break;
						}

					case RECTANGLES:
						{
							if (add) {
								toolStack.push(new RectangleAnnotation(this));
							}
							activeTool = (RectangleAnnotation) toolStack.peek();
						}
						if (v != null) {
							break;
						}

					case TEXTS:
						{
							if (add) {
								toolStack.push(new TextAnnotation(this));
							}
							activeTool = (TextAnnotation) toolStack.peek();
						}
						break;

					default:
						break;
				}
				pending = false;
				refresh();
				// The cursor comes from the active annotation, or is the default cursor when there
				// is none.
				int cursorID = Cursor.DEFAULT_CURSOR;
				if (activeTool != null) {
					cursorID = activeTool.getCursor();
				}
				setCursor(new Cursor(cursorID));
				return activeTool;
			}
		}

	/**
	 * Remove all tools that are no longer active and clear the active tool.
	 */
	public void removeFinishedTools() {
			final int[] v = IntArrayHolder.getValues();
			{
				if (toolStack.isEmpty()) {
					return;
				}

				/* Filter active tools */
				Iterator<Annotation> it = toolStack.iterator();
				boolean checkNext = v != null;
				while (!checkNext || it.hasNext()) {
					Annotation tool = it.next();
					if (!tool.isActive()) {
						it.remove();
					}
					checkNext = true;
				}
				revalidate();
				repaint();
				pending = false;
				activeTool = null;
				refresh();
			}
		}

	/**
	 * Dismiss the dialog by making it invisible.
	 */
	public void dismiss() {
			// Goes through the overridden setVisible, which also cancels an unfinished task.
			setVisible(false);
			{
				if (appContext != null) {
					appContext.unregister(this);
				}
			}
		}

	public void refresh() {
			final int[] v = IntArrayHolder.getValues();
			{
				{
					{
						if (progressBar == null) {
							/* Before initialization has been completed */
							{
								return;
							}
						}
						// Each option is shown only when the active tool type asks for it; the
						// size label serves both thickness and font size.
						final Config selectedTool = getToolType();

						thicknessSpinner.setVisible(selectedTool.showsThickness());

						fontSizeSpinner.setVisible(selectedTool.showsFontSize());

						thicknessLabel.setVisible(selectedTool.showsThickness() || selectedTool.showsFontSize());

						primaryColorChooser.setVisible(selectedTool.showsPrimaryColor());
						primaryColorLabel.setVisible(selectedTool.showsPrimaryColor());

						secondaryColorChooser.setVisible(selectedTool.showsSecondaryColor());
						optionsLabel.setVisible(selectedTool.showsSecondaryColor());

						menuBar.setVisible(selectedTool.showsMenu());
						if (targetFile != null) {
							{
								// Treats the task as starting while it is busy and under 5
								// percent; for example, progress 0.03 shows the starting text with
								// the button disabled.
								boolean starting = busy && progress < 0.05;
								if (starting) {
									saveButton.setText(strings[24]);
									saveButton.setEnabled(false);
								}
								if (!starting || v == null) {
									{
										{
											saveButton.setText(strings[20] + targetFile.getFileName());
											saveButton.setEnabled(true);
											if (v == null) {
												saveButton.setText(strings[6]);
											}
										}
									}
								}
							}
						} else {
							saveButton.setText(strings[6]);
						}

						toolbarPanel.revalidate();
						toolbarPanel.repaint();

						progressBar.setVisible(busy);
						progressBar.setValue((int) (100 * progress));
						canvas.repaint();
					}
				}
			}
		}

	/**
	 * Convert an 2D point from java.awt.geom to the geom package.
	 */
	public static Point2d toPoint(Point2D point) {
			return new Point2d(point.getX(), point.getY());
		}

	/**
	 * Updates both the button and the shared settings, so the change holds even if the button does
	 * not fire its listener.
	 */
	public void setPrimaryColor(Color color) {
			primaryColorChooser.setAwtColor(color);
			settings.primaryColor = color;
		}

	public Color getPrimaryColor() {
			return settings.primaryColor;
		}

	public void setSecondaryColor(Color color) {
			secondaryColorChooser.setAwtColor(color);
			settings.secondaryColor = color;
		}

	public Color getSecondaryColor() {
			return settings.secondaryColor;
		}

	/**
	 * The value must be in 1 to 60, because the spinner rejects anything else before settings is
	 * updated.
	 */
	public void setThickness(int thickness) {
			thicknessSpinner.setValue(thickness);
			settings.thickness = thickness;
		}

	public int getThickness() {
			return settings.thickness;
		}

	/**
	 * The value must be in 8 to 79 for the same reason as setThickness.
	 */
	public void setFontSize(int fontSize) {
			fontSizeSpinner.setValue(fontSize);
			settings.fontSize = fontSize;
		}

	public int getFontSize() {
			return settings.fontSize;
		}

	public int getFontSizeSpinnerValue() {
			// Reads the spinner itself rather than the settings; the cast relies on the list model
			// holding Integers.
			return (Integer) fontSizeSpinner.getValue();
		}

	@Override
	public boolean handleKey(KeyEvent e) {
			final int[] v = IntArrayHolder.getValues();
			boolean consumed = isActive();
			{
				if (e.getID() == KeyEvent.KEY_PRESSED && editingEnabled) {
					{
						{
							// A text annotation gets the key first, so typed characters go into
							// the text.
							if (activeTool instanceof TextAnnotation) {
								TextAnnotation tva = (TextAnnotation) activeTool;
								consumed = tva.handleKeyEvent(e);
							}
						}

						if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							{
								if (activeTool == null) {
									/* Clear selection */
									toolGroup.clearSelection();
								}
								if (activeTool != null || v == null) {
									Config tool = activeTool.getToolType();
									/* Deselect tool */
									{
										removeFinishedTools();
										/* Reselect deselected tool */
										if (pending) {
											selectTool(tool);
										}
									}
								}
							}
							refresh();
							consumed = true;
						}

						// Ctrl+Z is consumed but only logged; no annotation is undone.
						if (e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown()) {
							Log2.Logger2.debug(strings[11]);
								consumed = true;
							}

						{
							// Delete removes the active annotation only while pending is set. The
							// key is always consumed, so it goes no further.
							if (e.getKeyCode() == KeyEvent.VK_DELETE) {
								if (activeTool != null && pending) {
									removeTool(activeTool);
								}
								consumed = true;
							}
						}
					}

					revalidate();
					repaint();
				}

				if (consumed) {
					e.consume();
				}

				return consumed;
			}
		}

	/**
	 * Return a small square at the current mouse cursor, or null if the cursor
	 * is outside of the canvas.
	 */
	public Rectangle2D getCursorRect() {
			float w = 20;
			float h = 20;
			// getMousePosition returns null when the pointer is not over the canvas, and so does
			// this method.
			Point2D p = canvas.getMousePosition();
			{
				if (p != null) {
					return new Rectangle2D.Double(p.getX() - w / 2f, p.getY() - h / 2f, w / 2f, h / 2f);
				} else {
					return null;
				}
			}
		}

	private void removeTool(Annotation tool) {
			// Stack.remove removes the first matching element, so the drawing order of the others
			// is kept.
			toolStack.remove(tool);
		}

	/**
	 * Overrides the setVisible method. Registers the dialog with the application
	 * context while shown; otherwise unregisters it and cancels the running task.
	 */
	@Override
	public void setVisible(boolean b) {
			int[] v = IntArrayHolder.getValues();
			{
				if (b) {
					appContext.register(this);
					if (v != null) {
						super.setVisible(b);
						return;
					}
				}
				appContext.unregister(this);
				if (task != null && !task.isDone()) {
					task.cancel(true);
				}
				super.setVisible(b);
			}
		}

	private static final long serialVersionUID = 1L;

	/**
	 * Created for each dialog during construction; it is used only to capture the source panel's
	 * window.
	 */
	private final Robot robot = new Robot();

	private AppContext appContext;

	/**
	 * Turned off while the save chooser is open.
	 */
	private boolean editingEnabled = true;

	/**
	 * Set only by the panel constructor, and read by getFileTitle to build the file name prefix.
	 */
	private BaseViewPanel source;

	/**
	 * Returns NOTHING when no annotation is active, which hides every tool option in refresh.
	 */
	public Config getToolType() {
			if (activeTool == null) {
				return Config.NOTHING;
			} else {
				return activeTool.getToolType();
			}
		}
}
