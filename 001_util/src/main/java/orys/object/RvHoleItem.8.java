package orys.object;
import app.deitem.WriteBinaryParameters;
import io.rv3d.RvIoBinaryRV3D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import properties.IProperty;

import rv3D.NotNull;
import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class RvHoleItem extends RvElementGCItem {
	
	////////////////////////// data ///////////////////////////////////
	// Type du trou (1: T, 2: F)
	private int m_holeType = 1;
	
	// Accrochage ayant conduit a la creation du trou sur la face avant
	private String m_srcLocatorNameFront = null;
	
	// Accrochage ayant conduit a la creation du trou sur la face arriere
	private String m_srcLocatorNameBack = null;
	
	//  Accrochage(s) visible(s) ayant conduit a la creation du trou sur la face avant
	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	
	//  Accrochage(s) visible(s) ayant conduit a la creation du trou sur la face arriere
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;	

	// Les objets theoriques du trou
	private RvGenericCylinderItem m_theoricCylinder = null;
	private RvGenericBoxItem m_theoricBox = null;
	
	// Les sommets calcules du trou, face avant et face arriere
	private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<Points.Point3f>();

	// Information sur la face ayant servi au pivotement en creation
	private int m_pivotSideUsedForCreation = 1;
	
	// Sens de projection du trou
	private int m_sensN = 1;

	
	/////////////////// Methodes pour les vertexs ///////////////////////////////
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return null;
		}
		// The per-side count comes from the front list whenever it exists, so the back list is
		// assumed to hold the same number of vertices. Global indices run front first, then back.
		// With 4 vertices per side, index 5 maps to back vertex 1.
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		if (i < nbVertexPerSide) {
			if (m_calculatedVerticesFront==null) {
				return null;
			}
			return m_calculatedVerticesFront.get(i);
		}
		else {
			if (m_calculatedVerticesBack==null) {
				return null;
			}
			return m_calculatedVerticesBack.get(i-nbVertexPerSide);
		}
	}

	/**
	 * Renvoie la reference directe sur la position du vertex
	 */
	@Override
	public Points.Point3f calculatedVertex(int i) {
		return getCopyVertex(i, false);
	}

	/**
	 * Indique le cote concerne (1: avant, 2: arriere) par le vertex d'indice vertexIndex.
	 */
	@Override
	public int concernedSide(int vertexIndex) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		if (vertexIndex==-1) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		if (vertexIndex<nbVertexPerSide) {
			return 1;
		}
		else {
			return 2;
		}
	}

	@Override
	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		if (globalVertexIndex==-1) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		// Folds a global index back into its side. With 4 vertices per side, global 6 gives side
		// index 2, and global 2 also gives 2.
		return globalVertexIndex % nbVertexPerSide;
	}

	/**
	 * @param sideVertexIndex	Indice du vertex cote
	 * @param iSide		Indice du cote
	 * @return	Indice global du vertex
	 */
	@Override
	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSide) {
		if (m_calculatedVerticesFront==null && m_calculatedVerticesBack==null) {
			return -1;
		}
		int nbVertexPerSide = m_calculatedVerticesFront!=null ? m_calculatedVerticesFront.size() : m_calculatedVerticesBack.size();
		switch (iSide) {
			case 1:
				return sideVertexIndex;
			// Any side value other than 1 is treated as the back side, here and in vertex and
			// nbVertices.
			default:
				return sideVertexIndex+nbVertexPerSide;
		}
	}

	@Override
	public Points.Point3f vertex(int i, int iSide) {
		switch (iSide) {
			case 1: {
				// An index past the end of the list returns null instead of throwing, so callers
				// can loop up to nbVertices without a bounds check.
				if (m_calculatedVerticesFront==null || m_calculatedVerticesFront.size()<=i) {
					return null;
				}
				return m_calculatedVerticesFront.get(i);
			}
			default: {
				if (m_calculatedVerticesBack==null || m_calculatedVerticesBack.size()<=i) {
					return null;
				}
				return m_calculatedVerticesBack.get(i);
			}
		}
	}
	
	/**
	 * @return	Le nombre de vertexs de la face iSide
	 */
	@Override
	public int nbVertices(int iSide) {
		switch (iSide) {
			case 1: {
				if (m_calculatedVerticesFront==null) {
					return 0;
				}
				return m_calculatedVerticesFront.size();
			}
			default: {
				if (m_calculatedVerticesBack==null) {
					return 0;
				}
				return m_calculatedVerticesBack.size();
			}
		}
	}

	@Override
	public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide, RvCanvas3D canvas) {
		// Returns -1 when the side has no vertices or none can be projected.
		double distMin = Double.POSITIVE_INFINITY, dist;
		int indMin = -1;
		Points.Point3f vertex;
		for (int i = 0; i < nbVertices(iSide); i++) {
			try {
				vertex = vertex(i, iSide);
				if (vertex!=null) {
					dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
					if (dist<distMin) {
						distMin = dist;
						indMin = i;
					}
				}
			} catch (Exception e) {
				Rvlog.logger.error(e.getMessage());
			}
		}
		return indMin;
	}
	
	@Override
	public RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager currProp = super.getCurrentProperties();
		// With no selected vertex, or no vertices at all, the parent properties are returned
		// unchanged. moveLive then finds no "PIVOT VERTICES" and does nothing.
		int concernedSide = concernedSide(selectedVertexIndex());
		if (concernedSide==-1) {
			return currProp;
		}
		// Only the selected side is snapshotted. moveLive reads "CONCERNED SIDE" to know which
		// list to rewrite.
		List<Points.Point3f> calculatedVertices = concernedSide==1? m_calculatedVerticesFront : m_calculatedVerticesBack;
		if (calculatedVertices==null) {
			return currProp;
		}
		// The pivot vertices are fresh copies taken when the manipulation starts. moveLive
		// rebuilds every vertex from these copies, not from the current positions, so successive
		// deltas do not accumulate.
		List<Points.Point3f> pivotVertices = new ArrayList<Points.Point3f>();
		for (int i = 0; i < calculatedVertices.size(); i++) {
			pivotVertices.add(new Points.Point3f(calculatedVertices.get(i)));
		}
		currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);
		currProp.setConfigurationItem("CONCERNED SIDE", concernedSide);
		return currProp;
	}
	
	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
	public RvEditMode.ActionType[] getStandardActionTypes() {
		// With no vertex selected, the hole offers no standard action.
		if (selectedVertexIndex()==-1) {
			return RvEditMode.NONE;
		}
		else {
			return super.getStandardActionTypes();
		}
	}
	
	@Override
	public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		// With no vertex selected, null is returned here, whereas getStandardActionTypes returns
		// RvEditMode.NONE in the same case.
		if (selectedVertexIndex()==-1) {
			return null;
		}
		else {
			return super.getAvailableActionTypes(canvas);
		}
	}
	
	@Override
	public Points.Point3f[] getEdge(int index, boolean bInLocalSystem) {
		// The hole exposes no edges. Only its vertices can be picked.
		return null;
	}
	
	@Override
	public ArrayList<Points.Point3f> getFace(int index, boolean bInLocalSystem) {
		// The hole exposes no faces.
		return null;
	}
	
	@Override
	public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta) {
		if (mtxDelta==null || params==null) {
			return;
		}

		// Les coordonnees "historiques" du manipulateur
		int concernedSide;
		List<Points.Point3f> calculatedVertices;
		@SuppressWarnings("unchecked")
		List<Points.Point3f> pivotVertices = (ArrayList<Points.Point3f>)params.getReferencePropertyField("PIVOT VERTICES");
		if (pivotVertices==null) {
			return;
		}
		
		// On recupere le cote (1 ou 2) concerne
		concernedSide = params.getReferencePropertyInt("CONCERNED SIDE", -1);
		if (concernedSide==-1) {
			return;
		}
		
		// La liste des sommets concernes (1: avant, 2: arriere)
		calculatedVertices = concernedSide==1? m_calculatedVerticesFront : m_calculatedVerticesBack;

		// ON APPLIQUE LA TRANSFORMATION IMPOSEE AU SOMMETS DE REFERENCE
		for (int i = 0; i < calculatedVertices.size(); i++) {
			Points.Point3f pivotVertexPosition = pivotVertices.get(i);
			Points.Point3f pivotVertexPositionModified = new Points.Point3f(pivotVertexPosition);
			mtxDelta.transform(pivotVertexPositionModified);
			calculatedVertices.get(i).set(pivotVertexPositionModified);
		}
		
		// The shape is marked obsolete before the inner fields are recomputed from the moved
		// vertices.
		makeShapeObsolete();
		calculateInnerFields();

		// Le cylindre theorique DUM n'est plus mis a jour
		removeFitAlgoData_DUM();
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			DataOutputStream dataOut = params.getDataOut();
			
			dataOut.writeInt(m_holeType);
			// A null locator name is stored as an empty string, so after a reload the field holds
			// "" rather than null.
			dataOut.writeUTF(m_srcLocatorNameFront!=null? m_srcLocatorNameFront : "");
			dataOut.writeUTF(m_srcLocatorNameBack!=null? m_srcLocatorNameBack : "");
			// An absent list and an empty list are both written as count 0.
			dataOut.writeInt(m_bestVisibleLocatorNamesFront!=null? m_bestVisibleLocatorNamesFront.size() : 0);
			if (m_bestVisibleLocatorNamesFront!=null && m_bestVisibleLocatorNamesFront.size()>0) {
				for (String s: m_bestVisibleLocatorNamesFront) {
					dataOut.writeUTF(s);
				}
			}
			dataOut.writeInt(m_bestVisibleLocatorNamesBack!=null? m_bestVisibleLocatorNamesBack.size() : 0);
			if (m_bestVisibleLocatorNamesBack!=null && m_bestVisibleLocatorNamesBack.size()>0) {
				for (String s: m_bestVisibleLocatorNamesBack) {
					dataOut.writeUTF(s);
				}
			}
			dataOut.writeInt(m_calculatedVerticesFront.size());
			for (int i = 0; i < m_calculatedVerticesFront.size(); i++) {
				Points.Point3f p = m_calculatedVerticesFront.get(i);
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
			}
			dataOut.writeInt(m_calculatedVerticesBack.size());
			for (int i = 0; i < m_calculatedVerticesBack.size(); i++) {
				Points.Point3f p = m_calculatedVerticesBack.get(i);
				RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
			}
			// m_pivotSideUsedForCreation and m_sensN come last. Fields added later should follow
			// them to keep the layout consistent.
			dataOut.writeInt(m_pivotSideUsedForCreation);
			dataOut.writeInt(m_sensN);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		super.readBinarySpecificData(dis, versionId, format);
		try {
			// All fields are reset before reading so that data from a previous load cannot survive
			// into this one.
			m_srcLocatorNameFront = null;
			m_srcLocatorNameBack = null;
			m_bestVisibleLocatorNamesFront = null;
			m_bestVisibleLocatorNamesBack = null;
			m_calculatedVerticesFront.clear();
			m_calculatedVerticesBack.clear();
			m_holeType = dis.readInt();
			m_srcLocatorNameFront = dis.readUTF();
			m_srcLocatorNameBack = dis.readUTF();
			int ctr = dis.readInt();
			// A count of 0 leaves the list null, not empty. Code using these lists must accept
			// null.
			if (ctr>0) {
				m_bestVisibleLocatorNamesFront = new ArrayList<String>();
				for (int i = 0; i < ctr; i++) {
					m_bestVisibleLocatorNamesFront.add(dis.readUTF());
				}
			}
			ctr = dis.readInt();
			if (ctr>0) {
				m_bestVisibleLocatorNamesBack = new ArrayList<String>();
				for (int i = 0; i < ctr; i++) {
					m_bestVisibleLocatorNamesBack.add(dis.readUTF());
				}
			}
			ctr = dis.readInt();
			if (ctr>0) {
				for (int i = 0; i < ctr; i++) {
					Points.Point3f p = new Points.Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
					m_calculatedVerticesFront.add(p);
				}
			}
			ctr = dis.readInt();
			if (ctr>0) {
				for (int i = 0; i < ctr; i++) {
					Points.Point3f p = new Points.Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
					m_calculatedVerticesBack.add(p);
				}
			}
			m_pivotSideUsedForCreation = dis.readInt();
			m_sensN = dis.readInt();

			// The derived data are rebuilt only after every stored field is read: first the
			// theoretical model, then the inner fields, then the fitted data.
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * @return	Le centre du modele theorique du trou
	 */
	@Override
	public Points.Point3d getTheoricCenter() {
		// Hole type 1 uses the theoretical box and type 2 the theoretical cylinder. Any other type
		// has no center and returns null.
		switch (m_holeType) {
		case 1:
			return m_theoricBox.getBoundingBox().center();
		case 2:
			return m_theoricCylinder.getBoundingBox().center();
		default:
			return null;
		}
	}
	
    @Override
	public Object invoke(String name, String... params) {
		// Only these names are handled here. Every other name goes to the parent class.
		switch (name) {
			case "demandeur": return demandeur();
			case "plan": return plan();
			case "orientation": return orientation();
			case "infoLongueur": return infoLongueur();
			case "local1GEN": return local1GEN();
			case "local2GEN": return local2GEN();
		}
		return super.invoke(name, params);
	}
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Type 1 adds width, depth and height columns for each side, type 2 adds a diameter per
		// side. Any other type keeps only the parent headers.
		switch (m_holeType) {
			case 1 : return exportToLineFieldsTypeT(vHeaders);
	    	case 2 : return exportToLineFieldsTypeF(vHeaders);
		}
		return vHeaders;
	}

	/**
	 * The headers are added to the parent map and the same map is returned. F columns describe the
	 * front side and B columns the back side.
	 */
	private Map<IProperty, String> exportToLineFieldsTypeT(Map<IProperty, String> vHeaders) {
		vHeaders.put(HoleProperty.CENTER_F_X,"F-center.x"				);
		vHeaders.put(HoleProperty.CENTER_F_Y,"F-center.y"				);
		vHeaders.put(HoleProperty.CENTER_F_Z,"F-center.z"				);
		vHeaders.put(HoleProperty.WIDTH_F,	 "F-Width"					);
		vHeaders.put(HoleProperty.DEPTH_F,	 "F-Depth"					);
		vHeaders.put(HoleProperty.HEIGHT_F,	 "F-Height"					);
		vHeaders.put(HoleProperty.DIR_F_X_X, "F-DirX.x"					);
		vHeaders.put(HoleProperty.DIR_F_X_Y, "F-DirX.y"					);
		vHeaders.put(HoleProperty.DIR_F_X_Z, "F-DirX.z"					);
		vHeaders.put(HoleProperty.DIR_F_Y_X, "F-DirY.x"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Y, "F-DirY.y"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Z, "F-DirY.z"					);
		vHeaders.put(HoleProperty.DIR_F_Z_X, "F-DirZ.x"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Y, "F-DirZ.y"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Z, "F-DirZ.z"					);
		vHeaders.put(HoleProperty.CENTER_B_X,"B-center.x"				);
		vHeaders.put(HoleProperty.CENTER_B_Y,"B-center.y" 				);
		vHeaders.put(HoleProperty.CENTER_B_Z,"B-center.z" 				);
		vHeaders.put(HoleProperty.WIDTH_B,"B-Width" 					);
		vHeaders.put(HoleProperty.DEPTH_B,"B-Depth" 					);
		vHeaders.put(HoleProperty.HEIGHT_B,"B-Height" 					);
		vHeaders.put(HoleProperty.DIR_B_X_X, "B-DirX.x" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Y, "B-DirX.y" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Z, "B-DirX.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_X, "B-DirY.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Y, "B-DirY.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Z, "B-DirY.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_X, "B-DirZ.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Y, "B-DirZ.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Z, "B-DirZ.z" 				);
		return vHeaders;
	}

	private Map<IProperty, String> exportToLineFieldsTypeF(Map<IProperty, String> vHeaders) {
		vHeaders.put(HoleProperty.CENTER_F_X,"F-center.x"				);
		vHeaders.put(HoleProperty.CENTER_F_Y,"F-center.y"				);
		vHeaders.put(HoleProperty.CENTER_F_Z,"F-center.z"				);
		vHeaders.put(HoleProperty.DIAMETER_F,"F-Diameter"				);
		vHeaders.put(HoleProperty.DIR_F_X_X, "F-DirX.x"					);
		vHeaders.put(HoleProperty.DIR_F_X_Y, "F-DirX.y"					);
		vHeaders.put(HoleProperty.DIR_F_X_Z, "F-DirX.z"					);
		vHeaders.put(HoleProperty.DIR_F_Y_X, "F-DirY.x"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Y, "F-DirY.y"					);
		vHeaders.put(HoleProperty.DIR_F_Y_Z, "F-DirY.z"					);
		vHeaders.put(HoleProperty.DIR_F_Z_X, "F-DirZ.x"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Y, "F-DirZ.y"					);
		vHeaders.put(HoleProperty.DIR_F_Z_Z, "F-DirZ.z"					);
		vHeaders.put(HoleProperty.CENTER_B_X,"B-center.x"				);
		vHeaders.put(HoleProperty.CENTER_B_Y,"B-center.y" 				);
		vHeaders.put(HoleProperty.CENTER_B_Z,"B-center.z" 				);
		vHeaders.put(HoleProperty.DIAMETER_B,"B-Diameter" 				);
		vHeaders.put(HoleProperty.DIR_B_X_X, "B-DirX.x" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Y, "B-DirX.y" 				);
		vHeaders.put(HoleProperty.DIR_B_X_Z, "B-DirX.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_X, "B-DirY.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Y, "B-DirY.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Y_Z, "B-DirY.z" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_X, "B-DirZ.x" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Y, "B-DirZ.y" 				);
		vHeaders.put(HoleProperty.DIR_B_Z_Z, "B-DirZ.z" 				);
		return vHeaders;
	}
}
