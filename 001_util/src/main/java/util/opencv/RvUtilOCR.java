/*
 * Wraps an external OCR command-line executable. An instance holds input and output paths, an
 * input kind and tuning parameters; run() validates them, builds the argument list and launches
 * the executable from its own folder, then reports the captured output and exit code through a
 * notification. The static run(RvLocator) helpers derive those paths from a locator: they create a
 * temporary output folder and choose between a single high-resolution JPG and a stitched UHD
 * folder. The tuning flags are sent only when USE_PADDLE_OCR is false; while it is true, only the
 * four positional arguments are passed.
 */
package util.opencv;

import demolition.RvDemoManager;

import java.io.StringWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.images.ImageFileExt;
import util.io.RvUtilCommandLine;

public class RvUtilOCR
{
	/**
	 * The lowercase constant name is the fourth positional argument, e.g. STITCHED_UHD_FOLDER is
	 * sent as stitched_uhd_folder.
	 */
	public enum InputTypeOCR
	{
		FOLDER, SINGLE_IMAGE, STITCHED_UHD_FOLDER, UHD_LOCATOR
	}

	/**
	 * Selects which executable getExecutablePath returns and whether run appends the tuning flags;
	 * while true, the parameter fields below do not reach the command line.
	 */
	private static final Boolean USE_PADDLE_OCR = true;

	@NotNull public final Path m_pathInput, m_pathOutput;
	@NotNull public final InputTypeOCR m_eInputType;

	// parameters, mainly used for EasyOCR. Not yet fully used with paddleOCR
	public boolean m_isPanoramic = true;
	/**
	 * The bounds in these trailing comments are enforced by isValid, which rejects values below 1.
	 */
	public int m_iStepsHoriz = 16;// [1;inf)
	public int m_iStepsVert = 8;// [1;inf)
	public int m_fOverlapPortion = 0;
	public int m_iDownscaleFactor = 1;
	public int m_iMinChars = 2;
	public float m_fMinConfidence = 0.5f;
	public boolean m_isCuda = true;
	public int m_iTilesHoriz = 1;// number of horizontal segments to split into before processing.
	public int m_iTilesVert = 1;// number of vertical segments to split into before processing.
	@NotNull public String m_sPrefix = "";

	@NotNull public final IRvNotification m_notif;

	private static final Path PATH_TO_OCR = Paths.get("//10.149.50.100", "base", "MySurvey_Resources", "Quadrica_Utilitaires", "OCR");

	/**
	 * In a development environment the path resolves under the shared OCR folder; otherwise the
	 * configured application path is used as is. isValid requires the result to exist, and run
	 * uses its parent folder as the working directory.
	 */
	public static Path getExecutablePath()
	{
		if (RvDebug.isDevelopmentEnvironment())
		{
			Path exePath;

			if (usePaddleOCR())
				exePath = Paths.get("PaddleOCR", "PaddleOCR_v1_0_3", "dist", "main", "main.exe");
			else
				exePath = Paths.get("EasyOCR", "BUILD_31_07_2024_v2", "build", "main", "main.exe");

			return PATH_TO_OCR.resolve(exePath);
		}
		else
		{
			return Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH());
		}
	}

	private static boolean usePaddleOCR()
	{
		return USE_PADDLE_OCR;
	}

	/**
	 * A null input type defaults to FOLDER and a null notification to NullNotification.NULL, so
	 * the rest of the class calls m_notif without null checks; null paths throw
	 * NullPointerException.
	 */
	public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput, @Nullable InputTypeOCR eInputType, @Nullable IRvNotification notif)
	{
		m_pathInput = Objects.requireNonNull(pathInput);
		m_pathOutput = Objects.requireNonNull(pathOutput);
		m_eInputType = eInputType == null ? InputTypeOCR.FOLDER : eInputType;
		m_notif = notif == null ? NullNotification.NULL : notif;
	}

	public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput, @Nullable InputTypeOCR eInputType)
	{
		this(pathInput, pathOutput, eInputType, null);
	}

	public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput)
	{
		this(pathInput, pathOutput, null);
	}

	/** Runs then returns the exit code */
	public int run()
	{
		if (!isValid())
		{
			m_notif.addError("Unprepared/invalid params");
			return -1;
		}

		// Argument order is executable, input path, output path, input kind, then any optional
		// flags.
		List<String> list = new ArrayList<>();

		list.add(getExecutablePath().toString()); // Executable
		list.add(m_pathInput.toString());
		list.add(m_pathOutput.toString());

		list.add(m_eInputType.name().toLowerCase());

		if (!RvUtilOCR.usePaddleOCR())
		{
			// EasyOCR arguments
			list.add("-p");
			list.add(Boolean.toString(m_isPanoramic));

			list.add("-sh");
			list.add(Integer.toString(m_iStepsHoriz));

			list.add("-sv");
			list.add(Integer.toString(m_iStepsVert));

			list.add("-ov");
			list.add(Integer.toString(m_fOverlapPortion));

			list.add("-df");
			list.add(Integer.toString(m_iDownscaleFactor));

			list.add("-ncm");
			list.add(Integer.toString(m_iMinChars));

			list.add("-cm");
			list.add(Float.toString(m_fMinConfidence));

			list.add("-gpu");
			list.add(Boolean.toString(m_isCuda));

			// Tile counts of 1 are the defaults and are left off the command, as is an empty
			// prefix.
			if (m_iTilesHoriz != 1)
			{
				list.add("-th");
				list.add(Integer.toString(m_iTilesHoriz));
			}

			if (m_iTilesVert != 1)
			{
				list.add("-tv");
				list.add(Integer.toString(m_iTilesVert));
			}
			if (!m_sPrefix.isEmpty())
			{
				list.add("-pre");
				list.add(m_sPrefix);
			}
		}

		StringWriter writer = new StringWriter(1000);

		// The process output is captured in writer and relayed as one info message after the
		// process returns.
		int ret = RvUtilCommandLine.runCommand(writer, getExecutablePath().getParent().toFile(), list.toArray(new String[0]));

		m_notif.addInfo(writer.toString());
		m_notif.addInfo("Execution completed with result: " + ret);
		m_notif.finish();

		return ret;
	}

	/**
	 * The executable, input and output paths are checked first, and each failure adds an error
	 * message. The numeric range checks return false silently, so for example m_fMinConfidence =
	 * 0.04f fails with no message and run reports only its generic error.
	 */
	public boolean isValid()
	{
		var executablePath = getExecutablePath();
		if (!executablePath.toFile().exists())
		{
			m_notif.addError(executablePath + " does not exist!");
			return false;
		}

		if (!m_pathInput.toFile().exists())
		{
			m_notif.addError(m_pathInput + " does not exist!");
			return false;
		}

		if (!m_pathOutput.toFile().exists())
		{
			m_notif.addError(m_pathOutput + " does not exist!");
			return false;
		}

		if (m_eInputType == null)
		{
			return false;
		}

		if (m_iStepsHoriz < 1)
		{
			return false;
		}

		if (m_iStepsVert < 1)
		{
			return false;
		}

		if (m_fOverlapPortion < 0)
		{
			return false;
		}

		if (m_iMinChars < 1)
		{
			return false;
		}

		if (m_fMinConfidence < 0.05f)
		{
			return false;
		}

		if (m_iDownscaleFactor < 1)
		{
			return false;
		}

		return true;
	}

	/**
	 * Creates a progress notification titled with the locator name, runs OCR with it and finishes
	 * it before returning the success flag.
	 */
	public static boolean run(@NotNull RvLocator loc)
	{
		var notif = RvDemoManager.getInstance().createDemoProgressNotif(RvTranslation.getString("ContextualMenuManager.ttc.ocrSingle") + ": " + loc.getName());
		notif.setText(RvTranslation.getString("ContextualMenuManager.ttc.ocrWait"));

		boolean res = RvUtilOCR.run(loc, notif);

		notif.finish();
		return res;
	}

	public static boolean run(@NotNull RvLocator loc, @Nullable IRvNotifProgress notif)
	{
		// MSL locators are refused because their images would first have to be extracted to plain
		// files.
		if (loc.isMSL())
		{
			if (notif != null)
				notif.addError("OCR is NOT yet supported for MSL files. Would require exctracting the image(s) first.");
			return false;
		}

		// prepare output
		Path pathOut;
		try
		{
			// A temporary directory named after the locator receives the results; if it already
			// exists, the exception is reported and nothing runs.
			pathOut = RvUtilFile.createTempDirHolding(loc.name(), 100.f);
		}
		catch (FileAlreadyExistsException e)
		{
			if (notif != null)
				notif.addException(e);
			return false;
		}

		// prepare input
		Path pathInput = loc.getPathImagesDir();
		// A non-UHD locator points at one file, the high-resolution color image base name with a
		// .jpg extension, while a UHD locator passes the images folder itself.
		if (!loc.isUHD())
		{
			String sNameFile = loc.getParams().generateImageBaseName(LocImageType.HIGH_RES_COLOR);
			pathInput = pathInput.resolve(ImageFileExt.JPG.ensureAppend(sNameFile, false));
		}

		// generate params
		RvUtilOCR.InputTypeOCR eType = loc.isUHD() ? InputTypeOCR.STITCHED_UHD_FOLDER : InputTypeOCR.SINGLE_IMAGE;
		RvUtilOCR params = new RvUtilOCR(pathInput, pathOut, eType, notif);

		params.m_isPanoramic = true;

		// run
		if (params.run() != 0)
		{
			// Reached on any nonzero exit code, including -1 when isValid rejected the parameters.
			if (notif != null)
				notif.addError("OCR Failed!");
			return false;
		}

		return true;
	}
}
