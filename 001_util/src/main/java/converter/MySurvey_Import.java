package converter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import tasks.RvTask;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * The import tool that the manager toolbar launches as {@code MySurvey_Import --output <project data folder>}: the
 * import options are asked, the files chosen (or given after the options) are listed in the file table, then each
 * is converted into the output folder, its status and comment shown in its row.
 */
public class MySurvey_Import {

	public static void main(String[] args) {
		Path output = null;
		List<File> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (MySurveyImportParameters.FOLDER_OUTPUT_PATH.isKey(args[i]) && i + 1 < args.length) output = Paths.get(args[++i]);
			else files.add(new File(args[i]));
		}
		if (output == null || !RvUtilFile.ensureFolderExists(output)) {
			Rvlog.logger.error("No output folder: " + MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey() + " <folder> is needed");
			return;
		}

		FileTableManager table = new FileTableManager();
		JFrame frame = new JFrame("MySurvey_Import " + output);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.add(new JScrollPane(table.getFilesTable()));
		frame.setSize(1000, 300);
		frame.setVisible(true);

		// modal: returns once the options are accepted or discarded
		MySurvey_ImportOptions_Dialog optionsDialog = new MySurvey_ImportOptions_Dialog(frame);
		optionsDialog.setVisible(true);
		ImportOptions options = optionsDialog.getImportOptions();
		if (files.isEmpty()) {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) files.addAll(Arrays.asList(chooser.getSelectedFiles()));
		}

		RvMutable.Int stationID = new RvMutable.Int(1);
		for (File file : files) {
			List<ImportFileObject> fileObjects = ImportFileObject.importFile(file, stationID, options, table, true, false, true, false, true, true);
			if (fileObjects == null) Rvlog.logger.error("Not an importable file: " + file);
			else fileObjects.forEach(table::addObject);
		}
		for (int row = 0; row < table.Count(); row++) {
			ImportFileObject fileObject = table.getRecord(row);
			if (fileObject.getProgress() == ImportFileObject.ErrorType.READERROR.getIndex()) continue;	// its header was found unreadable
			try {
				fileObject.doAnalyzeImportFile(options);
			} catch (RuntimeException e) {
				// a file whose header cannot be read is shown as such and left out
				Rvlog.logger.error("Cannot read " + fileObject.getFile() + ": " + e);
				fileObject.setProgress(ImportFileObject.ErrorType.READERROR.getIndex());
				fileObject.setComment(e.getMessage());
				continue;
			}
			fileObject.doConversion(output, RvUtil.OperatingSystem.userName(), options, false, RvTask.NULL());
			fileObject.setProgress(fileObject.getConversionState() == 1 ? 100 : ImportFileObject.ErrorType.PROCESSERROR.getIndex());
		}
	}
}
