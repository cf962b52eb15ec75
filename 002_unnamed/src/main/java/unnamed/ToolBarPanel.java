/*
 * Builds a split button: an action button standing for the current item and a narrow down-arrow
 * button that opens a PointerContext popup listing every item as a menu entry. Choosing an entry
 * swaps that item in as the action button and, when fireActions is set, also runs the item's own
 * listener. items and actions are parallel lists, so setItems must run before createPopup, as
 * setup and attach do. The maximum size is split: the arrow gets buttonWidth, the action button
 * the rest.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A panel with an action button and an arrow button that opens a PointerContext
 * listing the alternative buttons.
 */
public class ToolBarPanel extends JPanel implements ActionListener {
	protected JButton actionButton;
	protected JButton arrowButton;
	/**
	 * Index i of actions belongs to index i of items; createPopup pairs them by position.
	 */
	protected List<ButtonFactory> items; 
	protected List<Action> actions; 
	protected PointerContext popup; 
	protected boolean fireActions; 
	
	/**
	 * Static, so a change alters the arrow width and the action button's share in panels built
	 * afterwards.
	 */
	public static int buttonWidth=16;
	public JButton getActionButton() {
		return actionButton;
	}
	public JButton getArrowButton() {
		return arrowButton;
	}
	private static final String[] strings;

	// Strings are stored encoded and decoded once at class load.
	static {
		String[] decoded = new String[15];
		int count = unpack("", 41, 93, decoded, 0);
		unpack("", 6, 51, decoded, count);
		strings = decoded;
	}

	private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
		int length = packed.length();
		int segmentLength = firstLength;
		int index = 0;
		while (true) {
			target[count++] = decode(packed.substring(index, index + segmentLength), key);
			index += segmentLength;
			if (index >= length) {
				return count;
			}
			segmentLength = packed.charAt(index);
			index++;
		}
	}

	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 82;
				break;
			case 1:
				mask = 60;
				break;
			case 2:
				mask = 22;
				break;
			case 3:
				mask = 82;
				break;
			case 4:
				mask = 80;
				break;
			case 5:
				mask = 40;
				break;
			default:
				mask = 90;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public ToolBarPanel(List<ButtonFactory> items) {
		this(items,true);
	}
	public ToolBarPanel(List<ButtonFactory> items,boolean fireActions) {
		// The default 51 by 35 size leaves the action button 35 wide beside the 16-pixel arrow.
		this(items,fireActions,new Dimension(51,35));
	}
	public ToolBarPanel(List<ButtonFactory> items,Dimension dimension) {
		this(items,true,dimension);
	}
	public ToolBarPanel(List<ButtonFactory> items,boolean fireActions,Dimension dimension) {
		
		this.fireActions=fireActions;
		this.items=items;
		
		// Must come before setup, which sizes both buttons from getMaximumSize.
		setMaximumSize(dimension);
		setup();
	}

	/**
	 * Needs at least one item, since items.get(0) throws on an empty list.
	 */
	protected void setup(){
		setItems(items);
		createPopup(items);
		setLayout(new ComponentSpec(strings[6],strings[12],strings[9]).toLayout());

		setActionButton(items.get(0));
		
		arrowButton=new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.addActionListener(this);
		
		Dimension d=new Dimension(buttonWidth,getMaximumSize().height);
		arrowButton.setMaximumSize	(d);
		// Index 1 puts the arrow after the action button, which setActionButton inserts at index
		// 0.
		add(arrowButton,1);

		setAlignmentY(Component.CENTER_ALIGNMENT);
	}


	public void setEnabled(boolean b){
		super.setEnabled(b);
		arrowButton.setEnabled(b);
		actionButton.setEnabled(b);
	}


	public void setArrowEnabled(boolean b){
		arrowButton.setEnabled(b);
	}

	/**
	 * Important --
	 * You have to recreate the popup that holds this button after you use the setItems method!
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public void createPopup(List<ButtonFactory> items){
		// Entries are built from the current actions list, so it must come from setItems with
		// these same items, or the lookup by index can fail.
		List mis=new ArrayList<>();
		for(int i=0;i<items.size();i++){
			mis.add(items.get(i).createMenuItem(actions.get(i)));
		}
		popup=new PointerContext(this,Attributed.of(mis),new Point());
	}
	
	/** Shows the items: their actions, their popup, and the first of them as the action button. */
	public void attach(List<ButtonFactory> items){
		setItems(items);
		createPopup(items);
		if(!items.isEmpty()){
			setActionButton(items.get(0));
		}
	}

	/** Lets go of the items shown (their actions and popup), as before others are attached. */
	public void detach(List<ButtonFactory> items){
		// Only the identical list object is let go; the popup and action button stay until new
		// items are attached.
		if(this.items==items){
			this.items=new ArrayList<>();
			this.actions=new ArrayList<>();
		}
	}

	public void setItems(List<ButtonFactory> items){
		this.items=items;
		actions=new ArrayList<>();
		for(ButtonFactory tbf:this.items){
			// Each action captures its own factory, so its entry selects that item and, with
			// fireActions set, fires the item's listener with this panel as source and a null
			// command.
			Action a=ButtonFactory.createAction(()->{
					setActionButton(tbf);
					if(fireActions){
						tbf.getActionListener().actionPerformed(new ActionEvent(ToolBarPanel.this,ActionEvent.ACTION_PERFORMED, null));
					}
					});
			actions.add(a);
		}
	}
	private void setActionButton(ButtonFactory tbf){
		if(actionButton!=null){
			remove(actionButton);
		}
		// A null factory logs an error and falls back to a blank JButton; otherwise the factory's
		// component must be a JButton or the cast throws.
		if(tbf==null){
			Log.Logger2.error(strings[0]);
			actionButton=new JButton();
		}else{
			actionButton=(JButton)tbf.createComponent();
			actionButton.setText("");
		}
		add(actionButton,0);
		Dimension d=getMaximumSize();
		// In the demo the 48 by 32 maximum leaves a 32 by 32 action button.
		d.width-=buttonWidth;
		actionButton.setMaximumSize(d);
		actionButton.setMinimumSize(d);
		actionButton.setEnabled(true);
		invalidate();
		updateUI();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Deferred with invokeLater so the popup opens after the current arrow click has been
		// handled, placed below the action button.
		SwingUtilities.invokeLater(()->{
			popup.below(getActionButton()).show();
			});
	}
	public Point getPopupLocation() {
		// Screen position of the panel's bottom-left corner; getLocationOnScreen throws
		// IllegalComponentStateException when the panel is not showing.
		Point pop=getLocationOnScreen();
		pop.y+=getHeight();
		return pop;
	}
	
	/**
	 * Opens a small frame whose toolbar holds a plain button and a split panel of two identical
	 * 32-pixel items.
	 */
	public static void showDemo() {
		JFrame frame=new JFrame(strings[1]);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		
		JPanel textPanel=new JPanel();
		textPanel.setLayout(new BorderLayout());
		
		JToolBar bar=new JToolBar(strings[14]);
		
		List<ButtonFactory> items=new ArrayList<>();
		
		LocalizedMessage message=new LocalizedMessage(strings[5]);
		String text=strings[10];
		int size=32;
		items.add(new ButtonFactory(message,LocalizedMessage.EMPTY,text,Integer.valueOf(size),EnabledState.ENABLED,Boolean.valueOf(true),JButton.class));
		items.add(new ButtonFactory(message,LocalizedMessage.EMPTY,text,Integer.valueOf(size),EnabledState.ENABLED,Boolean.valueOf(true),JButton.class));
		
		ToolBarPanel buttonPanel=new ToolBarPanel(items,true,new Dimension(size+buttonWidth,size));
		
		bar.add(new JButton(strings[7]));
		bar.add(buttonPanel);
		ComponentSpec spec=new ComponentSpec(strings[4],"",strings[2]);
		spec.setFill(true);
		bar.setLayout(spec.toLayout());
		
		textPanel.add((new JLabel(strings[11])),strings[13]);
		frame.getContentPane().add(bar,strings[3]);
		frame.getContentPane().add(textPanel,strings[8]);
		frame.setSize(200,100);
		frame.show();
	}
	public static void main(String[] v) {
		showDemo();
	}
}
