package app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import properties.IRvPropertyProvider;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.Nullable;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * An interface of the program (an importer, a tool...) made of properties that the user fills, then validates. It
 * shows as a dialog, or runs directly without GUI.
 */
public abstract class RvInterface implements IRvPropertyProvider
{
	/** The buttons that end the interface. */
	public enum ValidationType { VALIDATE_CANCEL, CLOSE }

	@Nullable
	private JButton m_btnValidate;

	protected ValidationType getValidationType() {
		return ValidationType.CLOSE;
	}

	/** @return the translation key of the title of the interface */
	protected abstract String getTitleTranslateID();

	/** Does what the interface is for, with the current values of its properties. @return true upon success */
	protected abstract boolean validate();

	/** @return true if the current values of the properties allow to validate */
	protected boolean canValidate() {
		return true;
	}

	/** The values of the properties changed: the validation is allowed again or not. */
	protected void revalidate() {
		if (m_btnValidate != null)
			m_btnValidate.setEnabled(canValidate());
	}

	/** Shows the interface as a modal dialog: one field per property, then the buttons of its validation type. */
	public void showAsGUI(@Nullable Window parent) {
		JDialog dialog = new JDialog(parent, RvTranslation.getString(getTitleTranslateID()));
		dialog.setModal(true);
		JPanel fields = new JPanel();
		fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
		Observer observer = (o, arg) -> revalidate();
		getAllPropertiesStream().forEach(prop -> {
			fields.add(PM_Helper.render(TypeField.defaultDescriptor(prop, this)));
			observeProperty(prop, observer);
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (getValidationType() == ValidationType.VALIDATE_CANCEL) {
			m_btnValidate = new JButton(RvTranslation.getString("DialogOptions.ok"));
			m_btnValidate.addActionListener(e -> {
				if (canValidate() && validate())
					dialog.dispose();
			});
			buttons.add(m_btnValidate);
		}
		JButton btnClose = new JButton(RvTranslation.getString("DialogOptions.cancel"));
		btnClose.addActionListener(e -> dialog.dispose());
		buttons.add(btnClose);

		dialog.getContentPane().add(fields, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		revalidate();
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		getAllPropertiesStream().forEach(prop -> stopObservingParameter(prop, observer));
		m_btnValidate = null;
	}

	/** Runs the interface without GUI: validates with the current values of the properties. */
	public void showAsCLI() {
		if (!canValidate()) {
			Rvlog.logger.error(RvTranslation.getString(getTitleTranslateID()) + ": cannot validate with the current values");
			return;
		}
		if (!validate())
			Rvlog.logger.error(RvTranslation.getString(getTitleTranslateID()) + ": failed");
	}
}
