package main.launch.licenceagreement;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import system.MySurveyConfiguration;

import util.MarkDownUtil;
import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * Shows the licence text and keeps the dialog up until the user agrees or confirms the exit.
 */
public class Dialog_UsageAgreement {

  /**The default folder that contains the different licenseagreement languages */
  private static final Path LICAGREEMENT_FOLDER_PATH = Paths.get("PROGRAMDATA/cgu");

  /**
   * Shows the license agreement dialog. Handles if the license agreement file is missing
   * @param toLicAgreementFolder      The path of the license agreement file.
   * @param msConfig                  The used mysurvey config.
   */
  public static void createAndShow(Path toLicAgreementFolder, MySurveyConfiguration msConfig) {       
    new Dialog_UsageAgreement().show(toLicAgreementFolder, msConfig); 
  }

  /**
   * Abort the license agreement in a clean way.
   */
  private void abortAgreement(JDialog dialog) {
    
    Object[] optionsText = { RvTranslation.getString("DialogOptions.ok"), RvTranslation.getString("DialogOptions.cancel") };

    int confirm = JOptionPane.showOptionDialog(dialog, RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogText"), RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionsText, null);
    // Index 0 is the OK option, so confirming exits the JVM with status -2; cancelling returns to
    // the agreement loop.
    if (confirm == 0) {
      System.exit(-2);
    }
  }

  /**
   * Informs MySurvey config that the license agreement was agreed.
   * @param licVersionDate     The date version of the license agreement.
   */
  private void agreeAction(Date licVersionDate, MySurveyConfiguration msConfig) {
    // Stores the licence version date in the configured format; nothing is stored without a
    // config.
    if (msConfig != null) msConfig.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(licVersionDate));
  }

  /**
   * Find in the master folder with the language that was initalised.
   * 
   * @param msConfig            The used mysurvey config.
   * @return the matching license agreement file, or null if none was found
   */
  public static Path getAppropriateLicLanguage(MySurveyConfiguration msConfig) {
    
    // Install folder name
    File licFolder = null;      
    
    // The development environment resolves the relative folder from the working directory;
    // otherwise it is appended directly to the application path.
    if(RvDebug.isDevelopmentEnvironment()) {
      licFolder = LICAGREEMENT_FOLDER_PATH.toFile();
    
    } else {
      licFolder = new File(msConfig.get_APPLICATION_PATH() + LICAGREEMENT_FOLDER_PATH.toString());
    }
    
    Rvlog.logger.info("check CGU in : " + licFolder.toString());
    
    if(licFolder.isDirectory()) {
      
      // Returns the first file whose name contains the user language code, so the file order
      // decides which file wins when several match.
      for(File file : licFolder.listFiles()) {
        if (msConfig != null && file.getName().contains(MySurveyConfiguration.get_USERLANGUAGE())) {
          return file.toPath();
          }
      }
    } 
    
    // Reached both when the folder is missing and when no file matches the language.
    Rvlog.logger.error(LICAGREEMENT_FOLDER_PATH + " isn't a folder. Please give the license agreement's folder path.");
    
    JOptionPane errorPane = new JOptionPane(RvTranslation.getString("Dialog_UsageAgreement.ttc.Error"), JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { "OK" }, null);

    JDialog errorMessage = errorPane.createDialog(RvTranslation.getString("Dialog_UsageAgreement.ttc.ErrorDialogTitle"));
    errorMessage.setModal(true);
    errorMessage.setVisible(true);
    errorMessage.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // A null result makes show() log and return without showing anything.
    return null;
  }
  
  /**
   * Runs the license agreement. Shows the text of given file.
   * Shows if the agreement was successful.
   * @param toLicAgreementFile The *.md file that contains the license agreement.
   * @param msConfig           The used mysurvey config.
   */
  private void show(Path toLicAgreementFile, MySurveyConfiguration msConfig) {
    
    if(toLicAgreementFile == null) {
      Rvlog.logger.error("An error happened while finding the license agreement file.");
      return;
    }
    
    JTextPane m_text = new JTextPane();
    m_text.setContentType("text/html");
    
    /** Match stylesheet with non html tags */
    m_text.setFont(new Font("Arial", Font.PLAIN, 15));
    m_text.setEditable(false);
    
    /** Create text from .md file */
    m_text.setText(MarkDownUtil.parseFile(toLicAgreementFile));
    
    JScrollPane scrollPaneText = new JScrollPane(m_text);
    scrollPaneText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPaneText.setPreferredSize(new Dimension(400, 300));
    
    // Icons
    String path = "icons/dialogues/";
    
    /** Variable set to true, if agreement is finished. */
    AtomicBoolean isFinished = new AtomicBoolean(false);

    JButton cancelButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelButton"));
    cancelButton.setIcon(RvIconHelper.setImageIcon(path, "check_cancel.png", 16));
    JButton agreeButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.AgreeButton"));
    agreeButton.setIcon(RvIconHelper.setImageIcon(path, "check_ok.png", 16));

    // Custom buttons replace the standard option buttons, so the JOptionPane value is never set by
    // a click; the listeners do all the work.
    JOptionPane licAgreement = new JOptionPane(scrollPaneText, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[] { agreeButton, cancelButton }, null);

    JDialog dialog = licAgreement.createDialog(null, RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle"));
    
    cancelButton.addActionListener(e -> abortAgreement(dialog));
       
    // Agreeing ends the loop even when no date can be parsed; the date is saved only when one is
    // found.
    agreeButton.addActionListener(e -> {
      Date date = RvConfiguration.parseLicAgreementDate(toLicAgreementFile);
      if(date != null) {
        agreeAction(date, msConfig);  
      } 
      isFinished.set(true);
      dialog.setVisible(false);
    });
    
    dialog.setAutoRequestFocus(false);
    
    // Closing the dialog any other way returns here and shows it again, so only Agree or a
    // confirmed exit leaves the loop.
    while(!isFinished.get()) {
       
      dialog.setVisible(true);
      dialog.toFront();
      dialog.setPreferredSize(new Dimension(400, 400));
      licAgreement.getValue();
    }
  }
}
