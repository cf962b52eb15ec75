/*
 * Writes into a tube item's comments the circular stretches found along its computed vertex path,
 * one line per fused circle giving its index range and radius; tubes with elbows are left
 * untouched.
 */
package gallerix.snake;

import algo.detection.RvCircleSearchElement;
import algo.primitives.RvAlgoCurve;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericTubeItem;

import tuples.Points;

public class Snake
{
    public static void POC_ANALYZE_CURVE( RvGenericTubeItem snake, double toleranceEcartDistance)
    {
        if (snake==null || snake.getWithElbows()) return;
        
        List<Points.Point3f> vertices=snake.getCopyCalculatedVertices(false);
        List<Points.Point3d> curve=new ArrayList<>();
        for (Points.Point3f vertex : vertices) curve.add(new Points.Point3d(vertex));
        RvAlgoCurve.RvCurveAnalyzer curveAnalyzer = new RvAlgoCurve.RvCurveAnalyzer(curve,toleranceEcartDistance);
        String comment="";
        // When the analyzer yields no circle data, the comment stays empty and still replaces the
        // item's existing comments.
        if (curveAnalyzer.circleInfos!=null && curveAnalyzer.circleInfoFusions!=null)
        {
            comment+="PORTIONS CIRCULAIRES TROUVEES :\n";
            for(RvCircleSearchElement ci :curveAnalyzer.circleInfoFusions)
            {
                int imin=Integer.MAX_VALUE;
                int imax=Integer.MIN_VALUE;
                for (int ind : ci.pointsIndices)
                {
                    if (ind<imin) imin=ind;
                    if (ind>imax) imax=ind;
                } 
                // The radius is rounded to three decimals: 0.12345 times 1000 gives 123.45, which
                // rounds to 123 and divides back to 0.123.
                comment+="De "+imin+" à "+imax+" : "+Math.round(ci.r*1000.0)/1000.0+"\n";
            }
        }
        snake.setComments(comment);
    }
    

}
