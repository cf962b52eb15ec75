package app.deitem;

import algo.IRvRegion;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import decision.IRvFilterable;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvMutable;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * Base type for items that serialize themselves as ASCII tag lines or as versioned binary records.
 * Subclasses supply the specific data block.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	protected @Nullable Color m_overrideColor = null;

	private long m_id;

	protected String m_srcLocatorName;
	private int m_creatorId = 0;
	private @NotNull String m_creatorName = "";

	protected @NotNull String m_name = "";

	protected String m_attachedFileName;

	protected String m_comments = "";

	private @NotNull HyperPath m_hyperPath = new HyperPath();

	private long m_itemGroupId = 0;
	private RvDEItemGroup m_itemGroup = null;

	@Deprecated
	protected String m_siteStructureNodePath = "";

	private boolean checkPanelFrameType(@NotNull RvPanel panel) {
		switch (panel.frameType()) {
		case POINT_OF_VIEW:
			return canBeDrawnOnThisPovView((RvPanelPointOfView)panel);
		// An ortho panel needs both the top-view flag and an intersection with the panel's hooked
		// node.
		case ORTHO:
			if(isDrawnOnTopView() && computeIsDrawableOnTopView((RvPanelOrtho)panel))
				return true;
			return false;
		case VIEW_3D:
			return isDrawnOn3DView();
		default:
			return false;
		}
	}

	/**
	 * Returns false when the panel has no hooked node or either bounding box is invalid. The
	 * node's box is transformed into this item's project frame before the intersection test.
	 */
	protected boolean computeIsDrawableOnTopView(@NotNull RvPanelOrtho panel) {
		RvSiteStructureNode hookedNode = panel.getHookedNode();
		if(hookedNode == null)
			return false;
		RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
		if(!RvBoundingBox.isValid(hookedNodeBB))
			return false;
		RvBoundingBox myBB = getBoundingBox();
		if(!RvBoundingBox.isValid(myBB))
			return false;
		// bring the hooked node's bounding box into this item's project frame before testing
		return myBB.intersects_raw(IRvRegion.getTransformedBB(hookedNodeBB, RvProjectManager.getTransitionMatrix(
				hookedNode.getRelatedProject(), getRelatedProject())));
	}

	protected boolean canBeDrawnOnThisPovView(RvPanelPointOfView povPanel) {
		if(povPanel == null)
			return false;
		else if (povPanel.isHighReso() && !isDisplayableInUHD())
			return false;
		return isDrawnOnPovView();
	}

	public boolean sourceLocatorIsCostationedWithLocator(RvLocator locator) {
		if(locator == null)
			return false;
		return locator.hasSameName(sourceLocatorName());
	}

	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
		return RvDEItemHelper.fulfilsDisplayDetailedCriteria(this, getRelatedProject(), panel, displayDistanceThreshold());
	}







	@Override
	public String readFromStringDum(String[] lines) {
		if(lines == null)
			return null;
		String line = null;
		boolean bDone = false;
		boolean bDone2 = false;
		String[] tmpSplit;
		int ctrLine = 0;
		String specificData = "";
		String comments = "";
		while(!bDone) {
			if(ctrLine >= lines.length) {
				bDone = true;
				break;
			}
			line = lines[ctrLine];
			// A line is split on "::". A value is read only when the split gives exactly two
			// parts, so a value that itself contains "::" reads as empty. Trimming removes the
			// space the writer puts after the separator.
			tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
			dataStr = dataStr.trim();
			switch(tag) {
			case "ITEM END":
				bDone = true;
				break;
			// COMMENTS, SPECIFIC DATA and METADATA are multi-line blocks. Each block runs to the
			// first line equal to its end marker, and its lines are rejoined with "\n".
			case "SPECIFIC DATA":
				specificData = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END SPECIFIC DATA"))
							bDone2 = true;
						else 
							if(specificData.equals(""))
								specificData = line;
						else
							specificData = specificData + "\n" + line;
					}
				}
				break;
			case "ATTACHED FILE":
				m_attachedFileName = dataStr;
				break;
			case "COMMENTS":

				comments = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END COMMENTS")) {
							bDone2 = true;
						} else {
							if(comments.equals(""))
								comments = line;
							else
								comments = comments + "\n" + line;
						}

					}
				}
				break;
			// Dates must be epoch milliseconds. An empty or non-numeric value throws
			// NumberFormatException out of this method.
			case "DATE CREATION":
				m_dateCreation = new Date(Long.parseLong(dataStr));
				break;
			case "DATE LAST MODIFIED":
				m_dateLastModified = new Date(Long.parseLong(dataStr));
				break;
			// Flags are true only for the exact value "1". Anything else, including an empty
			// value, gives false.
			case "ALLOW COMMENT EDITING":
				setAllowsCommentsEditing(dataStr.equals("1"));
				break;
			case "DISPLAYED BY DEFAULT":
				setDrawnByDefault_DUM(dataStr.equals("1"));
				break;
			case "DISPLAYED IN 3D":
				setDrawnOn3DView(false, false);
				break;
			case "DISPLAYED IN TOP VIEW":
				setDrawnOnTopView(dataStr.equals("1"), false);
				break;
			case "DISPLAYED IN POV VIEW":
				setDrawnOnPovView(dataStr.equals("1"), false);
				break;
			case "PICKING CONTRIBUTOR":
				setPickingContributor(dataStr.equals("1"), false);
				break;
			case "GROUP ID":
				m_itemGroupId = Integer.parseInt(dataStr);
				break;
			case "ID":
				setIdForced_DUM(Integer.parseInt(dataStr));
				break;
			// Both tag spellings fill the same field. A stored "null", in any letter case, becomes
			// an empty name.
			case "SOURCE LOCATOR NAME":
			case "ATTACHED LOCATOR NAME":
				m_srcLocatorName = dataStr;
				if(m_srcLocatorName.toLowerCase().equals("null"))
					m_srcLocatorName = "";
				break;
			case "CREATOR ID":
				m_creatorId = Integer.parseInt(dataStr);
				break;
			case "CREATOR NAME":
				m_creatorName = dataStr;
				break;
			case "NAME":
				m_name = dataStr;
				break;
			case "HYPERLINK":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			case "SITE STRUCTURE NODE PATH":
				m_siteStructureNodePath = dataStr;
				break;
			case "METADATA":
				String metadataStr = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END METADATA")) {
							bDone2 = true;
							// The metadata set is replaced only when its end marker is found. A
							// block cut off by the end of input leaves the current set untouched.
							setMetadataSet(new RvMetadataSet());
							getMetadataSet().fromString(metadataStr);
						} else {
							if(metadataStr.equals(""))
								metadataStr = line;
							else
								metadataStr = metadataStr + "\n" + line;
						}

					}
				}
				break;
			default:
				break;
			}
			++ctrLine;
		}
		// Comments are applied once after the loop, so an item without a COMMENTS block ends up
		// with empty comments.
		setComments(comments, false, false);
		// Returns the joined SPECIFIC DATA block, or "" when the block is absent.
		return specificData;
	}

	public void writeASCII(PrintWriter out) {
		out.println("ITEM");
		out.println("CLASSNAME:: " + this.getClass().getName());
		out.println("CLASSID:: " + String.valueOf(classId()));
		out.println("ID:: " + String.valueOf(m_id));
		out.println("GROUP ID:: " + String.valueOf(m_itemGroupId));
		out.println("ATTACHED LOCATOR NAME:: " + (m_srcLocatorName != null ? m_srcLocatorName : ""));
		out.println("CREATOR ID:: " + m_creatorId);
		out.println("CREATOR NAME:: " + m_creatorName);
		out.println("NAME:: " + m_name);
		{
			int val = isDrawnOn3DView() ? 1 : 0;
			out.println("DISPLAYED IN 3D:: " + val); 
		}
		{
			int val = isDrawnOnTopView() ? 1 : 0;
			out.println("DISPLAYED IN TOP VIEW:: " + val); 
		}
		{
			int val = isDrawnOnPovView() ? 1 : 0;
			out.println("DISPLAYED IN POV VIEW:: " + val); 
		}
		{
			int val = isDrawnByDefault() ? 1 : 0;
			out.println("DISPLAYED BY DEFAULT:: " + val); 
		}
		{
			int val = isPickingContributor() ? 1 : 0;
			out.println("PICKING CONTRIBUTOR:: " + val); 
		}
		// The comments are written verbatim between the markers, and the reader rejoins them with
		// "\n".
		out.println("COMMENTS");
		out.println(m_comments);
		out.println("END COMMENTS");
		out.println("HYPERLINK:: " + m_hyperPath);

		int val = allowsCommentsEditing() ? 1 : 0;
		out.println("ALLOW COMMENT EDITING:: " + val);

		String str;
		if(m_attachedFileName != null)
			str = m_attachedFileName;
		else
			str = "";

		out.println("ATTACHED FILE:: " + str);
		if(m_siteStructureNodePath != null)
			str = m_siteStructureNodePath;
		else
			str = "";
		out.println("SITE STRUCTURE NODE PATH:: " + str);
		out.println("SOURCE LOCATOR ACQUISITION KEY:: " + str);
		out.println("SPECIFIC DATA");
		out.println(getMyDescription());
		out.println("END SPECIFIC DATA");

		// The METADATA block is omitted entirely when the set is empty.
		if(!getMetadataSet().isEmpty()) {
			out.println("METADATA");
			out.println(getMetadataSet().serialize());
			out.println("END METADATA");
		}
		out.println("ITEM END");
	}

	/**
	 * Starts at iLine and advances the shared counter past "ITEM END", so the caller can continue
	 * with the next record. Every tag is stored as a raw string in the returned manager. Null
	 * lines are skipped.
	 */
	public static RvConfigurationManager readASCII(List<String> lines, RvMutable.Int iLine) {
		RvConfigurationManager mgr = new RvConfigurationManager();
		boolean bDoneItemDesc = false;
		while(!bDoneItemDesc) {	    	    			
			if(iLine.get() >= lines.size()) {
				bDoneItemDesc = true;
				break;
			}
			String line = lines.get(iLine.get());
			iLine.increment();
			if(line == null) {
				continue;
			}
			// The separator is "::". The trim removes the space the writer adds after it.
			String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());

			String tag = keyVal[0];
			String dataStr = keyVal[1];
			switch(tag) {
			case "ITEM END":
				bDoneItemDesc = true;
				break;
			case "COMMENTS":
			case "METADATA":
			case "SPECIFIC DATA":
				String tagEnd = "";
				if(tag.equals("COMMENTS"))
					tagEnd = "END COMMENTS";
				else if(tag.equals("METADATA"))
					tagEnd = "END METADATA";
				else if(tag.equals("SPECIFIC DATA"))
					tagEnd = "END SPECIFIC DATA";


				dataStr = RvDEItemGroup.readStringFieldASCII(lines, iLine, tagEnd);
				mgr.setConfigurationItem(tag, dataStr);
				break;
			default:
				mgr.setConfigurationItem(tag, dataStr);
				break;
			}
		}
		return mgr;
	}

	

	public void copyAttachedData(String outputDirectory) {
	}

	/**
	 * The binary layout depends on the sanitized version id. "v1.0" has its own fixed field order.
	 * Every other version first writes the class id through RvDEItemLegacyManager, then either the
	 * "light" or the full layout. A reader must consume the fields in exactly this order.
	 */
	public final boolean writeBinary(@NotNull WriteBinaryParameters params) {
		final String formatVersion = params.getVersionIdSanitized();

		final Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
		// An id from the parameter map takes precedence over the stored group id. Both are
		// narrowed to int, as is m_id below.
		final int groupId = (int)(groupIdInMap != null ? groupIdInMap : m_itemGroupId);

		DataOutputStream dataOut = params.getDataOut();
		try {
			switch (formatVersion) {
			case "v1.0" :
				dataOut.writeInt(classId());
				dataOut.writeInt((int)m_id);
				dataOut.writeInt(groupId);

				dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
				dataOut.writeInt(m_creatorId);
				dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
				dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
				Date dateModified = dateLastModified();
				dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0l);
				dataOut.writeUTF(m_name != null ? m_name : "");

				dataOut.writeBoolean(isPickingContributor());

				dataOut.writeUTF(m_comments != null ? m_comments : "");
				dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");

				saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
				dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");

				params.setProvider(this);
				dataOut.writeUTF(getMetadataSet().serialize(params));
				break;

			default :
				VersionNumber versionNumber = params.getVersionNumber();
				if(!RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber)) {
					Rvlog.logger.error("Unable to write : " + getName() + " of class " + getClass().getName() + " (classId=" + classId() + ")");
					return false;
				}

				if(params.getFormat().equals("light")) {
					dataOut.writeInt((int)m_id);
					dataOut.writeInt(groupId);
					dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
					String nameAndAdditionalInfo = m_name != null ? m_name : "";
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr)) {
						// The light format has no separate field for additional info, so it
						// travels appended to the name behind a marker.
						nameAndAdditionalInfo += "__AdditionalInfos__" + additionalInfoStr;
					}
					dataOut.writeUTF(nameAndAdditionalInfo);	

					// "v1.1" has no override-colour slot. Later versions write a presence flag,
					// followed by the RGB int only when the flag is true.
					if (!formatVersion.equals("v1.1"))
					{
						dataOut.writeBoolean(m_overrideColor != null);
						if (m_overrideColor != null) {
							dataOut.writeInt(m_overrideColor.getRGB());
						}
					}
				} else {
					dataOut.writeInt((int)m_id);
					dataOut.writeInt(groupId);
					dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");

					dataOut.writeInt(m_creatorId);
					dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
					dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
					dateModified = dateLastModified();
					dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0l);
					dataOut.writeUTF(m_name != null ? m_name : "");

					if (!formatVersion.equals("v1.1"))
					{
						dataOut.writeBoolean(m_overrideColor != null);
						if (m_overrideColor != null) {
							dataOut.writeInt(m_overrideColor.getRGB());
						}
					}

					// The fixed values written here and below (this 0, the empty string and the
					// false flag) keep the following fields at their expected positions.
					int val = 0;
					dataOut.writeInt(val);

					dataOut.writeBoolean(isDrawnOn3DView());

					dataOut.writeBoolean(isDrawnOnTopView());

					dataOut.writeBoolean(isDrawnOnPovView());

					dataOut.writeBoolean(isDrawnByDefault());

					dataOut.writeBoolean(isPickingContributor());

					dataOut.writeUTF(m_comments != null ? m_comments : "");
					dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");

					saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());

					dataOut.writeBoolean(allowsCommentsEditing());
					dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
					dataOut.writeUTF(m_siteStructureNodePath != null ? m_siteStructureNodePath : "");
					dataOut.writeUTF("");
					params.setProvider(this);
					dataOut.writeUTF(getMetadataSet().serialize(params));
					
					dataOut.writeBoolean(isNameOverlayShown());
					dataOut.writeBoolean(isCommentOverlayShown());
					
					dataOut.writeBoolean(false);

					if (overlayCommentHandler() != null)
						overlayCommentHandler().writeBinary(dataOut);
					else
						RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
					
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr)) {
						dataOut.writeUTF(additionalInfoStr);
					} else {
						dataOut.writeUTF("");
					}

					
				}
			}

		} catch(Exception e) {
			Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
			return false;
		}

		// Transient items can skip writeBinarySpecificData and copy their specific bytes straight
		// from the buffer they were read from. This only happens when both start and end indices
		// are known (not -1), the end fits an int, and the range is non-empty. For example, start
		// 100 and end 160 copy 60 bytes.
		boolean bCouldWriteFast = false;
		// for transient items, the item-specific bytes can be copied directly from the transient buffer
		// when it was read with the same version and format
		boolean bCanPossiblyUseByteArray = false;
		if(RvDE.isTransient(this)) {
			bCanPossiblyUseByteArray = 
					getTransientBufferSpecificStartIndex() != -1 && getTransientBufferEndIndex() != -1 && 
					getTransientBufferEndIndex() < Integer.MAX_VALUE && // large files cannot be written fast
					getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex();
		}
		if(bCanPossiblyUseByteArray) {
			RvTransientData transientData = getRelatedTransientData();
			// The copied bytes are only valid if the buffer was read with the same version id and
			// internal format as the ones being written now.
			if(transientData != null && transientData.buffer != null && 
					RvUtil.stringEqual(transientData.versionId, params.getVersionId(), false) && 
					RvUtil.stringEqual(transientData.internalFormat, params.getFormat(), false)) {
				int len = (int)(getTransientBufferEndIndex() - getTransientBufferSpecificStartIndex());
				try {
					dataOut.write(transientData.buffer, (int)getTransientBufferSpecificStartIndex(), len);
					bCouldWriteFast = true;
				} catch (IOException e) {
					Rvlog.logger.error("error in writeBinary");
					Rvlog.logger.error(Rvlog.toString(e));
					return false;
				}
			}

		}

		if(!bCouldWriteFast)
			writeBinarySpecificData(params);
		return true;
	}

}
