package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import properties.RvConstraints;
import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.orga.RvConfigurationManager;

/**
 * This class provides common method for constructing and managing a tabbed panel.
 * 
 */
public class TabbedPanelHelper
{
    public static final String tabNamesKey;
    public static final String titleKey;
    public static final String tabListKey;
    public static final String subConfigKey;
    public static final String defaultLabelKey;

    public static final int defaultTabCount = 18;
    public static Color highlightColor = new Color(0.0f, 0.5f, 0.0f);
    protected static final String[] defaultKeys;
    private static final String[] strings;
    static
    {
        String[] decoded = new String[23];
        int count = 0;
        // The encoded data holds length-prefixed segments, each xor-ed with a block key and a 7-entry mask table.
        String data = "";
        int dataLength = "".length();
        int segmentLength = '\u001d';
        int offset = -1;
        int key = 27;
        boolean secondBlock = false;
        while (true)
        {
            offset++;
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 108;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < dataLength)
            {
                segmentLength = data.charAt(offset);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            // Switch to the second encoded block.
            secondBlock = true;
            data = "";
            dataLength = "".length();
            segmentLength = '\t';
            offset = -1;
            key = 111;
        }
        strings = decoded;
        titleKey = strings[13];
        defaultLabelKey = strings[10];
        tabListKey = strings[18];
        subConfigKey = strings[9];
        tabNamesKey = strings[14];
        defaultKeys = new String[] { strings[3], strings[16], strings[12] };
    }

    protected JPanel parentPanel;
    protected JTabbedPane tabbedPane = null;
    private JPanel currentPanel = null;

    /**
     * Constructor. Initialize the parent panel.
     */
    public TabbedPanelHelper(JPanel parentPanel)
    {
        this.parentPanel = parentPanel;
    }

    public JPanel createPanel(IRvStructure item, RvConfigurationManager config, RvTreeBrowser factory)
    {
        RvConstraints.Mig panelSpec = new RvConstraints.Mig(strings[4], strings[0], strings[20]);
        JPanel panel = RvTreeBrowser.createBrowserPanel(item, config, factory, panelSpec, defaultKeys);
        addTab(panel, item.getBrowserName(), item.getIcon(), item.getBrowserTip());
        return panel;
    }

    /**
     * Add a new tab with given content panel.
     * @param panel the panel to be added
     * @param title The displayed text on the tab label.
     * @param icon the icon on the tab label
     * @param tooltip the tooltip on the tab label
     */
    public void addTab(JPanel panel, String title, Icon icon, String tooltip)
    {
        if (tabbedPane == null)
        {
            tabbedPane = new JTabbedPane();
            parentPanel.add(tabbedPane);
        }
        currentPanel = panel;
        tabbedPane.addTab(title, icon, panel, tooltip);
    }

    /**
     * If there is only one visible tab, collapse the tabbed panel. We do this
     * by removing the tabbed panel from the parent panel and placing in its
     * content panel directly.
     */
    public void collapseTabs()
    {
        if (getCurrentPanel() != null)
        {
            if (tabbedPane != null  && tabbedPane.getTabCount() <= 1)
            {
                parentPanel.remove(tabbedPane);
                tabbedPane.removeTabAt(0);
                tabbedPane = null;
                parentPanel.add(getCurrentPanel());
            }
        }
    }

    /**
     * Merge type-specific properties into the config with a given key suffix. For each type, we expect to
     * find strings characters and list/tree nodes. We distinguish them by appending keys with an associated
     * prefix and use the prefixed keys to store the property values.
     *
     * @param config The type-specific config entries.
     * @param target The target to which the suffixed entries will be added.
     * @param keySuffix The suffix of the key used to identify the type-specific entries.
     */
    public static PropertyMap mergeConfig(PropertyMap config, PropertyMap target, String keySuffix)
    {
        String charsKey, tabNameKey, mruKey, treeKey;
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;

        charsKey = strings[15];
        tabNameKey = strings[17];
        mruKey = strings[8];
        treeKey = strings[2];

        charsKey += keySuffix;
        tabNameKey += keySuffix;
        mruKey += keySuffix;
        treeKey += keySuffix;

        if (target == null)
        {
            target = new PropertyMap();
        }
        if (config.containsKey(charsKey))
        {
            target.put(charsKey, ((String) config.get(charsKey)).split(""));
        }
        if (config.containsKey(mruKey))
        {
            String tabList = (String) config.get(mruKey);

            if (tabList != null)
            {
                target.put(mruKey, ConfigParser.parseNodeList(tabList));
            }
        }
        if (config.containsKey(treeKey))
        {
            target.put(treeKey, ConfigParser.parseNodeTree((String) config.get(treeKey)));
        }
        if (config.containsKey(tabNameKey))
        {
            target.put((String) config.get(tabNameKey), keySuffix);
        }
        return target;
    }

    /**
     * Return a list of strings specifying the names of the tabs to show.
     */
    public static String[] getTabNames(PropertyMap config, String keySuffix)
    {
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;
        if (config == null)
        {
            return null;
        }
        String[] tabNames = (String[]) config.get(tabNamesKey + keySuffix);
        if (tabNames == null)
        {
            tabNames = (String[]) config.get(strings[19]);
        }
        return tabNames;
    }

    /**
     * Return a list which contains information for multiple tabs.
     */
    public static List<PropertyMap> getTabList(PropertyMap config, String keySuffix)
    {
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;
        if (config == null)
        {
            return null;
        }
        List<PropertyMap> tabDefs = (List<PropertyMap>) config.get(tabListKey + keySuffix);
        if (tabDefs == null)
        {
            tabDefs = (List<PropertyMap>) config.get(strings[1]);
        }
        return tabDefs;
    }

    /**
     * Return the sub-config used for creating the content panels.
     */
    public static PropertyMap getSubConfig(PropertyMap config, String keySuffix)
    {
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;
        if (config == null)
        {
            return null;
        }
        PropertyMap subConfig = (PropertyMap) config.get(subConfigKey + keySuffix);
        if (subConfig == null)
        {
            subConfig = (PropertyMap) config.get(strings[22]);
        }
        return subConfig;
    }

    /**
     * Return title of the tab
     */
    public static String getTabTitle(PropertyMap tabSpec, String defaultKey)
    {
        defaultKey = CollectionUtil.isNullOrEmpty(defaultKey) ? "" : "" + defaultKey;
        return (String) tabSpec.get(strings[7] + defaultKey);
    }

    /**
     * Returns the tab count for the tabbed panel specified by the property map and key suffix
     *
     * @param tabInfo The property map containing tab information
     * @param keySuffix The key suffix used to pick up the proper tab description from the map.
     */
    public static int getTabCount(PropertyMap tabInfo, String keySuffix)
    {
        if (tabInfo == null)
        {
            return defaultTabCount;
        }
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;

        String countKey = strings[21] + keySuffix;
        if (tabInfo.containsKey(countKey))
        {
            return Integer.parseInt((String) tabInfo.get(countKey));
        }
        return defaultTabCount;
    }



    /**
     * Return a boolean value indicating whether the specified tab is enabled.
     */
    public static boolean isTabEnabled(PropertyMap tabInfo, String keySuffix)
    {
        if (tabInfo == null)
        {
            return true;
        }
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;
        String charsKey;

        charsKey = strings[11];

        return ! (tabInfo.containsKey(charsKey + keySuffix) && ((String) tabInfo.get(charsKey + keySuffix)).equalsIgnoreCase(strings[6]));
    }

    /**
     * Return an updated label for the tab with the specified name from the tab list.
     *
     * @return The updated label for the specified tab, or null if there is no specified update.
     * @param tabInfo The property map containing tab information.
     * @param keySuffix The suffix added to the label key to distinguish the same tab appearing in different
     * sections.
     */
    public static String getTabLabel(PropertyMap tabInfo, String keySuffix)
    {
        if (tabInfo == null)
        {
            return null;
        }
        keySuffix = CollectionUtil.isNullOrEmpty(keySuffix) ? "" : "" + keySuffix;
        String charsKey;

        charsKey = strings[5];

        return (String) tabInfo.get(charsKey + keySuffix);
    }

    /**
     * Return the current panel in the tabbed panel.
     */
    public JPanel getCurrentPanel()
    {
        return currentPanel;
    }

    /**
     * Get the active component, either the tabbedPanel or current panel.
     *
     * @return The active component.
     */
    public Component getActiveComponent()
    {
        if (tabbedPane != null)
        {
            return tabbedPane;
        }
        return currentPanel;
    }


    /**
     * Create an empty panel and add it as a new tab.
     */
    public JPanel createPanel(TabSpec tabSpec)
    {
        JPanel panel = new JPanel(new BorderLayout());
        addTab(panel, tabSpec.getSubtitle(), null, tabSpec.getDescription());
        return panel;
    }

}
