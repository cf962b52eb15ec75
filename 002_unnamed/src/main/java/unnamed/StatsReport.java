package unnamed;


import algo.detection.RvCircleSearchElement;
import algo.primitives.RvAlgoCurve;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

public class StatsReport
{
    private static final String[] texts;
    
    public static void setLabel(String label) {
        StatsReport.label = label;
    }
    
    public static String getLabel() {
        return StatsReport.label;
    }
    
    private static String label;
    
    public static void writeReport(final LayerDocument doc, final double calibration) {
        if (doc == null || doc.isClosed()) {
            return;
        }
        final List<Point3f> curves = doc.getCurves(false);
        final List<Point3d> pixelPaths = new ArrayList<Point3d>();
        for (final Point3f curve : curves) {
            pixelPaths.add(new Point3d(curve));
        }
        final RvAlgoCurve.RvCurveAnalyzer data = new RvAlgoCurve.RvCurveAnalyzer(pixelPaths, calibration);
        String report = "";
        if (data.circleInfos != null && data.circleInfoFusions != null) {
            report += texts[2];
            for (final RvCircleSearchElement dot : data.circleInfoFusions) {
                int startIndex = Integer.MAX_VALUE;
                int endIndex = Integer.MIN_VALUE;
                for (final int idx : dot.pointsIndices) {
                    if (idx < startIndex) {
                        startIndex = idx;
                    }
                    if (idx > endIndex) {
                        endIndex = idx;
                    }
                }
                final double rl = dot.r;
                final double rl3 = Math.round(rl * 1000.0);
                report = report + texts[0] + startIndex + texts[1] + endIndex + texts[3] + rl3 / 1000.0 + "\n";
            }
        }
        doc.setReport(report);
    }
    
    // decodes the string table, stored in two parts
    static {
        final String[] decoded = new String[4];
        int count = 0;
        setLabel(null);
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int offset = -1;
        int seed = 22;
        boolean lastPart = false;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            // a chunk of at most one char is decoded before its length is checked
            boolean force = chars.length <= 1;
            while (force || pos < chars.length) {
                force = false;
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 12;
                        break;
                    case 5:
                        key = 50;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos++;
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = ' ';
            offset = -1;
            seed = 30;
            lastPart = true;
        }
        texts = decoded;
    }
}
