/*
 * Dockable panel that shows a ChangeAwarePanel inside a scroll pane with a coloured, opaque
 * viewport. The constructor registers the dockable under the given path with an empty action
 * source hinted to the left. setView adds the scroll pane and sets the title, and createComponent
 * hands back the panel, which is null until setView is called.
 */
package unnamed;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class PathView extends AbstractDockable
{

	private ChangeAwarePanel view;

	/**
	 * @return the view
	 */
	public ChangeAwarePanel getView()
	{
		return view;
	}

	private DefaultDockActionSource actionOffers 			    = 
	  new DefaultDockActionSource(
	    new LocationHint(LocationHint.DOCKABLE,LocationHint.LEFT), new DockAction[0]);


	public PathView(@NotNull final WindowController context,final String path)
	{
		super(context, new bibliothek.util.Path(path));
		setActionOffers(actionOffers);
		this.setLayout(new BorderLayout());
		refreshTitle();
	}

	public void setView(final ChangeAwarePanel panel)
	{
		view = panel;
		final JScrollPane vScroller						  = 
			new JScrollPane(view);
		final JViewport viewport						  = 
			vScroller.getViewport();
		viewport.setOpaque(true);

		viewport.setBackground(new java.awt.Color(150,150,250));
		this.add(vScroller);
		setTitleText(SwingMessages.lookupOrDefault(title));
		
	}

   private final static String title;

   /**
    * Decodes the title key by XORing each char with 11 and a seven-entry pattern chosen by index;
    * setView looks the key up through SwingMessages.lookupOrDefault.
    */
   static
	{
	final char[] ch = "".toCharArray();
	int c = 0;
	// decoded in place; the first character is always processed
	do
	{
		ch[c] = (char) (ch[c] ^ (11 ^ (c % 7 == 0 ? 10 : (c % 7 == 1 ? 60 : (c % 7 == 2 ? 96
				: (c % 7 == 3 ? 20 : (c % 7 == 4 ? 103 : (c % 7 == 5 ? 99 : 76))))))));
		c++;
	}
	while(c < ch.length);
	title = new String(ch).intern();
	}

	@Override
	public Component createComponent()
	{
		return this.getView();
	}

	@Override
	@Nullable
	protected java.nio.file.Path getIconPath()
	{
		return null;
	}

}
