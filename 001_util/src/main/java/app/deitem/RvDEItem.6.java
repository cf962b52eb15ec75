package app.deitem;
import app.de.RvDEElement;

import decision.IRvFilterable;

import io.CountingDataInputStream;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;

import util.HyperPath;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.graphics.RvColorHelper;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();

	/**
	 * Null means no override; the readers only set it for a non-default colour.
	 */
	@Nullable
	protected Color m_overrideColor = null;

	protected RvOverlayCommentHandler m_commentHandler = null;

	protected String m_srcLocatorName;

	private int m_creatorId = 0;

	@NotNull
	private String m_creatorName = "";

	@NotNull
	protected String m_name = "";

	protected String m_attachedFileName;

	protected String m_comments = "";

	@NotNull
	private HyperPath m_hyperPath = new HyperPath();	// Hyperlink

	/**
	 * Holds an int from the stream; 0 means no group.
	 */
	private long m_itemGroupId = 0; // by default items do not belong to a group

	@Deprecated
	protected String m_siteStructureNodePath = "";

	// ===============
	// PRIVATE METHODS
	// ===============

	private RvUtil.Result saveAttachedFile(boolean bCopyAttachedData, Path dirOutput) throws IOException {
		if (RvUtil.isNullOrEmpty(m_hyperPath)) {
			return RvUtil.Result.SKIP;
		}
		else if (bCopyAttachedData && m_hyperPath.toFile() != null) {
			// The target takes the linked file's name inside dirOutput and is then passed through
			// getRenamed with this item's id.
			dirOutput = dirOutput.resolve(m_hyperPath.getPath().getFileName());
			dirOutput = RvUtilFile.getRenamed(dirOutput, String.valueOf(id()));
			// Destination is the first argument, the linked file the source.
			if (RvUtilFile.copyFile(dirOutput, m_hyperPath.getPath())) {
				return RvUtil.Result.SUCCESS;
			}
			else {
				return RvUtil.Result.FAIL;
			}
		}
		return RvUtil.Result.SKIP;
	}

	/**
	 * Builds one line per pivot, then the subclass info; for pivots "a", "b" and specific info "x"
	 * the result is "PIVOT::a\nPIVOT::b\nx\n". With none of these it returns "".
	 */
	private String getAdditionalInfo() {
		String additionalInfoStr = "";

		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for (RvPivot pivot : m_localUserDefinedPivots) {
				additionalInfoStr += "PIVOT::" + pivot.toStringSerialize() + "\n";
			}
		}
		String specificInfo = getSpecificAdditionalInfo();
		if (!RvUtil.isNullOrEmpty(specificInfo)) {
			additionalInfoStr += specificInfo + "\n";
		}

		return additionalInfoStr;
	}

	/**
	 * Subclasses return their extra text here; null or empty adds nothing to the additional info.
	 */
	public String getSpecificAdditionalInfo() {
		return null;
	}

	public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters param);

	/**
	 * Read generic and specific items data (calling this function instead of calling readBinaryGeneric and readBinarySpecificData from extern avoid messing with transient buffer start and end indexes)
	 * @param dis
	 * @param versionId
	 * @param format
	 * @param bSkipGeneric
	 * @param textureRootPath optional root path passed to readBinarySpecificData
	 */
	public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, @Nullable Path textureRootPath) {
		long startIndexGeneric = -1;
		// Byte offsets are only recorded when the stream counts bytes; otherwise the transient
		// buffer indexes are left unchanged.
		if (dis instanceof CountingDataInputStream cdis) {
			startIndexGeneric = cdis.getByteCount();
			setTransientBufferStartIndex(startIndexGeneric);
		}

		readBinaryGeneric(dis, versionId, format, bSkipGeneric);

		// Order matters: the specific start must be taken after the generic block is consumed and
		// before the specific data, so the offsets bracket each block.
		long startIndexSpecific = -1;
		if (dis instanceof CountingDataInputStream cdis) {
			startIndexSpecific = cdis.getByteCount();
			setTransientBufferSpecificStartIndex(startIndexSpecific);
		}

		// Runs even if the generic read failed and was logged, so the specific data then starts
		// from wherever that read stopped.
		readBinarySpecificData(dis, versionId, format, textureRootPath);

		long endIndex = -1;
		if (dis instanceof CountingDataInputStream cdis) {
			endIndex = cdis.getByteCount();
			setTransientBufferEndIndex(endIndex);
		}
	}

	protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
		if (dis == null) {
			return;
		}
		// A null version is read as v1.0, and case and surrounding spaces are ignored, so " V1.1"
		// selects the v1.1 layout.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			switch (formatVersion) {
				case "v1.0":
					if (!bSkipGeneric) {
						setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
						m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
						m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
						m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
						m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
						m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
						m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
						m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
						setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
						m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
						m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
						m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
						String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
						if (metadataStr != null && !metadataStr.equals("")) {
							setMetadataSet(new RvMetadataSet());
							getMetadataSet().fromString(metadataStr);
						}
					}
					else {
						dis.readInt();
						dis.readInt();
						dis.readUTF();
						dis.readInt();
						dis.readUTF();
						dis.readLong();
						dis.readLong();
						dis.readUTF();
						dis.readBoolean();
						dis.readUTF(); // m_comments
						dis.readUTF(); // m_hyperPath
						dis.readUTF(); // m_attachedFileName
						dis.readUTF(); // metadataStr
					}

					break;
				case "v1.1":
				// Any version other than v1.0 and v1.1 uses the v1.1 layout plus an override
				// colour flag, and an int when the flag is set, right after the name.
				default:
					if (format != null && format.equals("light")) {
						if (!bSkipGeneric) {
							setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
							m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
							m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
							// The light layout has no separate modification date, so it is set
							// equal to the creation date.
							m_dateLastModified = m_dateCreation;
							String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
							// additional infos can be in the same field as name
							m_name = nameAndAdditionalInfo;
							if (nameAndAdditionalInfo.contains("__AdditionalInfos__")) {
								// Split only at the first marker: the text before it is the name,
								// the rest is parsed like the PIVOT and specific info lines built
								// by getAdditionalInfo.
								String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo, "__AdditionalInfos__", true);
								m_name = tmpSplit[0];
								String additionalInfoStr = tmpSplit[1];
								readAdditionalInfo(additionalInfoStr);
							}
							if (!formatVersion.equals("v1.1")) {
								boolean hasOverrideColor = RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor");
								if (hasOverrideColor) {
									int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
									// A colour equal to the default is not stored, so
									// m_overrideColor keeps its previous value (null by default)
									// and the item draws with its normal colour.
									if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
										m_overrideColor = new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
									}
								}
							}
						}
						else {
							dis.readInt(); // m_id
							dis.readInt(); // m_itemGroupId
							dis.readLong(); // m_dateCreation
							dis.readUTF(); // nameAndAdditionalInfo
							if (!formatVersion.equals("v1.1")) {
								if (dis.readBoolean()) { // hasOverrideColor
									dis.readInt();// overrideColor
								}
							}
						}
					}
					else {
						if (!bSkipGeneric) {
							setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
							m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
							m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
							m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
							m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
							m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
							m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
							m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
							if (!formatVersion.equals("v1.1")) {
								boolean hasOverrideColor = RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor");
								if (hasOverrideColor) {
									int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
									if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
										m_overrideColor = new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
									}
								}
							}
							// Each order entry is a UTF string plus a boolean, read and discarded;
							// the count is needed only to stay aligned.
							int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders");
							for (int i = 0; i < nbOrders; i++) {
								RvIoBinaryRV3D.readUTF(dis, null);
								RvIoBinaryRV3D.readBoolean(dis, null);
							}
							setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
							setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
							setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
							setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
							setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
							m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
							m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
							setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
							m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
							m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath");
							// An unnamed string field sits between the site node path and the
							// metadata; it is consumed and not kept.
							RvIoBinaryRV3D.readUTF(dis, null);
							String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
							if (metadataStr != null && !metadataStr.equals("")) {
								setMetadataSet(new RvMetadataSet());
								getMetadataSet().fromString(metadataStr);
							}

							setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
							setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
							if (RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) {
								setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"), false);
							}

							// read comment handler
							RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
							handler.readBinary(dis, versionId, bSkipGeneric);
							// An empty handler is not kept, so m_commentHandler stays null for
							// items without overlay comments.
							m_commentHandler = !handler.isEmpty() ? handler : null;

							String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");
							readAdditionalInfo(additionalInfoStr);
						}
						else {
							dis.readInt(); // m_id
							dis.readInt(); // m_itemGroupId
							dis.readUTF(); // m_srcLocatorName
							dis.readInt(); // m_creatorId
							dis.readUTF(); // m_creatorName
							dis.readLong(); // m_dateCreation
							dis.readLong(); // m_dateLastModified
							dis.readUTF(); // m_name
							if (!formatVersion.equals("v1.1")) {
								if (dis.readBoolean()) { // hasOverrideColor
									dis.readInt();// overrideColor
								}
							}
							int nbOrders = dis.readInt();
							for (int i = 0; i < nbOrders; i++) {
								dis.readUTF();
								dis.readBoolean();
							}
							dis.readBoolean(); // drawnOn3DView
							dis.readBoolean(); // drawnOnTopView
							dis.readBoolean(); // drawnOnPovView
							dis.readBoolean(); // drawnByDefault
							dis.readBoolean(); // m_pickingContributor
							dis.readUTF(); // m_comments
							dis.readUTF(); // m_hyperPath
							dis.readBoolean(); // allowsCommentsEditing
							dis.readUTF(); // m_attachedFileName
							dis.readUTF(); // m_siteStructureNodePath
							dis.readUTF();
							dis.readUTF(); //  metadataStr
							dis.readBoolean(); // displayOverlayName
							dis.readBoolean(); // displayOverlayComments
							if (dis.readBoolean()) { // hasOverriddenTransparency
								dis.readFloat(); // overriddenTransparency
							}
							// trash comment handler
							RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
							handler.readBinary(dis, versionId, bSkipGeneric);
							dis.readUTF(); // additionalInfoStr
						}
					}
					break;
			}
		}
		catch (Exception e) {
			Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());
		}
	}

	/**
	 * Parses the format written by getAdditionalInfo, one entry per line.
	 */
	private void readAdditionalInfo(String additionalInfoStr) {
		if (additionalInfoStr == null) {
			return;
		}

		String[] lines = additionalInfoStr.split("\n");
		for (String line : lines) {
			if (line.contains("PIVOT")) {
				String[] tmpSplit = line.split("::");
				// Only the text between the first and second "::" is used as the pivot string.
				RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());
				addLocalUserDefinedPivot_DUM(pivot);
			}
		}

		// All lines, PIVOT lines included, go to the subclass hook, which must ignore lines it
		// does not own.
		readSpecificAdditionalInfo(lines);
	}

	public void readSpecificAdditionalInfo(String[] lines) {
		/* override if necessary */
	}

	public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);

	/**
	 * Reads the specific data; the default implementation ignores textureRootPath
	 * @param textureRootPath optional root folder
	 * @return the result of readBinarySpecificData
	 */
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, @Nullable Path textureRootPath) {
		return readBinarySpecificData(dis, versionId, format);
	}

	// =================================
	// Conversion from/to configurations
	// =================================
	@Deprecated
	public static void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {
		if (dis == null) {
			return;
		}

		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			switch (formatVersion) {
				case "v1.0":
					infoMgr.setConfigurationItem("ID", dis.readInt());
					infoMgr.setConfigurationItem("GROUPID", dis.readInt());
					infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
					infoMgr.setConfigurationItem("CREATORID", dis.readInt());
					infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
					// Both dates keep only the millisecond value read from the stream.
					infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
					infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
					infoMgr.setConfigurationItem("NAME", dis.readUTF());
					infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
					infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
					infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
					infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
					String metadataStr = dis.readUTF();
					// METADATA is set only for non-empty metadata, re-serialized through
					// RvMetadataSet, with a null result stored as "".
					if (metadataStr != null && !metadataStr.equals("")) {
						RvMetadataSet metadataSet = new RvMetadataSet();
						metadataSet.fromString(metadataStr);
						String str = metadataSet.serialize();
						if (str == null) {
							str = "";
						}
						infoMgr.setConfigurationItem("METADATA", str);
					}
					break;
				case "v1.1":
				default:
					if (format != null && format.equals("light")) {
						infoMgr.setConfigurationItem("ID", dis.readInt());
						infoMgr.setConfigurationItem("GROUPID", dis.readInt());
						infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
						// As in the instance reader, the light layout has no modification date, so
						// the creation date is reused.
						infoMgr.setConfigurationItem("DATELASTMODIFIED", infoMgr.getConfigurationItem("DATECREATION"));
						// Any additional info suffix after the name is kept as part of NAME here.
						infoMgr.setConfigurationItem("NAME", dis.readUTF());
						if (!formatVersion.equals("v1.1")) {
							boolean hasOverrideColor = dis.readBoolean();
							if (hasOverrideColor) {
								// The colour is read only to advance the stream; no configuration
								// item is set.
								int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
								new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
							}
						}
					}
					else {
						infoMgr.setConfigurationItem("ID", dis.readInt());
						infoMgr.setConfigurationItem("GROUPID", dis.readInt());
						infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
						infoMgr.setConfigurationItem("CREATORID", dis.readInt());
						infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
						infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
						infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
						infoMgr.setConfigurationItem("NAME", dis.readUTF());
						if (!formatVersion.equals("v1.1")) {
							boolean hasOverrideColor = dis.readBoolean();
							if (hasOverrideColor) {
								int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
								new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
							}
						}
						int nbOrders = dis.readInt();
						for (int i = 0; i < nbOrders; i++) {
							dis.readUTF();
							dis.readBoolean();
						}
						infoMgr.setConfigurationItem("DISPLAYEDIN3D", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
						infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
						infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
						infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
						dis.readUTF();
						metadataStr = dis.readUTF();
						if (metadataStr != null && !metadataStr.equals("")) {
							RvMetadataSet metadataSet = new RvMetadataSet();
							metadataSet.fromString(metadataStr);
							String str = metadataSet.serialize();
							if (str == null) {
								str = "";
							}
							infoMgr.setConfigurationItem("METADATA", str);
						}
						// Overlay flags and transparency are consumed but not stored.
						dis.readBoolean();// m_displayOverlayName
						dis.readBoolean();// m_displayOverlayComments
						boolean hasOverriddenTransparency = dis.readBoolean();
						if (hasOverriddenTransparency) {
							dis.readFloat();
						}
						// The handler has no owner item and serves only to consume its bytes.
						RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
						handler.readBinary(dis, versionId, false);
						infoMgr.setConfigurationItem("ADDITIONALINFOSTR", dis.readUTF());
					}
					break;
			}
		}
		catch (Exception e) {
			Rvlog.logger.error("readBinary failed => " + e.getMessage());
		}
	}
}
