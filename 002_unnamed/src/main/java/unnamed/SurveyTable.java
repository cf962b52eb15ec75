package unnamed;

import rv3D.NotNull;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * SurveyTable is a grid component with one column per
 * Setting instance.
 *
 * It provides selection handling, row value lookup and a
 * popup for the items of a row.
 */
class SurveyTable extends JTable
{
    /**
     * Serial version UID for JDK serialization compatibility.
     */
    private static final long serialVersionUID = 214361953553552250L;

    /**
     * Main survey controller used for mapping views and settings.
     */
    SurveyController controller;

    /**
     * Row index shared with the mouse listeners; starts at -1.
     */
    AtomicInteger lastRowIndex;

    /**
     * Constructs a new SurveyTable using the specified controller.
     * Initializes the columns and adds event listeners for selection,
     * mouse hovering, and popup integration.
     *
     * @param ctrl The main survey controller instance
     */
    public SurveyTable(SurveyController ctrl)
    {
        this.controller = ctrl;
        setupColumns();
    }

    private static final String[] labels;

    static
    {
        String[] table = new String[2];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '#';
        int pos = -1;
        while (true)
        {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do
            {
                int mask;
                switch (k % 7)
                {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (53 ^ mask));
                k++;
            }
            while (k < chars.length);
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= blobLength)
            {
                break;
            }
            chunkLength = blob.charAt(pos);
        }
        labels = table;
    }

    /**
     * Configures header columns, auto-sizing, justification
     * and respective renderers for display.
     */
    private void setupColumns()
    {
        String[] objects = columnNames();
        StringPairTableModel model = new StringPairTableModel(this, new Object[][]{}, objects);
        setModel(model);

        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);

        setDefaultRenderer(String.class, leftRenderer);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        if (getColumnModel().getColumnCount() > 0)
        {
            getColumnModel().getColumn(0).setPreferredWidth(160);
        }

        for (int i = 1; i < getColumnModel().getColumnCount(); i++)
        {
            getColumnModel().getColumn(i).setPreferredWidth(50);
            getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        addSelectionHandler();
        addMouseHandlers();
    }

    /**
     * Returns an array of descriptive column names based on
     * the repository of current setting items.
     *
     * @return Array of label strings for each available setting
     */
    protected String[] columnNames()
    {
        List<Setting> settings = controller.getRepository().getAll();

        String[] names = new String[settings.size()];

        for (int i = 0; i < names.length; i++)
        {
            names[i] = settings.get(i).getName().toString();
        }

        return names;
    }

    /**
     * Adds a listener to respond to changes in the active
     * row selection.
     */
    private void addSelectionHandler()
    {
            getSelectionModel().addListSelectionListener(
            new SelectionHandler(
                this,
                null,
                labels[1],
                this));
    }

    /**
     * Extracts the list of ProjectItem entries that exist at the
     * specified row index. Returns an empty list if invalid.
     *
     * @param rowIndex Index to inspect
     * @return List holding the row's ProjectItem entry, if any
     */
    public @NotNull List<ProjectItem> getItemsAt(int rowIndex)
    {
        List<ProjectItem> list = new ArrayList<>();

        if (getRowValue(rowIndex) instanceof ProjectItem entry)
        {
            list.add(entry);
        }
        else
        {
            Log.Logger2.debug(labels[0]);
        }

        return list;
    }

    /**
     * Resolves the Entity behind the row
     * at the specified index, if applicable.
     *
     * @param rowIndex Row to read
     * @return Entity instance or null
     */
    @SuppressWarnings("unchecked")
    public Entity getRowValue(int rowIndex)
    {
        if (controller.getCurrentView() instanceof ModelWrapper wrapper)
        {
            if (wrapper.wrapped instanceof List)
            {
                if (((List<ViewItem>) wrapper.wrapped).get(rowIndex) instanceof Entity sub)
                {
                    return sub;
                }
            }
        }

        return null;
    }

    /**
     * Adds row-level motion and click listeners.
     */
    protected void addMouseHandlers()
    {
        addMouseListener(
        	new RowMouseListener(
	             this
	        )
	    );
    	this.lastRowIndex = new AtomicInteger(-1);
    	
    	addMouseMotionListener(new RowMotionListener(this));
    }
    
    /**
     * Shifts the event 80 pixels down and shows the popup for the row's items.
     */
    public void handleRowMouse(int row, MouseEvent e)
    {
		e.translatePoint(0, 80);
		
		List toolItems = getItemsAt(row);
		Scheduler.show(e.getX(),e.getY(), e.getComponent(),toolItems ,true);
       
    }
    /**
     * Checks whether the mouse event originated within the popup
     * region or row area intended for custom context actions.
     *
     * @param e The mouse event to test
     * @return true if hotspot criteria are met
     */
    private boolean isHotspotEvent(MouseEvent e)
    {
        if (!PopupLauncher.isActive())
        {
            return false;
        }

        lastRowIndex.set(-1);

        Point position = e.getLocationOnScreen();

        return PopupLauncher.contains(
            position.x,
            position.y);
    }

}
