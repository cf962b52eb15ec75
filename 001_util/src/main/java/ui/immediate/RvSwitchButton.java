/*
 * Extends the button with an on/off state that each handled click flips, and paints the activated
 * paint while on. Turning a switch on asks its parent container to switch off its sibling
 * switches.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Paint;

import util.RvTranslation;

import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;

/**
 * A button toggling between idle and activated states.
 * Activating it deactivates the other switches of its parent container.
 */
public class RvSwitchButton extends RvButton
{

	private boolean m_activated;
	/**
	 * Paint for the on state; orange unless the image constructor supplies one.
	 */
	protected Paint m_activatedPaint = Color.ORANGE;

	public RvSwitchButton(int squareSide)
	{
		this(squareSide, null, RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
	}    
	
	public RvSwitchButton(int squareSide, RvTranslation tooltip, RvPanelEvent.EventType... eventTypes)
	{
		super(squareSide, tooltip,eventTypes);
		m_activated = false;
	}


	@SuppressWarnings("unchecked")
	public RvSwitchButton(PaintHelpers.ImgPaint imageIdle, PaintHelpers.ImgPaint imageHover,  PaintHelpers.ImgPaint imageActivated, Color brighter, RvTranslation tooltip, RvPanelEvent.EventType... evts)
	{
		super(imageIdle, imageHover, brighter, tooltip, evts);
		m_activatedPaint = imageActivated;
		m_activated = false;
	}


	@Override
	public boolean consumeDown(RvPanelActionHelper.RvPanelMouseEvent e)
	{
		boolean bConsumed = super.consumeDown(e);
		if(bConsumed && e.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_CLICKED)
		{
			// Only a consumed MOUSE_CLICKED toggles, and only switching on notifies the parent, so
			// switching off leaves the siblings alone.
			m_activated = !m_activated;
			if(m_activated && m_parent instanceof RvContainer)
			{
				RvContainer container = (RvContainer) m_parent;
				container.switchActivated(this);
			}
		}
		return bConsumed;
	}

	@Override
	Paint hoverFill()
	{
		if(m_activated) {
			// While on, hover and idle both show the activated paint, so the on state stays
			// visible under the pointer.
			return pressedFill();
		}
		return super.hoverFill();
	}

	@Override
	Paint idleFill()
	{
		if(m_activated) {
			return m_activatedPaint;
		}
		return super.idleFill();
	}

	@Override
	Paint pressedFill()
	{
		return m_activatedPaint;
	}

	@Override
	public boolean isActivated()
	{
		return m_activated;
	}

}
