/*
 * Builds and manages a Swing window that reports the result of the latest functional-marker import
 * held by an RvRFio instance. The constructor reads the imported count, the latest log file and
 * the latest RFChecks from that instance, then lays out a header with a clickable log-file link, a
 * scrollable list of per-type summaries and a close button. The list is filled by walking every
 * RFTestType, keeping only failed checks, and turning each non-empty group into an
 * RFPanel_CheckRepresentation whose text groups line numbers by file. The close button only hides
 * the frame, so show() can redisplay the same instance, which get() exposes.
 */
package tags;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.util.Strings;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFChecks;
import tags.checks.RFTestType;
import tags.io.RvRFio;

import util.HyperPath;
import util.RvTranslation;
import util.logging.Rvlog;

/**
 * <pre>
 * RFFrame_ImportResult
 * 
 * Frame which presents informations about RF latest importation.
 * </pre>
 */
public class RFFrame_ImportResult implements Supplier<JFrame>
{
    private JPanel                   m_contentPane;
    /**
     * Header label whose text is first set here and then overwritten through setHeaderText during
     * construction.
     */
    private JLabel                   m_lblHeader;
    /**
     * Final frame built once in the constructor; show(), the close button, the cursor handlers and
     * get() all act on this same instance.
     */
    private final JFrame             m_frame;
    private JLabel                   m_lblLogFile;

    /**
     * Create the frame.
     * 
     * @param parentFrame Where to center frame.
     * @param pRvIORFInstance Instance of {@link RvRFio} to get results from.
     */
    public RFFrame_ImportResult(Component parentFrame, RvRFio pRvIORFInstance)
    {
        m_frame = new JFrame("Résultat de l'import de " + pRvIORFInstance.getImportedRFNumber() + " Repères fonctionnels");
        m_contentPane = new JPanel();
        m_frame.setContentPane(m_contentPane);
        m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Three rows: a fixed 80-unit header, then the checks list and the close panel, which both
        // grow.
        m_contentPane.setLayout(new MigLayout("", "[grow]", "[80.00][grow][grow]"));
        // Read early but only used at the end to size the frame relative to the screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "[407.00]", "[]"));
        m_contentPane.add(panel, "cell 0 0,grow");
        
        m_lblHeader = new JLabel("Nombre de repères fonctionnels importés :");
        panel.add(m_lblHeader, "cell 0 0");
        
        // Only the file name is shown in the label; the full path goes to the tooltip, and the
        // click handler calls getlatestLogFile again when clicked instead of reusing this value.
        Path logfileName = pRvIORFInstance.getlatestLogFile().getFileName();
        
        // HTML lets the file name render underlined and bold so the label reads as a link.
        m_lblLogFile = new JLabel("<html>Raccourci vers le fichier d'erreurs : <u><b>" + logfileName + "</b></u></html>");
        m_lblLogFile.setToolTipText(pRvIORFInstance.getlatestLogFile().toString());
        panel.add(m_lblLogFile, "cell 0 1");
        
        m_lblLogFile.addMouseListener(new MouseAdapter() 
        {
          @Override
          public void mouseClicked(MouseEvent e) 
          {
              HyperPath.open(pRvIORFInstance.getlatestLogFile());
          }
          
          @Override
          public void mouseEntered(MouseEvent e)
          {
              // The cursor is set on the whole frame, and mouseExited puts the default back, so
              // the hand shows only while the pointer is over the label.
              m_frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          }
          @Override
          public void mouseExited(MouseEvent e)
          {
              m_frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        });
        
        
        JPanel pnlRFChecksList = new JPanel();
        
        JScrollPane scrollPane = new JScrollPane(pnlRFChecksList);
        scrollPane.setViewportBorder(new LineBorder(new Color(0, 0, 0)));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Multiplies the scroll step by ten so wheel scrolling moves faster; a unit increment of 1
        // becomes 10.
        verticalScrollBar.setUnitIncrement(10 * verticalScrollBar.getUnitIncrement());
        pnlRFChecksList.setLayout(new BoxLayout(pnlRFChecksList, BoxLayout.Y_AXIS));

        // Replaces the label text set above with the same prefix followed by the imported count.
        setHeaderText("Nombre de repères fonctionnels importés :" + pRvIORFInstance.getImportedRFNumber());
        
        // Must run before the glue below, so that the check panels come first in the vertical box.
        runListAndPrepareRepresentationOfRelevantChecks(pRvIORFInstance.getLatestRFChecks(), pnlRFChecksList);
        
        //Push all checks into up end.
        Component verticalGlue = Box.createVerticalGlue();
        pnlRFChecksList.add(verticalGlue);
        
        m_contentPane.add(scrollPane, "cell 0 1,grow");
        
        JLabel lblErrorInfo = new JLabel("Exception(s) relevée(s) :");
        lblErrorInfo.setHorizontalAlignment(SwingConstants.CENTER);
        // The column header stays fixed above the list while its content scrolls.
        scrollPane.setColumnHeaderView(lblErrorInfo);
        
        JPanel closePanel = new JPanel();
        m_contentPane.add(closePanel, "cell 0 2,grow");
        closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));
        
        Component horizontalGlue = Box.createHorizontalGlue();
        closePanel.add(horizontalGlue);

        JButton btnClose = new JButton(RvTranslation.getString("RFFrame_ImportResult.ttc.closeWindow"));
        // Hides instead of disposing, which keeps m_frame reusable by show().
        btnClose.addActionListener(e -> m_frame.setVisible(false));

        closePanel.add(btnClose);
        
        m_frame.pack();
        // Centering is computed from the packed size; the screen-relative size below is applied
        // afterwards, so a 1920x1080 screen gives a 640x720 frame.
        m_frame.setLocationRelativeTo(parentFrame);
        m_frame.setSize(new Dimension(screenSize.width / 3, (screenSize.height * 2) / 3));
    }

    /**
     * Show main {@link JFrame} to user.
     */
    public void show()
    {
        m_frame.setVisible(true);
        m_frame.toFront();
        m_frame.repaint();
        m_frame.requestFocus();
    }

    /**
     * Browse result of last importation and prepare view of all
     * {@link RFTestType#values()}
     *
     * @param pCheckInstance
     *            The instance of {@link RFChecks} to browse.
     * @param pnlRFChecksList
     *            The list panel to store representation of checks into.
     */
    private void runListAndPrepareRepresentationOfRelevantChecks(RFChecks pCheckInstance, JPanel pnlRFChecksList)
    {
        for (RFTestType type : RFTestType.values())
        {
            // A null RFChecks stops the loop on its first pass, so only an error is logged and no
            // panel is added.
            if (pCheckInstance == null)
            {
                Rvlog.logger.error("L'instance de RFChecks est null.");
                break;
            }
            List<IRFIntegrityCheck> allIntegrityTestsForType = pCheckInstance.getAllIntegrityTestsForType(type);

            // Keeps failed checks in the order returned for this type, which decides how they are
            // grouped by file later.
            List<IRFIntegrityCheck> allFailedIntegrityTestsForType = new ArrayList<>();

            int numberOfFailed = 0;

            for (IRFIntegrityCheck check : allIntegrityTestsForType)
            {
                if (!check.passTest())
                {
                    numberOfFailed++;
                    allFailedIntegrityTestsForType.add(check);
                }
            }

            // Types with no failed check add no panel at all.
            if (numberOfFailed != 0)
            {
                createRepresentationIfRelevant(pnlRFChecksList, type, numberOfFailed, allFailedIntegrityTestsForType);
            }
        }
    }

    /**
     * Will add to pnlRFChecksList {@link RFPanel_CheckRepresentation} to give a
     * summary of failed check.
     *
     * @param pnlRFChecksList
     *            The panel to store the representation into.
     * @param type
     *            The {@link RFTestType} to display.
     * @param numberOfFailed
     *            The number of failed check for <code>type</code>.
     * @param listOfChecksFailedByType
     *            The list of checks that have failed.
     */
    private void createRepresentationIfRelevant(JPanel pnlRFChecksList, RFTestType type, int numberOfFailed, List<IRFIntegrityCheck> listOfChecksFailedByType)
    {
        RFPanel_CheckRepresentation pnlCheckRepresentation = new RFPanel_CheckRepresentation(type);

        StringBuilder sb = new StringBuilder();

        List<Integer> listOfLines = new ArrayList<>();

        sb.append(RFPanel_CheckRepresentation.getNumberOfOccurencesString(numberOfFailed));
        // An empty name marks the first iteration, so the first check never flushes a group.
        String currentFileName = "";
        for (IRFIntegrityCheck check : listOfChecksFailedByType)
        {
            if (!Strings.isEmpty(currentFileName))
            {
                if (!currentFileName.equals(check.getFileName()))
                {
                    if (Strings.isNotEmpty(currentFileName))
                    {
                        sb.append(RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
                        sb.append(RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));
                    }
                    //Reset list.
                    listOfLines.clear();
                }
            }
            // Added after any flush, so this line starts or extends the current file's group.
            listOfLines.add(check.getLineNumber());
            currentFileName = check.getFileName();
        }

        // Flushes the last group; callers only pass a non-empty list, so at least one group is
        // always written.
        sb.append(RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
        sb.append(RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));

        pnlCheckRepresentation.setMainText(sb.toString());

        pnlRFChecksList.add(pnlCheckRepresentation);
    }

    /**
     * Set small text over check list.
     *
     * @param pMainText
     *            The text to place on the top of check list.
     */
    public void setHeaderText(String pMainText)
    {
        // Delegates to the array form, which appends a newline after the text.
        this.setHeaderText(new String[] { pMainText });
    }

    /**
     * 
     * @return Header text over check list.
     */
    public String getHeaderText()
    {
        // Returns the text as stored by setHeaderText, including its trailing newline.
        return m_lblHeader.getText();
    }

    /**
     * Set small text over check list.
     *
     * @param mainTextSentences
     *            The text to place on the top of check list.
     */
    public void setHeaderText(String[] mainTextSentences)
    {
        StringBuilder sb = new StringBuilder("");
        // Every entry gets a trailing newline, the last one too; {"a","b"} becomes "a\nb\n".
        for (String text : mainTextSentences)
        {
            sb.append(text + "\n");
        }
        this.m_lblHeader.setText(sb.toString());
        this.m_lblHeader.repaint();
    }

    @Override
    public JFrame get()
    {
        // Returns the single frame created in the constructor, not a new one.
        return m_frame;
    }
}
