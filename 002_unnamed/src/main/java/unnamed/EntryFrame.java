/*
 * A window for editing one Entry: its text plus a single date applied to both start and end, saved
 * through the Clip store. The constructor builds a top panel (text field and date button) and a
 * bottom panel (OK, Cancel and a tool button), then shows the window. It prefills from the store's
 * item only when the store is in mode 1. The date button keeps the latest DateTimePickerDialog in
 * dateRange. OK reads the text field and dateRange, writes them into the entry, calls store.save
 * and hides the window. All visible text and layout constraints come from the static strings
 * table, by index.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class EntryFrame extends JFrame 
           implements KeyHandler, MouseListener {

    private JPanel mainPanel;
    private Controller owner = null;
    private DateTimePickerDialog dateRange;
    Clip store = null;
	private Entry entry = null;
	

    public EntryFrame(Controller owner, Clip stringStore) {
    	super();
    	setTitle(strings[35]);

    	mainPanel = new JPanel();

    	this.owner = owner;
    	this.store = stringStore;
    	// With a null store the constructor stops here, before any panel is attached or setVisible
    	// is called, so the frame stays empty and hidden.
    	if (this.store == null) {
    		return;
    	} //if

    	final JPanel topPanel = new JPanel();
        
        // Main Panel
        mainPanel.setLayout(new MigLayout("", strings[33], strings[8]));
        mainPanel.add(topPanel, strings[5]);
        
        setContentPane(this.mainPanel);
        
        // Top Panel
		this.addWindowFocusListener(new TopFocusListener(this, owner));
		// Only mode 1 loads an existing item. Any other mode leaves entry null, so the field
		// starts empty and OK creates a fresh Entry.
		if(this.store.getMode() == 1) {
			entry = (Entry) this.store.getItem();
		} //if
		
		topPanel.setLayout(new MigLayout("", strings[30], strings[32])); 
		
		topPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[18], TitledBorder.CENTER, TitledBorder.TOP, null, null));

		topPanel.add(new JLabel(strings[9]), strings[12]);

		final JTextField virusSearchTextField = new JTextField();
		String text = (this.entry == null ? "" : this.entry.getText());
		virusSearchTextField.setText(text);
		virusSearchTextField.setColumns(10);
		topPanel.add(virusSearchTextField, strings[0]);

		topPanel.add(new JLabel(strings[26]), strings[19]);
		JButton datePushButton = new JButton(strings[22]);
		datePushButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Date inDate = null;
				// The picker starts at the current time for a new entry, or else at the entry's
				// start Calendar.
				if (entry == null) {
					inDate = new Date();
				}else {
					inDate = entry.getStart().getTime();
				} //else
				
				// Each click replaces dateRange with a new dialog, so OK reads only the latest
				// one.
				dateRange = new DateTimePickerDialog(2, inDate);
			}
			
		});
		topPanel.add(datePushButton, strings[2]);
        
		// Bottom Panel

    	JPanel bottomPanel = new JPanel();
    	mainPanel.add(bottomPanel,strings[23]);

    	
    	JButton btnOK = new JButton(strings[1]);
			btnOK.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					String text = virusSearchTextField.getText();
					if(entry == null) {
						entry = new Entry();
					}
					entry.setText(text);
					// If the date button was never pressed, dateRange is null and start and end
					// are left untouched. Otherwise both get the same picked date.
					if (dateRange != null) {
						entry.getStart().setTime(dateRange.getDate());
						entry.getEnd().setTime(dateRange.getDate());
					}
					// A repeated OK saves the same entry object again. The frame is hidden, not
					// disposed.
					store.save(entry );
					setVisible(false);
				}
			});
			bottomPanel.setLayout(new MigLayout("", strings[3], strings[28]));
			bottomPanel.add(btnOK, strings[27]);
			
			
			JButton btnCancel = new JButton(strings[13]);
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			bottomPanel.add(btnCancel, strings[16]);
			

			
	        // The tool button's message text is built by describe() during construction.
	        JButton toolButton = ButtonFactory.createButton(null, strings[24], strings[24], strings[24], strings[24], strings[31], null, 
	        		new NoOpEntryFrameAction(this, ""), new LocalizedMessage(describe()), 32);
	        
	        toolButton.setSelected(false);
			bottomPanel.add(toolButton, strings[34]);

	        this.setAlwaysOnTop(true);
	        
			setBounds(100, 100, 450, 300);
			this.setPreferredSize(new Dimension(400, 200));
			
			this.setLocationRelativeTo(null);
			
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			// The frame is shown before pack(), and pack() then resizes it from the 450 by 300
			// bounds to its preferred size.
			setVisible(true);
			this.pack();

    }

    /**
     * main only queues an EmptyTask on the event dispatch thread. It builds no EntryFrame.
     */
    public static void main(String[] args) {
    	EventQueue.invokeLater(new EmptyTask());
    }

	/**
	 * Builds the message by joining fixed table entries in order. The parent segment goes into the
	 * title only when strings[20] is non-null.
	 */
	public String describe() {
		String parent = strings[20];
		StringBuilder htmlText = new StringBuilder();
		String title = strings[6]
				+ strings[11];

		if (parent != null)
			title += strings[36] + parent + strings[14];
		

		htmlText.append(title);

		htmlText.append(strings[17]);

		htmlText.append(strings[21]);

		htmlText.append(strings[25]);

		htmlText.append(strings[7]);

		htmlText.append(strings[4]);

		htmlText.append(strings[15]);

		htmlText.append(strings[10]);
		
		htmlText.append(strings[29]);
		return htmlText.toString();
	}

	@Override
	public boolean handleKey(KeyEvent e) {
		// Every key, Control included, returns true, so both branches give the same result.
		switch(e.getKeyCode()) {
		case(KeyEvent.VK_CONTROL):
			return true;
		default:
				return true;
			} //switch - e key

	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	private static final String[] strings;
	// Decodes the string table: two encoded blobs, each a run of length-prefixed chunks
	static {
		// Fills 37 slots in decode order. The first chunk of each blob is 14 or 10 characters
		// long, and each later chunk's length is read from the character just before it.
		String[] strings1 = new String[37];
		int i = 0;
		String encrypted = "";
		int l = encrypted.length();
		char c = 14;
		int key = 9;
		boolean secondBlob = false;
		int offset = -1;
		while (true) {
			// Offset starts at -1 so that the first chunk begins at 0. Later, this step skips the
			// length character that the previous pass stopped on.
			offset++;
			char[] chars = encrypted.substring(offset, offset + c).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0: mask = 2; break;
					case 1: mask = 119; break;
					case 2: mask = 25; break;
					case 3: mask = 123; break;
					case 4: mask = 16; break;
					case 5: mask = 50; break;
					default: mask = 122; break;
				}
				// Each character is XORed with key ^ mask, where the mask cycles by position. For
				// example, at j = 8, j % 7 = 1, so the mask is 119 and 9 ^ 119 = 126.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings1[i++] = new String(chars).intern();
			
			offset += c;
			// While data remains, the character at offset holds the next chunk's length.
			if (offset < l) {
				c = encrypted.charAt(offset);
				continue;
			}
			// The loop ends after the second blob is used up. The first time through, it switches
			// to the second blob with key 57.
			if (secondBlob) {
				break;
			}
			secondBlob = true;
			encrypted = "";
			l = encrypted.length();
			c = 10;
			offset = -1;
			key = 57;
		} //while
		
		strings = strings1;
		
	}

}
