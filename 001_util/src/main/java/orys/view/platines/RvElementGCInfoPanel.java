/*
 * Shows one RvElementGCItem in a Swing panel as a block of labelled text and status-icon pairs
 * chosen by the item's family, followed by a grid of per-axis compliance rows and, when the item
 * has a coupled RvPlatineAncrageItem whose detailed family is RAIL, a grid of couple criteria.
 * Every view is rebuilt from scratch by updateContent, which clears the inner panel, derives the
 * side and the status icons from the item, then calls one family-specific display method and the
 * table builders in that order. These methods share the inner panel m_jPanel, the current item and
 * the icon fields, so the icons must be set before the display methods read them. Rebuilds come
 * from setItem on the event thread, from refresh, when the panel is shown or resized, and from
 * item events. Nothing is drawn unless a generic panel was supplied, and the grid stays empty
 * while no item is set.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.swing.MigLayout;

import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;

/**
 * The outer panel only hosts m_jPanel, which fills it; every visible row lives in m_jPanel and is
 * replaced on each rebuild.
 */
public class RvElementGCInfoPanel extends JPanel implements RvDEItemListener
{

    /**
     * Folder prefix handed to RvIconHelper together with each icon file name and a size of 16 when
     * the constructor loads the status icons.
     */
    private static final String     DIR                        = "DAC/ICONS/";

    /** icone generique pour un etat inconnu.*/
    private ImageIcon m_iconUNKNOWN;

    /**
     * icone de conformite (ok).
     */
    private ImageIcon m_iconOK;

    /**
     * icone de conformite partielle (fond jaune).
     */
    private ImageIcon m_iconPOK;

    /**
     * icone de non-conformite (ko).
     */
    private ImageIcon m_iconKO;

    /** icone pour indiquer que l element a ete detecte automatiquement.*/
    private ImageIcon m_iconAUTO;

    /** icone pour indiquer que l element a ete detecte manuellement .*/
    private ImageIcon m_iconMANUAL;

    /** icone  generique.*/
    private ImageIcon m_iconNONE = null;

    /**  panneau interne contenant les etiquettes et les tableaux de conformite.*/
    private JPanel                  m_jPanel            = new JPanel();

    /**
     * RvElementGCItem affiche dans la fenetre.
     */
    private RvElementGCItem m_item = null;

    /**  editeur HTML.*/
    private HTMLEditorKit           m_kit               = new HTMLEditorKit();

    /** RvElementGCGenericPanel associe a ce panneau.*/
    private RvElementGCGenericPanel m_elementGCGenericPanel = null;

    /** icone de localisation.*/
    private ImageIcon m_iconLocalise = m_iconKO;

    /**  icone du mode de saisie (manuel ou automatique).*/
    private ImageIcon m_iconDetecte = m_iconKO;

    /**  icone de conformite pour la structure.*/
    private ImageIcon m_iconCS = m_iconUNKNOWN;

    /**  icone de placement conforme.*/
    private ImageIcon m_iconCP = m_iconUNKNOWN;

    /** icone de conformite de la cle unique.*/
    private ImageIcon m_iconUniqueKeyCP = m_iconUNKNOWN;

    /** texte indicateur de la face de travail.*/
    private String m_sideTxt;

    /**
     * Order matters here: the generic panel is stored and linked before the first updateContent,
     * because updateContent returns at once without it and otherwise asks it for the display side;
     * the icons are loaded before any rebuild so the display methods get loaded icons.
     */
    public RvElementGCInfoPanel(String templateFN, RvElementGCFrame masterFrame,
                                RvElementGCGenericPanel elementGCPanel)
    {
        m_elementGCGenericPanel = elementGCPanel;
        // Registering with the current application state routes item events to onEventItem, which
        // may rebuild this panel.
        RvAppState.getCurrent().addDEItemListener(this);
        if (m_elementGCGenericPanel != null)
        {
            // Gives the generic panel a reference back to this panel; skipped when it is null, in
            // which case updateContent never fills the view.
            m_elementGCGenericPanel.setInfoPanel(this);
        }
        final String resourcedir_DAC = DIR;
        try
        {
            // Field initializers ran before this point, so m_iconLocalise, m_iconDetecte,
            // m_iconCS, m_iconCP and m_iconUniqueKeyCP copied icons that were still null;
            // updateContent reassigns all five before any display method reads them.
            m_iconAUTO = RvIconHelper.setImageIcon(resourcedir_DAC,
                "auto.png",
                16);
            m_iconUNKNOWN = RvIconHelper.setImageIcon(resourcedir_DAC,
                "unknown16x16.png",
                16);
            m_iconOK = RvIconHelper.setImageIcon(resourcedir_DAC, "ok.png", 16);
            m_iconPOK = RvIconHelper.setImageIcon(resourcedir_DAC, "pok.png", 16);

            m_iconKO = RvIconHelper.setImageIcon(resourcedir_DAC,
                "error.png",
                16);
            m_iconMANUAL = RvIconHelper.setImageIcon(resourcedir_DAC,
                "manual.png",
                16);
        }
        catch (final Exception e)
        {
            // A failure is only logged; any icon not yet assigned when the exception occurred
            // keeps its null value and then shows as no icon.
            Rvlog.logger.error("erreur Url : " + e.getMessage());
        }
        // The outer layout holds only m_jPanel, grown to fill the panel; all rows are added to
        // m_jPanel, never to this component.
        setLayout(new MigLayout("fill"));
        add(m_jPanel, "grow");
        // m_item is already null from its initializer, so the first rebuild below runs without an
        // item.
        m_item = null;
        // Rebuilds on show and resize so the grid reflects the current item and side whenever the
        // panel becomes visible or changes size; moves and hides need no rebuild.
        addComponentListener(new ComponentListener()
        {

            @Override
            public void componentShown(final ComponentEvent e)
            {
                updateContent();
            }

            @Override
            public void componentResized(final ComponentEvent e)
            {
                // Each resize recreates every label, not just their layout.
                updateContent();
            }

            @Override
            public void componentMoved(final ComponentEvent e)
            {
            }

            @Override
            public void componentHidden(final ComponentEvent e)
            {
            }
        });
        try
        {
            // First build: with m_item still null it at most clears the grid, resets the layout
            // and computes the side text. Exceptions are logged so construction still completes.
            updateContent();
        }
        catch (final Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }

    }

    /**
     * Rebuilds synchronously on the caller's thread, unlike setItem, which defers the rebuild to
     * the Swing event thread.
     */
    public void refresh()
    {
        updateContent();
    }

    /** definit l element affiche et met a jour le panneau.*/
    public void setItem(final RvElementGCItem item)
    {
        // The item is stored at once, so a rebuild triggered by an event or resize before the
        // queued one runs already shows it.
        m_item = item;

        // invokeLater runs updateContent on the event dispatch thread after pending events;
        // setting a null item clears the grid on that run.
        SwingUtilities.invokeLater(() -> {
            updateContent();
        });

    }

    /** remplit le panel d'information pour les elements de type platine d'ancrage.*/
    private void affichePlatine()
    {
        // Any exception is logged here, so a failure leaves a partly filled grid instead of
        // reaching updateContent's caller; afficheRails, afficheSleeve, afficheEarthingTerminal
        // and afficheTremiesEtFourreaux have no such catch.
        try
        {
            /***********entree infos generales*****************/
            createEtiquetteTexte("Ref : ", m_item.getName());

            // The Type cell shows detailedFamily, while this method was chosen from family() in
            // updateContent.
            createEtiquetteTexte("Type : ", m_item.detailedFamily());

            // Optional pair: when position metadata is missing, the following pairs shift left in
            // the same row.
            if (m_item.getMetadata("position") != null)
            {
                createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.position"),
                    m_item.getMetadata("position").toString());
            }

            if (m_item.getMetadata("localGEN") != null)
            {
                // The local pair ends the first row: its data cell spans 2 columns and wraps. When
                // localGEN is absent no wrap is issued, so the icon pairs below continue on the
                // same row as Ref and Type.
                createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local"),
                    m_item.getMetadata("localGEN").toString(),
                    2,
                    true);
            }
            // m_iconLocalise and m_iconDetecte were computed by updateContent just before this
            // method ran; an m_iconNONE value shows an empty, grey cell.
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.manuel-auto"), m_iconDetecte);

            // Shows the structure-fit result, which stays the unknown icon for items whose
            // creation mode is not 1.
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.fit"), m_iconCS);

            // The placement icon ends the row and spans two columns; its background follows the
            // icon chosen from isAllCompliant.
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, 2, true);
        }
        catch (final Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /** remplit le panel d'information pour les elements de type rail.*/
    private void afficheRails()
    {
        /***********entree infos generales*****************/
        createEtiquetteTexte("Ref : ", m_item.getName());

        createEtiquetteTexte("Type : ", m_item.detailedFamily());

        if (m_item.getMetadata("position") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.position"),
                m_item.getMetadata("position").toString());
        }

        if (m_item.getMetadata("localGEN") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local"),
                m_item.getMetadata("localGEN").toString(),
                2,
                true);
        }

        // Rails show only localisation and placement, with no detection or structure-fit icon.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);

        // Wraps without a span, unlike affichePlatine and afficheDoorFrame, which give this data
        // cell 2 columns.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, true);

    }

    /** remplit le panel d'information pour les elements de type manchon.*/
    private void afficheSleeve()
    {
        /***********entree infos generales*****************/
        createEtiquetteTexte("Ref : ", m_item.getName());

        createEtiquetteTexte("Type : ", m_item.detailedFamily());

        if (m_item.getMetadata("position") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.position"),
                m_item.getMetadata("position").toString());
        }

        if (m_item.getMetadata("localGEN") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local"),
                m_item.getMetadata("localGEN").toString(),
                2,
                true);
        }
        // Same header pairs as afficheRails; this family adds a unique-key placement pair after
        // the placement pair.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);

        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, true);
        // Uses m_iconUniqueKeyCP, so this cell is only ever green or red, never grey.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacementUniqueKey"),
            m_iconUniqueKeyCP,
            true);

    }

    /** remplit le panel d'information pour les elements de type borne de terre.*/
    private void afficheEarthingTerminal()
    {
        /***********entree infos generales*****************/
        createEtiquetteTexte("Ref : ", m_item.getName());

        createEtiquetteTexte("Type : ", m_item.detailedFamily());

        if (m_item.getMetadata("position") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.position"),
                m_item.getMetadata("position").toString());
        }

        if (m_item.getMetadata("localGEN") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local"),
                m_item.getMetadata("localGEN").toString(),
                2,
                true);
        }
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);

        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, true);
        // Same unique-key pair as afficheSleeve; the two methods build identical rows and differ
        // only by the family that selects them.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacementUniqueKey"),
            m_iconUniqueKeyCP,
            true);

    }

    /** rempli le panel d'information pour les tremis et fourreaux. */
    private void afficheTremiesEtFourreaux()
    {

        /***********entree infos generales*****************/
        createEtiquetteTexte("Ref : ", m_item.getName());

        createEtiquetteTexte("Type : ", m_item.detailedFamily());

        // This layout uses orientation and two locals instead of position and a single local.
        if (m_item.getMetadata("orientation") != null)
        {
            // The metadata value is cast to String, so a non-String value throws
            // ClassCastException here; with no catch in this method, the exception reaches
            // updateContent's caller.
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.orientation"),
                (String) m_item.getMetadata("orientation"));
        }
        if (m_item.getMetadata("local1GEN") != null)
        {
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local1"),
                (String) m_item.getMetadata("local1GEN"));
        }

        if (m_item.getMetadata("local2GEN") != null)
        {

            // The second local ends the first row; when local2GEN is absent no wrap occurs and the
            // side pair stays on that row.
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local2"),
                (String) m_item.getMetadata("local2GEN"),
                true);
        }

        // m_sideTxt was set by updateContent from the generic panel's display side; only this
        // family shows it.
        createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.cote"), m_sideTxt);

        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);
        // The entry-mode icon gets 2 columns without wrapping; the placement pair after it spans 2
        // and ends the row.
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.saisi"), m_iconDetecte, 2);
        createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, 2, true);

    }

    /** remplit le panel d'information pour les portes.*/
    private void afficheDoorFrame()
    {
        // Same guarded structure as affichePlatine, but without the detection and structure-fit
        // icons.
        try
        {
            /***********entree infos generales*****************/
            createEtiquetteTexte("Ref : ", m_item.getName());

            createEtiquetteTexte("Type : ", m_item.detailedFamily());

            if (m_item.getMetadata("position") != null)
            {
                createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.position"),
                    m_item.getMetadata("position").toString());
            }

            if (m_item.getMetadata("localGEN") != null)
            {
                createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.local"),
                    m_item.getMetadata("localGEN").toString(),
                    2,
                    true);
            }
            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.localise"), m_iconLocalise);

            createEtiquetteIcone(RvTranslation.getString("RvElementGCInfoPanel.ttc.rightPlacement"), m_iconCP, 2, true);
        }
        catch (final Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /** cree une etiquette de texte et l ajoute au panneau interne.
     * Les donnees possede un fond grise.
     * @param labelGras texte en gras
     * @param labelData texte denormal
     * @param mySpan nombre de colonnes occupees par les donnees (0 pour aucun)
     * @param isWrap passage a la ligne apres l etiquette
     */
    private void createEtiquetteTexte(final String labelGras, final String labelData, final int mySpan,
                                      final boolean isWrap)
    {
        // An exception is logged and can leave the pair half added, with only the bold label in
        // the grid.
        try
        {
            final JLabel jlabelGras = new JLabel("");
            final JLabel jlabelData = new JLabel("");
            String add = "";
            // A null value is shown as empty text rather than the word null.
            final String labelData2 = labelData == null ? "" : labelData;
            jlabelGras.setText(labelGras);
            jlabelGras.setOpaque(true);
            jlabelGras.setBackground(new Color(240, 240, 240));
            // The label's border omits the right edge and the data's border omits the left, so the
            // two cells read as one framed box.
            jlabelGras.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
            jlabelGras.setHorizontalAlignment(SwingConstants.RIGHT);
            makeBold(jlabelGras);
            // The bold label always takes a single cell with a 5 px leading gap; only the data
            // cell may span or wrap.
            m_jPanel.add(jlabelGras, "gap before 5px, grow");
            // A leading space keeps the text off the left border.
            jlabelData.setText(" " + labelData2);
            jlabelData.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));
            jlabelData.setOpaque(true);
            jlabelData.setBackground(new Color(240, 240, 240));
            // Builds the extra MigLayout constraints; for example isWrap true and mySpan 2 give
            // "gap after 5px, grow, wrap, span 2", while mySpan 0 adds no span.
            if (isWrap)
            {
                add += ", wrap";
            }
            if (mySpan > 0)
            {
                add += ", span " + mySpan;
            }
            m_jPanel.add(jlabelData, "gap after 5px, grow" + add);
        }
        catch (final Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /**
     * Short form used for the plain header pairs: the data cell takes one column and the row
     * continues.
     */
    private void createEtiquetteTexte(final String labelGras, final String labelData)
    {
        try
        {
            createEtiquetteTexte(labelGras, labelData, 0, false);
        }
        catch (final Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));

        }
    }

    /** cree une etiquette de texte et l ajoute au panneau interne.
      * Les donnees possede un fond grise.
      * @param labelGras texte en gras
      * @param labelData texte denormal
      * @param isWrap passage a la ligne apres l etiquette
      */
    private void createEtiquetteTexte(final String labelGras, final String labelData, final boolean isWrap)
    {
        // Wrap-only form, used where a text pair should end the row without widening its data
        // cell.
        createEtiquetteTexte(labelGras, labelData, 0, isWrap);
    }

    /** cree une etiquette pour afficher une icone et l ajoute au panneau interne.
      * Les donnees ont un fond coloré  qui depend de l'icone a afficher (green, yelow ,red).
      * @param labelGras texte en gras
      * @param iconData icone a afficher.
      * @param mySpan nombre de colonnes occupees par l icone (0 pour aucun)
      * @param isWrap passage a la ligne apres l etiquette
      */
    private void createEtiquetteIcone(final String labelGras, final ImageIcon iconData, final int mySpan,
                                      final boolean isWrap)
    {
        final JLabel jlabelGras = new JLabel();
        final JLabel jlabelData = new JLabel();
        String add = "";
        jlabelGras.setText(labelGras);
        jlabelGras.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
        jlabelGras.setHorizontalAlignment(SwingConstants.RIGHT);
        jlabelGras.setOpaque(true);
        // The grey default stays for any icon other than the three status icons, including
        // m_iconUNKNOWN, m_iconAUTO, m_iconMANUAL and the null m_iconNONE.
        Color couleurDeFond = new Color(240, 240, 240);
        makeBold(jlabelGras);
        m_jPanel.add(jlabelGras, "gap before 5px, grow");

        jlabelData.setIcon(iconData);
        jlabelData.setOpaque(true);
        // The colour is chosen by object identity against the icon fields, not by image content:
        // m_iconKO gives pale red (255, 220, 220), m_iconOK pale green and m_iconPOK pale yellow.
        if (iconData == m_iconKO)
        {
            couleurDeFond = new Color(255, 220, 220);
        }
        if (iconData == m_iconOK)
        {
            couleurDeFond = new Color(230, 255, 230);
        }
        if (iconData == m_iconPOK)
        {
            couleurDeFond = new Color(255, 255, 230);
        }
        // Both cells of the pair share the colour, so the whole box signals the status.
        jlabelGras.setBackground(couleurDeFond);
        jlabelData.setBackground(couleurDeFond);
        jlabelData.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));

        // Span is appended before wrap here; with mySpan 2 and isWrap true the data cell gets "gap
        // after 5px, grow, span 2, wrap".
        if (mySpan > 0)
        {
            add += ", span " + mySpan;
        }
        if (isWrap)
        {
            add += ", wrap";
        }
        m_jPanel.add(jlabelData, "gap after 5px, grow" + add);
    }

    /** cree une etiquette pour afficher une icone et l ajoute au panneau interne.
      * @param labelGras texte en gras
      * @param iconData icone a afficher.
      */
    private void createEtiquetteIcone(final String labelGras, final ImageIcon iconData)
    {
        // Single-cell form that continues the row.
        createEtiquetteIcone(labelGras, iconData, 0, false);
    }

    /** cree une etiquette pour afficher une icone et l ajoute au panneau interne.
      * @param labelGras texte en gras
      * @param iconData icone a afficher.
      * @param isWrap passage a la ligne apres l etiquette
      */
    private void createEtiquetteIcone(final String labelGras, final ImageIcon iconData, final boolean isWrap)
    {
        // Wrap-only form that ends the row without widening the icon cell.
        createEtiquetteIcone(labelGras, iconData, 0, isWrap);
    }

    /**
     * Span-only form; the row continues after the widened icon cell.
     */
    private void createEtiquetteIcone(final String labelGras, final ImageIcon iconData, final int mySpan)
    {
        createEtiquetteIcone(labelGras, iconData, mySpan, false);
    }

    /**
     * Appends some rules to the stylesheet.
     */
    public void addStyles(final String[] rules)
    {
        // Rules are added to the kit's stylesheet in array order, and an empty array changes
        // nothing. By default the stylesheet of an HTMLEditorKit is shared by all HTMLEditorKit
        // instances, so these rules also reach other kits that use the default sheet.
        final StyleSheet styleSheet = m_kit.getStyleSheet();
        for (final String rule : rules)
        {
            styleSheet.addRule(rule);
        }
    }

    /** remplit le tableau de conformite par axe de l element courant.
     */
	private JPanel getComplianceTable(final int iSide, final int partIndex)
    {
        // Header row of five labels, each spanning 2 columns, so each row of this table is 10
        // columns wide; the header is added even when m_item is null.
        final JLabel axis = new JLabel();
        final JLabel theoreticalDimension = new JLabel();
        final JLabel surveyedDimension = new JLabel();
        final JLabel gap = new JLabel();
        final JLabel result = new JLabel();

        // The font of a fresh JLabel is the default label font; createFirstRow toggles its bold
        // style for every header cell.
        final Font f = axis.getFont();
        createFirstRow(axis, f, "RvElementGCInfoPanel.ttc.axis");
        createFirstRow(theoreticalDimension, f, "RvElementGCInfoPanel.ttc.theoreticalDimension");
        createFirstRow(surveyedDimension, f, "RvElementGCInfoPanel.ttc.surveyedDimension");
        createFirstRow(gap, f, "RvElementGCInfoPanel.ttc.gap");
        createFirstRow(result, f, "RvElementGCInfoPanel.ttc.result");
        // The last header cell wraps so the data rows start on a new line.
        m_jPanel.add(axis, "span 2, grow");
        m_jPanel.add(theoreticalDimension, "span 2, grow");
        m_jPanel.add(surveyedDimension, "span 2, grow");
        m_jPanel.add(gap, "span 2, grow");
        m_jPanel.add(result, "span 2, grow, wrap");
        // With no item only the header remains; updateContent, the only caller, returns before
        // reaching here with a null item.
        if (m_item == null)
        {
            return m_jPanel;
        }
        // Read once for the length test below; a null family would throw at equalsIgnoreCase.
        final String family = m_item.family();

        // Each criterion adds a row only when RvDUS says it concerns this item, and rows appear in
        // the order of these tests: positions X, Y, Z, U, V, UV, N, then the D_ and DR_ offsets,
        // the angles, lengths, misalignment and slopes.
        if (RvDUS.criteriaConcernsElement("POSITION_X", m_item))
        {

            // getComplianceTableElement appends to the panel it is given and returns that same
            // panel, so reassigning m_jPanel keeps the panel already placed inside this component.
            m_jPanel = getComplianceTableElement("POSITION_X", iSide, partIndex, m_jPanel);
        }

        if (RvDUS.criteriaConcernsElement("POSITION_Y", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_Y", iSide, partIndex, m_jPanel);
        }

        if (RvDUS.criteriaConcernsElement("POSITION_Z", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_Z", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("POSITION_U", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_U", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("POSITION_V", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_V", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("POSITION_UV", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_UV", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("POSITION_N", m_item))
        {
            m_jPanel = getComplianceTableElement("POSITION_N", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("D_U", m_item))
        {
            m_jPanel = getComplianceTableElement("D_U", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("D_V", m_item))
        {
            m_jPanel = getComplianceTableElement("D_V", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("D_UV", m_item))
        {
            m_jPanel = getComplianceTableElement("D_UV", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("D_N", m_item))
        {
            m_jPanel = getComplianceTableElement("D_N", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("DR_U", m_item))
        {
            m_jPanel = getComplianceTableElement("DR_U", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("DR_V", m_item))
        {
            m_jPanel = getComplianceTableElement("DR_V", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("DR_UV", m_item))
        {
            m_jPanel = getComplianceTableElement("DR_UV", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("DR_N", m_item))
        {
            m_jPanel = getComplianceTableElement("DR_N", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("ANGLE_UV", m_item))
        {
            m_jPanel = getComplianceTableElement("ANGLE_UV", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("ANGLE_N", m_item))
        {
            m_jPanel = getComplianceTableElement("ANGLE_N", iSide, partIndex, m_jPanel);
        }
        // Length rows skip criteriaConcernsElement: they are added whenever the family is FOURREAU
        // or TREMIE, matched case-insensitively, unlike the case-sensitive switch in
        // updateContent.
        if (family.equalsIgnoreCase("FOURREAU") || family.equalsIgnoreCase("TREMIE"))
        {
            m_jPanel = getComplianceTableElement("LENGTH_U", iSide, partIndex, m_jPanel);
            m_jPanel = getComplianceTableElement("LENGTH_V", iSide, partIndex, m_jPanel);

        }
        if (RvDUS.criteriaConcernsElement("MISALIGNMENT", m_item))
        {
            m_jPanel = getComplianceTableElement("MISALIGNMENT", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("SLOPE_AS_PLANNED", m_item))
        {
            m_jPanel = getComplianceTableElement("SLOPE_AS_PLANNED", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("SLOPE_U_AS_PLANNED", m_item))
        {
            m_jPanel = getComplianceTableElement("SLOPE_U_AS_PLANNED", iSide, partIndex, m_jPanel);
        }
        if (RvDUS.criteriaConcernsElement("SLOPE_V_AS_PLANNED", m_item))
        {
            m_jPanel = getComplianceTableElement("SLOPE_V_AS_PLANNED", iSide, partIndex, m_jPanel);
        }
        // The returned panel is m_jPanel itself, already holding the new rows.
        return m_jPanel;
    }

    /**
     * createFirstRow.
     * cree un libele avec les proprietes graphiques homogenes.
     * @param label libelle.
     * @param f police de caractere.
     * @param text texte.
     */
    private void createFirstRow(final JLabel label, final Font f, final String text)
    {
        // text is a translation key, not display text.
        label.setText(RvTranslation.getString(text));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createLineBorder(Color.gray));
        label.setOpaque(true);
        label.setBackground(Color.white);
        // XOR toggles bold: a plain font (style 0) becomes bold (1), but an already bold font
        // would become plain, unlike makeBold, which always adds bold with OR.
        label.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));

    }

    /** remplit le tableau des criteres de controle du couple (critere, tolerance, ecart, resultat).
     */
    private JPanel getComplianceTableCritereToleranceEcartResultat(final JPanel panel)
    {
        // Header for the couple criteria; the cells that are added span 2, 3, 2 and 2 columns, 9
        // in all, matching the rows built by
        // getComplianceTableElementCritereToleranceEcartResultat.
        final JLabel critere = new JLabel();
        final JLabel tolerance = new JLabel();
        final JLabel surveyedDimension = new JLabel();
        final JLabel gap = new JLabel();
        final JLabel result = new JLabel();
        final Font f = critere.getFont();
        createFirstRow(critere, f, "RvElementGCInfoPanel.ttc.critere");
        createFirstRow(tolerance, f, "RvElementGCInfoPanel.ttc.tolerance");
        createFirstRow(surveyedDimension, f, "RvElementGCInfoPanel.ttc.vide");
        createFirstRow(gap, f, "RvElementGCInfoPanel.ttc.gap");
        createFirstRow(result, f, "RvElementGCInfoPanel.ttc.result");

        // The header goes to m_jPanel while rows go to the panel argument; updateContent passes
        // m_jPanel, so both land in the same grid.
        m_jPanel.add(critere, "span 2, grow");
        m_jPanel.add(tolerance, "span 3, grow");
        m_jPanel.add(gap, "span 2, grow");
        m_jPanel.add(result, "span 2, grow, wrap");

        // Without an item only the header is added.
        if (m_item == null)
        {
            return panel;
        }
        m_item.detailedFamily();

        // Couple rows follow this fixed order, each added only when RvDUS reports that the
        // criterion applies to the item.
        if (RvDUS.criteriaConcernsElement("OFFSET_ALIGN", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "OFFSET_ALIGN");
        }

        if (RvDUS.criteriaConcernsElement("OFFSET_SPACING", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "OFFSET_SPACING");
        }

        if (RvDUS.criteriaConcernsElement("OFFSET_SPACING_P", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "OFFSET_SPACING_P");

        }

        if (RvDUS.criteriaConcernsElement("OFFSET_SPACING_RP", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "OFFSET_SPACING_RP");

        }

        if (RvDUS.criteriaConcernsElement("ANGLE_PARALLELISM", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "ANGLE_PARALLELISM");

        }

        if (RvDUS.criteriaConcernsElement("OFFSET_PLANEITY", m_item))
        {
            getComplianceTableElementCritereToleranceEcartResultat(panel, "OFFSET_PLANEITY");

        }
        return panel;
    }

    /** ajoute au panel la ligne d un critere de controle du couple : libelle, tolerance, ecart et resultat.
     *
     */

    private JPanel getComplianceTableElementCritereToleranceEcartResultat(final JPanel panel, final String critere)
    {
        // Returns the panel untouched when there is no item.
        if (m_item == null)
        {
            return panel;
        }

        final String label;
        String tolerance = null;
        String ecart = null;
        int isCompliant = -1;
        // Compliance for couple criteria is always asked with side 1 and index -1, whatever side
        // the panel displays.
        final int iSide = 1;
        final int iIndex = -1;
        // Translated prefix placed before each tolerance string; the code closes it with ")".
        final String toleranceText = RvTranslation.getString("RvElementGCInfoPanel.ttc.tolerancy");

        // Each case sets the row label, tolerance text, gap string and compliance code; the string
        // switch is case-sensitive.
        switch (critere) {
			case "OFFSET_ALIGN":
			{
               label = "Alignement";

               final String str = RvDUS.offsetAlignCoupleRailAllowedStr();
               // An empty or null tolerance string gives an empty cell; otherwise the cell is the
               // prefix, the string and ")", so a string "3" yields the prefix followed by "3)".
               // "".equals(str) is false for null, so the null test after it still catches that
               // case.
               tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

               // The gap is read with side and index -1 and the last flag true; ANGLE_PARALLELISM
               // is the only couple criterion that passes false there.
               ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                       -1,
                       -1,
                       false,
                       false,
                       false,
                       false,
                       true));
               isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
            break;
			}
			case "OFFSET_SPACING":
			{
               label = "Ecartement";

               // OFFSET_SPACING, OFFSET_SPACING_P and OFFSET_SPACING_RP all take their tolerance
               // from offsetSpacingCoupleRailAllowedStr and differ only in label and keys.
               final String str = RvDUS.offsetSpacingCoupleRailAllowedStr();
               tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

               ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                       -1,
                       -1,
                       false,
                       false,
                       false,
                       false,
                       true));
               isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
            break;
			}
			case "OFFSET_SPACING_P":
			{
                   label = "Ecartement P";

                   final String str = RvDUS.offsetSpacingCoupleRailAllowedStr();
                   tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

                   ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                           -1,
                           -1,
                           false,
                           false,
                           false,
                           false,
                           true));
                   isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
                break;
			}
			case "OFFSET_SPACING_RP":
			{
                   label = "Ecartement RP";

                   final String str = RvDUS.offsetSpacingCoupleRailAllowedStr();
                   tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

                   ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                           -1,
                           -1,
                           false,
                           false,
                           false,
                           false,
                           true));
                   isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
                break;
			}
			case "ANGLE_PARALLELISM":
			{
                   label = "Parallélisme";

                   final String str = RvDUS.angleParallelismCoupleRailAllowedStr();
                   tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

                   ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                           -1,
                           -1,
                           false,
                           false,
                           false,
                           false,
                           false));
                   isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
                break;
               }
			case "OFFSET_PLANEITY":
			{
                 label = "Planéité";

                 final String str = RvDUS.offsetPlaneityCoupleRailAllowedStr();
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";

                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(critere,
                         -1,
                         -1,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(critere, iSide, iIndex));
                break;
			}
            default:
                // An unknown criterion adds no row; returning here also keeps label definitely
                // assigned for the code below.
                return panel;
        }

        // 1 maps to OK, 0 to KO and any other code to m_iconNONE, which leaves the result cell
        // without an icon.
        final ImageIcon conformite = (isCompliant == 1) ? m_iconOK : ((isCompliant == 0) ? m_iconKO : m_iconNONE);
        final JLabel mylabel = createLabel(label, true);
        // Row cells span 2, 3, 2 and 2 columns to line up with the couple header.
        panel.add(mylabel, "span 2, grow");

        final JLabel toleranceLabel = createLabel(tolerance, false);
        panel.add(toleranceLabel, "span 3, grow");

        final JLabel ecartLabel = createLabel(ecart, false);
        panel.add(ecartLabel, "span 2, grow");
        final JLabel img = createLabel("", false);
        // Because m_iconNONE is null, this test skips setIcon for unknown results; the cell stays
        // plain white, since createLabel applies no status colour.
        if (conformite != m_iconNONE)
        {
            img.setIcon(conformite);
        }
        panel.add(img, "span 2, grow, wrap");
        return panel;
    }

    /**
     * this method allows to get getComplianceTableItem.
     * @param realAxisIndex axe selectionné.
     * @param iSide face de leve.
     * @param partIndex index de partie.
     * @param panel panel a completer.
     * @return le panel complete.
     */
    public JPanel getComplianceTableElement(final String realAxisIndex, final int iSide, final int partIndex,
                                            final JPanel panel)
    {

        // valeur theorique suivie de la tolerance, ou tolerance seule
        String tolerance = null;
        // Public, but every case dereferences m_item, so it must be set before calling;
        // getComplianceTable only calls it after checking for null.
        String valueMeasured = null;
        String ecart = null;
        int isCompliant = -1;
        String label = null;
        final String toleranceText = RvTranslation.getString("RvElementGCInfoPanel.ttc.tolerancy");
        // Cases take one of two shapes: X, Y, Z and the two lengths show a theoretical value with
        // a +/- allowance and a measured value, while the other axes show a tolerance from RvDUS
        // and a blank measured cell; each case also reads a gap string and a compliance code.
        switch (realAxisIndex) {
			case "POSITION_X":
			{
                 label = "X";

                 // The theoretical request differs from the measured one below only in its fourth
                 // argument being true; for example a value "1250" with allowance "10" shows "1250
                 // (+/-10)".
                 tolerance = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         true,
                         false,
                         false,
                         false,
                         true))
                         + " (+/-" + m_item.offsetPositionAllowedStr(realAxisIndex) + ")";
                 valueMeasured = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 // The gap uses the matching DELTA_ key rather than the axis key itself.
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_X",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 // isCompliant returns the code mapped after the switch: 1 OK, 0 KO, anything else
                 // no icon.
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_Y":
			{
                 label = "Y";

                 tolerance = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         true,
                         false,
                         false,
                         false,
                         true))
                         + " (+/-" + m_item.offsetPositionAllowedStr(realAxisIndex) + ")";
                 valueMeasured = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_Y",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_Z":
			{
                 label = "Z";

                 tolerance = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         true,
                         false,
                         false,
                         false,
                         true))
                         + " (+/-" + m_item.offsetPositionAllowedStr(realAxisIndex) + ")";
                 valueMeasured = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_Z",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_U":
			{
                 label = "U";

                 // Plane tolerances depend on the axis and the item's structural type.
                 final String str = RvDUS.offsetPlaniAllowedStr(realAxisIndex, m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 // A single space fills the measured cell for axes that have no measured value to
                 // show.
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_U",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_V":
			{
                 label = "V";

                 final String str = RvDUS.offsetPlaniAllowedStr(realAxisIndex, m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_V",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_UV":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.planimetry");

                 final String str = RvDUS.offsetPlaniAllowedStr(realAxisIndex, m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_UV",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "POSITION_N":
			{
                 label = "N";

                 // The N tolerance depends on the item's structural position, not its type.
                 final String str = RvDUS.offsetAltiAllowedStr(m_item.getStructuralPosition());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_N",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "D_U":
			{
                 label = "D_U";

                 // D_ and DR_ rows reuse the tolerance of the matching POSITION_ axis but read the
                 // gap under their own key.
                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_U", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "D_V":
			{
                 label = "D_V";

                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_V", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "D_UV":
			{
                 // D_UV shares the planimetry label with POSITION_UV, so the two rows differ only
                 // by their values.
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.planimetry");

                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_UV", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "D_N":
			{
                 label = "D_N";

                 final String str = RvDUS.offsetAltiAllowedStr(m_item.getStructuralPosition());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "DR_U":
			{
                 label = "DR_U";

                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_U", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "DR_V":
			{
                 label = "DR_V";

                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_V", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "DR_UV":
			{
                 label = "DR_UV";

                 final String str = RvDUS.offsetPlaniAllowedStr("POSITION_UV", m_item.getStructuralType());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "DR_N":
			{
                 label = "DR_N";

                 final String str = RvDUS.offsetAltiAllowedStr(m_item.getStructuralPosition());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "MISALIGNMENT":
			{
                 label = "Misalignment";

                 // The allowed misalignment is derived from the item's theoretical U length.
                 final String str = RvDUS.misalignmentAllowedStr(m_item.theoricLengthU());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "ANGLE_UV":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.orientation2");

                 // The angle tolerance depends on the enhanced detailed family; like ANGLE_N, the
                 // gap request passes false as its last flag.
                 final String str = RvDUS.offsetAnglePlaneAllowedDegStr(m_item.getEnhancedDetailedFamily());
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         false));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex,
                         iSide,
                         partIndex));
                break;
			}
			case "SLOPE_AS_PLANNED":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.slopevstheo");

                 // All three slope rows share one tolerance computed from the whole item.
                 final String str = RvDUS.offsetSlopeAsPlannedAllowedStr(m_item);
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}
			case "SLOPE_U_AS_PLANNED":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.slopeUvstheo");

                 final String str = RvDUS.offsetSlopeAsPlannedAllowedStr(m_item);
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}
			case "SLOPE_V_AS_PLANNED":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.slopeVvstheo");

                 final String str = RvDUS.offsetSlopeAsPlannedAllowedStr(m_item);
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}
			case "LENGTH_U":
			{
                 label = "Dimension1";

                 // Both length rows use the same dimension allowance from RvDUS.
                 tolerance = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         true,
                         false,
                         false,
                         false,
                         true))
                         + " (+/-" + RvDUS.offsetDimensionAllowedStr() + ")";
                 valueMeasured = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}
			case "LENGTH_V":
			{
                 label = "Dimension2";

                 tolerance = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         true,
                         false,
                         false,
                         false,
                         true))
                         + " (+/-" + RvDUS.offsetDimensionAllowedStr() + ")";
                 valueMeasured = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V",
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         true));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}
			case "ANGLE_N":
			{
                 label = RvTranslation.getString("RvElementGCInfoPanel.ttc.inclination");

                 final String str = RvDUS.offsetAngleNormalAllowedDegStr();
                 tolerance = ("".equals(str) || str == null) ? "" : toleranceText + str + ")";
                 valueMeasured = " ";
                 ecart = m_item.getStringDAC(RvComplianceRequestDUS.askedKey(realAxisIndex,
                         iSide,
                         partIndex,
                         false,
                         false,
                         false,
                         false,
                         false));
                 isCompliant = m_item.isCompliant(RvComplianceRequestDUS.askedComplianceKey(realAxisIndex, iSide, partIndex));
                break;
			}

            // An unrecognised key keeps every value null and isCompliant at -1, so a row of empty
            // cells without an icon is still added.
            default:
                break;
        }

        final ImageIcon conformite = (isCompliant == 1) ? m_iconOK : ((isCompliant == 0) ? m_iconKO : m_iconNONE);
        final JLabel mylabel = createLabel(label, true);
        // Five cells of span 2 fill the 10 columns set by the getComplianceTable header.
        panel.add(mylabel, "span 2, grow");

        final JLabel toleranceLabel = createLabel(tolerance, false);
        panel.add(toleranceLabel, "span 2, grow");

        final JLabel measuredLabel = createLabel(valueMeasured, false);
        panel.add(measuredLabel, "span 2, grow");

        final JLabel ecartLabel = createLabel(ecart, false);
        panel.add(ecartLabel, "span 2, grow");
        final JLabel img = createLabel("", false);
        // m_iconNONE is null, so a code other than 0 or 1 leaves the result cell empty.
        if (conformite != m_iconNONE)
        {
            img.setIcon(conformite);
        }
        panel.add(img, "span 2, grow, wrap");
        return panel;
    }

    /** Cree une etiquette de texte centree sur fond blanc.
     *
     * @param text le texte a afficher.
     * @param isBold si on affiche en gras ou non.
     * @return renvoie un label pret à l emploi.
     */
    private JLabel createLabel(final String text, final boolean isBold)
    {
        final JLabel mylabel = new JLabel();
        // A null text, as from an unrecognised key, shows an empty label.
        mylabel.setText(text);
        mylabel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        mylabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (isBold)
        {
            makeBold(mylabel);
        }
        mylabel.setOpaque(true);
        // Table cells are plain white with a light grey border; status colours appear only in the
        // icon pairs, not here.
        mylabel.setBackground(Color.white);
        return mylabel;
    }

    /** Modifie l aspect du label fourni afin d'appliquer un style gras.
     * @param myLabel label a modifier.
     */
    private void makeBold(final JLabel myLabel)
    {
        final Font f = myLabel.getFont();
        // OR keeps any existing style such as italic and adds bold; applying it twice changes
        // nothing.
        myLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * The family display methods read the icon fields, so the icon steps must stay before the
     * switch; the axis table and couple section are then appended to the same grid.
     */
    private void updateContent()
    {

        // Without a generic panel there is no side to show, so the current content is left as it
        // is.
        if (m_elementGCGenericPanel == null)
        {
            return;
        }
        // Old rows are removed before anything is added, so repeated rebuilds never accumulate
        // rows.
        m_jPanel.removeAll();
        m_jPanel.revalidate();
        m_jPanel.repaint();
        // A fresh MigLayout replaces the previous one each time, with zero gaps between the first
        // five columns and set gaps between the first rows.
        m_jPanel.setLayout(new MigLayout("fill",
                "[]0[]0[]0[]0[]",
                "[]5[]10[]0[]0[]0"));

        // The side is read from the generic panel on every rebuild, so a side change there shows
        // up on the next rebuild.
        final int iSide = m_elementGCGenericPanel.displaySide();
        // Only side 2 selects the rear-face text; any other value, including 0 or 1, selects the
        // front-face text.
        m_sideTxt = (iSide == 2) ? "FACE ARRRIERE" : "FACE AVANT";

        // With no item the grid stays empty after the reset above; the side text is still updated.
        if (m_item == null)
        {
            return;
        }

        // The family picks the display method below; a string switch on null throws
        // NullPointerException, so family() must not return null.
        final String familly = m_item.family();

        // A localised item shows the OK icon; otherwise m_iconNONE gives an empty grey cell rather
        // than KO.
        m_iconLocalise = m_item.isLocalized(iSide) ? m_iconOK : m_iconNONE;
        final int realDataCreationMode = m_item.realDataCreationMode();

        // A creation mode of 1 is treated as automatic and 0 as manual. Any other value, such as
        // REAL_DATA_CREATION_MODE_NONE, shows no detection icon.
        m_iconCS = m_iconUNKNOWN;
        if (realDataCreationMode == 1)
        {
            m_iconDetecte = m_iconAUTO;
            // The structure fit icon starts as unknown on each update. It is only changed for
            // automatic items, when the flag is 1 (partial, yellow) or 0 (KO).
            if (m_item.fitAlgoStructureComplianceFlag() == 1)
            {
                m_iconCS = m_iconPOK;
            }
            else if (m_item.fitAlgoStructureComplianceFlag() == 0)
            {
                m_iconCS = m_iconKO;
            }
        }
        else if (realDataCreationMode == 0)
        {
            m_iconDetecte = m_iconMANUAL;
        }
        else
        {
            m_iconDetecte = m_iconNONE;
        }

        // 1 gives OK, 0 gives KO, and any other result is shown as unknown.
        final int isAllCompliant = m_item.isAllCompliant(iSide);

        // For example a result of -1 gives m_iconUNKNOWN, which createEtiquetteIcone leaves on the
        // grey background because it is not one of the three status icons.
        if (isAllCompliant == 1)
        {
            m_iconCP = m_iconOK;
        }

        else if (isAllCompliant == 0)
        {
            m_iconCP = m_iconKO;
        }
        else
        {
            m_iconCP = m_iconUNKNOWN;
        }
        // Here every result other than 1 is shown as KO, including unknown values. This differs
        // from the placement icon above, which shows unknown results as unknown.
        final int isUniqueKeyAllCompliant = m_item.isUniqueKeyCompliant("ASK_IF_ALL_COMPLIANT");

        // The key string asks for the overall unique-key result; m_iconUniqueKeyCP is read only by
        // afficheSleeve and afficheEarthingTerminal.
        if (isUniqueKeyAllCompliant == 1)
        {
            m_iconUniqueKeyCP = m_iconOK;
        }

        else if (isUniqueKeyAllCompliant == 0)
        {
            m_iconUniqueKeyCP = m_iconKO;
        }
        else
        {
            m_iconUniqueKeyCP = m_iconKO;
        }

        // FOURREAU and TREMIE share one layout; any other family, including a differently cased
        // name, falls to the default and shows only the translated no-selection message.
        switch (familly) {
			case "SLEEVE":
			{
            afficheSleeve();
            break;
			}
			case "PLATINE ANCRAGE":
			{
            affichePlatine();
            break;
			}
			case "RAIL":
			{
            afficheRails();
            break;
			}
			case "FOURREAU":
			{
            afficheTremiesEtFourreaux();
            break;
			}
			case "TREMIE":
			{
            afficheTremiesEtFourreaux();
            break;
			}
			case "EARTHING TERMINAL":
			{
            afficheEarthingTerminal();
            break;
			}
			case "DOOR":
			{
            afficheDoorFrame();
            break;
			}
            default:
                // The empty bold label keeps the pair structure, so the message sits in the data
                // cell; the compliance table is still built after it.
                createEtiquetteTexte("", RvTranslation.getString("RvElementGCInfoPanel.ttc.noSelectedElement"));
        }

        // The table is built for the displayed side with part index -1; its return value is
        // m_jPanel, already in place, so it is not needed.
        getComplianceTable(iSide, -1);

        // RvDUS finds the coupled element; null means no couple section.
        final RvElementGCItem coupleElem = RvDUS.getCoupledElement(m_item);
        // The couple section appears only when the coupled element is an RvPlatineAncrageItem and
        // its detailed family is exactly RAIL.
        if (null != coupleElem && (coupleElem instanceof RvPlatineAncrageItem)
                && ("RAIL".equals(coupleElem.detailedFamily())))
        {
            // The pair names both elements joined by " avec ", as in "A avec B", and wraps so the
            // couple criteria start on a new row.
            createEtiquetteTexte(RvTranslation.getString("RvElementGCInfoPanel.ttc.coupleControl"),
                m_item.name() + " avec " + coupleElem.name(),
                true);
            // Couple rows are appended after the axis table in the same grid.
            getComplianceTableCritereToleranceEcartResultat(m_jPanel);
        }
    }

    /**
     * e is never compared with m_item, so an event about any item rebuilds this panel; the rebuild
     * runs on the thread that delivered the event.
     */
    @Override
    public void onEventItem(final RvDEItemEvent e)
    {
        switch (e.type()) {
			case SRC_LOCATOR_NAME_MODIFIED:
			case NAME_MODIFIED:
			case ITEM_GROUP_MODIFIED:
			case COMMENTS_MODIFIED:
			case HYPERLINK_MODIFIED:
			case CREATE_MODE_TERMINATED:
	            updateContent();
	            break;
			// Structure and matrix changes rebuild only when the event is not a light operation.
			case STRUCTURE_MODIFIED:
			case MATRIX_MODIFIED:
           if (!e.isLightOperation())
           {
               updateContent();
           }
            break;
      
			// Every other event type leaves the panel as it is.
			default:
      	  break;
        }
    }
}
