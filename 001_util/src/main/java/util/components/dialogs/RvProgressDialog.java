/*
 * Provides an undecorated progress dialog with a message and optional icon, an optional progress
 * bar, and a small additional-info line. Both constructors keep the parent and delegate to
 * initialize, which builds the layout. execute starts an RvTask and shows the dialog later on the
 * event thread only if the task has not finished yet. Callers then update it through setProgress,
 * setAdditionalInfo and the label setters.
 */
package util.components.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;

import tasks.RvTask;

import util.components.RvIconHelper;
import util.components.RvProgressBar;

import view.gen.IEventConsumer;

@SuppressWarnings("serial")
public class RvProgressDialog extends JDialog implements IEventConsumer.KeyboardOnly {
	private JPanel contentPane;
	/**
	 * Static and reset to null by every initialize call, so it is shared by all progress dialogs.
	 */
	static Point mouseDownCompCoords = null;
	private JLabel labelMessage;
	private JPanel panel_progressBar;
	private RvProgressBar progressBar;
	private JPanel panel_Information;
	private JTextArea textArea;
	private JPanel panel_additionalInfo;
	private JLabel m_label_additionalInfo;
	private JLabel label_icon;
	private Component parentWindow;

    
    /**
	 * @return the labelMessage
	 */
	public JLabel getLabelMessage() {
		return labelMessage;
	}

	/**
	 * @param labelMessage the labelMessage to set
	 */
	public void setLabelMessage(String labelMessage) {
		this.labelMessage.setText(labelMessage);
	}
	
	/**
	 * @return the progressBar
	 */
	public RvProgressBar getProgressBar() {
		return progressBar;
	}
	
	/**
	 * @param progressBar the progressBar to set
	 */
	public void setProgressBar(RvProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	
	/**
	 * Takes a fraction and passes a percentage, so 0.25 becomes 25.
	 */
	public void setProgress(float progress) {

		progressBar.setProgress(progress * 100f);
		
	}
	
	/**
	 * @return the additional info label
	 */
	public JLabel get_additionalInfoLabel() {
		return m_label_additionalInfo;
	}
	
	/**
	 * @param p_panelAdditionalInfo the additional info label to set
	 */
	public void set_additionalInfoLabel(JLabel p_panelAdditionalInfo) {
		this.m_label_additionalInfo = p_panelAdditionalInfo;
	}
	
    /**
	 * Constructor
	 */
	public RvProgressDialog(Window parent, Dialog.ModalityType modal, String message, boolean displayProgressBar, boolean displayAdditionalInfo, String iconPath) {
		super(parent, modal);
		parentWindow = parent;
		initialize(message, displayProgressBar, displayAdditionalInfo, iconPath);
	}

    /**
	 * Constructor
	 */
	public RvProgressDialog(JFrame parentFrame, Dialog.ModalityType modal, String message, boolean displayProgressBar, boolean displayAdditionalInfo, String iconPath) {
		super(parentFrame, modal);
		parentWindow = parentFrame;

		initialize(message, displayProgressBar, displayAdditionalInfo, iconPath);
	}

	
	/**
	 * The visibility check runs later on the event thread, under a lock on this dialog, so a task
	 * that has already finished never shows the dialog.
	 */
	public void execute(@NotNull RvTask task) {
		if (task != null)
			task.execute();
		
		SwingUtilities.invokeLater(() -> 
		{
			synchronized (this) {
				if (!task.isDone())
					this.setVisible(true);
			}
		});
	}
	
	
	/**
	 * Being final, this cannot be overridden, so the constructors always run this exact setup.
	 */
	public final void initialize(String message, boolean displayProgressBar, boolean displayAdditionalInfo, String iconPath) {
		// APPLICATION_EXCLUDE keeps this dialog from being blocked by other application-modal
		// dialogs.
		this.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		mouseDownCompCoords = null;
		// Undecorated means no title bar or close button, so the dialog has to be closed from
		// code.
		this.setUndecorated(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setSize(453, 160);
		
		int currentwidth = getWidth();
		
		contentPane = new JPanel();
		contentPane.setBorder(new LineBorder(new Color(0, 0, 0)));
		setContentPane(contentPane);
		
		// The 453px width caps the single column. The rows are the growing message row, the
		// progress-bar row and an info row at least 10px high.
		contentPane.setLayout(new MigLayout("ins 0", "[::"+currentwidth+"px,grow]", "[grow][][10px:n]"));
		
		panel_Information = new JPanel();
		panel_Information.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(panel_Information, "hidemode 3,cell 0 0,grow");
		
		panel_Information.setLayout(new MigLayout("", "[][393px,grow]", "[79px,grow]"));
		
		if (iconPath != null && !iconPath.equals("")) {
			ImageIcon icon = RvIconHelper.setImageIcon("", iconPath, 16);
			label_icon = new JLabel("");

			label_icon.setIcon(icon);
		
			panel_Information.add(label_icon, "cell 0 0");
		}

		labelMessage = new JLabel(message);
		labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
		panel_Information.add(labelMessage, "cell 1 0,grow");
		panel_Information.setVisible(true);
		
		panel_progressBar = new JPanel();
		// With hidemode 3, a hidden progress-bar panel takes no space, so the info line moves up.
		contentPane.add(panel_progressBar, "hidemode 3,cell 0 1,grow");
		panel_progressBar.setLayout(new MigLayout("ins 0", "[grow]", "[]"));

		progressBar = new RvProgressBar();
		panel_progressBar.add(progressBar, "cell 0 0,grow");
		panel_progressBar.setVisible(displayProgressBar);

		panel_additionalInfo = new JPanel();
		// The cast relies on a new JPanel using FlowLayout by default.
		FlowLayout flPanelAdditionalInfo = (FlowLayout) panel_additionalInfo.getLayout();
		flPanelAdditionalInfo.setAlignment(FlowLayout.LEFT);
		contentPane.add(panel_additionalInfo, "cell 0 2,grow");
		
		m_label_additionalInfo = new JLabel("");
		m_label_additionalInfo.setFont(new Font("Tahoma", Font.PLAIN, 9));
		Border border = m_label_additionalInfo.getBorder();
		Border margin = new EmptyBorder(1,1,1,3);
		// Keeps the label's existing border and adds an inner margin, 3px on the right and 1px
		// elsewhere.
		m_label_additionalInfo.setBorder(new CompoundBorder(border, margin));
		panel_additionalInfo.add(m_label_additionalInfo);
		
        this.setLocationRelativeTo(parentWindow);
	}
    
    public void setAdditionalInfo(String info) {
    	// Guards against a null label set through set_additionalInfoLabel.
    	if (m_label_additionalInfo == null) return;
    	
    	m_label_additionalInfo.setText(info);
    	// The tooltip repeats the text, so it can still be read in full if the small 9pt line is
    	// cut off.
    	m_label_additionalInfo.setToolTipText(info);
    	
    }
    

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;
	}

	


}
