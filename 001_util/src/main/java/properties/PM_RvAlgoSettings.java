/*
 * Defines the property panel for RvAlgoSettings providers as four collapsible sections (general,
 * tube, sphere, plane), each binding labelled fields to AlgoSettingProperty values of the
 * provider. The fields inherited from the parent body are appended after these sections. The
 * header and footer are empty sections. The generated panel is placed in a scroll pane so long
 * content can scroll. Each section's collapse flag is a static AtomicBoolean, so every panel this
 * class builds is handed the same flag object for that section.
 */
package properties;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import settings.RvAlgoSettings;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.Feature;

public class PM_RvAlgoSettings  extends PM_Node
{
	public final static Class<? extends IRvPropertyProvider> srcDataType = RvAlgoSettings.class;

	@Override
	public JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider provider) {
		/* wrap the generated content in a scroll pane inside a BorderLayout panel */
		JComponent comp = super.createAutoUpdatingPropertyPanel(provider);
		
		// The inner border is cleared so that only the scroll pane's border frames the content.
		comp.setBorder(null);
		JPanel finalPanel = new JPanel( new BorderLayout());
		finalPanel.add(new JScrollPane( comp), BorderLayout.CENTER);
		return finalPanel;
	}
	

	/**
	 * These four flags are static and are passed to collapsable(), one per section, so every
	 * instance shares them.
	 */
	private static AtomicBoolean s_bGeneral = new AtomicBoolean(false);
	private static AtomicBoolean s_bTube = new AtomicBoolean(false);
	private static AtomicBoolean s_bSphere = new AtomicBoolean(false);
	private static AtomicBoolean s_bPlane = new AtomicBoolean(false);
	
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		// A single label constraint is shared by all descriptors in every section, which keeps the
		// label columns aligned.
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> vFields = new ArrayList<>();
		PM_FieldSection secGeneral = new PM_FieldSection(
				new RvTranslation("PM_RvAlgoSettings.ttc.sectionGeneral"),
				new PM_MeasurementDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.acceptFitDist"), RvAlgoSettings.AlgoSettingProperty.ACCEPT_FIT_DIST, provider, migLabel)
		)
				.collapsable(s_bGeneral);
		vFields.add(secGeneral);

		PM_FieldSection secTube = new PM_FieldSection(
				new RvTranslation("PM_RvAlgoSettings.ttc.sectionTubeDetection"),
				new PM_FieldDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.withRadiusConstraint"),RvAlgoSettings.AlgoSettingProperty.CYL_ENABLE_RADIUS_CONSTRAINT, provider, migLabel),
				new PM_MeasurementDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.radiusMin"), RvAlgoSettings.AlgoSettingProperty.CYL_RADIUS_ALLOWED_MIN, provider, migLabel),
				new PM_MeasurementDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.radiusMax"), RvAlgoSettings.AlgoSettingProperty.CYL_RADIUS_ALLOWED_MAX, provider, migLabel)
		)
				.collapsable(s_bTube);
		vFields.add(secTube);

		PM_FieldSection secSphere = new PM_FieldSection(
				new RvTranslation("PM_RvAlgoSettings.ttc.sectionSphereDetection"),
				new PM_FieldDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.withRadiusConstraint") , RvAlgoSettings.AlgoSettingProperty.SPHERE_ENABLE_RADIUS_CONSTRAINT, provider, migLabel),
				new PM_MeasurementDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.radiusMin"), RvAlgoSettings.AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MIN, provider, migLabel),
				new PM_MeasurementDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.radiusMax"), RvAlgoSettings.AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MAX, provider, migLabel)
		)
				.collapsable(s_bSphere);
		vFields.add(secSphere);

		PM_FieldSection secPlane = new PM_FieldSection(
				new RvTranslation("PM_RvAlgoSettings.ttc.sectionPlaneDetection"),
				new PM_MeasurementDescriptor(new RvTranslation("PM_RvAlgoSettings.ttc.searchHalfThickDef"), RvAlgoSettings.AlgoSettingProperty.SEARCH_HALF_THICK_DEFAULT, provider, migLabel),
				(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) ? null : new PM_FieldDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.withTextureHQ"), RvAlgoSettings.AlgoSettingProperty.PLANE_WITH_TEXTURE_HQ, provider, migLabel),
				(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) ? null : new PM_FieldDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.precisionLow"), RvAlgoSettings.AlgoSettingProperty.PRECISION_LOW_QUALITY, provider, migLabel),
				(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) ? null : new PM_FieldDescriptor( new RvTranslation( "PM_RvAlgoSettings.ttc.precisionHigh"), RvAlgoSettings.AlgoSettingProperty.PRECISION_HIGH_QUALITY, provider, migLabel)
		)
				.collapsable(s_bPlane);
		vFields.add(secPlane);

		// The parent's body fields are added last, so they appear below the four sections.
		vFields.addAll( super.getBodyFields(provider) );

		return vFields;
	}
	
	@Override
	public PM_FieldSection getHeaderFields(IRvPropertyProvider provider) {
		List<IFieldDescriptor> subs = new ArrayList<>();
		// subs is never filled, so descriptors has length 0 and the header is an empty section
		// with a null title.
		IFieldDescriptor[] descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		return new PM_FieldSection(null, 0, PM_Base.s_migHeader, descriptors);
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		List<IFieldDescriptor> subs = new ArrayList<>();
		IFieldDescriptor[] descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		// Same as the header: the footer is an empty section that also uses the header Mig
		// constraints.
		return new PM_FieldSection(null, 0, PM_Base.s_migHeader, descriptors);
	}

}
