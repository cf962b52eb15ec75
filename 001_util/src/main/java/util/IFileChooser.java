package util;

import io.files.IFileFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;

public interface IFileChooser {

    enum SelectMode {
        OPEN_ONE(new RvTranslation("SystemFolderPanel.ttc.openFile")),
        OPEN_MULTIPLE(new RvTranslation("SystemFolderPanel.ttc.selectFiles")),
        SAVE_ONE(new RvTranslation("SystemFolderPanel.ttc.saveFile"));

        private RvTranslation m_trTitle;

        public RvTranslation getTitle() {
            return m_trTitle;
        }

        SelectMode(RvTranslation trTitle) {
            this.m_trTitle = trTitle;
        }
    }

    /**
     * This is a container class used to return the result of file selection.
     */
    class FileSelectionResult {
        /**
         * May be null or empty when the user cancelled; check isValid before reading entries.
         */
        private final List<File> m_vFiles;
        @Nullable
        private final ExtensionFilter m_selectedExtensionFilter;

        public FileSelectionResult(List<File> vFiles, ExtensionFilter selectedExtensionFilter) {
            m_vFiles = vFiles;
            m_selectedExtensionFilter = selectedExtensionFilter;
        }

        public List<File> getSelectedFiles() {
            return m_vFiles;
        }

        @Nullable
        public File getFile() {
            // Only the first file; in OPEN_MULTIPLE mode use getSelectedFiles.
            return isValid() ? m_vFiles.get(0) : null;
        }

        public ExtensionFilter getSelectedFilter() {
            return m_selectedExtensionFilter;
        }

        public boolean isValid() {
            if(RvUtil.isNullOrEmpty(getSelectedFiles()) || getSelectedFiles().get(0) == null) return false;
            return true;
        }
    }

    class ExtensionFormatFilter {
        public ExtensionFilter filter;
        public IFileFormat format;
    }


    static ExtensionFilter createFilterFX(RvTranslation trDesc, List<String> vExts) {
        // Returns null for null or empty input, and callers must handle that.
        if(RvUtil.isNullOrEmpty(vExts)) return null;
        int iLen = vExts.size();
        List<String> allDots = new ArrayList<>(iLen);
        for(String ext : vExts) {
            // Bare "png" and "*.png" both become "*.png"; other forms like ".png" become "*..png".
            if(!ext.startsWith("*.")) ext = "*." + ext;
            allDots.add(ext);
        }
        String[] allArray = new String[allDots.size()];
        return new ExtensionFilter(
                trDesc.toString() + " (" + String.join(", ", allDots) + ")",
                allDots.toArray(allArray)
        );
    }


    /**
     * This function will add a : "All supported types (*.x, *.y, ...)" filter to
     * the list if there are 2 or more entries in it.
     * @param listPorters
     * @return true if operation was successfull
     */
    static boolean createFilterAny(@Nullable List<ExtensionFilter> listPorters){
        // A single filter is already its own "all supported" option, so at least two are required.
        if(listPorters != null && listPorters.size() > 1) {
            List<String> vExtStrings = new ArrayList<>();
            for(ExtensionFilter ext : listPorters) {
                vExtStrings.addAll(ext.getExtensions());
            }
            return createFilterAny(listPorters, vExtStrings);
        }
        return false;
    }

    /**
     * This function will add a "Any filename or supported types"-filter to the list.
     * @param listPorters
     * @param vExts
     * @return true if operation was successfull
     */
    static boolean createFilterAnyExts(@Nullable List<ExtensionFilter> listPorters, @Nullable List<IRvFileExt> vExts) {
        if(listPorters != null && vExts != null && vExts.size() > 1) {
            List<String> vExtStrings = new ArrayList<>();
            for(IRvFileExt ext: vExts) {
                vExtStrings.add(ext.getExt());
            }
            return createFilterAny(listPorters, vExtStrings);
        }
        return false;
    }

    /**
     * This function will add a "Any filename or supported types"-filter to the list.
     * @param listPorters
     * @param vExts
     * @return true if operation was successfull
     */
    static boolean createFilterAny(@Nullable List<ExtensionFilter> listPorters, @Nullable List<String> vExts){
        if(listPorters !=null && vExts != null && vExts.size() > 1) {
            ExtensionFilter filter = createFilterFX(new RvTranslation("Export_Dialog.ttc.filterSupported"), vExts);
            // Inserted at index 0 so the combined filter is preselected; the method returns true
            // even when no filter was created.
            if(filter !=null) listPorters.add(0, filter);
            return true;
        }
        return false;
    }

    /**
     * Shows the system native file chooser dialog and let the user make his choice and
     * then returns a {@link FileSelectionResult} with valid {@link File} object,-s
     * @param modeSelect
     * @param dirInit
     * @param defaultName
     * @param filters
     * @param title
     * @return
     */
    @NotNull FileSelectionResult show(SelectMode modeSelect, File dirInit, String defaultName, List<ExtensionFilter> filters, RvTranslation title);


    /**
     * Convenience function for FileChooser showFileChooser with desired modeSelect, initial directory
     * and filters list.
     * @param modeSelect
     * @param dirInit
     * @param filters
     * @return
     */
    @NotNull default FileSelectionResult show(SelectMode modeSelect, File dirInit, List<ExtensionFilter> filters) {
        // An empty default name and the title from the mode.
        return show(modeSelect, dirInit, "", filters, modeSelect.getTitle());
    }
}
