package util;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Status line label: shows a message with its colours, and after a delay the following text
 * with the default colours.
 */
public class RvStatusLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private final Color m_defaultFore = getForeground();
	private final Color m_defaultBack = getBackground();
	private Timer m_timer;

	public RvStatusLabel(String text)
	{
		super(text);
	}

	public RvStatusLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}

	/** Font of the label, also used by every message */
	public void setDefaultFont(Font font)
	{
		setFont(font);
	}

	public void setWarningText(RvTranslation trText, int iSeconds, RvTranslation textAfterTimer)
	{
		setWarningText(trText, iSeconds, textAfterTimer, null, null);
	}

	public void setWarningText(RvTranslation trText, int iSeconds, RvTranslation textAfterTimer, Color clrFore, Color clrBack)
	{
		setWarningText(trText == null ? "" : trText.toString(), iSeconds,
				textAfterTimer == null ? null : textAfterTimer.toString(), clrFore, clrBack, null);
	}

	/**
	 * Shows the message.
	 *
	 * @param text the message
	 * @param iSeconds how long the message stays, 0 to keep it
	 * @param textAfterTimer text shown after the delay, null for none
	 * @param clrFore colour of the message, null for the default
	 * @param clrBack background of the message, null for none
	 * @param icon icon of the message, null for none
	 */
	public void setWarningText(String text, int iSeconds, String textAfterTimer, Color clrFore, Color clrBack, Icon icon)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> setWarningText(text, iSeconds, textAfterTimer, clrFore, clrBack, icon));
			return;
		}
		if (m_timer != null)
			m_timer.stop();
		setText(text);
		setIcon(icon);
		setForeground(clrFore != null ? clrFore : m_defaultFore);
		setOpaque(clrBack != null);
		setBackground(clrBack != null ? clrBack : m_defaultBack);
		if (iSeconds > 0)
		{
			m_timer = new Timer(iSeconds * 1000, e -> setWarningText(textAfterTimer == null ? "" : textAfterTimer, 0, null, null, null, null));
			m_timer.setRepeats(false);
			m_timer.start();
		}
	}
}
