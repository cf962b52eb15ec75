/*
 * Builds a Swing preferences panel for display performance: point-cloud quality, image quality and
 * the panoramic mipmap limits, each set with a slider. The panel keeps two
 * PerformanceRepresentation objects: a baseline (as last saved or reset) and a live copy that
 * follows the sliders. One shared listener copies slider values into the live copy, applies it to
 * every panel of the app state, and pushes a changed mipmap limit or octree depth into panoramas
 * or 3D views. Save and reset write the baseline to performance.conf in the user application data
 * directory. When the settings are locked, only a label is shown.
 */
package preferences;

import app.appstate.RvAppState;

import demolition.RvDemoManager;

import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import pov.PovRepresentation;
import pov.panoramic.PanoramicPovBranchGroup;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.dialogs.RvSingleSliderPanel;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvPanel;

import lorranix.RegionContainer;

public class PanelPerformance360 extends JPanel
{
	private static final long serialVersionUID = 1L;
	@NotNull
	protected final MySurvey_Core m_core;

	private RvSingleSliderPanel m_sliderDB;
	private RvSingleSliderPanel m_sliderPhoto;
	private RvSingleSliderPanel m_sliderNumTilesScan;
	private RvSingleSliderPanel m_sliderNumTilesUHD;
	private RvSingleSliderPanel m_sliderMaxOctreeDepth;

	private JButton m_saveBtn;

	private JButton m_resetBtn;

	/**
	 * Live settings, rewritten by the slider listener on each change and applied at once.
	 */
	private PerformanceRepresentation m_repCurrent;

	/**
	 * Baseline settings, as last saved or reset; they set the initial positions of the quality
	 * sliders and are compared with m_repCurrent when the panel is hidden.
	 */
	private PerformanceRepresentation m_repOrig;

	@NotNull
	private MySurveyAppState getAppState()
	{
		return m_core.appState();
	}

	public PanelPerformance360(@NotNull MySurvey_Core core)
	{
		this.m_core = Objects.requireNonNull(core);
		this.init();
	}

	/**
	 * Called from the constructor; creates the controls, wires their listeners and picks the
	 * layout, then returns this panel.
	 */
	public final JPanel init()
	{

		Path settingsPath = m_core.get_MySurvey_Configuration().get_OS_USER_APPLICATION_DATAPATH();
		Path perfSettingPath = settingsPath.resolve("performance.conf");
		File perfSettingsFile = perfSettingPath.toFile();
		m_repOrig = PerformanceRepresentation.getCurrentClone();
		m_repCurrent = PerformanceRepresentation.getCurrentClone();

		{
			String[] values = { QualityDB.NONE.getTitle().toString(), QualityDB.MEDIUM.getTitle().toString(),
					QualityDB.HIGH.getTitle().toString() };
			// Trims the labels to the highest allowed quality. For example, if s_iMaxPcQuality has
			// ordinal 1, copyOfRange(values, 0, 2) keeps the first two labels, so the slider
			// cannot reach the third.
			if (PerformanceRepresentation.s_iMaxPcQuality.ordinal() < QualityDB.HIGH.ordinal())
			{
				values = Arrays.copyOfRange(values, 0,
						PerformanceRepresentation.s_iMaxPcQuality.ordinal() + 1);
			}
			m_sliderDB = new RvSingleSliderPanel(Translation.getString("DisplayParameters_Dialog.ttc.pcQuality"),
					values, m_repOrig.getQualityDB().ordinal());
		}
		{
			String[] values = new String[] { Translation.getString("DisplayParameters_Dialog.ttc.imgQuality1"),
					Translation.getString("DisplayParameters_Dialog.ttc.imgQuality2"),
					Translation.getString("DisplayParameters_Dialog.ttc.imgQuality3"), };
			// The same trimming as for point-cloud quality, but tested against Quality.MEDIUM:
			// when the maximum ordinal is lower, only ordinal + 1 labels remain.
			if (PerformanceRepresentation.s_iMaxImgQuality.ordinal() < Quality.MEDIUM.ordinal())
			{
				values = Arrays.copyOfRange(values, 0,
						PerformanceRepresentation.s_iMaxImgQuality.ordinal() + 1);
			}
			m_sliderPhoto = new RvSingleSliderPanel(
					Translation.getString("DisplayParameters_Dialog.ttc.imgQuality"), values,
					m_repOrig.imgQuality().ordinal());
		}
		// Range 1 to MAX_MIPMAPVALUE, starting at the limit currently set for standard scans
		// (false); the next slider does the same for UHD (true).
		m_sliderNumTilesScan = new RvSingleSliderPanel(
				Translation.getString("DisplayParameters_Dialog.ttc.mipmapLimit"), 1, PovRepresentation.MAX_MIPMAPVALUE,
				PanoramicPovBranchGroup.getMipmapLimit(false));
		m_sliderNumTilesUHD = new RvSingleSliderPanel(
				Translation.getString("DisplayParameters_Dialog.ttc.mipmapLimitUHD"), 1, PovRepresentation.MAX_MIPMAPVALUE,
				PanoramicPovBranchGroup.getMipmapLimit(true));

		m_sliderMaxOctreeDepth = new RvSingleSliderPanel(Translation.getString("Octree max depth"), 1, 15, 50);

		// Set while reset pushes values into the sliders, so the listener only enables the mipmap
		// sliders for the events this causes.
		AtomicBoolean busyFlag = new AtomicBoolean(false);

		// The scan mipmap slider is usable only when the image quality index is above 1, and the
		// UHD one when it is above 0; the listener applies the same rule again on every change.
		m_sliderNumTilesScan.setEnabled(m_sliderPhoto.getValue() > 1);
		m_sliderNumTilesUHD.setEnabled(m_sliderPhoto.getValue() > 0);

		m_saveBtn = new JButton(RvTranslation.getString("DisplayParameters_Dialog.ttc.savePerfChanges"));
		m_saveBtn.setToolTipText("DisplayParameters_Dialog.ttc.savePerfChanges.tooltip");
		m_resetBtn = new JButton(RvTranslation.getString("DisplayParameters_Dialog.ttc.resetPerfChanges"));
		m_resetBtn.setToolTipText("DisplayParameters_Dialog.ttc.resetPerfChanges.tooltip");

		// Shared by all sliders, and the source of the event chooses the extra work: mipmap
		// sliders update PanoramicPovBranchGroup and re-optimize views, while the octree slider
		// updates 3D panels.
		ActionListener listenChanges = e ->
		{
			Integer imgQ = m_sliderPhoto.getValue();
			m_sliderNumTilesScan.setEnabled(imgQ > 1);
			m_sliderNumTilesUHD.setEnabled(imgQ > 0);
			// During a reset, returns after refreshing the enabled states, so the programmatic
			// setValue calls neither rewrite m_repCurrent nor apply it again.
			if (busyFlag.get())
				return;

			// clamp turns each slider index into its enum value before the two mipmap limits are
			// stored along with it.
			m_repCurrent.set(QualityDB.clamp(m_sliderDB.getValue()), Quality.clamp(m_sliderPhoto.getValue()),
					false, m_sliderNumTilesScan.getValue(), m_sliderNumTilesUHD.getValue());

			boolean doOptimNow = false;

			// Only the slider that fired pushes its own limit; a change to a quality slider leaves
			// the stored mipmap limits alone and skips optimization.
			if (e.getSource() == m_sliderNumTilesScan)
			{
				doOptimNow = true;
				PanoramicPovBranchGroup.setMipmapLimit(false, m_sliderNumTilesScan.getValue());
			}
			if (e.getSource() == m_sliderNumTilesUHD)
			{
				doOptimNow = true;
				PanoramicPovBranchGroup.setMipmapLimit(true, m_sliderNumTilesUHD.getValue());
			}
			if (e.getSource() == m_sliderMaxOctreeDepth)
			{
				// Sets the new depth on every 3D view panel and then refreshes its displayed
				// octree items and point cloud.
				Iterable<RvPanel> panels = getAppState().getPanelsForType(RvAppState.FrameType.VIEW3D);
				for (RvPanel panelIt : panels)
				{
					panelIt.setOctreeLimitDepth(m_sliderMaxOctreeDepth.getValue());
					panelIt.updateOctreeItemAndPointCloudDisplayed(false);
				}
			}
			if (doOptimNow)
			{
				// Optimizes all POVs at once and once more after 2000 ms; the Swing timer is
				// non-repeating and runs its callback on the event dispatch thread.
				Runnable r = getAppState()::OptimizeAllPovs;
				getAppState().OptimizeAllPovs();
				Timer t = new Timer(2000, e2 ->
				{
					r.run();
				});
				t.setRepeats(false);
				t.start();
			}
			applyPerf(m_repCurrent);
			m_saveBtn.setEnabled(isDirty());
		};

		m_sliderPhoto.addActionListener(listenChanges);
		m_sliderDB.addActionListener(listenChanges);
		m_sliderNumTilesScan.addActionListener(listenChanges);
		m_sliderNumTilesUHD.addActionListener(listenChanges);
		m_sliderMaxOctreeDepth.addActionListener(listenChanges);

		// Copies the live values into the baseline before writing, so that on hide the
		// depth-quality check sees no pending change.
		m_saveBtn.addActionListener(e ->
		{
			m_repOrig.set(m_repCurrent);
			savePerf(m_repOrig, perfSettingsFile);
		});

		m_resetBtn.addActionListener(e ->
		{
			// Both representations take the starting values, which are applied and written to the
			// file before the sliders are synced.
			PerformanceRepresentation perf = PerformanceRepresentation.returnToStartingValues();
			m_repOrig.set(perf);
			m_repCurrent.set(perf);
			applyPerf(m_repCurrent);
			savePerf(m_repOrig, perfSettingsFile);

			try
			{
				// The flag is cleared in finally, so the listener works normally again even if a
				// setValue call throws.
				busyFlag.set(true);
				// On sync l'ui
				m_sliderPhoto.setValue(m_repOrig.imgQuality().ordinal());
				m_sliderDB.setValue(m_repOrig.getQualityDB().ordinal());
				// This slider is set quietly, while the others use setValue and fire the listener,
				// which the busy flag stops after it refreshes the enabled states.
				m_sliderNumTilesScan.setValueQuiet(m_repOrig.m_mipmapLimit);
				m_sliderNumTilesUHD.setValue(m_repOrig.m_mipmapLimitUHD);
			} finally
			{
				busyFlag.set(false);
			}
		});

		setLayout(new MigLayout("wrap 1, ins 10", "[grow, fill]", ""));
		boolean enabled = !PerformanceRepresentation.isLocked();
		if (enabled)
		{
			add(m_sliderDB);
			add(m_sliderPhoto);
			add(m_sliderNumTilesScan);
			add(m_sliderNumTilesUHD);
			add(m_saveBtn);
			add(m_resetBtn);
			m_saveBtn.setEnabled(isDirty());

			// Informe d'un changement de qualité de demolition a la fermeture du panel.
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentHidden(ComponentEvent e)
				{
					RvDemoManager hDemoMan = RvDemoManager.getInstance();
					List<RegionContainer> conts = hDemoMan.getContList();
					// Asks only when the depth quality differs between baseline and live settings
					// and at least one demolition container exists; answering yes refreshes the
					// demolition draw parameters.
					if (m_repOrig.getQualityDB() != m_repCurrent.getQualityDB() && !RvUtil.isNullOrEmpty(conts))
					{
						int iRes = JOptionPane.showConfirmDialog(PanelPerformance360.this,
								"Changes to the depth quality will require recomputing demolition patches. Continue?",
								"Recompute Patches?", JOptionPane.YES_NO_OPTION);
						if (iRes == JOptionPane.YES_OPTION)
							hDemoMan.refreshDrawParamViews();
					}
				}
			});
		} else
		{
			setEnabled(false);
			add(new JLabel("Options bloquées en mode ballade rapide."));
		}

		return this;
	}

	private boolean isDirty()
	{
		return true;
	}

	/**
	 * Lays out each slider before the panel's own layout pass.
	 */
	@Override
	public void doLayout()
	{
		m_sliderPhoto.doLayout();
		m_sliderDB.doLayout();

		m_sliderNumTilesScan.doLayout();
		m_sliderNumTilesUHD.doLayout();
		m_sliderMaxOctreeDepth.doLayout();
		super.doLayout();
	}

	/**
	 * PrintWriter's constructor throws FileNotFoundException, an IOException, when the file cannot
	 * be opened; the failure is logged at debug level and not rethrown, so callers are not told.
	 */
	private static void savePerf(PerformanceRepresentation currentRep, File perfSettingsFile)
	{

		try (PrintWriter w = new PrintWriter(perfSettingsFile))
		{
			currentRep.write(w);
		} catch (IOException e)
		{
			Rvlog.logger.debug("error saving performance settings");
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * Enregistre les parametres de performance
	 * 
	 * @param m_core le core
	 * @param perfRep le descripteur de performance
	 */
	public static void savePerf(MySurvey_Core m_core, PerformanceRepresentation perfRep)
	{
		// Resolves the same performance.conf location that init uses, so this overload writes the
		// file that the panel's save and reset buttons also write.
		Path settingsPath = m_core.get_MySurvey_Configuration().get_OS_USER_APPLICATION_DATAPATH();
		Path perfSettingPath = settingsPath.resolve("performance.conf");
		File perfSettingsFile = perfSettingPath.toFile();
		savePerf(perfRep, perfSettingsFile);
	}

	private void applyPerf(PerformanceRepresentation currentRep)
	{
		// apply(true) comes first; then every panel of the app state, not only the 3D views, is
		// told that the settings changed.
		currentRep.apply(true);
		for (RvPanel panel : getAppState().panels())
			panel.acknowledgeSettingsChange(true);
	}

}
