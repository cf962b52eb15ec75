/*
 * Holds one calibration pairing between a reference image and an image to fit: locator files,
 * image files, a marker on each image and each image size. The public fields are set directly and
 * must be filled before either write method runs. The horizontal offset between the two markers,
 * taken as a fraction of each image's width, is turned into a rotation angle over a full turn.
 * writeDeltaRotationInLocatorFile writes that angle through RvLocator.
 * copyReferenceMatrixInLocatorFile rewrites the to-fit locator text directly, copying the
 * reference axes and position and setting the IMAGE ROTATION entry.
 */
package calibration;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import pov.RvLocator;

import tuples.Points;

import util.logging.Rvlog;

public class RvCalibrationJob
{

	public String name = null;
	public String id = null;

	public String referenceLocatorPath = null;
	public String referenceLocatorFileName = null;
	public String referenceImageFileName = null;

	public String toFitLocatorPath = null;
	public String toFitLocatorFileName = null;
	public String toFitImageFileName = null;

	public RvImageMarker markerReference = null;
	public RvImageMarker markerToFit = null;

	/**
	 * x holds the width and y the height, as the Dimension(x, y) conversions below show.
	 */
	public Points.Point2i sizeImageReference = null;
	public Points.Point2i sizeImageToFit = null;

	public RvCalibrationJob()
	{
	}

	public boolean done = false;

	public String name()
	{
		return name;
	}

	/**
	 * Backslashes are normalised first, so "a\\b/c.jpg" becomes "c.jpg"; a null name gives "".
	 */
	public String shortName()
	{
		if(name == null)
			return "";
		String str = name.replace("\\", "/");
		if(!str.contains("/"))
			return str;
		int ind = str.lastIndexOf("/");
		return str.substring(ind + 1);
	}

	public String id()
	{
		return id;
	}

	public String referenceLocatorPath()
	{
		return referenceLocatorPath;
	}

	public String referenceLocatorFileName()
	{
		return referenceLocatorFileName;
	}

	public String referenceImageFileName()
	{
		return referenceImageFileName;
	}

	public String toFitLocatorPath()
	{
		return toFitLocatorPath;
	}

	public String toFitLocatorFileName()
	{
		return toFitLocatorFileName;
	}

	public String toFitImageFileName()
	{
		return toFitImageFileName;
	}

	public boolean done()
	{
		return done;
	}

	/**
	 * Returns one of two fixed labels depending on done.
	 */
	public String status()
	{
		if(done == true)
			return "CALIBREE";
		else
			return "A calibrer";
	}

	public void setMarkerReference(RvImageMarker marker)
	{
		markerReference = marker;
	}

	public void setMarkerToFit(RvImageMarker marker)
	{
		markerToFit = marker;
	}

	/**
	 * Needs both markers and both size fields set, and it dereferences them without checks.
	 */
	public void writeDeltaRotationInLocatorFile(boolean fullMatrixUpdate)
	{
		RvLocator destLocator = new RvLocator(Paths.get(toFitLocatorFileName), null, true);
		RvImageMarker reference = markerReference;
		RvImageMarker toFit = markerToFit;
		Dimension sizeRef = new Dimension(sizeImageReference.x, sizeImageReference.y);
		Dimension sizeFit = new Dimension(sizeImageToFit.x, sizeImageToFit.y);
		double imageDeltaRotation = getRotationDifference(reference, toFit, sizeRef, sizeFit);

		destLocator.overwriteDeltaRotationInFile(imageDeltaRotation, fullMatrixUpdate);
	}

	/**
	 * Takes each image size from the marker's own bufferDim.
	 */
	public static double getRotationDifference(RvImageMarker reference, RvImageMarker toFit)
	{
		return getRotationDifference(reference, toFit, reference.bufferDim(), toFit.bufferDim());
	}

	/**
	 * Example: a to-fit marker at x=300 in width 1000 gives 0.3, and a reference at x=200 in width
	 * 800 gives 0.25; the delta 0.05 times 2π is about 0.314 radians. The result is positive when
	 * the to-fit marker sits further right, relative to its width.
	 */
	public static double getRotationDifference(RvImageMarker reference, RvImageMarker toFit, Dimension sizeImageRef,
			Dimension sizeImageToFit)
	{
		double deltaWpercent;
		double imageDeltaRotation;
		Points.Point2f positionReference = reference.position();
		Points.Point2f positionToFit = toFit.position();
		// horizontal offset as a fraction of the image width, converted to an angle over a full turn
		deltaWpercent =
				(positionToFit.x / sizeImageToFit.width) - (positionReference.x / sizeImageRef.width);
		imageDeltaRotation = deltaWpercent * 2 * Math.PI;
		return imageDeltaRotation;
	}

	/**
	 * Each precondition failure below is logged and returns before the locator file is read or
	 * written.
	 */
	public void copyReferenceMatrixInLocatorFile()
	{
		Rvlog.logger.info("Applying rotation value to: " + toFitLocatorFileName);

		File reffile = new File(referenceLocatorFileName);
		if(!reffile.exists())
		{
			Rvlog.logger.error("can't find SCAN locator file: " + referenceLocatorFileName);
			return;
		}

		RvLocator sourceLocator = new RvLocator(Paths.get(referenceLocatorFileName), null, true);

		Path fullPath = sourceLocator.getPathLocFile();

		if(!fullPath.toFile().exists())
		{
			Rvlog.logger.error("can't find SCAN locator: " + referenceLocatorFileName);
			return;
		}

		File toFitfile = new File(toFitLocatorFileName);
		if(!toFitfile.exists())
		{
			Rvlog.logger.error("can't find UHD locator: " + toFitLocatorFileName);
			return;
		}


		// -- Calculate delta Rotation --

		Points.Point2f positionReference = markerReference.position();

		if(positionReference == null)
		{
			Rvlog.logger.error("Error: positionReference is null for ref locator: " + referenceLocatorFileName);
			return;
		}

		Points.Point2f positionToFit = markerToFit.position();

		if(positionToFit == null)
		{
			Rvlog.logger.error("Error: positionToFit is null for dest locator: " + toFitLocatorFileName);
			return;
		}

		if(sizeImageReference == null)
		{
			Rvlog.logger.error("Error: sizeImageReference is null for ref locator: " + referenceLocatorFileName);
			return;

		}

		if(sizeImageToFit == null)
		{
			Rvlog.logger.error("Error: sizeImageToFit is null for dest locator: " + toFitLocatorFileName);
			return;
		}


		// Same formula as getRotationDifference, with widths taken from the Point2i x fields.
		double deltaWpercent = (positionToFit.x / sizeImageToFit.x) - (positionReference.x / sizeImageReference.x);
		double imageDeltaRotation = deltaWpercent * 2 * Math.PI;	

		// An exact zero means the markers sit at the same relative column, so the file is left
		// untouched.
		if(imageDeltaRotation == 0)
		{
			Rvlog.logger.warn("Warning: Rotation value is zero, Locator will not be updated: " + toFitLocatorFileName);
			return;
		}

		// -- END Calculate delta Rotation --


		// -- Copy reference matrix values to Rotation+delta locator --

		ArrayList<String> theLines = new ArrayList<String>();
		// The whole file is read into memory, edited line by line and then written back over the
		// same path.
		try (FileReader fileReader = new FileReader(toFitLocatorFileName))
		{
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = null;

			while ((line = bufferedReader.readLine()) != null)
				theLines.add(line);


			int i = 0;
			String[] tmpSplit;

			int indexImageRotationLine = -1;
			int indexPixelTypeLine = -1;

			for(String aLine : theLines)
			{
				// Only lines with text after "::" are considered, because split drops trailing
				// empty strings, so "KEY::" gives length 1. The key must match exactly, with no
				// surrounding spaces.
				tmpSplit = aLine.split("::");
				if(tmpSplit.length > 1)
				{
					switch (tmpSplit[0])
					{
						case "SCANNER AXIS X":
							// Axes are remapped: written X comes from reference X, written Y from
							// reference Z and written Z from reference Y. Each one, like the
							// position, is written as (-x, z, y).
							theLines.set(i, "SCANNER AXIS X:: " + (-sourceLocator.axisX().x) + " " + sourceLocator.axisX().z
									+ " " + sourceLocator.axisX().y);
							break;

						case "SCANNER AXIS Y":
							theLines.set(i, "SCANNER AXIS Y:: " + (-sourceLocator.axisZ().x) + " " + sourceLocator.axisZ().z
									+ " " + sourceLocator.axisZ().y);
							break;

						case "SCANNER AXIS Z":
							theLines.set(i, "SCANNER AXIS Z:: " + (-sourceLocator.axisY().x) + " " + sourceLocator.axisY().z
									+ " " + sourceLocator.axisY().y);
							break;


						case "SCANNER POSITION":
							theLines.set(i, "SCANNER POSITION:: " + (-sourceLocator.position().x) + " "
									+ sourceLocator.position().z + " " + sourceLocator.position().y);
							break;
						case "PIXEL TYPE":
							// i tracks the list index because the for-each loop gives none.
							indexPixelTypeLine = i;
							break;
						case "IMAGE ROTATION":
							indexImageRotationLine = i;
							break;
					}
				}
				i++;
			}

			// The IMAGE ROTATION line replaces an existing one. Otherwise it is inserted at the
			// PIXEL TYPE index, which pushes that line down, or appended when neither exists.
			if(indexImageRotationLine == -1)
			{
				if(indexPixelTypeLine == -1)
				{
					theLines.add("IMAGE ROTATION:: " + imageDeltaRotation);
				}
				else
				{
					theLines.add(indexPixelTypeLine, "IMAGE ROTATION:: " + imageDeltaRotation);
				}
			}
			else
			{
				theLines.set(indexImageRotationLine, "IMAGE ROTATION:: " + imageDeltaRotation);
			}

			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			// A read failure is only logged, and the write below still runs with whatever lines
			// were collected.
			Rvlog.logger.error("Error in copiing reference matrix in locator file : " + Rvlog.toString(ex));
		}

		// Write updated lines into locator file
		PrintWriter outLocator = null;

		// FileWriter truncates the file on open, and println ends each line with the platform line
		// separator.
		try (FileWriter outFile_locator = new FileWriter(toFitLocatorFileName);)
		{
			outLocator = new PrintWriter(outFile_locator);
			if(outLocator != null)
			{
				for(String aLine : theLines)
					outLocator.println(aLine);

				outLocator.close();
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Error in copiing reference matrix in locator file : " + Rvlog.toString(e));
		}
		// -- END Copy reference matrix values to Rotation+delta locator
	}
}
