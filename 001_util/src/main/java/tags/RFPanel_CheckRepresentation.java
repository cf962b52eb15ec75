package tags;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFTestType;

/**
 *
 * RFPanel_CheckRepresentation
 *
 * Panel giving a summary of the failed checks of one test type.
 */
public class RFPanel_CheckRepresentation extends JPanel
{

    private JLabel    lblResult;
    private JTextArea m_lblMainText;

    /**
     * Create the panel.
     */
    public RFPanel_CheckRepresentation(RFTestType type)
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        JPanel pnlAll = new JPanel();
        pnlAll.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        pnlAll.setAlignmentX(Component.RIGHT_ALIGNMENT);
        add(pnlAll);
        // Three columns; the main text and the hidden buttons row each span all three.
        pnlAll.setLayout(new MigLayout("", "[][grow,left][grow]", "[][grow][center]"));
        
        JLabel lblType = new JLabel("Type : ");
        lblType.setFont(new Font("Tahoma", Font.PLAIN, 15));
        pnlAll.add(lblType, "cell 0 0");
        
        lblResult = new JLabel();
        lblResult.setFont(new Font("Tahoma", Font.BOLD, 15));
        // A null type is shown as "Untitled" instead of failing.
        lblResult.setText(type != null ? type.getTranslatedName() : "Untitled");
        pnlAll.add(lblResult, "cell 1 0,growx");
        
        JPanel pnlMainInfo = new JPanel();
        pnlAll.add(pnlMainInfo, "cell 0 1 3 1,alignx left,aligny top");
                
        // Integer.MIN_VALUE is placeholder text until setMainText replaces it.
        m_lblMainText = new JTextArea("Nombre d'erreur(s) détectée(s) : " + Integer.MIN_VALUE);
        // Not opaque and not editable, so the text area looks like a label but still breaks lines
        // on newlines.
        m_lblMainText.setOpaque(false);
        m_lblMainText.setEditable(false);
        pnlMainInfo.add(m_lblMainText);
        
        //Hidden buttons panel, no buttons are created yet.
        JPanel pnlButtons = new JPanel();
        pnlAll.add(pnlButtons, "cell 0 2 3 1,grow");
        // The buttons row stays hidden; with zero buttons it would be empty anyway.
        pnlButtons.setVisible(false);

        createButtons(pnlButtons, 0);

        this.setVisible(true);
    }

    /**
     * Create and add buttons to panel.
     *
     * @param pnlButtons
     *            The panel to add buttons into.
     * @param numberOfButtons
     *            The number of buttons to create.
     */
    private void createButtons(JPanel pnlButtons, int numberOfButtons)
    {
        for (int i = 0; i < numberOfButtons; i++)
        {
            JButton btnNewButton = new JButton("New button");
            pnlButtons.add(btnNewButton);
        }
    }
    
    /**
     * Set main text.
     *
     * @param pMainText
     *            The text to place as main text.
     */
    public void setMainText(String pMainText)
    {
        this.setMainText(new String[] { pMainText });
    }

    /**
     * Set main text.
     *
     * @param mainTextSentences
     *            The text to place as main text.
     */
    public void setMainText(String[] mainTextSentences)
    {
        StringBuilder sb = new StringBuilder("");
        for (String text : mainTextSentences)
        {
            // Every sentence, the last one included, ends with a newline.
            sb.append(text + "\n");
        }
        this.m_lblMainText.setText(sb.toString());
        this.m_lblMainText.repaint();
    }

    public String getMainText()
    {
        return m_lblMainText.getText();
    }
    
    /**
     * 
     * @param theTest the check to get file from.
     * @return part of main text concerning file fullName.
     */
    public static String getFileOfOccurence(IRFIntegrityCheck theTest){
        // Same output as the String overload, taking the name from the check.
        return "Dans le fichier : " + theTest.getFileName() + "\n";
    }

    /**
     *
     * @param fileName the name of the file.
     * @return part of main text concerning file fullName.
     */
    public static String getFileOfOccurence(String fileName){
        return "Dans le fichier : " + fileName + "\n";
    }
    
    /**
     * 
     * @param numberOfWrongChecks the number of errors detected.
     * @return a String representing number of errors detected.
     */
    public static String getNumberOfOccurencesString(int numberOfWrongChecks){
        return "Nombre d'erreur(s) détectée(s) : " + numberOfWrongChecks + "\n" ;
    }
    
    /**
     * 
     * @param errorsLines the number of lines to get errors from.
     * @return the String for representation of error line(s) to user.
     */
    public static String getErrorsLinesString(List<Integer> errorsLines){
        // Joins the numbers with ", " and ends with "." for the last one, e.g. [3, 7, 12] gives
        // "3, 7, 12."; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        
        int count = 0;
        final int maxLength = errorsLines.size();
        
        for (int l : errorsLines)
        {
            // Compares the position, not the value, so repeated line numbers are still separated
            // correctly.
            if(count<maxLength - 1)
                sb.append(l + ", ");
            else
                sb.append(l + ".");

            count++;
        }
        
        return "\tLigne(s) en erreur : " + sb.toString() + "\n";
    }
}
