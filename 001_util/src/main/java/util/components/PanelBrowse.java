/*
 * Shows an optional caption, a read-only text field with the chosen path and a folder button.
 * Clicking the button runs whenBrowsed, which disables the panel, opens the JavaFX file chooser
 * seeded from the first stored file, and re-enables the panel afterwards. On a valid selection it
 * stores the chosen files and filter, writes the first path and a count of any extra files into
 * the field, and passes that path to the callback given at construction. Mode, filters, format and
 * title are read from fields that the setters may change between clicks.
 */
package util.components;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.logging.Rvlog;

/**
 * A Panel, which  allows browsing for selecting a file, which is held internally (as a {@link File} instance)
 * 
 */
@SuppressWarnings("serial")
public class PanelBrowse extends JPanel{
	
	
	@NotNull
	protected final Consumer<Path> m_runWhenBrowsed;
	
	@NotNull
	protected final JTextField                  m_tfFileName; 
	@NotNull
	protected List<FileChooser.ExtensionFilter>             m_filters;   
	@NotNull
	protected IFileChooser.SelectMode                        m_openMode;
	@Nullable
	protected FileChooser.ExtensionFilter                m_formatMemorized;

	@NotNull
	protected RvTranslation                     m_titleBrowser;
	@NotNull
	protected RvTranslation                     m_caption;
	@NotNull 
	private List<File>                       m_vFiles;


	
	


	@NotNull
	protected String getText() {
		return m_tfFileName.getText();
	}

	@NotNull
	public List<File> getFiles(){
		return m_vFiles;
	}

	@Nullable
	public File getFirstFile() {
		// The constructor seeds the list with one element, which is null when no start path was
		// given, so before the first selection this returns that element.
		return m_vFiles.get(0);
	}


	/**
	 * Fetches a list of filters for this format chooser. Such a list shall be
	 * created by the outer object (or from a table).
	 * 
	 * @return list of filters
	 *
	 * @see FileChooser.ExtensionFilter
	 */
	@NotNull
	public List<FileChooser.ExtensionFilter> getFilters() {
		return m_filters;
	}

	public boolean setOpenMode(@NotNull IFileChooser.SelectMode openMode) {
		m_openMode = openMode;
		return true;
	}
	public IFileChooser.SelectMode getOpenMode() {
		return m_openMode;
	}
	public FileChooser.ExtensionFilter getFormat() {
		return m_formatMemorized;
	}
	protected boolean setFormat(FileChooser.ExtensionFilter formatLast) {
		m_formatMemorized = formatLast;
		return true;
	}

	protected boolean setCaption(@Nullable RvTranslation caption) {
		m_caption = caption;
		return true;
	}
	@Nullable
	protected RvTranslation getTitleTranslation() {return m_titleBrowser;}
	protected void setTitleTranslation(@Nullable RvTranslation tr) {m_titleBrowser = tr;}

	/**
	 * Constructs a new PanelBrowse object with given defaults for the expected
	 * file format
	 */
	public PanelBrowse(@Nullable Path pathStart, @Nullable RvTranslation caption, @NotNull List<FileChooser.ExtensionFilter> filters, @NotNull Consumer<Path> runWhenBrowsed) {
		m_runWhenBrowsed = Objects.requireNonNull(runWhenBrowsed);
		m_filters = Objects.requireNonNull(filters);
		m_openMode = IFileChooser.SelectMode.OPEN_ONE;
		m_caption = caption;
		m_titleBrowser = new RvTranslation("SystemFolderPanel.ttc.selectFiles");
		m_formatMemorized = null;
		m_vFiles = new ArrayList<>();
		// Keeps index 0 present even without a start path, so whenBrowsed can open the chooser
		// with no parent folder and an empty file name.
		m_vFiles.add(pathStart == null ? null : pathStart.toFile());
		setBorder(null);
		// Two columns with the first growing; row 0 holds the caption spanning both columns, row 1
		// the text field and the button.
		setLayout(new MigLayout("gap 0", // layout constraints
			"[grow][]",
			"[][16px, grow, fill]")); // row constraints

		// Configure caption label and DIRECTORY NAME lineEdit field
		if ( m_caption != null) {
			m_lblCaption = new JLabel(m_caption.toString());
			m_lblCaption.setToolTipText(getCaptionTooltip());
			add(m_lblCaption, "cell 0 0 2 1");
		} else {
			m_lblCaption = null;
		}
		m_tfFileName = new JTextField(); {
			m_tfFileName.setText(pathStart == null ? "" : pathStart.toString());
			// Not editable, so the shown text changes only in the constructor and in whenBrowsed.
			m_tfFileName.setEditable(false);
			m_tfFileName.setToolTipText(getCaptionTooltip());
		}   add(m_tfFileName, "flowx,cell 0 1" + (",growx"));

		// Configure DIRECTORY BROWSING button
		m_btnBrowse = new JButton(); {
			m_btnBrowse.addActionListener(action -> whenBrowsed());
			m_btnBrowse.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 16));
			m_btnBrowse.setMaximumSize(new Dimension(30, 30));
			m_btnBrowse.setFocusPainted(false);
			m_btnBrowse.setToolTipText(getCaptionTooltip());
		}  add(m_btnBrowse, "cell 1 1");

		revalidate();
	}
	public final String getCaptionTooltip() {
		// Without a caption, every tooltip in the panel is the empty string.
		if(m_caption == null) {
			return "";
		}
		return m_caption.getTooltip().toString();
	}

	@Nullable
	private final JLabel m_lblCaption;

	private final JButton m_btnBrowse;


	protected boolean setFilters(@NotNull List<FileChooser.ExtensionFilter> filters){
		if(filters == null) {
			return false;
		}
		m_filters = filters;
		return true;
	}

	protected boolean whenBrowsed() {
		boolean bOk = true;
		List<FileChooser.ExtensionFilter> filters = getFilters();
		File f= getFirstFile();
		File fileParent = f != null ? f.getParentFile() : null;
		String sFileName = f != null ? f.getName() : "";
		
		
		// Disables the panel and its children while the chooser is open; the finally block
		// re-enables them on every exit, including the early return below.
		RvUtilComponent.setEnabledPropagate(this, false);
		// Read settings from last time this button was pressed
		try {
			IFileChooser.FileSelectionResult selection = JFXFileChooser.showFileChooser(
				getOpenMode(),fileParent, sFileName, filters, getFormat(), getTitleTranslation()
			);
			// A null or invalid result leaves files, format and text unchanged and returns false
			// without calling the callback.
			if(selection == null || !selection.isValid()) {
				return false;
			} else {
				// The remembered filter is handed back as the initial format on the next click.
				setFormat(selection.getSelectedFilter());
				m_vFiles = selection.getSelectedFiles();
			}
		} catch (Exception e) {
			// The exception is only logged; execution then continues below with the previously
			// stored files.
			Rvlog.logger.error(Rvlog.toString(e));
		} finally {
			RvUtilComponent.setEnabledPropagate(this, true);
		}
		// user has selected directory + folder
		File fileFirst = m_vFiles.get(0);
		String sText = fileFirst.toString();
		if (m_vFiles.size() > 1) {
			// Example: with three selected files the field shows the first path followed by " + 2
			// file(s)".
			sText += String.format(" + %d file(s)", m_vFiles.size()-1);
		}
		
		m_tfFileName.setText(sText);
		// The callback gets only the first file's path, even when several files were selected.
		m_runWhenBrowsed.accept(fileFirst.toPath());	
		return bOk;
	}
	
	
}
