/*
 * Edits the drawing pattern of one projection type. Each spinner and colour model writes into the
 * working parameters m_params, then preview() pushes them to the demolition manager when
 * auto-preview is on. m_original is built once from the manager's current parameters. A window
 * listener puts m_original back on any close that was not confirmed.
 */
package preferences;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import components.ColorPickingUtils;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * Modal dialog editing the drawing pattern (RvOCLDrawParams) of one projection type: pattern,
 * lines, colours and advanced fill settings. OK stores them; with the preview on, each change is
 * shown at once, and Cancel puts the former ones back.
 */
public class DemoPatternDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final RvOCLDrawParams m_original;
	/**
	 * Working parameters that every control edits; only OK hands this object itself to the
	 * manager.
	 */
	private final RvOCLDrawParams m_params;
	private final boolean m_bAutoPreview;
	private boolean m_bConfirmed = false;

	/**
	 * @return true if the settings were confirmed (and stored), false if cancelled or if the type
	 *         is DISABLED, which has none
	 */
	public static boolean showModal(Window window, RvDemoManager.OctreeProjectionType type, boolean bAutoPreview) {
		if (type == RvDemoManager.OctreeProjectionType.DISABLED)
			return false;
		DemoPatternDialog dialog = new DemoPatternDialog(window, type, bAutoPreview);
		// The dialog is application-modal, so this call blocks until dispose(), and m_bConfirmed
		// then holds what OK set.
		dialog.setVisible(true);
		return dialog.m_bConfirmed;
	}

	private DemoPatternDialog(Window window, RvDemoManager.OctreeProjectionType type, boolean bAutoPreview) {
		super(window, type.getTitle(), ModalityType.APPLICATION_MODAL);
		// Built before any control exists, so it holds the parameters as they were before any edit
		// or preview.
		m_original = new RvOCLDrawParams(RvDemoManager.getInstance().getDrawParams(type));
		m_params = new RvOCLDrawParams(m_original);
		m_bAutoPreview = bAutoPreview;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new MigLayout("", "[right][grow]", ""));

		// Spinner values come back as Number and are narrowed by each setter; for example pattern
		// 2 becomes byte 2, and the ranges -127..127 and 0..127 below keep byteValue() exact.
		addSpinner("Motif", new SpinnerNumberModel(m_params.getPatternType(), 0, 3, 1), v -> m_params.setPatternType(v.byteValue()));
		addSpinner("Espacement des lignes", new SpinnerNumberModel(m_params.getLineSpacing(), 0.001, 100.0, 0.01), v -> m_params.setLineSpacing(v.floatValue()));
		addSpinner("Épaisseur des lignes", new SpinnerNumberModel(m_params.getLineWidth(), 0.001, 100.0, 0.01), v -> m_params.setLineWidth(v.floatValue()));
		addColor("Couleur 1", new DefaultColorSelectionModel(m_params.getColor1()), true);
		addColor("Couleur 2", new DefaultColorSelectionModel(m_params.getColor2()), false);
		addSpinner("Alignement", new SpinnerNumberModel(m_params.getAlign(), -1.0, 100.0, 0.01), v -> m_params.setAlign(v.floatValue()));
		addSpinner("Densité", new SpinnerNumberModel(m_params.getDensity(), 0.1, 10.0, 0.1), v -> m_params.setDensity(v.floatValue()));
		addSpinner("Pinceau", new SpinnerNumberModel(m_params.getBrush(), 0.1, 10.0, 0.1), v -> m_params.setBrush(v.floatValue()));
		addSpinner("Renforcement", new SpinnerNumberModel(m_params.getEnhance(), -127, 127, 1), v -> m_params.setEnhance(v.byteValue()));
		addSpinner("Distance max", new SpinnerNumberModel(m_params.getMaxDistance(), 0, 127, 1), v -> m_params.setMaxDistance(v.byteValue()));

		JButton btnOk = new JButton(RvTranslation.getString("Base.APPLY"));
		btnOk.addActionListener(e -> {
			// Confirmation is whatever the manager returns, so a false result still leads the
			// close listener to restore m_original when preview is on.
			m_bConfirmed = RvDemoManager.getInstance().setOCLDrawParams(m_params, true);
			dispose();
		});
		JButton btnCancel = new JButton(RvTranslation.getString("Base.CLOSE"));
		btnCancel.addActionListener(e -> dispose());
		getContentPane().add(btnOk, "skip, split 2");
		getContentPane().add(btnCancel);
		// With DISPOSE_ON_CLOSE, OK, Close and the title-bar close all end in windowClosed, so the
		// restore is done in this one place.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				// Without auto-preview nothing was pushed, so there is nothing to put back.
				if (!m_bConfirmed && m_bAutoPreview)
					RvDemoManager.getInstance().setOCLDrawParams(m_original, true);
			}
		});
		pack();
		setLocationRelativeTo(window);
	}

	private void addSpinner(String label, SpinnerNumberModel model, Consumer<Number> setter) {
		JSpinner spinner = new JSpinner(model);
		// The setter runs before preview(), so the preview shows the value just chosen.
		spinner.addChangeListener(e -> {
			setter.accept((Number) spinner.getValue());
			preview();
		});
		getContentPane().add(new JLabel(label));
		getContentPane().add(spinner, "growx, wrap");
	}

	private void addColor(String label, ColorSelectionModel model, boolean bFirst) {
		model.addChangeListener(e -> {
			// One listener body serves both colour rows; bFirst picks which colour it writes.
			if (bFirst)
				m_params.setColor1(model.getSelectedColor());
			else
				m_params.setColor2(model.getSelectedColor());
			preview();
		});
		getContentPane().add(new JLabel(label));
		getContentPane().add(ColorPickingUtils.setupAsColorPicker(null, model, this, label), "growx, wrap");
	}

	private void preview() {
		// Passes a new object built from m_params rather than m_params itself.
		if (m_bAutoPreview)
			RvDemoManager.getInstance().setOCLDrawParams(new RvOCLDrawParams(m_params), true);
	}
}
