/*
 * Models one step of a kinematic sequence: a rotation by an angle in radians about an axis, with a
 * stored rotation center, plus a translation path, spread over a duration. The path is a list of
 * four-component points whose w holds a progress ratio. getComponentTranslation and
 * getRotationMatrix take that same ratio and return the partial translation and rotation reached
 * at it. Predecessor and successor links chain elements, and compareTo orders them by id.
 * writeBinary and readBinary store and restore the fields in one fixed order.
 */
package planning.my4DElement.kinematics;

import app.site.RvTransformations;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.AxisAngle4d;

import planning.helper.RvMy4DHelper;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class My4DynKinematicElement implements Comparable<My4DynKinematicElement>, IRvTreeTableComponent
{
private int m_id = -1;
public int getId() { return m_id; }
public void setId(int id) { this.m_id = id; }

private String m_name = "";
public @Reflect String getName() { return m_name; }
public void setName(String name) { this.m_name = name; }

public @Reflect String type() { return "GEAR"; }

private String m_rotationAxisType_real = "";
/**
 * Kept normalized by setRotationAxis, and kept in step with m_rotationAxisType_real by both
 * setters, so the vector and its text label describe the same axis.
 */
private final Vectors.Vector3f m_rotationAxis = new Vectors.Vector3f(0,0,1);

/**
 * Normalizes a copy of the given vector, then derives the label from the normalized vector, so the
 * label never shows the caller's original length.
 */
private void setRotationAxis(@NotNull Vector3 axis)
{
	this.m_rotationAxis.set(axis.xd(),axis.yd(),axis.zd());
    this.m_rotationAxis.normalize();
    this.m_rotationAxisType_real = RvUtil.getVectorDescription(this.m_rotationAxis,3);
}
public @Reflect String getRotationAxisType() { return this.m_rotationAxisType_real; }
/**
 * The label is mapped through getRotationAxis, so an unrecognized label leaves the axis at (0,1,0)
 * and logs an error.
 */
public void setRotationAxisType(String rotationAxisType)
{
	this.m_rotationAxisType_real = rotationAxisType;
	this.m_rotationAxis.set(getRotationAxis(m_rotationAxisType_real));	
}

private double m_angleValue = 0;
public double getAngleValue() { return m_angleValue; }
/**
 * The angle is held in radians; this converts it for display, e.g. π/2 gives "90.0".
 */
public @Reflect String getAngleValueString() { return ""+ this.m_angleValue*180/Math.PI; }
public void setAngleValue(double value) { this.m_angleValue = value; }



/**
 * Each point carries x, y, z and a ratio in w, and the ratios are expected to rise along the list
 * for interpolation to work.
 */
private List<Points.Point4f> m_trajectory = new ArrayList<Points.Point4f>();
/**
 * List.get throws on an empty list, so this needs the trajectory filled by the full constructor or
 * readBinary.
 */
public Points.Point4f getTrajectoryLastPoint()
{
	return m_trajectory.get(m_trajectory.size() - 1);
}

/**
 * These three display values remap the last point: X is minus x, and Y and Z take z and y swapped.
 */
public @Reflect String getXtranslation() { return (-getTrajectoryLastPoint().x)+""; }
public @Reflect String getYtranslation() { return (getTrajectoryLastPoint().z)+""; }
public @Reflect String getZtranslation() { return (getTrajectoryLastPoint().y)+""; }

private long m_duration = 0;
public long getDuration() { return m_duration; }
public void setDuration(long duration) { m_duration = duration; }
public @Reflect String getDurationSmartString() { return RvMy4DHelper.getDurationSmartString(m_duration); }




private My4DynKinematicElement m_predecessor=null;
public My4DynKinematicElement getPredecessor() { return m_predecessor; }
public void setPredecessor(My4DynKinematicElement kinematicElement) { m_predecessor=kinematicElement; }

private My4DynKinematicElement m_successor=null;
public My4DynKinematicElement getSuccessor() { return m_successor; }
public void setSuccessor(My4DynKinematicElement kinematicElement) { m_successor=kinematicElement; }


private String m_comment = "";
public @Reflect String getComment() { return this.m_comment; }
public void setComment(String comment) { this.m_comment = comment; }

private final Points.Point3d m_rotationCenter = new Points.Point3d();
/**
 * Returns a new instance, so callers cannot change the stored center.
 */
public Points.Point3d getRotationCenter() { return new Points.Point3d(m_rotationCenter); }



	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		Object attrib=RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}
	
	/**
	 * Turns a null result into an empty string, so callers always get text.
	 */
	public String getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object attrib=getAttribute(methodNameWithPossibleStringArgument);
		if (attrib==null) return "";
		return attrib.toString();
	}

public My4DynKinematicElement() 
{ }

public My4DynKinematicElement(int id,@NotNull Vector3 translation,
		double angle,@NotNull Vector3 rotationAxis,@NotNull Point3 rotationCenter,
		long duration, String comment)
{
	this();
	this.m_name = "Elt"+id;
	this.m_id = id;

	setRotationAxis(rotationAxis);
	this.m_angleValue = angle;
	this.m_duration=duration;
	this.m_comment=comment;
	this.m_rotationCenter.set(rotationCenter.xd(), rotationCenter.yd(), rotationCenter.zd());

	
	// Seeds the path with the origin at ratio 0 and the full translation at ratio 1, giving a
	// straight-line move.
	m_trajectory.add(new Points.Point4f());
	m_trajectory.add(new Points.Point4f(translation.xf(),translation.yf(),translation.zf(),1));
}

	public Points.Point3f getComponentLastTranslation()
	{
		if (m_trajectory.size()==0) return new Points.Point3f();
		Points.Point4f P = m_trajectory.get(m_trajectory.size()-1);
		return new Points.Point3f(P.x,P.y,P.z);
	}

	/**
	 * Walks the points to find the first one whose ratio is at least the requested one, then
	 * interpolates linearly from the point before it. With the seeded path (0,0,0,0) and (t,1),
	 * ratio 0.5 gives lambda 0.5 and returns t/2. A ratio of 0 returns the origin.
	 */
	public Points.Point3f getComponentTranslation(float ratio)
	{
		if (m_trajectory.size()==0 || ratio==0 ) return
				new Points.Point3f();
		Points.Point4f previousP=null;
		for(Points.Point4f P: m_trajectory)
		{
			float nextRatio = P.w;
			if (ratio<=nextRatio)
			{
				float previousRatio=previousP.w;
				float resteRatio = ratio - previousRatio;
				float deltaRatio = nextRatio - previousRatio;
				float lambda = resteRatio/deltaRatio;
				float x=(previousP.x+lambda*(P.x-previousP.x));
				float y=(previousP.y+lambda*(P.y-previousP.y));
				float z=(previousP.z+lambda*(P.z-previousP.z));
				return new Points.Point3f(x,y,z);	
			}
			previousP=P;
		}
		// A ratio past the last point's w is clamped to the final translation.
		return getComponentLastTranslation();
	}
	
	
	/**
	 * Attention, ici l'axe de rotation doit être exprimé dans le repère du robot
	 */
	public Matrices.Mat3d getRotationMatrix(float ratio)
	{
		// Scales the full angle by the ratio, e.g. ratio 0.5 with angle π/2 gives π/4. The axis is
		// copied and normalized, then turned into a matrix through AxisAngle4d.
		float theta_s = (float) (ratio*this.m_angleValue);



		//Rotation Rs is the rotation matrix angle_value of the composanteKinematic about the rotationAxis
		Vectors.Vector3d axis = new Vectors.Vector3d(this.m_rotationAxis);
		axis.normalize();
		Matrices.Mat3d matrixRs = new Matrices.Mat3d();
		matrixRs.set(new AxisAngle4d(axis,theta_s));

		return matrixRs;
	}

	/**
	 *
	 * @param axeXYZ_real : component of rotate axis  : "x" "y" "z" "u" "w" "n"
	 * @return the matching axis in the simulated frame
     */
	public static Vectors.Vector3f getRotationAxis(String axeXYZ_real)
	{
		// Matching ignores case. "x"/"w", "u"/"y" and "n"/"z" each map a real-frame unit axis
		// through RvTransformations.realToMotor, and any other label keeps the preset (0,1,0).
		Vectors.Vector3f axis = new Vectors.Vector3f(0,1,0);
		switch (axeXYZ_real.toLowerCase())
		{
			case "x":
			case "w":
				axis.set(RvTransformations.realToMotor(1.0,0.0,0.0));
				return axis;
			case "u":
			case "y":
				axis.set(RvTransformations.realToMotor(0.0,1.0,0.0));
				return axis;
			case "n":
			case "z":
				axis.set(RvTransformations.realToMotor(0.0,0.0,1.0));
				return axis;
			default:
			{
				Rvlog.logger.error("TODO : implement general case. Here we have to deal with : "+axeXYZ_real);
			}
		}
		return axis;
	}
// ***************************** Part for catched Strings
public String getStartDateString(String format)
{
	return "";
}
public String getEndDateString(String format)
{
	 return "";
}


// ****************************** Part for IO
public void writeBinary(DataOutputStream data_out,String versionId,boolean bCopyAttachedData,Path outputDirectory)
{
	// The version id is normalized here even though the field layout written below does not depend
	// on it.
	if (versionId==null) versionId="V1.0";
	versionId=versionId.trim().toLowerCase();

	try
	{
		data_out.writeInt(this.m_id);
		data_out.writeUTF(this.m_name);
		data_out.writeUTF(this.m_rotationAxisType_real);
		data_out.writeDouble(this.m_angleValue);
		// The point count is written before the points so the reader knows how many four-float
		// groups follow. A null list is written as zero.
		data_out.writeInt(m_trajectory!=null?m_trajectory.size():0);
		if (m_trajectory!=null)
		{	
			for(Points.Point4f v:m_trajectory)
		 	{
		 		data_out.writeFloat(v.x);
				data_out.writeFloat(v.y);
				data_out.writeFloat(v.z);
				data_out.writeFloat(v.w);
		 	}
		}
		data_out.writeUTF(m_comment);
		data_out.writeLong(this.m_duration);
	}
	catch(Exception e)
	{
		// Any stream error is only logged, so the output can stop partway through an element.
		Rvlog.logger.error(Rvlog.toString(e));
	}
}
/**
 * Reads fields in exactly the order writeBinary writes them. A null stream returns without
 * changing anything.
 */
public void readBinary(DataInputStream dis,String versionId)
{
	if (dis==null) return;
	if (versionId==null) versionId="V1.0";
	versionId=versionId.trim().toLowerCase();
	
	try
	{
		m_id = dis.readInt();
		this.m_name = dis.readUTF(); 
		// Goes through the setter so the axis vector is rebuilt from the stored label rather than
		// read from the stream.
		setRotationAxisType(dis.readUTF());
		this.m_angleValue = dis.readDouble();
		int nbTrajectoryPoints =dis.readInt(); 
		for(int i =0;i<nbTrajectoryPoints;i++)
		{
			Points.Point4f V = new Points.Point4f();
			V.x = dis.readFloat();
			V.y = dis.readFloat();
			V.z = dis.readFloat();
			V.w = dis.readFloat();
			// Read points are appended to the current list.
			m_trajectory.add(V);
		}
		this.m_comment = dis.readUTF();
		this.m_duration = dis.readLong();
	}
	catch(Exception e)
	{
		Rvlog.logger.error(Rvlog.toString(e));
	}
	
}
	

		@Override
		public int compareTo(My4DynKinematicElement kinematicElt) {
			// Orders by id alone, and Integer.compare avoids the overflow that subtracting ids
			// could cause.
			return Integer.compare(m_id, kinematicElt.getId());
		}
}
