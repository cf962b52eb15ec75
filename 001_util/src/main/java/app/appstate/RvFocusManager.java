/*
 * Keeps one shared record of the active (focused) component and the hovered component. Focus
 * events reach setActivePanel, which hands event consumption and keyboard actions from the old
 * active component to the new one through the current app state. The hover fields are set and
 * cleared by callers on their own and never touch the consumer stack.
 */
package app.appstate;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

import view.gen.IEventConsumer;
import view.gen.RvPanel;

public class RvFocusManager implements FocusListener
{
	@NotNull
	private static final RvFocusManager s_instance = new RvFocusManager();

	public static @NotNull RvFocusManager getCurrent()
	{
		return s_instance;
	}

	//----
	// Fields
	//----

	@Nullable
	protected Component m_cmpActive = null;
	@Nullable
	protected Component m_cmpHovered = null;

	protected RvFocusManager()
	{
	}

	/**
	 * Gaining focus is the only event that changes the active component, because focusLost is
	 * empty.
	 */
	@Override
	public void focusGained(FocusEvent e)
	{
		final RvPanel panel = RvUtil.safeCastOrNull(e.getComponent(), RvPanel.class);
		this.setActivePanel(panel);
	}

	@Override
	public void focusLost(FocusEvent e)
	{
	}

	public @Nullable
	Component activeComponent()
	{
		return m_cmpActive;
	}

	public @Nullable
	Component getHoveredComponent()
	{
		return m_cmpHovered;
	}

	public void setHoveredComponent(final @NotNull Component comp)
	{
		m_cmpHovered = comp;
	}

	/**
	 * Clears the hover only if the caller is still the hovered component, checked by identity, so
	 * a late leave cannot erase a newer hover. Returns whether it cleared.
	 */
	public boolean leaveHoveredComponent(final @Nullable Component cmpHovered)
	{
		if (m_cmpHovered != cmpHovered)
		{
			return false;
		}
		m_cmpHovered = null;
		return true;
	}

	public void setActivePanel(final @NotNull Component panel)
	{
		// Reactivating the current component returns early, so it is never pushed twice as a
		// consumer.
		if (this.activeComponent() == panel)
		{
			return;
		}
		// If there is no app state, the consumer stack is left alone, but keyboard actions are
		// still reset.
		final RvAppState as = RvAppState.getCurrent();

		// Old one
		if (as != null && this.activeComponent() instanceof IEventConsumer)
		{
			as.removeConsumer((IEventConsumer) this.activeComponent());
		}
		if (this.activeComponent() instanceof RvPanel)
		{
			((RvPanel) this.activeComponent()).resetKeyboardActions();
		}
		// new one
		m_cmpActive = panel;

		// The old consumer is removed before the new one is pushed.
		if (as != null && this.activeComponent() instanceof IEventConsumer)
		{
			as.pushConsumer((IEventConsumer) this.activeComponent());
		}
		if (this.activeComponent() instanceof RvPanel)
		{
			((RvPanel) this.activeComponent()).resetKeyboardActions();
		}
	}

	/**
	 * Returns null whenever the active component is not an RvPanel, including when none is set.
	 */
	public RvPanel activePanel()
	{
		if ((this.activeComponent() instanceof RvPanel) == false)
		{
			return null;
		}
		return (RvPanel) this.activeComponent();
	}
}
