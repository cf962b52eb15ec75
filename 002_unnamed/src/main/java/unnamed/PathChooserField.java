package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class PathChooserField extends Box implements TextSink
{

	private static final long serialVersionUID = 7274601050311952633L;

	public final JTextField   pathField;

	public final JButton browseButton;

	final EventListenerList listeners;

	@NotNull
	private transient Explorer value = new Explorer();

	private final static Preferences prefs;
	private final static String      prefKey;

	private static final String[] strings;

	// decodes the obfuscated string table
	static
	{
		String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int index = -1;
		outer: while (true)
		{
			int key = 91;
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
			int phase = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int pos = 0;
				do
				{
					int mask;
					switch (pos % 7)
					{
						case 0:
							mask = 120;
							break;
						case 1:
							mask = 23;
							break;
						case 2:
							mask = 7;
							break;
						case 3:
							mask = 37;
							break;
						case 4:
							mask = 22;
							break;
						case 5:
							mask = 114;
							break;
						default:
							mask = 47;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				} while (pos < chars.length);
				String text = new String(chars).intern();
				switch (phase)
				{
					case 0:
						decoded[count++] = text;
						if ((index += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(index);
							break;
						}
						break outer;
					default:
						decoded[count++] = text;
						if ((index += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(index);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u0004';
						index = -1;
						break;
				}
				key = 100;
				index++;
				chunk = encoded.substring(index, index + chunkLength);
				phase = 0;
			}
		}
		strings = decoded;
		prefKey = strings[4];
		prefs = Preferences.userNodeForPackage(PathChooserField.class);
	}

	/**
	 * restores the last saved value for the given key or
	 * if not set the value for the default key
	 * 
	 * @param key key which the value is stored with
	 * @return an Explorer object with the value
	 */
	public static Explorer restoreValue(String key)
	{
		String defaultDir = prefs.get(prefKey, OpenProjects.getContext().getHome());

		String storedDir = prefs.get(key, defaultDir);

		Explorer storedPath = new Explorer(storedDir, Path.class);

		return storedPath;
	}

	/**
	 * stores the given path under the given key and its parent
	 * directory under the default key
	 * 
	 * @param key
	 *            the key to store the value with
	 * @param path
	 *            the value to store
	 */
	public static void storeValue(String key, Path path)
	{
		
		String scIndex = StreamArchiveLoader.getConfigValue();

		// a directory is also stored under its own key
		if (path.toFile().isDirectory())
		{
			prefs.put(strings[3], path.toString());
			if (scIndex != null)
			{
				prefs.put(key, path.toString());
				return;
			}
		}

		// a path without name elements has no parent to remember
		if (path.getNameCount() > 0)
		{
			// store the parent dir for the default key
			prefs.put(prefKey, path.getParent()
				.toString());
		} else
		{
			Log.logWarning(strings[2], path.toString(), key);
			return;
		}

		if (scIndex == null)
		{

			Log.logWarning(strings[2], path.toString(), key);

			return;
		}

		// store under the given key
		prefs.put(key, path.toString());
	}

	private final AtomicBoolean updating = new AtomicBoolean(false);

	private String title;

	private transient ComboBinding highlighter;

	public Class<?> getValueClass()
	{
		return this.value.getValueClass();
	}

	int mode = JFileChooser.FILES_AND_DIRECTORIES;

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.pathField.setEnabled(enabled);
		this.browseButton.setEnabled(enabled);
	}

	public PathChooserField(Explorer value, String toolTip, Boolean exclude)
	{
		this("", value, toolTip, ChooserMode.OPEN_ONE, null, exclude);
	}

	public PathChooserField(Explorer value, String toolTip)
	{
		this("", value, toolTip, ChooserMode.OPEN_ONE, null, false);

	}

	public PathChooserField(String title, Explorer value, String toolTip, ChooserMode mode,
		List<ExtensionFilter> extentionFilters, Boolean exclude)
	{
		this(title, value, toolTip, strings[1], mode, extentionFilters, exclude);
	}

	public PathChooserField(String title, Explorer value, String toolTip, String browseText, ChooserMode mode,
		List<ExtensionFilter> extentionFilters, Boolean exclude)
	{
		super(BoxLayout.LINE_AXIS);

		this.title = title;

		this.pathField = new JTextField();

		this.browseButton = new JButton(browseText);

		this.listeners = new EventListenerList();

		this.pathField.setToolTipText(toolTip);
		
		String scIndex = StreamArchiveLoader.getConfigValue();

		add(this.pathField);

		add(this.browseButton);

		SwingStyles.listenTextChanges(this.pathField, this::onTextChanged);

		this.browseButton.addActionListener((ae) ->
		{

			chooseFile(mode, extentionFilters, exclude);

		});

		setHighlightColor(Color.gray);

		this.pathField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));

		this.highlighter = new ComboBinding(this, SwingStyles.titledLineBorder(Color.BLUE, this.title),
			true, this::setTextFromFiles);

		setValue(value);
		
		if (scIndex == null)
			Logger2.warn("");
	}

	private void setTextFromFiles(File[] selectedFiles)
	{
		if (selectedFiles.length <= 0)
			return;
		File file = selectedFiles[0];
		if (!file.exists())
		{
			return;
		}
		String filePath = file.getAbsolutePath();
		this.pathField.setText(filePath);
	}

	public void updateTooltips(LocalizedMessage headline)
	{
		LocalizedMessage shortTip = headline.withTooltip();
		if (!CollectionUtil.isUnset(shortTip, true))
		{
			this.pathField.setToolTipText(shortTip.toString());
		}
		LocalizedMessage longTip = headline.append(strings[0]);
		if (!CollectionUtil.isUnset(longTip, true))
		{
			this.browseButton.setToolTipText(longTip.toString());
		}
	}

	private void onTextChanged(ChangeEvent evt)
	{
		JTextField source = (JTextField) evt.getSource();
		if (source == null)
			return;
		String text = source.getText();

		Explorer newVal = new Explorer(text, this.getValueClass(), false);

		if (this.updating.get())
		{
			return;
		}
		this.updating.set(true);

		setValue(newVal);

		this.updating.set(false);

	}

	private boolean isValueValid()
	{
		if (CollectionUtil.isUnset(this.value))
			return true;

		if (this.value.resolve(false) == null)
			return false;

		if (this.value.isResolved())
		{
			return this.value.isReadable();
		}

		return true;

	}

	@Override
	public synchronized void addFocusListener(FocusListener focusListener)
	{
		this.pathField.addFocusListener(focusListener);
	}

	@Override
	public synchronized void removeFocusListener(FocusListener focusListener)
	{
		this.pathField.removeFocusListener(focusListener);
	}

	public void addChangeListener(ChangeListener listener)
	{
		this.listeners.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		this.listeners.remove(ChangeListener.class, listener);
	}

	private void chooseFile(ChooserMode mode, List<ExtensionFilter> extentionFilters, Boolean exclude)
	{

		String scIndex = StreamArchiveLoader.getConfigValue();

		Path result = this.value.toPath();

		File current = result != null ? result.toFile() : null;

		if (current != null)
		{
			current = current.isDirectory() ? current : current.getParentFile();
		}

		chooser:
		{
			if (exclude)
			{

				File scResult = FileDialogs.showChooser(this.mode, current, (LocalizedMessage) null);

				if (scResult == null)
					break chooser;

				result = scResult.toPath();

				if (scIndex != null)
					break chooser;

			}

			FileChooserResult cResult = FileDialogs.showFilteredChooser(this.mode, current, extentionFilters);

			if (cResult.getFile() != null)
				result = cResult.getFile()
					.toPath();
		}

		if (result != null)
		{
			setPath(result);
		}

	}

	public void setValue(Explorer newValue)
	{
		String scIndex = StreamArchiveLoader.getConfigValue();

		String newVal = null;
		if (newValue == null)
			return;
			
		newVal = newValue.toString();


		if (!this.updating.get() && !newVal.equals(this.pathField.getText()))
		{
			this.updating.set(true);

			this.pathField.setText(newVal);

			this.updating.set(false);
		}

			Class<?> newType =newValue.getValueClass(); 
			
			if ( newType == null ) {
				newValue.setValueClass(getValueClass());
				if (scIndex == null)
					this.value.setValueClass(newType);
				
					
			} else {
				
				this.value.setValueClass(newType);
				
			}

		if (!newValue.equals(this.value))
		{

			ValueChangeEvent evt = new ValueChangeEvent(this, this.value, newValue);

			this.value = newValue;

			ChangeListener[] changeListeners = this.listeners.getListeners(ChangeListener.class);

			int i = 0;

			boolean checkBounds = scIndex != null;

			// notify listeners
			while (true)
			{
				if (checkBounds)
				{
					if (i >= changeListeners.length)
						break;

					checkBounds = false;
				} else
				{
					changeListeners[i].stateChanged(evt);

					i++;

					checkBounds = true;
				}
			}

		}

		setHighlightColor(isValueValid() ? Color.gray : Color.red);

	}

	public void setPath(Path path)
	{
		setValue(new Explorer(path));
	}

	public void setHighlightColor(Color color)
	{
		setBorder(SwingStyles.titledLineBorder(color, title));
	}

	public String getText()
	{
		return this.pathField.getText();
	}

	@Override
	public String get()
	{
		return getText();
	}

	@Override
	public void accept(String value)
	{
		setValue(new Explorer(value, getValueClass()));
	}

	public void setEditable(boolean editable)
	{
		pathField.setEditable(editable);
		browseButton.setEnabled(editable);
		
	}
}
