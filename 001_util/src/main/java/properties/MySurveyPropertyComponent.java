/*
 * Shows a Swing property panel for the current provider object, choosing the editor by the
 * provider's runtime class. The constructor registers one property manager per provider class,
 * installs a blank panel as the only child, and subscribes to unit and coordinate-system changes
 * so the fields refresh. updateFields swaps that single child for a panel from
 * createAndUpdatePropertyPanel, which finds the manager through getUpdateable. toScript uses the
 * same lookup to turn a provider into script text. An initiator flag inherited from the parent
 * class keeps a refresh from re-entering itself.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvProject;
import app.site.RvEditableSiteStructureNode;
import app.site.RvEditableSiteStructurePov;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import main.MySurveyAppState;

import object.misc.RvDEMultiElements;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import orys.object.RvDoorFrameItem;
import orys.object.RvEarthingTerminalItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.components.properties.RvPropertyComponent;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.RvUtilUnits;

public class MySurveyPropertyComponent extends RvPropertyComponent
{
	private static final long				serialVersionUID			= 1L;

	/**
	 * The constructor accepts only a MySurveyAppState and hands it to the parent, which is what
	 * this cast relies on.
	 */
	public MySurveyAppState getMySurveyAppState()
	{
		return (MySurveyAppState)m_appState;
	}

	private static String					PARENT						= "PARENT";

	public MySurveyPropertyComponent(MySurveyAppState appState)
	{
		super(appState);
		// A change of display units calls updateFields with the current provider, so shown values
		// are redrawn in the new units.
		RvUtilUnits.observe((o, arg) -> updateFields(m_provider));

		RvCoordinateSystem currentCoordinateSystemContainer = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

		// The observer is attached to the coordinate system object returned just above, so fields
		// that depend on it refresh when that object reports a change.
		currentCoordinateSystemContainer.addObserver((o, arg) -> updateFields(m_provider));

		// /////////////////////////////
		// Intend: Source code that specifies multiple matchings between provider types and
		// component types (property managers)
		// /////////////////////////////

		//@formatter:off
		// Items
		plugPropertyManager(RvDEMultiElements.class,
				new PM_RvDEElements());

		// Each call maps one provider class to one manager instance, which is reused for every
		// provider of that class; getUpdateable later looks the manager up by the provider's
		// runtime class.
		plugPropertyManager(RvSphereItem.class,
				new PM_RvSphereItem());
		plugPropertyManager(RvGenericBoxItem.class,
				new PM_RvGenericBoxItem());
		plugPropertyManager(RvGenericCylinderItem.class,
				new PM_RvGenericCylinderItem());
		plugPropertyManager(RvGenericExtrudedPolygonItem.class,
			new PM_RvGenericExtrudedPolygonItem());
		plugPropertyManager(RvCircleItem.class,
				new PM_RvCircleItem());
		plugPropertyManager(RvEllipseItem.class,
				new PM_RvEllipseItem());
		plugPropertyManager(RvLineItem.class,
				new PM_RvLineItem());
		plugPropertyManager(RvGenericTubeItem.class,
				new PM_RvGenericTubeItem());
		plugPropertyManager(RvDishItem.class,
				new PM_RvDishItem());
		plugPropertyManager(RvPortionSphereItem.class,
				new PM_RvPortionSphereItem());
		plugPropertyManager(RvCircularTorusItem.class,
				new PM_RvCircularTorusItem());
		plugPropertyManager(RvRectangularTorusItem.class,
				new PM_RvRectangularTorusItem());
		plugPropertyManager(RvCoordinateSystem.class,
				new PM_RvCoordinateSystem());
		plugPropertyManager(RvTrihedronItem.class,
				new PM_RvTrihedronItem());
		plugPropertyManager(RvRFItem.class,
				new PM_RvRFItem());
		plugPropertyManager(RvClippingItem.class,
				new PM_RvClippingItem());
		plugPropertyManager(RvSegmentationItem.class,
				new PM_RvSegmentationItem());
		plugPropertyManager(RvMeshItem.class,
				new PM_RvMeshItem());
		plugPropertyManager(RvPyramidItem.class,
				new PM_RvPyramidItem());
		plugPropertyManager(RvGenericConeItem.class,
				new PM_RvGenericConeItem());
		plugPropertyManager(RvPointItem.class,
				new PM_RvPointBaseItem());
		plugPropertyManager(RvAnnotation3DItem.class,
				new PM_RvAnnotation3DItem());
		plugPropertyManager(RvPhotoItem.class,
				new PM_RvPhotoItem());
		plugPropertyManager(RvTextAreaItem.class,
				new PM_RvTextAreaItem());
		plugPropertyManager(RvSnapshotItem.class,
				new PM_RvSnapshotItem());
		plugPropertyManager(RvVectorItem.class,
				new PM_RvVectorItem());
		plugPropertyManager(RvDEItemGroup.class,
			new PM_RvDEItemGroup());

		// Site structure
		plugPropertyManager(RvSiteStructureNode.class,
				new PM_RvSiteStructureNode());
		plugPropertyManager(RvEditableSiteStructureNode.class,
				new PM_RvEditableSiteStructureNode());
		plugPropertyManager(RvSiteStructurePov.class,
				new PM_RvSiteStructurePov());
		plugPropertyManager(RvEditableSiteStructurePov.class,
				new PM_RvEditableSiteStructurePov());
		plugPropertyManager(RvHoleItem.class,
				new PM_RvHoleItem());
		plugPropertyManager(RvPlatineAncrageItem.class,
				new PM_RvPlatineAncrageItem());
		plugPropertyManager(RvSleeveItem.class,
				new PM_RvSleeveItem());
		plugPropertyManager(RvEarthingTerminalItem.class,
				new PM_RvEarthingTerminalItem());
		plugPropertyManager(RvDoorFrameItem.class,
				new PM_RvDoorFrameItem());


		// Other
		plugPropertyManager(RvOctreeContext.class,
				new PM_RvOctreeContext());
		plugPropertyManager(RvPointCloudOctree.class,
				new PM_RvPointCloudOctree());
		plugPropertyManager(RvTransientData.class,
				new PM_RvTransientData());
		plugPropertyManager(RvTransientDataManager.class,
			new PM_RvTransientDataManager());
		plugPropertyManager(RvAlgoSettings.class,
			new PM_RvAlgoSettings());

		// Project
		plugPropertyManager(RvMultiCampaign.class,
				new PM_RvMultiCampaign());
		plugPropertyManager(RvMultiCampaignLevelNode.class,
				new PM_RvMultiCampaignLevelNode());
		plugPropertyManager(RvProject.class,
				new PM_RvProject());
		// MySurveyProject needs its own entry even though it reuses PM_RvProject, because the
		// lookup key is the provider's own class, not RvProject.
		plugPropertyManager(MySurveyProject.class,
				new PM_RvProject());

		

		// The blank panel becomes child 0, which updateFields later drops with remove(0) before
		// adding the new panel; without it the first remove(0) would have no child to remove.
		JPanel defaultpanel = createPropertyPanelBlank();
		defaultpanel.setVisible(true);
		setLayout(new BorderLayout());
		add(defaultpanel, BorderLayout.CENTER);
	}

	@Override
	public void updateFields()
	{
		// Skips the call while this component is itself driving a change, so a refresh cannot
		// start again from inside itself.
		if (isActionInitiator())
			return;

		try
		{
			long timeStarted = System.currentTimeMillis();

			// The panel is rebuilt only when m_recreateAll was requested or when there is no
			// provider; a non-null provider without that request keeps the current panel. The flag
			// is cleared first, so one request causes one rebuild.
			if (m_recreateAll)
			{
				m_recreateAll = false;
			}
			else if (m_provider != null)
			{
				// The finally block still runs on this return and sets the initiator flag to
				// false, which it already was.
				return;
			}

			// Set before the panel is built, so any nested call to updateFields during the rebuild
			// returns at the guard above.
			setActionInitiator(true);


			JComponent panelToDisplay = null;
			if (m_provider != null)
			{
				panelToDisplay = createAndUpdatePropertyPanel(m_provider);
			}
			// A null provider, a disabled feature, a class with no registered manager, or an error
			// while building all arrive here as null and show the blank panel instead.
			if (panelToDisplay == null)
				panelToDisplay = createPropertyPanelBlank();

			// The core is told the provider even when it is null.
			getMySurveyAppState().getCore().setPropProvider(m_provider);

			// Replaces child 0, the panel installed by the constructor or by the previous update;
			// add without a constraint places the new panel in BorderLayout.CENTER.
			remove(0);
			add(panelToDisplay);

			// After children change, validate redoes the layout and repaint redraws the new panel.
			validate();
			repaint();

			long durationB = System.currentTimeMillis() - timeStarted; // in msec
			// Refreshes slower than 400 ms are logged with the provider class name, for example
			// "Took 512ms to update PM for provider RvMeshItem".
			if (durationB > 400)
			{
				Rvlog.logger.warn("Took " + durationB + "ms to update PM for provider "
						+ (m_provider != null ? m_provider.getClass().getSimpleName() : "null"));
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so the previous panel may stay in place; the
			// finally block still clears the initiator flag.
			Rvlog.logger.error(Rvlog.toString(e));
		}
		finally
		{
			setActionInitiator(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	// /////////////////////////////
	// Matchings
	// /////////////////////////////

	public static JComponent createAndUpdatePropertyPanel(@Nullable IRvPropertyProvider provider)
	{
		// Never throws. It returns null for a null provider, a disabled feature, a missing manager
		// or any exception, so callers must supply their own fallback, as updateFields does with a
		// blank panel.
		if (provider == null)
			return null;

		// The whole property-manager path is gated by this feature flag; while it is unavailable,
		// every provider gets null.
		if (Feature.PROP_MAN.isAvailable())
		{
			try
			{
				IRvPropertyManagerUpdateable updateable =
						getUpdateable(provider);

				if (updateable == null)
					return null;

				// The manager builds a panel bound to this provider.
				return updateable.createAutoUpdatingPropertyPanel(provider);
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error updating properties");
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}
		else
			return null;
	}

	static IRvPropertyManagerUpdateable getUpdateable(IRvPropertyProvider provider)
	{
		// The unchecked cast holds because provider is typed IRvPropertyProvider, so its runtime
		// class is a subtype of it.
		@SuppressWarnings("unchecked") Class<? extends IRvPropertyProvider> clazz =
				(Class<? extends IRvPropertyProvider>)provider.getClass();
		// The exact runtime class is the key passed, so only a registration made for that class is
		// requested.
		IRvPropertyManagerUpdateable updateable =
				s_matchings.get(clazz);
		if (updateable == null)
		{
			// A missing registration is logged only at debug level and reported as null.
			Rvlog.logger.debug("Provider " + clazz.getSimpleName()
					+ " not defined for a PM, did you forget to call plugPropManNew(...)?");
			return null;
		}
		return updateable;
	}

	public static String toScript(@NotNull IRvPropertyProvider provider)
	{
		// Unlike createAndUpdatePropertyPanel, there is no feature check and no try block: a
		// missing manager yields an explanatory string instead of null, and errors from the
		// manager reach the caller. provider must be non-null, since getUpdateable calls getClass
		// on it.
		IRvPropertyManagerUpdateable updateable = getUpdateable(provider);

		if (updateable == null)
			return "Provider " + provider.getClass().getSimpleName()
					+ " not defined for a PM, did you forget to call plugPropManNew(...)?";

		return updateable.toScript(provider);
	}
}
