/*
 * Shows a Swing panel describing the element currently selected in FerraillageModule: a header of
 * caption/value cells (name, type and three status icons), then a compliance table with one row
 * per criterion the element is concerned by. Every path that refreshes the panel ends in
 * updateContent, which empties the inner panel m_jPanel and rebuilds it from scratch. These paths
 * are setItem, refresh, node selection, element modification and the show and resize events.
 * updateContent sets the icon fields m_iconDetecte and m_iconCP before afficheHeader reads them,
 * so the header depends on that order. Icons are loaded once in the constructor, and cell colours
 * are chosen by comparing icon references against them.
 */
package gallerix.epr2;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.swing.MigLayout;

import gallerix.epr2.FerraillageConfig.ComplianceCriteria;
import gallerix.epr2.FerraillageConfig.ComplianceLevel;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class FerraillageInfoPanel extends JPanel
{
    private ImageIcon m_iconUNKNOWN;
    private ImageIcon m_iconOK;
    private ImageIcon m_iconPOK;
    private ImageIcon m_iconKO;
    private ImageIcon m_iconAUTO;
    private ImageIcon m_iconMANUAL;

    private static final String DIR = "DAC/ICONS/";
    /**
     * Stays null, so a cell given this icon shows none. getComformityIcon returns it for
     * COMPLIANCE_NOT_ASKED.
     */
    private ImageIcon m_iconNONE=null;

    /**
     * Holds every generated cell. It is cleared and refilled on each update rather than patched.
     */
    private JPanel m_jPanel=new JPanel();

    private FerraillageElement m_elem=null;
    private HTMLEditorKit m_kit=new HTMLEditorKit();
    private ImageIcon m_iconLocalise=m_iconKO;
    private ImageIcon m_iconDetecte=m_iconKO;
    private ImageIcon m_iconCS=m_iconUNKNOWN;
    private ImageIcon m_iconCP=m_iconUNKNOWN;
    private ImageIcon m_iconUniqueKeyCP=m_iconUNKNOWN;
    private String m_sideTxt;

    /**
     * If any icon fails to load, the exception is only logged, and that icon and any not yet
     * assigned stay null.
     */
    public FerraillageInfoPanel()
    {
        String resourcedir_DAC = (new StringBuilder()).append("DAC").append("/").append("ICONS").append("/").toString();
        try
        {
            m_iconAUTO = RvIconHelper.setImageIcon(resourcedir_DAC, "auto.png", 16);
            m_iconUNKNOWN = RvIconHelper.setImageIcon(resourcedir_DAC, "unknown16x16.png", 16);
            m_iconOK = RvIconHelper.setImageIcon(resourcedir_DAC, "ok.png", 16);
            m_iconPOK = RvIconHelper.setImageIcon(resourcedir_DAC, "pok.png", 16);
            m_iconKO = RvIconHelper.setImageIcon(resourcedir_DAC, "error.png", 16);
            m_iconMANUAL = RvIconHelper.setImageIcon(resourcedir_DAC, "manual.png", 16);
        } catch (Exception e)
        {
            Rvlog.logger.error((new StringBuilder()).append("erreur Url : ").append(e.getMessage()).toString());
        }
        // The outer layout lets the single inner panel fill the whole component.
        setLayout(new MigLayout("fill"));
        add(m_jPanel, "grow");
        m_elem = null;
        // Showing or resizing the component triggers a full rebuild, so the content is re-read
        // from the module each time it becomes visible or changes size.
        addComponentListener(new ComponentListener()
        {

            public void componentShown(ComponentEvent e)
            {
                updateContent();
            }

            public void componentResized(ComponentEvent e)
            {
                updateContent();
            }

            public void componentMoved(ComponentEvent e)
            {
            }

            public void componentHidden(ComponentEvent e)
            {
            }
        });
        // The initial build is guarded so a failure while reading the module's selection does not
        // abort construction.
        try
        {
            updateContent();
        } catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public void refresh()
    {
        updateContent();
    }

    /**
     * The element is stored, but updateContent reads FerraillageModule.getSelectedElement(), so
     * the displayed content follows the module's selection rather than this argument.
     */
    public void setItem(FerraillageElement elem)
    {
        m_elem = elem;
        updateContent();
    }

    /**
     * Adds two cells to m_jPanel: a bold caption and its value. The caption has no right border
     * and the value has no left border, so the pair reads as one grey box. Extra constraints are
     * appended after "grow"; for example, span 2 with wrap gives "gap after 5px, grow, wrap, span
     * 2". The wrap ends the layout row.
     */
    private void createEtiquetteTexte(String labelGras, String labelData, int mySpan, boolean isWrap)
    {
        try
        {
            JLabel jlabelGras = new JLabel("");
            JLabel jlabelData = new JLabel("");
            String add = "";
            // A null value is shown as blank text instead of the word "null".
            if (labelData == null || (labelData != null && labelData == ""))
                labelData = "";
            jlabelGras.setText(labelGras);
            jlabelGras.setOpaque(true);
            jlabelGras.setBackground(new Color(240, 240, 240));
            jlabelGras.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
            // The bold caption sits against its value cell.
            jlabelGras.setHorizontalAlignment(SwingConstants.RIGHT);
            makeBold(jlabelGras);
            m_jPanel.add(jlabelGras, "gap before 5px, grow");
            // The leading space keeps the value text off the box's left edge.
            jlabelData.setText((new StringBuilder()).append(" ").append(labelData).toString());
            jlabelData.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));
            jlabelData.setOpaque(true);
            jlabelData.setBackground(new Color(240, 240, 240));
            if (isWrap)
                add += ", wrap";
            if (mySpan > 0)
                add += (new StringBuilder()).append(", span ").append(mySpan).toString();
            m_jPanel.add(jlabelData, (new StringBuilder()).append("gap after 5px, grow").append(add).toString());
        } catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    private void createEtiquetteTexte(String labelGras, String labelData)
    {
        try
        {
            createEtiquetteTexte(labelGras, labelData, 0, false);
        } catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    private void createEtiquetteTexte(String labelGras, String labelData, boolean isWrap)
    {
        createEtiquetteTexte(labelGras, labelData, 0, isWrap);
    }

    /**
     * Like createEtiquetteTexte, but the value cell shows an icon. Both cells take a background
     * picked by icon identity: light red for KO, light green for OK, light yellow for partial, and
     * the default grey for anything else, including a null icon.
     */
    private void createEtiquetteIcone(String labelGras, ImageIcon iconData, int mySpan, boolean isWrap)
    {
        JLabel jlabelGras = new JLabel();
        JLabel jlabelData = new JLabel();
        String add = "";
        jlabelGras.setText(labelGras);
        jlabelGras.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
        jlabelGras.setHorizontalAlignment(SwingConstants.RIGHT);
        jlabelGras.setOpaque(true);
        Color couleurDeFond = new Color(240, 240, 240);
        makeBold(jlabelGras);
        m_jPanel.add(jlabelGras, "gap before 5px, grow");
        jlabelData.setIcon(iconData);
        jlabelData.setOpaque(true);
        // These checks compare references, so only the exact icon instances loaded in the
        // constructor get coloured.
        if (iconData == m_iconKO)
            couleurDeFond = new Color(255, 220, 220);
        if (iconData == m_iconOK)
            couleurDeFond = new Color(230, 255, 230);
        if (iconData == m_iconPOK)
            couleurDeFond = new Color(255, 255, 230);
        jlabelGras.setBackground(couleurDeFond);
        jlabelData.setBackground(couleurDeFond);
        jlabelData.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));
        // Here span is appended before wrap, e.g. "gap after 5px, grow, span 2, wrap".
        if (mySpan > 0)
            add += (new StringBuilder()).append(", span ").append(mySpan).toString();
        if (isWrap)
            add += ", wrap";
        m_jPanel.add(jlabelData, (new StringBuilder()).append("gap after 5px, grow").append(add).toString());
    }

    private void createEtiquetteIcone(String labelGras, ImageIcon iconData)
    {
        createEtiquetteIcone(labelGras, iconData, 0, false);
    }

    private void createEtiquetteIcone(String labelGras, ImageIcon iconData, boolean isWrap)
    {
        createEtiquetteIcone(labelGras, iconData, 0, isWrap);
    }

    private void createEtiquetteIcone(String labelGras, ImageIcon iconData, int mySpan)
    {
        createEtiquetteIcone(labelGras, iconData, mySpan, false);
    }

    /**
     * Passes each CSS rule, in array order, to the stylesheet of m_kit. By default HTMLEditorKit's
     * stylesheet is shared by all its instances, so the rules can reach other HTML views. A null
     * array throws at rules.length.
     */
    public void addStyles(String rules[])
    {
        StyleSheet styleSheet = m_kit.getStyleSheet();
        String ruleArray[] = rules;
        int count = rules.length;
        for (int j = 0; j < count; j++)
        {
            String rule = ruleArray[j];
            styleSheet.addRule(rule);
        }

    }

    /**
     * Appends a header row of five captions, each spanning two columns, and ends it with a wrap.
     * It then adds one row per applicable criterion in a fixed order: spacing counts, spacings,
     * then offsets 1 and 2, with U before V in each group.
     */
    private JPanel getComplianceTable()
    {
        JLabel axis = new JLabel();
        JLabel theoreticalDimension = new JLabel();
        JLabel surveyedDimension = new JLabel();
        JLabel gap = new JLabel();
        JLabel result = new JLabel();
        Font f = axis.getFont();
        createFirstRow(axis, f, "RvElementGCInfoPanel.ttc.axis");
        createFirstRow(theoreticalDimension, f, "RvElementGCInfoPanel.ttc.theoreticalDimension");
        createFirstRow(surveyedDimension, f, "RvElementGCInfoPanel.ttc.surveyedDimension");
        createFirstRow(gap, f, "RvElementGCInfoPanel.ttc.gap");
        createFirstRow(result, f, "RvElementGCInfoPanel.ttc.result");
        m_jPanel.add(axis, "span 2, grow");
        m_jPanel.add(theoreticalDimension, "span 2, grow");
        m_jPanel.add(surveyedDimension, "span 2, grow");
        m_jPanel.add(gap, "span 2, grow");
        m_jPanel.add(result, "span 2, grow, wrap");
        FerraillageElement selectedElement = FerraillageModule.getSelectedElement();
        // With no selection, only the caption row is left in the panel.
        if(selectedElement==null)
            return m_jPanel;
        selectedElement.type();

        // Each call appends to and returns the same panel, so the reassignment keeps m_jPanel
        // pointing at the panel being filled.
        if(selectedElement.isConcerned(ComplianceCriteria.NB_SPACING_NC_U)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.NB_SPACING_NC_U, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.NB_SPACING_NC_V)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.NB_SPACING_NC_V, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.SPACING_U)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.SPACING_U, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.SPACING_V)){
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.SPACING_V,selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.BARRE_OFFSET_1_U)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.BARRE_OFFSET_1_U, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.BARRE_OFFSET_1_V)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.BARRE_OFFSET_1_V, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.BARRE_OFFSET_2_U)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.BARRE_OFFSET_2_U, selectedElement,m_jPanel);
        }

        if(selectedElement.isConcerned(ComplianceCriteria.BARRE_OFFSET_2_V)) {
            m_jPanel = this.getComplianceTableElement(ComplianceCriteria.BARRE_OFFSET_2_V, selectedElement,m_jPanel);
        }

        return m_jPanel;
    }

    private void createFirstRow(JLabel label, Font f, String text)
    {
        label.setText(RvTranslation.getString(text));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createLineBorder(Color.gray));
        label.setOpaque(true);
        label.setBackground(Color.white);
        // XOR with Font.BOLD toggles bold. An already bold font becomes plain here, unlike
        // makeBold.
        label.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
    }

    /**
     * Builds one five-cell row for a criterion: label, expected value with tolerance, measured
     * value, difference and icon. Each cell spans two columns and the last one wraps. When the
     * element is not concerned by the criterion, the label stays null and the numeric values stay
     * 0.
     */
    public JPanel getComplianceTableElement(@NotNull ComplianceCriteria criteria, @NotNull FerraillageElement elem,JPanel panel) {

        String valTheoOrToleranceInfo = null;
        String label=null;
        String deltaStr;
        String valMesStr;
        JLabel valLabel;
        JLabel mylabel;
        JLabel valMesLabel;
        JLabel deltaLabel;

        ComplianceLevel compliance = elem.getComplianceLevel(criteria);

        int valMesInt = 0;
        int deltaInt= 0;

        RvTranslation.getString("RvElementGCInfoPanel.ttc.tolerancy");
        String oneOrTwo = "";

        switch(criteria)
        {
            // Count criteria are shown as raw integers. For example, expected 4, maximum offset 1
            // and measured 5 give "4 (<=1)" and a difference of 1.
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V:
                if(elem.isConcerned(criteria)) {
                    String uOrV = (criteria==ComplianceCriteria.NB_SPACING_NC_U) ? "U":"V";
                    label = "Nb écart en "+uOrV+" NC";

                    FerraillageElement.ToleranceRange toleranceRange = elem.getCriteriaToleranceRange(criteria);
                    int criteriaExpectedTheoInt = (int) toleranceRange.expectedValue();
                    int criteriaOffsetMaxAllowedInt = (int) toleranceRange.offsetMax();
                    valMesInt = (int) elem.getCriteriaValue(criteria);
                    valTheoOrToleranceInfo = criteriaExpectedTheoInt + " (<=" + criteriaOffsetMaxAllowedInt + ")";
                    deltaInt = valMesInt - criteriaExpectedTheoInt;
                }
                break;
            case BARRE_OFFSET_1_U:
            case BARRE_OFFSET_1_V:
            case BARRE_OFFSET_2_U:
            case BARRE_OFFSET_2_V:
            case SPACING_U:
            case SPACING_V:
                if(elem.isConcerned(criteria)){
                    // The digit comes only from the BARRE_OFFSET constants, so SPACING_U gives
                    // "Ecart en U" and BARRE_OFFSET_2_V gives "Ecart 2 en V".
                    oneOrTwo = (criteria==ComplianceCriteria.BARRE_OFFSET_1_U || criteria==ComplianceCriteria.BARRE_OFFSET_1_V)?"1":(criteria==ComplianceCriteria.BARRE_OFFSET_2_U || criteria==ComplianceCriteria.BARRE_OFFSET_2_V)?"2":"";
                    String uOrV = (criteria==ComplianceCriteria.BARRE_OFFSET_1_U||criteria==ComplianceCriteria.BARRE_OFFSET_2_U||criteria==ComplianceCriteria.SPACING_U)?"U":"V";
                    label  = "Ecart "+(!RvUtil.isNullOrEmpty(oneOrTwo)?(oneOrTwo+" "):"")+"en "+uOrV;

                    // converted to millimetres for display
                    FerraillageElement.ToleranceRange toleranceRange = elem.getCriteriaToleranceRange(criteria);
                    // The int cast truncates toward zero after scaling. For example, 0.25 becomes
                    // 250 and 0.2625 becomes 262, so a difference is computed from truncated
                    // values.
                    int criteriaExpectedTheoInt = (int) (toleranceRange.expectedValue()*1000);
                    int criteriaOffsetMinAllowedInt = (int) (toleranceRange.offsetMin()*1000);
                    int criteriaOffsetMaxAllowedInt = (int) (toleranceRange.offsetMax()*1000);
                    valMesInt = (int) (elem.getCriteriaValue(criteria)*1000) ;

                    // Equal magnitudes give symmetric notation. Offsets of -0.0125 and 0.0125 give
                    // "250 (+/-12mm)", while -0.0125 and 0.0375 give "250 (>-12, <37mm)".
                    if(Math.abs(criteriaOffsetMinAllowedInt) == Math.abs(criteriaOffsetMaxAllowedInt)){
                        valTheoOrToleranceInfo = criteriaExpectedTheoInt + " (+/-" + Math.abs(criteriaOffsetMaxAllowedInt) + "mm)";
                    } else {
                        valTheoOrToleranceInfo = criteriaExpectedTheoInt + " (>" + criteriaOffsetMinAllowedInt + ", <" + (criteriaOffsetMaxAllowedInt) + "mm)";
                    }
                    deltaInt = valMesInt - criteriaExpectedTheoInt;
                }
                break;
        }

        // The icon comes from the element's global compliance, not from this criterion, so every
        // row of one element shows the same icon.
        ImageIcon conformite = getComformityIcon(elem);

        mylabel = createLabel(label, true);
        panel.add(mylabel, "span 2, grow");
        valLabel = createLabel(valTheoOrToleranceInfo, false);
        panel.add(valLabel, "span 2, grow");
        // The measured value and the difference are hidden by this criterion's own level: "NA"
        // when not asked, "?" when unknown, and the number otherwise.
        valMesStr = compliance == ComplianceLevel.COMPLIANCE_NOT_ASKED?"NA":compliance == ComplianceLevel.COMPLIANCE_UNKNOWN?"?":String.valueOf(valMesInt);
        valMesLabel = createLabel(valMesStr, false);
        panel.add(valMesLabel, "span 2, grow");
        deltaStr = compliance == ComplianceLevel.COMPLIANCE_NOT_ASKED?"NA":compliance == ComplianceLevel.COMPLIANCE_UNKNOWN?"?":String.valueOf(deltaInt);
        deltaLabel = createLabel(deltaStr, false);
        panel.add(deltaLabel, "span 2, grow");
        JLabel img = createLabel("", false);
        // For COMPLIANCE_NOT_ASKED the icon is null and the cell stays empty.
        if (conformite != m_iconNONE) {
            img.setIcon(conformite);
        }
        panel.add(img, "span 2, grow, wrap");

        return panel;
    }

    /**
     * Creates a centred, white, opaque cell with a light grey line border, used for the compliance
     * table body.
     */
    private JLabel createLabel(String text, boolean isBold) {
        JLabel mylabel = new JLabel();
        mylabel.setText(text);
        mylabel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        mylabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (isBold) makeBold(mylabel);
        mylabel.setOpaque(true);
        mylabel.setBackground(Color.white);
        return mylabel;
    }

    private void makeBold(JLabel myLabel) {
        Font f = myLabel.getFont();
        // OR with Font.BOLD adds bold while keeping any italic flag.
        myLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * removeAll empties the panel, and revalidate and repaint drop the old layout and pixels
     * before the new cells are added. A fresh layout is set on each pass. Its row constraints put
     * a 5px gap after the first row, 10px after the second and no gap after later rows.
     */
    private void updateContent()
    {
        m_jPanel.removeAll();
        m_jPanel.revalidate();
        m_jPanel.repaint();
        m_jPanel.setLayout(new MigLayout("fill", "[]0[]0[]0[]0[]", "[]5[]10[]0[]0[]0"));

        FerraillageElement selectedElement = FerraillageModule.getSelectedElement();
        // With no selection the panel is left empty.
        if(selectedElement == null) return;

        FerraillageModule.getSelectedElemNappeWhenRelevant();

        boolean hasAsBuiltData = selectedElement.hasAsBuiltData();
        boolean bManuallyAdjusted = selectedElement.asBuiltManuallyAdjusted();
        // Without as-built data the detection cell shows no icon.
        if (hasAsBuiltData) {
            if(bManuallyAdjusted) {
                m_iconDetecte = m_iconMANUAL;
            }
            else {
                m_iconDetecte = m_iconAUTO;
            }
        }
        else {
            m_iconDetecte = m_iconNONE;
        }
        // Must be set before afficheHeader, which reads m_iconCP.
        m_iconCP = getComformityIcon(selectedElement);
        afficheHeader(selectedElement);
        getComplianceTable();
    }

    /**
     * Maps the global compliance level to an icon. Any level without a case, such as
     * COMPLIANCE_UNKNOWN, keeps the unknown icon.
     */
    private ImageIcon getComformityIcon(@NotNull FerraillageElement element) {
        ImageIcon iconCP = m_iconUNKNOWN;
        ComplianceLevel compliance = element.getGlobalCompliance();
        switch(compliance)
        {
            case COMPLIANT:
                iconCP = m_iconOK;
                break;
            case PARTIALLY_COMPLIANT:
                iconCP = m_iconPOK;
                break;
            case NOT_COMPLIANT:
                iconCP = m_iconKO;
                break;
            case COMPLIANCE_NOT_ASKED:
                iconCP = m_iconNONE;
                break;
        }
        return iconCP;
    }

    /**
     * Produces the first layout row. The last icon's value cell spans two columns and wraps, so
     * the compliance table starts on a new row. Any failure is logged, which leaves a partial
     * header in place.
     */
    private void afficheHeader(@NotNull FerraillageElement elem)
    {
        try
        {
            createEtiquetteTexte("Ref : ", elem.name());
            createEtiquetteTexte("Type : ", elem.type());
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.manuel-auto"), m_iconDetecte);
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.fit"), m_iconCS);
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, 2, true);
        } catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Pass false when the module already holds the selection, so only the display is rebuilt.
     */
    public void onNodeSelected(FerraillageStructureNode node, boolean bUpdateModule) {
        if(bUpdateModule) {
            FerraillageModule.setSelectedNode(node);
        }
        updateContent();
    }

    /**
     * Rebuilds the panel so changed element data is shown.
     */
    public void onElementsModified() {
        updateContent();
    }
}
