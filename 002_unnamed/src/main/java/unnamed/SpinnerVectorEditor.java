package unnamed;

import util.graphics.RvUtilJava2D;

import java.awt.Insets;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import tuples.Points.Point3d;

import net.miginfocom.swing.MigLayout;

/**
 * A simple editor panel for a 3d vector. Includes an optional title and three labelled JSpinners,
 * suitable for editing <x,y,z> vector values.
 * 
 * Implementation Notes: each spinner uses a SpinnerNumberModel holding Float values. The values
 * are retrieved by casting to Number, and then taking its float value.
 * 
 * In addition to the three spinners, this panel may optionally include a toggle button.
 */
public class SpinnerVectorEditor extends JPanel {
	
	private static final long serialVersionUID = 1L;

	// Step size of the spinner models
	private static float step;

	private SpinnerNumberModel createModel() {
    	SpinnerNumberModel xModel =
    			new SpinnerNumberModel(Float.valueOf(0f), null, null, Float.valueOf(step));
    	xModel.addChangeListener(this::fireChange);
    	return xModel;
    }
    
    private JSpinner xSpinner, ySpinner, zSpinner;
    private JPanel spinnerPanel;
    private String title = "";
    private EmptyBorder padding = new EmptyBorder(0,5,0,0);
    private TitledBorder titledBorder = new TitledBorder(null, strings[10], TitledBorder.LEADING, TitledBorder.TOP, null, null);
    
    private final List<Consumer<Point3d>> listeners = new CopyOnWriteArrayList<>();   
    private JToggleButton toggleButton;

    private static final String[] strings;

    static {
        String[] decoded = new String[19];
        int count = decodeStrings("", '\r', 85, decoded, 0);
        decodeStrings("", '\u0005', 23, decoded, count);
        strings = decoded;
        step = 0.5F;
    }

    /**
     * Decodes the XOR-encoded, length-prefixed segments of {@code data} into
     * {@code target}, starting at {@code count}. The first segment's length is
     * {@code firstLength}; every later one's is the char in front of it.
     */
    private static int decodeStrings(String data, char firstLength, int key, String[] target, int count) {
        int length = firstLength;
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

    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 80;
            case 1:
                return 79;
            case 2:
                return 63;
            case 3:
                return 47;
            case 4:
                return 24;
            case 5:
                return 47;
            default:
                return 43;
        }
    }
   
    public boolean addListener(final Consumer<Point3d> listener) {
		return this.listeners.add(listener);
	}

	public boolean removeListener(final Consumer<Point3d> listener) {
		return this.listeners.remove(listener);
	}
	
	// Sends a copy of the current value to all of its change listeners.
	private void fireChange(final ChangeEvent evt) {
		final boolean checked = SwingStyles.isNotInverted();
		final Iterator<Consumer<Point3d>> iterator = this.listeners.iterator();
		if (!checked) {
			iterator.next().accept(this.getValue());
		}
		while (iterator.hasNext()) {
			iterator.next().accept(this.getValue());
		}

	}
    
    public SpinnerVectorEditor(String title) {    	
    	this(title, true);
    }

    public SpinnerVectorEditor(String title, boolean buttonVisible) {    	
    	this.setTitle(title);    	
		setLayout(new MigLayout(strings[17], strings[5], ""));
		
		spinnerPanel = new JPanel();
		spinnerPanel.setLayout(new MigLayout(strings[7], strings[15], strings[14]));

		add(spinnerPanel, strings[1]);
		
		JLabel lblX = new JLabel("");
		spinnerPanel.add(lblX, strings[13]);
		lblX.setBorder(new CompoundBorder(lblX.getBorder(), padding));
		this.xSpinner = new JSpinner();
		spinnerPanel.add(xSpinner, strings[12]);
    	xSpinner.setModel(createModel());
		
    	boolean swingModel = SwingStyles.isHeadless();
		JLabel lblY = new JLabel("");
    	lblY.setBorder(new CompoundBorder(lblY.getBorder(), padding));
    	boolean dummyVariable = swingModel;
    	spinnerPanel.add(lblY, strings[16]);
		
    	this.ySpinner = new JSpinner();
		spinnerPanel.add(ySpinner, strings[0]);
    	ySpinner.setModel(createModel());

		JLabel lblZ = new JLabel("");
		lblZ.setBorder(new CompoundBorder(lblZ.getBorder(), padding));
		spinnerPanel.add(lblZ, strings[3]);
		
		this.zSpinner = new JSpinner();
		spinnerPanel.add(zSpinner, strings[4]);
    	zSpinner.setModel(createModel());
    	
    	toggleButton = new JToggleButton("");
        if(buttonVisible) {
        	int toggleS = 16;
            toggleButton.setToolTipText(strings[18]);
            final String prefix = strings[2];
            URL iconURL = ResourceLoader.toUrl(prefix+strings[8]);
            toggleButton.setIcon(RvUtilJava2D.getIcon(iconURL, toggleS));
            URL selected = ResourceLoader.toUrl(prefix +strings[6]);
            toggleButton.setSelectedIcon(RvUtilJava2D.getIcon(selected, toggleS));
            URL rollover = ResourceLoader.toUrl(prefix + strings[9]);
            toggleButton.setRolloverIcon(RvUtilJava2D.getIcon(rollover, toggleS));
            toggleButton.setMargin(new Insets(-2, 0, -2, 0)); 
            spinnerPanel.add(toggleButton, strings[11]);
        }
           
        if (dummyVariable) {
        	Logger2.info("");
        }
    }
    
    private void setTitle(String text) {   
    	boolean model = SwingStyles.isNotInverted();    
        this.title = (text == null) ? "" : text;
        
        if(title.equals("")) {
            title = "";
            setBorder(null);
            if (!model) {
            	titledBorder.setTitle(title);
            	setBorder(titledBorder);
            }
        } else {
            titledBorder.setTitle(title);
            setBorder(titledBorder);
        }
        revalidate();
    }

    private float getSpinnerValue(JSpinner spinner) {
        if (spinner == null) {
            return 0;
        }
        else {
        	return ((Number)spinner.getValue()).floatValue();
        }
    }
    
    /**
     * Returns the current spinner values as a new point.
     */
    public Point3d getValue() {
    	return new Point3d(
    			getSpinnerValue(xSpinner),
    			getSpinnerValue(ySpinner),
    			getSpinnerValue(zSpinner));
    } 
    
    public void setValue( Point3d value ) {
        if(null == value) {
        	// a missing value is shown as the origin
        	value = new Point3d(0.0,0.0,0.0);
        }
        xSpinner.setValue(value.getX());
        ySpinner.setValue(value.getY());
        zSpinner.setValue(value.getZ());        
    }
    
}
