package unnamed;

import unnamed.Exported;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public class CircleShape extends SelectableObject {
	public static final int TYPE_CODE = 3504; 
	
	private static final float DEFAULT_SCALE = 0.15F;
	public static final int SEGMENT_COUNT = 32;

	private List<Point3f> outlinePoints = new ArrayList<Point3f>();
	private List<Point3f> controlPoints = new ArrayList<Point3f>();
	private FieldSource surface;
	private double sizeU;
	private double sizeV;
	
	private ProjectItem shape = null; 	

	private String label = null;
	private static final Map<String, String> keysToDrop;
	private static final Map<String, String> keysToRename;
	private static final String[] strings;
	private static final String DEFAULT_TYPE_KEY;
	public static final String ALT_TYPE_KEY;
	public static final String SHAPE_TYPE_KEY;
	static {
		String[] decoded = new String[141];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0002';
		int pos = -1;
		int key = 50;
		boolean lastPart = false;
		// each chunk is prefixed by its length and XOR-masked with the part key
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 28;
					break;
				case 3:
					mask = 11;
					break;
				case 4:
					mask = 49;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 8;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			pos = -1;
			key = 27;
			lastPart = true;
		}
		strings = decoded;
        DEFAULT_TYPE_KEY = strings[88];
        SHAPE_TYPE_KEY = strings[107];
        ALT_TYPE_KEY = strings[101];
		keysToDrop = new HashMap<String, String>();
		keysToDrop.put(strings[123],  strings[91]);
	    keysToDrop.put(strings[3],  strings[48]);
	    keysToDrop.put(strings[23],  strings[64]);
	    keysToDrop.put(strings[45],  strings[92]);
	    keysToDrop.put(strings[49],  strings[19]);
	    keysToDrop.put(strings[35],  strings[113]);
	    keysToDrop.put(strings[58],  strings[47]);
	    keysToDrop.put(strings[124],  strings[56]);
	    keysToDrop.put(strings[39],  strings[117]);
	    keysToDrop.put(strings[54],  strings[79]);
	    
	    keysToRename = new HashMap<String, String>();
	    keysToRename.put(strings[41], strings[52]);
	    keysToRename.put(strings[31], strings[85]);
	    keysToRename.put(strings[22], strings[74]);
	    keysToRename.put(strings[17], strings[140]);
	    keysToRename.put(strings[99], strings[134]);
	    keysToRename.put(strings[103], strings[59]);
	    keysToRename.put(strings[30], strings[43]);
	    keysToRename.put(strings[2], strings[4]);
	    keysToRename.put(strings[42], strings[87]);
	    keysToRename.put(strings[57], strings[67]);
	}
		
	@Override
	public List<Point3f> getOutlinePoints() {
		return outlinePoints;
	}

	@Override
	public List<Point3f> getControlPoints() {
		return controlPoints;
	}
	
	public CircleShape() {
		super();
	}

	public CircleShape(ApplicationState p, Project2 d) {
		super(p, d);
	}

	@Override
	public void initialize(ApplicationState p, Project2 d) {
		super.initialize(p, d);
	}

	@Override
	public void applyHelp(HelpInfo help) {
		super.applyHelp(help);
		if (config == null) {
			return;
        }

        this.shape = null;
        Point3d depthPoint = baseFrame.pointAt(0, 0, -depth);
        Point3d originPoint = baseFrame.pointAt(0, 0, 0);
        if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
            this.shape = new BoxShapeNode(this, null, getLabel(), this);
            ((BoxShapeNode) this.shape).setExtents(this.baseFrame, this.width * -0.5, this.height * -0.5, -this.depth, this.width * 0.5, this.height * 0.5, 0.0);
            boolean[] flags = new boolean[6];
            flags[2] = true;
            flags[3] = true;
            flags[4] = true;
            flags[5] = true;
            ((BoxShapeNode) this.shape).setFaceMask(flags);
            this.shape.setDirty(true);
            this.outlinePoints = baseFrame.sample(0, 0, 0, width, height);
            this.surface = new PlaneSurface(outlinePoints.get(0), outlinePoints.get(1), outlinePoints.get(2));
        } else {
            this.shape = new AxisSegment(this, null, getLabel(), this);
            ((LineSegment) this.shape).setEndpoints(depthPoint, originPoint, this.width * 0.5);
            boolean[] flags = new boolean[2];
            ((LineSegment) this.shape).setFlags(flags);
            this.shape.updateGeometry();
            this.shape.setDirty(true);
            this.outlinePoints = Arrays.asList(ConeFactory.buildCone(this.baseFrame, this.width * 0.5, 32));
            this.surface = new PolygonSurface(this.outlinePoints, false);
        }

        if (shape != null) {
            shape.setFlag(strings[128], false);
            shape.setColor(Color.YELLOW, false, false);
            shape.setLabel(strings[61]);
        }

        String title = (String) config.get(strings[114]);
        if (this.getTitle() == null || this.getTitle() == "") {
            this.applyTitle(title, false);
        }
        this.label = title;
	}

	@Override
	public PropertyMap buildInfo() {
		PropertyMap info = new PropertyMap();
		fillInfo(info, -1, this.getName(), baseFrame, width, height, fitFrame, getLabel());
		
		SelectableObject other = Settings4.findOtherEntry(this);
		AxisFrame otherFrame = other != null ? other.getFrame(1) : null;
		if (otherFrame != null && fitFrame != null) {
			Point3d pos1 = this.isMirrored() ? fitFrame.getOrigin() : otherFrame.getOrigin();
			Point3d pos2 = this.isMirrored() ? otherFrame.getOrigin() : fitFrame.getOrigin();
			AxisFrame frame1 = this.isMirrored() ? this.baseFrame :  other.baseFrame;
			Vector3d dir = GeometryUtil.direction(pos1, pos2);
	        Vector3d lcl = frame1.transformDir(dir.x, dir.y, dir.z);
	        double dx = Math.abs(lcl.x);
	        double dy = Math.abs(lcl.y);
			info.put(ItemKey.buildKey(strings[13], -1, -1, false, false, false, false, false), dx);
			info.put(ItemKey.buildKey(strings[66], -1, -1, false, false, false, false, false), dy);
		}
		return info;
	}

	@Override
	public double computeHeight() {
		if (fitFrame == null || baseFrame == null)
			return 0;
		
		SelectableObject other = Settings4.findOtherEntry(this);
		if (other == null) {
			return 0;
        }
        AxisFrame otherFrame = other != null ? other.getFrame(1) : null;
		if (otherFrame != null) {
            Point3d pos1 = this.isMirrored() ? this.fitFrame.getOrigin() : otherFrame.getOrigin();
            Point3d pos2 = this.isMirrored() ? otherFrame.getOrigin() : this.fitFrame.getOrigin();
            AxisFrame frame1 = this.isMirrored() ? this.baseFrame : other.baseFrame;
            Vector3d dir = GeometryUtil.direction(pos1, pos2);
            Vector3d ans = frame1.transformDir(dir.x, dir.y, dir.z);
            double dz = Math.abs(ans.z);
			return Math.min(dz * Settings4.baseDelta, Settings4.secondaryDelta);
		} else {
			return 0;
		}
	}

	@Override
	public boolean canSelect(TransformController controller, EmbeddedPanel p) {
		if (isBlocked())
			return false; // skip blocked items

		return true;
	}

	@Override 
	public boolean updateOnDrag(TransformController controller, EmbeddedPanel p, AxisLimits limits,
			int x, int y, Point3d origin, boolean conjugate, BaseItem ref) {
        boolean changed = false;
        PoseResolver mode = new PoseResolver(p);
        int currentType = mode.primaryIndex;
        AxisFrame axes = mode.hasModel() ? mode.resolvePose(this) : this.fitFrame;
		ScreenCursor cursor = new ScreenCursor(
			p,
			new Point2d(x, y),
			new Point2d(limits.offsetX, limits.offsetY),
			this.getLabel());
		Point3d screenNear = cursor.getNear();
		Point3d screenFar = cursor.getFar();
		switch (currentType) {
			case 2: {
				if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
					changed = updateSelection(controller, axes, screenNear, screenFar, false);
				}
				break;
			}
			default: {
				if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
					changed = updateSelection(controller, axes, screenNear, screenFar,
						controller.getAxisLimits() != null ? controller.getAxisLimits().reversed : false);
				} else {
					changed = updateSelection(controller, axes, screenNear, screenFar);
				}
			}
		}
		if (changed) {
			syncState();
			notifyChanged();
			updateGeometry();
		}
		return changed;
	}

	@Override
	public Registry3[] getFieldDefs(EmbeddedPanel p) {
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			return super.getFieldDefs(p);
		}
		return Checks.BASIC_FIELD_DEFS;
	}

	@Override
	public void updateGeometry() {
		super.updateGeometry();
		fitFrame = null;
		controlPoints = null; 
		if (points == null || !fitted)
			return;
		
		Vector3d ref = Lists.fitAxis(points);
		Point3f c = null; // origin
		Vector3d dx = null;
		Vector3d dy = null;
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			if (points.size() != 4)
				return; 
	        // best fit frame around item's points			
			this.sizeU = GeometryUtil.distance(points.get(0), points.get(1));
			this.sizeV = GeometryUtil.distance(points.get(1), points.get(2));
			c = GeometryUtil.midpoint(points.get(0), points.get(2));
			Vector3f hAxis = GeometryUtil.difference(points.get(0), points.get(1)); // edge horizontal
			Vector3f vAxis = GeometryUtil.difference(points.get(1), points.get(2)); // edge vertical
			dx = GeometryUtil.rotate(hAxis, ref, false);	
			dx.normalize();
			dy = GeometryUtil.rotate(vAxis, ref, false);
			dy.normalize();
		} else {
			if (points.size() <= 2)
				return; 
			// best fit frame around item's points				
			c = new Point3f(Samples.circumcenter(points.get(0), points.get(1), points.get(2)));
			this.sizeU = GeometryUtil.distance(c, points.get(0)) * 2;
			this.sizeV = this.sizeU; 
			dx = GeometryUtil.rotate(baseFrame.getAxisX(), ref, false);
			dx.normalize();
			dy = GeometryUtil.rotate(baseFrame.getAxisY(), ref, false);
			dy.normalize();
		}		
		fitFrame = new AxisFrame();
		fitFrame.setOrigin((Tuple3f) c);
		fitFrame.setAxes(dx, dy, false, false); 
		// create and cache control points for rendering 				 			
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			this.controlPoints = points;
		} else {
			this.controlPoints = Arrays.asList(ConeFactory.buildCone(fitFrame, getSizeU() * 0.5, 32));
		}
		this.scale = DEFAULT_SCALE * (float) Math.max(this.sizeU, this.sizeV);
		afterGeometryUpdate();
		
	}

	@Override
	public ProjectItem getShape() {
		return shape;
	}

	@Override
	public void render(BranchGroup gRoot, EmbeddedPanel p, SceneNodeInfo highlightNode) {
		int state = getSelectionState(true);
		String typeKey = styleKey(p.getViewStyle());
        PoseResolver mode = new PoseResolver(p);
		boolean isEmphasized = this.isEmphasized();
		boolean isHidden = isHidden(); 
        // create control object wireframe 
        if (mode.hasModel()) {
			ModeFlags.drawOutline(gRoot, this.getControlPoints(), this.getOutlinePoints(), baseFrame,
					p, Settings4.showHandles, false, false, true, isPickable(), "", true, isEmphasized, isHidden, state, getDisplayScale(), -1);
			
			drawExtras(gRoot, p);
			return;
		}
		
		String mode1 = state == 1 ? strings[69] : state == 0 ? strings[86] : strings[6];
		Color baseColor = AppearanceDefaults
				.vectorToColor(EmbeddedPanel.pickVector(HandleMode.UNSELECTED, false, mode1, null, p));
		// create function object wireframe 
		if (Settings4.showHandles && shape != null) {
            RenderNode shapeNode = shape.buildView(p, this).node;
			if (shapeNode != null) {
				gRoot.addChild(shapeNode);
			}

			Drawing.drawPath(gRoot, this.getOutlinePoints(), baseColor, strings[77], true, false, 0.0F, false, p,
					isEmphasized, isHidden, false, typeKey);

			double centerSize = 0.3 * Math.min(this.getExtentU(), this.getExtentV());
			ModeFlags.drawLabels(gRoot, p, baseFrame, centerSize, 1, strings[109], getDisplayScale(),
					isEmphasized, isHidden, typeKey);
		}
						
		// create transparent shape drawn over object 
		if (fitted && this.getControlPoints() != null && this.getControlPoints().size() >= 3) {
			HandleMode handleMode = HandleMode.UNSELECTED;
			if (isAdjustable()) {
				handleMode = HandleMode.SELECTED;
			} else if (isLocked()) {
				handleMode = HandleMode.HOVERED; 
			} 
			Appearance controlAppearance = EmbeddedPanel.pickAppearance(handleMode, mode1, typeKey, false, null, this.getDisplayScale(), p, false);
			Appearance2.applyColor(controlAppearance, baseColor);
            Shape3D shape3D = ConeFactory.buildShape(
                this.getControlPoints(),
                0.0,
                0.0,
                0.0,
                true,
                baseColor, 0.0F,
				controlAppearance, false);									
            
            if (shape3D != null) {
                gRoot.addChild(shape3D);
            }
        }						
				
		drawExtras(gRoot, p);
	}

	@Override
	public void paintOverlay(EmbeddedPanel p, Graphics2D g2d) {
		drawBase(p, g2d);
		
		Color selectionColor = EmbeddedPanel.pickColor(HandleMode.SELECTED_VERTEX, "", getDisplayScale(), null, p);
		
		// adjustment points
        List<Point3d> actualPoints = toDisplayPoints(points);		
		if (CollectionUtil.isEmpty(actualPoints) || baseFrame == null || getCount() <= 1) {		
			drawOverlay(p, g2d);
			return;
		}
		
        PoseResolver mode = new PoseResolver(p);
		if (!mode.hasModel() && !isAdjustable()) {
			drawOverlay(p, g2d);
			return;
		}		
		for (int i = 0; i < actualPoints.size(); i++) {
			int markerSize = i != getSelectedIndex() ? 6 : 12;
			Composite composite = i != getSelectedIndex() ? AppearanceDefaults.composite50 : AppearanceDefaults.composite20;
			TextFormatter.drawCircleVertex(actualPoints.get(i), markerSize, p, g2d, this.getDisplayScale(), selectionColor, true, true, composite, false);
		}	 
		
		drawOverlay(p, g2d);		
	}
	
	@Override
	public List<String> serializeProperties() {
		return super.serializeProperties();
	}
	
	@Override
	public void applyState(List<String> propertyList, ConflictChecker collisionHandler) {
		super.applyState(propertyList, collisionHandler);
		
		applyHelp(null);
		updateGeometry();
		refreshView();
	}
	
	@Override
	public int getTypeCode() {
		return TYPE_CODE;
	}
	
	@Override
	public double distanceTo(double x, double y, double z) {
        AxisFrame axes = this.fitted ? this.fitFrame : this.baseFrame;
        double dist = Double.POSITIVE_INFINITY;
        if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
            FieldSource source = fitted && cachedSource != null ? cachedSource : surface;
            if (source != null && source.isValid()) {
                dist = source.distanceTo(x, y, z);
            }
        } else {
            double dx = axes.mapX(x, y, z);
            double dy = axes.mapY(x, y, z);
            dist = Samples.radialDistance(dx, dy, 0, 0, this.getSizeU() * 0.5);
            dist = Math.abs(dist);
        }
        if(shape != null) {
        	double dShape = shape.distanceTo(x, y, z); 
        	if (Math.abs(dShape) < Math.abs(dist)) {
        		dist = dShape;
        	}
        }
		return dist;
	}
	
	/**
	 * Returns a bounding volume containing the graphical item.
	 * 
	 * @return bounding volume
	 */
	@Override
	public SceneBox buildSnapshot() {
		SceneBox b = new SceneBox();
		if(shape != null) {
			b.include(shape.getBounds());
		}
		List<Point3f> points = getControlPoints();
		if (!CollectionUtil.isEmpty(points)) {
			b.include(PlaneFit.boundsOf(points));
		} 
		return b;
	}
	
	@Override
	public List<Point3d> snapPoints(Point3d qryPt) {
		return null;
	}
	
	@Override
	public String getTitle() {
		return CollectionUtil.isEmpty(names) ? (label != null ? label : "") : names[0];
	}
	
	@Override
	public int resolveKind() {
		int ans = lookupCount(ItemKey.buildPrefixedKey(strings[68]));
		if (ans != 1)
			return ans; 
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[78]));
		if (ans != 1)
			return ans; 
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[38]));
		if (ans != 1)
			return ans; 
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[18]));
		if (ans != 1)
			return ans; 
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[16]));
		if (ans != 1)
			return ans;
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[95]));
		if (ans != 1)
			return ans;
		ans = lookupCount(ItemKey.buildPrefixedKey(strings[129]));
		if (ans != 1)
			return ans;
		return 1;
	}

	@Override
	public String getKindName() {
		return super.getKindName();
	}

	@Override
	@Deprecated
	public String resolveType() {
		String cdt = getProp(strings[70]);
		if (cdt != null && strings[20].equalsIgnoreCase(cdt)) {
			return strings[37];
		}
		String type = getProp(strings[75]);
		if (strings[101].equalsIgnoreCase(type)) {
			return strings[101];
		} else if (strings[107].equalsIgnoreCase(type)) {
			return strings[107];
		}
		return getName();
	}
	
	@Override
	public Date getCreatedDate() {
		return isCreated() && isMirrored() ? new Date() : null;
	}
	@Override
	public Date getModifiedDate() {
		return isCreated() && !isMirrored() ? new Date() : null;
	}

	 /**
	   * Returns whether this item is the mate of a prototype object, judged by its path suffix. 
	   * 
	   * @return whether mate of prototype
	   */
	public boolean isMirrored() {
		return this.getPathString().endsWith(strings[0]);
	}
	
	@Override
	protected ItemKey remapKey(ItemKey key) {
		if (key == null)
			return null;
		boolean flipped = isMirrored();
		ItemKey transKey = null;		
		String mapped = keysToRename.get(key.cacheKey);		
		if (mapped != null) {
			transKey = !flipped ? new ItemKey(key.source.replace(key.cacheKey, mapped)) : null; // rename property 
		} else if (keysToDrop.keySet().contains(key.cacheKey)) {	 
			transKey = flipped ? key : null; // drop property 
		} else { 
			transKey = key;
		}
		return transKey != null ? transKey : null; 
	}
	/**
	 * Returns a display name, as a combination of values from this item and a related (mate) item if applicable.  
	 * 
	 * @return display name
	 */
	@Override
	public String getCombinedName() {
		SelectableObject other = Settings4.findOtherEntry(this);	
		String pr1 = this.getPrimaryText();		
		String pr2 = other != null ? other.getPrimaryText() : null; 
		return joinTexts(pr1, pr2, isMirrored(), strings[106]);
	}
	/**
	 * Returns a display description, as a combination of values from this item and a related (mate) item if applicable.  
	 * 
	 * @return display description
	 */
	@Override
	public String getCombinedDescription() {
		boolean flipped = this.isMirrored();	
		SelectableObject other = Settings4.findOtherEntry(this); 		
		String info1 = flipped ? this.getDescriptionText() : (other != null ? other.getDescriptionText() : null);
		String info2 = flipped ? (other != null ? other.getDescriptionText() : null) : this.getDescriptionText();
		if (info1 == null && info2 == null)
			return null;
		if ("".equals(info1) && "".equals(info2))
			return "";

		String s = "";
		if (!CollectionUtil.isBlank(info1)) {
			s = info1;
		}
		if (!CollectionUtil.isBlank(info2)) {
			if (!CollectionUtil.isBlank(s)) {
				s += ("\n" + info2);
			} else {
				s = info2;				
			}
		}
		return s;
	} 
	/**
	 * Returns a display comment, as a combination of values from this item and a related (mate) item if applicable.  
	 * 
	 * @return display comment
	 */
	@Override
	public String getCombinedNotes() {
		SelectableObject other = Settings4.findOtherEntry(this);	
		String note0 = this.getNotes();		
		String note1 = other != null ? other.getNotes() : null; 
		return CircleShape.joinTexts(note0, note1, isMirrored(), "");
	}
				
	private static String joinTexts(String s1, String s2, boolean flipped, String sla) { 
		String info1 = flipped ? s1 : s2;
		String info2 = flipped ? s2 : s1;
		if (info1 == null && info2 == null)
			return null;
		if ("".equals(info1) && "".equals(info2))
			return "";

		if (CollectionUtil.isBlank(info1)) {
			info1 = "";
		}
		if (CollectionUtil.isBlank(info2)) {
			info2 = "";
		}
		return info1 + sla + info2;
	}
	@Override
	@Exported 
	public String getIconKey() {
		return strings[138];
	}
	@Override
	@Exported 	
	public String getDisplayName() {
		String type = resolveType();
		if (type.equals(strings[122])) {
			return LocalizedMessage.format(strings[82], new Object[0]);
		}
		if (type.equals(strings[127])) {
			return LocalizedMessage.format(strings[126], new Object[0]);
		}
		if (type.equals(strings[107])) {
			return LocalizedMessage.format(strings[33], new Object[0]);
		}
		return LocalizedMessage.format(strings[97], new Object[0]);
	}
	

	@Override
	public PropertyMap fillProperties(String s, PropertyMap info) {
		if (this.baseFrame == null)
			return null;
		PropertyMap map = super.fillProperties(s, info);
		ExportSpec export = ((ExportSpec) map.get(strings[63]));
		export.enabled = true;
		Path path = Paths.get(getProject().getDE().DEDirectory(), Long.toString(getHashId()));
		export.outputPath = path;
		export.outputName = strings[116];
		export.outputDir = path;
		AxisFrame centered = new AxisFrame(baseFrame);
		centered.setOrigin((Tuple3d) baseFrame.pointAt(0, 0, -0.5 * depth)); 
		export.setExportOptions(centered);
		export.setExportOptions(centered, this.getLabel());
		export.setExportOptions(Settings4.factor13);
		export.setStyleB(Settings4.factor14);
		export.setStyleC(Settings4.factor15);
		export.setStyleD(Settings4.factor16);
		export.exportFlag = true; 
		export.exportAllowed = isConstrained() ? Settings4.useFlag : false; 
		export.exportOptA = Settings4.fourthCount;
		export.exportOptB = Settings4.fourthRatio;
		export.exportOptC = Settings4.fourthLimit;
		export.exportMode = 2;
		return map;
	}
	 
	@Override
	public boolean initFromAnchor() {
		if (baseFrame == null)
			return false;		
		AxisFrame axes = computePlane();
		if (axes == null)
			return false;
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			this.points = axes.sample(0, 0, 0, width, height);
		} else {
			double r = 0.5 * width;
			this.points = new ArrayList<Point3f>();
			this.points.add(new Point3f(axes.pointAt(r * Math.cos(0), r * Math.sin(0), 0)));
			this.points.add(new Point3f(axes.pointAt(r * Math.cos(2 * Math.PI / 3), r * Math.sin(2 * Math.PI / 3), 0)));
			this.points.add(new Point3f(axes.pointAt(r * Math.cos(2 * Math.PI / 3 * 2), r * Math.sin(2 * Math.PI / 3 * 2), 0)));
		}
		this.fitted = true;	
		updateGeometry(); 
		traceOutline();
		updateGeometry();
		this.activeFrame = defaultFrame;
        this.fitted = true;
		markDirty(true);	
		return true;
	}
    
	@Override
	public boolean traceOutline() {
		if (!isCreated())
			return false;
		if (this.fitFrame == null)
			return false; // estimated frame has not yet been created 
        ImageBounds texBounds = getImageBounds();
		if (texBounds == null)
			return false; // not loaded 		 
		AxisFrame ref = computePlane();
        BufferedImage image = getTexture(0).tryToLoadNow();
		if (image == null)
			return false; // not loaded 
		int pixelCount = image.getWidth();
        double resolution = texBounds.width / pixelCount;
		Point2d windowBounds = null; 
		List<Point3f> pathPts = null;
		double minDist = 0.5 * this.width + Settings4.tolerance;						
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			windowBounds = new Point2d(this.width + 2 * Settings4.tolerance, this.height + 2 * Settings4.tolerance);
			pathPts = Selector.scan(image, resolution, ref, Settings4.zoomFactor, null, windowBounds, null);
		} else {
			pathPts = Selector.scan(image, resolution, ref, Settings4.zoomFactor, null, minDist, 0.0);
		}
		if (CollectionUtil.isEmpty(pathPts))
			return false;
        Ray result = Ray.fromSamples(pathPts, FeatureFlags.sampleCount, true);
		if (result.distance > 0.00001 || result.direction == null)
			return false;
        List<Point3f> snapVertices = new ArrayList<Point3f>();
		for (Point3f pt: this.points) {
            Point3d snapPt = GeometryUtil.intersectPlane(result.origin, result.direction, pt, result.direction);
			if (snapPt == null) 
				return false;		
			snapVertices.add(new Point3f(snapPt));
		}
		this.points = snapVertices;
		updateGeometry();
		this.activeFrame = this.defaultFrame;
        this.fitted = true;
		markDirty(true);
		notifyChanged(); 
		return true;
	}

	@Override
	public int pickVertex(int cX, int cY, EmbeddedPanel p, Point3d nearPt, double maxOffset) {
		if (CollectionUtil.isEmpty(this.points)) {
			return -1;
		}
        List<Point3d> actualPoints = toDisplayPoints(points);
		return SnapResolver.resolve(cX, cY, actualPoints, null, p, maxOffset);
	}
	@Override
	public PropertyMap buildExport() {
        PropertyMap info = super.buildExport();
        List<Point3f> vertices = new ArrayList<Point3f>(this.points.size());
		for (Point3f br: this.points) {						
            Point3f pt = new Point3f(br);
			vertices.add(pt);				
		} 
		info.put(strings[90], vertices);
		NodeLink graphLink = this.getParentLink(); 
		if (graphLink != null) {
			info.put(strings[1], Integer.valueOf(getSelectedIndex()));
		}
		return info;
	} 	
	@Override  
	public void applyTransform(ReadContext check, Mat4d xform) {
		if (xform == null | check == null)
			return;
		ArrayList<Point3f> refList = (ArrayList<Point3f>) check.get(strings[53]);				
		if (refList == null)
			return;
		int refIndex = check.getInt(strings[11], -1);
		AxisLimits ext = check.getLimits(); 
		boolean conjugate = ext == null ? true : !ext.reversed;
		Object owner = check.getOwner();			
		if (owner == null)
			return;						
		if (updateSelection(refList, xform, refIndex, -1, conjugate, null, this.points)) {
			notifyChanged();
			updateGeometry();
			syncState();
		}
	}
    private static boolean updateSelection(List<Point3f> refPts, Mat4d xform, int idxA, int idxB, boolean conjugate, VertexTable handler, List<Point3f> destPts) {
		if (handler == null && destPts == null)
			return false;
		boolean apply = !(idxA == -1 && idxB == -1);
		List<Integer> indexList = new ArrayList<Integer>();
		if (!conjugate && apply) {
			if (idxA != -1) {
				indexList.add(idxA);
			} else if (idxB != -1) {
				indexList.add(idxB);
				indexList.add((idxB + 1) % refPts.size());
			}
		} else {
			for (int i = 0; i < refPts.size(); i++) {
				indexList.add(i);
			}
		}		 
		if (CollectionUtil.isEmpty(indexList))
			return false;
        Point3d br;
		for (int handled: indexList) {						
			br = Filters.transform(refPts.get(handled), xform);
			if (handler != null) { 
				handler.setPoint(handled, br);
			}
			if (destPts != null) {
				destPts.set(handled, new Point3f(br));
			}
		}
		return true;
	}	 

	@Override
	public boolean loadFromStream(DataInputStream dIn, String extSrc, String extType) {
		super.loadFromStream(dIn, extSrc, extType);	
		String s  = strings[10];
		// determine type 
		if (extSrc != null) {
			s = extSrc;
		} 
		switch (s.trim().toLowerCase()) {
		default:
		}
		try {
			this.applyHelp(null);
			updateGeometry();
			refreshView();
			return true; 
		} catch (Exception e) {
			Log.Logger2.debug(Log.format(e));
			return false;
		}
	}
	
	@Override			
	public Map<Setting, String> getPropertyLabels() {
		Map<Setting, String> ans = super.getPropertyLabels();
		ans.put(ShapeParam.CENTER_X, strings[5]); 
		ans.put(ShapeParam.CENTER_Y, strings[96]); 
		ans.put(ShapeParam.CENTER_Z, strings[25]); 
		ans.put(ShapeParam.LENGTH_U, strings[89]); 
		ans.put(ShapeParam.LENGTH_V, strings[100]); 
		ans.put(ShapeParam.DIR_X_X, strings[137]);
		ans.put(ShapeParam.DIR_X_Y, strings[27]);
		ans.put(ShapeParam.DIR_X_Z, strings[108]);
		ans.put(ShapeParam.DIR_Y_X, strings[7]);
		ans.put(ShapeParam.DIR_Y_Y, strings[65]);
		ans.put(ShapeParam.DIR_Y_Z, strings[71]);
		ans.put(ShapeParam.DIR_Z_X, strings[44]);
		ans.put(ShapeParam.DIR_Z_Y, strings[32]);
		ans.put(ShapeParam.DIR_Z_Z, strings[40]);		
		return ans;
	}	
	@Override					
	public Map<Setting, String> getPropertyValues() {
		Map<Setting, String> ans = super.getPropertyValues();
		AxisFrame frame = getFrame(1);		
		if (frame != null) { 
			Point3d c = ProjectInfo2.convert(new Point3d(frame.getPosition()), this.getProject());
			Vector3f dx = frame.getAxisX();
			Vector3f dy = frame.getAxisY();
			Vector3f dz = frame.getAxisZ(); 
            Vector3d dirX = ProjectInfo2.convert(new Vector3d(dx), getProject());			
            Vector3d dirY = ProjectInfo2.convert(new Vector3d(dy), getProject());						
            Vector3d dirZ = ProjectInfo2.convert(new Vector3d(dz), getProject());						
			ReportWriter.putFormattedValue(Anchor.CENTER_X, c.x, ans);
			ReportWriter.putFormattedValue(Anchor.CENTER_Y, c.y, ans);
			ReportWriter.putFormattedValue(Anchor.CENTER_Z, c.z, ans);	 
			ReportWriter.putFormattedValue(ShapeParam.LENGTH_U, sizeU, ans);
			ReportWriter.putFormattedValue(ShapeParam.LENGTH_V, sizeV, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_X_X, dirX.x, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_X_Y, dirX.y, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_X_Z, dirX.z, ans);		
			ReportWriter.putFormattedValue(ShapeParam.DIR_Y_X, dirY.x, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_Y_Y, dirY.y, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_Y_Z, dirY.z, ans);						
			ReportWriter.putFormattedValue(ShapeParam.DIR_Z_X, dirZ.x, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_Z_Y, dirZ.y, ans);
			ReportWriter.putFormattedValue(ShapeParam.DIR_Z_Z, dirZ.z, ans);	
		}
		return ans;
	}
	
	@Override
	public java.util.stream.Stream<Setting> getSettings() {
		return java.util.stream.Stream.concat(super.getSettings(), java.util.stream.Stream.of(ShapeParam.values()));
	}
	@Override
	public Object readProperty(Setting s) {
		ShapeParam el = s.as(ShapeParam.class);
		if (el == null) {
			return super.readProperty(s);
		}		
		switch (el) { 
		default:
			Log.Logger2.error(
					strings[125] + this.getClass().getSimpleName() + strings[110] + s + "");
		}
		return null;
	}
	
	@Override
	public boolean writeProperty(Setting s, Object value, boolean update) {
		ShapeParam el = s.as(ShapeParam.class);
		if (el == null) {
			return super.writeProperty(s, value, update);
		}		
		switch (el) {
		default:
			Log.Logger2.error(
					strings[136] + this.getClass().getSimpleName() + strings[94] + s + "");
		}
		return false;
	}
	
	@Override 
	public MeshData buildMesh(
			boolean legacy, boolean refm, double maximumSize, int renderType, double tolerance, boolean sprc, boolean outb) {
		List<Point3f> pts = getControlPoints() != null ? getControlPoints() : getOutlinePoints();
		return ShapeFactory.buildMesh(pts, null, "", null, null); 
	}
	/**
	 * Returns a bounds mesh for this object.  
	 * 
	 * @return bounds mesh
	 */						
	public MeshData buildBounds() {
        AxisFrame ref = isCreated() ? getFrame(0) : getFallbackFrame();
		if (getProp(strings[60]).equals(strings[98])) {
            double dxA = this.getSizeU();
			double dxB = this.getSizeV();
			return ShapeFactory.buildMesh(ref, dxA, dxB);
		}
		return ShapeFactory.buildMesh(ref, this.getSizeU() * 0.5);
	}
	/**
	 * Returns an animation joint. 
	 * 
	 * @return animation joint */						
	public MeshData buildJoint() {
        SelectableObject other = Settings4.findOtherEntry(this);
		if (!(other instanceof CircleShape))
			return null;
        CircleShape related = (CircleShape) other;
		
		AxisFrame localA = new AxisFrame(this.fitFrame != null ? this.fitFrame : this.baseFrame);
		AxisFrame localB = new AxisFrame(related.fitFrame != null ? related.fitFrame : related.baseFrame);
		localB.flip();
		
		if (getProp(strings[75]).equals(SHAPE_TYPE_KEY)) {
			return ShapeFactory.buildMesh(
					localA, this.getSizeU(), this.getSizeV(),
					localB, related.getSizeU(), related.getSizeV(), false);
		}
		return ShapeFactory.buildMesh(
				localA, this.getSizeU() * 0.5, 
				localB, related.getSizeU() * 0.5, false);
	}	

	public double getSizeU() {
		return this.fitted ? this.sizeU : this.width;
	}
	public double getSizeV() {
		return this.fitted ? this.sizeV : this.height;
	}
	@Override
	public List<Pair<String, String>> buildPairs(String parameter) {
		SelectableObject other = Settings4.findOtherEntry(this);		
		List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		pairs.add(new Pair(strings[76], getIdentifier()));
		pairs.add(new Pair(strings[75], getProp(strings[75])));
		pairs.add(new Pair(strings[84], getProp(strings[84])));
        pairs.add(new Pair(strings[131], getCombinedDescription()));
		String sizeCode = (depth * 1000) + "" + (int) (width * 1000); 
		pairs.add(new Pair(strings[120], sizeCode));
        String fitValue = getFormatted(strings[73]);
		if ((!this.fitted && parameter.equals("")) 
			|| (other != null && !other.isCreated() && parameter.equals(strings[133]))) 
			fitValue = "";
		pairs.add(new Pair(strings[130], fitValue));		 
		
		if (parameter.equals("")) {
			pairs.add(new Pair(strings[81], this.getPrimaryText()));
			pairs.add(new Pair(strings[29], this.getFormatted(strings[72])));
			pairs.add(new Pair(strings[104], this.getFormatted(strings[50])));
			pairs.add(new Pair(strings[26], this.getFormatted(strings[111])));
			pairs.add(new Pair(strings[139], this.getFormatted(strings[24])));
			pairs.add(new Pair(strings[55], this.getFormatted(strings[115])));
			pairs.add(new Pair(strings[36], this.getFormatted(strings[102])));
		} else if (parameter.equals(strings[105])) {
			pairs.add(new Pair(strings[34], other != null ? other.getPrimaryText() : ""));
			pairs.add(new Pair(strings[112], other != null ? other.getFormatted(strings[62]) : ""));
			pairs.add(new Pair(strings[8], other != null ? other.getFormatted(strings[51]) : ""));
			pairs.add(new Pair(strings[118], other != null ? other.getFormatted(strings[135]) : ""));
			pairs.add(new Pair(strings[9], other != null ? other.getFormatted(strings[119]) : ""));
			pairs.add(new Pair(strings[28], other != null ? other.getFormatted(strings[46]) : ""));
			pairs.add(new Pair(strings[132], other != null ? other.getFormatted(strings[121]) : ""));
		} else if (parameter.equals(strings[14])) {
			if (Settings4.isAllowedFor(strings[12], this) 
					|| Settings4.isAllowedFor(strings[83], this)) {
				pairs.add(new Pair(strings[34], this.getCombinedName()));
				if (Settings4.isAllowedFor(strings[13], this)) {
					pairs.add(new Pair(strings[15], this.getFormatted(strings[93])));
				}
				if (Settings4.isAllowedFor(strings[66], this)) {
					pairs.add(new Pair(strings[21], this.getFormatted(strings[80])));
				} 
			}
		}
		 
		return pairs;
	}	
    @Override
	public Cell intersect(Point3d origin, Vector3d direction) {
		if (!isInteractive())
			return null; 
		Cell result = null;
		if (shape != null) {
            Cell imp = shape.intersect(origin, direction);
			result = imp;
		}
		return result;
	}

}
