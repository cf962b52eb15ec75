/*
 * Extends a timed object with a 4x4 pivot matrix. writeBinary and readBinary each normalise the
 * version string and delegate to ObjectTimed first, then handle the sixteen matrix floats in row
 * order. The stream layout is therefore the parent's data followed by 64 bytes of matrix.
 * Exceptions in both methods are logged rather than thrown, and isInside defers to the parent
 * unchanged.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import tuples.Matrices;

import util.logging.Rvlog;

public class PivotObjectTimed extends ObjectTimed {
	
	//Relative Pivot to relative timed flow
	private Matrices.Mat4f m_pivot = null;
	public Matrices.Mat4f getRelativePivot() { return m_pivot;}
	
	public PivotObjectTimed() {}

	public PivotObjectTimed(String id, String name, Matrices.Mat4f pivot, long scenarioStartDate, boolean bAlwaysUsed, long startDate, long endDate) {
		super(id, name, scenarioStartDate, bAlwaysUsed, startDate, endDate);
		// Stores the caller's matrix reference, so later changes to that matrix show through
		// getRelativePivot.
		this.m_pivot = pivot;
	}
	
	
	@Override
	public boolean isInside(long currentGameTime) {
		return super.isInside(currentGameTime); 
	}
		
	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {

		// A null version becomes "V1.0", and trimming and lowercasing turn it into "v1.0" before
		// it reaches the parent.
		if (versionId == null) {
			versionId = "V1.0";
		}
		versionId = versionId.trim().toLowerCase();

		// Super Object Timed
		try {
			// The write order here must match readBinary exactly, or the floats land in the wrong
			// entries.
			super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			// Matrices
			data_out.writeFloat(m_pivot.m00);
			data_out.writeFloat(m_pivot.m01);
			data_out.writeFloat(m_pivot.m02);
			data_out.writeFloat(m_pivot.m03);
			data_out.writeFloat(m_pivot.m10);
			data_out.writeFloat(m_pivot.m11);
			data_out.writeFloat(m_pivot.m12);
			data_out.writeFloat(m_pivot.m13);
			data_out.writeFloat(m_pivot.m20);
			data_out.writeFloat(m_pivot.m21);
			data_out.writeFloat(m_pivot.m22);
			data_out.writeFloat(m_pivot.m23);
			data_out.writeFloat(m_pivot.m30);
			data_out.writeFloat(m_pivot.m31);
			data_out.writeFloat(m_pivot.m32);
			data_out.writeFloat(m_pivot.m33);
		} 
		catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public void readBinary(DataInputStream dis, String versionId) {

		// A null stream returns early and leaves every field untouched.
		if (dis == null) {
			return;
		}

		if (versionId == null) {
			versionId = "V1.0";
		}
		versionId = versionId.trim().toLowerCase();
		
		try {
			super.readBinary(dis, versionId);

			// An existing matrix is filled in place, so references handed out earlier by
			// getRelativePivot see the new values.
			if (this.m_pivot == null) {
				this.m_pivot = new Matrices.Mat4f();
			}

			// Reads sixteen floats, rows 0 to 3, in row order.
			this.m_pivot.m00 = dis.readFloat();
			this.m_pivot.m01 = dis.readFloat();
			this.m_pivot.m02 = dis.readFloat();
			this.m_pivot.m03 = dis.readFloat();

			this.m_pivot.m10 = dis.readFloat();
			this.m_pivot.m11 = dis.readFloat();
			this.m_pivot.m12 = dis.readFloat();
			this.m_pivot.m13 = dis.readFloat();

			this.m_pivot.m20 = dis.readFloat();
			this.m_pivot.m21 = dis.readFloat();
			this.m_pivot.m22 = dis.readFloat();
			this.m_pivot.m23 = dis.readFloat();

			this.m_pivot.m30 = dis.readFloat();
			this.m_pivot.m31 = dis.readFloat();
			this.m_pivot.m32 = dis.readFloat();
			this.m_pivot.m33 = dis.readFloat();

		} catch (Exception e) {
			// A stream that ends mid-matrix stops here, and the entries already read keep their
			// new values.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
}
