/*
 * Draws a table in a layered pane that it places, through a scroll pane, in a window it creates
 * itself. The table has a header row of column titles and one row per added entry, with the last
 * column holding that row's button. The constructor builds the frame, toolbar and scroll pane, and
 * addRow appends entries to a list that is read again on every paint. paint renders the whole grid
 * into an offscreen image sized to the clip, copies it to the screen, and then lets the superclass
 * paint the child buttons on top. Row buttons are positioned and attached as children during that
 * drawing pass.
 */
package planning;

import app.appstate.RvAppState.DrawingStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import tuples.Points.Point2d;
import tuples.Points.Point2f;

import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;

public class RvPanelDrawCustomizeTable  extends JLayeredPane implements MouseListener,MouseMotionListener,MouseWheelListener,KeyListener, ComponentListener  {

    private final int VERTICAL_HEARDER_LINE_POS   = 100;
    /**
     * Y position of the header's bottom line; each row's bottom line lies LINE_SIZE further down
     * per row.
     */
    private final int HORIZONTAL_HEARDER_LINE_POS = 40;
    private final int BUSINESS_LINE_SIZE = 60;
    /**
     * Row height in pixels, used both for the row lines and for the button bounds.
     */
    private final int LINE_SIZE = 40;
    
    
    /**
     * The default of 6 is replaced in the constructor by the number of titles, before any
     * DataModel can be created, so each row's cell array is sized from the titles.
     */
    private int m_numberOfColumn = 6;
    private Color m_backgroundColor = new Color(238,238,238);
    
    private RvConfigurationManager m_hoveredElementsMgr = new RvConfigurationManager();

    private JScrollPane m_scrollPane;
    /**
     * One table row: text for every column but the last, plus the button shown in the last column.
     */
    private class DataModel {
        String[] cells;
        JButton btn;
        private DataModel() { cells = new String[m_numberOfColumn-1]; }
    }
    
    /**
     * Rows in display order: row i is drawn with its bottom line at HORIZONTAL_HEARDER_LINE_POS +
     * (i+1)*LINE_SIZE.
     */
    private ArrayList<DataModel> m_data = new ArrayList<DataModel>();
    
    private JPanel pane;
    
    private String[] columnNames;
    
    /**
     * Fills exactly five cells, so the table needs at least six titles or this throws
     * ArrayIndexOutOfBoundsException; with more titles, the extra cells stay null. It always
     * returns true, and the new row appears on the next repaint.
     */
    public boolean addRow(String cell1, String cell2, String cell3, String cell4, String cell5, JButton btn) {
    
        DataModel row = new DataModel();
        row.cells[0] = cell1;
        row.cells[1] = cell2;
        row.cells[2] = cell3;
        row.cells[3] = cell4;
        row.cells[4] = cell5;
        row.btn = btn;
        
        m_data.add(row);
        
        return true;
    }
    
    public RvPanelDrawCustomizeTable(String[] columnTitle) {


        columnNames = columnTitle;
        
        // Column count comes from the titles, so columnNames[i] is valid for every column drawn in
        // drawBackGround.
        m_numberOfColumn = columnTitle.length;
        
        JFrame frame = new JFrame();
        frame.setBounds(0, 0, 1000, 1000);
        frame.setTitle("my4D");
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        pane = new JPanel();
        pane.setLayout(new BorderLayout());

        // The scroll pane wraps this panel, and horizontal scrolling is off, so the viewport
        // governs the width while vertical scrolling covers the tall preferred height.
        m_scrollPane = new JScrollPane(this);
        m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        
        final JToolBar m_northtoolbar = new JToolBar(SwingConstants.HORIZONTAL);   
        // The toolbar's only button runs Create through a lambda.
        m_northtoolbar.add(createButton("Create", "", e -> Create()));
            
        pane.add(BorderLayout.CENTER, m_scrollPane);
        pane.add(BorderLayout.NORTH,  m_northtoolbar);

        frame.setContentPane(pane);
        frame.setVisible(true);

        // Height is fixed at 4000 pixels for scrolling, while the width is whatever this panel
        // reports at this point.
        Dimension dim = new Dimension(this.getWidth(), 4000);

        this.setPreferredSize(dim);
        this.setBackground(m_backgroundColor);

            // The panel listens to its own events and asks for focus so that key events can reach
            // it.
            addMouseMotionListener(this);
            addMouseListener(this);
            addKeyListener(this);
            addMouseWheelListener(this);
            addComponentListener(this);
            setFocusable(true);
            requestFocusInWindow();

    }
    
    private Object Create() {
        
        return null;
    }
    
    /**
     * The grid is painted first and the superclass paints the child row buttons afterwards; in the
     * reverse order the grid would cover the buttons.
     */
    public void paint( Graphics g )   {
        update(g);
        super.paint(g);
    }


    /**
     * override update to perform double buffering
     */
    public void update( Graphics g ) {
        System.out.println("update");
        
        Image offscreen = null;
         
        // The buffer covers only the clip. For example, a clip at (0,500) of 800x300 gives an
        // 800x300 image; the translate below maps the point (10,520) to (10,20), and drawImage at
        // (0,500) puts it back in place.
        Rectangle box = g.getClipBounds();
        offscreen = createImage( box.width, box.height );
        Graphics offgc = offscreen.getGraphics();

        // clear the buffered screen
        offgc.setColor( getBackground() );
        offgc.fillRect( 0, 0, box.width, box.height );
        
        // set foreground color
        offgc.setColor( getForeground() );
       
        offgc.translate( -box.x,  -box.y );

        Graphics2D g2 = (Graphics2D) offgc;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         
        drawSelectMyPlanning(true, null, g2, m_hoveredElementsMgr);
        
        // Clears the translation on the offscreen graphics once all drawing is done.
        g2.setTransform(new AffineTransform());
        
        g.drawImage(offscreen, box.x, box.y, this);
        
    }
    
    /**
     * Clears the stored hovered items before drawing. The background is drawn only when bDraw is
     * set, while the data rows are always drawn.
     */
    private boolean drawSelectMyPlanning(boolean bDraw, Point2f mousePosition, Graphics2D g2, RvConfigurationManager hoveredElementsMgr) {
        
        // reset all hovered elements
        boolean bSomethingIsHovered = false;
        hoveredElementsMgr.removeAllConfigurationItems();
        if (bDraw) {
            drawBackGround(g2);
        }
        
        drawData(g2);
        
        return bSomethingIsHovered;
        
    }    
    
    private boolean drawData(Graphics2D g2) {

        Paint fillPaint = new Color(0,0,200); 
        Paint hedgePaint = new Color(0,0,200);

        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(2);

        Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        Composite hedgeComposite = null;
        
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        // Starts at the header line, so the first row's bottom line is at 40+40=80, the second at
        // 120, and so on.
        int linePos = HORIZONTAL_HEARDER_LINE_POS;
        for (int i = 0; i < m_data.size(); i++) {
            linePos += LINE_SIZE;
            RvUtilJava2D.drawLine( g2, new Point2d(  0, linePos), new Point2d(getWidth(), linePos), hedgePaint, hedgeStroke, hedgeComposite);

            int columnPos = 0;
            // Integer division: a width of 1000 with 6 columns gives 166, so the last column ends
            // at 996 and the remaining 4 pixels are left over.
            int columSize = this.getWidth()/m_numberOfColumn;
            for(int j=0; j<m_numberOfColumn; j++)
            {
                // columnPos becomes the right edge of column j, and columnPos-columSize is its
                // left edge.
                columnPos += (columSize);
                if (j < m_numberOfColumn - 1) {
                    // Vertical separators run the full height and are drawn again for each row.
                    RvUtilJava2D.drawLine( g2, new Point2d( columnPos, 0),          new Point2d(columnPos, getHeight()), hedgePaint, hedgeStroke, hedgeComposite);
                    // The full-height translucent rectangle over each text column is painted
                    // with the first row only, so the alpha of 0.3 does not stack as rows are added.
                    if (i == 0) {
                        RvUtilJava2D.drawRectangle(g2, new Point2d(columnPos-columSize, 0),               columSize, getHeight(),DrawingStyle.FILLED_AND_HEDGE, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
                    }
                    // The cell text is anchored at the column's left edge and at the row's bottom
                    // line position, in black.
                    RvUtilJava2D.drawTextLayout(g2, m_data.get(i).cells[j], new Point2d(columnPos-columSize, linePos), new Font("TimesRoman", Font.PLAIN, 18),true, new Color(0, 0,   0),new Color(0, 0,0),2.f,0.5f,identity);
                }
                else {
                    // last column holds the row's button
                    JButton button = m_data.get(i).btn;
                    // The button is positioned and added to the panel during painting, so its
                    // bounds follow the current width. The button is added only when it is not
                    // already a child.
                    button.setBounds(columnPos-columSize, linePos - LINE_SIZE, columSize, LINE_SIZE);
                    if (button.getParent() != this) {
                        add(button);
                    }
                }
            }
        }

        return true;
        
    }
    
    /**
     * Draws the header line, then for each column, including the button column, a full-height
     * separator, a translucent blue fill and the column title.
     */
    private boolean drawBackGround(Graphics2D g2) {

        Paint fillPaint = new Color(0,0,200); 
        Paint hedgePaint = new Color(0,0,200);

        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(2);

        Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        Composite hedgeComposite = null;
        
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Hashtable<TextAttribute, Object> map = new  Hashtable();
        
        String fontFamily   = "IMPACT";
        map.put(TextAttribute.FAMILY, fontFamily);
        map.put(TextAttribute.FOREGROUND, new Color(0,0,0));

        map.put(TextAttribute.SIZE, 50);
        
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        int linePos = HORIZONTAL_HEARDER_LINE_POS;
        // The header's bottom line spans the full width at HORIZONTAL_HEARDER_LINE_POS.
        RvUtilJava2D.drawLine( g2, new Point2d(  0, linePos), new Point2d(getWidth(), linePos), hedgePaint, hedgeStroke, hedgeComposite);

        int columnPos = 0;
        int columSize = this.getWidth()/m_numberOfColumn;
        for(int i=0; i<m_numberOfColumn; i++)
        {
            columnPos += (columSize);
            // On the last iteration this line falls at columns*columSize, which is at or just left
            // of the right edge because of the integer division.
            RvUtilJava2D.drawLine( g2, new Point2d( columnPos, 0),          new Point2d(columnPos, getHeight()), hedgePaint, hedgeStroke, hedgeComposite);
            RvUtilJava2D.drawRectangle(g2, new Point2d(columnPos-columSize, 0),               columSize, getHeight(),DrawingStyle.FILLED_AND_HEDGE, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
            // Titles use the same anchoring as the cells but with red and blue colors.
            RvUtilJava2D.drawTextLayout(g2, columnNames[i], new Point2d(columnPos-columSize, linePos), new Font("TimesRoman", Font.PLAIN, 18),true, new Color(255, 0,   0),new Color(0, 0,255),2.f,0.5f,identity);
        }

        return true;
        
    }


    /**
     * Builds a toolbar button whose label is sHint, with the given tooltip and click handler.
     */
    static private JButton createButton(String sHint, String sTooltip, ActionListener l) {
        JButton b = new JButton(sHint);
        b.setToolTipText( sTooltip );
        b.addActionListener(l);
        return b;
    }

    /**
     * The mouse, key, wheel and component callbacks registered in the constructor have empty
     * bodies, so those events do not change the table.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        
    }

    @Override
    public void mousePressed(MouseEvent e) {
        
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        
    }

    @Override
    public void mouseExited(MouseEvent e) {
        
    }

    /**
     * A resize changes getWidth, and the column widths and button bounds follow it only on the
     * next paint, not here.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        
    }

    @Override
    public void componentShown(ComponentEvent e) {
        
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        
    }

    @Override
    public void keyTyped(KeyEvent e) {
        
    }

    @Override
    public void keyPressed(KeyEvent e) {
        
    }

    @Override
    public void keyReleased(KeyEvent e) {
        
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        
    }

    /**
     * Mouse movement stores no hover state; the hovered item list is only cleared while drawing.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
       
    }
    
}
