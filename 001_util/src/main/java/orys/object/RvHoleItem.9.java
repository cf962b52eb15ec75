package orys.object;

import app.project.RvProject;
import app.appstate.RvSelectionManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;
import java.util.Map;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class RvHoleItem extends RvElementGCItem {

	public enum HoleProperty implements IProperty {
		
		DIAMETER_F(TypeField.LENGTH),
		CENTER_F_X(TypeField.LENGTH),
		CENTER_F_Y(TypeField.LENGTH),
		CENTER_F_Z(TypeField.LENGTH),
		WIDTH_F(TypeField.LENGTH),
		DEPTH_F(TypeField.LENGTH),
		HEIGHT_F(TypeField.LENGTH),
		DIR_F_X_X(TypeField.LENGTH),
		DIR_F_X_Y(TypeField.LENGTH),
		DIR_F_X_Z(TypeField.LENGTH),
		DIR_F_Y_X(TypeField.LENGTH),
		DIR_F_Y_Y(TypeField.LENGTH),
		DIR_F_Y_Z(TypeField.LENGTH),
		DIR_F_Z_X(TypeField.LENGTH),
		DIR_F_Z_Y(TypeField.LENGTH),
		DIR_F_Z_Z(TypeField.LENGTH),
		DIAMETER_B(TypeField.LENGTH),
		CENTER_B_X(TypeField.LENGTH),
		CENTER_B_Y(TypeField.LENGTH),
		CENTER_B_Z(TypeField.LENGTH),
		WIDTH_B(TypeField.LENGTH),
		DEPTH_B(TypeField.LENGTH),
		HEIGHT_B(TypeField.LENGTH),
		DIR_B_X_X(TypeField.LENGTH),
		DIR_B_X_Y(TypeField.LENGTH),
		DIR_B_X_Z(TypeField.LENGTH),
		DIR_B_Y_X(TypeField.LENGTH),
		DIR_B_Y_Y(TypeField.LENGTH),
		DIR_B_Y_Z(TypeField.LENGTH),
		DIR_B_Z_X(TypeField.LENGTH),
		DIR_B_Z_Y(TypeField.LENGTH),
		DIR_B_Z_Z(TypeField.LENGTH),
		;
		
		private TypeField m_typeField;
		
		HoleProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override public TypeField getTypeField() {
			return m_typeField;
		}
	}	

	@Override public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		getRelatedProject(); {
			boolean bCircular = m_holeType == 2;

			RvCartesianSystem cartesian = getCalculatedCartesian(1);
			RvProject project = getRelatedProject();
			RvCoordinateSystem CurrentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

			// Front face is indexed 1 and back face 2; when a face has no computed frame its keys
			// are left out of the map rather than filled with defaults.
			if (cartesian != null) {
				// real coordinates
				Points.Point3f centerREAL_DONT_USE = cartesian.origin();
				// Stored coordinates are project data; every exported value goes through
				// fromProjectDataToDestReal so it is expressed in the coordinate system currently
				// selected, not the stored one.
				Points.Point3d center = IRvProject.fromProjectDataToDestReal(centerREAL_DONT_USE.toPoint3d(), project, CurrentCS);
				
				Vectors.Vector3f fDirXREAL_DONT_USE = cartesian.axisX();
				Vectors.Vector3f fDirYREAL_DONT_USE = cartesian.axisY();
				Vectors.Vector3f fDirZREAL_DONT_USE = cartesian.axisZ();

				// Axis directions are converted with the same project and coordinate system as the
				// center, so the exported frame stays consistent with the exported center.
				Vectors.Vector3d fDirX = IRvProject.fromProjectDataToDestReal(fDirXREAL_DONT_USE.toVector3d(), project, CurrentCS);
				Vectors.Vector3d fDirY = IRvProject.fromProjectDataToDestReal(fDirYREAL_DONT_USE.toVector3d(), project, CurrentCS);
				Vectors.Vector3d fDirZ = IRvProject.fromProjectDataToDestReal(fDirZREAL_DONT_USE.toVector3d(), project, CurrentCS);

				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_X, center.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Y, center.y, vValues);
				RvUtilFormat.addStringMapExport(HoleProperty.CENTER_F_Z, center.z, vValues); 
				
				// Circular holes export only a diameter, other holes only width and height, so a
				// consumer must not expect both sets of keys for one hole.
				if (bCircular) {
					// The stored value is a radius, so it is doubled: a radius of 2.5 exports a
					// diameter of 5.0.
					RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_F, m_calculatedRadiusFront * 2.0, vValues); 
				} else {
					RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_F, m_calculatedLengthUFront, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_F, m_calculatedLengthVFront, vValues); 
				}
				
				// Depth is always exported as 0 for each face.
				RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_F, 0, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_X, fDirX.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Y, fDirX.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_X_Z, fDirX.z, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_X, fDirY.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Y, fDirY.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Y_Z, fDirY.z, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_X, fDirZ.x, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Y, fDirZ.y, vValues); 
				RvUtilFormat.addStringMapExport(HoleProperty.DIR_F_Z_Z, fDirZ.z, vValues); 
			}

			// see comment above
			cartesian = getCalculatedCartesian(2); {
				if (cartesian != null)
				{
					Points.Point3f centerREAL_DONT_USE = cartesian.origin();
					Points.Point3d center = IRvProject.fromProjectDataToDestReal(centerREAL_DONT_USE.toPoint3d(), project, CurrentCS);
					
					Vectors.Vector3f fDirXREAL_DONT_USE = cartesian.axisX();
					Vectors.Vector3f fDirYREAL_DONT_USE = cartesian.axisY();
					Vectors.Vector3f fDirZREAL_DONT_USE = cartesian.axisZ();

					Vectors.Vector3d fDirX = IRvProject.fromProjectDataToDestReal(fDirXREAL_DONT_USE.toVector3d(), project, CurrentCS);
					Vectors.Vector3d fDirY = IRvProject.fromProjectDataToDestReal(fDirYREAL_DONT_USE.toVector3d(), project, CurrentCS);
					Vectors.Vector3d fDirZ = IRvProject.fromProjectDataToDestReal(fDirZREAL_DONT_USE.toVector3d(), project, CurrentCS);

					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_X, center.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Y, center.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.CENTER_B_Z, center.z, vValues); 
					
					if (bCircular) {
						RvUtilFormat.addStringMapExport(HoleProperty.DIAMETER_B, m_calculatedRadiusBack * 2.0, vValues); 
					} else {
						RvUtilFormat.addStringMapExport(HoleProperty.WIDTH_B, m_calculatedLengthUBack, vValues); 
						RvUtilFormat.addStringMapExport(HoleProperty.HEIGHT_B, m_calculatedLengthVBack, vValues); 
					}
					RvUtilFormat.addStringMapExport(HoleProperty.DEPTH_B, 0, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_X, fDirX.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Y, fDirX.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_X_Z, fDirX.z, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_X, fDirY.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Y, fDirY.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Y_Z, fDirY.z, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_X, fDirZ.x, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Y, fDirZ.y, vValues); 
					RvUtilFormat.addStringMapExport(HoleProperty.DIR_B_Z_Z, fDirZ.z, vValues); 
				}
			}
		}				

		return vValues;
	}
    /**
     * Only the value 2 is treated as circular; any other value exports width and height instead of
     * a diameter.
     */
    private int m_holeType = 1; // 2 = circular
    private double m_calculatedRadiusFront = 0; 
    private double m_calculatedRadiusBack = 0; 
    private double m_calculatedLengthUFront = 0;
    private double m_calculatedLengthVFront = 0;
    private double m_calculatedLengthUBack = 0;
    private double m_calculatedLengthVBack = 0;

    @Override
    public boolean canProvideMesh() {
        // This item provides no mesh, which is consistent with getMesh returning null.
        return false;
    }

    @Override public Stream<IProperty> getAllPropertiesStream() {
		// Hole properties are appended after the inherited ones, so inherited properties keep
		// their order in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(HoleProperty.values()));
	}

	@Override public Object getValue(IProperty prop) {
		// Properties that are not hole properties go to the parent class.
		HoleProperty propHole = prop.as(HoleProperty.class);
		if (propHole == null)
			return super.getValue(prop);
		
		switch (propHole) {
		// Only DIAMETER_F is handled here, and it returns theoricLengthU() in pivot units rather
		// than the calculated front radius used by the export.
		case DIAMETER_F: return new RvMeasurement<>(UnitOfLength.PIVOT, theoricLengthU());
		}
		
		// Every other hole property is logged as unhandled and yields null.
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}
	
	@Override public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		HoleProperty propHole = prop.as(HoleProperty.class);
		if (propHole == null)
			return super.setValueDirect(prop, newValue, bFireEvents);
		
		// No hole property can be set directly; each one is logged as unhandled and false is
		// returned.
		switch (propHole) {
		}
		
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}

    @Override
    public RvPrimIndexedMesh getMesh(boolean withTexture, boolean UsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean WithTransparency, boolean aColored) {
        return null;
    }

}
