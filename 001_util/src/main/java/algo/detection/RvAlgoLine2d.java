/*
 * Fits a straight line to a list of 2D points by principal-axis analysis around their barycenter.
 * The constructor runs compute once, which fills every field: the barycenter, the second-moment
 * sums A, B and C, the two angles where F is stationary, a unit direction for each, and the
 * extreme projections of the points along them. The getters only read these results. A null or
 * empty list leaves the fields at their defaults, so vector and point getters return null and
 * scores and lengths return 0.
 */
package algo.detection;

import java.util.List;

import tuples.Point2;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvAlgoLine2d {

    /**
     * Kept by reference as passed in; getNumPoints and F read its size.
     */
    private List<Point2>    m_points;

    /**
     * The box's X coordinates are projections on the min direction, so lengthX is the extent along
     * the fitted line and lengthY the extent across it.
     */
    public double           getLenghtAlongMinDirection() {return m_lineDim == null ? 0 : m_lineDim.lengthX();}
    public double           getLenghtAlongOrthoMinDirection() {return m_lineDim == null ? 0 : m_lineDim.lengthY();}
    /**
     * For collinear points such as (0,0),(2,0),(4,0) the width is 4 and the height 0, giving 0. A
     * width of 0, including no points, gives positive infinity instead of dividing by zero.
     */
    public double           getHeightOverWidthAspectRatio() {
        double width = getLenghtAlongMinDirection();
        return width == 0 ? Double.POSITIVE_INFINITY : getLenghtAlongOrthoMinDirection() / width; 
    }

    public Points.Point2d   getBarycenter() {return m_barycenter;}
	public Vectors.Vector2d getMinDirection() {return m_direction_minF;}
    public Vectors.Vector2d getOrthoMinDirection() {return m_ortho_minF;}
    public Points.Point2d   getMinP1() {return m_P1_minF;}
    public Points.Point2d   getMinP2() {return m_P2_minF;}
    public double           getMinScore() {return m_minF;}

    public Vectors.Vector2d getMaxDirection() {return m_direction_maxF;}
    public Vectors.Vector2d getOrthoMaxDirection() {return m_ortho_maxF;}
    public Points.Point2d   getMaxP1() {return m_P1_maxF;}
    public Points.Point2d   getMaxP2() {return m_P2_maxF;}
    public double           getMaxScore() {return m_maxF;}
    public double           getNumPoints() {return m_points != null ? m_points.size() : 0;}
    public List<Point2>     getPoints() {return m_points;}

    
    /**
     * Sums about the barycenter of squared x offsets (A), squared y offsets (B) and their products
     * (C). They are not divided by n until F.
     */
    private double  m_A = 0;
    private double  m_B = 0;
    private double  m_C = 0;
    private Points.Point2d m_barycenter;

    private double  m_theta_minF;
    private double  m_theta_maxF;
    
    private double  m_minF;
    private double  m_maxF;
    
    private Vectors.Vector2d    m_direction_minF;
    private Vectors.Vector2d    m_ortho_minF;
    private Vectors.Vector2d    m_direction_maxF;
    private Vectors.Vector2d    m_ortho_maxF;

    /**
     * Smallest and largest projections on each direction and its normal. Starting at the
     * infinities lets the first point set both bounds.
     */
    private double      m_lambda1_minF = Double.POSITIVE_INFINITY;
    private double      m_lambda2_minF = Double.NEGATIVE_INFINITY;
    private double      m_orthoD1_minF = Double.POSITIVE_INFINITY;
    private double      m_orthoD2_minF = Double.NEGATIVE_INFINITY;

    private double      m_lambda1_maxF = Double.POSITIVE_INFINITY;
    private double      m_lambda2_maxF = Double.NEGATIVE_INFINITY;
    private double      m_orthoD1_maxF = Double.POSITIVE_INFINITY;
    private double      m_orthoD2_maxF = Double.NEGATIVE_INFINITY;
    
    private Points.Point2d     m_P1_minF;
    private Points.Point2d     m_P2_minF;
    private Points.Point2d     m_P1_maxF;
    private Points.Point2d     m_P2_maxF;
    
    private RvBoundingBox2D m_lineDim;
    
    
    

    public RvAlgoLine2d(List<Point2> points) {
        compute(points);
    }
    
	private void compute(List<Point2> points) {
        m_points = points;
        if (RvUtil.isNullOrEmpty(m_points)) return;

        // compute barycenter
        int n = m_points.size();
        m_barycenter = new Points.Point2d();

        for (Point2 P : m_points) {
            m_barycenter.x += P.xd();
            m_barycenter.y += P.yd();
        }
        m_barycenter.x /= n;
        m_barycenter.y /= n;

        // compute A, B, and C scalar
        m_A = 0;
        m_B = 0;
        m_C = 0;

        for (Point2 P : m_points) {
            m_A += (P.xd() - m_barycenter.x) * (P.xd() - m_barycenter.x);
            m_B += (P.yd() - m_barycenter.y) * (P.yd() - m_barycenter.y);
            m_C += (P.xd() - m_barycenter.x) * (P.yd() - m_barycenter.y);
        }
        
        m_minF = Double.POSITIVE_INFINITY;
        m_maxF = Double.NEGATIVE_INFINITY;
        
        // computing theta that optimized F(theta)
        double atan = (m_A == m_B && m_C == 0) ? 0 : Math.atan(2 * m_C / (m_A - m_B));
        double theta = 0.5 * atan;

        // Example: for (0,0),(2,0),(4,0) the barycenter is (2,0), A=8, B=0 and C=0. So atan is 0,
        // F(0)=0 and F(pi/2)=8/3, giving min direction (1,0) with score 0 and max score 8/3.
        double f = F(theta);
        if (f < m_minF) {m_theta_minF = theta;  m_minF = f;}
        if (f > m_maxF) {m_theta_maxF = theta;  m_maxF = f;}

        theta = 0.5 * (Math.PI + atan);
        f = F(theta);
        if (f < m_minF) {m_theta_minF = theta;  m_minF = f;}
        // Using >= here but < for the minimum makes a tie, as with the corners of a square, pick
        // the second angle as the max. This keeps the two results a quarter turn apart.
        if (f >= m_maxF) {m_theta_maxF = theta;  m_maxF = f;}

        // this interprets _mintheta as a direction and max theta orthogonal to it
        double sin_minF = Math.sin(m_theta_minF);
        double cos_minF = Math.cos(m_theta_minF);
        m_direction_minF = new Vectors.Vector2d(cos_minF, sin_minF);
        // The normal is the direction rotated a quarter turn counterclockwise.
        m_ortho_minF = new Vectors.Vector2d(-sin_minF, cos_minF);

        double sin_maxF = Math.sin(m_theta_maxF);
        double cos_maxF = Math.cos(m_theta_maxF);
        m_direction_maxF = new Vectors.Vector2d(cos_maxF, sin_maxF);
        m_ortho_maxF = new Vectors.Vector2d(-sin_maxF, cos_maxF);
        
        // re-initialize to find mins and maxs
        m_lambda1_minF = Double.POSITIVE_INFINITY;
        m_lambda2_minF = Double.NEGATIVE_INFINITY;
        m_orthoD1_minF = Double.POSITIVE_INFINITY;
        m_orthoD2_minF = Double.NEGATIVE_INFINITY;

        m_lambda1_maxF = Double.POSITIVE_INFINITY;
        m_lambda2_maxF = Double.NEGATIVE_INFINITY;
        m_orthoD1_maxF = Double.POSITIVE_INFINITY;
        m_orthoD2_maxF = Double.NEGATIVE_INFINITY;

        RvBoundingBox2D lineDim = new RvBoundingBox2D();
        
        for (Point2 P : m_points) {
            Vectors.Vector2d V = RvUtilGeom.vecteur(m_barycenter, P);

            // compute lamba1 and lambda2
            double lambda_minF = RvUtilGeom.produitScalaire(m_direction_minF, V);
            double orthoD_minF = RvUtilGeom.produitScalaire(m_ortho_minF, V);

            double lambda_maxF = RvUtilGeom.produitScalaire(m_direction_maxF, V);
            double orthoD_maxF = RvUtilGeom.produitScalaire(m_ortho_maxF, V);

            // find minimums and maximums
            if (lambda_minF < m_lambda1_minF) m_lambda1_minF = lambda_minF;
            if (lambda_minF > m_lambda2_minF) m_lambda2_minF = lambda_minF;

            if (orthoD_minF < m_orthoD1_minF) m_orthoD1_minF = orthoD_minF;
            if (orthoD_minF > m_orthoD2_minF) m_orthoD2_minF = orthoD_minF;

            if (lambda_maxF < m_lambda1_maxF) m_lambda1_maxF = lambda_maxF;
            if (lambda_maxF > m_lambda2_maxF) m_lambda2_maxF = lambda_maxF;

            if (orthoD_maxF < m_orthoD1_maxF) m_orthoD1_maxF = orthoD_maxF;
            if (orthoD_maxF > m_orthoD2_maxF) m_orthoD2_maxF = orthoD_maxF;
            
            // Only the min-direction frame feeds the box behind the length getters.
            lineDim.add(lambda_minF, orthoD_minF);
        }
        m_lineDim = lineDim;
        
        // In the example, lambdas -2, 0 and 2 give P1=(0,0) and P2=(4,0).
        m_P1_minF= RvUtilGeom.additionne(m_barycenter, m_direction_minF, m_lambda1_minF);  // replies extreme points of the new line
        m_P2_minF= RvUtilGeom.additionne(m_barycenter, m_direction_minF, m_lambda2_minF);
        
        m_P1_maxF= RvUtilGeom.additionne(m_barycenter, m_direction_maxF, m_lambda1_maxF);
        m_P2_maxF= RvUtilGeom.additionne(m_barycenter, m_direction_maxF, m_lambda2_maxF);
	}

    /**
     * Mean squared distance from the points to the line through the barycenter at angle theta.
     * Each offset's component along (-sin, cos), squared, expands to dx^2 sin^2 + dy^2 cos^2 - 2
     * dx dy sin cos, so the minimum is the best-fit direction.
     */
    private double F(double theta) {
        if (RvUtil.isNullOrEmpty(m_points)) return Double.POSITIVE_INFINITY;

        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        return (m_A * sin * sin + m_B * cos * cos - 2 * m_C * sin * cos) / m_points.size();
    }
}
