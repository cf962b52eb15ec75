package util.indexation;

import io.files.CloudFileFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.loaders.IncorrectFormatException;

import tasks.RvTask;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

/*
*
* Define the fields and methods used in both values or colored RvPointCloudBase
*/
public class RvPointCloudBaseSupportFields {

    /**
    *
    * contains the classes expected from the parameters in a line
    * example: "0.226681 -76.375885 -14.223785 0.127451 139 181 219"
    * in this case the position is defined by 3 Floats,
    * the intensity is a Float
    * and the color is defined by 3 Integers
    */
    public static final Class<?>[] LINE_PARAM_TYPES = new Class<?>[] {

        Float.class, Float.class, Float.class,      //  position XYZ
        Float.class,                                //  intensity
        Integer.class, Integer.class, Integer.class // color RGB 0-255


    };



    /**
     * Write records to file
     *
     * @param writer
     * @param vRecords
     * @param bGrayscale
     * @throws IOException
     */
    public static void appendRecordsAscii(
            BufferedWriter writer,
            List<IRvSpatialIndexingRecord> vRecords, boolean bGrayscale) throws IOException {

        for (IRvSpatialIndexingRecord record : vRecords) {
            writeLine(writer, record, bGrayscale);
        }

    }

    public static IRvSpatialIndexingProvider providerFrom(File fileToRead,
            CloudFileFormat format) {

        try {
            // Returns null instead of throwing when the provider cannot open the file, so callers
            // must check for null.
            return new RvAsciiIndexingProvider(format, fileToRead);
        } catch (IOException e) {
            Rvlog.logger.error("error creating provider :");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }

    }

    /**
     * The number of lines to skip at the beginning of the file
     *
     * @param format the format of the file
     * @return the starting line: meaning should start to read from that line
     */
    static int linesToSkip(CloudFileFormat format) {

        // A PTS file starts with one header line holding the point count, so reading begins after
        // it; other formats have no header.
        switch (format) {
            case PTS:
                return 1;
            default:
                return 0;
        }

    }

    /**
     * count the number of lines in the file
     *
     * @param file the point cloud file
     * @return the number of lines
     */
    static int countLines(File file, CloudFileFormat format) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file));) {
             String line;

            // For PTS the count comes from the header line, not from the file content, so a
            // malformed header throws NumberFormatException, which this method does not catch.
            // The header line itself is counted too, as the caller skips it.
            switch (format) {
                case PTS:
                    line = reader.readLine();
                    return Integer.parseInt(line) + 1;
                case XYZ:

                    int lines = 0;
                    FileInputStream is = new FileInputStream(file);
                    byte[] c = new byte[1024 * 8]; // 8 Ko
                    int readChars;
                    // For XYZ the newline bytes are counted, so a last line with no trailing
                    // newline is not counted.
                    while ((readChars = is.read(c)) != -1) {
                        for (int i = 0; i < readChars; ++i) {
                            if (c[i] == '\n') {
                                ++lines;
                            }
                        }
                    }
                    is.close();

                    return lines;

                default:
                    // -1 signals an unsupported format or a read error.
                    return -1;

            }

        } catch (IOException e) {

            Rvlog.logger.error("error counting lines in file : " + file);
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return -1;
    }

    /**
     * Write the record to the file
     *
     * @param writer
     * @param record
     * @throws IOException
     */
    public static void writeLine(BufferedWriter writer, IRvSpatialIndexingRecord record, Boolean bGrayscale) throws IOException {

        Color c = new Color(record.getColor());
        Points.Point3f pt = record.getCoords();
        float intensityvalue = record.getIntensity();

        // x,y,z swapped
        String line = String.format(Locale.US,
                "%.5f %.5f %.5f %.5f", -pt.x, pt.z, pt.y, intensityvalue);

        // Grayscale output has only 4 columns, which lineToRecord rejects because it expects 7.
        if (!bGrayscale) {
            line = line + " " + RvUtilParsing.writeColor(c);
        }
        // Lines end with CRLF whatever the platform; readLine on the way back accepts this.
        writer.write(line + "\r\n");

    }

    /**
     * Read a line from the BufferedReader
     *
     * @param reader the reader
     * @param record the target record (for mutability reasons)
     * @param bCheck when true the format is tested before parsing
     * @return false when the end of the stream is reached, true otherwise
     * @throws IOException
     * @throws IncorrectFormatException
     */
    static boolean readLine(BufferedReader reader,
            IRvMutableSpatialIndexingRecord record, boolean bCheck)
            throws IOException, IncorrectFormatException {
        String line = reader.readLine();
        // A null line marks end of stream; a blank line is not treated as the end and fails
        // parsing instead.
        if (line == null) {
            return false;
        }
        lineToRecord(line, record, bCheck);
        return true;
    }

    /**
     * Parse the record from a line without parsing check
     *
     * @param line the line to parse
     * @return the record
     */
    public static IRvSpatialIndexingRecord lineToRecord(String line) {
        return lineToRecord(line, false);
    }

    /**
     * Parse the record from a line
     *
     * @param line the line to parse
     * @param bCheck when true the format is tested before parsing
     * @return the record
     */
    public static IRvSpatialIndexingRecord lineToRecord(String line, boolean bCheck) {

        IRvMutableSpatialIndexingRecord record;
        record = new IRvMutableSpatialIndexingRecord.Default();
        lineToRecord(line, record, bCheck);
        return record;

    }

    /**
     * Parse the record from a line: line format should be: [x,y,z,I,R,G,B]
     *
     * @param line the line to parse
     * @param record the record mutable object
     */
    public static void lineToRecord(String line, IRvMutableSpatialIndexingRecord record,
            boolean bCheck) throws IncorrectFormatException {

        String[] vNums = line.split(" ");

        // Exactly 7 space-separated fields are required; a single space is the only separator, so
        // doubled spaces or tabs change the count and the line is rejected.
        if (vNums.length != 7) {
            throw new IncorrectFormatException("Expecting 7 params per line, but found "
                    + vNums.length + ":  " + line);
        }

        // The type check is optional because it parses every field twice; when it is skipped, a
        // non-integer color field still fails in Integer.parseInt, but only when intensity is 0.
        if (bCheck) {
            testParams(vNums);
        }

        // Column 0 is negated and columns 1 and 2 are read as z then y, which mirrors writeLine's
        // output order and restores the record's own axes.
        float x = -RvUtilParsing.string2Number(vNums[0], 0).floatValue();
        float z = RvUtilParsing.string2Number(vNums[1], 0).floatValue();
        float y = RvUtilParsing.string2Number(vNums[2], 0).floatValue();
        float intensity = RvUtilParsing.string2Number(vNums[3], 0).floatValue();

        // Intensity is clamped to [0,1] and scaled to a byte, e.g. 0.127451 gives (int)(255 *
        // 0.127451) = 32; values above 1 give 255, negatives give 0.
        int intensityByte = (int) (255.0f * RvUtil.clamp(intensity, 0.0f, 1.0f));
        int argb;

        // An intensity of exactly 0 means the RGB columns carry the color. Any other value
        // replaces the color with a gray level whose alpha equals that level, while the RGB path
        // uses alpha 0.
        if (intensity == 0.0f) {
            //  read color per vertex
            int r = Integer.parseInt(vNums[4]);
            int g = Integer.parseInt(vNums[5]);
            int b = Integer.parseInt(vNums[6]);
            argb = RvUtilImage.toARGBFast(0, r, g, b);
        } else {
            // use intensity as gray level instead of the vertex color
            argb = RvUtilImage.toARGBFast(intensityByte, intensityByte, intensityByte, intensityByte);
        }

        record.set(x, y, z, argb);

    }

    /**
     * Test if a set of parameters in a line corresponds to the expected format
     *
     * @param vParams the parameters to be tested
     * @throws IncorrectFormatException if the parameters do not match the
     * format
     */
    protected static void testParams(String[] vParams) throws IncorrectFormatException {
        // Because the field count is not checked here, more than 7 values would run past
        // LINE_PARAM_TYPES; lineToRecord only calls this after confirming exactly 7.
        Class<?>[] vTypes = new Class<?>[vParams.length];

        boolean bSuccess = true;

        // All fields are examined before throwing so that the message lists every expected and
        // found type, not just the first mismatch.
        for (int i = 0; i < vParams.length; i++) {
            vTypes[i] = getType(vParams[i]);
            if (!isExpected(LINE_PARAM_TYPES[i], vTypes[i])) {
                bSuccess = false;
            }
        }

        if (!bSuccess) {
            // error
            StringBuilder sExpected = new StringBuilder("[");
            StringBuilder sFound = new StringBuilder("[");
            for (int j = 0; j < vParams.length; j++) {
                sExpected.append(LINE_PARAM_TYPES[j].getSimpleName());
                sFound.append(vTypes[j] == null ? "null" : vTypes[j].getSimpleName());
                if (j < vParams.length - 1) {
                    sExpected.append(", ");
                    sFound.append(", ");
                }
            }
            sExpected.append("]");
            sFound.append("]");

            String sErr = "Failed to parse line [x,y,z,I,R,G,B]:\n"
                    + "Expected:\t" + sExpected + "\n"
                    + "Found:\t\t" + sFound;

            throw new IncorrectFormatException(sErr);
        }
    }

    /**
     * Test if the expected class matches the provided class
     *
     * @param clsExpected the expected class
     * @param clsProvided the provided class
     * @return true if they match or if clsExpected allows a cast
     */
    protected static boolean isExpected(Class<?> clsExpected, Class<?> clsProvided) {
        if (clsExpected == clsProvided) {
            return true;
        } else if (clsProvided == null) {
            return false;
        } else if (clsExpected == Float.class) {
            // you may cast integer to float
            return true;
        }
        return false;
    }

    /**
     * Returns the type corresponding to the string parameter
     *
     * @param str
     * @return
     */
    public static Class<?> getType(String str) {
        // Integer is tested first because an integer string would also pass the float test; the
        // order keeps "139" typed as Integer for the color columns.
        if (RvUtilFrom.isInteger(str)) {
            return Integer.class;
        } else if (RvUtilFrom.isFloat(str)) {
            return Float.class;
        }
        return null;
    }

    /**
     * Create a new point cloud file from a point cloud : a list of records
     *
     * @param records
     * @param pathOut
     * @param task
     * @param formatExport
     * @return the result object if the process was successful, null otherwise.
     * To get the new nb of pts: return.getConfigurationItem("NB POINTS HR");
     * To get the bb: return.getConfigurationItem("BOUNDING BOX");
     */
    public static RvConfigurationManager createPointCloudFile(List<IRvSpatialIndexingRecord> records, Path pathOut, RvTask task, CloudFileFormat formatExport) {

        // A null or empty list produces no file and returns null, so callers cannot tell this
        // apart from a failure.
        if (RvUtil.isNullOrEmpty(records)) {
            return null;
        }

        Path pathOut_parent = pathOut.getParent();
        String filename = pathOut.getFileName().toString();
        Path pathOut_tmp = pathOut_parent.resolve(filename + "_tmp");
        Path currPathOut = pathOut;

        // Only PTS and XYZ are supported; PTS writes to the temporary path and XYZ writes straight
        // to the final path. A null format throws on the switch before the warning can be logged.
        switch (formatExport) {
            case PTS:
                currPathOut = pathOut_tmp;
                break;
            case XYZ:
                currPathOut = pathOut;
                break;
            default:
                Rvlog.logger.warn("Unsupported cloud file format: " + (formatExport == null ? "null" : formatExport.toString()));
                return null;
        }

        if (task != null) {
            task.setCancellable(true);
        }
        // A null progress handle aborts the export before any file is created.
        RvUtilPointCloud.TaskProgress taskProgress = RvUtilPointCloud.startTaskProg(task);
        if (taskProgress == null) {
            return null;
        }

        final int nbPts = records.size();
        final RvBoundingBox bb = new RvBoundingBox();

        switch (formatExport) {
            case PTS:
            case XYZ:

                RvUtilFile.ensurePathToFileExists(currPathOut);

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(currPathOut.toFile()));) {

                    int prevProgress;
                    int nbProcessed = -1;
                    int progress = 0;
                    prevProgress = task != null ? task.getProgress() : progress;

                    for (IRvSpatialIndexingRecord record : records) {

                        nbProcessed++;

                        // Check for cancellation request
                        if (task != null && task.isRequestingCancellation()) {
                            task.setCancellable(true);
                            // Cancelling returns null and leaves the partially written file in
                            // place; the try-with-resources still closes the writer.
                            return null;
                        }

                        writeLine(writer, record, false);
                        bb.add(record);

                        // nbProcessed starts at -1 and is incremented before use, so the first
                        // record gives 0% and the last gives (nbPts-1)/nbPts, never reaching 100
                        // inside the loop.
                        progress = (int) (100.0f * nbProcessed / nbPts);

                        // update progress
                        if (task != null && prevProgress != progress) {
                            task.setCancellable(true);
                            task.getNotif().setPercent(progress);
                        }

                    }
                } catch (IOException ioe) {
                    Rvlog.logger.error("Error in export point cloud in file : " + Rvlog.toString(ioe));
                    if (task != null) {
                        task.setCancellable(true);
                    }
                    return null;
                }

                // PTS needs the point count as its first line, but the count is known only after
                // all records are written, so the data goes to "<name>_tmp" first and is then
                // copied after the header.
                if (formatExport == CloudFileFormat.PTS) {
                    // PTS needs the point count as header: copy the temporary file after it
                    try {
                        File inFile = currPathOut.toFile();
                        FileInputStream fis = new FileInputStream(inFile);
                        BufferedReader in = new BufferedReader(new InputStreamReader(fis));

                        FileOutputStream fos = new FileOutputStream(pathOut.toFile());
                        PrintWriter out = new PrintWriter(fos);

                        // The header is the size of the list, which matches the number of lines
                        // written because every record produces exactly one line.
                        out.println(nbPts);

                        String thisLine = "";
                        while ((thisLine = in.readLine()) != null) {
                            out.println(thisLine);
                        }
                        out.flush();
                        out.close();
                        in.close();
                        if (out.checkError()) {
                            throw new IOException("error writing file : " + pathOut);
                        }

                        // The temporary file is deleted only after a successful copy; if the copy
                        // fails, the error is logged, the temp file may remain, and the method
                        // returns null.
                        inFile.delete();
                    } catch (Exception ex) {
                        Rvlog.logger.error("error in createPointCloudFile");
                        Rvlog.logger.error(Rvlog.toString(ex));
                        if (task != null) {
                            task.setCancellable(true);
                        }
                        return null;
                    }

                }

                if (task != null) {
                    task.setCancellable(true);
                }

                final RvConfigurationManager resultMgr = new RvConfigurationManager();
                resultMgr.setConfigurationItem("NB POINTS HR", Integer.valueOf(nbPts));
                resultMgr.setConfigurationItem("BOUNDING BOX", bb);

                return resultMgr;

            default:
                Rvlog.logger.warn("Unsupported cloud file format: " + (formatExport == null ? "null" : formatExport.toString()));
                return null;

        }

    }

}
