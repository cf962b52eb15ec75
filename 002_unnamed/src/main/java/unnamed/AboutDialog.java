/*
 * Builds a fixed-size, application-modal dialog with absolutely positioned labels showing the
 * current project's details, the configured directory and config type, the build version and two
 * clickable links. The constructor registers the dialog as a key handler with the owning context,
 * and dispose removes it again, so the two stay paired. All label text, font names and UI keys
 * come from the strings table, which the static initializer fills once at class load. browseUrl
 * and encodeParam are static helpers that format a URL with encoded parameters and open it in the
 * desktop browser when that is supported.
 */
package unnamed;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

public class AboutDialog extends JDialog implements KeyHandler {
	
	private AppContext owner = null;
	
	private static final long serialVersionUID = -1544412928926339905L;
	
	private AppDirectories profileSource;
	Window parentWindow = null;
	/**
	 * Closes the dialog. The constructor binds it to Escape so the key works from any focused
	 * component in the window.
	 */
	java.awt.event.ActionListener escapeAction = (e) -> {
		dispose();
	};
	
	/**
	 * Create the dialog.
	 */
	public AboutDialog(AppContext owner, Window parentWindow, AppDirectories profileSource) {
		// APPLICATION_MODAL blocks input to every other window of the application while the dialog
		// is open, not just to the parent.
		super(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
		this.owner = owner;
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The registration here is undone only in dispose, so a dialog that is dropped without
		// dispose stays registered with the owner.
		this.owner.addKeyHandler(this);
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		javax.swing.JRootPane rootPane = this.getRootPane();
		// WHEN_IN_FOCUSED_WINDOW fires the binding whichever child holds focus, so Escape closes
		// the dialog from any label.
		rootPane.registerKeyboardAction(escapeAction, escapeKey, javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
		addComponentListener(new CenterOnShowAdapter(this));
		this.parentWindow = parentWindow;
		setResizable(false);
		setTitle( SwingMessages.lookupOrDefault(strings[1]));
		this.profileSource = profileSource;
		Container contentPane = getContentPane();
		// With a null layout, every component below is placed by setBounds in pixels, so moving or
		// resizing one means editing its coordinates by hand.
		contentPane.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel.setBackground(UIManager.getColor(strings[10]));
		// The panel spans y 102 to 358, just under the header panel at y 11 to 103. The child
		// bounds below are relative to this panel.
		panel.setBounds(10, 102, 528, 256);
		panel.setLayout(null);
		contentPane.add(panel);
		
		ProjectInfo2 project = OpenProjects.getInstance().getCurrentProject();
		
		
		// Without a current project only the project-specific labels are skipped and a warning is
		// logged. The rest of the dialog is still built.
		if(project != null) {
			
			addDetailLabels(panel, project);
		} else {
			Log.logger.warn(strings[14]);		
		}
		
		
		ProjectInfo2 prj = 
				OpenProjects.getInstance().getCurrentProject();
		
		// The directory label built from this path sits at y 205, the same row as the caption that
		// addDetailLabels adds at x 10.
		Path prjDir = profileSource.getDirectory(prj);
		
		JLabel lblProjectDirValue = new JLabel(prjDir.toString());
		lblProjectDirValue.setToolTipText(prjDir.toString());
		// The label is clipped at 342 pixels wide, so the tooltip carries the full path.
		// SwingStyles attaches the path mouse handling.
		SwingStyles.addPathMouseListener(this, lblProjectDirValue, prjDir);
		lblProjectDirValue.setFont(new Font(strings[9], Font.PLAIN, 10));
		lblProjectDirValue.setBounds(62, 205, 342, 14);
		panel.add(lblProjectDirValue);

		JLabel lblBeansXml = new JLabel( SwingMessages.lookupOrDefault(strings[2]));
		lblBeansXml.setBounds(10, 116, 56, 14);
		panel.add(lblBeansXml);
		lblBeansXml.setFont(new Font(strings[6], Font.PLAIN, 10));
		
		// Created with null text, so nothing shows beside its caption at y 116.
		JLabel lblSpringBeansXmlValue = new JLabel((String) null);
		lblSpringBeansXmlValue.setBounds(62, 116, 342, 14);
		panel.add(lblSpringBeansXmlValue);
		lblSpringBeansXmlValue.setFont(new Font(strings[6], Font.PLAIN, 10));
		
		JLabel lblXmlOptions = new JLabel( SwingMessages.lookupOrDefault(strings[5]) );
		lblXmlOptions.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblXmlOptions.setBounds(10, 133, 56, 14);
		panel.add(lblXmlOptions);
		
		JLabel lblJavaLibs = new JLabel( SwingMessages.lookupOrDefault(strings[15]) );
		lblJavaLibs.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblJavaLibs.setBounds(10, 150, 95, 14);
		panel.add(lblJavaLibs);
		
		String firstLinkUrl = strings[7];
		
		JLabel lblNewLabel = new JLabel(firstLinkUrl);
		// The label shows the raw URL text, and clicking it is handled by LinkClickListenerA with
		// this dialog and that URL.
		lblNewLabel.addMouseListener(new LinkClickListenerA(this, firstLinkUrl));
		lblNewLabel.setForeground( SwingStyles.getHighlightColor() );
		lblNewLabel.setFont(new Font(strings[6], Font.ITALIC, 10));
			
		lblNewLabel.setBounds(98, 150, 112, 14);
		panel.add(lblNewLabel);
		

		JLabel lblJarFile = new JLabel( SwingMessages.lookupOrDefault(strings[19]) );
		lblJarFile.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblJarFile.setBounds(10, 223, 95, 14);
		panel.add(lblJarFile);
		
		String secondLinkUrl = strings[20];
		
		JLabel lblSecondLink = new JLabel(secondLinkUrl);
		lblSecondLink.addMouseListener(new LinkClickListenerB(this, secondLinkUrl));
		lblSecondLink.setForeground( SwingStyles.getHighlightColor() );
		lblSecondLink.setFont(new Font(strings[6], Font.ITALIC, 10));

		lblSecondLink.setBounds(98, 223, 112, 14);
		panel.add(lblSecondLink);		
		
		// The value text is the label of the configured type, placed on the same row (y 133) as
		// its caption.
		JLabel lblXmlOptionsValue = new JLabel(profileSource.getConfig().getType().getLabel());
		lblXmlOptionsValue.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblXmlOptionsValue.setBounds(62, 133, 342, 14);
		panel.add(lblXmlOptionsValue);

		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(null);
		panel_1.setBounds(10, 11, 528, 92);
		getContentPane().add(panel_1);
		panel_1.setLayout(null);
					
		JLabel lblNewLabel_1 = new JLabel();
		// The header line joins the looked-up prefix, the version text, a space and the build
		// time, right-aligned across 486 pixels.
		lblNewLabel_1.setText( SwingMessages.lookupOrDefault(strings[4] )  + BuildInfo.getVersionText() + 
				" " + BuildInfo.getBuildTime());
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.RIGHT);
		lblNewLabel_1.setFont(new Font(strings[0], Font.PLAIN, 10));
		lblNewLabel_1.setBounds(32, 68, 486, 24);
		panel_1.add(lblNewLabel_1);
		
		JLabel lblNewLabel_2 = new JLabel(""); //$NON-NLS-1$
		lblNewLabel_2.setHorizontalAlignment(SwingConstants.CENTER);
		// The icon label spans the whole 528-pixel header panel and centers the icon. The version
		// line overlaps its lower part from y 68.
		lblNewLabel_2.setIcon(ResourceLoader.getIcon(false));
		lblNewLabel_2.setBounds(0, 0, 528, 72);
		panel_1.add(lblNewLabel_2);
		// 552 by 395 frames the two 528-wide panels placed at x 10, plus the window decorations.
		// Because setResizable(false) is set, the size stays fixed.
		this.setSize(552, 395);		

		// Centers the dialog relative to the parent window. CenterOnShowAdapter is also registered
		// to act when the dialog is shown.
		this.setLocationRelativeTo(this.parentWindow);
	}
	
	/**
	 * Adds four centered bold rows (name, customer, id and version at y 8, 28, 48 and 68), then
	 * caption/value pairs at y 178 to 205. It is called only when a current project exists.
	 */
	private void addDetailLabels(JPanel panel, ProjectInfo2 project) {
		
		JLabel lblProjectName = new JLabel( project.getDisplayName() );
		lblProjectName.setHorizontalAlignment(SwingConstants.CENTER);
		lblProjectName.setFont(new Font(strings[3], Font.BOLD, 14));
		lblProjectName.setBounds(10, 8, 528, 18);
		panel.add(lblProjectName);		
		
		JLabel lblCustomerId = new JLabel( project.getCustomer() );
		lblCustomerId.setHorizontalAlignment(SwingConstants.CENTER);
		lblCustomerId.setFont(new Font(strings[3], Font.BOLD, 14));
		lblCustomerId.setBounds(10, 28, 528, 18);
		panel.add(lblCustomerId);		
		
		JLabel lblProjectId = new JLabel( project.getProjectID() );
		lblProjectId.setHorizontalAlignment(SwingConstants.CENTER);
		lblProjectId.setFont(new Font(strings[3], Font.BOLD, 14));
		lblProjectId.setBounds(10, 48, 528, 18);
		panel.add(lblProjectId);		

		// The version row joins the looked-up caption, a separator from the table and the project
		// version.
		JLabel lblVersion = new JLabel( SwingMessages.lookupOrDefault(strings[11]) + 
				strings[21] + project.getVersion());
		lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
		lblVersion.setFont(new Font(strings[3], Font.BOLD, 14));
		lblVersion.setBounds(10, 68, 528, 18);
		panel.add(lblVersion);		
		
		
		JLabel lblProjectId_3 = new JLabel( SwingMessages.lookupOrDefault(strings[16]) );
		lblProjectId_3.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblProjectId_3.setBounds(10, 178, 56, 14);
		panel.add(lblProjectId_3);
		
		JLabel lblProjectDir = new JLabel( SwingMessages.lookupOrDefault(strings[17]) );
		lblProjectDir.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblProjectDir.setBounds(10, 191, 56, 14);
		panel.add(lblProjectDir);
		
		JLabel lblProjectDir_1 = new JLabel( SwingMessages.lookupOrDefault(strings[18]) );
		lblProjectDir_1.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblProjectDir_1.setBounds(10, 205, 56, 14);
		panel.add(lblProjectDir_1);
		
		// Shows the configuration name from profileSource beside the caption at y 178.
		JLabel lblProjectIdValue = new JLabel(profileSource.getConfig().getName());
		lblProjectIdValue.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblProjectIdValue.setBounds(62, 178, 276, 14);
		panel.add(lblProjectIdValue);
		
		Path p = project.getPath();
		
		// The project path label works like the directory label: the full path as tooltip and the
		// SwingStyles path listener.
		JLabel lblProjectDirValue12 = new JLabel(p.toString());
		lblProjectDirValue12.setToolTipText(p.toString());
		SwingStyles.addPathMouseListener(this, lblProjectDirValue12, p);
		lblProjectDirValue12.setFont(new Font(strings[6], Font.PLAIN, 10));
		lblProjectDirValue12.setBounds(62, 191, 342, 14);
		panel.add(lblProjectDirValue12);
	
	}

	/**
	 * Fills a pattern from the strings table with baseURL and the two encoded parameters. If the
	 * desktop or its BROWSE action is unsupported, it does nothing. A malformed result throws
	 * URISyntaxException.
	 */
	public static void browseUrl(String baseURL, String toolName, String version) throws IOException, URISyntaxException {
		String url = String.format(strings[12], baseURL, encodeParam(toolName), encodeParam(version));
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(new URI(url));
		}
	}
	
	private static final String encodeParam(String param) {
		try {
			// Encodes with URLEncoder using the charset named in the table, then applies a further
			// replace. An unsupported charset name becomes an unchecked RuntimeException.
			return java.net.URLEncoder.encode(param, strings[13]).replace("", strings[8]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void dispose() {
		// Unregisters before disposing so the owner stops routing keys here. This runs for Escape,
		// the close button (DISPOSE_ON_CLOSE) and direct calls.
		owner.removeKeyHandler(this);
		super.dispose();
	}
	
	@Override
	public boolean handleKey(java.awt.event.KeyEvent ke) {

		// Returns true for every key without acting on it. Escape is served by the root-pane
		// binding instead.
		return true;
	}

	/**
	 * Filled once by the static initializer. The class reads indices 0 to 21.
	 */
	private static final String[] strings;
	static {
		// Sized for 22 entries. The loop stores one entry per pass and would throw on a 23rd.
		String[] extracted = new String[22];
		
		int count = 0;
		// two encoded blocks of length-prefixed entries, each block with its own key
		String s = "";
		
		int n = s.length(), p = -1;
		// c1 is the length of the entry about to be read. The first length of each block is set
		// directly; each later length is the char that follows the previous entry.
		char c1 = 7;
		int key = 11;
		boolean secondBlock = false;
		for (;;) {
			p++;
			// p has been advanced past the previous length char, so the entry spans p to p+c1.
			String s2 = s.substring(p, p + c1);
			char[] ata = s2.toCharArray();
			int i = 0;
			do {
				int mask;
				// Each char is XORed with the block key combined with one of seven masks chosen by
				// its position modulo 7. For example, position 8 takes case 1.
				switch (i % 7) {
				case 0:
					mask = 125;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 108;
					break;
				default:
					mask = 31;
					break;
				}
				ata[i] = (char) (ata[i] ^ (key ^ mask));
				i++;
			} while (i < ata.length);
			s2 = new String(ata);
			// Interning lets equal entries share one String instance.
			s2 = s2.intern();
			extracted[count++] = s2;
			// A char remaining at p means another entry follows and gives its length. When the
			// first block runs out, the loop restarts on the second block with its own first
			// length and key. The loop ends after the second block.
			if ((p += c1) < n) {
				c1 = s.charAt(p);
			} else if (!secondBlock) {
				s = "";
				n = s.length();
				c1 = 23;
				p = -1;
				key = 48;
				secondBlock = true;
			} else {
				break;
			}
		}
		strings = extracted;		
	}

}
