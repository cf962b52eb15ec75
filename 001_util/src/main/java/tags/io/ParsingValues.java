/*
 * Holds the values read for one tag record: four integer points, an index and several optional
 * text fields, then turns them into an RvTagElement. Numeric setters parse strings through
 * RvUtilParsing with Integer.MIN_VALUE as the fallback argument, the same value the constructor
 * uses to mark unset coordinates. Text setters store an empty string as null. createTagElement
 * works on copies of the points, optionally shifting every x by an offset derived from the
 * locator's north angle and wrapping it into the panorama width.
 */
package tags.io;

import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tag.object.RvTagElement;

import tuples.Points.Point2i;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

class ParsingValues
{

    /**
     * Fixed at four entries; get, getX, setX and the others index into it directly, so an index
     * outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    final Point2i points[] = new Point2i[4];

    /**
     * Integer.MIN_VALUE means no index was set or parsed.
     */
    int idx = Integer.MIN_VALUE;

    /** gare de départ */
    String stationName = null;

    /** statut installation */
    String status = null;

    /** represents the colum 'current' */
    String equipment = null;

    /** represents the colum 'extra' */
    String extraEquipment = null;

    /** path on the disk */
    String path = null;

    /** description of the field of work / BTP detail */
    String desc = null;

    String confidenceRating = null;

    ParsingValues()
    {
        // Every point starts at (Integer.MIN_VALUE, Integer.MIN_VALUE), so an unset coordinate can
        // be told apart from 0.
        for (int i = 0; i < points.length; i++)
        {
            points[i] = new Point2i();
            points[i].x = Integer.MIN_VALUE;
            points[i].y = Integer.MIN_VALUE;
        }
    }

    //BEGIN G4TER
    public Point2i get(int i)
    {
        // Returns the stored instance, not a copy, so setX and setY write through it into points.
        return points[i];
    }
    
    public int getX(int i)
    {
        return get(i).x;
    }
    
    public int getY(int i)
    {
        return get(i).y;
    }    


    public void setX(int i, String x)
    {
        get(i).x = RvUtilParsing.string2Number(x, Integer.MIN_VALUE).intValue();
    }
    public void setY(int i, String y)
    {
        get(i).y = RvUtilParsing.string2Number(y, Integer.MIN_VALUE).intValue();
    }
    //END G4TER
    /////////////////////////////////////////
    ////////        idx        ////////
    /////////////////////////////////////////
    //BEGIN G4TER
    public int getIndex()
    {
        return idx;
    }
    public void setIndex(String i)
    {
        idx = RvUtilParsing.string2Number(i, Integer.MIN_VALUE).intValue();
    }
    //END G4TER
    /////////////////////////////////////////
    ////////        stationName        ////////
    /////////////////////////////////////////
    public String getStationName()
    {
        return stationName;
    }

    public void setStationName(String stationName)
    {
        // An empty string is stored as null, so the getter returns null for both missing and empty
        // input; null passes through unchanged and whitespace is kept.
        this.stationName = "".equals(stationName) ? null : stationName;
    }

    /////////////////////////////////////////
    ////////        status        ///////
    /////////////////////////////////////////
    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = "".equals(status) ? null : status;
    }

    /////////////////////////////////////////
    ////////        equipment        ////////
    /////////////////////////////////////////
    public String getEquipment()
    {
        return equipment;
    }

    public void setEquipment(String equipment)
    {
        this.equipment = "".equals(equipment) ? null : equipment;
    }

    /////////////////////////////////////////
    ////////        extraEquipment        ////////
    /////////////////////////////////////////
    public String getExtraEquipment()
    {
        return extraEquipment;
    }

    public void setExtraEquipment(String extraEquipment)
    {
        this.extraEquipment = "".equals(extraEquipment) ? null : extraEquipment;
    }


    /////////////////////////////////////////
    ////////        path        ////////
    /////////////////////////////////////////
    public String getPath()
    {
        return path;
    }

    public void setpath(String path)
    {
        this.path = "".equals(path) ? null : path;
    }

    /////////////////////////////////////////
    ////////        getRfName        ////////
    /////////////////////////////////////////
    /**
     * combination of the 2 fields 'equipment' and 'extraEquipment'
     */
    public String getRfName()
    {
        // Prefers equipment and falls back to extraEquipment; since the setters turn empty strings
        // into null, an empty equipment also falls through.
        return getEquipment() != null ? getEquipment() : getExtraEquipment();
    }

    /////////////////////////////////////////
    ////////        description        ////////
    /////////////////////////////////////////
    public String getDescription()
    {
        return desc;
    }

    public void setDescription(String txt)
    {
        this.desc = RvUtil.isNullOrEmpty(txt) ? null : txt;
    }

    /////////////////////////////////////////
    ////////        confidenceRating        ////////
    /////////////////////////////////////////
    public String getConfidenceRating()
    {
        return confidenceRating;
    }

    public void setConfidenceRating(String txt)
    {
        this.confidenceRating = RvUtil.isNullOrEmpty(txt) ? null : txt;
    }

    /////////////////////////////////////////
    ////////        createTag        ////////
    /////////////////////////////////////////
    public RvTagElement createTagElement( //
        final boolean bAdjust, //
        final RvLocator locUHD, final int origW )
    {
        // Works on copies so points is never modified and repeated calls do not stack the offset.
        List<Point2i> pts = new ArrayList<Point2i>(points.length);
        for (Point2i p : points)
            pts.add(new Point2i(p)); // copy

        if (bAdjust)
        {
            /// get the position of the tag about the rholocator

            final double angle_per_deg = 180.0 * (locUHD.getNorthAngleRad() / Math.PI);

            /// offset measured in proportion in the 360° UHD pano
            double angle_360_deg = 180.0 + angle_per_deg;

            /// offset measured in proportion in the 360° UHD pano
            int offsetX = (int) (origW * angle_360_deg / 360.0);

            // Only a negative offset is wrapped, once. The north angle in radians becomes degrees
            // plus 180, so -1.5π gives -270° then -90°, and with origW 4000 offsetX is -1000,
            // which becomes 3000; -π/2 gives 90° and offsetX 1000 directly.
            if (offsetX < 0)
                offsetX += origW; // normalize in [0,w]
            final String name = locUHD.name();
            // Fraction of the width the shift represents, used only in the log line below.
            final double percentage = (double) offsetX / (double) origW;
            Rvlog.logger.info("UHD rotation correction: {} percentage: {}", name, percentage);

            // Reads the original x, which equals the copy's; e.g. x 3500 plus offsetX 3000 gives
            // 6500, and modulo 4000 wraps it to 2500.
            for (int i = 0; i < pts.size(); i++)
                pts.get(i).x = (points[i].x + offsetX) % origW;
        }

        RvTagElement elem = new RvTagElement();
        // The element receives the possibly shifted copies together with the width and locator.
        elem.set(pts, origW, locUHD);
        return elem;
    }
}
