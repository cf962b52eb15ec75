/*
 * Builds semicolon-separated CSV lines from property-keyed maps and writes them out. The key set
 * of a header map decides which properties appear and in what order. Each row map is looked up by
 * those keys, and missing values become empty strings. The values are then joined with ";" and a
 * newline is appended. exportToCSV resolves a file name against a directory and hands the item
 * list to TableCSV, while removeNonCSV strips a fixed set of properties from a header map before
 * export.
 */
package io.util;

import app.de.RvDEBase;
import app.de.RvDENode;
import app.site.RvSiteStructurePov;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import notifications.IRvNotification;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

 public class RvUtilExport 
{
    private RvUtilExport() 
    {
    }

    /**
     * Writes exactly one newline-terminated line; the caller owns the writer and must close it.
     */
    public static void exportAsCSV(final BufferedWriter writerCSV, final Map<IProperty, String> vHeader, Map<IProperty, String> mRows) throws IOException 
    {
        String sLine = toLineForCSV(vHeader, mRows);
        writerCSV.write(sLine);
    }

    public static String toLineForCSV(final Map<IProperty, String> vHeader, Map<IProperty, String> mRow) 
    {
        // Values follow the header map's key iteration order, the same map whose values() TableCSV
        // writes as the header line, so cells line up with captions.
        var vRowVals = getValuesFromMap(vHeader.keySet(), mRow);
        return exportLineCSV(vRowVals);
    }

    public static List<String> getValuesFromMap(Set<IProperty> vHeader, Map<IProperty, String> mRow) 
    {
        List<String> vRowVals = new ArrayList<>();
        for (IProperty header : vHeader) 
        {
            String sVal = mRow.get(header);
            // A property absent from the row becomes an empty cell, e.g. header {A,B,C} with row
            // {A:"1",C:"3"} gives ["1","","3"] and then "1;;3\n".
            if (sVal == null) 
            {
                sVal = "";
            }
            vRowVals.add(sVal);
        }
        return vRowVals;
    }

    public static String exportLineCSV(final Collection<String> vVals) 
    {
        // Values are joined as they are, with no quoting or escaping.
        return exportLineCSV(String.join(";", vVals));
    }

    public static String exportLineCSV(final String val) 
    {
        return val + "\n";
    }

    public static boolean exportToCSV(final Path pathParent, final String sFilename, final List<? extends RvDEBase> vItems, @NotNull final IRvNotification notif) 
    {
        Path pathCSV = pathParent.resolve(sFilename);
        return TableCSV.exportToCSV(pathCSV, vItems, notif);
    }

    /**
     * Mutates the given map in place; keys not present are simply ignored by Map.remove.
     */
    public static void removeNonCSV(Map<IProperty, String> mHeader) 
    {
        mHeader.remove(RvDENode.NodeProperty.PATH_NAME);
        mHeader.remove(RvDENode.NodeProperty.PATH_TYPE);
        mHeader.remove(RvDENode.NodeProperty.PARENT);
        mHeader.remove(RvDENode.NodeProperty.LOCALIZE);
        mHeader.remove(RvDENode.NodeProperty.SHOWNAME);
        mHeader.remove(RvDENode.NodeProperty.FOLLOW_LINK);
        mHeader.remove(RvDENode.NodeProperty.REMOVE);
        mHeader.remove(RvSiteStructurePov.PovProperty.LEVEL);
        mHeader.remove(RvLocator.LocatorProperty.INFILENAME);
        mHeader.remove(RvDEBase.BaseProperty.LOCKED);
    }
}
