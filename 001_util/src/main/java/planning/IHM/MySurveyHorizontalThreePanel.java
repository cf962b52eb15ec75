package planning.IHM;

import java.awt.Dimension;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A vertical stack of up to three panels in rows 0, 1 and 2; a subclass fills them by overriding
 * the *PanelContent hooks.
 */
public class MySurveyHorizontalThreePanel  extends JPanel {

    protected JPanel m_topPanel = new JPanel();
    protected JPanel m_middlePanel = new JPanel();
    protected JPanel m_bottomPanel = new JPanel();

    /**
     * Distinct bits, so they combine with OR; for example FLAG_TOP | FLAG_BOTTOM = 5 shows the top
     * and bottom panels only.
     */
    public static final byte FLAG_TOP = 1;
    public static final byte FLAG_MIDDLE = 2;
    public static final byte FLAG_BOTTOM = 4;

    /**
     * Combinaison des FLAG_* des panels à afficher
     */
    protected byte m_panelsDisplayedFlag = 0;

    /**
     * Indique si le panel correspondant au masque doit être affiché
     * @param mask
     * @return
     */
    protected boolean hasPanel(byte mask)
    {
        if((m_panelsDisplayedFlag & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public MySurveyHorizontalThreePanel(byte panelsDisplayedFlag)
    {
        m_panelsDisplayedFlag = panelsDisplayedFlag;

        setBounds(100, 100, 450, 300);
        setPreferredSize(new Dimension(700,700));
        setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

        // Called from the constructor, so overridden content hooks run before the subclass's own
        // field initialisers.
        createPanel();
    }

    public void createPanel()
    {

        // The order is fixed at top, middle, bottom; each panel goes into its own cell, so the
        // order of the flags makes no difference.
        if(hasPanel(FLAG_TOP))
        {
            topPanelCreation();
        }

        if(hasPanel(FLAG_MIDDLE))
        {
            middlePanelCreation();
        }

        if(hasPanel(FLAG_BOTTOM))
        {
            bottomPanelCreation();
        }
    }

    /**
     * Création du Top Panel
     */
    protected void topPanelCreation()
    {
        m_topPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        this.add(m_topPanel, "cell 0 0,grow");
        topPanelContent();
    }

    /**
     * Création du contenu du Top Panel
     */
    protected void topPanelContent() {

    }

    /**
     * Création du Middle Panel
     */
    protected void middlePanelCreation()
    {
        m_middlePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        // Unlike the other two panels this one is right-aligned and grows only vertically, so its
        // width follows its content.
        this.add(m_middlePanel, "cell 0 1,alignx right,growy");

        middlePanelContent();
    }

    /**
     * Création du contenu du Middle Panel
     */
    protected void middlePanelContent() {

    }

    /**
     * Création du Bottom Panel
     */
    protected void bottomPanelCreation()
    {
        m_bottomPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        this.add(m_bottomPanel, "cell 0 2,grow");
        bottomPanelContent();
    }

    /**
     * Création du contenu du Bottom Panel
     */
    protected void bottomPanelContent() {

    }
}
