/*
 * Shows the HTML for one site level in a read-only pane and turns hyperlink events into
 * application actions. Hovering a link whose URL contains ".loc" searches the container's current
 * site node for the locator whose loc file path equals the link's path, and stores that locator's
 * position as the highlighted index. Clicking such a link asks the app state to open a
 * point-of-view window for the stored locator, so a click only acts after an ENTERED event has
 * found a match. Clicking any other link drops the file name from its path and moves the container
 * to the site level at that folder path. Leaving a link clears the highlight.
 */
package view.html;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import pov.RvLocator;

import view.sitelevel.RvSiteNodeContainer;

/**
 *  HTML pane for a site level, linking to its locators and to other site levels
 */
public class RvPanelSiteLevelHTML extends JEditorPane implements HyperlinkListener,MouseListener,MouseMotionListener {
    
    /**
     * Supplies the current site structure node and the app state, and receives the level change
     * when a link without ".loc" is clicked.
     */
    private RvSiteNodeContainer          m_siteNodeContainer = null;
    private HTMLEditorKit         m_kit=new HTMLEditorKit();
    /**
     * Position in the node's locator list of the hovered locator link, or -1 when there is none;
     * set on hover and read on click.
     */
    private int                 m_highlightedLocatorIndex=-1;


    public int highlightedLocatorIndex()
    {
      return m_highlightedLocatorIndex;
    }

    public void setHighlightedLocatorIndex(int index)
    {
      m_highlightedLocatorIndex=index;
    }

    public HTMLEditorKit kit()
    {
      return m_kit;
    }

    public RvPanelSiteLevelHTML( RvSiteNodeContainer siteNodeContainer ) {
        super();
        setEditorKit(m_kit);
        m_siteNodeContainer = siteNodeContainer;
        m_highlightedLocatorIndex=-1;
        // Listening to itself sends link hover, click and exit events to processHyperlinkUpdate.
        this.addHyperlinkListener(this);
        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        // A JEditorPane fires hyperlink events only while it is not editable, so the links depend
        // on this.
        this.setEditable( false );
        
        this.setOpaque(true);
    }
    

     @Override
  public void repaint(int x, int y, int width, int height) 
  {
    // Any partial repaint request is widened to the whole pane, so a change of highlight redraws
    // every link and not just the damaged area.
    super.repaint(0,0,this.getWidth(),this.getHeight());
  }




  public void hyperlinkUpdate(HyperlinkEvent e) {
            processHyperlinkUpdate(e);
  }
  
  
      @Override
    public void mouseDragged(MouseEvent event)
    {
    }
    
    @Override
    public void mouseMoved(MouseEvent e) 
    {
      
    }
    
    @Override
    public void mouseClicked(MouseEvent e) 
    {
      
    }
    
    @Override
    public void mousePressed(MouseEvent event)
    {
    }

    
    @Override
    public void mouseReleased(MouseEvent event)
    {
    }
    
    @Override
    public void mouseEntered(MouseEvent event)
    {
    }
    
    @Override
    public void mouseExited(MouseEvent event)
    {
    }
    
    public void manageHoverBehavior()
    {
    }

  public void processHyperlinkUpdate(HyperlinkEvent e) {
            HyperlinkEvent.EventType type = e.getEventType();
            URL url = e.getURL();
            JEditorPane pane = (JEditorPane) e.getSource();
            String strUrl=url.toString();

            //remove filename URL type
            String filename = url.getFile().replace("%20", " ");
            // Only the "%20" escape is turned back into a space, and the leading slash is dropped
            // so the path can match a locator's relative loc file path, e.g. "/site/a%20b.loc"
            // becomes "site/a b.loc".
            if ( filename.startsWith("/") ) filename = filename.substring(1);
            RvSiteStructureNode node =m_siteNodeContainer.siteStructureNode();
            
                    
            if (type == HyperlinkEvent.EventType.ENTERED) {
              if (strUrl.contains(".loc"))
              {
                if ((node!=null))
                {
                  // Clearing first means a ".loc" link that matches no locator leaves the index at
                  // -1, so a later click on it does nothing.
                  setHighlightedLocatorIndex(-1);
                  int ctr=0;
                  Iterator itr = node.locators().iterator();
                  while (itr.hasNext())
                  {
                    RvLocator locator=(RvLocator)itr.next();
                    String fn=locator.getPathLocFile().toString();
                    // Exact string comparison; ctr counts the locators passed, so a match on the
                    // third locator stores 2.
                    if (fn.equals(filename))
                    {
                      setHighlightedLocatorIndex(ctr);
                      repaint();
                      break;
                    }
                     ctr++;      
                  }                  
                  manageHoverBehavior();
                }//locators exist
                                  
              }
            } 
            else if (type == HyperlinkEvent.EventType.ACTIVATED) {
              if (strUrl.contains(".loc"))
              {
                if ((node!=null)&&(highlightedLocatorIndex()!=-1))
                {
                  // Uses the index stored on hover rather than matching the clicked URL again.
                  m_siteNodeContainer.appState().processChangeInApplication(
                    RvAppState.OperationType.CREATE_POV_WINDOW,
                    node.locators().get(highlightedLocatorIndex()));  
                  repaint();
                }//locators exist
              }
              else
              {                                    
                //change level to selected 
                String nodePathWithoutFileName="";
                
                // Backslashes become slashes and the last segment, the file name, is left out:
                // "site/level1/index.html" gives "site/level1", and a bare "index.html" gives an
                // empty path.
                String tmpSplit[] = filename.replace("\\","/").split("/");
                for(int j=0;j<tmpSplit.length-1;j++)
                {
                  if(j==0)
                      nodePathWithoutFileName=tmpSplit[j];
                  else
                    nodePathWithoutFileName+="/"+tmpSplit[j];

                }

                RvSiteStructure structure = RvSelectionManager.getActiveSiteStructure();
                RvSiteStructureNode ssnode = structure.getNodeByPathWithoutFileName(nodePathWithoutFileName);

                m_siteNodeContainer.goToSiteLevel(ssnode, null, null, true);
                
              }//without loc extension
            } 
        else if (type == HyperlinkEvent.EventType.EXITED) {
            // Clears any tooltip on the source pane when the mouse leaves a link.
            pane.setToolTipText(null);
            if (highlightedLocatorIndex()!=-1)
            {
              setHighlightedLocatorIndex(-1);
              repaint();
            }
            
        }

    }
    
    
  
}
