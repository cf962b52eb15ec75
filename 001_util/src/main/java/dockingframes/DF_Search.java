/*
 * Provides a dockable search panel where the user keeps named requests and runs them over every
 * element under the root groups of the loaded projects; each request is a list of search criteria
 * made of a property type, an operator and a value. The type and value lists come from
 * updateModels, which walks the groups off the event dispatch thread through getRootGroups and
 * computeRootFilter, then installs the result with setModelFilters and reruns search on the
 * dispatch thread. A search groups the criteria by type in groupingFilters, keeps each element
 * that passes filterCriterias and fills the result table. Item and group events only disable the
 * panel and reveal the update button, which starts updateModels again. Requests are read from and
 * written to request.json in the main project's data directory, with the translated empty-value
 * entry stored as an empty string.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;

import beltatra.RvElemViewEvent;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumn;

import main.MySurvey_Core;

import object.misc.RvDEMultiElements;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnControlPopup;
import org.jdesktop.swingx.table.TableColumnExt;

import properties.IProperty;
import properties.PM_Helper;

import rv3D.NotNull;

import search.Operator;
import search.Request;
import search.SearchCriteria;
import search.SearchTableModel;

import settings.RvGraphicalSettings;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.parsing.RvRuleManager;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.pov.IRvMenuProvider;

/**
 * Module of search
 * This module consisting of the following UI components
 * 1. Selector for operator
 * 2. Type JList
 * 3. typeValue JList
 * 4. Search JList
 * 5. Search results table
 * 6. Confirmation pop-up menu for search criteria deletion
 * 7. Pop-up menu for request management
 * 8. JSplitPane splits the filters panel and the results panel
 * 
 * Methods connected with updating
 * - getRootGroups()
 * - computeRootFilter(rootGroups)
 * - setModelFilters(rootFilter)
 * - filterCriterias()
 * - groupingFilters()
 * - addElementToList()
 * 
 * Events: onEventItem(e) and onEventGroup(e) call updateComponentsState(true), which disables the main panel
 * and shows the update button; the update button recomputes the models and runs the search again.
 */
public class DF_Search extends DF_Background implements IEventConsumer.KeyboardOnly, RvGroupStructureListener, RvDEItemListener, ActionListener
{
    /**
     * Translated entry appended to every value list so a user can search for a missing value;
     * groupingFilters turns it back into an empty string before comparing, and the JSON import and
     * export swap it with "" in the same way.
     */
    private static final String NULLOREMPTY = RvTranslation.getString("DF_Search.ttc.emptyText");
    /**
     * Serves as the dock title, the search button label and the prefix of generated request names,
     * which read as this text, a space, then the time formatted by dateFormat.
     */
    private static final String SEARCH = RvTranslation.getString("DF_Search.ttc.title");

    private JPanel m_mainPanel = new JPanel(new BorderLayout());
    private JPanel m_filterPanel = new JPanel(new GridBagLayout());
    private JPanel m_statusPanel = new JPanel(new BorderLayout());
    /**
     * Holds the criteria of the request picked in m_requestList; its model is replaced on each
     * request change, after the old contents are written back into m_lastSelectedRequest.
     */
    private JList<SearchCriteria> m_searchList;
    /**
     * Shows either the full value model of the chosen type (m_typeValueModel) or a filtered copy
     * of it built while the value filter field holds text.
     */
    private JList<String> m_typeValueList;
    /**
     * Filled from request.json when the list is built; the save button writes the whole list back.
     */
    private JList<Request> m_requestList;
    /**
     * Lists the type properties from the last setModelFilters run, or a filtered copy of them
     * while the type filter field holds text.
     */
    private JList<IProperty> m_typeList;
    private JButton m_saveButton = new JButton(RvTranslation.getString("DF_Search.ttc.saveRequests"));
    private JButton m_customValueButton = new JButton(RvTranslation.getString("DF_Search.ttc.customValue"));
    private JButton m_searchButton = new JButton(SEARCH);
    /**
     * Stays hidden until an item or group event marks the data as stale; it sits in the same grid
     * cell as the progress bar and the loading label.
     */
    private JButton m_updateButton = new JButton(RvTranslation.getString("DF_Search.ttc.Updates"));
    private JXTable m_resultTable;
    /**
     * The request whose criteria are on screen; the request list handlers copy the edited criteria
     * back into it before another request is loaded.
     */
    private Request m_lastSelectedRequest;
    private JScrollPane m_resultScrollPane;
    
    /**
     * Element count of the last computeRootFilter run, used as the denominator of the search
     * progress; it is static, so all panels share it, and only computeRootFilter assigns it.
     */
    private static AtomicInteger m_totalElements;

    /** Filter a list of types by utype's text field */
    private static final JTextField m_filterTypeValue = createFilterTextField("type's values filter");
    /** filter type by text filed */
    private static final JTextField m_filterType = createFilterTextField("types filter");
    /** name filed for popup */
    private static final JTextField m_nameTxt = new JTextField(20);
    /** loading label when  updating everything */
    private static final JLabel m_loadingMessage = new JLabel(RvTranslation.getString("DF_Search.ttc.updatingMessage"));
    /**
     * Status text under the split pane: result counts after a search, selection details after a
     * click in the table, or a note that there are no criteria.
     */
    private static final JLabel m_statusLabel = new JLabel(" ");
    /**
     * The unfiltered value model currently backing the value list; the value filter reads from it,
     * so it has to be replaced together with the list model whenever another type is shown.
     */
    private DefaultListModel<String> m_typeValueModel = new DefaultListModel<>();
    /**
     * The unfiltered type model; the type filter reads it through the outer instance at each
     * change, so it follows the latest setModelFilters run.
     */
    private DefaultListModel<IProperty> m_typeModel = new DefaultListModel<>();
    /**
     * Shared progress bar, 0 to 100, shown while filterCriterias walks the elements and hidden
     * again by updateResultTable.
     */
    private static final JProgressBar m_progressBar = new JProgressBar(0, 100);
    
    /**
     * Formats the creation time of new and duplicated requests as hours, minutes, seconds, then
     * day, month and four-digit year.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    
    /**
     * Maps each type property to the model of its distinct values; setModelFilters swaps in a
     * whole new map, and its key set also decides which criterion types groupingFilters accepts.
     */
    private HashMap<IProperty, DefaultListModel<String>> m_rootFilter = new HashMap<>();
    
    /**
     * Screen point one third into the filter panel, computed in doShow; the rename dialog and the
     * new-group prompt of the multi-selection menu open there.
     */
    private static Point m_screenLocation;

    private RvAppState m_appState = RvAppState.getCurrent();

    /**
     * Both futures start completed so the first updateModels call finds nothing to cancel; later
     * calls cancel the unfinished ones before chaining new ones.
     */
    @NotNull
    private CompletableFuture<Void> m_setModelFiltersComputation = CompletableFuture.completedFuture(null);
    private CompletableFuture<Void> m_searchResultComputation = CompletableFuture.completedFuture(null);
    
    public JList<Request> getRequestList()
    {
        return m_requestList;
    }

    /**
     * Method create component for filter type's values and filter types.
     * The text field paints the placeholder while it is empty and not focused.
     * <br>Used with {@link DF_Search#setFilterTypeValueEventListener(JTextField, JList)} and
     * {@link DF_Search#setFilterTypeEventListener(JTextField, JList)}
     */
    private static JTextField createFilterTextField(String placeholder)
    {
        // The field is an anonymous subclass so it can draw the placeholder over its own
        // background after the normal painting.
        return new JTextField()
        {

            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // The placeholder appears only when the field is empty and does not hold the
                // focus, so it never overlaps typed text or the caret.
                if (getText().isEmpty() && !isFocusOwner())
                {
                    // Drawing goes through a copy of the Graphics so the gray colour and italic
                    // font do not carry over to later painting; the copy is disposed right after.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.GRAY);
                    g2.setFont(getFont().deriveFont(Font.ITALIC)); // Italic style
                    // The baseline is the top inset plus the font's maximum ascent and the left
                    // edge is the left inset, which puts the placeholder where typed text would
                    // start.
                    g2.drawString(placeholder, getInsets().left, g.getFontMetrics().getMaxAscent() + getInsets().top);
                    g2.dispose();
                }
            }
        };
    }

    @Override
    public void doShow()
    {
        // Each showing rebuilds the type and value models and reruns the current search, which
        // also covers events that arrived while the dock was hidden and were ignored.
        super.doShow();
        updateModels();
        // The screen location is read after super.doShow, because getLocationOnScreen needs the
        // panel to be showing on screen.
        Point p = m_filterPanel.getLocationOnScreen();
        m_screenLocation = new Point(p.x + m_filterPanel.getWidth() / 3, p.y + m_filterPanel.getHeight() / 3);
        // Attribute columns are hidden again on each showing; only the default columns stay
        // visible.
        updateColumnsVisible();
    }

    private void setupGUI()
    {
        // Registers the panel as a keyboard consumer (see consumeKeyEvent) and as a listener of
        // rule changes, which arrive in actionPerformed.
        m_appState.pushConsumer(this);
        RvRuleManager.getCurrent().addEventListener(this);
        initSaveButton();
        initSearchButton();

        // Initialization of UI components
        {

            // The result table is built first because the result scroll pane below wraps it; the
            // lists come next, before the filter fields that get attached to them.
            initResultTableModel();
            initTypeList();
            initTypeValueList();
            initSearchList();
            initRequestsList();
            initStatusPanel();

            // The bar prints its percentage and stays hidden until filterCriterias starts a walk.
            m_progressBar.setStringPainted(true);
            m_progressBar.setVisible(false);

            m_resultScrollPane = new JScrollPane(m_resultTable);
            // Left, bottom and right interval to clearly distinguish two panels
            m_resultScrollPane.setBorder(new EmptyBorder(0, 3, 3, 3));
            m_resultScrollPane.setPreferredSize(new Dimension(450, 0));
            // Column 2 of the filter grid holds this panel with the three operator buttons stacked
            // in rows 0 to 2.
            JPanel buttonsPanel = new JPanel( new GridBagLayout() );
            GridBagConstraints buttonsGBC = new GridBagConstraints();

            buttonsPanel.setPreferredSize(new Dimension(40, 90));

            buttonsGBC.weightx = 0.1;
            buttonsGBC.insets = new Insets(2, 2, 2, 2);
            {

                buttonsGBC.gridx = 0;
                buttonsGBC.gridy = 0;
                buttonsGBC.fill = GridBagConstraints.BOTH;
                buttonsPanel.add(createOperatorButton(Operator.CONTAINS, RvTranslation.getString("DF_Search.ttc.contains"), "icons/search/contains.png", "icons/search/contains_hover.png"), buttonsGBC);

                buttonsGBC.gridx = 0;
                buttonsGBC.gridy = 1;
                buttonsGBC.fill = GridBagConstraints.BOTH;
                buttonsPanel.add(createOperatorButton(Operator.EQUALS, RvTranslation.getString("DF_Search.ttc.equals"), "icons/search/equal.png", "icons/search/equal_hover.png"), buttonsGBC);

                buttonsGBC.gridx = 0;
                buttonsGBC.gridy = 2;
                buttonsGBC.fill = GridBagConstraints.BOTH;
                buttonsPanel.add(createOperatorButton(Operator.NOTEQUALS, RvTranslation.getString("DF_Search.ttc.difference"), "icons/search/not_equal.png", "icons/search/not_equal_hover.png"), buttonsGBC);

            }

            GridBagConstraints filterGBC = new GridBagConstraints();
            filterGBC.weightx = 0.2;
            filterGBC.insets = new Insets(2, 2, 0, 2);
            // Search filter components
            {

                // Filter grid: column 0 holds requests, 1 types, 2 operators, 3 values and 4
                // criteria; row 0 holds the new request button, the two filter fields and the
                // custom value button, rows 1 to 3 the lists, and row 4 the save, status and
                // search controls.
                filterGBC.weightx = 0.2;
                filterGBC.gridx = 0;
                filterGBC.gridy = 0;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(initNewRequestButton(), filterGBC);

                filterGBC.weightx = 0.2;
                filterGBC.gridx = 1;
                filterGBC.gridy = 0;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                // The type filter field gets its listener before it is added, and that listener
                // rebuilds m_typeList from m_typeModel on every edit.
                setFilterTypeEventListener(m_filterType, m_typeList);
                m_filterPanel.add(m_filterType, filterGBC);

                filterGBC.weightx = 0.2;
                filterGBC.gridx = 3;
                filterGBC.gridy = 0;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                // The value filter field rebuilds m_typeValueList from m_typeValueModel and turns
                // the custom value button on or off.
                setFilterTypeValueEventListener(m_filterTypeValue, m_typeValueList);
                m_filterPanel.add(m_filterTypeValue, filterGBC);

                filterGBC.gridx = 0;
                filterGBC.gridy = 4;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(m_saveButton, filterGBC);

                filterGBC.weightx = 0.1;
                filterGBC.gridx = 2;
                filterGBC.gridy = 1;
                filterGBC.gridheight = 3;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(buttonsPanel, filterGBC);

                filterGBC.gridx = 1;
                filterGBC.gridy = 4;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 3;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(m_progressBar, filterGBC);

                // The update button reuses the progress bar's constraints, so both sit in columns
                // 1 to 3 of row 4; it starts hidden and appears only through
                // updateComponentsState(true).
                m_filterPanel.add(m_updateButton, filterGBC);
                m_updateButton.setVisible(false);
                m_updateButton.setBackground( new Color(0, 210, 95));
                m_updateButton.setFont(m_updateButton.getFont().deriveFont(Font.BOLD));

                // Update result table
                m_updateButton.addActionListener(e ->
                {
                    // Re-enabling the panel before updateModels hides the button again;
                    // updateModels then rebuilds the lists and reruns the search.
                    updateComponentsState(false);
                    updateModels();
                });

                filterGBC.gridx = 1;
                filterGBC.gridy = 4;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 3;
                filterGBC.fill = 10;
                m_loadingMessage.setVisible(false);
                m_filterPanel.add(m_loadingMessage, filterGBC);

                filterGBC.gridx = 4;
                filterGBC.gridy = 4;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(m_searchButton, filterGBC);

                filterGBC.weightx = 0.2;
                filterGBC.gridx = 4;
                filterGBC.gridy = 0;
                filterGBC.gridheight = 1;
                filterGBC.gridwidth = 1;
                filterGBC.fill = GridBagConstraints.BOTH;
                m_filterPanel.add(initCustomFilterButton(), filterGBC);

            }
            // The four list scroll panes share these preferred and minimum sizes.
            Dimension prefDim = new Dimension(150, 150);
            Dimension minDim  = new Dimension(150, 100);

            JScrollPane requestsScrollPane = new JScrollPane(m_requestList);
            requestsScrollPane.setPreferredSize(prefDim);
            requestsScrollPane.setMinimumSize(minDim);
            
            filterGBC.gridx = 0;
            filterGBC.gridy = 1;
            filterGBC.gridheight = 3;
            filterGBC.gridwidth = 1;
            // weighty is set to 1 only for the list cells, so extra height goes to rows 1 to 3 and
            // not to the button rows.
            filterGBC.weighty = 1;
            filterGBC.fill = GridBagConstraints.BOTH;
            m_filterPanel.add(requestsScrollPane, filterGBC);

            JScrollPane typeListScrollPane = new JScrollPane(m_typeList);
            typeListScrollPane.setPreferredSize(prefDim);
            typeListScrollPane.setMinimumSize(minDim);
            filterGBC.gridx = 1;
            filterGBC.gridy = 1;
            filterGBC.gridheight = 3;
            filterGBC.gridwidth = 1;
            filterGBC.weighty = 1;
            filterGBC.fill = GridBagConstraints.BOTH;
            m_filterPanel.add(typeListScrollPane, filterGBC);
            
            JScrollPane typeValueListScrollPane = new JScrollPane(m_typeValueList);
            typeValueListScrollPane.setPreferredSize(prefDim);
            typeValueListScrollPane.setMinimumSize(minDim);
            filterGBC.gridx = 3;
            filterGBC.gridy = 1;
            filterGBC.gridheight = 3;
            filterGBC.gridwidth = 1;
            filterGBC.weighty = 1;
            filterGBC.fill = GridBagConstraints.BOTH;
            m_filterPanel.add(typeValueListScrollPane, filterGBC);
            
            JScrollPane searchListScrollPane = new JScrollPane(m_searchList);
            searchListScrollPane.setPreferredSize(prefDim);
            searchListScrollPane.setMinimumSize(minDim);
            filterGBC.gridx = 4;
            filterGBC.gridy = 1;
            filterGBC.gridheight = 3;
            filterGBC.gridwidth = 1;
            filterGBC.weighty = 1;
            filterGBC.fill = GridBagConstraints.BOTH;
            m_filterPanel.add(searchListScrollPane, filterGBC);

        }

        // Filters above, results below; the one-touch arrows let either side be collapsed.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_filterPanel, m_resultScrollPane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(3);

        m_mainPanel.add(splitPane, BorderLayout.CENTER);
        m_mainPanel.add(m_statusPanel, BorderLayout.SOUTH);
        // The whole panel scrolls when the dock is smaller than the preferred size of its content.
        JScrollPane mainScrollPane = new JScrollPane(m_mainPanel);
        add(mainScrollPane);
    }

    private JPanel createGlassPanel()
    {
        // Builds a hidden translucent overlay of 5000 by 3000 pixels whose mouse listener consumes
        // presses, so while shown it keeps clicks from reaching what lies below.
        JPanel glassPanel = new JPanel()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                g.setColor(new Color(55, 55, 55, 25));
                int pw = 5000;
                int ph = 3000;
                g.fillRect(0, 0, pw, ph);
            }
        };
        int pw = 5000;
        int ph = 3000;
        glassPanel.setBounds(0, 0, pw, ph);

        glassPanel.setBackground(new Color(55, 55, 55, 25));
        // Consuming the press marks the event as handled for the other listeners of this panel.
        glassPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                e.consume();
            }
        });
        glassPanel.setVisible(false);
        return glassPanel;
    }

    private JButton initCustomFilterButton()
    {

        {
            // The button starts disabled; the value filter listener enables it only while the
            // filter text is non-empty and matches at least one known value.
            m_customValueButton.setEnabled(false);
            m_customValueButton.setBackground(new Color(223, 238, 172));
            m_customValueButton.setForeground(Color.BLACK);
        }

        m_customValueButton.addActionListener(e ->
        {
            if (RvUtil.isNullOrEmpty(m_filterTypeValue.getText()))
                return;

            // Typed text is accepted only when the filtered list is not empty, so it has to be a
            // case-insensitive part of some known value; typing "pum" while "Pump A" exists stores
            // "pum" as the criterion value.
            if (m_typeValueList.getModel().getSize() <= 0)
                return;

            setSearchValue(m_filterTypeValue.getText());
        });

        return m_customValueButton;
    }

    private JButton initNewRequestButton()
    {
        JButton newRequestButton = new JButton(RvTranslation.getString("DF_Search.ttc.newRequest"));

        {
            newRequestButton.setBackground(new Color(223, 238, 172));
            newRequestButton.setForeground(Color.BLACK);
        }

        newRequestButton.addActionListener(e ->
        {
            // The same Date gives the request both its save time and the time shown in its name.
            Date date = new Date();
            String sDate = dateFormat.format(date);
            Request newRequest = new Request(SEARCH + " " + sDate, date, new ArrayList<>());

            // Adding and selecting are queued on the event dispatch thread; selecting the new
            // request fires the request selection listener, which stores the old criteria, loads
            // the empty list and runs a search.
            SwingUtilities.invokeLater(() ->
            {
                DefaultListModel<Request> model = (DefaultListModel<Request>) m_requestList.getModel();
                model.addElement(newRequest);

                // Selection happens only if the element actually reached the model.
                if (model.contains(newRequest))
                {
                    m_requestList.setSelectedValue(newRequest, true);
                }
            });
        });

        return newRequestButton;
    }

    private void initSearchButton()
    {

        {

            m_searchButton.setBackground(new Color(223, 238, 172));
            m_searchButton.setForeground(Color.BLACK);
        }

        // Runs search for the criteria now in m_searchList, not for the stored copy in the
        // selected request.
        m_searchButton.addActionListener(e ->
        search());
    }

    /**
     * The method collects, for the properties {@code BaseProperty.TYPE_MS}, {@code BaseProperty.NAME},
     * {@code BaseProperty.COMMENT} and {@code RvCustomProperty.streamAttributes()}, every distinct value
     * found under the given root groups, plus the empty text entry. It also counts the elements into
     * {@code m_totalElements}.
     * 
     * @param rootGroups This is property that does {@code getRootGroups()} method return.
     * @return HashMap that contains type (key) and type val (value)
     */
    private static HashMap<IProperty, DefaultListModel<String>> computeRootFilter(List<RvGroupStructureNode> rootGroups)
    {
        // Each type gets its own model; values are added only once per model and in the order the
        // walk first meets them.
        HashMap<IProperty, DefaultListModel<String>> rootFilter = new HashMap<IProperty, DefaultListModel<String>>();
        AtomicInteger totalElements = new AtomicInteger(0);
        
        // Custom attributes become DFSearchFilterProperty keys built from their attribute keys;
        // the result table uses DFSearchColumnProperty objects for the same attributes.
        Stream<IProperty> attributeStream = RvCustomProperty.streamAttributes().map(key -> new DFSearchFilterProperty(key.getKey()));

        // The three base properties come first, followed by every custom attribute; the combined
        // list is collected once so it can be read again for each element.
        Stream<RvDEBase.BaseProperty> baseStream = Stream.of(RvDEBase.BaseProperty.TYPE_MS, RvDEBase.BaseProperty.NAME, RvDEBase.BaseProperty.COMMENT);
        
        // Making combined properties stream
        List<IProperty> types = Stream.concat(baseStream, attributeStream).toList();

        // Initialize model for every type
        types.forEach(key -> {
            rootFilter.put(key, new DefaultListModel<String>());
        });

        // Null and childless root groups add nothing, matching the filtering in getRootGroups.
        for (RvGroupStructureNode rootGroup : rootGroups)
        {
            if (rootGroup == null || rootGroup.children().isEmpty())
                continue;
            // The walk counts the root group and all its descendants once each; for every element,
            // each type's string value goes into that type's model unless it is null, empty or
            // already present.
            rootGroup.forAllElementsRecursiveIncludingMe(element ->
            {
                totalElements.incrementAndGet();
                types.forEach(key ->
                {
                    String value = element.getValueAsString(key);
                    DefaultListModel<String> model = rootFilter.get(key);
                    if (model != null && !RvUtil.isNullOrEmpty(value) && !model.contains(value))
                        model.addElement(value);
                });

            });
        }

        // The empty-value entry is added after the walk so it ends up last in each model, and only
        // if the walk did not already add the same text.
        String nullOrEmpty = RvTranslation.getString("DF_Search.ttc.emptyText");
        for (Map.Entry<IProperty, DefaultListModel<String>> entry : rootFilter.entrySet())
        {
            if (!entry.getValue().contains(nullOrEmpty))
                entry.getValue().addElement(nullOrEmpty);
        }
        // The count is published only once the walk is complete, so a search never uses a partial
        // count from this run.
        m_totalElements = totalElements;
        return rootFilter;
    }
    
    /**
     * The type list model gets every type property.
     * The value list model gets the values of the type property {@code BaseProperty.TYPE_MS}.
     * @param rootFilter the {@link DF_Search#computeRootFilter(List)} return
     */
    private void setModelFilters(HashMap<IProperty, DefaultListModel<String>> rootFilter)
    {
        // A fresh model is built each time instead of clearing the old one, so the type filter,
        // which reads m_typeModel, sees either the old list or the new list as a whole.
        DefaultListModel<IProperty> typeModel = new DefaultListModel<IProperty>();
        m_rootFilter = rootFilter;
        
        // Types come out in the map's iteration order, not sorted and not in the order
        // computeRootFilter listed them.
        for (IProperty element : rootFilter.keySet())
        {
        	typeModel.addElement(element);
        }
        
        m_typeModel = typeModel;
        m_typeList.setModel(typeModel);
        // The value list starts on the TYPE_MS values whatever type was selected before the
        // rebuild.
        m_typeValueModel = rootFilter.get(RvDEBase.BaseProperty.TYPE_MS);
        m_typeValueList.setModel(m_typeValueModel);
    }

    /**
     * This method contains the root groups of all projects, excepted empty groups.
     * @return {@link List} of {@link RvGroupStructureNode}, empty if there is none (a new project, or a project not loaded yet)
     */
    private List<RvGroupStructureNode> getRootGroups()
    {
        List<RvGroupStructureNode> rootGroups = new ArrayList<>();
        // Root groups are taken from every project the manager returns, so one search spans all of
        // them.
        for (IRvProject project : RvProjectManager.getCurrent().getProjects(true))
        {
            RvGroupStructureNode rootGroup = project.getDE().getGroupStructure().root();
            // Projects whose root is missing or has no children are skipped, which leaves the list
            // empty for a project that holds nothing yet.
            if (rootGroup == null || rootGroup.children().isEmpty())
                continue;
            rootGroups.add(rootGroup);
        }
        return rootGroups;
    }

    private void initSaveButton()
    {

        m_saveButton.setBackground(new Color(223, 238, 172));
        m_saveButton.setForeground(Color.BLACK);

        // Saving and the label animation run on a separate thread so the sleeps below do not
        // freeze the user interface.
        m_saveButton.addActionListener(e ->
        new Thread(() ->
        {
            try
            {
                String s = RvTranslation.getString("DF_Search.ttc.saveMessage");

                // The message is revealed one character per 50 ms behind a check mark that
                // replaces its first character; for a message "Saved" the button shows "✔a",
                // "✔av", "✔ave" and then "✔aved".
                StringBuilder text = new StringBuilder("\u2714");
                if (exportRequestsToJson(m_requestList.getSelectedValue()))
                {
                    // Reveal the message on the button one character at a time
                    for (int i = 1; i < s.length(); i++)
                    {

                        text.append(s.charAt(i));
                        m_saveButton.setText(text.toString());
                        Thread.sleep(50);
                    }
                }
                else
                {
                    m_saveButton.setText("Error saving file !");
                    m_saveButton.setForeground(Color.RED);

                }
                // Success or failure text stays for one second before the normal label and colour
                // come back.
                Thread.sleep(1000);
                m_saveButton.setForeground(Color.BLACK);
                m_saveButton.setText(RvTranslation.getString("DF_Search.ttc.saveRequests"));
            }
            catch (InterruptedException e1)
            {
                Thread.currentThread().interrupt(); // Restore interrupt status
            }
        }).start());
    }
    
    /**
     * This method creates the Type list.
     * Selecting a type shows its values in the type value list; clicking a type sets it on the
     * selected search criteria or adds a new search criteria.
     */
    private void initTypeList()
    {
        
        // The listeners below read m_typeValueList and m_searchList only when an event arrives, so
        // those lists may be built after this one.
        m_typeList = new JList<IProperty>();
        m_typeList.setToolTipText("Types");

        // Choosing a type swaps the value list to that type's full model, which also drops any
        // filtered view left by the value filter field.
        m_typeList.addListSelectionListener(e ->
        {
            if (m_typeValueList.getModel() != null)
            {
                IProperty selectedType = m_typeList.getSelectedValue();
                if (selectedType != null)
                {

                    m_typeValueModel = m_rootFilter.get(selectedType);
                    m_typeValueList.setModel(m_typeValueModel);
                }
            }
        });

        // A click either retypes the selected criterion or adds a new one; the handler does
        // nothing while the panel is disabled for an update.
        m_typeList.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent evt)
            {

                if (!m_typeList.isEnabled())
                    return;

                IProperty selectedType = m_typeList.getSelectedValue();

                if (selectedType == null)
                    return;
                
                // A selected criterion that still has no operator or an empty value is treated as
                // unfinished and takes the clicked type in place; any other case gets a new
                // criterion.
                SearchCriteria selectedSearch = m_searchList.getSelectedValue();
                if (selectedSearch != null && (selectedSearch.getOperator().equals(Operator.NONE) || selectedSearch.getSearchValue().equals("")))
                {

                    // Retyping in place leaves the criterion where it is in the list, so the type
                    // order kept by getNewSearchItemIndex is not rechecked here.
                    selectedSearch.setType(selectedType);
                    setSelectedVal(m_searchList, selectedSearch);
                }
                else
                {
                    // New criteria go in at the index from getNewSearchItemIndex, which keeps the
                    // list ordered by type name.
                    SearchCriteria sc = new SearchCriteria(selectedType);

                    DefaultListModel<SearchCriteria> model = (DefaultListModel<SearchCriteria>) m_searchList.getModel();
                    model.add(getNewSearchItemIndex(model, sc), sc);

                    setSelectedVal(m_searchList, sc);
                }

                // Clear both filter fields
                m_filterType.setText("");
                // Setting the texts to empty lets the filter listeners rebuild both lists from
                // their full models whenever the fields held text.
                m_filterTypeValue.setText("");
            }
        });
    }
    
    /**
     * Check if search criteria exist in model of search list. After selected the value.
     * @param jList {@link SearchCriteria} list
     * @param sc {@link SearchCriteria}
     */
    private void setSelectedVal(JList<SearchCriteria> jList, SearchCriteria sc)
    {
        // Selecting happens only for a criterion that is still in the model; setSelectedValue also
        // scrolls it into view.
        if (((DefaultListModel<SearchCriteria>) jList.getModel()).contains(sc))
        {
            jList.setSelectedValue(sc, true);
        }
    }
    
    /**
     * Computes the index at which the new search criteria goes so that the list stays sorted by type name.
     * @param model
     * @param newSC
     * @return the index of the new {@link SearchCriteria}
     */
    public int getNewSearchItemIndex(@NotNull DefaultListModel<SearchCriteria> model, @NotNull SearchCriteria newSC)
    {
        // Works on a copy so the model itself stays as it was; the new criterion is appended last
        // before sorting.
        ArrayList<SearchCriteria> list = new ArrayList<>();
        for (int i = 0; i < model.size(); i++)
        {
            list.add(model.getElementAt(i));
        }
        list.add(newSC);

        // Criteria sort by the text of their type, with a null type counted as ""; the sort is
        // stable, so a new criterion lands after existing ones whose type text is the same.
        Collections.sort(list, (p1, p2) ->
        {
            String s1 = p1.getType() == null ? "" : p1.getType().toString();
            String s2 = p2.getType() == null ? "" : p2.getType().toString();
            return s1.compareTo(s2);
        });

        // Example: with criteria of types "Alpha" and "Gamma", a new "Beta" criterion sorts to
        // index 1; the index is computed before insertion, so it fits model.add directly.
        int newIndex = list.indexOf(newSC);
        return newIndex;
    }
    
    /**
     * Clicking a value sets it as search value of the selected search criteria.
     */
    private void initTypeValueList()
    {
        // The list starts on the empty value model held by m_typeValueModel until setModelFilters
        // installs real values.
        m_typeValueList = new JList<String>(m_typeValueModel);
        m_typeValueList.setToolTipText("Type values");

        m_typeValueList.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent evt)
            {
                if (!m_typeValueList.isEnabled())
                    return;

                // The clicked value becomes the value of the selected criterion; a disabled list
                // ignores the click.
                setSearchValue(m_typeValueList.getSelectedValue());
            }
        });
    }

    /**
     * This method add text of the search to the selected {@link SearchCriteria} in search list
     * @param subTypeSelectedValue
     */
    private void setSearchValue(String subTypeSelectedValue)
    {

        // Without a selected criterion the user only gets a message and nothing changes.
        SearchCriteria sc = m_searchList.getSelectedValue();
        if (sc == null)
        {
            JOptionPane.showMessageDialog(m_filterPanel, RvTranslation.getString("DF_Search.ttc.selectMessage"));
        }
        else
        {
            // A criterion that has no operator yet takes CONTAINS when it receives its first
            // value.
            if (sc.getOperator().equals(Operator.NONE))
            {
                sc.setOperator(Operator.CONTAINS);
            }

            // When the type list shows another type than the criterion's, the criterion is retyped
            // and moved; it is removed first so getNewSearchItemIndex computes the index without
            // it.
            if (m_typeList.getSelectedValue() != null && !sc.getType().equals(m_typeList.getSelectedValue()))
            {
                sc.setType(m_typeList.getSelectedValue());
                DefaultListModel<SearchCriteria> model = (DefaultListModel<SearchCriteria>) m_searchList.getModel();
                model.removeElement(sc);

                model.add(getNewSearchItemIndex(model, sc), sc);
            }

            // The value is set after any move, so it applies to the same criterion object wherever
            // it ends up.
            sc.setSearchValue(subTypeSelectedValue);

            // Setting the same model again makes the list drop its cached cell sizes and repaint
            // the changed text; the selection is restored afterwards.
            m_searchList.setModel(m_searchList.getModel());
            setSelectedVal(m_searchList, sc);
        }
    }

    private void initStatusPanel()
    {

        // Pads the status label away from the panel edges.
        m_statusPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        m_statusLabel.setBackground(new Color(223, 238, 172));
        m_statusPanel.add(m_statusLabel, BorderLayout.WEST);
    }

    private JPopupMenu initSearchPopupMenu()
    {

        // Two delete items take turns: the first press swaps the plain item for the confirmation
        // item, and only choosing the confirmation removes the criterion.
        JMenuItem searchDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.delete"));
        JMenuItem searchConfirmDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.confirm"));

        // Two delete items - simple and confirmation, only one is visible at a time
        searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
        // The swap happens on mouse press, before the menu would handle the release as a choice of
        // the plain item.
        searchDeleteItem.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                searchDeleteItem.setVisible(false);
                searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
            }
        });

        // Delete JMenuItem for search row
        searchConfirmDeleteItem.addActionListener(c ->
        {
            ((DefaultListModel<SearchCriteria>) m_searchList.getModel()).removeElementAt(m_searchList.getSelectedIndex());
            // After a deletion the items return to their first state, ready for the next use of
            // the menu.
            searchDeleteItem.setVisible(true);
            searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());

        });

        // The mouse handler of the criteria list builds a new menu for each right-click and
        // selects the clicked row right after showing it, so the confirmation removes that row.
        JPopupMenu searchPopupMenu = new JPopupMenu();
        searchPopupMenu.setPreferredSize(new Dimension(100, 25));

        searchPopupMenu.add(searchDeleteItem);
        searchPopupMenu.add(searchConfirmDeleteItem);

        // Every time the menu opens, the plain delete item is shown again and the confirmation
        // item hidden, whatever state the last use left behind.
        searchPopupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                searchDeleteItem.setVisible(true);
                searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        return searchPopupMenu;
    }

    private JPopupMenu initRequestsPopupMenu()
    {

        JMenuItem renameItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.rename"));
        // Duplicate base request, but save time is new
        JMenuItem duplicateItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.duplicate"));
        JMenuItem deleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.delete"));
        JMenuItem confirmDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.confirm"));

        // Duplication copies the selected request under a new name and time and appends it at the
        // end; the new request is not selected.
        duplicateItem.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                Request selectedRequest = m_requestList.getSelectedValue();
                Date date = new Date();
                // The copy gets its own criteria objects, so edits to one request's criteria do
                // not show up in the other.
                List<SearchCriteria> copiedItems = new ArrayList<>();
                // Each copied criterion keeps the operator, type and value of its source.
                for (SearchCriteria sc : selectedRequest.getSearchItems())
                    copiedItems.add(new SearchCriteria(sc.getOperator(), sc.getType(), sc.getSearchValue()));
                Request newRequest = new Request(SEARCH + " " + dateFormat.format(date), date, copiedItems);

                ((DefaultListModel<Request>) m_requestList.getModel()).addElement(newRequest);
            }
        });

        // Two delete items - simple and confirmation, only one is visible at a time
        confirmDeleteItem.setVisible(!deleteItem.isVisible());
        // The requests menu uses the same two-step delete as the criteria menu.
        deleteItem.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mousePressed(MouseEvent e)
            {
                deleteItem.setVisible(false);
                confirmDeleteItem.setVisible(!deleteItem.isVisible());
            }
        });

        // Confirming removes the selected request, empties the criteria list and clears the result
        // table in a later event dispatch turn.
        confirmDeleteItem.addActionListener(c ->
        {
            Request selectedRequest = m_requestList.getSelectedValue();
            ((DefaultListModel<Request>) m_requestList.getModel()).removeElement(selectedRequest);
            deleteItem.setVisible(true);
            confirmDeleteItem.setVisible(!deleteItem.isVisible());
            m_searchList.setModel(new DefaultListModel<SearchCriteria>());
            SwingUtilities.invokeLater(() ->
            cleanResultTable());
        });

        // Renaming opens a modal dialog holding the shared name field, filled with the current
        // name.
        renameItem.addActionListener(c ->
        {
            m_nameTxt.setText(m_requestList.getSelectedValue().getName());
            JButton saveButton = new JButton(
            String.format("  %s  ",
            RvTranslation.getString("DF_Search.ttc.saveText")));
            JPanel panel = new JPanel();
            panel.add(new JLabel(RvTranslation.getString("DF_Search.ttc.renameLabel")));
            panel.add(m_nameTxt);
            panel.add(saveButton);
            // The option pane has no option buttons of its own; only the custom save button can
            // accept a name.
            JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {},
                    null);
            JDialog dialog = optionPane.createDialog(RvTranslation.getString("DF_Search.ttc.rename"));

            // An empty name is refused and leaves the dialog open; a non-empty name is set on the
            // request and closes the dialog.
            saveButton.addActionListener(saveEvent ->
            {
                if (!RvUtil.isNullOrEmpty(m_nameTxt.getText()))
                {

                    m_requestList.getSelectedValue().setName(m_nameTxt.getText());
                    dialog.dispose();
                }
            });
            // The dialog opens at the point stored by doShow; setVisible blocks until the dialog
            // closes because option pane dialogs are modal.
            dialog.setLocation(m_screenLocation);
            dialog.setVisible(true);
        });

        JPopupMenu requestsPopupMenu = new JPopupMenu();
        requestsPopupMenu.setPreferredSize(new Dimension(100, 75));

        requestsPopupMenu.add(renameItem);
        requestsPopupMenu.add(duplicateItem);
        requestsPopupMenu.add(deleteItem);
        requestsPopupMenu.add(confirmDeleteItem);

        requestsPopupMenu.addPopupMenuListener(new PopupMenuListener()
        {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                deleteItem.setVisible(true);
                confirmDeleteItem.setVisible(!deleteItem.isVisible());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        return requestsPopupMenu;
    }

    /**
     * Delete all rows on search result table
     * @thread EventDispatchThread
     */
    private void cleanResultTable()
    {
        SearchTableModel model = ((SearchTableModel) m_resultTable.getModel());
        if (model != null)
        {
            // Rows are removed from the last to the first, so each removal leaves the indices of
            // the rows still to be removed unchanged.
            int rowCount = model.getRowCount();
            //Remove rows one by one from the end of the table
            for (int i = rowCount - 1; i >= 0; i--)
            {
                if (i < rowCount)
                    model.removeRow(i);
            }
        }
        model.fireTableDataChanged();
    }

    /**
     * Initialization of request list with function of delete and rename request.
     * Selecting a request loads its search criteria and runs {@link DF_Search#search()}.
     */
    private void initRequestsList()
    {
        // The list starts with the requests stored for the main project.
        m_requestList = new JList<Request>(importRequestsFromJson());

        // Selecting a request saves the criteria shown on screen into the previous request if they
        // differ, loads the new request's criteria into a fresh model, clears the results and
        // searches again.
        ListSelectionListener requestSelectionListener = e ->
        {
            Request request = m_requestList.getSelectedValue();

            boolean isRequestSelected = request != null;
            if (isRequestSelected)
            {
                // The comparison uses the List equals of the two lists, so the stored criteria are
                // replaced only when a shown criterion differs from the stored one or the counts
                // differ.
                if (m_lastSelectedRequest != null
                        && !m_lastSelectedRequest.getSearchItems().equals(RvUtil.toList(m_searchList.getModel())))
                {
                    m_lastSelectedRequest.setSearchItems(RvUtil.toList(m_searchList.getModel()));
                }

                // A new model is built from the request's list, so later edits in the criteria
                // list change that model; they reach the request only when it is stored back on
                // switching or saving.
                m_searchList.setModel(RvUtil.toDefaultListModel(request.getSearchItems()));

                ((SearchTableModel) m_resultTable.getModel()).clearData();

                // The request is remembered only after the search, as the previous request for the
                // next switch.
                search();
                m_lastSelectedRequest = request;
            }
            
        };

        m_requestList.addListSelectionListener(requestSelectionListener);

        // Right-clicking a request opens its menu and, if needed, selects that row without running
        // a search.
        m_requestList.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent evt)
            {

                if (!m_requestList.isEnabled())
                    return;

                // The selection listener is detached during the click, so the right-click
                // selection below does not rerun the search.
                m_requestList.removeListSelectionListener(requestSelectionListener);

                // A right-click on an empty list does nothing.
                if (m_requestList.getModel().getSize() > 0 && SwingUtilities.isRightMouseButton(evt))
                {
                    initRequestsPopupMenu().show(evt.getComponent(), evt.getX(), evt.getY());

                    int index = m_requestList.locationToIndex(evt.getPoint());
                    // When the click lands on another row, the same switch as in the selection
                    // listener is done by hand, minus the search: criteria are saved, the row is
                    // selected, its criteria are loaded and the results cleared.
                    if (index >= 0 && index != m_requestList.getSelectedIndex())
                    {
                        if (m_lastSelectedRequest != null)
                            m_lastSelectedRequest.setSearchItems(RvUtil.toList(m_searchList.getModel()));
                        m_requestList.setSelectedIndex(index);
                        m_lastSelectedRequest = m_requestList.getSelectedValue();
                        m_searchList.setModel(RvUtil.toDefaultListModel(m_lastSelectedRequest.getSearchItems()));
                        ((SearchTableModel) m_resultTable.getModel()).clearData();
                    }
                }

                m_requestList.addListSelectionListener(requestSelectionListener);
            }
        });
    }

    /**
     * Reading from json file to {@code List<Request>} and return like {@code DefaultListModel}
     */
    public DefaultListModel<Request> importRequestsFromJson()
    {

        // The file is request.json in the main project's data directory.
        Path jsonPath = computeSavePath();

        // The JSON array is read as Request objects together with their search criteria.
        List<Request> requests = RvUtilParsing.readJsonArray(jsonPath, Request.class);

        // Criteria stored with an empty value get the translated empty-value text, so they match
        // the entry shown in the value lists.
        for (Request model : requests)
        {
            for (SearchCriteria searchCriteria : model.getSearchItems())
            {
                if (searchCriteria.getSearchValue().equals(""))
                    searchCriteria.setSearchValue(RvTranslation.getString("DF_Search.ttc.emptyText"));
            }
        }
        return RvUtil.toDefaultListModel(requests);
    }

    private Path computeSavePath()
    {
        try
        {
            // Without a main project the lookup throws NullPointerException, which is logged, and
            // the method returns null.
            RvProject project = (RvProject) RvProjectManager.getCurrent().getMainProject();
            Path jsonPath = project.getDE().dirDE().resolve("request.json");
            return jsonPath;
        }
        catch (NullPointerException e)
        {
            Rvlog.logger.error("Error getting MainProject " + e.getMessage());
            return null;
        }

    }

    public boolean exportRequestsToJson(Request selectedRequest)
    {
        // The criteria on screen are first written into the given request, so edits made since it
        // was selected are saved too.
        if(selectedRequest != null)
            selectedRequest.setSearchItems(RvUtil.toList(m_searchList.getModel()));
        
        try
        {
            // Requests are saved as copies, so the empty-value swap below does not change what is
            // shown on screen.
            List<Request> requests = new ArrayList<>();
            for (Request request : RvUtil.toList(m_requestList.getModel()))
            {
                List<SearchCriteria> scs = new ArrayList<>();
                for (SearchCriteria sc : request.getSearchItems())
                {
                    scs.add(new SearchCriteria(sc.getOperator(), sc.getType(), sc.getSearchValue()));
                }

                // The copy holds the same scs list, so the swap in the next loop still reaches it.
                Request copy = new Request(request.getName(), request.getSaveTime(), scs);

                // The translated empty-value text is stored as "", the reverse of
                // importRequestsFromJson.
                for (SearchCriteria searchCriteria : scs)
                {
                    if (searchCriteria.getSearchValue().equals(RvTranslation.getString("DF_Search.ttc.emptyText")))
                    {
                        searchCriteria.setSearchValue("");
                    } 
                }
                requests.add(copy);
            }
            
            // The result of writeJson is returned; an IOException is logged and gives false.
            return RvUtilParsing.writeJson(computeSavePath(), requests);
        }
        catch (IOException e)
        {
            Rvlog.logger.error(e.getMessage());
        }
        return false;
    }

    public DefaultListModel<SearchCriteria> cleanSearchList()
    {
        // The displayed model is changed in place, so criteria without a value also disappear from
        // the screen.
        DefaultListModel<SearchCriteria> searchListModel = (DefaultListModel<SearchCriteria>) m_searchList.getModel();
        // The loop reads a copied list, so removing from the model while looping is harmless; the
        // translated empty-value entry counts as a value and stays.
        for (SearchCriteria si : RvUtil.toList(searchListModel))
        {
            if (RvUtil.isNullOrEmpty(si.getSearchValue()))
            {
                searchListModel.removeElement(si);
            }
        }
        return searchListModel;
    }

    private void initSearchList()
    {
        DefaultListModel<SearchCriteria> searchListModel = new DefaultListModel<>();
        m_searchList = new JList<>(searchListModel);
        // With single selection, updateFiltersList and the delete menu always deal with exactly
        // one criterion.
        m_searchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        m_searchList.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent evt)
            {

                if (!m_searchList.isEnabled())
                {
                    return;
                }

                if (m_searchList.getModel().getSize() > 0)
                {
                    // A right-click opens the menu and then selects the row under the cursor;
                    // locationToIndex gives the nearest cell, so a click below the last row picks
                    // the last criterion.
                    if (SwingUtilities.isRightMouseButton(evt))
                    {
                        initSearchPopupMenu().show(evt.getComponent(), evt.getX(), evt.getY());
                        m_searchList.setSelectedIndex(m_searchList.locationToIndex(evt.getPoint()));
                    }
                    // Any click on a non-empty list, left or right, points the type and value
                    // lists at the selected criterion.
                    updateFiltersList();
                }
            }
        });
    }

    private void updateFiltersList()
    {

        // The criterion's type is looked up in the current value map, which is the criterion type
        // being searched.
        SearchCriteria selectedSearchItem = m_searchList.getSelectedValue();
        m_typeValueModel = m_rootFilter.get(selectedSearchItem.getType());

        // A type missing from the map, for example an attribute gone since the request was saved,
        // clears the type selection and shows an empty value list.
        if (m_typeValueModel == null)
        {
            for (int index : m_typeList.getSelectedIndices())
            {
                m_typeList.removeSelectionInterval(index, index);

            }
            m_typeValueList.setModel(new DefaultListModel<String>());
            return;
        }

        // The full value model is shown, dropping any filtered view.
        m_typeValueList.setModel(m_typeValueModel);

        // The row whose type equals the criterion's type is selected; if several were equal, the
        // last one would win.
        for (int i = 0; i < m_typeList.getModel().getSize(); i++)
        {
            IProperty selectedItem = m_typeList.getModel().getElementAt(i);
            if (selectedItem.equals(selectedSearchItem.getType()) && m_typeList.getModel().getSize() > i)
            {
                m_typeList.setSelectedIndex(i);
            }
        }

        // Emptying the filter fields rebuilds the lists from their full models whenever the fields
        // held text.
        m_filterType.setText("");
        m_filterTypeValue.setText("");
    }

    private void initResultTableModel()
    {
        // Attribute columns get DFSearchColumnProperty objects that hold this panel; the three
        // base properties come first.
        Stream<IProperty> attributeStream = RvCustomProperty.streamAttributes().map(key -> new DFSearchColumnProperty(this, key.getKey()));

        Stream<RvDEBase.BaseProperty> baseStream = Stream.of(RvDEBase.BaseProperty.TYPE_MS, RvDEBase.BaseProperty.NAME, RvDEBase.BaseProperty.COMMENT);

        // Making combined properties stream
        Stream<IProperty> types = Stream.concat(baseStream, attributeStream);

        // The column control is replaced before the model is set, so the custom button and its
        // popup serve the columns created from this model.
        m_resultTable = new JXTable();

        m_resultTable.setColumnControlVisible(true);
        SearchColumnControlButton customButton = new SearchColumnControlButton(m_resultTable);
        m_resultTable.setColumnControl(customButton);
        // The stream of column properties is handed to the model, which reads it at this point.
        m_resultTable.setModel(new SearchTableModel(new ArrayList<>(), types));
        customizeColumnControlButton(customButton);

        // The anonymous listeners below need the panel itself as the event consumer, and this
        // named local gives them access to it.
        DF_Search eventConsumer = this;
        m_resultTable.addKeyListener(new KeyAdapter()
        {

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Ctrl+A sends every element of the model's result list to the selection manager
                // as one multiple selection.
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A)
                {
                    SearchTableModel model = (SearchTableModel) m_resultTable.getModel();
                    RvSelectionManager.getCurrent().onMultipleComponentsSelected(model.getResultList(), true, eventConsumer);
                }
            }
        });

        // Mouse release handles selection, context menus, double-click navigation and the status
        // line; a disabled table ignores it.
        m_resultTable.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseReleased(MouseEvent evt)
            {
                if (!m_resultTable.isEnabled())
                {
                    return;
                }

                SearchTableModel model = (SearchTableModel) m_resultTable.getModel();

                int rowCount = model.getRowCount();

                // rowAtPoint returns a view row, which is -1 outside any row.
                int selectedRowIndex = m_resultTable.rowAtPoint(evt.getPoint());
                if (selectedRowIndex < 0)
                    return;

                // View rows are converted to model rows because the table can sort, so view order
                // and model order may differ.
                int index = m_resultTable.convertRowIndexToModel(selectedRowIndex);
                if (index < 0 || index > rowCount)
                {
                    return;
                }

                RvDEElement selectedElement = model.getSearchResultItemAt(index);
                // All selected rows are used, not only the clicked one, so ctrl or shift
                // selections reach the application.
                int[] selectedRows = m_resultTable.getSelectedRows();

                if (RvUtil.isNullOrEmpty(selectedRows))
                    return;

                if (selectedElement == null)
                    return;

                try
                {
                    List<RvDEElement> elements = new ArrayList<>();
                    for (int idx : selectedRows)
                    {
                        elements.add(model.getSearchResultItemAt(m_resultTable.convertRowIndexToModel(idx)));
                    }

                    // A single element is selected by itself; several are sent together on a left
                    // click, while a right click leaves the selection manager as it was before
                    // opening the menu.
                    boolean bSingleSelection = elements.size() == 1;

                    if (bSingleSelection)
                    {
                        RvSelectionManager.getCurrent().selectElement(elements.get(0));
                    }
                    else if (!SwingUtilities.isRightMouseButton(evt))
                    {
                        RvSelectionManager.getCurrent().onMultipleComponentsSelected(elements, true, eventConsumer);
                    }

                    // A right-click opens the element's own menu for one element, or a
                    // MultiselectProvider menu built from the selected elements.
                    if (SwingUtilities.isRightMouseButton(evt))
                    {

                        if (bSingleSelection)
                        {
                            selectedElement.showPopupMenu(evt);
                        }
                        else
                        {
                            MultiselectProvider prov = new MultiselectProvider(elements);
                            RvContextMenuEvent multiElementsCME = new RvContextMenuEvent(prov, evt);
                            multiElementsCME.showPopupMenu();

                        }
                    }
                    else if (evt.getClickCount() == 2 && bSingleSelection)
                    {
                        // A double click on a single row shows the element in the view and then
                        // scrolls the group browser to the new single selection.
                        m_appState.showElementInPov(selectedElement, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);

                        m_appState.groupBrowser().expandAndScrollToCurrentSingleSelection();
                    }

                    // The clicked row is made the only selected row; the status reads the total
                    // row count, the element name and its model index, for instance "42 items |
                    // Selected : Pump (index 3)".
                    if (bSingleSelection)
                    {
                        m_resultTable.setRowSelectionInterval(selectedRowIndex, selectedRowIndex);
                        m_statusLabel.setText(String.format("%d %s | %s : %s (index %d)", rowCount,
                                RvTranslation.getString("DF_Search.ttc.statusbarItemsCount"),
                                RvTranslation.getString("DF_Search.ttc.statusbarLabel"),
                                selectedElement.getValue(RvDEBase.BaseProperty.NAME), index));
                    }
                    else
                    {
                        // For several rows the status shows the total and the number selected, for
                        // instance "42 items | 5 items selected".
                        String sItem = RvTranslation.getString("DF_Search.ttc.statusbarItemsCount");

                        m_statusLabel.setText(String.format("%d %s | %d %s %s", rowCount, sItem, selectedRows.length, sItem,
                                RvTranslation.getString("DF_Search.ttc.statusbarLabelMany")));
                    }

                }
                catch (Exception exc)
                {
                    Rvlog.logger.error(exc.getMessage());
                }
            }
        });
        
    }
    
    private void customizeColumnControlButton(SearchColumnControlButton columnControlButton)
    {
        SearchPopupMenu popupMenu = columnControlButton.getPopup().getPopupMenu();
        Window window = m_appState.getApplicationFrame();
        // The popup is registered with the toolkit of the application frame for all mouse and key
        // events, so eventDispatched can close it on a click outside it or on any key.
        window.getToolkit().addAWTEventListener(popupMenu, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        
        if(popupMenu == null)
        {
            return;
        }
        
        // The popup's current items are moved into a vertical panel inside a 350 by 250 scroll
        // pane, so a long column list scrolls inside the popup.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setPreferredSize(new Dimension(350, 250));
        
        // getComponents returns an array, so moving each item into the panel, which takes it out
        // of the popup, does not disturb the loop.
        for (Component component : popupMenu.getComponents())
        {
            panel.add(component);
        }
        popupMenu.add(scrollPane);
        
    }

    private JButton createOperatorButton(Operator operator, String toolTip, String iconPath, String iconPath_hover)
    {
        JButton button = new JButton("");
        button.setToolTipText(toolTip);
        // The normal icon and the hover icon are loaded at size 32; the hover icon also serves as
        // the pressed icon.
        button.setIcon(RvIconHelper.setImageIcon(iconPath, 32));
        button.setRolloverIcon(RvIconHelper.setImageIcon(iconPath_hover, 32));
        button.setPressedIcon(RvIconHelper.setImageIcon(iconPath_hover, 32));
        
        // A click sets this button's operator on the selected criterion through addOperator.
        button.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                addOperator(operator);
            }
        });
        return button;
    }

    private void setFilterTypeValueEventListener(JTextField filterField, JList<String> list)
    {
        filterField.setColumns(10);
        filterField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				handleChange();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				handleChange();	
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				handleChange();
			}
			
			private void handleChange()
			{
                // The list is rebuilt from the full value model on every edit, so deleting
                // characters brings back values that were filtered out before.
                DefaultListModel<String> filteredTypeModel = new DefaultListModel<>();
                for (int i = 0; i < m_typeValueModel.getSize(); i++)
                {
                    String item = m_typeValueModel.getElementAt(i);
                    // Matching ignores case and trims only the filter text; the filter " pu"
                    // matches both "Pump" and "Setup", and an empty filter keeps every value.
                    if (item.toLowerCase().contains(filterField.getText().toLowerCase().trim()))
                    {
                        filteredTypeModel.addElement(item);
                    }
                }

                list.setModel(filteredTypeModel);

                // The custom value button is usable only while the filter has text and at least
                // one value matches it.
                m_customValueButton.setEnabled(!filteredTypeModel.isEmpty() && !m_filterTypeValue.getText().isEmpty());
			}

        });
    }
    
    private void setFilterTypeEventListener(JTextField filterField, JList<IProperty> list)
    {
        filterField.setColumns(10);
        filterField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				handleChange();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				handleChange();	
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				handleChange();
			}
			
			private void handleChange()
			{

                DefaultListModel<IProperty> filteredTypeModel = new DefaultListModel<>();
                // The full type model is read from the outer instance on each change, so the
                // filter works on the latest list set by setModelFilters.
                DefaultListModel<IProperty> m_typeModel = DF_Search.this.m_typeModel;
                for (int i = 0; i < m_typeModel.getSize(); i++)
                {
                    IProperty item = m_typeModel.getElementAt(i);
                    // Types match on their text form, ignoring case, in the same way as the value
                    // filter.
                    if (item.toString().toLowerCase().contains(filterField.getText().toLowerCase().trim()))
                    {
                        filteredTypeModel.addElement(item);
                    }
                }
                list.setModel(filteredTypeModel);
			}

        });
    }
    
    public static DefaultListModel<SearchCriteria> filterBySearchType(DefaultListModel<SearchCriteria> model, IProperty searchType)
    {
        DefaultListModel<SearchCriteria> filteredModel = new DefaultListModel<>();
        for (int i = 0; i < model.size(); i++)
        {
            SearchCriteria criteria = model.getElementAt(i);
            // Types are compared by identity, so a criterion matches only when it holds the very
            // object passed as searchType.
            if (criteria.getType() == searchType)
            {
                filteredModel.addElement(criteria);
            }
        }
        return filteredModel;
    }

    /**
     * Filters the elements by the search criteria and shows them in the result table
     */
    private void search()
    {
        // When filterCriterias returns null, the table and status it has already set are left
        // alone.
        List<RvDEElement> resultList = filterCriterias();
        updateResultTable(resultList);
    }
    
    /**
     * Update result table 
     */
    private void updateResultTable(List<RvDEElement> resultList)
    {
        // null stands for no criteria; filterCriterias has already cleared the table and written
        // the status.
        if (resultList == null)
            return;

        ((SearchTableModel) m_resultTable.getModel()).clearData();

        SearchTableModel model = (SearchTableModel) m_resultTable.getModel();
        // The table is cleared and then refilled with the matching elements.
        model.addRows(resultList);
        m_progressBar.setVisible(false);
        // The status shows the number of matching elements, or just "0" when none matched.
        m_statusLabel.setText(resultList.size() > 0
                ? String.format("%d %s", resultList.size(), RvTranslation.getString("DF_Search.ttc.statusbarItemsCount")) : "0");
    }

    /**
     * <p>This method filter elements based on search criteria saving in search list model</p>
     * Criteria of the same type are combined with OR, criteria of different types with AND.
     * @return {@link List} of {@link RvDEElement} that fulfill the search requests, or null if there is no criteria.
     */
    private List<RvDEElement> filterCriterias()
    {
        // Criteria without a value are removed from the visible list before the search starts.
        DefaultListModel<SearchCriteria> searchListModel = cleanSearchList();
        List<RvDEElement> resultList = new ArrayList<>();

        // An empty map means that no criterion is left or that one has a type unknown to the
        // current value map.
        HashMap<IProperty, List<SearchCriteria>> criteriaLists = groupingFilters(searchListModel);

        if (criteriaLists.isEmpty())
        {
            ((SearchTableModel) m_resultTable.getModel()).clearData();
            m_statusLabel.setText("Filter criteria doen't exist");
            return null;
        }
        
        // The bar is shown and reset to zero before the walk.
        m_progressBar.setVisible(true);
        m_progressBar.setValue(0);
        
        AtomicInteger scannedElements = new AtomicInteger(0);
        
        // The walk covers the same root groups that computeRootFilter counted, unless the data
        // changed in between.
        for (RvGroupStructureNode groupStructureNode : getRootGroups())
        {
            groupStructureNode.forAllElementsRecursiveIncludingMe(element ->
            {
                // An element is kept only if it passes every type; canAdd collects this as an AND
                // over all types.
                boolean canAdd = true;

                for (Map.Entry<IProperty, List<SearchCriteria>> entry : criteriaLists.entrySet())
                {          
                    // A type with no criteria counts as passed, since groupingFilters gives every
                    // known type a list and most of them stay empty.
                    boolean found = entry.getValue().isEmpty();
                    if(!found)
                    {
                        for (SearchCriteria criteria : entry.getValue())
                        {
                            // Within a type the criteria combine as OR; once found is true, the ||
                            // skips the later compare calls; for example, two NAME criteria and
                            // one COMMENT criterion keep an element when either NAME criterion and
                            // the COMMENT criterion are met.
                            found = found || criteria.getOperator().compare(element.getValueAsString(entry.getKey()), criteria.getSearchValue());
                        }
                    }
                    canAdd = canAdd && found;
                }
                if (canAdd)
                    addElementToList(resultList, element);
                scannedElements.incrementAndGet();
                // Progress is a percentage of the element count from the last computeRootFilter
                // run; e.g. 250 scanned of 1000 total gives 25. The count can be zero or stale
                // when the filter models were computed before elements were added or removed (a
                // zero count is taken as one), so the value may not stay within 0..100.
                int progress = scannedElements.get() * 100 / Math.max(1, m_totalElements.get());
                // The bar update is queued on the event dispatch thread.
                SwingUtilities.invokeLater(() -> m_progressBar.setValue(progress));
            });
        }
        return resultList;
    }

    /**
     * The method grouping the filters by its dedication. All filters belong to one type will be in one list.
     * @param searchCriteriasModel {@link DefaultListModel<SearchCriteria>}
     * @return {@link HashMap}&lt;{@link IProperty}, {@link List}&lt;{@link SearchCriteria}&gt;&gt;
     */
    private HashMap<IProperty, List<SearchCriteria>> groupingFilters(DefaultListModel<SearchCriteria> searchCriteriasModel)
    {
        // Every type from the value map starts with an empty list, so filterCriterias checks each
        // known type.
        HashMap<IProperty, List<SearchCriteria>> criteriasByPropert= new HashMap<>();
        if(searchCriteriasModel.isEmpty())
            return criteriasByPropert;
        
        for(IProperty pr : m_rootFilter.keySet())
        {
            criteriasByPropert.put(pr, new ArrayList<SearchCriteria>());
        }
        for (int i = 0; i < searchCriteriasModel.getSize(); i++)
        {
            SearchCriteria criteria = searchCriteriasModel.getElementAt(i);
            
            // A criterion whose type is not in the value map voids the whole grouping, which makes
            // filterCriterias report that no criteria exist.
            if(criteriasByPropert.get(criteria.getType()) == null)
            {
                return new HashMap<>();
            }
            // Copies are stored with the translated empty-value text replaced by "", so the
            // comparison sees an empty value while the displayed criterion keeps the text.
            criteriasByPropert.get(criteria.getType()).add(new SearchCriteria(criteria.getOperator(), criteria.getType(), criteria.getSearchValue().equals(NULLOREMPTY) ? "" : criteria.getSearchValue()));
        }
        
        return criteriasByPropert;
    }

    /** Add element to resultList */
    private void addElementToList(List<RvDEElement> resultList, RvDEElement element)
    {
        String path = "";
        if (element instanceof RvDEItem)
        {
            path = ((RvDEItem) element).getPath(true);
        }
        else if (element instanceof RvDEItemGroup)
        {
            path = ((RvDEItemGroup) element).path();
        }

        resultList.add(element);
    }

    @Override
    public String getMenuText()
    {
        return RvTranslation.getString("MySurvey_Core.ttc.moduleSearch");
    }

    public DF_Search(@NotNull MySurvey_Core core, @NotNull bibliothek.util.Path placeHolder)
    {
        super(core, placeHolder);
        // Registers the dock action source that getDefActionOffers builds.
        DefaultDockActionSource actions = getDefActionOffers();
        setActionOffers(actions);

        updateTitleIcon();

        // The layout is set before setupGUI adds the main scroll pane to this panel.
        setLayout(new BorderLayout());

        // The interface is built before the title is set and before listeners are registered, so
        // an event arriving early finds every component in place.
        setupGUI();
        setTitleText(SEARCH);

        // Listen to project / data changes
        RvProjectManager.getCurrent().addGroupStructureListener(this);
        // Item events arrive in onEventItem and group structure events in onEventGroup.
        m_appState.addDEItemListener(this);
    }

    private void addOperator(Operator operator)
    {
        int selectedIndex = m_searchList.getSelectedIndex();

        // Without a selected criterion the user is asked to pick a type first and nothing changes.
        if (selectedIndex < 0)
        {
            JOptionPane.showMessageDialog(m_filterPanel, RvTranslation.getString("DF_Search.ttc.addTypeMessage"));
        }
        else
        {
            m_searchList.getSelectedValue().setOperator(operator);
            // Setting the same model again repaints the changed operator; JList.setModel clears
            // the selection, so the old index is selected again on the next line.
            m_searchList.setModel(m_searchList.getModel());
            m_searchList.setSelectedIndex(selectedIndex);
        }
    }

    @Override
    protected final DefaultDockActionSource getDefActionOffers()
    {
        // Places this dockable to the left of all others.
        return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
    }

    @Override
    protected Path getIconPathRel()
    {
        return Paths.get("icons/contextmenu/advancedSearchIcon.png");
    }

    /**
     * Context menu provider for several elements selected in the search result table.
     * It offers the view entries, deleting the selected elements, and copying or moving them to a group.
     */
    private static class MultiselectProvider extends RvDEMultiElements implements IRvMenuProvider
    {
        /**
         * The element lists m_selectedElements, m_orphanGroups and m_orphanItems used below come
         * from the RvDEMultiElements base built from these elements.
         */
        public MultiselectProvider(List<RvDEElement> elements)
        {
            super(elements);
        }

        @Override
        public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
        {
            // Menu order: view entries, then delete entries and a separator, then copy and move
            // groups.
            List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
            // View entries appear only when no orphan group is the recycle bin group and no
            // selected element lies in the recycle bin.
            if (m_orphanGroups.stream().allMatch(grp -> grp.getSystemGroupId() != RvSystemDef.SystemGroup.RecycleBin.id()) &&
                m_selectedElements.stream().allMatch(element -> !element.isInRecycleBin()))
            {
                RvElemViewEvent.addEntriesViews(contextualMenuItems, m_selectedElements, e, null);
            }

            RvTranslation itemText = null;
            // Delete entries appear only when canElementsDeleteable accepts every selected
            // element.
            if (canElementsDeleteable())
            {
                itemText = new RvTranslation("ContextualMenuManager.ttc.deleteElements");
                IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/pouby.png",
                        () -> PM_Helper.deleteLockedElements(m_orphanGroups, m_orphanItems));
                contextualMenuItems.add(menuItem);

                // Possibility to remove only the content of selected group(s)
                if (m_selectedElements.stream().allMatch(RvDEItemGroup.class::isInstance))
                {
                    itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroupContent");
                    menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", () ->
                    {
                        List<RvDEItem> items = new ArrayList<>();
                        List<RvDEItemGroup> groups = new ArrayList<>();
                        for (RvDEItemGroup group : m_orphanGroups)
                        {
                            // Deleting a group's content gathers the child groups reached by
                            // forAllChildren and each orphan group's own items, then deletes them
                            // while keeping the groups themselves.
                            group.forAllChildren(child -> groups.add(child));
                            items.addAll(group.safeItemList());
                        }
                        PM_Helper.deleteLockedElements(groups, items);
                    });
                    contextualMenuItems.add(menuItem);
                }

                contextualMenuItems.add(new util.components.popup.Separator());
            }

            // The active group is the target of the copy and move entries.
            RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();

            // No copy or move entries are offered for a root or recycle bin group, for an active
            // group that is a system group, an assembly or transient or fails allowsOperation(4),
            // or for elements in the recycle bin.
            if (m_orphanGroups.stream().anyMatch(grp -> grp.getParent() == null ||
                    grp.getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id()) ||
                    activeGroup.isSystemGroup() || activeGroup.isAssembly() || RvDE.isTransient(activeGroup) ||
                    !activeGroup.allowsOperation(4) ||
                    m_selectedElements.stream().anyMatch(element -> element.isInRecycleBin()))
            {
                return contextualMenuItems;
            }

            // Copy to params
            RvMenuItemGroup copyToItem = RvPopupMenuHelper.createGroup(new RvTranslation("DF_Search.ttc.CopyTo"), "icons/contextmenu/import.png");
            // The copy group offers a new group and, when allowed, the active group.
            copyToItem.add(subMenuItems(true));
            contextualMenuItems.add(copyToItem);

            // Move to params
            if (canElementsMove() && canElementsDeleteable())
            {
                // Moving needs both canElementsMove and canElementsDeleteable, since a move takes
                // the elements out of their current groups.
                RvMenuItemGroup moveToItem = RvPopupMenuHelper.createGroup(new RvTranslation("DF_Search.ttc.MoveTo"),
                        "icons/contextmenu/import.png");
                moveToItem.add(subMenuItems(false));
                contextualMenuItems.add(moveToItem);
            }

            return contextualMenuItems;
        }

        private boolean canElementsMove()
        {
            // Moving fails if the parent group of any orphan item has related transient data.
            for (RvDEItem item : m_orphanItems)
            {
                if (((RvDEItemGroup) item.getParent()).relatedTransientData() != null)
                {
                    return false;
                }
            }
            // A group can't be moved when it is the active group or one of its ancestors, which
            // the walk up the parent chain checks; that would put a group inside itself.
            for (RvDEItemGroup group : m_orphanGroups)
            {
                for (RvDEItemGroup nodePPD = RvSelectionManager.getActiveGroup(); nodePPD != null; nodePPD = nodePPD.getParent())
                {
                    if (nodePPD == group)
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Builds the "new group" entry and, unless the active group is itself selected, the "active group" entry.
         * @param copyOrMove true to copy, false to move
         */
        private List<IRvMenuItem> subMenuItems(boolean copyOrMove)
        {
            List<IRvMenuItem> subMenuItems = new ArrayList<>();
            // Moving to a new group is queued on the event dispatch thread, while copying runs
            // right away in the menu action.
            Runnable rNewGroup = copyOrMove ? () -> copyToNewGroup() : () -> SwingUtilities.invokeLater(() -> moveToNewGroup());
            RvMenuItem newGroupItem = new RvMenuItem(new RvTranslation("DF_Search.ttc.NewGroup"), true, "icons/contextmenu/import.png",
                    rNewGroup);

            RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
            subMenuItems.add(newGroupItem);
            // When the active group is among the selected elements, only the new group entry is
            // returned.
            for (RvDEElement element : m_selectedElements)
            {
                if (element instanceof RvDEItemGroup)
                {
                    RvDEItemGroup group = (RvDEItemGroup) element;
                    if (group == activeGroup)
                    {
                        return subMenuItems;
                    }
                }
            }

            // The active group is fetched before the entries are built, so the entry acts on the
            // group that was active when the menu opened.
            Runnable rActiveGroup = copyOrMove ? () -> copyTo(activeGroup) : () -> moveTo(activeGroup);
            RvMenuItem existedGroupItem = new RvMenuItem(
                    new RvTranslation("DF_Search.ttc.ActiveGroup", activeGroup.name()),
                    false, "icons/contextmenu/import.png", rActiveGroup);

            subMenuItems.add(existedGroupItem);
            return subMenuItems;
        }

        private void copyToNewGroup()
        {
            // The new group is created through the shared name field and placed at the stored
            // screen point; copyTo returns without acting if it is null.
            RvDEItemGroup destinationGroup = RvUtilApp.createNewParentGroup(m_nameTxt, m_screenLocation);
            copyTo(destinationGroup);
        }

        private void copyTo(RvDEItemGroup destinationGroup)
        {
            if ((m_selectedElements == null) || (m_selectedElements.size() == 0))
            {
                return;
            }

            if ((destinationGroup == null))
            {
                return;
            }

            // Orphan groups and orphan items are copied one by one into the destination.
            m_orphanGroups.forEach((group) -> group.copyTo(destinationGroup));
            m_orphanItems.forEach((item) -> item.copyTo(destinationGroup));
        }

        private void moveToNewGroup()
        {
            // A null group, for example when no group was created, ends the move before moveTo.
            RvDEItemGroup destinationGroup = RvUtilApp.createNewParentGroup(m_nameTxt, m_screenLocation);
            if (destinationGroup == null)
            {
                return;
            }
            moveTo(destinationGroup);
        }

        private boolean moveTo(@NotNull RvDEItemGroup destinationGroup)
        {
            if ((destinationGroup == null))
            {
                return false;
            }

            // The move goes through the group structure of the destination group, with the orphan
            // items and groups moved as one batch.
            RvGroupStructure groupStructure = destinationGroup.getRelatedGroupStructure();
            return groupStructure.moveToGroup(m_orphanItems, m_orphanGroups, destinationGroup.getGroupStructureNode(), true);
        }

        /**
         * This method checks if all selected elements can be deleted.
         * 
         * @return false if nothing is selected or one element can't be deleted
         */
        private boolean canElementsDeleteable()
        {
            if (RvUtil.isNullOrEmpty(m_selectedElements))
                return false;

            // Elements that are neither items nor groups do not block deletion.
            for (RvDEElement element : m_selectedElements)
            {
                if (element instanceof RvDEItem)
                {

                    // Items are checked with allowsOperation((byte) 4) and groups with
                    // enableDelete.
                    if (!((RvDEItem) element).allowsOperation((byte) 4))
                    {
                        return false;
                    }
                }
                else if (element instanceof RvDEItemGroup)
                {

                    if (!((RvDEItemGroup) element).enableDelete())
                    {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    @Override
    public Component component()
    {
        // Returns no component for the event consumer.
        return null;
    }

    /**
     * Key events are consumed while one of the text fields has the focus.
     */
    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        // Key events are claimed while the type filter, the value filter or the shared name field
        // of the rename dialog has the focus.
        if (!m_filterTypeValue.hasFocus() && !m_filterType.hasFocus() && !m_nameTxt.hasFocus())
        {
            return false;
        }

        return true;
    }
 
    /**
     * {@link #updateComponentsState}
     */
    @Override
    public void onEventItem(RvDEItemEvent e)
    {
        // Events are ignored while the dock is hidden; doShow rebuilds the models when it becomes
        // visible again.
        if (!isDockableShowing())
            return;

        RvDEItem item = e.item();
        if (item == null)
            return;
        
        // The listed changes can alter names, values or membership of the elements, so they mark
        // the lists and results as stale; the panel is disabled until the user presses the update
        // button.
        switch (e.type())
        {
            case NAME_MODIFIED:
            case COMMENTS_MODIFIED:
            case HYPERLINK_MODIFIED:
            case ITEM_DELETED:
            case ATTACHED_FILE_MODIFIED:
            case METADATA_SET_MODIFIED:
            case SPECIFIC_DATA_MODIFIED:
            case ITEM_MOVED:
            case GROUP_MODIFIED:
            case GROUPS_MODIFIED:
                updateComponentsState(true);
                break;
            default:
                break;
        }        
    }

    /**
     * This Method execute {@code getRootGroups()}, {@code computeRootFilter(List<RvGroupStructureNode>)}
     * and {@code setModelFilters(HashMap)} in async way
     */
    private synchronized void updateModels()
    {
        // The loading message is shown and hidden again before this method returns, while the work
        // it starts goes on in the background.
        m_loadingMessage.setVisible(true);
        // Unfinished previous work is cancelled so an older rebuild can't overwrite newer models;
        // on a CompletableFuture cancel only completes that future with a CancellationException.
        if (!m_setModelFiltersComputation.isDone() || !m_searchResultComputation.isDone())
        {

            m_setModelFiltersComputation.cancel(true);
            m_searchResultComputation.cancel(true);
        }

        // getRootGroups and computeRootFilter run in the common pool; setModelFilters then runs
        // through SwingUtilities.invokeLater, on the event dispatch thread.
        m_setModelFiltersComputation = CompletableFuture.supplyAsync(this::getRootGroups)
                .thenApplyAsync(DF_Search::computeRootFilter).exceptionally(t ->
                {
                    // Any failure, including a cancellation, ends in null after a cancellation has
                    // been logged.
                    if (t instanceof CancellationException)
                        Rvlog.logger.info("CancellationException : %s", t.getMessage());
                    return null;
                }).thenAcceptAsync(rootFilter -> setModelFilters(rootFilter), SwingUtilities::invokeLater);

        // The search runs on the event dispatch thread after the model rebuild, so it uses the
        // new m_rootFilter and m_totalElements.
        m_searchResultComputation = m_setModelFiltersComputation
                .thenRunAsync(this::search, SwingUtilities::invokeLater);

        m_loadingMessage.setVisible(false);

    }

    /** 
     * The event of group changing
     * <li> {@link #updateComponentsState}
     * </ul></li>
     */
    @Override
    public void onEventGroup(RvGroupStructureEvent e)
    {
        // Group events are ignored while the dock is hidden, as in onEventItem.
        if (!isDockableShowing())
            return;
        try
        {
            // The listed structure changes mark the lists and results as stale through
            // updateComponentsState(true); exceptions are logged and not passed on.
            switch (e.type())
            {
                case ITEM_GROUP_MODIFIED:
                case STRUCTURE_MODIFIED:
                case METADATA_SET_MODIFIED:
                case ITEM_ADDED:
                case ITEM_REMOVED:
                case GROUP_ADDED:
                case GROUP_REMOVED:
                case GROUP_MODIFIED_LIGHT:
                case GROUPS_REMOVED:
                    updateComponentsState(true);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e1)
        {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(e1));
        }
        
    }
    /**
     * Block or unblock buttons and unlocked panels.
     * @param isUpdate
     */
    private void updateComponentsState(boolean isUpdate)
    {
        // The visibility of the update button records the current state, so repeated events with
        // the same state return before the recursive walk.
        if(isUpdate == m_updateButton.isVisible()) 
            return;
        // The whole main panel, the update button included, is disabled or enabled first; the list
        // and table handlers check isEnabled and ignore clicks while disabled.
        setEnabledRecursive(m_mainPanel, !isUpdate);
        // The button is changed after the recursive walk, which would otherwise leave it disabled
        // in the stale state.
        m_updateButton.setVisible(isUpdate);
        m_updateButton.setEnabled(isUpdate);
    }

    /**
     * When the container state is off, all components in container change state
     * @param container
     * @param state
     */
    public void setEnabledRecursive( Container container, boolean state )
    {
        if ( container != null )
         container.setEnabled( state );

        // Every Swing component is a Container, so the recursion reaches all descendants of the
        // panel.
        for ( Component comp : container.getComponents() )
        {
            if ( comp instanceof Container )
                setEnabledRecursive( (Container) comp, state );
        }
    }

    /**
     * This method listens to changes in the application that may affect the search table.
     * Example of changes: Rules updated -> {@code reinitializeResultTable();}
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!isDockableShowing() )
            return;
        // Only the "CustomRulesUpdated" command is handled, and only while the dock is showing.
        if ("CustomRulesUpdated".equals(e.getActionCommand()))
        {
            reinitializeResultTable();
        }
    }
    
    public void reinitializeResultTable()
    {
        // The old table's columns and listeners are removed before a new table is built with the
        // current set of attributes.
        for (TableColumn tableColumn : m_resultTable.getColumns())
        {
            m_resultTable.removeColumn(tableColumn);
        }
        m_resultTable.setHighlighters(HighlighterFactory.createAlternateStriping());
        // We have to remove pre-existing listener
        for (MouseListener listener : m_resultTable.getMouseListeners())
        {
            m_resultTable.removeMouseListener(listener);
        }
        for (KeyListener listener : m_resultTable.getKeyListeners())
        {
            m_resultTable.removeKeyListener(listener);
        }
        m_resultTable = null;
        System.gc();
        // initResultTableModel assigns a new m_resultTable, which then goes into the existing
        // result scroll pane.
        initResultTableModel();
        // Rebuilding the models refills the new table through the search, and the attribute
        // columns are hidden again.
        m_resultScrollPane.setViewportView(m_resultTable);
        updateModels();
        updateColumnsVisible();
    }

    /**
     * Column control button that uses SearchColumnControlPopup and, through it, SearchPopupMenu,
     * which only closes on its own rules.
     */
    private class SearchColumnControlButton extends ColumnControlButton
    {

        private static final long serialVersionUID = 1L;
        
        public SearchColumnControlButton(JXTable table)
        {
            super(table);
            // The popup field inherited from ColumnControlButton is replaced here, so the custom
            // popup is used from the start.
            popup = new SearchColumnControlPopup(this);
            this.setComponentPopupMenu(this.getComponentPopupMenu());
            
        }
        
        /**
         * Creates the custom popup on demand when the field is still null.
         */
        public ColumnControlPopup getColumnControlPopup()
        {
            if (popup == null)
                popup = new SearchColumnControlPopup(this);
            return popup;
        }
        
        public SearchColumnControlPopup getPopup()
        {
            return (SearchColumnControlPopup) this.getColumnControlPopup();
        }
    }
    
    private class SearchColumnControlPopup extends ColumnControlButton.DefaultColumnControlPopup
    {
        SearchColumnControlButton m_columnControlButton;
        SearchPopupMenu m_popupMenu;
        
        public SearchColumnControlPopup(SearchColumnControlButton columnControlButton)
        {
            // The inherited popup is an inner class of ColumnControlButton, so it is built with
            // the button as its enclosing instance.
            columnControlButton.super();
            this.m_columnControlButton = columnControlButton;
        }
        
        /**
         * The menu is created once and reused, so the scroll pane set up by
         * customizeColumnControlButton stays in it.
         */
        @Override
        public SearchPopupMenu getPopupMenu()
        {
            if (m_popupMenu == null)
            {
                m_popupMenu = new SearchPopupMenu(m_columnControlButton);
            }
            return m_popupMenu;
        }

    }
    
    private class SearchPopupMenu extends JPopupMenu implements AWTEventListener
    {
        private static final long serialVersionUID = 1L;
        private final SearchColumnControlButton m_searchColumnControlButton;
        
        public SearchPopupMenu(SearchColumnControlButton searchColumnControlButton)
        {
            this.m_searchColumnControlButton = searchColumnControlButton;
        }
        
        /**
         * The empty override keeps the menu selection manager from hiding this popup, so column
         * checkboxes can be toggled without it closing; eventDispatched closes it instead.
         */
        @Override
        public void menuSelectionChanged(boolean isIncluded)
        {
            //Do Nothing
        }

        @Override
        public void eventDispatched(AWTEvent evt)
        {
            // Any key event anywhere in the application closes the open popup.
            if (evt instanceof KeyEvent)
            {
                if (this.isShowing())
                {
                    this.setVisible(false);
                }
            }
            else if (evt.getID() == MouseEvent.MOUSE_CLICKED)
            {
                if (this.isShowing())
                {
                    MouseEvent me = (MouseEvent) evt;
                    Point mePoint = me.getLocationOnScreen();

                    // The popup bounds are moved to screen coordinates so they can be compared
                    // with the click position on screen.
                    Rectangle popupBounds = this.getBounds();
                    popupBounds.setLocation(this.getLocationOnScreen());

                    // A click on the control button itself is left to the button, so the popup
                    // closes only for clicks outside both.
                    if (m_searchColumnControlButton.isShowing())
                    {
                        Rectangle searchControlButtonBounds = m_searchColumnControlButton.getBounds();
                        searchControlButtonBounds.setLocation(m_searchColumnControlButton.getLocationOnScreen());
                        if (!popupBounds.contains(mePoint) && !searchControlButtonBounds.contains(mePoint))
                        {
                            this.setVisible(false);
                        }
                    }
                    else
                    {
                        // When the button is not on screen, only the popup's own bounds count.
                        if (!popupBounds.contains(mePoint))
                        {
                            this.setVisible(false);
                        }
                    }
                }
            }
        }
    }
    
    private void updateColumnsVisible()
    {
        int columnCount = m_resultTable.getColumnCount();
        List<TableColumnExt> columnExts = new ArrayList<>();
        for (int i = 0; i < columnCount; i++)
        {
            TableColumnExt columnExt = m_resultTable.getColumnExt(i);
            // Columns titled Path or Project, or named after TYPE_MS, NAME or COMMENT, stay
            // visible; each other column, which includes every custom attribute, is collected for
            // hiding.
            if (!"Path".equals(columnExt.getTitle())
                && !"Project".equals(columnExt.getTitle())
                && !RvDEBase.BaseProperty.TYPE_MS.toString().equals(columnExt.getTitle())
                && !RvDEBase.BaseProperty.NAME.toString().equals(columnExt.getTitle())
                && !RvDEBase.BaseProperty.COMMENT.toString().equals(columnExt.getTitle()))
            {
                columnExts.add(columnExt);
            }
        }
        
        // Hidden columns can be shown again through the column control popup.
        for (TableColumnExt tableColumnExt : columnExts)
        {
            tableColumnExt.setVisible(false);
        }
    }

}
