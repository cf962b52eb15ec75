/*
 * Lays out child components in a vertical column inside a margin and draws them as a canvas
 * overlay on one panel. drawOverlay paints the container's background, then walks the children
 * through layout, which moves a translation down by each laid-out child's height plus the margin.
 * Hit tests in consumeDown and checkEventPosition use the same walk with a helper that has no
 * graphics, so drawn and clicked positions agree. A top-level container shows itself by joining
 * the current app state's overlay list, while nested ones are drawn only through their parent.
 */
package ui.immediate;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import rv3D.Nullable;

import util.RvBox;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;

/**
 * Base container, laying out its children one below the other.
 */
public abstract class RvContainer extends ImmediateModeComponent implements IRvCanvasOverlayContributor, IEventConsumer
{
    private final List<ImmediateModeComponent> m_children;
    
    /** Margin between elements */
    protected int m_margin;
    
    protected final RvPanel m_panel;
    public RvPanel getPanel() {
		return m_panel;
	}

    
    protected RvContainer(RvPanel p)
    {
        m_children = new ArrayList<>();
        m_margin = 6;
        m_panel = p;
    }

    @Override
    protected boolean checkEventPosition(Point2D pointA, Point2D pointB, ImmediateModeHelper im)
    {
        RvBox<ImmediateModeComponent> box = RvBox.empty();
        /* Keeps the last child whose bounds are crossed by the move. */
        LayoutVisitor fn = (c, shp) -> {
        	if(boundsCrossed(pointA, pointB, shp)) {
        		box.swap(c);
        	}
        };

        layout(im, fn, false);

        // The move counts if it crosses the container itself or any child's shape.
        if(!super.checkEventPosition(pointA, pointB, im) && !box.hasData()){
        	return false;
        }

        return true;
    }


    @SneakyThrows
    @Override
    public final boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel)
    {
    	if(!isActive(panel) || !isVisible()) {
    		return false;
    	}	
    	
    	Dimension bounds = panel.getSize();
    	try (ImmediateModeHelper im = createHelper(graphics))
    	{
    		/* Initial pass to draw background */
    		im.draw(this, bounds);

    		/* Second pass to draw content */
    		
    		@SuppressWarnings("unchecked") // immediateModeHelper is in charge
    		LayoutVisitor fn = (c, shape) -> 
    		{
    			im.draw(c, shape, false);
    			// Each child's onDraw runs right after its own draw, so per-frame flags such as a
    			// button's click state roll over before needsRedraw is asked.
    			c.onDraw();
    		};

    		layout(im, fn, false);
    	}

    	onDraw();
    	// True when any visible child wants another frame, for example a button that was just
    	// clicked.
    	return needsRedraw();
    }


    /**
     * @return an instance of immediate mode helper;
     */
    protected ImmediateModeHelper createHelper(Graphics2D graphics)
    {
        return new ImmediateModeHelper(graphics, m_panel);
    }

    @Override
    boolean needsRedraw()
    {
        return visibleChildren().anyMatch(ImmediateModeComponent::needsRedraw);
    }

    @SneakyThrows
    @Override
    public boolean changesState(RvPanelEvent e)
    {
        RvPanel sourcePanel = e.source();
        if(!isActive(sourcePanel)){ 
        	return false;
        }

        // An event matching the container's mask or a visible child's mask changes state outright;
        // any other event is considered only if it is a mouse move.
        if (!e.matchTypeMask(getBlanketEventMask()) && !
                visibleChildren().anyMatch(c -> e.matchTypeMask(c.getBlanketEventMask())))
        {
        	if(e.isOfType(RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE, Point.class)) {
        		Point pointA = e.castNewValue(Point.class);
        		Point pointB = e.castOldValue(Point.class);
        		// Null graphics: the helper only measures shapes here, with the new position as
        		// the first point and the old one as the second.
        		try (ImmediateModeHelper im = new ImmediateModeHelper(null, m_panel)) {
        			return checkEventPosition(pointA, pointB, im);
        		}
        	}
        	return false;
        }
        return true;
    }

    /**
     * API for traversing the contents of the container.
     */
    private interface LayoutVisitor extends BiConsumer<ImmediateModeComponent, Shape> { }


    @SuppressWarnings("unchecked")
    private void layout(ImmediateModeHelper im, LayoutVisitor v, boolean includingMe) 
    {
        Dimension bSize = im.getSize();
        Shape shape = getLocalShape(bSize);
        if(includingMe){ 
        	v.accept(this, shape);
        }
        AffineTransform translation = im.pushTranslation(shape);
        // Children are placed relative to the container's shape and offset by the margin on both
        // axes; with margin 6 and laid-out heights 20 and 30, the first child starts at y=6 and
        // the second at y=32.
        translation.concatenate(AffineTransform.getTranslateInstance(m_margin,m_margin));
        visibleChildren().forEach(c -> {
        	Shape cShape = im.getShape(c);
        	v.accept(c, cShape);
        	// A child whose layoutMe is false is still visited but takes no vertical space, so the
        	// next child is placed at the same offset.
        	if(c.layoutMe()) {
        		double height = cShape.getBounds().height;
            translation.concatenate(AffineTransform.getTranslateInstance(0, height + m_margin));
        	}
        	// Nested containers are walked recursively after being visited themselves, so their
        	// children come later in the visit order and win hit tests over the container.
        	if(c instanceof RvContainer){
        		((RvContainer)c).layout(im, v, false);
        	}
        });
        im.popTransform();
    }

    /**
     * Always use this method to add children to this container.
     * Never use the backing list.
     */
    public final void addChild(ImmediateModeComponent c)
    {
        m_children.add(c);
        c.m_parent = this;
        if(c instanceof RvContainer){
            // A nested container leaves the app state's overlay list so that it is drawn only
            // through this container's layout.
            RvAppState.ifCurrent(as -> as.removeOverlayContributor((IRvCanvasOverlayContributor) c));
        }
    }

    @Override
    public int getWidth()
    {
        // Widest laid-out child plus a margin on each side; with no children this gives 2 *
        // margin.
        return layoutedChildren().mapToInt(ImmediateModeComponent::getWidth).max().orElse(0) + m_margin * 2;
    }

    @Override
    public int getHeight()
    {
    	if(RvUtil.isNullOrEmpty(m_children))
    	{
    		return m_margin*2;
    	}
        // Sum of child heights plus one margin above, between and below: margin 6 and heights 20
        // and 30 give 50 + 18 = 68.
        return (int)(layoutedChildren().mapToInt(ImmediateModeComponent::getHeight).sum() + m_margin * (layoutedChildren().count() + 1));
    }

    private Stream<ImmediateModeComponent> layoutedChildren()
    {
        return m_children.stream().filter(ImmediateModeComponent::layoutMe);
    }

    private Stream<ImmediateModeComponent> visibleChildren()
    {
        return m_children.stream().filter(ImmediateModeComponent::isVisible);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        return false;
    }

    @Override
    public boolean setVisible(boolean bVisible)
    {
        boolean defaultVal = super.setVisible(bVisible);
        if (m_parent != null){
            return defaultVal;
        }

        // A top-level container is shown or hidden by joining or leaving the current app state's
        // overlay list; with no current app state, the base result stands.
        return RvAppState.ifCurrent(as -> bVisible ? as.addOverlayContributor(this) : as.removeOverlayContributor(this),defaultVal);
    }
    
    @Override
    public boolean isVisible()
    {
        boolean visible = super.isVisible();

        if (m_parent != null){
            return visible;
        }
        return RvAppState.ifCurrent(as -> as.hasOverlayContributor(this),visible);
    }

    @Override
    public void acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent e) {}

    @SneakyThrows
    @Override
    public boolean consumeDown(RvPanelActionHelper.RvPanelMouseEvent e)
    {
        if(e.sourcePanel != m_panel || !isVisible()){ 
        	return false;
        }
     	Point2D pt = new Point(e.mouseX, e.mouseY);
        RvBox<ImmediateModeComponent> box = RvBox.empty();
        @SuppressWarnings("unchecked")
        LayoutVisitor fn = (c, shp) ->  {
         	if(shp.contains(pt)) {
         		box.swap(c);
        	}
        };

        boolean ret = false;
        try(ImmediateModeHelper im = new ImmediateModeHelper(null, m_panel)){
            // The result starts as whether the point lies inside the container, so clicks on its
            // background count as consumed.
            ret = im.getShape(this).contains(pt);
            layout(im, fn, false);

        }catch(Exception ex){
            // Failures during hit testing are logged and swallowed, and the event is then handled
            // with whatever was found.
            Rvlog.logger.error(ex.getMessage());
        }
        if(box.hasData(IEventConsumer.class)){
        	// The tooltip is hidden and the hover is cleared before forwarding, whenever the point
        	// is over an event-consuming child.
        	deactivateHoveredItem(e);
            @Nullable IEventConsumer consumer = box.takeIf(IEventConsumer.class);
            if(consumer!=null && consumer != this){
           	 	ret |= consumer.consumeDown(e);
    		}
    	}

        if(ret){
            m_panel.forcePanelToRedraw();
        }

        // Mouse moves over a child are reported as handled even when no child consumed them.
        if(ret || (e.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_MOVED && box.hasData())){
            return true;
        }
        return false;
    }

    
    /**
     * Hides the tooltip pop-up and clears the currently hovered element.
     */
    private void deactivateHoveredItem(RvPanelActionHelper.RvPanelMouseEvent e)
    {
        Point position = e.getScreenMousePosition();
        RvPanel.hideTipPopUp(position.x, position.y);
        if ( e.state.getHoveredItem() instanceof RvDEItem ){
        	RvSelectionManager.getCurrent().hoverElement(null);
        }
    }


	@Override
	public boolean isActive(RvPanel panel) {
		// Identity check: a container belongs to exactly the panel it was built with.
		if(m_panel == panel) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * In order to activate a specific switch only when it is clicked, we should disable all others switches
	 * contained by this container
	 */
	public void switchActivated(RvSwitchButton rvSwitchButton)
	{
		m_children.stream().filter(c -> c instanceof RvSwitchButton)
		.forEach(sButton -> 	{
			// Each other activated switch gets a synthetic MOUSE_CLICKED, which turns it off
			// through its own consumeDown and also runs its click action if one is set; because it
			// ends deactivated, it does not call back here.
			if( sButton != rvSwitchButton && ((RvSwitchButton) sButton).isActivated()) {
				RvPanelActionHelper.RvPanelMouseEvent e = new RvPanelActionHelper.RvPanelMouseEvent();
				e.eventType = RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_CLICKED;
				((RvSwitchButton) sButton).consumeDown(e);
			}
		});
		m_panel.forcePanelToRedraw();
	}
}
