/*
 * Builds a settings panel for pipe (cylinder) fitting that shows five spinners, each seeded from a
 * static field of RvAlgoSettings, with each label in MigLayout column 0 and its spinner in column
 * 3. Editing a spinner changes nothing by itself. Only the Apply button's listener copies all five
 * spinner values back into RvAlgoSettings, so the algorithm sees the new values only after that
 * click. The cell size is shown in millimetres but stored in metres, so it is scaled by 1000 on
 * the way in and out.
 */
package properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import settings.RvAlgoSettings;

/**
 * This class creates a panel where you can adjust settings for the fitting of pipes.
 */

public class PanelValuesForAutoCylinder extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * The panel includes fields for : 
	 * nbSectionsMin						| spinner	: number of circular sections required for tube fitting
	 * cylinderLengthAllowedMin				| spinner	: minimal length of the cylinder in meters
	 * circleSearchThicknessForSeed			| spinner	: thickness for the circle search
	 * circleSearchNbPointsMinForSeed		| spinner	: minimal number of points for the circle search seed
	 * circleSearchCellSizeForCircle		| spinner	: cell size of the search circle in mm
	 */
	
	public PanelValuesForAutoCylinder() {
		// Five columns with the fourth right-aligned, and ten rows; rows 2, 6, 7 and 8 stay empty,
		// which leaves space between the spinners and the Apply button in row 9.
		setLayout(new MigLayout("", "[][][][right][]", "[][][][][][][][][][]"));
		
		JLabel nbTryStdLabel = new JLabel(Translation.getString("Number of circular sections required for tube fitting"));
		// SpinnerNumberModel throws IllegalArgumentException when the initial value lies outside
		// min..max, so a stored nbSectionsMin outside 3..10 makes the constructor fail.
		SpinnerNumberModel nbTryStdFieldModel = new SpinnerNumberModel(RvAlgoSettings.nbSectionsMin, 3, 10, 1);
		JSpinner nbTryStdField = new JSpinner();
		nbTryStdField.setModel(nbTryStdFieldModel);
		add(nbTryStdLabel, "cell 0 0");
		add(nbTryStdField, "cell 3 0");
		
		JLabel lengthMinLabel = new JLabel(Translation.getString("Minimal Length of the cylinder in meters"));
		// The bounds are doubles, so this model holds Double values; that is what lets the
		// listener cast getValue() to double.
		SpinnerNumberModel lengthMinFieldModel = new SpinnerNumberModel( RvAlgoSettings.cylinderLengthAllowedMin, 0.05, 1.0,0.05);
		JSpinner lengthMinField = new JSpinner();
		lengthMinField.setModel(lengthMinFieldModel);
		add(lengthMinLabel, "cell 0 1");
		add(lengthMinField, "cell 3 1");
		
		JLabel circleSearchThicknessForSeedLabel = new JLabel(Translation.getString("Circle Search Thickness For Seed"));
		JSpinner circleSearchThicknessForSeedField = new JSpinner();
		SpinnerNumberModel circleSearchThicknessForSeedFieldModel = new SpinnerNumberModel( RvAlgoSettings.circleSearchThickness, 0.1, 1.0,0.05);
		circleSearchThicknessForSeedField.setModel(circleSearchThicknessForSeedFieldModel);
		// Row 2 is skipped, leaving a gap under the length spinner.
		add(circleSearchThicknessForSeedLabel, "cell 0 3");
		add(circleSearchThicknessForSeedField, "cell 3 3");
		
		JLabel circleSearchNbPointsMinForSeedLabel = new JLabel(Translation.getString("Minimal number of points for the circle Search Seed"));
		JSpinner circleSearchNbPointsMinForSeedField = new JSpinner();
		// The value is read back on apply and written to RvAlgoSettings.
		SpinnerNumberModel circleSearchNbPointsMinForSeedFieldModel = new SpinnerNumberModel( RvAlgoSettings.circleSearchNbPointsMin, 1, 50,1);
		circleSearchNbPointsMinForSeedField.setModel(circleSearchNbPointsMinForSeedFieldModel);
		add(circleSearchNbPointsMinForSeedLabel, "cell 0 4");
		add(circleSearchNbPointsMinForSeedField, "cell 3 4");
		
		JLabel circleSearchCellSizeLabel = new JLabel(Translation.getString("Cell Size of the Search Circle in mm"));
		JSpinner circleSearchCellSizeField = new JSpinner();
		// Metres are shown as millimetres, for example a stored 0.002 appears as 2.0 within the 0
		// to 10 mm range.
		SpinnerNumberModel circleSearchCellSizeFieldModel = new SpinnerNumberModel( RvAlgoSettings.circleSearchCellSize *1000.0, 0.0, 10.0,0.5);
		circleSearchCellSizeField.setModel(circleSearchCellSizeFieldModel);
		add(circleSearchCellSizeLabel, "cell 0 5");
		add(circleSearchCellSizeField, "cell 3 5");
	
		
		JButton applyChanges = new JButton(Translation.getString("Base.APPLY"));
		applyChanges.addActionListener(ae -> {	
				// The int casts match the integer models (nbSectionsMin and
				// circleSearchNbPointsMin), and the double casts match the double models; a
				// mismatch would throw ClassCastException.
				int newNbTryStd = (int) nbTryStdField.getValue();
				double newLengthMin = (double) lengthMinField.getValue();
				double newCircleSearchThicknessForSeed = (double) circleSearchThicknessForSeedField.getValue();
				int newcircleSearchNbPointsMinForSeed = (int) circleSearchNbPointsMinForSeedField.getValue();
				// Converts millimetres back to metres, for example 2.5 becomes 0.0025.
				double newCircleSearchCellSize = (double) circleSearchCellSizeField.getValue()/1000;
				
				RvAlgoSettings.nbSectionsMin =  newNbTryStd ;
				// Narrowed to float because these settings fields are stored as floats.
				RvAlgoSettings.cylinderLengthAllowedMin =  (float) newLengthMin ;
				RvAlgoSettings.circleSearchThickness =  (float) newCircleSearchThicknessForSeed ;
				RvAlgoSettings.circleSearchNbPointsMin =  newcircleSearchNbPointsMinForSeed ;
				RvAlgoSettings.circleSearchCellSize =  (float)(newCircleSearchCellSize) ;
				
		});
		add(applyChanges, "cell 0 9");
	
	}

	
}
