/*
 * Extends a tool panel with up to four buttons, each built only when its edit mode is not HIDDEN.
 * Two of them start pick tools: each sets the tool field and registers it with the SessionContext
 * together with a handler that turns a vector result into a move direction. The third moves along
 * the negated offset, and the last runs a CenterViewAction. The tool field is the shared state:
 * non-null means a tool is running. endTool and deactivate take it down, and handleClick and
 * handlePress feed picked scene objects into it while it runs.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.components.RvPointPanel.TupleProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Extends BaseToolPanel with four buttons. Three of them start pick tools
 * whose result sets the direction to move along; the fourth moves along the
 * negated offset.
 */
public class ToolPanel extends BaseToolPanel {

    private AbstractButton firstButton;

    private AbstractButton secondButton;

    private AbstractButton thirdButton;

    private AbstractButton fourthButton;

    /**
    * Single Action invoked by Button
    */
    protected @Nullable AsyncToolAction tool;

    /**
    * Point handed to the context when the pick tool is registered
    */
    protected Point3d pivot;
    
    /**
     * Slot reported to the callback on the first pick
     */
    protected Slot target;
    
    // Notified of picked points and of resets
    protected Callback callback;

    /**
     * Filled once by the static block below and read by index for layout specs, icon paths,
     * descriptions and log messages.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[19];
        // The second call continues at the count returned by the first, so both runs fill one
        // 19-slot array in sequence.
        int count = decodeStrings("", '\n', 71, decoded, 0);
        decodeStrings("", '\u001f', 54, decoded, count);
        strings = decoded;
    }

    /**
     * Decodes the XOR-encoded, length-prefixed segments of {@code data} into
     * {@code target}, starting at {@code count}. The first segment's length is
     * {@code firstLength}; every later one's is the char in front of it.
     */
    private static int decodeStrings(String data, char firstLength, int key, String[] target, int count) {
        int length = firstLength;
        // Starting at -1 and incrementing first makes each segment begin one char past its length
        // char; for the first segment, that is position 0.
        int index = -1;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + length).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ (key ^ mask(pos % 7)));
            }
            target[count++] = new String(chars).intern();
            index += length;
            if (index >= data.length()) {
                return count;
            }
            length = data.charAt(index);
        }
    }

    /**
     * Picks one of seven key values by slot, which is pos % 7; slot 6 falls to the default.
     */
    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 103;
            case 1:
                return 71;
            case 2:
                return 38;
            case 3:
                return 122;
            case 4:
                return 49;
            case 5:
                return 69;
            default:
                return 79;
        }
    }

	public void setCallback(final Callback callback) {
		this.callback = callback;
	}

	/**
     * Gets the value storing information on whether the tool is active
     */
    @Override
    public boolean isActive() {
        // Activity depends only on whether a tool object is held, so deactivate clearing the field
        // is what makes the panel inactive.
        return tool != null;
    }
    

    public ToolPanel(
            final @NotNull LocalizedMessage legend,
            final boolean borderEnabled, 
            final boolean buttonsEnabled,
            final ColumnKind layoutType,
            final EditMode editMode, 
            final JPanel mainPanel) {
        // The second super argument comes from editMode, not from borderEnabled.
        super(legend, editMode==EditMode.ENABLED, layoutType, editMode, mainPanel);        
    }

    @Override
    protected void buildDescription() {
    	final boolean headless = SwingStyles.isHeadless();
        String cell = strings[11];
        // Integer division gives equal percentage columns, and any remainder is dropped: with
        // sectionCount 3, each cell gets 33, for 99 in all. sectionCount must be non-zero or this
        // throws ArithmeticException.
        int cellSize = 100/sectionCount;
        final String format = String.format(cell, cellSize);
        final StringBuilder columns = new StringBuilder();
        int section = 0;
        // Both paths append the formatted cell exactly sectionCount times; the branch only moves
        // the first append out of the loop.
        if (headless) {
            columns.append(format);
            ++section;
        }
        for ( ; section < sectionCount; ++section)  {
            columns.append(format);
        }
        spec = new ComponentSpec(strings[2], columns.toString(), strings[18]);
        setLayout(spec.toLayout());
    }
        
    @Override
    protected void initButtons() {
        super.initButtons();        
        // All four modes are ENABLED here, so every button is created.
        createButtons(buttonPanel, EditMode.ENABLED, EditMode.ENABLED,
        		EditMode.ENABLED, EditMode.ENABLED);
    }

    @Override
    public void updateButtons() {
        super.updateButtons();
        // Buttons are enabled only in ENABLED mode. A button skipped as HIDDEN in createButtons
        // keeps a null field, hence the null checks.
        final boolean editable = editMode == EditMode.ENABLED;
        if(firstButton != null)
            firstButton.setEnabled(editable);        
        if(secondButton != null)
            secondButton.setEnabled(editable);        
        if(thirdButton != null)
            thirdButton.setEnabled(editable); 
        if(fourthButton != null)
            fourthButton.setEnabled(editable);
    }
    
    
    private void createButtons(
    		JPanel        buttonPanel, 
            EditMode centerEnabled,
            EditMode originEnabled, 
            EditMode tangentEnabled, 
            EditMode normalEnabled) {

    	// Without a given panel, the buttons are added to this panel itself.
    	buttonPanel = (buttonPanel == null) ? this : buttonPanel;
        final int buttonSize = 16;
        // All four buttons share this group.
        String group = strings[4];
        if(centerEnabled != EditMode.HIDDEN) {
            final List<String> centerPaths = ButtonFactory.iconPaths(strings[14], strings[0], strings[6]);  
            final Action centerAction = new CenterViewAction(this, "");
            final String desc = strings[9];           
            firstButton = 
                    new ButtonFactory(LocalizedMessage.EMPTY, new LocalizedMessage(desc), 
                            centerPaths,
                            16, centerEnabled, true, JButton.class)
                    .withGroup(group)
                    .withAction(centerAction)
                    .build();
            buttonPanel.add(firstButton);
        }
        
        if(originEnabled != EditMode.HIDDEN) {
            List<String> originPaths = ButtonFactory.iconPaths(strings[1]);
            // Pressing this button runs beginTool, which starts the point-pick tool.
            Action originAction = ButtonFactory.actionOf(this::beginTool);
            String desc = strings[17];          
            secondButton = 
                    new ButtonFactory(LocalizedMessage.EMPTY, new LocalizedMessage(desc), 
                            originPaths, 16, originEnabled, true, JButton.class)
                    .withGroup(group)
                    .withAction(originAction)
                    .build();
            buttonPanel.add(secondButton);
        }
        
        if(tangentEnabled != EditMode.HIDDEN) {
            List<String> tangentPaths = ButtonFactory.iconPaths(strings[8]);
            // Pressing this button runs startSecondaryTool.
            Action tangentAction = ButtonFactory.actionOf(this::startSecondaryTool);
            String desc = strings[7];           
            thirdButton = new ButtonFactory(LocalizedMessage.EMPTY, 
                    new LocalizedMessage(desc), tangentPaths, 
                            buttonSize, tangentEnabled, true, JButton.class)
                    .withGroup(group)
                    .withAction(tangentAction)
                    .build();
            buttonPanel.add(thirdButton);
        }  
        
        if(normalEnabled != EditMode.HIDDEN) {
            final List<String> normalPaths = ButtonFactory.iconPaths(strings[13]);
            // Pressing this button runs pushOpposite.
            final Action normalAction = ButtonFactory.actionOf(this::pushOpposite);
            final String desc = strings[10];
            fourthButton =  
                    new ButtonFactory(LocalizedMessage.EMPTY,
                            new LocalizedMessage(desc), 
                    		normalPaths, buttonSize, normalEnabled, 
                    		true, JButton.class)
                    .withGroup(group)
                    .withAction(normalAction)
                    .build();
            buttonPanel.add(fourthButton);
        }

    }        

    /**
     * Stop the current tool, if one is running, and reactivate the context.
     */
    protected void endTool(final boolean pickResult) {
    	final boolean flag = SwingStyles.isHeadless();
        final SessionContext context = SessionContext.getInstance();      
        // A running tool is released and the context reactivated before any new tool is
        // registered.
        if (tool != null) {
            releaseTool(pickResult);
            context.setActive(true);
            if (!flag) {
                return;
            }
        }
        // With no tool held, the context is reactivated only if it already reports an active
        // value.
        if (context.getActive() != null) {
            context.setActive(true);
        }
    }
    
    @Override
    public void beginTool() {
        // Any running tool is ended without a pick result before this method replaces the tool
        // field.
        endTool(false);
        super.beginTool();
        tool = new PointPickTool();
        final Function<Object, ToolStatus> handler = result -> {
        	final boolean headless = SwingStyles.isHeadless();
            if (result instanceof Vector3d) {
                // A Vector3d result becomes the move direction.
                applyDirection((Vector3d)result);
                if (!headless) {
                	finishTool();
                    return ToolStatus.SUCCESS;
                }
            }
            // A null result logs a fixed string in place of a type name.
            String resultType = (result == null) ? strings[5] : result.getClass().getSimpleName();
            String message = strings[16];
            Log.logger.error(message + resultType);
        	finishTool();
            return ToolStatus.FAILED;
        };
        // The pivot is passed along to the context with the tool and its handler.
        SessionContext.getInstance().register(tool, pivot, handler);      
    }

    @Override
    protected synchronized void deactivate( final boolean pickResult ) {
        // Clears the tool and pivot, sets the context's active state from pickResult, and tells
        // the callback to reset. Synchronized, like handleClick, so these steps are not
        // interleaved with a click.
        super.deactivate( pickResult );
        pivot = null;
        SessionContext.getInstance().setActive( pickResult);
        tool = null;      
        if(callback != null)
            callback.onReset();
    }
    
    /**
     * Move along the negated offset.
     */
    protected void pushOpposite() {
        // Works on a copy, so offset itself keeps its sign: an offset of (1,-2,0) moves along
        // (-1,2,0).
        Point3d value = new Point3d(offset);    
        value.negate();
        move(TupleProperty.DIR3, value, true);
    }

    /**
     * Filters and normalizes the given direction, then moves along it.
     * A zero vector is ignored.
     */
    protected void applyDirection(Vector3d direction) {
        // Returning early here means normalize never sees a zero vector.
        if (direction.lengthSquared() == 0) {
            // a zero vector has no direction
            return;
        }
        // Copying keeps the caller's vector unchanged. If the filter leaves (3,0,4) as is, the
        // move uses (0.6,0,0.8).
        Vector3d tangent = new Vector3d(direction);   
        Filters.applyFilter(tangent);
        tangent.normalize();
        move( TupleProperty.DIR3, tangent, true  );
    }
    
    @Override
    protected synchronized boolean handleClick(@Nullable SceneObject object) {
    	final boolean flag = SwingStyles.isNotInverted();
        if (tool == null) {            
            Log.logger.error(strings[12]);
            if (flag) {
            	return false;
            }
        }
        if (object != null && object.getConfig() != null) {
        	final Point3d position = object.getConfig().getPosition();
            // Each click hands the object's position to the tool as a mouse-click pick.
            Tagged item = new PickResult(position, EventType.MOUSE_CLICK);           
            tool.selectItem( item );
            if ( tool.isComplete() ) {
                finishTool();
                if (flag) {
                	return true;
                }
            }
            // Once the tool holds exactly one point, the callback learns the target slot and the
            // picked position.
            if(tool.getIndex()==1 && callback!=null) {
            	this.callback.onSlotSelected(this.target);
            	this.callback.onPointPicked(position);
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean handlePress(@Nullable SceneObject object) {
        if (tool == null) {
            String m = strings[3];
            Log.logger.error(m);
            return false;
        }
        // A press counts only once one point is picked: the direction runs from that first point
        // to the pressed object's position.
        if (tool.getIndex() == 1) {
            if (object!=null && object.getConfig() != null) {
                final Point3d start = ((PointPickTool)tool).pointAt(0);
                final Point3d end = object.getConfig().getPosition();
                if(callback!=null) callback.onPointAdded(end);
                applyDirection(GeometryUtil.directionBetween((tuples.Point3) start, (tuples.Point3) end));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts a tool that picks an axis and moves along its direction.
     */
    protected void startSecondaryTool() {
        endTool(false);
        // Expects a Vector3f result, widened to Vector3d before it is applied.
        tool = new SingleTool();
        final Function<Object, ToolStatus> handler = result -> {
        	final boolean headless = SwingStyles.isHeadless();
            if (result instanceof Vector3f) {
                Vector3d vector = new Vector3d((Vector3f)result);
                applyDirection(vector);
                if (!headless) {
                    finishTool();
                    return ToolStatus.SUCCESS;
                }
            }
            String name = result.getClass().getSimpleName();
            String message = strings[15];
            Log.logger.error(message + name);
            finishTool();
            return ToolStatus.FAILED;
        };
        // Registered without a pivot, unlike the point-pick tool.
        SessionContext.getInstance().register(tool, null, handler);      
    }
    
	public Slot getTarget() {
		return target;
	}

	public void setTarget(Slot target) {
		this.target = target;
	}
   

}
