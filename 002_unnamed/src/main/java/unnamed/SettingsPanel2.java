/*
 * Shows a MigLayout form of five spinners, each seeded from a static FeatureFlags value, and an
 * apply button that copies spinner values back into FeatureFlags. Nothing is written until apply
 * is pressed; until then the spinners only hold their own values. Label texts go through
 * SwingMessages.lookupOrDefault with keys from the strings table, which also supplies the layout
 * and cell constraints.
 */
package unnamed;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SettingsPanel2 extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final String[] strings;

	// Strings are stored encoded and decoded once at class load.
	static {
		// Two unpack calls share the 19 slots: the second starts at the count the first returns
		// and decodes with its own key.
		String[] decoded = new String[19];
		int count = unpack("", 8, 56, decoded, 0);
		unpack("", 8, 5, decoded, count);
		strings = decoded;
	}

	/**
	 * A first segment of firstLength characters, then one length character before each further
	 * segment; returns the next free slot in target.
	 */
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
				mask = 116;
				break;
			case 1:
				mask = 124;
				break;
			case 2:
				mask = 87;
				break;
			case 3:
				mask = 96;
				break;
			case 4:
				mask = 21;
				break;
			case 5:
				mask = 54;
				break;
			default:
				mask = 44;
				break;
			}
			// XOR with key ^ mask over a seven-step mask cycle; with key 56 the first position
			// uses 56 ^ 116 = 76.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public SettingsPanel2() {
		setLayout(new MigLayout("",strings[11],strings[18]));
		
		JLabel viewCountLabel=new JLabel(SwingMessages.lookupOrDefault(strings[8]));
		// SpinnerNumberModel rejects an initial value outside its bounds with
		// IllegalArgumentException, so each FeatureFlags value must already lie in its range, here
		// 3 to 10.
		SpinnerNumberModel viewCountSpinnerModel=new SpinnerNumberModel(FeatureFlags.viewCount,3,10,1);
		JSpinner viewCountSpinner=new JSpinner();
		viewCountSpinner.setModel(viewCountSpinnerModel);
		
		add(viewCountLabel,strings[14]);
		add(viewCountSpinner,strings[17]);
		
		
		
		JLabel frameRateFractionLabel=new JLabel(SwingMessages.lookupOrDefault(strings[6]));
		SpinnerNumberModel frameRateFractionSpinnerModel=new SpinnerNumberModel(FeatureFlags.frameRateFraction,0.05,1,0.05);
		JSpinner frameRateFractionSpinner=new JSpinner();
		frameRateFractionSpinner.setModel(frameRateFractionSpinnerModel);
		
		add(frameRateFractionLabel,strings[16]);
		add(frameRateFractionSpinner,strings[0]);
		
		JLabel viewOffsetCountLabel=new JLabel(SwingMessages.lookupOrDefault(strings[15]));
		JSpinner viewOffsetCountSpinner=new JSpinner();
		SpinnerNumberModel viewOffsetCountModel=new SpinnerNumberModel(FeatureFlags.viewOffset,.1,1,0.05);
		viewOffsetCountSpinner.setModel(viewOffsetCountModel);
		
		add(viewOffsetCountLabel,strings[1]);
		add(viewOffsetCountSpinner,strings[13]);
		

		JLabel periodicViewRegenerationThresholdLabel=new JLabel(SwingMessages.lookupOrDefault(strings[2]));
		JSpinner periodicViewRegenerationThresholdSpinner=new JSpinner();
		SpinnerNumberModel periodicViewRegenerationThresholdModel=new SpinnerNumberModel(FeatureFlags.viewRegenerationThreshold,1,50,1);
		periodicViewRegenerationThresholdSpinner.setModel(periodicViewRegenerationThresholdModel);
		add(periodicViewRegenerationThresholdLabel,strings[7]);
		add(periodicViewRegenerationThresholdSpinner,strings[9]);
		
		JLabel degreeOfRandomizationPertubationLabel=new JLabel(SwingMessages.lookupOrDefault(strings[4]));
		JSpinner degreeOfRandomizationPertubationSpinner=new JSpinner();
		// The perturbation is shown multiplied by 1000 and divided back on apply: a flag of 0.002
		// shows as 2.0, the 0.5 step stands for 0.0005, and the flag must not exceed 0.01 or
		// construction fails.
		SpinnerNumberModel degreeOfRandomizationPertubationModel=new SpinnerNumberModel(FeatureFlags.randomizationPerturbation*1000.0,0,10,0.5);
		degreeOfRandomizationPertubationSpinner.setModel(degreeOfRandomizationPertubationModel);
		add(degreeOfRandomizationPertubationLabel,strings[3]);
		add(degreeOfRandomizationPertubationSpinner,strings[5]);
		
		
		JButton applyButton=new JButton(SwingMessages.lookupOrDefault(strings[10]));
		applyButton.addActionListener(event->{
			// Each cast must match the Number type its model holds; the double values are narrowed
			// to float when stored.
			int avc=(int)viewCountSpinner.getValue();
			double avf=(double)frameRateFractionSpinner.getValue();
			double avo=(double)viewOffsetCountSpinner.getValue();
			int avr=(int)periodicViewRegenerationThresholdSpinner.getValue();
			double avp=((double)degreeOfRandomizationPertubationSpinner.getValue())/1000;
			
			FeatureFlags.viewCount=avc;
			FeatureFlags.frameRateFraction=(float)avf;
			FeatureFlags.viewOffset=(float)avo;
			FeatureFlags.randomizationPerturbation=(float)avp;
		});
		
		add(applyButton,strings[12]);
		
		
		
	}
	
	

}
