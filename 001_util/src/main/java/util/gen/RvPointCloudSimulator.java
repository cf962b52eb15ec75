/*
 * Simulates scanner output for a point cloud: each record passed to register may be filtered, is
 * shaded by a single fixed directional light, may be jittered on each axis within the coordinate
 * precision, and is then either streamed to a text file or kept in memory. The six-argument
 * constructor opens the writer. Each register call writes an accepted point through
 * RvPointCloudBaseSupportFields.writeLine and counts it in nbPts. finish must come last, to flush
 * and close the file. For PTS output the points first go to a side file, because the count must
 * head the final file and is only known once finish runs.
 */
package util.gen;

import io.files.CloudFileFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Vector3;
import tuples.Vectors;

import util.graphics.RvColorHelper;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.logging.Rvlog;

public class    RvPointCloudSimulator
{
    /**
     * Filled only when no writer is open, which happens with the four-argument constructor or when
     * opening the file failed. It stays null until the first accepted point, so getRecords returns
     * null after a run with no points.
     */
    private List<IRvSpatialIndexingRecord>                  m_records;
    private Path                                            m_pathOut;
    private Path                                            m_pathOutTmp;
    private BufferedWriter                                  m_currBufferedWriter;
    private CloudFileFormat                                 m_formatExport;
    /**
     * Counts the points written or stored; a point whose write throws is not counted. finish
     * prints this value as the first line of a PTS file.
     */
    private long                                            nbPts;
    private double                                          m_voxelSize;
    private double                                          m_coordPrecision;   /// precision (~noise) used when saving coordinates
    private Random                                          m_randGen;
    /**
     * When set, register drops every record for which it returns false; null accepts all records.
     */
    private Predicate<IRvSpatialIndexingRecord>             m_conditionToApply;
    private boolean                                         m_bGreyscale        = false;
    private List<Pair<Vector3,Double>>                      m_lightDirAndIntensities;


    public List<IRvSpatialIndexingRecord>   getRecords()                    { return m_records; }
    public Path                             getPointCloudPath()             { return m_pathOut; }
    public double                           getVoxelSize()                  { return m_voxelSize; }
    public double                           getCoordPrecision()             { return m_coordPrecision; }
    public Random                           getRandomGenerator()            { return m_randGen; }
    public void                             setConditionToApply(Predicate<IRvSpatialIndexingRecord> conditionToApply)   { m_conditionToApply = conditionToApply; }
    public boolean                          isGreyScale()                   { return m_bGreyscale; }


    /**
     * Creates a simulator with no output file, so every accepted point is kept in memory. A
     * negative precision is used by its absolute value, and a null generator turns the noise off.
     */
    public RvPointCloudSimulator(double voxelSize, double coordPrecision, boolean bGreyscale, Random randGen)
    {
        m_voxelSize         = voxelSize;
        m_coordPrecision    = Math.abs(coordPrecision);
        m_randGen           = randGen;
        m_bGreyscale        = bGreyscale;

        m_lightDirAndIntensities = new ArrayList<>();
        // Single light of intensity 1.0 shining along the main diagonal; once normalized, each
        // component is about -0.577, that is -1/sqrt(3).
        Vectors.Vector3f directionalLight = new Vectors.Vector3f(-0.707f,-0.707f,-0.707f);
        directionalLight.normalize();
        m_lightDirAndIntensities.add(new Pair<>(directionalLight,new Double(1.0)));
    }

    /**
     * Opens the output at once, truncating any existing file. If opening fails, the writer stays
     * null and register falls back to the in-memory list.
     */
    public RvPointCloudSimulator(Path pathOut, CloudFileFormat formatExport, double voxelSize, double coordPrecision, boolean bGreyscale, Random randGen)
    {
        this(voxelSize, coordPrecision, bGreyscale, randGen);
        m_pathOut           = pathOut;
        m_formatExport      = formatExport;

        switch (m_formatExport)
        {
            case PTS:
                // The PTS header needs the final count, so points go first to a sibling file:
                // cloud.pts becomes cloud.pts_tmp. finish copies that file behind the count and
                // then deletes it.
                m_pathOutTmp        = m_pathOut.resolveSibling(m_pathOut.getFileName().toString()+"_tmp");
                break;

            case XYZ:
                break;

            // An unsupported format is only logged; the writer is still opened on the final path,
            // as for XYZ.
            default:
                Rvlog.logger.error("Unsupported cloud file format: "+ (formatExport==null ? "null" : formatExport.toString()));
                break;
        }

        try
        {
            // write the points as they come
            Path currPathOut = (m_pathOutTmp != null) ? m_pathOutTmp :  m_pathOut;
            FileWriter m_currFileWriter = new FileWriter(currPathOut.toFile());
            m_currBufferedWriter = new BufferedWriter(m_currFileWriter);
        }
        catch (IOException e)
        {
            Rvlog.logger.error("error in PointCloudSimulator");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }


    /**
     * Must follow the last register call; without it, buffered lines may never reach the disk and
     * no PTS file is assembled.
     */
    public void finish()
    {
        // In-memory mode has no file to close.
        if (m_currBufferedWriter == null) { return; }

        // Close the file and the buffers
        try
        {
            m_currBufferedWriter.flush();
            m_currBufferedWriter.close();
        }
        catch (IOException e)
        {
            Rvlog.logger.error("error in finish");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // we have produced a .pts: prepend the point count
        if (m_formatExport == CloudFileFormat.PTS)
        {
            try
            {
                File inFile = m_pathOutTmp.toFile();
                FileInputStream fis = new FileInputStream(inFile);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis));

                FileOutputStream fos = new FileOutputStream(m_pathOut.toFile());
                PrintWriter out = new PrintWriter(fos);
                // The count goes first, then every line of the side file, unchanged.
                out.println(nbPts);

                // transfer the points
                String thisLine = "";
                while ((thisLine = in.readLine()) != null)
                {
                    out.println(thisLine);
                }

                // clean
                out.flush();
                out.close();
                in.close();
                inFile.delete();
            }
            catch (Exception e)
            {
                Rvlog.logger.error("error in terminate");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }


    /**
     * Draws uniformly from a window of width m_coordPrecision centred on val: val 10.0 with
     * precision 0.02 gives a value in [9.99, 10.01). With no generator, or a precision below
     * EPSILON_FLOAT, val is returned unchanged.
     */
    private double getSimulatedCoord(double val)
    {
        if (m_randGen==null || m_coordPrecision < RvAlgoSettings.EPSILON_FLOAT) return val;
        else
        {
            double valMin = val - 0.5*m_coordPrecision;
            double valMax = val + 0.5*m_coordPrecision;
            return m_randGen.nextDouble(valMin,valMax);
        }
    }


    /**
     * Builds a ColoredCoord3D from rec and sets the shaded colour and, if asked, noisy coordinates
     * on it; that object, not rec, is what gets written or stored.
     */
    public void register(@NotNull IRvSpatialIndexingRecord rec, boolean bSimulateNoise)
    {
        if (m_conditionToApply!=null && !m_conditionToApply.test(rec)) return;

        // generate some Gouraud color
        Color shadedCol = RvColorHelper.getGouraudShadedColor(rec.getColor(), rec.getNormal(), m_lightDirAndIntensities);
        IRvMutableSpatialIndexingRecord recShaded = new IRvMutableSpatialIndexingRecord.ColoredCoord3D(rec);
        // Each axis is jittered independently and then narrowed to float.
        if(bSimulateNoise) { recShaded.setCoord((float)getSimulatedCoord(rec.getXD()), (float)getSimulatedCoord(rec.getYD()), (float)getSimulatedCoord(rec.getZD())); }

        int shadedRgb = shadedCol.getRGB();
        // In greyscale mode the shaded RGB is converted before it is stored, and the same flag is
        // passed to writeLine.
        recShaded.setColor( m_bGreyscale ? RvUtilImage.rgbToGrey(shadedRgb) : shadedRgb);

        // dump the current cloud point
        if (m_currBufferedWriter!=null)
        {
            try
            {
                RvPointCloudBaseSupportFields.writeLine(m_currBufferedWriter, recShaded, isGreyScale());
                ++nbPts;
            }
            catch (IOException e)
            {
                Rvlog.logger.error("error in register");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
        else
        {
            // accumulate for later dump
            if (m_records==null) m_records = new ArrayList<>();
            m_records.add(recShaded);
            ++nbPts;
        }
    }
}
