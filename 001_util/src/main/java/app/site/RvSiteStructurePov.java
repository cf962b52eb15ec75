/*
 * Wraps one locator and its rendered POV item as a leaf node in the site structure tree, under a
 * level node of type RvSiteStructureNode. The node answers most of its questions by delegating to
 * the locator: name, metadata, properties, dates, hyperlink, comments, center, matrix and XML.
 * Each constructor that takes a locator links the locator back to the node through
 * setSiteStructurePov, and structure() reaches the site structure through the parent. Most editing
 * operations are refused, either with a logged error or with an exception. Locking follows the
 * application's editor mode and the locator publication status, and the node also builds its own
 * context menu entries.
 */
package app.site;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.LocSourceType;
import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import notifications.IRvNotifProgress;

import object.misc.RvPovItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HTMLformat;
import util.HyperPath;
import util.RvMetadataDefinitions;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.Separator;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.opencv.RvUtilOCR;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvPanel;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/*****************************************************************************
* RvSiteStructurePov is the DE node for a POV in the site browser.
* Extends DEnode to contain links to RvPovItem & RvLocator.
******************************************************************************/
public class RvSiteStructurePov extends RvDENode implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, 
	IRvPropertyProvider, IRvTreeTableComponent, IRvTransformable {

	/**
	 * Main locator of this node; clear() resets it to null, and many delegating methods below
	 * dereference it without a null check.
	 */
	protected @Nullable RvLocator m_locator;
	/**
	 * Item rendered for this POV; it is shared rather than copied when overwriteFrom runs.
	 */
	protected @Nullable RvPovItem m_povItem;
	/**
	 * Level node holding this POV; structure(), getSimplePath and the path generators all go
	 * through it.
	 */
	protected @Nullable RvSiteStructureNode m_parent;
	/**
	 * When true, appendXML also writes the high-resolution version of a standard locator.
	 */
	private boolean m_writeUHD = true;
	/**
	 * When true, appendXML writes the standard locator element; the same flag is passed to
	 * appendXMLUHD and to the item's setCenter_raw.
	 */
	private boolean m_bWriteToXML = true;
	/**
	 * Dirty flag of the node alone, separate from the locator's own flag; userName() appends a
	 * star while it is set.
	 */
	protected boolean m_bDirty = false;

	/**
	 * Leaves every link null; copyFrom and the copy constructor fill it right after through
	 * overwriteFrom.
	 */
	public RvSiteStructurePov() {
		super();
	}

	/** Construct fresh from a location. 
	 * @param locFile locator file of this POV */
	public RvSiteStructurePov(RvSiteStructureNode parent, Path locFile) {
		// Finds the locator through the parent's structure; the parent must be non-null because
		// the delegated constructor also reads its project.
		this(parent, parent.structure().getLocatorByPath(locFile));
		// Replaces the item that the delegated constructor has just built with the structure's own
		// item for the same file.
		m_povItem = parent.structure().pointOfViewItem(locFile);
	}

	/** Construct as a copy of another POV node. */
	public RvSiteStructurePov(RvSiteStructurePov source) {
		this();
		overwriteFrom(source);
	}

	/** Creates a node without parent around a locator, only used to find partner*/
	private RvSiteStructurePov(RvLocator locator) {
		this();
		// No parent is set and no back-link to the node is written into the locator; getPartner
		// uses this constructor for its temporary wrapper.
		this.m_locator = locator;
	}

	public static RvSiteStructurePov copyFrom(RvSiteStructurePov source) {
		// Equivalent to the copy constructor: an empty node that is then filled by overwriteFrom.
		RvSiteStructurePov dest = new RvSiteStructurePov();
		dest.overwriteFrom(source);
		return dest;
	}

	/** Copy source content into this. */
	public void overwriteFrom (@NotNull RvSiteStructurePov source) {
		// References are shared, not duplicated, so both nodes point to the same locator, item and
		// parent.
		super.overwriteFrom(source);
		m_parent = source.m_parent;
		m_locator = source.m_locator;
		if (this instanceof RvEditableSiteStructurePov) {
			// Only for the editable subclass, the shared item is pointed at the shared locator.
			source.m_povItem.setLocator(m_locator);
			}
		m_povItem = source.m_povItem;
		// The locator's back-link moves to this node, so the source must have a locator; the last
		// node copied into is the one the locator reports.
		m_locator.setSiteStructurePov(this);
		this.m_writeUHD = source.m_writeUHD;
		this.m_bWriteToXML = source.m_bWriteToXML;
	}
	
	/** Constructs  POV node of SiteStructure - linked to a Locator. */
	protected RvSiteStructurePov (@NotNull RvSiteStructureNode parent, @NotNull RvLocator loc) {
		// The super call needs the parent's project, so a null parent fails here before the
		// locator check runs.
		super(parent.getRelatedProject());
		m_parent = parent;
		if (loc == null) {
			throw new IllegalArgumentException("POV node requires locator");
			}
		m_locator = loc;
		// Links the locator back to this node so that it can find its tree node.
		m_locator.setSiteStructurePov(this);
		RvProject relatedProject = RvProjectManager.getRelatedProject(parent, RvProject.class);
		// A new item is built for the current application state and project, and it starts with
		// its drawn flag set to true.
		m_povItem = new RvPovItem(RvAppState.getCurrent(),relatedProject, loc);
		m_povItem.setDrawnAll(true, false);
	}

	/**
	 * Releases the item's content first, then detaches the node; after this call name() returns an
	 * empty string and locator() returns null.
	 */
	protected void clear() {
		RvPovItem povItem = getPovItem();
		if (povItem != null) {
			povItem.clear(false);
			} 
		m_parent = null;
		m_locator = null;
	}

	@Override
	public String toString() {
		return String.format("POV of %s", locator());
	}

	/** @return TRUE if POV has a valid locator (physically) */
	public boolean hasValidLoc() {
		// Valid means the locator has a non-empty root directory path, not just a locator object.
		RvLocator loc = locator();
		if (loc == null) {
			return false;
			} 
		Path pathLoc = loc.getPathRootDir();
		return !RvUtil.isNullOrEmpty(pathLoc);
	}

	/** @return TRUE if some locator of this POV is in DE or LOC_RAW status */
	public boolean isUserDefined() {
		// Checks the main locator and its partner; either one in DE or LOC_RAW status makes the
		// POV user defined, which also locks it.
		for (RvLocator loc : getAllLocs()) {
			if (loc.statusIs(RvLocator.PublicationStatus.DE, RvLocator.PublicationStatus.LOC_RAW)) {
				return true;
				}
			}
		return false;
	}

	/** @return TRUE iff some locator is in PUBLISHED status */
	public boolean containsPublished() {
		// With no locator the list is empty, so this returns false.
		return getAllLocs().stream().anyMatch(loc -> loc.statusIs(RvLocator.PublicationStatus.PUBLISHED));
	}

	/** @return TRUE iff all locators are in PUBLISHED status */
	public boolean isPublished() {
		// With no locator the list is empty and allMatch returns true; this check uses
		// checkStatus().equals, while containsPublished uses statusIs.
		return getAllLocs().stream().allMatch(loc -> loc.checkStatus().equals(RvLocator.PublicationStatus.PUBLISHED));
	}

	/**
	 * Compares the locator by equivalence and the parent, item and both XML flags with
	 * equalityCheck; the dirty flag is not compared, and this node's locator must be non-null.
	 */
	public boolean equivalentTo(RvSiteStructurePov other) {
		if (other == null) {
			return false;
			} 
		if (other == this) {
			return true;
			}
		if (m_locator.equivalentTo(other.m_locator)
		&& RvUtil.equalityCheck(m_parent, other.m_parent)
		&& RvUtil.equalityCheck(getPovItem(), other.getPovItem())
		&& RvUtil.equalityCheck(m_writeUHD, other.m_writeUHD)
		&& RvUtil.equalityCheck(m_bWriteToXML, other.m_bWriteToXML)) {
			return true;
			}
		return false;
	}

	/** @return the locator associated with this station & item (NULL if none) */
	public @Nullable RvLocator locator() {
		return m_locator;
	}

	/** @return the RvPovItem rendered for this node */
	public RvPovItem pointOfViewItem() {
		return getPovItem();
	}

	@Override
	public RvSiteStructureNode getParent() {
		return m_parent;
	}

	@Override
	public boolean setParent(RvDENode node) {
		// A null node is accepted and clears the parent; any node that is not a site structure
		// level is rejected with false.
		if (node == null 
		|| node instanceof RvSiteStructureNode) {
			return setParent((RvSiteStructureNode)node);
			} // If node == NULL, fall down to null parent
		return false;
	}

	public boolean setParent(RvSiteStructureNode node) {
		this.m_parent = node;
		return true;
	}

	@Override
	public String type() {
		return "Site POV";
	}

	@Override
	public String contextDependentType() {
		return type(); 
	}

	/**@return the deepest container RvSiteStructure of this node/level by transitive property */
	@Nullable 
	public RvSiteStructure structure() {
		// Resolves transitively through the parent chain; a parentless node has no structure.
		return m_parent == null ? null : m_parent.structure();
	}

	@Override
	public RvGroupStructure getRelatedGroupStructure() {
		// Returns null when no project is related to this node.
		IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
		return relatedProject != null ? relatedProject.getGroupStructure() : null;
	}

	/**
	 * Reflective lookup that tries this node first and falls back to the locator only when the
	 * node's result is null; with no locator that fallback is skipped.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		Object res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		if (res == null) {
			if (m_locator == null) {
				return null;
				} 
			res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_locator);
			}
		return res;
	}

	@Override
	public Object invoke(String name, String...params) {
		switch(name) {
			case "getGroupName":
				return "";
			case "userName":
				return userName();
			case "name":
				return getName();
			case "type":
				return contextDependentType(false);
			case "contextDependentType":
				return contextDependentType(true);
			case "getTranslatedName":
				return "";
			case "dateCreationString":
				// Both date entries default to the format YYYY/MM/DD when no format parameter is
				// given.
				return dateCreationString(params.length > 0 ? params[0] : "YYYY/MM/DD");
			case "dateLastModifiedString":
				return dateLastModifiedString(params.length > 0 ? params[0] : "YYYY/MM/DD");
			case "getStringMetadata":
				// This entry needs at least one parameter, the key; an empty parameter array
				// throws ArrayIndexOutOfBoundsException.
				return getStringMetadata(params[0]);
			case "getAttribute":
			case "getAttributeString":
				// Forwards the parameters to invoke(params), and returns null when there are none.
				return params.length>0 ? invoke(params) : null;
			}
		return null;
	}

	public String userName() {
		// Example: a dirty node named P12 is shown as P12*, a clean one as P12.
		String sStar = ""; 
		if (isDirty()) {
			sStar = "*";
			}
		return getName()+sStar;
	}
	
	@Override
	public String name() {
		// The displayed name always comes from the locator, which is why renaming the node is
		// refused below.
		return m_locator != null ? m_locator.name() : "";
	}

	@Override
	public boolean setName(String sName, boolean bInformWorld) {
		throw new UnsupportedOperationException("Read-only node cannot be renamed!");
	}

	/** @return the type shown for this node: the key of a POV panel showing its locator,
	 *	else POI, USER DATA (with context), VPOV or POV. */
	public String contextDependentType(boolean useContext) {
		// Without a locator the type is plain POV.
		if (m_locator == null) {
			return RvSiteStructureNode.TypeNodeSS.POV.name(); 
			} 
		RvAppState appState = RvAppState.getCurrent();
		// Returns the key of the first POV panel whose locator has the same preferred standard
		// version as this one (compared with ==, so the same object); a virtual locator shown in a
		// panel with key K gives VIRTUAL_K.
		if (appState.panels() != null) { // How many panels can we associate this POV to...
			java.util.List<RvPanel> alPan = appState.getPanelsForType(RvAppState.FrameType.POV); 
			for(RvPanel panel : alPan) { 
				if (panel instanceof RvPanelPointOfView pov) {
					RvLocator locInThatPanel = pov.locator(); 
					if (locInThatPanel != null 
						&& locInThatPanel.getPreferStandardVersion() == m_locator.getPreferStandardVersion()) { 
						return (m_locator.isVirtual() ? "VIRTUAL_" : "") + panel.customKey(); 
						} 
					}
				} // Else, not associated... 
			} 
		// POI is checked before the source type, so a POI locator never reports USER DATA or VPOV.
		if (m_locator.isPOI()) {
			return "POI";
			} 
		String locType = m_locator.getSourceTypeString();
		// USER DATA is reported only when context is asked for; the match on USERDATA ignores
		// case.
		if (useContext && locType != null && locType.equalsIgnoreCase("USERDATA")) {
			return "USER DATA"; 
			}
		// VPOV needs both a non-null source type string and the VIRTUAL source type.
		if (locType != null && m_locator.getSourceType() == LocSourceType.VIRTUAL) {
			return RvSiteStructureNode.TypeNodeSS.VPOV.name();
			}
		return RvSiteStructureNode.TypeNodeSS.POV.name(); 
	}

	@Override
	public Object getMetadata(String key) {
		// All metadata is read from the locator: a missing locator gives null here, an empty
		// string in getStringMetadata and a null set in getMetadataSet.
		if (m_locator == null) {
			return null;
			} 
		return m_locator.getMetadata(key);
	}

	@Override
	public String getStringMetadata(String key) {
		if (m_locator == null) {
			return "";
			} 
		return m_locator.getStringMetadata(key);
	}

	@Override
	protected @Nullable RvMetadataSet getMetadataSet() {
		return m_locator == null ? null : m_locator.getMetadata();
	}

	@Override
	public String getDateCreatedAsString(String format) {
		if (m_locator == null) {
			return "";
			}
		return m_locator.dateCreationString(format);
	}

	public String dateLastModifiedString(String format) {
		// Always empty, unlike getDateModifiedAsString, which asks the locator.
		return "";
	}

	@SuppressWarnings("unchecked") 
	@Override
	public  List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		// The menu is built by a method of the contextual menu manager, found by name through
		// RvMethodHandler; null is returned when the manager is missing or has no matching method.
		RvAppState appState = RvAppState.getCurrent();
		RvContextualMenuManager contextualMenuManager = appState.contextualMenuManager(); 
		if (contextualMenuManager != null) {
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvSiteStructurePov", contextualMenuManager);
			if (mh.getMethod(contextualMenuManager, e) != null) {
				return (List<IRvMenuItem>)mh.invokeMethodWithParameter(e);
				} 
			}
		return null;
	}

	/** Appends the XML of this POV's locator (and of its UHD version) to the parent element. */ @SuppressWarnings("unused") 
	public void appendXML(Document doc, Element xmlParent) {
		// A UHD locator writes only its UHD element; a standard locator optionally writes itself
		// and then optionally its high-resolution version, based on the two flags.
		if (m_locator.isUHD() ) {
			xmlParent.appendChild( locator().appendXMLUHD(doc, false, this) ); 
		} else {
			if (m_bWriteToXML) {
				locator().appendXML(doc, xmlParent, this);
				}
			if (m_writeUHD && locator().getHighResoVersion() != null) {
				xmlParent.appendChild( locator().getHighResoVersion().appendXMLUHD(doc, m_bWriteToXML, this) ); 
				} 
			}
	}	
	
	public void setWriteUHD(boolean takeUHD) { 
		this.m_writeUHD = takeUHD; 
		}

	public void setWriteToXML(boolean b) { 
		this.m_bWriteToXML = b; 
		}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Properties listed for this node are exactly the locator's, so this needs a locator.
		return m_locator.getAllPropertiesStream();
	}

	@SuppressWarnings("exports")
	@Override
	public String getValueAsString(IProperty prop) {
		// Locator properties are answered first; LEVEL is shown as the parent's text, and all
		// other properties go to the superclass.
		RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
		if (propLoc != null) { 
			return locator().getValueAsString(propLoc);
			} 
		
		PovProperty propPov = prop.as(PovProperty.class);
		if (propPov == null) {
			return super.getValueAsString(prop);
			} 
		switch (propPov) {
		case LEVEL:
			return getParent().toString();
		default:
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
			return null;
		}
	}

	@SuppressWarnings({ "exports", "unlikely-arg-type" })
	@Override
	public Object getValue(@NotNull IProperty prop) {
		// A non-null value from the locator takes priority over everything else.
		if (m_locator != null) {
			Object val = m_locator.getValue(prop);
			if (val != null) {
				return val;
				} 
			} 
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		PovProperty propPov = prop.as(PovProperty.class);
		if (propItem != null) {
			// Item properties are answered by the POV item, with false when there is no item.
			return getPovItem() == null ? false : getPovItem().getValue(prop);
			} 
		if (propPov == null) {
			return super.getValue(prop);
			} 
		switch (propPov) {
			case LEVEL:
				// LEVEL returns the parent node itself, while getValueAsString returns its text.
				return getParent();
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	/* Set whatever value the node displays. */ @SuppressWarnings("exports")
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		return super.setValueDirect(prop, newValue, bInformWorld);
	}

	@SuppressWarnings("exports")
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// Non-POV properties follow the locator's editability and are read-only when there is no
		// locator; LEVEL is editable only while the node allows moves.
		PovProperty propPov = prop.as(PovProperty.class);
		if (propPov == null) {
			if (m_locator != null) {
				return m_locator.isPropertyEditable(prop, context);
				} 
			return IProperty.EditableState.READ_ONLY;
			} 
		switch (propPov) {
			case LEVEL:
				return getEditable();
			default:
				return IProperty.EditableState.READ_ONLY;
			}
	}
	
	/**
	 * Node-level properties; LEVEL, a scriptable enumeration property, is the only constant.
	 */
	public enum PovProperty implements IProperty {
		@IProperty.Scriptable(aliases={"LEVEL"}, providerClass=RvSiteStructurePov.class) 
		LEVEL(TypeField.ENUMERATION); 
		private TypeField m_typeField;

		PovProperty(TypeField typeField) {
			this.m_typeField = typeField;
			}

		@Override
		public TypeField getTypeField() {
			return this.m_typeField;
			}
	}
	
	/** Moves this POV under the level given by name or by node. */
	public boolean moveToLevel(Object identifier) {
		RvSiteStructureNode nodeParent = null;
		// A level name is looked up in the related site structure; an identifier of any other type
		// passes a null parent to moveToParent.
		if (identifier instanceof String s) {
			nodeParent = getRelatedSiteStructure().getNodeByName(s);
		} else if (identifier instanceof RvSiteStructureNode node) {
			nodeParent = node;
			} 
		return moveToParent(nodeParent);
	}

	public String printLocType() {
		return m_locator == null ? "" : m_locator.printLocType();
	}

	@SuppressWarnings("unused") 
	public void localize() {
		// Centers the key plan on this POV, the same action as the menu entry built in
		// createLocatePov2DEntry.
		RvAppState.getCurrent().locatePovOnKeyPlan(this, true, true); 
	}

	@Override
	public boolean isLocked() {
		// Locked outside editor mode and whenever a locator is user defined; true is the fallback
		// value passed to ifCurrent.
		if ( RvAppState.ifCurrent(appState -> !appState.getEditorMode(), true) || isUserDefined()) {
			return true;
			} 
		return false;
	}
	
	@Override
	public IProperty.EditableState getEditable() {
		// Moveable nodes report ENABLED and locked ones READ_ONLY.
		return allowsMove() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}
	
	@Override
	public boolean allowsMove() {
		// Moving, deleting and LEVEL editability all derive from isLocked.
		return !isLocked();
	}

	@Override
	public boolean allowsDelete() {
		return allowsMove();
	}

	// GENERIC LEFT FOR INTERFACE COMPATIBILITY
	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent) {
		// Metadata writes through this node are refused with a log entry only, without an
		// exception.
		Rvlog.logger.error("Can't add metadata of a READ-ONLY POV node.");
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		Rvlog.logger.error("Can't remove metadata of a READ-ONLY POV node.");
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
		 // Unlike the other refused setters, this one throws instead of logging.
		 throw new UnsupportedOperationException();
	}

	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		// Matrix changes are refused; getTransformationMatrix builds a new matrix from the
		// locator's depth-to-data matrix.
		Rvlog.logger.error("Can't set matrix of a READ-ONLY POV node.");
	}

	@Override
	public Matrices.Mat4f getTransformationMatrix() {
		return new Matrices.Mat4f(locator().matDepthToData());
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		// Centers are changed through setCenter, which updates both the locator and the item; this
		// raw setter only logs and returns false.
		Rvlog.logger.error("Can't set center of a READ-ONLY POV node.");
		return false;
	}

	@Override
	public Points.Point3f getCenter() {
		// A new float point is built from the locator's center on each call.
		return new Points.Point3f(locator().getCenter());
	}

	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		// Both transform methods log and return null, so callers receive no resulting matrix.
		Rvlog.logger.error("Can't apply transform of a READ-ONLY POV node.");
		return null;
	}

	@Override
	public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent, boolean bLightOperation) {
		Rvlog.logger.error("Can't apply transform of a READ-ONLY POV node.");
		return null;
	}

	@Override
	public long id() {
		// Every POV node reports id 0.
		return 0;
	}

	@Override
	public HyperPath getHyperlink() {
		// Hyperlink, UHD source, comments, print type and creator all delegate to the locator
		// without a null check; the bInformWorld arguments are not used.
		return m_locator.getHyperPath();
	}

	public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
		m_locator.setHyperlink(lnk);
	}

	public Path getSourceUHD() {
		return m_locator.getSourceUHD();
	}

	public boolean setSourceUHD(Path sourceUHD) {
		return m_locator.setSourceUHD(sourceUHD);
	}

	@Override
	public String getComments() {
		return m_locator.comments();
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld) {
		return m_locator.setCommentsFromDisplay( sComments );
	}

	@Override
	public boolean isCommentShown() {
		// Comments are never shown for this node, and the request to show them is refused with
		// false.
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return false;
	}

	@Override
	public boolean removeFromDE() {
		// Removal through the tree is refused; deleteStation goes through the project instead.
		Rvlog.logger.error("Can't remove from DE a READ-ONLY POV node.");
		return false;
	}

	@Override
	public String printType() {
		return m_locator.printType();
	}
	
	@Override
	public String getCreatorName() {
		return m_locator.getProducerName();
	}

	@Override 
	public String getDateModifiedAsString() {
		return m_locator == null ? "" : m_locator.getDateModifiedAsString(); 
	}

	@Override
	public boolean addPopupContent(@NotNull RvPopupContent c) {
		throw new UnsupportedOperationException();
	}
	
	public void setCreatorId(int id) {
		throw new UnsupportedOperationException();
	}

	public void setUserName(String name, boolean bFireEvent) {
		throw new UnsupportedOperationException();
	}
	
	public void removeChildren_DUM() {
		throw new UnsupportedOperationException(); 
	}

	@Override
	protected boolean addChild(RvDENode rvDENode) {
		// A POV is a leaf: adding and removing children always fail.
		return false;
	}

	@Override
	protected boolean removeChild(RvDENode rvDENode) {
		return false;
	}

	// Not supported
	public boolean save() {
		throw new UnsupportedOperationException(); 
	}

	/** @return the destination path OF THE LOCATOR FILE for the given status */
	public @Nullable Path generatePathLocatorFile(RvEditableLocator loc, RvLocator.PublicationStatus eStatus) {
		// Example: for status S the locator's relative subdirectory D is generated, the root is
		// project dir / level path / D, and the locator's file name is resolved under it; the
		// parent must be set.
		Path pathSubDir = loc.generatePathRelative(eStatus);
		Path pathParent = generatePathLocatorRoot(getRelatedProject(), eStatus, getParent().path(false), pathSubDir);
		return pathParent == null ? null : pathParent.resolve(loc.getFileName());
	}

	/** @return the prepared ROOT directory for a locator: the project dir for the status,
	 * followed by the site structure path (except for DE) and the sub directory */
	public static @Nullable Path generatePathLocatorRoot(RvProject project, RvLocator.PublicationStatus eStatus, 
	@Nullable Path pathSS, @Nullable Path pathSubDir) {
		// Example: project dir P, level path A/B and subdirectory S give P/A/B/S, while DE status
		// gives P/S; a null or empty project dir is returned unchanged.
		Path pathProj = project.generateProjectDirForLoc(eStatus);
		if (RvUtil.isNullOrEmpty(pathProj)) {
			return pathProj;
			}
		if (eStatus != RvLocator.PublicationStatus.DE && !RvUtil.isNullOrEmpty(pathSS)) {
			pathProj = pathProj.resolve(pathSS);
			}
		if (!RvUtil.isNullOrEmpty(pathSubDir)) {
			pathProj = pathProj.resolve(pathSubDir);
			}
		return pathProj;		
	}

	public RvPovItem getPovItem() {
		return m_povItem;
	}
	@SuppressWarnings("unused")
	public boolean deleteStation() {
		// Without a parent there is no project to delete the station through, so false is
		// returned.
		RvSiteStructureNode nodeSS = getParent();
		if (nodeSS == null) {
			return false;
			}
		RvProject relatedProject = nodeSS.structure().getProject();
		// Deletion is delegated to the project, with true as its second argument.
		return relatedProject.deleteStation(this, true);
	}

	public boolean isGeneratorMode() {
		// Generator mode is the editor mode, and it is false when the lambda is not evaluated;
		// deletion is allowed only in this mode.
		return RvAppState.ifCurrent(appState -> appState.getEditorMode(), false);
	}

	public boolean isDeletable() {
		return isGeneratorMode();
	}

	@Override
	public boolean isNameOverlayShown() {
		return false;
	}

	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
	}

	@Override public boolean setDateModified(Date aDate, boolean bInformWorld) {
		// The modification date is stored through the locator's setDateCreation; false without a
		// locator.
		return locator() == null ? false : locator().setDateCreation(aDate); 
	}

	public boolean setNameDirect(String sNameNew, boolean bInformWorld) {
		throw new RvUtilExceptions.NotImplementedException();
	}

	/**
	 * The locator is updated first, then the item is moved to the same data-system point.
	 */
	public void setCenter(Points.Point3d ptInDataSys) {
		setCenterLoc(ptInDataSys);
		setCenterItem(ptInDataSys);
	}

	protected void setCenterLoc(Points.Point3d ptInDataSys) {
		RvLocator loc = locator();
		if (loc != null) {
			loc.setCenter(ptInDataSys);
			}
	}

	protected void setCenterItem(Points.Point3d ptInDataSys) {
		RvPovItem itemPOV = getPovItem();
		if (itemPOV != null) {
			// The XML flag is passed as the second argument of setCenter_raw.
			itemPOV.setCenter_raw(ptInDataSys, m_bWriteToXML);
			}
	}

	public void refreshItem() {
		// Resynchronizes the rendered item with the locator's current center.
		RvLocator loc = locator();
		if (loc != null) {
			setCenterItem(loc.getCenter());
			}
	}

	/*************************************************************************************************************
	* Physically moves the locator file on disk to the place it needs to move to.
	* @return FALSE if no destination is known or nothing has to be moved
	*************************************************************************************************************/
	public boolean moveLocator(@NotNull IRvNotifProgress notif) {
		Path pathLocDest = locator().needsToMoveTo();
		// A null destination is recorded as an error on the progress notifier, while an empty one
		// means nothing to move and returns false without an error.
		if (pathLocDest == null) {
			notif.addError("Failed to move: " + locator());
			return false;
			} 
		if (RvUtil.isNullOrEmpty(pathLocDest)) {
			return false;
			} // Empty destination: nothing to move
		Path pathLocSrc = locator().getPathLocFile();
		// The locator keeps its name and is renamed into the destination file's parent directory.
		return RvLocatorHelper.renameLocatorSimple(locator(), pathLocSrc, pathLocDest.getParent(), locator().getName(), false);
	}

	@NotNull 
	public List<String> getPathParent(boolean bRoot) {
		RvSiteStructureNode nodeLvl = getParent();
		if (nodeLvl == null) {
			return new ArrayList<>();
			}
		return nodeLvl.getSimplePath(bRoot);
	}

	@NotNull 
	public String getSimplePath(boolean bDate) {
		// Root inclusion follows the project's site mode, and is false when there is no project.
		return getSimplePath(isSiteMode(), bDate);
	}

	@NotNull 
	public String getSimplePathParent() {
		return getSimplePathParent(isSiteMode());
	}

	public String getSimplePathParent(boolean bRoot) {
		// Example: levels Site and L1 give Site > L1.
		return String.join(" > ", getPathParent(bRoot));
	}

	@NotNull 
	public String getSimplePath(boolean bRoot, boolean bDate) {
		// Example: levels Site and L1, locator P3 and survey date D give Site > L1 > P3 [D] when
		// the date is requested.
		List<String> vPath = getPathParent(bRoot);
		vPath.add(locator().name());
		String title = String.join(" > ", vPath); 
		if (bDate) {
			title += getDateString();
			} 
		return title;
	}

	private boolean isSiteMode() {
		return getRelatedProject() == null ? false : getRelatedProject().isSiteMode();
	}

	@NotNull 
	public String getDateString() {
		// With no survey date the suffix is empty, so titles carry no brackets.
		String surveyDate = locator().getStringMetadata(RvMetadataDefinitions.locator_SurveyDate); 
		if (RvUtil.isNullOrEmpty(surveyDate)) {
			return "" ;
			}
		return " [" + surveyDate + "]"; 
	}

	public void addPOVEntries(@NotNull List<IRvMenuItem> contextualMenuItems, boolean bTree) {
		// Tree menus also get a title, a fold entry and OCR; every menu gets open, 2D locate, 3D
		// locate and, in editor mode, delete entries.
		if (bTree) {
			addHeaderPOVEntry(contextualMenuItems);
			addFoldPOVEntry(contextualMenuItems);
			addEntryOCR(contextualMenuItems, locator());
			}
		createOpenPanelPOVEntries(contextualMenuItems);
		createLocatePov2DEntry(contextualMenuItems);
		createLocate3DEntry(locator(), null, null, contextualMenuItems);
		createDeletePovEntry(contextualMenuItems);
	}

	public void addEntryOCR(@NotNull List<IRvMenuItem> subMenuItems, RvLocator loc) {
		addEntryOCR(subMenuItems, loc, getPovItem());
	}

	public static void addEntryOCR(@NotNull List<IRvMenuItem> subMenuItems, RvLocator loc, 
	@Nullable IRvPropertyProvider prov) {
		// No entry at all when the OCR feature is unavailable.
		if (!Feature.OCR.isAvailable()) {
			return;
			}
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.ocrSingle");
		// A single SwingWorker is created per menu build, and a SwingWorker can be executed only
		// once.
		SwingWorker<Boolean, Boolean> worker = new SwingWorker<Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground() {
				return RvUtilOCR.run(loc);
				}
			}; // OCR runs off the event thread
		IRvMenuItem entry = new RvMenuItem(tr, "DAC/contextmenu/attach_front.png", worker::execute);
		entry.setProvider(prov);
		// The entry is added in a disabled state.
		entry.disable();
		subMenuItems.add(entry);
	}

	private void addHeaderPOVEntry(List<IRvMenuItem> contextualMenuItems) {
		// The title uses the path without the survey date.
		String itemText = getSimplePath(false);
		IRvMenuItem menuItem = new RvMenuTitleItem(new RvNonTranslation(itemText), 
			"icons/treetable/icone-oeil-treetable-only.png").setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(getSeparator());
	}

	public Separator getSeparator() {
		return new Separator(getPovItem());
	}

	private void addFoldPOVEntry(List<IRvMenuItem> contextualMenuItems) {
		// Folding needs both the site browser and a parent level; the runnable collapses the
		// parent.
		if (RvAppState.getCurrent().siteBrowser() != null && getParent() != null) {
			RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldplancher");
			Runnable r = () -> RvAppState.getCurrent().siteBrowser().collapse(getParent());
			IRvMenuItem menuItem = new RvMenuItem(tr, "icons/contextmenu/fullfold.png", r).setProvider(getPovItem());
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(getSeparator());
			}
	}

	private void createOpenPanelPOVEntries(List<IRvMenuItem> contextualMenuItems) {
		RvLocator locator = locator();
		String localizeIconName = "icons/contextmenu/localize.png";
		RvPanelPointOfView lastPanel = RvPanelPointOfView.getLatestActive();
		RvMenuItemGroup openItemGroup = new RvMenuItemGroup(new RvTranslation("ContextualMenuManager.ttc.openLocator"), 
			localizeIconName);
		openItemGroup.setProvider(getPovItem());
		// For a POI, the 3D locate entry goes into the open group, and scan availability is then
		// decided only by whether POIs are allowed in panoramas.
		boolean isPOI = locator.getSourceType() == LocSourceType.POI;
		// Scans can be shown when a UHD locator has a standard version, or when a standard locator
		// has a preferred standard version.
		boolean scanDisplayAvailable = locator.isUHD() && locator.getStandardVersion() != null
			|| !locator.isUHD() && locator.getPreferStandardVersion() != null;
		if (isPOI) {
			List<IRvMenuItem> vSubItems = new ArrayList<>();
			createLocate3DEntry(locator, null, null, vSubItems);
			if (!vSubItems.isEmpty()) {
				openItemGroup.add(vSubItems);
				}
			scanDisplayAvailable = RvPanelPointOfView.isAllowPOIInPano();
			}
		boolean uhdDisplayAvailable = locator.isUHD() || locator.getHighResoVersion() != null;
		// When only one kind is available, its panel entries go straight into the open group with
		// that kind's icon; when both are, each kind gets its own sub-group.
		if (scanDisplayAvailable) {
			if (!uhdDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, false, 
					RvIconHelper.setImageIcon("", "icons/contextmenu/scan.png", 16));
			} else {
				RvMenuItemGroup scansItemGroup = new RvMenuItemGroup(new RvTranslation("ContextualMenuManager.ttc.scan"), 
					"icons/contextmenu/scan.png");
				scansItemGroup.setProvider(getPovItem());
				createSubEntriesForPanelSelection(scansItemGroup, false, null);
				openItemGroup.add(scansItemGroup);
				if (lastPanel == null || !lastPanel.isHighResoLocatorPreferred() || !uhdDisplayAvailable) {
					// The scan group is the default unless the last active panel prefers high
					// resolution; for a POI it is explicitly set to false.
					scansItemGroup.setDefault(!isPOI);
					}
				}
			}
		if (uhdDisplayAvailable) {
			if (!scanDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, true, 
					RvIconHelper.setImageIcon("", "icons/contextmenu/UHD.png", 16));
			} else {
				RvMenuItemGroup uhdItemGroup = new RvMenuItemGroup(new RvTranslation("ContextualMenuManager.ttc.uhd"), 
					"icons/contextmenu/UHD.png");
				uhdItemGroup.setProvider(getPovItem());
				createSubEntriesForPanelSelection(uhdItemGroup, true, null);
				openItemGroup.add(uhdItemGroup);
				// && binds tighter than ||: the UHD group is the default when the last active
				// panel prefers high resolution, or when scans are unavailable.
				if (lastPanel != null && lastPanel.isHighResoLocatorPreferred() || !scanDisplayAvailable) {
					uhdItemGroup.setDefault(true);
					}
				}
			}
		// An empty group is left out entirely, along with its separator.
		if (!openItemGroup.isEmpty()) {
			openItemGroup.setDefault(true);
			contextualMenuItems.add(openItemGroup);
			contextualMenuItems.add(getSeparator());
			}
	}

	private void createSubEntriesForPanelSelection(RvMenuItemGroup menuItemGroup, boolean isEntriesForUHD, Icon icon) {
		if (menuItemGroup == null) {
			Rvlog.logger.debug("menuItemGroup is not initialized !");
			return;
			}
		RvPanelPointOfView last_panel = RvPanelPointOfView.getLatestActive();
		RvPanelPointOfView[] allPanelPov = RvPanelPointOfView.all();
		RvAppState appState = RvAppState.getCurrent();
		// One entry per POV panel; the parameters are built inside the loop so that each runnable
		// captures the settings for its own panel.
		for (RvPanelPointOfView panel : allPanelPov) {
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("SITE LEVEL COMPONENT", null);
			params.setConfigurationItem("STATION ITEM", getPovItem());
			params.setConfigurationItem("LOCATOR", locator());
			params.setConfigurationItem("PARENT PANEL", null);
			params.setConfigurationItem("SMOOTH MODE", Boolean.valueOf(RvAppState.SETTING_WITH_SMOOTH_TRANSITION));
			params.setConfigurationItem("COMPONENT", panel);
			Runnable r = () -> {
				if (panel != null) {
					// The panel's high-resolution preference is set before the panel is loaded, so
					// the UHD or scan choice takes effect.
					panel.setHighResoLocatorPreferred(isEntriesForUHD);
					}
				appState.setPovPanel(params);
				};
			// A darker shade of the panel color is passed as a hex string into the translated
			// label.
			String colorStr = HTMLformat.getRGBHexaFromColor(panel.customColor().darker());
			RvTranslation itemText = null;
			if (isEntriesForUHD) {
				itemText = new RvTranslation("ContextualMenuManager.ttc.openUhdInView", panel.customName(), colorStr);
			} else {
				itemText = new RvTranslation("ContextualMenuManager.ttc.openScanInView", panel.customName(), colorStr);
				}
			// Default entry: the last active panel, else the red one
			boolean isDefaultItem = last_panel != null ? last_panel == panel 
				: panel.customName().equalsIgnoreCase("red");
			IRvMenuItem menuItem = new RvMenuItem(itemText, isDefaultItem, 
				icon != null ? icon : menuItemGroup.getIcon(), r).setProvider(getPovItem());
			menuItemGroup.add(menuItem);
			}
		// The explore entry opens the high-resolution version for UHD entries, and the locator
		// itself for scan entries.
		RvLocator locExplore = isEntriesForUHD ? locator().getPreferHighResoVersion() : locator();
		createExplorePovEntry(menuItemGroup, locExplore);
	}

	private void createLocatePov2DEntry(List<IRvMenuItem> contextualMenuItems) {
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localizePOVOnLayout");
		String itemIcon = "icons/contextmenu/locate_keyplan.png";
		Runnable r = () -> RvAppState.getCurrent().locatePovOnKeyPlan(this, true, true);
		IRvMenuItem menuItem = new RvMenuItem(tr, itemIcon, r).setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
	}

	public void createLocate3DEntry(RvLocator loc, Points.Point3d pointInSight, Points.Point3d pivot, 
	List<IRvMenuItem> contextualMenuItems) {
		// Offered only when the 3D view feature is available; the runnable uses the application
		// state captured while the menu is built.
		if (Feature.view3D.isAvailable() && RvAppState.getCurrent() != null) {
			RvAppState appState = RvAppState.getCurrent();
			RvTranslation trText = new RvTranslation("ContextualMenuManager.ttc.localizePOVIn3D");
			String iconPath = "icons/contextmenu/locate_3D.png";
			Runnable r = () -> appState.setPanoramicSettingIn3D(loc.getCenter(), pointInSight, pivot, 
				loc.getRelatedProject());
			IRvMenuItem menuItem = new RvMenuItem(trText, true, iconPath, r).setProvider(getPovItem());
			contextualMenuItems.add(menuItem);
			}
	}

	private void createExplorePovEntry(RvMenuItemGroup openItemGroup, @NotNull RvLocator loc) {
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.exploreDisk");
		String itemIcon = "icons/contextmenu/localize.png";
		Runnable r = () -> {
			// Opens the locator's root directory, the same path that hasValidLoc checks.
			Path path = loc.getPathRootDir();
			HyperPath.open(path);
			};
		IRvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r).setProvider(getPovItem());
		openItemGroup.add(menuItem);
	}

	private void createDeletePovEntry(List<IRvMenuItem> contextualMenuItems) {
		// Deletion is offered only in generator mode.
		if (!isDeletable()) {
			return;
			}
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeletePOV");
		String itemIcon = "icons/contextmenu/delete.png";
		Runnable r = () -> RvAppState.getCurrent().callLocatorDeletion(this);
		IRvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r).setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(getSeparator());
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		// POV nodes carry no pivots: counts are 0, lookups return null and selection changes are
		// refused.
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i) {
		return null;
	}

	@Override
	public int nbStructurePivots() {
		return 0;
	}

	@Override
	public int nbUserDefinedPivots() {
		return 0;
	}

	@Override
	public boolean hasPivots() {
		return false;
	}

	@Override
	public boolean setSelectedPivotIndex(int s) {
		return false;
	}

	@Override
	public int selectedPivotIndex() {
		return 0;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
	}

	/**
	 * @return the dirty flag of this node
	 */
	@Override
	public boolean isDirty() {
		return this.m_bDirty;
	}

	@Override
	public boolean setDirty(boolean b) {
		// Returns the stored value, which is always the argument passed in.
		this.m_bDirty = b;
		return this.m_bDirty;
	}

	public void setAllClean() {
		// Clears this node and its main locator only, not the partner.
		setDirty(false);
		if (this.m_locator != null) {
			this.m_locator.setDirty(false);
			} 
	}

	public StationType getType() {
		return locator().getStationType();
	}

	public RvSiteStructurePov getPartner() {
		// Each call wraps the partner in a new parentless node; the partner locator's back-link is
		// not changed.
		RvLocator partner = m_locator.getPartner();
		if (partner != null) {
			return new RvSiteStructurePov(partner);
			} // If has a partner, create as parentless node
		
		return null;
	}

	public List<RvLocator> getAllLocs() {
		// Holds at most two locators, the main one followed by its partner, and is empty when the
		// node has no locator.
		List<RvLocator> locs = new ArrayList<>();
		RvLocator mainLoc = locator();
		if (mainLoc != null) {
			locs.add(mainLoc);
			if (mainLoc.hasPartner()) {
				locs.add(mainLoc.getPartner());
				} 
			} 
		return locs;

	}

}
