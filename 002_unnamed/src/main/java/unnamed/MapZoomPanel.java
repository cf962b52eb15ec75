/*
 * Wraps a MapCanvas in a panel with a toolbar of four buttons and forwards most view calls to that
 * canvas. The constructor registers the canvas with the ApplicationState, opens the given DataSet,
 * links the panel to the BaseViewPanel model and routes each button's action to actionPerformed,
 * which picks a step from the action command. Labels, icon keys and layout constraints all come
 * from a static string table filled once when the class loads. A static state marker, null by
 * default, decides whether a command or node event stops after its own step or also runs the
 * following ones.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Points.Point3d;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JPanel;

public class MapZoomPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private BaseViewPanel mapModel;
	private JPanel selfPanel;

	protected final MapCanvas mapView;
	
	private int buttonSize=  32;
	private int minZoom= 200;
	private int maxZoom= 400;
	/**
	 * zoomLevel moves between minZoom and maxZoom in steps of zoomStep; zoomDelta holds the
	 * current direction and is flipped only when a bound is reached.
	 */
	private int zoomLevel= 200;
	private int zoomStep= 100;
	private int zoomDelta= 100;
	
	/**
	 * Shared by all panels; the constructor sets it to a one-element array when Logger2.instance()
	 * returns null.
	 */
	private static int[] stateMarker;
	@NotNull
	public MapCanvas getMapView() {
		return this.mapView;
	}

	public void setLocked(final boolean locked) {
		this.mapView.setLocked(locked);
	}

	public void setAnimated(final boolean animated) {
		this.mapView.setAnimated(animated);
	}

	public void paintScaled(final Point3d point, final ProjectInfo2 projectInfo, 
			final float x, final float y) {
		if (this.mapView == null) {
			return;
		}
		
		// Scales the caller's offsets by the canvas marker scale, so x=10, y=4 with a scale of 1.5
		// paints at 15, 6.
		final float getScale = this.mapView.getDisplayOptions().getMarkerScale();
		
		this.mapView.paintAt(point, projectInfo, x * getScale, y * getScale);
	}

	public void setModel(final BaseViewPanel model) {
		this.mapView.setModel(model);
	}

	public BaseViewPanel getModel() {
		return this.mapView.getModel();
	}

	public DataSet getSelection() {
		return this.mapView.getDataSet();
	}

	public double getScale() {
		return this.mapView.getScale();
	}

	public void setSelection(final DataSet dataSet) {
		
		this.mapView.setSelection(dataSet);
	}

	/**
	 * Needs mapModel, which is set only when the constructor received a non-null model and reached
	 * that step.
	 */
	final void setHandCursor() {
		this.mapModel.getViewComponent().setCursor(
			new Cursor(Cursor.HAND_CURSOR));
	}

	final void showDefaultView() {
		this.mapModel.setCursor(
			CursorRegistry.defaultName);
	}

	/**
	 * The model's event channel is asked synchronously first, and the reply is compared by
	 * identity with Boolean.valueOf(false), which matches a boxed false because that value is
	 * cached. On false the event is dispatched on a new single-thread executor, and with no state
	 * marker nothing more happens. In every other case the event is also dispatched on the calling
	 * thread.
	 */
	public void dispatchNodeEvent(DataSet dataSet) {
		final int[] marker = MapZoomPanel.getStateMarker();
		
		if (this.mapView != null) {
			final Object syncEventResult = this.mapModel.lastCustomText.request(
					EventType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, dataSet);

			// The map carries both the canvas and the DataSet under two table keys, so listeners
			// can read both.
			final PropertyMap eventMap = new PropertyMap();

			eventMap.put(stringTable[22], this.mapView);
			eventMap.put(stringTable[34], dataSet);

			/*
			 * 如果未接口就执行异步通知
			 */
			if (syncEventResult == Boolean.valueOf(false)) {
				Executors.newSingleThreadExecutor().submit(() ->
					this.mapModel.lastCustomText.dispatch(
							EventType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, eventMap));
				
				if (marker == null) {
					return;
				}
			}
			
			this.mapModel.lastCustomText.dispatch(
					EventType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, eventMap);
		}
	}

	/**
	 * Any exception during setup is logged and swallowed. The panel can then come back with only
	 * part of its toolbar or without the canvas added, and mapModel stays null if the failure
	 * comes before it is assigned.
	 */
	public MapZoomPanel(final ApplicationState settings, final DataSet dataSet, final BaseViewPanel model) {
		super();
		
		final int[] marker = MapZoomPanel.getStateMarker();
		
		// The canvas is created before the try, so the final field is assigned even when the later
		// setup fails.
		this.mapView = 
			new MapCanvas(settings, LoadMode.AUTOMATIC, "");

		try {
			settings.addSelectionObserver(
				this.mapView);

			this.mapView.canvas().plugMeToApp();

			this.mapView.open(
					dataSet, null, null);

			// Without a model, fixed table entries take the place of the model's title and name.
			final String viewTitle = model != null ? model.getTitle() : stringTable[39];
			final String tipToolTipText = model != null ? model.customName() : stringTable[31];

			this.mapView.setCustomKey(
					stringTable[11] + viewTitle);

			this.mapView.setCustomName(stringTable[5] + tipToolTipText);
			this.mapView.setShown(true);

			settings.addMapCanvas(this.mapView);

			this.mapModel = model;
			// This back-link lets the model reach this panel; it is made only for a non-null
			// model.
			if (model != null) {
				model.setZoomPanel(this);
			}
			this.selfPanel = this;
			
			
			final Font menuFont = new Font(stringTable[18], Font.PLAIN, 3);

			this.setLayout(new BorderLayout());


			// The toolbar is a BorderLayout panel holding a left-aligned flow panel for zoom in
			// and zoom out and a right-aligned one for the zoom and center buttons, both with gaps
			// of 5 across and 2 down.
			final JPanel buttonPanel = new JPanel();

			buttonPanel.setLayout(
					new BorderLayout(0, 0));

			final JPanel rightButtonPanel = new JPanel();

			rightButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
			buttonPanel.add(rightButtonPanel, stringTable[35]);

			final JPanel trailingButtonPanel = new JPanel();

			trailingButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
			buttonPanel.add(trailingButtonPanel, stringTable[23]);

			// Each icon list pairs an enabled icon and a disabled icon, both loaded through the
			// settings' icon paths.
			final List zoomInIcon_enabled_disabled =
					ButtonFactory.iconList(
						settings.getIconPaths().load((Object) stringTable[16], stringTable[12]), 
						settings.getIconPaths().load((Object) stringTable[24], stringTable[13]));

			JButton zoomInButton = ButtonFactory.createButton(
				LocalizedMessage.EMPTY, zoomInIcon_enabled_disabled, "", stringTable[1], 
				null, new LocalizedMessage(stringTable[32]), this.buttonSize);

			// Each button gets its own hover listener bound to this panel and sends its action to
			// actionPerformed.
			zoomInButton.addMouseListener(new HoverStateListenerA(this));
			zoomInButton.addActionListener(this);
			rightButtonPanel.add(zoomInButton);


			List zoomOutIcon_enabled_disabled = ButtonFactory.iconList(
					settings.getIconPaths().load((Object) stringTable[25], stringTable[36]), 
					settings.getIconPaths().load((Object) stringTable[27], stringTable[37]));

			JButton zoomOutButton = ButtonFactory.createButton(
				LocalizedMessage.EMPTY, zoomOutIcon_enabled_disabled, "", stringTable[20], 
				null, new LocalizedMessage(stringTable[17]), this.buttonSize);

			zoomOutButton.addMouseListener(new HoverStateListenerB(this));
			zoomOutButton.addActionListener(this);
			rightButtonPanel.add(zoomOutButton);


			List zoomIcon_enabled_disabled = ButtonFactory.iconList(
				settings.getIconPaths().load((Object) stringTable[28], stringTable[7]), 
				settings.getIconPaths().load((Object) stringTable[30], stringTable[6]));

			JButton zoomButton = ButtonFactory.createButton(
				LocalizedMessage.EMPTY, zoomIcon_enabled_disabled, "", stringTable[8], 
				null, new LocalizedMessage(stringTable[29]), this.buttonSize);

			zoomButton.addMouseListener(new HoverStateListenerC(this));
			zoomButton.addActionListener(this);
			trailingButtonPanel.add(zoomButton);
			
			final List centerIcon_enabled_disabled = ButtonFactory.iconList(
				settings.getIconPaths().load((Object) stringTable[14], stringTable[19]), 
				settings.getIconPaths().load((Object) stringTable[4], stringTable[10]));

			JButton centerButton = ButtonFactory.createButton(
				LocalizedMessage.EMPTY, centerIcon_enabled_disabled, "", stringTable[3], 
				null, new LocalizedMessage(stringTable[38]), this.buttonSize);

			centerButton.addMouseListener(new HoverStateListenerD(this));
			centerButton.addActionListener(this);
			trailingButtonPanel.add(centerButton);


			this.add(buttonPanel, stringTable[0]);
			this.add(this.mapView, stringTable[21]);

		}catch (Exception ex) {
			Log.logger.error(stringTable[26]);

			Log.logger.debug(
					Log.format(ex));
		}
		
		// This runs after the try, so the marker is set even when setup failed.
		if(Logger2.instance() == null) {
			MapZoomPanel.setStateMarker(new int[1]);
		}	
	}

	/**
	 * Maps the action command to one of three steps (scale, zoom, refresh), run in that order, and
	 * ignores unknown commands. Without a state marker each command runs only its own step. With a
	 * marker, a step that completes sets the flag for the next one, so a scale command goes on to
	 * zoom and then to refresh.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		
		final int[] marker = MapZoomPanel.getStateMarker();
		
		final BaseViewPanel model = this.mapView.getModel();
		
		final String command = evt.getActionCommand();
		
		// with a state marker set, a command also runs the blocks that follow its own
		boolean scaleRequested = false;
		boolean zoomRequested = false;
		boolean refreshRequested = false;
		
		if (command.equals(stringTable[15])) {
			zoomRequested = true;
		} else if (command.equals(stringTable[33])) {
			refreshRequested = true;
		} else if (command.equals(stringTable[9])) {
			
			// The camera is always reset; only with a state marker does the command log and
			// continue into the scale step.
			this.mapView.resetCameraPosition();
			
			if(marker == null) {
				return;
			}
			
			Logger2.log("");
			scaleRequested = true;
		} else if (command.equals(stringTable[2])) {
			scaleRequested = true;
		} else {
			return;
		}
		
		// Zooms the canvas to the locator position of the model's point of view at the current
		// scale. It returns early with no model, no point of view or no locator, or when zoomTo
		// reports false.
		if (scaleRequested) {
			
			if(model == null) {
				return;
			}
			
			final pov.RvPov settings = model.getViewComponent().getPointOfView();
			
			if(settings == null || 
					settings.usedLocator() == null) {
				return;
			}
			
			if(!this.mapView.zoomTo(
					settings.usedLocator().position(),
					settings.usedLocator().getRelatedProject(), this.mapView.getScale())) {
				return;
			}
			
			revalidate();
			
			this.mapView.refresh();
			
			if(marker == null) {
				return;
			}
			zoomRequested = true;
		}
		
		if (zoomRequested) {
			
			if(model == null) {
				return;
			}
			
			// With step 100 starting at 200: 200 is at minZoom, so delta becomes +100 and gives
			// 300, then 400; 400 reaches maxZoom, so delta becomes -100 and gives 300, then 200,
			// and the cycle repeats.
			if(zoomLevel >= maxZoom) {
				zoomDelta= - zoomStep;
			} else if(zoomLevel <= minZoom) {
				zoomDelta = zoomStep;
			}
			
			this.zoomLevel+= zoomDelta;

			// The same level is used for both keyplan dimensions, so the keyplan stays square.
			model.setKeyPlanDimension(zoomLevel, zoomLevel);
			
			revalidate();
			
			if(marker == null) {
				return;
			}
			refreshRequested = true;
		}
		
		// Iconifies the model's keyplan when a model exists, and redoes the layout either way.
		if (refreshRequested) {
			Log.logger.debug(command);
			
			if(model != null) {
				model.setKeyPlanIconified(true);
			}
			
			revalidate();
		}
	}

	public static void setStateMarker(int[] marker) {
		MapZoomPanel.stateMarker = marker;
	}

	public static int[] getStateMarker() {
		return stateMarker;
	}


	/**
	 * Indexed by fixed positions throughout the class and filled in order by the static block
	 * below.
	 */
	private static final String stringTable[] = new String[40];

	// decodes the string table, read in two blocks of length-prefixed segments
	static {
		int fence = 0;
		// Clears the shared marker before any instance can read it.
		setStateMarker(null);

		String encodedString = "";
		int encodedLength = encodedString.length();
		int skip = 5;
		int position = -1;
		int key = 88;
		boolean lastBlock = false;
		
		// Each pass takes skip chars starting at position, XORs each one with key combined with a
		// mask picked by the char's index modulo 7, and stores the result in the next table slot.
		// The char right after a segment gives the next segment's length. When a block is used up,
		// a second block is loaded once with its own key and starting length, and the loop ends
		// after that block.
		while(true) {
			position++;
			// position++ steps over the length char read at the end of the previous pass; starting
			// at -1 makes the first segment begin at index 0.
			final char[] chars = encodedString.substring(position, position + skip).toCharArray();
			
			int index = 0;
			do {
				final int mask;
				switch(index % 7) {
				case 0: mask = 68; break;
				case 1: mask = 119; break;
				case 2: mask = 15; break;
				case 3: mask = 84; break;
				case 4: mask = 78; break;
				case 5: mask = 127; break;
				default: mask = 22; break;
				}
				
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while(index < chars.length);
			
			stringTable[fence++] = new String(chars).intern();
			
			position+= skip;
			
			if(position < encodedLength) {
				skip = encodedString.charAt(position);
				continue;
			}
			
			if(lastBlock) {
				break;
			}
			
			encodedString = "";
			encodedLength = "".length();
			skip = '"';
			position = -1;
			key = 68;
			lastBlock = true;
		}
	}
	
}
