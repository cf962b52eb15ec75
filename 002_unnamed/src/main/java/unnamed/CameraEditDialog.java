package unnamed;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import net.miginfocom.swing.MigLayout;

public class CameraEditDialog extends BaseDialog {

	JTable table;
	private PointTablePanel pointPanel = null;
	DefaultTableModel tableModel;
	Sequence sequence;
	
	private List<DetailRecord> pendingRows = new ArrayList<DetailRecord>();
	private JTextField xLabel = new JTextField();
	private JTextField yLabel = new JTextField();
	private JTextField zLabel = new JTextField();
	private JTextField zInput = new JTextField();
	private JTextField yInput = new JTextField();
	private JTextField xInput = new JTextField();
	private JTextField nameField = new JTextField();
	private Point3d position = new Point3d();
	private final EventListenerList listenerList2 = new EventListenerList();
	private ButtonGroup radioGroup = null;
	private JPanel optionsPanel;
	JPanel mainPanel;
	private static final String[] TEXTS;

	// Decodes the packed string table: each part is prefixed by its length and XOR-masked.
	static {
		String[] strings = new String[71];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u000f';
		int offset = -1;
		int key = 26;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + partLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 73;
						break;
					case 1:
						mask = 80;
						break;
					case 2:
						mask = 31;
						break;
					case 3:
						mask = 116;
						break;
					case 4:
						mask = 104;
						break;
					case 5:
						mask = 69;
						break;
					default:
						mask = 122;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			strings[count++] = new String(chars).intern();
			if ((offset += partLength) < dataLength) {
				partLength = data.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			partLength = '\u0002';
			offset = -1;
			key = 60;
			lastBlock = true;
		}
		TEXTS = strings;
	}
	
	public List<Sequence> getItems() {
		return session.getSequences();
	}
	
	public JRadioButton getSelectedMode() {
		
		Enumeration<AbstractButton> buttons = radioGroup.getElements();
		while (buttons.hasMoreElements()) {
			AbstractButton button = buttons.nextElement();
			if (button.isSelected()) {
				return (JRadioButton) button;
			}
		}

		return null;
		
	}

	public void addEditListener(ChangeObserver listener) {
		
		ChangeObserver[] listeners = listenerList2.getListeners(ChangeObserver.class);
		
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				return;
			}
		}
		listenerList2.add(ChangeObserver.class, listener);
	}

	public void removeEditListener(ChangeObserver listener) {
		listenerList2.remove(ChangeObserver.class, listener);
	}

	public ChangeObserver[] getEditListeners() {
		return listenerList2.getListeners(ChangeObserver.class);
	}
	
	public CameraEditDialog(String title, MainFrame2 frame, Clip camera) {
		super(title, frame, (byte) 6);
		
		// a clip that is not yet a sequence gets a new one
		sequence = camera instanceof Sequence ? (Sequence) camera : null;
		if (sequence == null) {
			
			Mat4f id = new Mat4f();
			id.setIdentity();
			sequence = new Sequence(session.getRoot(), (getItems() != null ? getItems().size() : 0) + "", "", 0L, id);
			
			Mat4f matrix = new Mat4f();
			matrix.setIdentity();
			sequence.setTransform(matrix);
			
		}
		
		initPanels();
		
	}

	@Override
	public String buildTitle() {

		String solution = TEXTS[24];
		String del = TEXTS[33] + TEXTS[8];

		if (solution != null) {
			del += TEXTS[1] + solution + TEXTS[50];
		}

		del += TEXTS[0] + TEXTS[68] + TEXTS[27] + TEXTS[5] + TEXTS[18] + TEXTS[6] + TEXTS[17] + TEXTS[15];
		del += TEXTS[34] + TEXTS[63] + TEXTS[31] + TEXTS[15];
		del += TEXTS[25] + TEXTS[51] + TEXTS[3] + TEXTS[15];
		del += TEXTS[40] + TEXTS[16] + TEXTS[15];
		del += TEXTS[39] + TEXTS[12] + TEXTS[15];
		del += TEXTS[2] + TEXTS[55];
		
		return del;
	}

	@Override
	protected void initMiddlePanel() {
		middlePanel = new CameraFlaggedPanel(this, (byte) 7);
		contentPanel.add(middlePanel, TEXTS[28]);
		afterMiddlePanel();
	}

	@Override
	protected void onOk() {

		okButton.setName(TEXTS[22]);
		
		if (sequence.getChildren().size() == 0 && pendingRows.size() == 0) {

			int result = JOptionPane.showConfirmDialog(this, TEXTS[67], TEXTS[61],
					JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.NO_OPTION) {
				return;
			}
		}

		applyInputs();
		sequence.setPending(pendingRows);

		if (!session.getSequences().contains(sequence)) {

			if (getItems() != null) {

				session.add(sequence);
			}
			
		} else {
			
			session.update(sequence);
		}
		
		setVisible(false);

	}

	@Override
	protected void onCancel() {
		
		int result = JOptionPane.showConfirmDialog(this, TEXTS[58],
				TEXTS[32], JOptionPane.YES_NO_OPTION);
		
		if (result == JOptionPane.YES_OPTION) {
			setVisible(false);
		}
	
		
	}
	
	private void applyInputs() {
		
		sequence.setName(nameField.getText());

		float x = Float.parseFloat(xInput.getText());
		float y = Float.parseFloat(yInput.getText());
		float z = Float.parseFloat(zInput.getText());
		
		Point3d pos = OpenProjects.getInstance().getConfig().toWorld(x, y, z, true);
		
		Point3f truncated = new Point3f(pos);
		
		Mat4f matrix = new Mat4f();
		matrix.setIdentity();
		matrix.m03 = truncated.x;
		matrix.m13 = truncated.y;
		matrix.m23 = truncated.z;
		
		sequence.setTransform(matrix);
		
		for (Item8 item: sequence.getChildren()) {
			
			DetailRecord record = (DetailRecord) item;
			
			record.apply();
			record.commit();
		}
		
		if (getSelectedMode().getText() == TEXTS[52]) {
			sequence.setMode(CameraMode.valueOf(TEXTS[13]));	
		} else {
			sequence.setMode(CameraMode.valueOf(TEXTS[65]));
		}
		
	}
	
	public void buildTablePanel(JPanel supPanel, JPanel panel) {
		
		supPanel.add(panel, TEXTS[59]);
		panel.setLayout(new MigLayout("", TEXTS[45], TEXTS[20]));
		
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, null), TEXTS[30], TitledBorder.CENTER, TitledBorder.TOP, null, null));

		JScrollPane pane = new JScrollPane();
		panel.add(pane, TEXTS[11]);

		Object[] identifiers = {
			TEXTS[69], 
			TEXTS[14], 
			TEXTS[37],
			TEXTS[35], 
			TEXTS[43], 
			TEXTS[60], 
			TEXTS[48],
			TEXTS[9]
		};
		
		tableModel = new ReadOnlyGridTableModel(this, null, identifiers);
		
		if (sequence.getChildren().size() > 0) {
						
			for (Item8 item: sequence.getChildren()) {
				
				try {

					addTableRow((DetailRecord) item);
								
				} catch (Throwable e) {
					System.out.println(e.toString());
				}
				
			}
			
		}

		table = new PointTable(this, tableModel);
		pane.setViewportView(table);
		
		table.addMouseListener(new TableMouseAdapter(this));
		
	}
	
	public void buildPositionPanel(JPanel panel) {

		panel.setLayout(new MigLayout("", TEXTS[44], TEXTS[66]));
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, null), TEXTS[56], TitledBorder.CENTER, TitledBorder.TOP, null, null));

		optionsPanel = new JPanel();
		optionsPanel.setLayout(new MigLayout("", TEXTS[45], TEXTS[20]));
		panel.add(optionsPanel, TEXTS[10]);
		
		JCheckBox checkbox = new JCheckBox(TEXTS[23]);
		panel.add(checkbox, TEXTS[46]);
		checkbox.addActionListener(new CheckBoxListener(this, panel));
		
		mainPanel = new CameraEnablePanel(this);
		mainPanel.setLayout(new MigLayout("", TEXTS[45], TEXTS[20]));
		
		addNameField(optionsPanel);
		addPositionFields(mainPanel, true);
		
	}
	
	private void addNameField(JPanel panel) {
		
		panel.add(new JLabel(TEXTS[38]), TEXTS[21]);
		
		nameField = new JTextField();
		nameField.setText(sequence.getName());
		
		panel.add(nameField, TEXTS[49]);
		nameField.setColumns(10);
	}
	
	
	private void addPositionFields(JPanel panel, boolean flag) {

		JLabel translationLabel = new JLabel(TEXTS[41]);
		translationLabel.setEnabled(flag);
		panel.add(translationLabel, TEXTS[21]);
		
		Mat4f matrix = sequence.getTransform();
		Point3d p = new Point3d();

		ProjectCoordinates config = OpenProjects.getInstance().getConfig();
		if (matrix != null) {
			
			p = config.toPoint(matrix.getM03(), matrix.getM13(), matrix.getM23(), true);
			
		}

		position = new Point3d(p.x, p.y,  p.z);
		xInput.setEnabled(flag);
		panel.add(xInput, TEXTS[26]);
		xInput.setColumns(10);
		xInput.setText(position.x + "");
		
		ChangeListener changed = event -> {

			position.x = Float.parseFloat(xInput.getText());
			xLabel.setText(Dates.truncate3(position.x) + "");
			
			fireChanged();
		};
		
		SwingStyles.listenTextChanges(xInput, changed);
		
		yInput.setEnabled(flag);
		panel.add(yInput, TEXTS[4]);
		yInput.setColumns(10);
		yInput.setText(position.y + "");
		
		changed = event -> {
			position.y = Float.parseFloat(yInput.getText());
			yLabel.setText(Dates.truncate3(position.y) + "");
			
			fireChanged();
		};
		SwingStyles.listenTextChanges(yInput, changed);
		
		zInput.setEnabled(flag);
		panel.add(zInput, TEXTS[29]);
		zInput.setColumns(10);
		zInput.setText(position.z + "");
		
		changed = event -> {
			position.z = Float.parseFloat(zInput.getText());
			zLabel.setText(Dates.truncate3(position.z) + "");
			fireChanged();
		};
		
		SwingStyles.listenTextChanges(zInput, changed);

		JLabel modeLabel = new JLabel(TEXTS[36]);
		modeLabel.setEnabled(flag);
		panel.add(modeLabel, TEXTS[70]);
		
		JRadioButton radio1 = new JRadioButton(TEXTS[7]);
		JRadioButton radio2 = new JRadioButton(TEXTS[64]);

		if (sequence.getCameraMode() == CameraMode.Sequenceur_Camera) {
			radio2.setSelected(true);
		} else {
			radio1.setSelected(true);
		}

		radioGroup = new ButtonGroup();
		radioGroup.add(radio1);
		radioGroup.add(radio2);

		radio1.setEnabled(flag);
		radio2.setEnabled(flag);
		panel.add(radio1, TEXTS[62]);
		panel.add(radio2, TEXTS[42]);
		
	}

	public void buildPointListPanel(JPanel supPanel, JPanel panel) {

		JPanel addPanel = new JPanel();
		addPanel.setLayout(new MigLayout("", TEXTS[45], TEXTS[20]));

		supPanel.add(addPanel, TEXTS[54]);
		
		pointPanel = new PointTablePanel(this, new DetailRecord(sequence));
		addEditListener((ChangeObserver) pointPanel);
		
		addDialogListener((DialogListener) pointPanel);
		
		settings.register(pointPanel);
		
		addPanel.add(pointPanel, TEXTS[57]);
		
		addAddButton(addPanel);
		
	}
	
	private void addAddButton(JPanel panel) {
	
		JButton button = new JButton(TEXTS[19]);
		button.addActionListener(event -> {
			
			DetailRecord record = new DetailRecord(sequence);
			pointPanel.addRecord(record);
			record.setIndex(tableModel.getRowCount() + 1 + "");

			addTableRow(record);
			pendingRows.add(record);
		});
		
		panel.add(button, TEXTS[70]);
	}
	
	private void addTableRow(DetailRecord record) {

		String index = record.getLabel();
		String name = record.getName();	
		String place = record.getPoint().getDisplayName();
		String coordinate = record.getMeasure().getUnit();
		String value = record.getMeasure() != null ? Dates.truncate3(record.getMeasure().getValue()) + "" : "";
		String note = record.getNote();
		String status = record.getStatus();
		String comment = record.getComment() != null ? record.getComment() : "";

		Object[] columns = {index, name, place, coordinate, value, note, status, comment};
		tableModel.addRow(columns);
	}

	private void fireChanged() {
		
		ItemChange bag = new ItemChange();
		bag.put(TEXTS[47], position);
		
		for (ChangeObserver listener: getEditListeners()) {
			listener.onChanged(bag);
		}
	
	}

	private void fireChangedIfSet() {

		if (getDialogListeners() != null && getDialogListeners().length > 0) {
			
			ItemChange bag = new ItemChange();
			bag.put(TEXTS[53], position);
			
			for (ChangeObserver listener: getEditListeners()) {
				listener.onChanged(bag);
			}	
			
		}
	}

	/** Shared switches read by the point table and its listeners; unset (null) until assigned. */
	private static String[] switches;

	public static void setStrings(String[] input) {
		switches = input;
	}

	public static String[] getStrings() {
		return switches;
	}
}
