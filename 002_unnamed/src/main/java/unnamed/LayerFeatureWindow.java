/*
 * Shows an always-on-top window that lists the features of one Detail layer in a table, with the
 * layer's name above the table and two buttons below it. The constructor builds nested MigLayout
 * panels and adds one table row per MotionStep from the layer's feature iterator. It then attaches
 * a focus handler and a click handler, both of which receive this window. All titles, headers and
 * layout constraints come from the static labels array, which class initialization fills before
 * any constructor runs.
 */
package unnamed;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class LayerFeatureWindow extends JFrame implements KeyHandler, MouseListener {

	private JPanel         contentPanel;
	private JTextField     searchField;

	private JTable                          table;

	private Controller         model  = null;
	private Detail layer  = null;

	private DefaultTableModel               tableModel;
	/**
	 * Both caches start empty and the getters return the same map objects, so other classes fill
	 * and read them in place.
	 */
	private HashMap<String, ObjectGroup> groupCache = new HashMap<String, ObjectGroup>();
	private HashMap<String, Detail> detailCache = new HashMap<String, Detail>();

	public static void main(String[] arguments) { EventQueue.invokeLater(new EmptyTask4());                              }
	public Controller getModel()           {  return model;
	                                    }
	public void        setModel(Controller arg) { model = arg;    }
	
	
	public HashMap<String,ObjectGroup> getGroupCache() {
		return groupCache;
	}
		
	public HashMap<String,Detail> getDetailCache() {
		return detailCache;
	}

	
	/**
	 * Delegates to the controller, so this throws NullPointerException if the window was built
	 * with a null model.
	 */
	public List<Sequence> getItemList() { return model.getElements();	}
	

	/**
	 * Create the frame.
	 */
	public LayerFeatureWindow(Controller model, Detail layer) {
		super();
		setTitle(labels[15]);
		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		contentPanel.setLayout(new MigLayout("", labels[20], labels[4]));
		
		// The focus handler gets the constructor argument, which is the same reference assigned to
		// this.model a few lines later.
		this.addWindowFocusListener(new FocusHandler(this,model));
		
		JPanel filterPanel = new JPanel();
		contentPanel.add(filterPanel, labels[22]);
		filterPanel.setLayout(new MigLayout("", labels[10], labels[12]));
		
		this.model = model;
		this.layer = layer;
		// layer must be non-null, because its name is read here before any feature is touched.
		filterPanel.add(new JLabel(this.layer.getName()), labels[16]);
		
		JScrollPane scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, labels[17]);
		contentPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		// Eight headers, whose order must match the eight values of each row built in the loop
		// below.
		Object[] columnNames    = { labels[3], labels[7], labels[9], labels[6], labels[2], labels[8], labels[18], labels[11] };
		tableModel              = new ReadOnlyListTableModel(this,null,columnNames);
		table                   = new FeatureTable(this,tableModel);
		
		// Rows follow the iteration order of getFeatures(); an empty collection leaves a table
		// with headers only.
		Iterator<MotionStep> i = this.layer.getFeatures().iterator();
		MotionStep item;  while(i.hasNext()) {  // populate table with the features of the layer
		
		item = i.next();
		int id =  item.getId();
		double x = item.getPosition().x;
		double y = item.getPosition().y;
		double z = item.getPosition().z;
		double a = item.getAngle();
		
		String name = item.getName();
		long duration = item.getDuration();
		String descr = item.getDescription();
		
		// angle is shown in degrees
		Object[] rows = {id,x,y,z,a * 180.0 / Math.PI, name, UiHelper.formatDuration(duration),descr};
		
		// The angle is converted from radians, so an angle of π/2 is stored as 90.0 and π as
		// 180.0.
		tableModel.addRow(rows);
	
	}
		scrollPane.setViewportView(table);
		table.addMouseListener(new ClickHandler(this));

		JPanel interactionPanel = new JPanel();
		contentPanel.add(interactionPanel, labels[13]);

		JButton save = new JButton(labels[21]);
		// Both buttons only hide the frame without disposing it, so it can be shown again with its
		// rows intact.
		save.addActionListener((ActionEvent event) -> { setVisible(false);  }        );

		interactionPanel.setLayout(new MigLayout("", labels[14], labels[0]));
		interactionPanel.add(save, labels[19]);

		JButton close = new JButton(labels[1]);
		close.addActionListener((ActionEvent event) -> {  setVisible(false);   }        );
		interactionPanel.add(close, labels[5]);

	}

	/**
	 * Returns true for every key code, because the VK_CONTROL case ends the same way as the
	 * fall-through.
	 */
	@Override public boolean handleKey(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.VK_CONTROL: {

				return true;
			}
		}
		return true;
	}
	
	@Override	 public void mouseClicked (MouseEvent  e) {}
	@Override	 public void mouseEntered (MouseEvent  e) {}
	@Override	 public void mouseExited  (MouseEvent  e) {}
	@Override 	public void mousePressed (MouseEvent  e) {}
	@Override 	public void mouseReleased(MouseEvent  e) {}
	
	
	/**
	 * Static, so one value is shared by every window; the label initializer resets it to null.
	 */
	private static String   sharedKey;
	public  static void     setKey(String key) { sharedKey = key; }
	public  static String   getKey()           { return sharedKey; }
	private static final String[]  labels; static {
		// Decodes the label table: length-prefixed records from two encoded blocks
		String[] decoded = new String[23];
		int count = 0;
		setKey( (String) null );
		
		String data = "";
		int dataLength = "".length();
		int recordLength = 6;
		int position = -1;
		int salt = 74;
		boolean secondBlock = false;
		
		while (true) {
			position++;
			// position starts at -1 and is incremented first, so the first record starts at index
			// 0 with the fixed initial length.
			char[] chars = data.substring(position, position + recordLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 89;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 101;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 59;
						break;
					default:
						mask = 104;
						break;
				}
				// Each char is XORed with salt^mask, and the mask cycles on index%7. For example,
				// index 8 gives mask 3, and with salt 74 the XOR key is 73.
				chars[index] = (char) (chars[index] ^ (salt ^ mask));
				index++;
			} while (index < chars.length);
			// The array has 23 slots, one for each labels index 0 to 22 that the class uses.
			decoded[count++] = new String(chars).intern();
			
			position += recordLength;
			if (position < dataLength) {
				// The char right after a record holds the length of the next record.
				recordLength = data.charAt(position);
				continue;
			}
			// The loop ends only once the second block is used up too.
			if (secondBlock) {
				break;
			}
			// The second block restarts parsing with salt 77 and a first record length of 2.
			secondBlock = true;
			data = "";
			dataLength = "".length();
			recordLength = 2;
			position = -1;
			salt = 77;
		}
		labels = decoded;
	}


}
