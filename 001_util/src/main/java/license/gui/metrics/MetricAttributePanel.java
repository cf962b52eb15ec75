package license.gui.metrics;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import license.MetricFieldType;
import license.format.cryptlex.CryptLexLicenseMetric;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for one metric. The title is in row 0, then max allowed, uses, remaining uses and total
 * uses in rows 1 to 4.
 */
public class MetricAttributePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private MetricFieldPanel m_maxField;
	private MetricFieldPanel m_usesField;
	private MetricFieldPanel m_remainingUsesField;
	private MetricFieldPanel m_totalField;

	public MetricAttributePanel(CryptLexLicenseMetric licenseMetric)
	{
		this(licenseMetric, null);
	}

	public MetricAttributePanel(CryptLexLicenseMetric licenseMetric, String displayedTitle)
	{
		// The layout must be set before createContent adds components with cell constraints.
		initializeLayout();
		createContent(licenseMetric, displayedTitle);
	}

	/**
	 * Initializes the layout of the sub panel for a given metric
	 */
	private void initializeLayout()
	{
		// Same column widths as the dialog's list panel, so stacked panels line up. "ins 0"
		// removes the insets.
		setLayout(new MigLayout("ins 0", "[110px:110px:110px,fill][50px][101px,grow]",
				"[][][][][]"));
	}

	/**
	 * Creates the title label of the panel
	 * 
	 * @param title text of the title
	 */
	private void createTitle(String title)
	{
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
		titleLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		add(titleLabel, "cell 0 0 3 1,alignx center");
	}

	/**
	 * Creates all the fields elements for that are required for this meter attribute
	 * 
	 * @param licenseMetric
	 * @param displayedTitle
	 */
	private void createContent(CryptLexLicenseMetric licenseMetric, String displayedTitle)
	{

		// Title precedence: the explicit title, then the metric name, then a generic label.
		if (displayedTitle != null)
			createTitle(displayedTitle);
		else if (licenseMetric != null)
			createTitle(licenseMetric.getName());
		else
			createTitle("Infos du m\u00e9trique");

		// Maximum allowed entities
		m_maxField = new MetricFieldPanel(MetricFieldType.MAX_ALLOWED);
		add(m_maxField, "cell 0 1 3 1,growx");

		// Uses
		m_usesField = new MetricFieldPanel(MetricFieldType.NB_USES);
		add(m_usesField, "cell 0 2 3 1,growx");

		// Remaining uses
		m_remainingUsesField = new MetricFieldPanel(MetricFieldType.REMANING_USES);
		add(m_remainingUsesField, "cell 0 3 3 1,growx");

		// Total uses
		m_totalField = new MetricFieldPanel(MetricFieldType.TOTAL_USES);
		add(m_totalField, "cell 0 4 3 1,growx");

		// All four fields must exist before this call writes into them.
		refreshInfos(licenseMetric);
	}

	/**
	 * Refresh all the metric side fields from a license metric
	 * 
	 * @param metric CryptLexLicenseMetric to refresh value from
	 */
	void refreshInfos(CryptLexLicenseMetric metric)
	{
		// A null metric fills every field with "N/D" rather than leaving old values. Otherwise
		// each getter is shown unformatted through String.valueOf.
		if (metric != null)
		{
			m_maxField.setDisplayedValue(String.valueOf(metric.getMaxUsesAllowed()));
			m_usesField.setDisplayedValue(String.valueOf(metric.getNbAlreadyUses()));
			m_remainingUsesField.setDisplayedValue(String.valueOf(metric.getUseRemaining()));
			m_totalField.setDisplayedValue(String.valueOf(metric.getGrossUses()));
		} else
		{
			String messageTxt = "N/D"; // We couldn't find that metric
			m_maxField.setDisplayedValue(messageTxt);
			m_usesField.setDisplayedValue(messageTxt);
			m_remainingUsesField.setDisplayedValue(messageTxt);
			m_totalField.setDisplayedValue(messageTxt);
		}
		repaint();
	}

}
