/*
 * Undecorated startup window that shows the project's customer, owner and name, the user name, the
 * project and user folder paths, the UI language and the license version, plus a progress label
 * and bar. As an IRvTaskProgressListener it receives step text and a 0-to-1 progress value and
 * hides itself on end(). The window can be dragged from any point: mousePressed stores the grab
 * offset in a static field, and mouseDragged moves the window so that offset stays under the
 * cursor. A null project, or an IllegalArgumentException or SecurityException during construction,
 * ends the JVM.
 */
package main.launch;

import app.project.MySurveyProject;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import tasks.IRvTaskProgressListener;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class MySurveySplashScreen extends JFrame implements IRvTaskProgressListener, IEventConsumer.KeyboardOnly {

	private static final long	serialVersionUID	= 1L;
	private MySurveyConfiguration			m_MySurvey_Config;
	static Rv_Resourceloader		m_resourceloader	= new Rv_Resourceloader();

	static boolean					isRegistered;

	private RvProgressBar				progressBarPanel;
	private JLabel					labelProgress;

	/**
	 * Offset of the press point inside the window; it is null while no button is held and is
	 * shared by all instances because it is static.
	 */
	static	Point				mouseDownCompCoords;


	public void setStepText(String stepDesc) {
		// This replaces the "TEST" placeholder the label is created with.
		this.labelProgress.setText(stepDesc +" ");
	}

	@Override
	public void setProgres0to1(double progress) {
		int max = this.progressBarPanel.progressBar().getMaximum();
		int min = this.progressBarPanel.progressBar().getMinimum();
		double prog = (max - min) * progress;
		this.progressBarPanel.progressBar().setValue((int) (min + prog));
	}

	@Override
	public void end() {
		// The frame is only hidden, not disposed.
		setVisible(false);

	}

	public MySurveySplashScreen(MySurveyConfiguration mySurveyConfigParam, String appNameParameter,MySurveyProject project) {

		try {
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
			this.m_MySurvey_Config = mySurveyConfigParam;
			Container container = getContentPane();
			// Closing this frame ends the whole application.
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			setTitle(appNameParameter);

			// setUndecorated must come before the frame becomes displayable, which pack() below
			// causes; otherwise Swing throws IllegalComponentStateException.
			setUndecorated(true);

			// Reset here because the static field may still hold a value from an earlier instance.
			mouseDownCompCoords = null;

			addMouseListener(
			            new MouseListener()
			            {
			                @Override
			                public void mouseReleased(MouseEvent e)
			                {
			                	MySurveySplashScreen.mouseDownCompCoords = null;
			                }

			                @Override
			                public void mousePressed(MouseEvent e)
			                {
			                	MySurveySplashScreen.mouseDownCompCoords = e.getPoint();
			                }

			                @Override
			                public void mouseExited(MouseEvent e)
			                {
			                }

			                @Override
			                public void mouseEntered(MouseEvent e)
			                {
			                }

			                @Override
			                public void mouseClicked(MouseEvent e)
			                {
			                }
			            });

			    addMouseMotionListener(
			            new MouseMotionListener()
			            {
			                @Override
			                public void mouseMoved(MouseEvent e)
			                {
			                }

			                @Override
			                public void mouseDragged(MouseEvent e)
			                {
			                    // Keep the grabbed point of the window under the cursor
			                    Point currCoords = e.getLocationOnScreen();
			                    // Pressing at (40, 10) inside the window and dragging the cursor
			                    // to screen point (500, 300) places the window at (460, 290).
			                    setLocation(currCoords.x - MySurveySplashScreen.mouseDownCompCoords.x, currCoords.y - MySurveySplashScreen.mouseDownCompCoords.y);
			                }
			            });
			// There is one fixed 508-pixel column and three rows: logo (80px), project info
			// (157px, growing) and progress (at least 40px).
			getContentPane().setLayout(new MigLayout("", "[:508px:508px]", "[80px][157px,grow][40px:n]"));

			JPanel panel_projectInfo = new JPanel();
			panel_projectInfo.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			panel_projectInfo.setBackground(UIManager.getColor("TabbedPane.background"));
			container.add(panel_projectInfo, "cell 0 1,grow");
			panel_projectInfo.setLayout(new MigLayout("", "[:508px:508px,grow]", "[108.00px][14px][]"));

			JPanel panel = new JPanel();
			panel_projectInfo.add(panel, "cell 0 0,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[25px:n][25px:n][25px:n]"));

			// The missing-project check exits with status 1 before any project getter is called
			// below.
			if (project == null) {
				Rvlog.logger.error("No project could be determined. shutting down");
				System.exit(1);
			}

			JLabel label_title1 = new JLabel(project.getCustomer());
			panel.add(label_title1, "cell 0 0,alignx center");
			label_title1.setHorizontalAlignment(SwingConstants.CENTER);
			label_title1.setFont(new Font("Verdana", Font.BOLD, 14));

			JLabel label_title2 = new JLabel(project.getProjectOwner() + "  -  " + project.getName());
			panel.add(label_title2, "cell 0 1,alignx center");
			label_title2.setHorizontalAlignment(SwingConstants.CENTER);
			label_title2.setFont(new Font("Verdana", Font.BOLD, 14));

			JLabel label_title3 = new JLabel(Translation.getString("PM_RvProject.ttc.infoTextDef") + " - " + project.getName());
			panel.add(label_title3, "cell 0 2,alignx center");
			label_title3.setHorizontalAlignment(SwingConstants.CENTER);
			label_title3.setFont(new Font("Verdana", Font.BOLD, 14));

			JPanel panel_1 = new JPanel();
			panel_projectInfo.add(panel_1, "cell 0 2,grow");
			panel_1.setLayout(new MigLayout("", "[50px:n:50px][grow]", "[20px:n][20px:n][20px:n]"));

			JLabel lblUser = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUser"));
			panel_1.add(lblUser, "cell 0 0");
			lblUser.setFont(new Font("Tahoma", Font.PLAIN, 10));

			// user name label value
			JLabel label_user = new JLabel(this.m_MySurvey_Config.get_USER_NAME());
			panel_1.add(label_user, "cell 1 0,growx");
			label_user.setFont(new Font("Tahoma", Font.PLAIN, 10));

			JLabel lblProjet = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblProjet"));
			panel_1.add(lblProjet, "cell 0 1");
			lblProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));

			// project path label value
			JLabel lblProject = new JLabel(project.getPathAsString());
			panel_1.add(lblProject, "cell 1 1");
			lblProject.setToolTipText(lblProject.getText());
			lblProject.setFont(new Font("Tahoma", Font.PLAIN, 10));

			// add link action listener
			lblProject.setMaximumSize(new Dimension(430, 20));
			RvUtilComponent.addLinkTo(this, lblProject, project.getPath());

			JLabel lblUserFolder = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUserFolder"));
			panel_1.add(lblUserFolder, "cell 0 2");
			lblUserFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));

			Path pathUser = this.m_MySurvey_Config.get_COMPUTED_USER_PATH(project,false);

			// user folder label value
			JLabel labelFolder = new JLabel(pathUser.toString());
			panel_1.add(labelFolder, "cell 1 2,growx");
			labelFolder.setToolTipText(labelFolder.getText());
			labelFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));

			// add link action listener
			labelFolder.setMaximumSize(new Dimension(430, 20));

			RvUtilComponent.addLinkTo(this, labelFolder, pathUser);

			// logo panel
			JPanel panel_logo = new JPanel();
			panel_logo.setBorder(null);
			getContentPane().add(panel_logo, "cell 0 0,grow");
			panel_logo.setLayout(new MigLayout("", "[55px,grow][286px,grow]", "[76px][]"));

			// logo
			JLabel lblLogo = new JLabel("");
			lblLogo.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(false));
			// "cell 0 0 2 1" makes the logo span both columns of the first row.
			panel_logo.add(lblLogo, "cell 0 0 2 1,alignx center,aligny top");

			Locale locale = Translation.getLocale();

			// The language is named in its own language, for example "français" for a French
			// locale.
			String displayLanguage = locale.getDisplayLanguage(locale);
			// display language label
			JLabel lblLanguage = new JLabel();
			lblLanguage.setText(displayLanguage);
			lblLanguage.setHorizontalAlignment(SwingConstants.LEFT);
			lblLanguage.setFont(new Font("Verdana", Font.ITALIC, 9));
			panel_logo.add(lblLanguage, "cell 0 1,growx,aligny bottom");

			JLabel lblVersion = new JLabel();
			// The version text is the translated prefix, the license version name, the program
			// version and its version date; a safe-mode suffix is added when that feature is
			// available.
			String sVersion = RvTranslation.getString("MySurveySplashScreen.ttc.lblVersion") + this.m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName() + " - "
					+ MySurvey_versionInfo.getMySurveyVersion() +   " - "+MySurvey_versionInfo.getMySurveyVersionDate() ;
			if (Feature.SafeMode.isAvailable()) {
				sVersion += " (" + RvTranslation.getString("RvFunctionManager.ttc.safeMode") + ")";
				
			}	
			lblVersion.setText(sVersion);
			lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
			lblVersion.setFont(new Font("Verdana", Font.ITALIC, 9));

			panel_logo.add(lblVersion, "cell 1 1,growx,aligny bottom");

			// progress panel
			JPanel panel_progress = new JPanel();
			getContentPane().add(panel_progress, "cell 0 2,growx,aligny bottom");
			panel_progress.setLayout(new MigLayout("ins 0", "[:508px:508px]", "[13px][::20px]"));

			this.labelProgress = new JLabel("TEST");
			this.labelProgress.setFont(new Font("Tahoma", Font.ITALIC, 10));
			panel_progress.add(this.labelProgress, "flowy,cell 0 0,grow");

			this.progressBarPanel = new RvProgressBar();
			this.progressBarPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			this.progressBarPanel.progressBar().setBounds(10, 260, 348, 18);
			panel_progress.add(this.progressBarPanel.progressBar(), "cell 0 1,growx");

			setSize(508, 375);

			pack();
			// Centering happens after pack() so that it uses the final packed size.
			this.setLocationRelativeTo(null);

			// On touch screens the splash is kept above other windows.
			if (Feature.TOUCH_SCREEN.isAvailable()) {

				setAlwaysOnTop(true);
				this.toFront();

			}

		} catch (IllegalArgumentException | SecurityException e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.info("exit application...");
			System.exit(0);
		}

	}


	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;

	}
}
