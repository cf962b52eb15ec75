/*
 * Represents one node of an annotation tree. Each node holds an id, a display name, a parent link,
 * a child list created on first use, an icon image with its matching texture, an anchor position
 * and free-form metadata. addChild links nodes and also sets the child's parent and parent id;
 * path() walks back up that parent chain. Name and icon changes can notify the listeners
 * registered on the owning RvAnnotationStructure. The node turns its subtree into a tree-table
 * structure recursively, and it builds or fills a property panel unless a method looked up by name
 * on the parent component takes over.
 */
package app.annotation;

import app.de.RvDEBase;

import decision.IRvFilterable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jogamp.java3d.Texture;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.TextureResource;

import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.components.RvUtilComponent;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.text.RvUtilText;

public class RvAnnotationStructureNode implements IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent{

	private static final String TYPE="ANNOTATIONNODE";
	/**
	 * Shared owner key registered on each texture this node holds, so setIcons can release the
	 * previous texture before taking the new one.
	 */
	private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();
	private RvMetadataSet m_metadataSet=new RvMetadataSet();

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	public Object getMetadata(String key) {
		return m_metadataSet.getMetadata(key);
	}
	
	public String getStringMetadata(String key)
	{
		return m_metadataSet.getStringMetadata(key);
	}

	public void addMetadata(String key, Object val) {
		 m_metadataSet.addMetadata(key, val);
		
	}

	private String m_id;
	private String m_name="default";
	/**
	 * Anchor in normalized 0..1 coordinates, starting at the centre; setAnchorPosition clamps both
	 * values into that range.
	 */
	private Points.Point2d m_anchorPosition=new Points.Point2d(0.5d, 0.5d);
	private String m_parentid;
	
	private RvAnnotationStructure m_structure;
	
	private RvAnnotationStructureNode m_parent;
	/**
	 * Stays null until the first addChild; children() and isLeafNode treat null and empty the same
	 * way.
	 */
	private List<RvAnnotationStructureNode> m_children=null;
	
	private TextureResource m_tex;
	private BufferedImage m_image;
	private boolean m_bIsFavorite;
	private RvDEBase.BaseProperty m_mandatoryField=null;

	public RvAnnotationStructure structure() {
		return m_structure;
	}

	/**
	 * Delegates to RvMethodHandler with this node as the target; the argument names the method to
	 * call, optionally with one string argument.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	public String type() {
		return TYPE;
	}

	public String id() {
		return m_id;
	}

	@Override
	public Object invoke(String name, String... params) {
		switch(name)
		{
		case "id":
			return id();
		case "name":
			return name();
		default:
			return null;
		}

	}

	public String name() {
		return m_name;
	}

	
	/**
	 * Built from the ancestors' names and excluding this node's own name. For root R, child A and
	 * grandchild B, A.path() is "" resolved with "R", which is "R", so B.path() is "R/A".
	 */
	public Path path() {
		if(parent()==null)
			return Paths.get("");
		
		return parent().path().resolve(parent().name());
	}
	
	/**
	 * Expects setIcons to have run, since m_tex is only assigned there; if the texture is not
	 * ready, it adds the permanent owner and tries a synchronous load.
	 */
	public TextureResource texture()
	{
		if(!m_tex.isReady())
			m_tex.addOwner(PERMANENT_OWNER).tryToLoadNow();
		return m_tex;
	}

	public String parentid() {
		return m_parentid;
	}

	public RvAnnotationStructureNode parent() {
		return m_parent;
	}

	public List<RvAnnotationStructureNode> children()
	{
		return m_children!=null ? m_children:Collections.emptyList();
	}
	
	public Icon icon() {
		if(m_image==null)
			return null;
		
		return new ImageIcon(m_image);
	}
	
	/**
	 * Returns the unscaled icon when the image height already fits; otherwise it scales to a
	 * maxsize square. With maxsize 48, a 64x32 image stays as is, while a 100x100 image becomes
	 * 48x48.
	 */
	public Icon icon(int maxsize){
		if(m_image==null)
			return null;
		
		if(m_image.getHeight()<=maxsize)
			return icon();
		
		return new ImageIcon(m_image.getScaledInstance(maxsize, maxsize, Image.SCALE_SMOOTH));
	}

	public Points.Point2d getAnchorPosition(){return m_anchorPosition;}
	
	
	public void setId(String val) { m_id = val;}

	public void setParentId(String val) { m_parentid = val;}
	
	/**
	 * Keeps m_parentid in step with the parent's id; detaching with null sets it to an empty
	 * string, not null.
	 */
	public void setParent(RvAnnotationStructureNode node) { 
		m_parent = node;
		if(m_parent!=null)
			m_parentid = m_parent.m_id;
		else
			m_parentid = "";
	}
	
	public void setAnchorPosition(double x, double y) { m_anchorPosition.x = RvUtil.clamp(x, 0.0, 1.0);  m_anchorPosition.y = RvUtil.clamp(y, 0.0, 1.0); }

	public void setMandatoryField(RvDEBase.BaseProperty field) { m_mandatoryField=field;}

	public RvDEBase.BaseProperty getMandatoryField()
	{
		return m_mandatoryField;
	}
	
	public boolean isLeafNode()
	{
		return RvUtil.isNullOrEmpty(m_children);
	}
	
	/**
	 * The event is created once, only if the owning structure has at least one listener, and the
	 * same event is passed to every listener.
	 */
	public void setName(String name, boolean bFireEvent) 
	{	
		m_name = name;
		if(!bFireEvent)
			return;
		
	    RvAnnotationStructureEvent event = null;
		for(RvAnnotationStructureListener listener: m_structure.getListeners())
	    {
	    	if(event==null)
	    		event = new RvAnnotationStructureEvent(this, null);
	    	listener.annotationStructureNodeNameModified(event);
	    }
		
	}

	public void setIcons(ImageResource iconUnselected, boolean bFireEvent) 
	{
		
		// The image used for Swing icons loads synchronously, while the texture below loads
		// asynchronously.
		m_image = iconUnselected.tryToLoadNow();
		
		// Releases this node's hold on the previous texture before it is replaced.
		if(m_tex!=null)
			m_tex.freeFrom(PERMANENT_OWNER);

		m_tex=ResourceManager.DEFAULT.getTexture(iconUnselected).addOwner(PERMANENT_OWNER);
		m_tex.loadAsync();
		
		if(bFireEvent)
		{
			RvAnnotationStructureEvent event = null;
			for(RvAnnotationStructureListener listener: m_structure.getListeners())
		    {
		    	if(event==null)
		    		event = new RvAnnotationStructureEvent(this, null);
		    	listener.annotationStructureNodeIconModified(event);
		    }
		}
		
	}

	public boolean isFavorite()
	{
		return m_bIsFavorite;
	}
	
	/**
	 * Setting marks a favourite by prefixing the name with the star character and a space.
	 * Clearing removes that prefix through RvUtilText.trimBeforeLast and trims whitespace. Both
	 * paths fire a name-modified event through setName.
	 */
	public void setFavorite(boolean value) 
	{
		m_bIsFavorite = value;
		char star=0x2605;
		if(m_bIsFavorite) setName(star + " "+ m_name, true);
		else
		{
			m_name = RvUtilText.trimBeforeLast(m_name,star).trim();
			setName(m_name, true);
			
			
		}
		
	}


	/**
	 * The structure must be non-null before setName or setIcons is called with event firing,
	 * because both read its listeners.
	 */
	public RvAnnotationStructureNode(RvAnnotationStructure structure)
	{

		m_parent = null;
		
		m_structure = structure;
	}

	
	/**
	 * Appends without a duplicate check, then points the child's parent and parent id at this
	 * node.
	 */
	public void addChild(RvAnnotationStructureNode node) 
	{
		if( m_children==null)
			m_children=new ArrayList<>();
		
		m_children.add(node);
		node.setParent(this);
	}

	/**
	 * A null or empty own id matches only a null or empty argument. Otherwise both ids go through
	 * sanitizeId and are compared ignoring case. For example, "Tree.png" and "tree.jpg" both lose
	 * their extension, so the sanitized forms of "Tree" and "tree" are compared.
	 */
	public boolean isSameId(String id) {
		
		if(RvUtil.isNullOrEmpty(m_id))
		{
			return RvUtil.isNullOrEmpty(id);
		}
		

		String sId = sanitizeId(m_id);

		String sIdToCompare=sanitizeId(id);
		
		if(sId.compareToIgnoreCase(sIdToCompare)==0)
			return true;
		
		return false;
	}

	/**
	 * Treats the id as a file name: keeps only the last path component, strips any extension, then
	 * passes the result through RvUtilFile.sanitizeForFile.
	 */
	private String sanitizeId(String id) {
		File file=new File(id);
		String extension = RvUtilFile.getExtensionString(file);
		if(!RvUtil.isNullOrEmpty(extension))
			file = RvUtilFile.removeExtension(file);
			
		Path sanitizePath = RvUtilFile.sanitizeForFile(file.getName());
		return sanitizePath.toString();
	}

	@Nullable
	public RvAnnotationStructureNode getChildById(String id) 
	{
		if(m_children==null)
			return null;
		
		if(m_children.isEmpty())
			return null;
		
		for(RvAnnotationStructureNode child: m_children)
		{
			
			if(child.isSameId(id))
				return child;
			
			RvAnnotationStructureNode node=child.getChildById(id);
			if(node!=null)
				return node;
		}

		return null;
	}

	/**
	 * A method named createPropertyPanel_RvAnnotationStructureNode on parentComponent may supply
	 * the whole panel. Only when it returns null is the default built: a titled section holding a
	 * name label and a text field.
	 */
	public static JPanel createPropertyPanel(
			RvConfigurationManager fields, // to be filled
			RvPropertyComponent parentComponent)
	{


		
		RvMethodHandler mh=new RvMethodHandler("createPropertyPanel_RvAnnotationStructureNode", parentComponent);
		JPanel panel=(JPanel)mh.invokeMethodWithParameter(fields);
		
		if(panel!=null)
			return panel;
		
		
		
		panel=new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		panel.setOpaque(true);
		panel.setPreferredSize(new Dimension(300, 100));
		
		JPanel panelSection = null;

		{



			panelSection = new JPanel(new GridBagLayout());
			panelSection.setOpaque(true);
			panel.add(panelSection);
			
			 // this is a titledborder
			panelSection.setBorder(BorderFactory.createCompoundBorder(
	                BorderFactory.createTitledBorder("Propriétés générales"),
	                BorderFactory.createEmptyBorder(5,5,5,5)));



			GridBagConstraints gc=null;
			int y = 0;
			{
				gc = RvUtilComponent.createGbc(0,y);
				panelSection.add(new JLabel("Nom:", SwingConstants.LEFT), gc);
				
				gc = RvUtilComponent.createGbc(1,y);
				JTextField textField=new JTextField(15);
				panelSection.add(textField, gc);
				
				// updatePropertyPanel reads this text field back under the same "name" key.
				fields.setConfigurationItem("name", textField);
				
			}
			
		}

		return panel;
	}


	/**
	 * Wraps fields and this node in a new manager under "FIELDS" and "ITEM". If the component
	 * stored in fields under "PARENT" has a matching handler method, that method takes over;
	 * otherwise the name field from createPropertyPanel is filled in.
	 */
	public void updatePropertyPanel(RvConfigurationManager fields) {

		
		RvConfigurationManager mgr=new RvConfigurationManager();
		mgr.setConfigurationItem("FIELDS", fields);
		mgr.setConfigurationItem("ITEM",this);
		
		RvPropertyComponent parentComponent=(RvPropertyComponent)fields.getConfigurationItem("PARENT");
		RvMethodHandler mh=new RvMethodHandler("updatePropertyPanel_RvAnnotationStructureNode", parentComponent);

		if(mh.getMethod(parentComponent, mgr)!=null)
		{
			mh.invokeMethodWithParameter(mgr);
			return;
		}
		
		JTextField textField=(JTextField)fields.getConfigurationItem("name");
		textField.setText(name());
		
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		if (m_children!=null)
			for (RvAnnotationStructureNode child : m_children) {
				try{
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				}
				catch(Exception e)
				{
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}

		if (bCalculateSize)
			treeTableNode.calculateSize();

		return treeTableNode;
	}

	@Override
	public boolean allowsAsChild(IRvTreeTableComponent comp) {
		// Only annotation nodes can be nested under an annotation node.
		return comp instanceof RvAnnotationStructureNode;
	}

}
