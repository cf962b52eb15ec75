/*
 * Wraps a Swing file chooser so that it opens in a shared default folder, shows an application
 * icon on its dialog and renders with the system look and feel. While any of its dialogs is shown,
 * the application's own key processing is switched off. The static browse seeds a new chooser with
 * a folder and file name and then hands off to the instance browse. That method sets up selection
 * mode and filters, shows the dialog and returns the chosen path, appending the selected filter's
 * first extension when one is forced and missing.
 */
package util;

import io.files.ExtensionFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class RvFileChooser extends JFileChooser implements IFileChooser
{
	private JDialog	m_dialog;
	private Image	m_iconImage;
	

	/**
	 * Shared by all instances; the no-arg constructor reads it only once, so a later
	 * set_defaultFolder affects existing choosers only through apply_defaultFolder.
	 */
	private static File s_defaultFolder = null;
	
	//Static method for storing the default folder
	public static void set_defaultFolder(File f) {
		s_defaultFolder = f;
	}
	//Returns the stored default folder
	public File get_defaultFolder() {
		return s_defaultFolder;
	}

	public RvFileChooser (File defaultFolder) {
		setCurrentDirectory(defaultFolder);
	    // Puts the cursor back to the default each time the chooser component becomes visible.
	    addComponentListener(new ComponentAdapter() {
	      public void componentShown(ComponentEvent e) {
	      setCursor(Cursor.getDefaultCursor());
	      }
	    });
	}
	
	public RvFileChooser () {
	    this(s_defaultFolder);
	}
	
	//Makes the stored default folder the current directory, if it exists.
	public void apply_defaultFolder() {
		if(s_defaultFolder != null && s_defaultFolder.exists()) {
			setCurrentDirectory(s_defaultFolder);
		}
	}
	
	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dialog = super.createDialog(parent);
		// An icon stored by setIconImage takes precedence over the resource loader's default icon;
		// m_dialog keeps the latest dialog so setIconImage can update it while it is open.
		Image image = m_iconImage != null ? m_iconImage : Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath());
		dialog.setIconImage(image);
		m_dialog = dialog;
		return dialog;
	}
	@Override
	public int showOpenDialog(Component parent) {
		// Key processing is disabled only for the span of the modal call and restored afterwards;
		// showDialog and showSaveDialog follow the same pattern.
		RvSystemDef.setProcessKeyForApplication(false);
		int rvalue = super.showOpenDialog(parent);
		RvSystemDef.setProcessKeyForApplication(true);
		return rvalue;
	}

	@Override
	public void approveSelection() {
		super.approveSelection();
		if(getSelectedFile() == null)
			return;
	}
	
	@Override
	public void setFileSelectionMode(int mode) {
		super.setFileSelectionMode(mode);
		if (mode == JFileChooser.DIRECTORIES_ONLY)
		{
			// Gives folder mode a "Directory" entry in the filter list; a new FolderFilter is
			// added on each such call.
			addChoosableFileFilter(new FolderFilter());
		}
	}

	@Override
	public int showDialog(Component parent, String textbutton) {
		RvSystemDef.setProcessKeyForApplication(false);
		int rvalue = super.showDialog(parent, textbutton);
		RvSystemDef.setProcessKeyForApplication(true);
		return rvalue;
	}

	@Override
	public int showSaveDialog(Component parent) {
		RvSystemDef.setProcessKeyForApplication(false);
		int rvalue = super.showSaveDialog(parent);
		RvSystemDef.setProcessKeyForApplication(true);
		return rvalue;
	}
	
	public void setIconImage(String iconname) {
		Image image = Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource(iconname));
		// Kept for dialogs created later; applied at once if a dialog already exists.
		m_iconImage = image;
		if (m_dialog != null)
			m_dialog.setIconImage(image);
	}
	
	@Override
	public void updateUI() {
		// The system look and feel is installed globally just long enough for super.updateUI to
		// build the delegates from it. If installing it fails, old is nulled, which skips both the
		// background change and the restore.
		LookAndFeel old = UIManager.getLookAndFeel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch ( Throwable ex ) {
			old = null;
		}
		super.updateUI();
		if(old != null ) {
			// Read while the system look and feel is still installed, so the chooser takes that
			// theme's label background.
			Color background = UIManager.getColor("Label.background");
			setBackground(background);
			setOpaque(true);
			try {
				UIManager.setLookAndFeel(old);
			} catch(UnsupportedLookAndFeelException ignored) {
				Rvlog.logger.debug(Rvlog.toString(ignored));
			}
		}
	}
	
	public File getSelectedFileEnforcingExtension(IRvFileExt.RvFileExt ext, boolean bClean) {
		// Delegates to the extension type, passing the current selection and the clean flag
		// unchanged.
		return ext.ensureAppend(getSelectedFile(), bClean);
	}

	//This filter accepts only folders.
	public static class FolderFilter extends FileFilter {
		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}
		
		@Override
		public String getDescription() {
			return "Directory";
		}
	}

	public static Path browseForFolder(String title, Path currentPath, final Component window)
	{
		// Passes no file name and no filters, so the accept-all filter is dropped and no extension
		// is forced.
		return browse(title, currentPath, null, window, JFileChooser.DIRECTORIES_ONLY, null, false);
	}

	public static Path browse(String title, Path currentPath, String sFilename, final Component window, int fileMode, List<ExtensionFileFilter> vFilters, boolean forceExtension) {
		RvFileChooser fileDialog=new RvFileChooser();
		if (currentPath != null) {
			fileDialog.setCurrentDirectory(currentPath.toFile());
		}
		if (!RvUtil.isNullOrEmpty(sFilename)) {
			if(forceExtension && !RvUtil.isNullOrEmpty(vFilters))
			{
				// Uses the last filter because the instance browse selects each listed filter in
				// turn, leaving the last one active; for example "report" with a last filter of
				// {"csv"} becomes "report.csv".
				sFilename += "." + vFilters.get(vFilters.size() - 1).getExtensions()[0];
			}
			fileDialog.setSelectedFile(new File(sFilename));
		}
		fileDialog.setDialogTitle(title);
		// The title also serves as the approve button text.
		return fileDialog.browse(title, window, fileMode, vFilters, forceExtension);
	}
	public Path browse(String sButton, final Component window, int fileMode, List<ExtensionFileFilter> list, boolean forceExtension) {
        setMultiSelectionEnabled(false);
        setFileSelectionMode(fileMode);
		// The "all files" entry is offered only when no filter list is given.
		setAcceptAllFileFilterUsed(list == null);
		if(list != null)
        	for(ExtensionFileFilter filter : list)
        		setFileFilter(filter);
        
        int returnValue = showDialog(window, sButton);
        if (returnValue != JFileChooser.APPROVE_OPTION)
        {
            // Cancel, close or error all yield null.
            return null;
        }
        File selectedFile = getSelectedFile();
        FileFilter filter = getFileFilter();
        ExtensionFileFilter filterExt;
        if(filter instanceof ExtensionFileFilter)
        {
        	filterExt = (ExtensionFileFilter) getFileFilter();
        }
        else
        {
        	// "All files" choice, no force
        	filterExt = new ExtensionFileFilter("All Files", IRvFileExt.RvFileExt.NONE);
        	// The accept-all choice has no extension to enforce, so forcing is dropped.
        	forceExtension = false;
        }
        
        Path path = selectedFile.toPath();
        // For example, with "data" selected, the filter {"csv"} active and forcing on, the path
        // goes to ensureExtension with "csv". A path that already matches the filter, or any path
        // when forcing is off, is returned absolute.
        if(forceExtension && !RvUtilFile.isExtension(path, filterExt.getExtensions()))
			return RvUtilFile.ensureExtension(path, filterExt.getExtensions()[0], true);
		else
			return path.toAbsolutePath();
	}

	@NotNull
	@Override
	public FileSelectionResult show(SelectMode modeSelect, File dirInit, String sFilename, final List<FileChooser.ExtensionFilter> filters, RvTranslation trTitle) {
		throw new RvUtilExceptions.NotImplementedException();
	}
}
