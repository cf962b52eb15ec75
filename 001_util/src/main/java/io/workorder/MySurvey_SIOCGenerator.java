package io.workorder;

import converter.MySurveyImportParameters;

import java.nio.file.Path;
import java.nio.file.Paths;

import util.indexation.SpatialIndexingParams;

/**
 * The SIOC generator that the manager toolbar launches as
 * {@code MySurvey_SIOCGenerator --input <project>/STRUCTURE --output <project>/SIOC}: the locators of the input folder
 * are indexed into an octree in the output folder, with the settings of the work order's console tool.
 */
public class MySurvey_SIOCGenerator {

	public static void main(String[] args) {
		System.exit(run(args) == null ? 0 : 1);
	}

	/** @return null once the octree is written, else what went wrong */
	public static Exception run(String[] args) {
		Path input = null, output = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (MySurveyImportParameters.FOLDER_INPUT_PATH.isKey(args[i])) input = Paths.get(args[++i]);
			else if (MySurveyImportParameters.FOLDER_OUTPUT_PATH.isKey(args[i])) output = Paths.get(args[++i]);
		}
		// refused as the console tool refuses them: a missing input folder, an output folder holding anything
		if (input == null || !input.toFile().exists()) {
			System.out.println("Folder doesn't exist. sorry");
			return new IllegalArgumentException("no input folder: " + input);
		}
		if (output == null || output.toFile().exists() && output.toFile().listFiles().length > 0) {
			System.out.println("Folder isn't empty. chose another or empty it");
			return new IllegalArgumentException("output folder missing or not empty: " + output);
		}
		SpatialIndexingParams params = SpatialIndexingParams.createDefaultFlatParams();
		params.sourcePath = input;
		params.indexationDir = output;
		params.m_sourceType = SourceType.SourceTypeImport.LOCATORS;
		params.setDefaultMaxDistance(50);
		params.gridSize = 200;
		Exception e = new RvOctreeCreationWorkOrder(params).doSync(null, System.out::println);
		System.out.println(e == null ? "Flat Octree Generation Done!" : "Flat Octree Generation failed: " + e);
		return e;
	}
}
