/*
 * Rewrites legacy item descriptions into the current tag layout and builds line, extruded polygon,
 * cylinder, sphere and mesh items from them. Most package-level InstanciateOLD_* entries unpack an
 * RvDEItemInstanceParam and forward to a private builder that branches on the input's runtime
 * type: a String[] of "TAG::value" lines, an RvConfigurationManager whose "SPECIFICDATA" entry
 * holds such lines joined by newlines, or a DataInputStream. Text goes through an
 * oldToNewDescription_* converter before a new item reads it; the line and cylinder converters
 * turn each "x y z" text point into (-x, z, y) and resolve it through the site locator named for
 * that point. For cylinders and spheres, binary input is read first by RvDEItem.readBinaryGeneric
 * and then by a readBinarySpecificData_* method continuing on the same stream, and the resulting
 * text is put in a configuration and fed back through the configuration branch.
 */
package app.deitem;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.rv3d.RvIoBinaryRV3D;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import pov.RvLocator;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Holds no fields and only static methods: package-visible InstanciateOLD_* entry points plus
 * private converters and binary readers that the entries call.
 */
public class RvDEItemLegacyVault {
	/**
	 * Converts the old tags of polylines, segments, polygons, rectangles and extruded shapes into
	 * a list of new lines. It walks the old lines once, storing locator names and absolute vertex
	 * positions per slot index. Rectangles defer their VERTEX lines to a second pass so that every
	 * slot's locator name is known first. The result holds the passed-through lines first, then
	 * the vertex description, then the shape flags. The three shape flags are tested in the order
	 * segment, rectangle, surface, so a true bIsSegment overrides the others in the flag output.
	 */
	@SuppressWarnings("rawtypes")
	private static List<String> oldToNewDescription_LineAndPoly(String[] linesOLD, RvSiteStructure structure, boolean bRestrictedToSpecificData, boolean bIsSegment,
			boolean bIsRectangleBased, boolean bIsSurfaceBased, boolean bIsExtruded) {

		// Lines with unknown tags are copied here in their input order, ahead of everything
		// generated after the loop.
		List<String> linesNEW = new ArrayList<String>();

		// Final vertex positions in absolute coordinates, indexed like m_srcLocatorNames; only
		// this list reaches the new vertex description.
		List<Point3f> calculatedVertices = new ArrayList<Point3f>();
		// Real vertices are never written out; for rectangles they only decide, after the loop,
		// whether deferred VERTEX points get a locator transform.
		List<Point3f> realVertices = new ArrayList<Point3f>();
		// Raw "x y z" token arrays of rectangle VERTEX lines, kept until all locator names and
		// real vertices have been read.
		ArrayList<String[]> ptDescLst = new ArrayList<String[]>();
		// Locator name per vertex slot; VERTEX, REALVERTEX and the P1..P4 locator tags all read or
		// write it by index.
		ArrayList<String> m_srcLocatorNames = new ArrayList<String>();

		// Rectangles get four fixed slots and segments two, so the indexed set calls made by
		// P1..P4, REALPn and P1/P2 tags have a slot to write; polylines and polygons start empty
		// and grow one slot per SRC LOCATOR line.
		if (bIsRectangleBased) {
			calculatedVertices.add(null);
			calculatedVertices.add(null);
			calculatedVertices.add(null);
			calculatedVertices.add(null);

			realVertices.add(null);
			realVertices.add(null);
			realVertices.add(null);
			realVertices.add(null);

			m_srcLocatorNames.add("");
			m_srcLocatorNames.add("");
			m_srcLocatorNames.add("");
			m_srcLocatorNames.add("");
		} else if (bIsSegment) {
			calculatedVertices.add(null);
			calculatedVertices.add(null);

			realVertices.add(null);
			realVertices.add(null);

			m_srcLocatorNames.add("");
			m_srcLocatorNames.add("");
		}

		// Holds the first non-empty name seen among the P1..P4 locator tags; empty rectangle slots
		// fall back to it when a VERTEX line arrives.
		String locname = "";
		String tag, dataStr;
		String defaultLocatorName = "";
		String m_P1ExtrusionLocatorName = "";
		// Height and transparency are written out only for extruded surfaces, and the height only
		// once HEIGHT or P1 EXTRUSION has set m_bExtrusionDefined.
		float m_height = 0f;
		float m_transparency = 0f;
		boolean m_bExtrusionDefined = false;
		// ctr counts VERTEX lines and ctrReal counts REALVERTEX lines; each is the slot index into
		// m_srcLocatorNames for its own kind of line, so the nth VERTEX uses the nth locator name.
		int ctr = 0;
		int ctrReal = 0;

		for (String line : linesOLD) {
			// Only a line with exactly one "::" yields data; "HEIGHT:: 2.5" gives tag "HEIGHT" and
			// data " 2.5", while a line with no separator or with two separators gets empty data.
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";
			switch (tag) {
			// Polylines and polygons pair the nth SRC LOCATOR line with the nth VERTEX line, so
			// these names must appear before the vertices they govern.
			case "SRC LOCATOR":
				if (!bIsSegment && !bIsRectangleBased)
					m_srcLocatorNames.add(dataStr.trim());
				break;
			// Both the plain and the REAL form of a locator tag write the same slot, so whichever
			// appears later in the input wins.
			case "P1 LOCATOR NAME":
			case "REALP1 LOCATOR NAME":
				m_srcLocatorNames.set(0, dataStr.trim());
				if (defaultLocatorName.equals(""))
					defaultLocatorName = dataStr.trim();
				break;
			case "P2 LOCATOR NAME":
			case "REALP2 LOCATOR NAME":
				m_srcLocatorNames.set(1, dataStr.trim());
				if (defaultLocatorName.equals(""))
					defaultLocatorName = dataStr.trim();
				break;
			case "P3 LOCATOR NAME":
			case "REALP3 LOCATOR NAME":
				m_srcLocatorNames.set(2, dataStr.trim());
				if (defaultLocatorName.equals(""))
					defaultLocatorName = dataStr.trim();
				break;
			case "P4 LOCATOR NAME":
			case "REALP4 LOCATOR NAME":
				m_srcLocatorNames.set(3, dataStr.trim());
				if (defaultLocatorName.equals(""))
					defaultLocatorName = dataStr.trim();
				break;
			// Only rectangles use REALP1..REALP3; for other shapes these tags are consumed and
			// dropped rather than passed through.
			case "REALP1":
			case "REALP2":
			case "REALP3":
				if (bIsRectangleBased) {
					String[] strSplit = dataStr.trim().split(" ");
					// Old text stores "x y z"; the point becomes (-x, z, y), so "1.5 2 3" gives
					// (-1.5, 3, 2) before the locator moves it to absolute coordinates.
					Point3f pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));
					int ind;
					if ("REALP1".equals(tag))
						ind = 0;
					else if ("REALP2".equals(tag))
						ind = 1;
					else
						ind = 2;
					locname = m_srcLocatorNames.get(ind);
					RvLocator locator = (structure != null) ? structure.getLocator(locname) : null;
					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}
					realVertices.set(ind, pt);
					// The slot is rewritten with the resolved locator's own name, or emptied when
					// no locator of that name exists or no structure was given.
					m_srcLocatorNames.set(ind, (locator != null ? locator.name() : ""));
				}
				break;
			// Reads the locator name at index ctrReal, so that slot must already exist in
			// m_srcLocatorNames; the literal data "null" leaves the real vertex empty but still
			// records the locator name.
			case "REALVERTEX":
				locname = m_srcLocatorNames.get(ctrReal);
				RvLocator locator = (structure != null) ? structure.getLocator(locname) : null;
				// A slot is made for a real vertex past the end of the list.
				if (ctrReal == realVertices.size())
					realVertices.add(null);

				if (!dataStr.trim().equals("null")) {
					String[] strSplit = dataStr.trim().split(" ");
					Point3f pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));

					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}

					realVertices.set(ctrReal, pt);
					m_srcLocatorNames.set(ctrReal, (locator != null ? locator.name() : ""));
				} else {
					realVertices.set(ctrReal, null);
					m_srcLocatorNames.set(ctrReal, (locator != null ? locator.name() : ""));
				}
				ctrReal++;
				break;
			// Rectangles only store the tokens here and fill any empty locator slot with the
			// default name each time; other shapes convert at once using the locator at index ctr.
			case "VERTEX":
				String[] strSplit = dataStr.trim().split(" ");
				if (bIsRectangleBased) {
					for (int k = 0; k < 4; k++) {
						if (m_srcLocatorNames.get(k).equals(""))
							m_srcLocatorNames.set(k, defaultLocatorName);
					}
					ptDescLst.add(strSplit);
					ctr++;
				} else {
					Point3f pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));
					locator = (structure != null) ? structure.getLocator(m_srcLocatorNames.get(ctr)) : null;
					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}
					calculatedVertices.add(pt);
					ctr++;
				}
				break;

			case "P1 EXTRUSION LOCATOR NAME":
				m_P1ExtrusionLocatorName = dataStr.trim();
				break;
			// The height is the distance from the extrusion point to calculatedVertices.get(0), so
			// it relies on a first vertex already stored by an earlier line.
			case "P1 EXTRUSION":
				m_bExtrusionDefined = true;
				strSplit = dataStr.trim().split(" ");
				Point3f pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));
				locator = (structure != null) ? structure.getLocator(m_P1ExtrusionLocatorName) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(pt);
				}
				m_height = (float) RvUtilGeom.distance(pt, calculatedVertices.get(0));
				break;
			// A direct HEIGHT value replaces any height computed from P1 EXTRUSION, and vice
			// versa, whichever line comes later.
			case "HEIGHT":
				m_bExtrusionDefined = true;
				m_height = (float) Double.parseDouble(dataStr.trim());
				break;
			case "TRANSPARENCY":
				m_transparency = Float.parseFloat(dataStr.trim());
				break;

			// P1 and P2 set the two segment endpoints; for every other shape these tags are
			// consumed without effect.
			case "P1":
				if (!bIsRectangleBased && bIsSegment) {
					strSplit = dataStr.trim().split(" ");
					pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));
					locator = (structure != null) ? structure.getLocator(m_srcLocatorNames.get(0)) : null;
					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}
					calculatedVertices.set(0, pt);
				}
				break;
			case "P2":
				if (!bIsRectangleBased && bIsSegment) {
					strSplit = dataStr.trim().split(" ");
					pt = new Point3f(-Float.parseFloat(strSplit[0].trim()), Float.parseFloat(strSplit[2].trim()), Float.parseFloat(strSplit[1].trim()));
					locator = (structure != null) ? structure.getLocator(m_srcLocatorNames.get(1)) : null;
					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}
					calculatedVertices.set(1, pt);
				}
				break;
			// In restricted mode (the configuration path) unknown tags are dropped; in text mode
			// they are copied unchanged.
			default:
				if (!bRestrictedToSpecificData)
					linesNEW.add(line);
				break;
			}
		}
		// The locator transform is applied to deferred rectangle vertices only when at least one
		// of the four real vertices was read; otherwise the converted coordinates are kept as they
		// are.
		if (bIsRectangleBased) {
			boolean bAtLeastOneRealVertexIsOk = false;
			for (int v = 0; v < 4; v++) {
				if (realVertices.get(v) != null) {
					bAtLeastOneRealVertexIsOk = true;
					break;
				}
			}

			// ctr is reused as the slot index for the deferred points; the slots hold four
			// entries, so a fifth VERTEX line would make set throw IndexOutOfBoundsException.
			ctr = 0;
			for (String[] desc : ptDescLst) {

				Point3f pt = new Point3f(-Float.parseFloat(desc[0].trim()), Float.parseFloat(desc[2].trim()), Float.parseFloat(desc[1].trim()));

				if (bAtLeastOneRealVertexIsOk) {
					locname = m_srcLocatorNames.get(ctr);
					RvLocator locator = (structure != null) ? structure.getLocator(locname) : null;
					if (locator != null) {
						locator.toAbsoluteCoordinates(pt);
					}
				}
				calculatedVertices.set(ctr, pt);
				ctr++;
			}
		}

		// Slots never filled stay null in calculatedVertices and are handed to the vertex manager
		// as they are.
		List<String> vertexDescription = RvLineEigenVertexManager.getDescriptionAsLines_OLD(calculatedVertices, null, null);
		linesNEW.addAll(vertexDescription);

		// Segments get only the SEGMENT flag; surfaces get CLOSED and SURFACE, RECTANGLE when
		// rectangle based, and for extruded shapes a HEIGHT rounded by RvUtil.roundMilli plus
		// TRANSPARENCY when it is nonzero.
		if (bIsSegment) {
			linesNEW.add("SEGMENT:: 1");
		} else if (bIsSurfaceBased) {
			linesNEW.add("CLOSED:: 1");
			linesNEW.add("SURFACE:: 1");
			if (bIsRectangleBased)
				linesNEW.add("RECTANGLE:: 1");
			if (bIsExtruded) {
				if (m_bExtrusionDefined) {
					linesNEW.add("HEIGHT:: " + RvUtil.roundMilli(m_height));
					if (m_transparency != 0f) {
						linesNEW.add("TRANSPARENCY:: " + m_transparency);
					}
				}
			}
		}

		return linesNEW;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Polyline(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Polyline: all four shape flags are false, so the converter adds no shape flags and the
		// builder makes a plain RvLineItem with no parameters.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, false, false, false, false);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Segment(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Segment: only bIsSegment is set, giving a SEGMENT flag and an RvLineItem with
		// "isSegment:1".
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, true, false, false, false);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Polygon(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Polygon: surface only, giving CLOSED and SURFACE flags and an RvLineItem with
		// "isSurface:1".
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, false, false, true, false);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Rectangle(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Rectangle: rectangle and surface flags, so four fixed vertex slots are used and the
		// RvLineItem gets "isRectangle:1".
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, false, true, true, false);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Box(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Box passes the same flags as InstanciateOLD_ExtrudedPolygon (surface and extruded), so
		// both produce an RvGenericExtrudedPolygonItem from the same conversion.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, false, false, true, true);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_ExtrudedPolygon(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Surface plus extruded: the converter emits HEIGHT and TRANSPARENCY when extrusion data
		// was found, and the builder makes an RvGenericExtrudedPolygonItem.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_LineAndPoly(linesOrDis, project, bHydrate, false, false, true, true);
	}

	// ************************************************************************
	@SuppressWarnings("unchecked")
	private static RvDEItem InstanciateOLD_LineAndPoly(Object linesOrDis, RvProject project, Boolean bHydrate, boolean bIsSegment, boolean bIsRectangleBased, boolean bIsSurfaceBased, boolean bIsExtruded) {
		// Builds the item from either text lines or a configuration record; the shape flags pick
		// both the conversion rules and the item class. Within surfaces, extrusion is tested
		// before rectangle, so an extruded rectangle would become an extruded polygon item without
		// parameters.
		RvAppState appState = RvAppState.getCurrent();
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);

		RvDEItem item = null;

		// Text input keeps unknown tags (unrestricted conversion) so the item sees the full old
		// description, not just its geometry.
		if (linesOrDis instanceof String[]) {
			String[] lines = (String[]) linesOrDis;
			List<String> linesNEW_List = oldToNewDescription_LineAndPoly(lines, siteStructure, false, bIsSegment, bIsRectangleBased, bIsSurfaceBased, bIsExtruded);
			// readFromStringDum takes an array, so the converted list is copied into one of the
			// same size.
			String[] linesNEW = new String[linesNEW_List.size()];
			int ctr = 0;
			for (String line : linesNEW_List)
				linesNEW[ctr++] = line;

			item = null;
			String params = null;
			if (bIsSegment) {
				item = new RvLineItem();
				params = "isSegment:1";
			} else if (bIsSurfaceBased) {
				if (bIsExtruded) {
					item = new RvGenericExtrudedPolygonItem();
				} else if (bIsRectangleBased) {
					item = new RvLineItem();
					params = "isRectangle:1";
				} else {
					item = new RvLineItem();
					params = "isSurface:1";
				}
			} else {
				item = new RvLineItem();
			}
			item.setProject(appState, project);
			// Plain polylines and extruded polygons get no parameter string, so setParameters_DUM
			// is skipped for them.
			if (params != null)
				item.setParameters_DUM(params);
			String specificData = item.readFromStringDum(linesNEW);

			// With bHydrate the returned description fills the item's fields now; otherwise it is
			// only stored as "SPECIFIC DATA" metadata for later.
			if (bHydrate)
				item.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			else
				item.addMetadata("SPECIFIC DATA", specificData, false);
		} else if (linesOrDis instanceof RvConfigurationManager) {
			// Only the SPECIFICDATA entry is converted, in restricted mode, so unknown tags inside
			// it are dropped; a missing entry makes the split below throw NullPointerException.
			String descriptionOld = (String) ((RvConfigurationManager) linesOrDis).getConfigurationItem("SPECIFICDATA");
			String[] lines = descriptionOld.split("\n");

			List<String> linesNEW = oldToNewDescription_LineAndPoly(lines, siteStructure, true, bIsSegment, bIsRectangleBased, bIsSurfaceBased, bIsExtruded);
			// The rewritten text goes into a new manager built from the input one, and the item is
			// instantiated from that new manager.
			RvConfigurationManager inputDataNEW = new RvConfigurationManager((RvConfigurationManager) linesOrDis);
			inputDataNEW.setConfigurationItem("SPECIFICDATA", String.join("\n", linesNEW));

			item = null;
			String params = null;
			if (bIsSegment) {
				item = new RvLineItem();
				params = "isSegment:1";
			} else if (bIsSurfaceBased) {
				if (bIsExtruded) {
					item = new RvGenericExtrudedPolygonItem();
				} else if (bIsRectangleBased) {
					item = new RvLineItem();
					params = "isRectangle:1";
				} else {
					item = new RvLineItem();
					params = "isSurface:1";
				}
			} else {
				item = new RvLineItem();
			}
			item.setProject(appState, project);
			if (params != null)
				item.setParameters_DUM(params);
			item.instantiateFromDBRecord(inputDataNEW, siteStructure);
		} else if (linesOrDis instanceof DataInputStream) {
		}

		return item;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_CylinderAutoFit(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Auto-fit cylinders: the flag selects readBinarySpecificData_CylinderAutoFit for binary
		// input; text and configuration input use the same converter either way.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_CylinderAutoFitAndWithPOrtho(linesOrDis, project, bHydrate, versionId, format, msgMgr, true);
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_CylinderWithPOrtho(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Cylinders given by two axis points and a P_ORTHO point: the flag selects
		// readBinarySpecificData_CylinderWithPOrtho for binary input.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_CylinderAutoFitAndWithPOrtho(linesOrDis, project, bHydrate, versionId, format, msgMgr, false);
	}

	// ************************************************************************
	@SuppressWarnings("unchecked")
	private static RvDEItem InstanciateOLD_CylinderAutoFitAndWithPOrtho(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr,
			boolean bIsAutoFit) {
		// Builds an RvGenericCylinderItem from text, a configuration record or a binary stream. A
		// null result from the converter, which happens when P2 and P_ORTHO coincide, makes this
		// method return null.
		RvAppState appState = RvAppState.getCurrent();
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {

			String[] lines = (String[]) linesOrDis;
			List<String> linesNEW_List = oldToNewDescription_Cylinder(lines, siteStructure, false);
			if (linesNEW_List == null)
				return null;
			String[] linesNEW = new String[linesNEW_List.size()];
			int ctr = 0;
			for (String line : linesNEW_List)
				linesNEW[ctr++] = line;

			item = new RvGenericCylinderItem();
			item.setProject(appState, project);
			String specificData = item.readFromStringDum(linesNEW);

			if (bHydrate)
				item.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			else
				item.addMetadata("SPECIFIC DATA", specificData, false);
		} else if (linesOrDis instanceof RvConfigurationManager) {
			String descriptionOld = (String) ((RvConfigurationManager) linesOrDis).getConfigurationItem("SPECIFICDATA");
			String[] lines = descriptionOld.split("\n");

			List<String> linesNEW = oldToNewDescription_Cylinder(lines, siteStructure, true);
			if (linesNEW == null)
				return null;
			RvConfigurationManager inputDataNEW = new RvConfigurationManager((RvConfigurationManager) linesOrDis);
			inputDataNEW.setConfigurationItem("SPECIFICDATA", String.join("\n", linesNEW));

			item = new RvGenericCylinderItem();
			item.setProject(appState, project);
			item.instantiateFromDBRecord(inputDataNEW, siteStructure);
		} else if (linesOrDis instanceof DataInputStream) {
			// The generic header must be consumed first, because the specific reader continues
			// from wherever readBinaryGeneric left the stream.
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			RvDEItem.readBinaryGeneric((DataInputStream) linesOrDis, versionId, format, infoMgr);

			String specificData = null;
			if (bIsAutoFit)
				specificData = readBinarySpecificData_CylinderAutoFit((DataInputStream) linesOrDis, siteStructure, versionId, format);
			else
				specificData = readBinarySpecificData_CylinderWithPOrtho((DataInputStream) linesOrDis, siteStructure, versionId, format);
			infoMgr.setConfigurationItem("SPECIFICDATA", specificData);
			// The recursive call passes the filled manager, so it takes the configuration branch;
			// versionId and format are not needed there and are passed as null.
			item = RvDEItemLegacyVault.InstanciateOLD_CylinderAutoFitAndWithPOrtho(infoMgr, project, bHydrate, null, null, msgMgr, bIsAutoFit);
		}
		return item;
	}

	// ************************************************************************
	@SuppressWarnings("rawtypes")
	private static List<String> oldToNewDescription_Cylinder(String[] linesOLD, RvSiteStructure structure, boolean bRestrictedToSpecificData) {
		// Accepts two old layouts: points (P1, P2, P_ORTHO or C1, C2 with RADIUS) or an explicit
		// matrix with DIAMETER and HEIGHT. Any TRANSLATION, AXIS, DIAMETER or HEIGHT tag sets
		// bTheNewWay, and then the point-based recomputation is skipped and the matrix, diameter
		// and height read are emitted as they are.
		List<String> linesNEW = new ArrayList<String>();

		String locname = "";
		String tag, dataStr;

		// Points are resolved through their locator when their line is read, so a locator-name
		// line must come before the points it governs; otherwise the name is still empty at lookup
		// time.
		String m_P1LocatorName = "";
		String m_P2LocatorName = "";
		Point3f m_P1 = null;
		Point3f m_P2 = null;
		Point3f m_Portho = null;
		Point3f m_C1 = null;
		Point3f m_C2 = null;
		float m_radius = 0f;

		Mat4f theMatrix = new Mat4f();
		// Diameter and height start at negative infinity, so a matrix-style input lacking one of
		// them yields "-Infinity" in the output.
		float theDiameter = Float.NEGATIVE_INFINITY;
		float theHeight = Float.NEGATIVE_INFINITY;
		boolean bTheNewWay = false;

		for (String line : linesOLD) {
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			switch (tag) {
			case "P1 LOCATOR NAME":
				m_P1LocatorName = dataStr.trim();
				break;
			case "P2 LOCATOR NAME":
				m_P2LocatorName = dataStr.trim();
				break;

			case "P1":
				String[] strSplit = dataStr.trim().split(" ");
				m_P1 = new Point3f();
				m_P1.x = -Float.parseFloat(strSplit[0].trim());
				m_P1.y = Float.parseFloat(strSplit[2].trim());
				m_P1.z = Float.parseFloat(strSplit[1].trim());

				locname = m_P1LocatorName;
				RvLocator locator = (structure != null) ? structure.getLocator(locname) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(m_P1);
				}

				break;
			case "P2":
				strSplit = dataStr.trim().split(" ");
				m_P2 = new Point3f();
				m_P2.x = -Float.parseFloat(strSplit[0].trim());
				m_P2.y = Float.parseFloat(strSplit[2].trim());
				m_P2.z = Float.parseFloat(strSplit[1].trim());

				locname = m_P2LocatorName;
				locator = (structure != null) ? structure.getLocator(locname) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(m_P2);
				}

				break;
			// P_ORTHO and C2 are resolved with P2's locator and C1 with P1's, matching the end of
			// the axis each belongs to.
			case "P_ORTHO":
				strSplit = dataStr.trim().split(" ");
				m_Portho = new Point3f();
				m_Portho.x = -Float.parseFloat(strSplit[0].trim());
				m_Portho.y = Float.parseFloat(strSplit[2].trim());
				m_Portho.z = Float.parseFloat(strSplit[1].trim());

				locname = m_P2LocatorName;
				locator = (structure != null) ? structure.getLocator(locname) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(m_Portho);
				}

				break;
			case "C1":
				strSplit = dataStr.trim().split(" ");
				m_C1 = new Point3f();
				m_C1.x = -Float.parseFloat(strSplit[0].trim());
				m_C1.y = Float.parseFloat(strSplit[2].trim());
				m_C1.z = Float.parseFloat(strSplit[1].trim());

				locname = m_P1LocatorName;
				locator = (structure != null) ? structure.getLocator(locname) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(m_C1);
				}
				break;
			case "C2":
				strSplit = dataStr.trim().split(" ");
				m_C2 = new Point3f();
				m_C2.x = -Float.parseFloat(strSplit[0].trim());
				m_C2.y = Float.parseFloat(strSplit[2].trim());
				m_C2.z = Float.parseFloat(strSplit[1].trim());

				locname = m_P2LocatorName;
				locator = (structure != null) ? structure.getLocator(locname) : null;
				if (locator != null) {
					locator.toAbsoluteCoordinates(m_C2);
				}
				break;

			case "RADIUS":
				m_radius = Float.parseFloat(dataStr.trim());
				break;

			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				bTheNewWay = true;
				// feedMatrix receives the whole split array, tag included, so it can tell which
				// part of the matrix the line sets.
				RvMatrixTransformation.feedMatrix(tmpSplit, theMatrix);
				break;
			case "DIAMETER":
				bTheNewWay = true;
				theDiameter = Float.parseFloat(dataStr.trim());
				break;
			case "HEIGHT":
				bTheNewWay = true;
				theHeight = Float.parseFloat(dataStr.trim());
				break;

			// Fit results and section flags are dropped in both modes and never reach the new
			// description.
			case "FITTED":
			case "FIT SCORE":
			case "FIT UNCERTAINTIES":
			case "WITH SECTIONS":
				break;
			default:
				if (!bRestrictedToSpecificData)
					linesNEW.add(line);
				break;
			}
		}

		if (!bTheNewWay) {
			// Without C1 and C2 they are derived: the radius is half the P2 to P_ORTHO distance
			// and the unit axis points from P2 to P_ORTHO. Example: P2 (0,0,0) and P_ORTHO (2,0,0)
			// give radius 1 and axis (1,0,0). When C1 and C2 are both given, the RADIUS tag value
			// is used, or 0 if absent.
			if (m_C1 == null || m_C2 == null) {
				m_radius = 0.5f * (float) RvUtilGeom.distance(m_P2, m_Portho);
				Vector3f orthoAxis = new Vector3f();
				orthoAxis.set(m_Portho.x - m_P2.x, m_Portho.y - m_P2.y, m_Portho.z - m_P2.z);
				// Coincident P2 and P_ORTHO give a zero vector that cannot be normalized, so null
				// is returned and the builders return no item.
				if (orthoAxis.lengthSquared() == 0f) {
					return null;
				}
				orthoAxis.normalize();
				m_C1 = RvUtilGeom.additionne(m_P1, orthoAxis, m_radius);
				m_C2 = RvUtilGeom.additionne(m_P2, orthoAxis, m_radius);
			}

			RvCartesianSystem theCartesian;
			// The cylinder frame and height come from C1 and C2, and the diameter is twice the
			// radius, e.g. RADIUS 0.25 gives DIAMETER 0.5.
			theCartesian = RvGenericCylinderItem.getCalculatedCartesian(new Point3d(m_C1), new Point3d(m_C2), 1);
			theMatrix = theCartesian.getTransformationMatrix();

			theHeight = RvGenericCylinderItem.getCalculatedHeight(m_C1, m_C2);
			theDiameter = 2 * m_radius;
		}
		// The output ends with the matrix lines, then DIAMETER, then HEIGHT, whichever layout the
		// input used.
		List<String> mtxDescr = RvMatrixTransformation.getMatrixDescriptionAsList(theMatrix);
		linesNEW.addAll(mtxDescr);
		linesNEW.add("DIAMETER:: " + theDiameter);
		linesNEW.add("HEIGHT::" + theHeight);
		return linesNEW;
	}

	// ************************************************************************
	private static String readBinarySpecificData_CylinderAutoFit(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format) {
		// Returns the cylinder as new-format text (matrix, DIAMETER, HEIGHT), or null when reading
		// fails. A null versionId counts as "V1.0"; lowercasing makes the match case-insensitive.
		String description = null;

		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();
		try {
			Point3f m_P1 = null;
			Point3f m_P2 = null;
			Point3f m_C1 = null;
			Point3f m_C2 = null;

			double[] m_fitUncertainties = null;
			float m_radius;

			switch (formatVersion) {
			// Version 1.0 layout: four points each prefixed by an int flag (1 means three floats
			// follow), then the radius, then an optional block of one double and five doubles,
			// then a final boolean. A point whose flag is not 1 keeps its freshly constructed
			// value.
			case "v1.0": {
				m_P1 = new Point3f();
				boolean bP1 = dis.readInt() == 1;
				if (bP1) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					// Stored floats x y z become (-x, z, y), the same conversion the text
					// converters apply.
					m_P1.set(-xReal, zReal, yReal);
				}
				m_P2 = new Point3f();
				boolean bP2 = dis.readInt() == 1;
				if (bP2) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_P2.set(-xReal, zReal, yReal);
				}

				m_C1 = new Point3f();
				boolean bC1 = dis.readInt() == 1;
				if (bC1) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_C1.set(-xReal, zReal, yReal);
				}
				m_C2 = new Point3f();
				boolean bC2 = dis.readInt() == 1;
				if (bC2) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_C2.set(-xReal, zReal, yReal);
				}

				// Only C1, C2 and the radius feed the result; P1, P2, the fit values and the
				// trailing booleans are read so the stream position stays aligned.
				m_fitUncertainties = new double[5];

				m_radius = dis.readFloat();

				boolean bTmp = dis.readBoolean();
				if (bTmp) {
					dis.readDouble();
					for (int i = 0; i < m_fitUncertainties.length; i++)
						m_fitUncertainties[i] = dis.readDouble();
				}
				bTmp = dis.readBoolean();
				break;
			}
			default:
				// The "light" format holds just C1, C2 and the radius, read with no locator.
				if (format != null && format.equals("light")) {
					m_C1 = new Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, m_C1);
					m_C2 = new Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, m_C2);
					m_radius = dis.readFloat();
				} else {
					// Full layout: two UTF locator names, then four points each prefixed by a
					// boolean; P1 and C1 use the first name and P2 and C2 the second.
					String m_P1LocatorName = dis.readUTF();
					String m_P2LocatorName = dis.readUTF();

					m_P1 = new Point3f();
					boolean bP1 = dis.readBoolean();
					if (bP1)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P1LocatorName) : null, m_P1);
					m_P2 = new Point3f();
					boolean bP2 = dis.readBoolean();
					if (bP2)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P2LocatorName) : null, m_P2);

					m_C1 = new Point3f();
					boolean bC1 = dis.readBoolean();
					if (bC1)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P1LocatorName) : null, m_C1);
					m_C2 = new Point3f();
					boolean bC2 = dis.readBoolean();
					if (bC2)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P2LocatorName) : null, m_C2);

					m_fitUncertainties = new double[5];
					m_P1LocatorName = null;
					m_P2LocatorName = null;

					m_radius = dis.readFloat();

					boolean bTmp = dis.readBoolean();
					if (bTmp) {
						dis.readDouble();
						for (int i = 0; i < m_fitUncertainties.length; i++)
							m_fitUncertainties[i] = dis.readDouble();
					}
					bTmp = dis.readBoolean();
				}
				break;
			}

			RvCartesianSystem theCartesian;
			theCartesian = RvGenericCylinderItem.getCalculatedCartesian(new Point3d(m_C1), new Point3d(m_C2), 1);
			Mat4f myMtx = theCartesian.getTransformationMatrix();
			float height = RvGenericCylinderItem.getCalculatedHeight(m_C1, m_C2);

			// DIAMETER and HEIGHT lines make the text converter set bTheNewWay when this text
			// comes back through the configuration branch, so the cylinder is not recomputed from
			// points.
			description = RvMatrixTransformation.getMatrixDescription(myMtx);
			description += "\nDIAMETER:: " + 2 * m_radius;
			description += "\nHEIGHT::" + height;

		} catch (Exception e) {
			// Any failure, such as a stream ending early, is logged at debug level and leaves the
			// description null.
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return description;
	}

	// ************************************************************************
	private static String readBinarySpecificData_CylinderWithPOrtho(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format) {
		String description = null;

		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();
		try {
			Point3f m_P1 = null;
			Point3f m_P2 = null;
			Point3f m_Portho = null;

			double[] m_fitUncertainties = null;
			float m_radius;

			switch (formatVersion) {
			case "v1.0": {
				m_P1 = new Point3f();
				boolean bP1 = dis.readBoolean();
				if (bP1) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_P1.set(-xReal, zReal, yReal);
				}
				m_P2 = new Point3f();
				boolean bP2 = dis.readBoolean();
				if (bP2) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_P2.set(-xReal, zReal, yReal);
				}
				m_Portho = new Point3f();
				boolean bPortho = dis.readBoolean();
				if (bPortho) {
					float xReal = dis.readFloat();
					float yReal = dis.readFloat();
					float zReal = dis.readFloat();
					m_Portho.set(-xReal, zReal, yReal);
				}
				// The contour flag, fit values and trailing boolean are read only to keep the
				// stream position aligned for what follows.
				boolean bContour = dis.readBoolean();

				m_fitUncertainties = new double[5];

				boolean bTmp = dis.readBoolean();
				if (bTmp) {
					dis.readDouble();
					for (int i = 0; i < m_fitUncertainties.length; i++)
						m_fitUncertainties[i] = dis.readDouble();
				}
				bTmp = dis.readBoolean();
				break;
			}
			default:
				// The "light" format holds just the three points, read with no locator.
				if (format != null && format.equals("light")) {
					m_P1 = new Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, m_P1);
					m_P2 = new Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, m_P2);
					m_Portho = new Point3f();
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, m_Portho);
				} else {
					// Full layout: two UTF locator names, then three boolean-flagged points;
					// P_ORTHO shares P2's locator.
					String m_P1LocatorName = dis.readUTF();
					String m_P2LocatorName = dis.readUTF();

					m_P1 = new Point3f();
					boolean bP1 = dis.readBoolean();
					if (bP1)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P1LocatorName) : null, m_P1);
					m_P2 = new Point3f();
					boolean bP2 = dis.readBoolean();
					if (bP2)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P2LocatorName) : null, m_P2);
					m_Portho = new Point3f();
					boolean bPortho = dis.readBoolean();
					if (bPortho)
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, (siteStructure != null) ? siteStructure.getLocator(m_P2LocatorName) : null, m_Portho);

					boolean bContour = dis.readBoolean();

					m_fitUncertainties = new double[5];
					m_P1LocatorName = null;
					m_P2LocatorName = null;

					boolean bTmp = dis.readBoolean();
					if (bTmp) {
						dis.readDouble();
						for (int i = 0; i < m_fitUncertainties.length; i++)
							m_fitUncertainties[i] = dis.readDouble();
					}
					bTmp = dis.readBoolean();
				}
				break;
			}

			// Radius is half the P2 to P_ORTHO distance and the axis is their unit difference;
			// e.g. P2 (0,0,0) and P_ORTHO (0,4,0) give radius 2 and DIAMETER 4.
			m_radius = 0.5f * (float) RvUtilGeom.distance(m_P2, m_Portho);
			Vector3f orthoAxis = new Vector3f();
			orthoAxis.set(m_Portho.x - m_P2.x, m_Portho.y - m_P2.y, m_Portho.z - m_P2.z);
			// Coincident P2 and P_ORTHO return null here, inside the try, and the caller stores
			// that null as the specific data.
			if (orthoAxis.lengthSquared() == 0f) {
				return null;
			}
			orthoAxis.normalize();
			Point3f m_C1 = RvUtilGeom.additionne(m_P1, orthoAxis, m_radius);
			Point3f m_C2 = RvUtilGeom.additionne(m_P2, orthoAxis, m_radius);

			RvCartesianSystem theCartesian;
			theCartesian = RvGenericCylinderItem.getCalculatedCartesian(new Point3d(m_C1), new Point3d(m_C2), 1);
			Mat4f myMtx = theCartesian.getTransformationMatrix();
			float height = RvGenericCylinderItem.getCalculatedHeight(m_C1, m_C2);

			description = RvMatrixTransformation.getMatrixDescription(myMtx);
			description += "\nDIAMETER:: " + 2 * m_radius;
			description += "\nHEIGHT::" + height;

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return description;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_LineAndSegmentAndRectangleAndSurface(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Builds an RvLineItem from the input with no old-to-new rewriting: text is read directly,
		// a configuration record is instantiated directly, and binary input goes to the item's own
		// readBinary.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvAppState appState = RvAppState.getCurrent();

		RvDEItem item = null;
		if (linesOrDis instanceof String[]) {
			item = new RvLineItem();
			item.setProject(appState, project);
			String specificData = item.readFromStringDum((String[]) linesOrDis);

			if (bHydrate)
				item.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			else
				item.addMetadata("SPECIFIC DATA", specificData, false);
		} else if (linesOrDis instanceof RvConfigurationManager) {
			item = new RvLineItem();
			item.setProject(appState, project);
			item.instantiateFromDBRecord((RvConfigurationManager) linesOrDis, siteStructure);
		} else if (linesOrDis instanceof DataInputStream) {
			item = new RvLineItem();
			item.setProject(appState, project);
			item.readBinary((DataInputStream) linesOrDis, versionId, format, false, null);
		}
		return item;
	}

	// ************************************************************************
	private static List<String> oldToNewDescription_Structure(String[] linesOLD, RvSiteStructure structure, boolean bRestrictedToSpecificData) {
		// Converts old structure descriptions into a matrix description. TRANSLATION and AXIS
		// lines feed a matrix that starts as identity, and SCALE FACTOR (default 1) is applied
		// once all lines are read.
		List<String> linesNEW = new ArrayList<String>();
		String tag, dataStr;

		double m_thetaX, m_thetaY, m_thetaZ;
		float m_scaleFactor = 1;

		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		for (String line : linesOLD) {
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			// The THETA, LOCAL INVARIANT and CENTER tags are consumed here and never copied into
			// the output, even in unrestricted mode.
			switch (tag) {
			case "THETAX":
				m_thetaX = Double.parseDouble(dataStr.trim());
				break;
			case "THETAY":
				m_thetaY = Double.parseDouble(dataStr.trim());
				break;
			case "THETAZ":
				m_thetaZ = Double.parseDouble(dataStr.trim());
				break;
			case "LOCAL INVARIANT":
				Point3d localInvariant = new Point3d();
				String[] tmpSplit2 = dataStr.trim().split(" ");
				localInvariant.x = Double.parseDouble(tmpSplit2[0].trim());
				localInvariant.y = Double.parseDouble(tmpSplit2[1].trim());
				localInvariant.z = Double.parseDouble(tmpSplit2[2].trim());
				break;
			case "CENTER":
				Point3d translation = new Point3d();
				tmpSplit2 = dataStr.trim().split(" ");
				translation.x = Double.parseDouble(tmpSplit2[0].trim());
				translation.y = Double.parseDouble(tmpSplit2[1].trim());
				translation.z = Double.parseDouble(tmpSplit2[2].trim());
				break;
			case "SCALE FACTOR":
				m_scaleFactor = Float.parseFloat(dataStr.trim());
				break;

			case "TRANSLATION":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "AXIS X":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "AXIS Y":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "AXIS Z":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;

			default:
				if (!bRestrictedToSpecificData) {
					linesNEW.add(line);
				}
				break;
			}
		}
		// Scaling after the loop lets SCALE FACTOR appear anywhere among the lines; e.g. SCALE
		// FACTOR 2 with no axis lines gives identity scaled by 2.
		mtx.setScale(m_scaleFactor);
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(mtx);
		linesNEW.addAll(lines);

		return linesNEW;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_PointCloudItem(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Point-cloud items are only handled for binary input, where the header and specific data
		// are read from the stream.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_PointCloudItem(linesOrDis, project, bHydrate, versionId, format, msgMgr);
	}

	// ************************************************************************
	private static RvDEItem InstanciateOLD_PointCloudItem(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr) {
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {
		} else if (linesOrDis instanceof RvConfigurationManager) {
		} else if (linesOrDis instanceof DataInputStream) {
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			// The generic header is read first so the specific reader starts at the right stream
			// offset.
			RvDEItem.readBinaryGeneric((DataInputStream) linesOrDis, versionId, format, infoMgr);
			String specificData = readBinarySpecificData_PointCloudItem((DataInputStream) linesOrDis, siteStructure, versionId, format);
		}
		return item;
	}

	// ************************************************************************
	private static String readBinarySpecificData_PointCloudItem(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format) {
		// Reads a point cloud block to move past it: three ints, an optional bounding box of two
		// coordinates behind a boolean, another boolean, two floats, then an int count followed by
		// that many coordinates. A count of zero or less reads no coordinates; any failure is
		// logged and null returned.
		String description = null;

		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();
		try {
			int m_shapeResolution = dis.readInt();
			int m_nbPoints = dis.readInt();
			m_shapeResolution = dis.readInt();
			boolean bTmp = dis.readBoolean();
			RvBoundingBox m_pointCloudInnerBB = null;
			if (bTmp) {
				m_pointCloudInnerBB = new RvBoundingBox();
				Point3f min = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, min);
				Point3f max = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, max);
				m_pointCloudInnerBB.add(min);
				m_pointCloudInnerBB.add(max);
			}
			bTmp = dis.readBoolean();
			float m_ptSize = dis.readFloat();
			float m_minDist = dis.readFloat();
			int nbPts = dis.readInt();
			for (int i = 0; i < nbPts; i++) {
				Point3f P = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, P);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}

		return description;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_PointCloudSphereItem(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Sphere items accept text, configuration and binary input through the private builder
		// below.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_PointCloudSphereItem(linesOrDis, project, bHydrate, versionId, format, msgMgr);
	}

	// ************************************************************************
	@SuppressWarnings("unchecked")
	private static RvDEItem InstanciateOLD_PointCloudSphereItem(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr) {
		// Builds an RvSphereItem. Text input lets the converter find SRCLOCATORNAME in the lines,
		// the configuration path takes it from the record (default empty), and binary input takes
		// it from the generic header before reading the sphere itself.
		RvAppState appState = RvAppState.getCurrent();
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {
			String[] lines = (String[]) linesOrDis;
			List<String> linesNEW_List = oldToNewDescription_PointCloudSphereItem(lines, siteStructure, false, null);
			String[] linesNEW = new String[linesNEW_List.size()];
			int ctr = 0;
			for (String line : linesNEW_List)
				linesNEW[ctr++] = line;

			item = new RvSphereItem();
			item.setProject(appState, project);
			String specificData = item.readFromStringDum(linesNEW);

			if (bHydrate)
				item.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			else
				item.addMetadata("SPECIFIC DATA", specificData, false);
		} else if (linesOrDis instanceof RvConfigurationManager) {
			String descriptionOld = (String) ((RvConfigurationManager) linesOrDis).getConfigurationItem("SPECIFICDATA");
			String[] lines = descriptionOld.split("\n");
			String srcLocatorName = ((RvConfigurationManager) linesOrDis).getString("SRCLOCATORNAME", "");

			List<String> linesNEW = oldToNewDescription_PointCloudSphereItem(lines, siteStructure, true, srcLocatorName);
			RvConfigurationManager inputDataNEW = new RvConfigurationManager((RvConfigurationManager) linesOrDis);
			inputDataNEW.setConfigurationItem("SPECIFICDATA", String.join("\n", linesNEW));

			item = new RvSphereItem();
			item.setProject(appState, project);
			item.instantiateFromDBRecord(inputDataNEW, siteStructure);
		} else if (linesOrDis instanceof DataInputStream) {
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			RvDEItem.readBinaryGeneric((DataInputStream) linesOrDis, versionId, format, infoMgr);
			String srcLocatorName = infoMgr.getString("SRCLOCATORNAME", "");
			String specificData = readBinarySpecificData_PointCloudSphereItem((DataInputStream) linesOrDis, siteStructure, versionId, format, srcLocatorName);
			infoMgr.setConfigurationItem("SPECIFICDATA", specificData);
			// The recursive call goes through the configuration branch, where SRCLOCATORNAME is
			// read again from infoMgr.
			item = RvDEItemLegacyVault.InstanciateOLD_PointCloudSphereItem(infoMgr, project, bHydrate, null, null, msgMgr);
		}
		return item;
	}

	// ************************************************************************
	private static String readBinarySpecificData_PointCloudSphereItem(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format, String srcLocatorName) {
		// Returns the sphere as three lines, COORD NATIVE, RADIUS and CENTER, or null on any read
		// failure. A null versionId counts as "v1.0".
		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();

		float m_pointCloudResolution;
		float m_scaleFactor;
		float radius = 0;

		Point3f center = null;
		Point3f Pdum = new Point3f();

		try {
			// The two ints are read into float variables; neither value reaches the output.
			m_pointCloudResolution = dis.readInt();
			m_scaleFactor = dis.readInt();

			int m_shapeResolution = dis.readInt();
			boolean bTmp = dis.readBoolean();

			// The two optional coordinates are read into the scratch point Pdum purely to skip
			// them.
			if (bTmp) {
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, Pdum);
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, Pdum);
			}

			bTmp = dis.readBoolean();

			if (format != null && format.equals("light")) {
				center = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, center);
				radius = dis.readFloat();
			} else {
				RvLocator locator = null;
				// Outside the "light" format a locator is used for the center only with versions
				// 1.1 and 1.2; every other version reads the center with no locator.
				switch (formatVersion) {
				case "v1.0":
					break;
				case "v1.1":
					locator = (siteStructure != null) ? siteStructure.getLocator(srcLocatorName) : null;
					break;
				case "v1.2":
					locator = (siteStructure != null) ? siteStructure.getLocator(srcLocatorName) : null;
					break;
				case "v1.3":
					break;
				}
				center = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, center);
				radius = dis.readFloat();
			}

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}
		List<String> lines = new ArrayList<String>();
		// COORD NATIVE:: 1 comes before CENTER so that, when this text passes through the
		// converter, the center is already marked native and no locator is applied a second time.
		lines.add("COORD NATIVE:: 1");
		lines.add("RADIUS:: " + radius);
		Point3f P = (center != null ? center : new Point3f());
		lines.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));

		return String.join("\n", lines);
	}

	// ************************************************************************
	@SuppressWarnings("rawtypes")
	private static List<String> oldToNewDescription_PointCloudSphereItem(String[] linesOLD, RvSiteStructure structure, boolean bRestrictedToSpecificData, String srcLocatorNameInfo) {
		// Rewrites old sphere lines. The source locator name comes from the argument, or if that
		// is null or empty, from the first SRCLOCATORNAME line. Resolution, bounding-box and
		// display tags are dropped, RADIUS is kept in both modes, and CENTER is re-emitted in
		// native coordinates.
		List<String> linesNEW = new ArrayList<String>();
		String tag, dataStr;

		boolean bInProjectNativeSystem = false;
		String srcLocatorName = srcLocatorNameInfo;

		if (RvUtil.isNullOrEmpty(srcLocatorName)) {
			for (String line : linesOLD) {
				String[] tmpSplit = line.split("::");
				tag = tmpSplit[0];
				if (tmpSplit.length == 2)
					dataStr = tmpSplit[1];
				else
					dataStr = "";

				if ("SRCLOCATORNAME".equals(tag)) {
					srcLocatorName = dataStr.trim();
					break;
				}
			}
		}

		Point3d center = null;
		for (String line : linesOLD) {
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			RvLocator locator;
			switch (tag) {
			case "SHAPE RESOLUTION":
			case "SHAPE_RESOLUTION":
			case "NB_POINTS_3D_HR":
			case "POINT CLOUD INNER BB":
			case "DISPLAYABLE IN 3D":
			case "POINT SELECTION STRATEGY":
				break;

			case "COORD NATIVE":
				// COORD NATIVE only sets the flag and is not copied; it affects a CENTER line only
				// when it appears before it.
				bInProjectNativeSystem = ("1".equals(dataStr.trim()));

				break;
			case "CENTER":
				// A center already in native coordinates skips the locator; otherwise it is
				// converted using the source locator's frame.
				locator = (!bInProjectNativeSystem && structure != null) ? structure.getLocator(srcLocatorName) : null;
				center = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);

				// This marker uses the "::" separator, so a "::" split reads it back as COORD
				// NATIVE.
				linesNEW.add("COORD NATIVE:: 1");
				linesNEW.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(center));
				break;
			case "RADIUS":
				linesNEW.add(line);
				break;
			default:
				// In unrestricted mode this also copies the SRCLOCATORNAME line itself.
				if (!bRestrictedToSpecificData)
					linesNEW.add(line);
				break;
			}
		}

		return linesNEW;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_PointCloudLineTopViewItem(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Point-cloud line top-view items are only handled for binary input, via the private
		// builder below.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_PointCloudLineTopViewItem(linesOrDis, project, bHydrate, versionId, format, msgMgr);
	}

	// ************************************************************************
	private static RvDEItem InstanciateOLD_PointCloudLineTopViewItem(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr) {
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {
		} else if (linesOrDis instanceof RvConfigurationManager) {
		} else if (linesOrDis instanceof DataInputStream) {
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			RvDEItem.readBinaryGeneric((DataInputStream) linesOrDis, versionId, format, infoMgr);
			String specificData = readBinarySpecificData_PointCloudLineTopViewItem((DataInputStream) linesOrDis, siteStructure, versionId, format);
		}
		return item;
	}

	// ************************************************************************
	private static String readBinarySpecificData_PointCloudLineTopViewItem(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format) {
		// Reads the line top-view block to move past it: three ints, an optional bounding box
		// behind a boolean, another boolean, three floats, then an int count of coordinates. It
		// differs from the plain point-cloud layout by one extra float before the count.
		String description = null;

		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();
		try {
			int m_pointCloudResolution = dis.readInt();
			int m_nbPoints = dis.readInt();
			int m_shapeResolution = dis.readInt();
			boolean bTmp = dis.readBoolean();
			RvBoundingBox m_pointCloudInnerBB = null;
			if (bTmp) {
				m_pointCloudInnerBB = new RvBoundingBox();
				Point3f min = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, min);
				Point3f max = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, max);
				m_pointCloudInnerBB.add(min);
				m_pointCloudInnerBB.add(max);
			}
			bTmp = dis.readBoolean();
			float m_ptSize = dis.readFloat();
			float m_minDist = dis.readFloat();
			m_ptSize = dis.readFloat();
			int nbPts = dis.readInt();
			for (int i = 0; i < nbPts; i++) {
				Point3f P = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, P);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}

		return description;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_PointCloudTopViewItem(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Point-cloud top-view items are only handled for binary input, via the private builder
		// below.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_PointCloudTopViewItem(linesOrDis, project, bHydrate, versionId, format, msgMgr);
	}

	// ************************************************************************
	private static RvDEItem InstanciateOLD_PointCloudTopViewItem(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr) {
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {
		} else if (linesOrDis instanceof RvConfigurationManager) {
		} else if (linesOrDis instanceof DataInputStream) {
			RvConfigurationManager infoMgr = new RvConfigurationManager();
			RvDEItem.readBinaryGeneric((DataInputStream) linesOrDis, versionId, format, infoMgr);
			// Header first, then the specific block, both read from the same stream in that order.
			readBinarySpecificData_PointCloudTopViewItem((DataInputStream) linesOrDis, siteStructure, versionId, format);
		}
		return item;
	}

	// ************************************************************************
	private static String readBinarySpecificData_PointCloudTopViewItem(DataInputStream dis, RvSiteStructure siteStructure, String versionId, String format) {
		// Uses the same layout as the plain point-cloud block: three ints, an optional bounding
		// box, a boolean, two floats, then a counted list of coordinates. Failures are logged and
		// null returned.
		String description = null;

		String formatVersion = ((versionId != null ? versionId : "V1.0").trim()).toLowerCase();
		try {
			int m_shapeResolution = dis.readInt();
			int m_nbPoints = dis.readInt();
			m_shapeResolution = dis.readInt();
			boolean bTmp = dis.readBoolean();
			RvBoundingBox m_pointCloudInnerBB = null;
			if (bTmp) {
				m_pointCloudInnerBB = new RvBoundingBox();
				Point3f min = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, min);
				Point3f max = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, max);
				m_pointCloudInnerBB.add(min);
				m_pointCloudInnerBB.add(max);
			}
			bTmp = dis.readBoolean();
			float m_ptSize = dis.readFloat();
			float m_minDist = dis.readFloat();
			int nbPts = dis.readInt();
			for (int i = 0; i < nbPts; i++) {
				Point3f P = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, P);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}

		return description;
	}

	// ************************************************************************
	static RvDEItem InstanciateOLD_Structure(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		// Structures accept text and configuration input and produce an RvMeshItem.
		Object linesOrDis = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		return InstanciateOLD_Structure(linesOrDis, project, bHydrate, versionId, format, msgMgr);
	}

	// ************************************************************************
	@SuppressWarnings("unchecked")
	private static RvDEItem InstanciateOLD_Structure(Object linesOrDis, RvProject project, Boolean bHydrate, String versionId, String format, RvMessageManager msgMgr) {
		// Builds an RvMeshItem from structure lines converted by oldToNewDescription_Structure;
		// text input keeps unknown tags, while the configuration path converts only SPECIFICDATA
		// in restricted mode.
		RvAppState appState = RvAppState.getCurrent();
		RvSiteStructure siteStructure = (project != null ? project.getSiteStructure() : null);
		RvDEItem item = null;

		if (linesOrDis instanceof String[]) {
			String[] lines = (String[]) linesOrDis;
			List<String> linesNEW_List = oldToNewDescription_Structure(lines, siteStructure, false);
			String[] linesNEW = new String[linesNEW_List.size()];
			int ctr = 0;
			for (String line : linesNEW_List)
				linesNEW[ctr++] = line;

			item = new RvMeshItem();
			item.setProject(appState, project);
			String specificData = item.readFromStringDum(linesNEW);

			if (bHydrate)
				item.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			else
				item.addMetadata("SPECIFIC DATA", specificData, false);
		} else if (linesOrDis instanceof RvConfigurationManager) {
			String descriptionOld = (String) ((RvConfigurationManager) linesOrDis).getConfigurationItem("SPECIFICDATA");
			// A missing SPECIFICDATA entry makes this split throw NullPointerException.
			String[] lines = descriptionOld.split("\n");

			List<String> linesNEW = oldToNewDescription_Structure(lines, siteStructure, true);
			RvConfigurationManager inputDataNEW = new RvConfigurationManager((RvConfigurationManager) linesOrDis);
			inputDataNEW.setConfigurationItem("SPECIFICDATA", String.join("\n", linesNEW));

			item = new RvMeshItem();
			item.setProject(appState, project);
			item.instantiateFromDBRecord(inputDataNEW, siteStructure);
		} else if (linesOrDis instanceof DataInputStream) {
		}

		return item;
	}
}
