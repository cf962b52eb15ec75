package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import settings.RvAlgoSettings;

class PanelValuesForAutoCylinderTest
{
	@Test
	void applyStoresTheMinimalNumberOfPointsOfTheSeed()
	{
		int before = RvAlgoSettings.circleSearchNbPointsMin;
		try
		{
			PanelValuesForAutoCylinder panel = new PanelValuesForAutoCylinder();
			List<JSpinner> spinners = new ArrayList<>();
			JButton apply = null;
			for (Component c : panel.getComponents())
			{
				if (c instanceof JSpinner)
					spinners.add((JSpinner) c);
				else if (c instanceof JButton)
					apply = (JButton) c;
			}
			// the fourth field: minimal number of points for the circle search seed
			spinners.get(3).setValue(before == 30 ? 31 : 30);
			apply.doClick();

			assertEquals(before == 30 ? 31 : 30, RvAlgoSettings.circleSearchNbPointsMin);
		}
		finally
		{
			RvAlgoSettings.circleSearchNbPointsMin = before;
		}
	}
}
