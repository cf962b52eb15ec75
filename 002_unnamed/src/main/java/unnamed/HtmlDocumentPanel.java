/*
 * Shows one DataSet node either as a 3D scene (containers) or as an HTML page read from the node's
 * file, and tracks which of the two views is current. showNode swaps the node, moving the
 * IMAGE_PATH observer from the old node to the new one, falls back to the project's root when
 * needed, then picks the view; loadNode and readFile read the file into the HTML view. openNode
 * does not show anything itself but dispatches an ApplyNodeAction to the site. loadFromXml and
 * saveToXml persist the node, the editable flag, the view mode, the camera zoom and target, and
 * the site path. A static offline flag, shared by every panel, changes how showNode and the
 * constructor behave.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3d;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.text.html.HTMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HtmlDocumentPanel implements DocumentModelListener
{
   /**
    * Stored, saved by saveToXml and restored by loadFromXml; no method here passes it on to either
    * view.
    */
   private boolean editable = false;
   
   @NotNull private Workspace site;
   /**
    * Set to null after a failed file load and by loadFile; showNode compares it by identity to
    * detect "no change".
    */
   @Nullable private DataSet node; // either html file or node container

   /**
    * Both views are created in the constructor, so after construction they are non-null despite
    * these initializers.
    */
   @NotNull private HtmlView htmlView = null;
   @NotNull private SceneView sceneView = null;
   /**
    * Stays null until showNode or readFile runs; refreshView does nothing while it is null.
    */
   @Nullable private JComponent currentView = null;

   @Nullable private URL pageUrl = null;
   /**
    * Holding one instance means the object given to removeListener in showNode is the same one
    * earlier given to addListener.
    */
   private Observer modelObserver = this::onModelChanged;
   
   public void setEditable(boolean editable)
   {
      this.editable = editable;
   }
   
   public boolean isEditable()
   {
      return this.editable;
   }

   @NotNull
   public Workspace getSite()
   {
      return this.site;
   }
   
   @Nullable
   public DataSet getNode()
   {
      return this.node;   
   }
   
   private void onModelChanged(Observable observable, Object o)
   {
      // Runs when the observed node fires an IMAGE_PATH event and redraws the scene for the
      // current node, with no focus point.
      this.sceneView.showNode(this.node, null, null);
   }
   
   @Nullable
   public JComponent getCurrentView() 
   {
      return this.currentView;
   }
   
   @NotNull
   public String getPageUrlString()
   {
      // Returns an empty string instead of null so callers need no null check.
      return (this.pageUrl == null ? "" : this.pageUrl.toString());
   }

   protected void setPageUrl(@Nullable URL url)
   {
      this.pageUrl = url;
   }
   
   public boolean hasSceneView()
   {
      return (this.currentView instanceof SceneView);
   }
   
   public boolean hasHtmlView()
   {
      return (this.currentView instanceof HtmlView);
   }
   
   @NotNull
   public SceneView getSceneView()
   {
      return this.sceneView;
   }
   
   /** The main view of the panel: its scene. */
   @NotNull
   public DocumentView getMainView()
   {
      return this.sceneView;
   }

   /** The view shown (the scene or the page); the page before any is shown. */
   @NotNull
   public DocumentView getActiveView()
   {
      // Falls back to the HTML view while nothing has been shown yet.
      return (this.currentView instanceof DocumentView) ? (DocumentView)this.currentView : this.htmlView;
   }

   @NotNull
   public HtmlView getHtmlView()
   {
      return this.htmlView;
   }

   public void reload()
   {
      // Passing true makes readFile clear a property on the current document when the same page is
      // read again.
      loadNode(true);
   }
   
   public HtmlDocumentPanel(@Nullable URL url, @NotNull Workspace owner)
   {
      // Captured once; it only decides whether the constructor logs at the end.
      final boolean offline = isOfflineMode();

      this.site = Objects.requireNonNull(owner, strings[13]);
      this.pageUrl = url;
      this.htmlView = new HtmlView(this);
      this.htmlView.setDoubleBuffered(true);

      this.sceneView = new SceneView(this.site, LoadMode.AUTOMATIC, "");
      this.sceneView.setTitle(strings[14]);
      this.sceneView.setDescription(strings[20]);
      // The scene view observes the workspace and is also bound as its viewer.
      this.site.addObserver(this.sceneView);         
      this.site.bindViewer(this.sceneView);
      this.sceneView.getCamera().reset();
      this.sceneView.setVisibleGrid(true);
      this.sceneView.setMinimumSize(new Dimension(20,20));

      if (!offline)
         Logger2.log("");
   }   
   
   public void showNode(@Nullable ProjectInfo2 project, @Nullable DataSet node, @Nullable Point3d focusPoint)
   {
      final boolean relaxMode = isOfflineMode();

      // Without a project the current node and listener are left untouched.
      if (project == null) { Log.logger.warn(strings[2]); return; }
      
      // Identity check: showing the same node again only recenters the camera when a focus point
      // is given.
      if (this.node == node) // no change
      {
         if (focusPoint != null)
            getSceneView().moveTo(focusPoint, (ProjectInfo2) null, -1.0);
         return;
      }

      // cleanup
      if (this.node != null)
      {
         // Detaching first stops the old node from redrawing the scene after the node is replaced.
         this.node.removeListener(DataSetEvent.IMAGE_PATH, this.modelObserver);
      }
      
      // change
      if (OpenProjects.getInstance().isCompatible(project, node))
      {
         this.node = node;
      } 
      else 
      {
         this.node = null;
      }
      
      // fallback to the project's root
      if (this.node == null)
      {
         ConflictChecker checker = project.getConflictChecker();
         DataSet root = checker.getDataRoot();
         // A root with exactly one child is replaced by that child; with two or more children the
         // root itself is shown.
         if (root.getChildren().size() == 1)
            root = root.getChildren().get(0);
         this.node = root;
      }
         
      // do we really have something to do ?
      if (this.node == null)
      {
         Log.logger.error(strings[12]);
         // In offline mode the method stops after logging.
         if (relaxMode) return;
      }
      
      // do the deed
      if (this.node.isContainer())
      {
         // A container is drawn in the scene; outside offline mode loadNode still runs, and if the
         // node has a file name readFile switches the current view to the page.
         this.sceneView.showNode(this.node, focusPoint, null);
         this.currentView = this.sceneView;
         getSceneView().setRenderLevel(-1);
         if (!relaxMode)
            loadNode(false);
      }
      else
      {
         // A non-container is always shown as a page.
         loadNode(false);
      }
      
      // listen to the new node again
      if (this.node != null)
      {
         this.node.addListener(DataSetEvent.IMAGE_PATH, this.modelObserver);
      }
   }
   
   private boolean loadNode(boolean addHistory)
   {
      // An empty file name returns false without touching the node or the current view.
      if (CollectionUtil.isEmpty(this.node.getFileName()))
         return false;
      
      // The file name is resolved against the node's base directory.
      boolean result = readFile(this.node.getBaseDir().resolve(this.node.getFileName()), addHistory);
      // Clearing the node means a later showNode with that same node is not treated as unchanged.
      if (!result) this.node = null;
      return result;
   }
   
   private boolean readFile(Path path, boolean addHistory)
   {
      // Set before any check, so even a failed read leaves the page view current.
      this.currentView = this.getHtmlView();
      
      // load file
      File file = path.toFile();
      if (!file.exists() || file.isDirectory())
         return false;
      
      try
      {
         URI pageUri = file.toURI();
         
         // Only when re-reading the page already shown is the property named by strings[3] cleared
         // on its document before reading.
         if (addHistory && pageUri.equals(getHtmlView().getPage().toURI()))
            ((HTMLDocument)getHtmlView().getDocument()).putProperty(strings[3], null);         

         try (BufferedReader reader = 
              new BufferedReader(new InputStreamReader(new FileInputStream(file), strings[10])))
         {
            getHtmlView().read(reader, pageUri.toURL());
            getHtmlView().setFontSize(-1);
            getHtmlView().revalidate();
         }
         
         return true;
      } 
      catch (IOException er)
      {
         Log.logger.error(Log.describe(er));
         return false;
      }
      catch (Exception er)
      {
         Log.logger.error(Log.describe(er));
         return false;
      }
   }
   
   public boolean loadFile(Path path)
   {
      // The file is shown on its own, with no node attached to the panel.
      this.node = null;
      return readFile(path, true);
   }
   
   /**
    * Open the given node in this panel (dispatches an {@link ApplyNodeAction} to the site)
    * @param node the node to open, or {@code null} for the current project's root
    * @param initialPoint optional initial point
    * @param project an optional project
    * @param showProjectSelector a value passed on to the dispatched action
    * @return {@code true} if successful (otherwise, {@code false})
    */
   public boolean openNode(@Nullable DataSet node, Point3d initialPoint, ProjectInfo2 project, boolean showProjectSelector)
   {
      // A null node is replaced by the current project's root through resolveNode.
      node = resolveNode(node);
      if (node == null) { Log.logger.error(strings[15]); return false; }
      
      ApplyNodeAction action = new ApplyNodeAction(this, node, node.getSourcePath(), showProjectSelector, initialPoint, project);
      
      // True means the action was dispatched, not that the node is already shown.
      getSite().dispatch(EventType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, action);
      return true;
   }   
   
   /**
    * Returns the given node if non-null; otherwise the current project's data root, or its touch
    * node when touch screen is enabled; null when there is no project or checker root.
    */
   public static DataSet resolveNode(@Nullable DataSet node)
   {
      // case #1 - explicit node is given
      if (node != null)
         return node; 
      
      // case #2 - implicit node is requested
      ProjectInfo2 project = OpenProjects.getInstance().getCurrentProject();
      if (project == null)
      {
         Log.logger.info(strings[21]);
         return null; 
      }
      
      ConflictChecker checker = project.getConflictChecker();
      // The checker's root is tested here but getDataRoot supplies the result.
      if (checker == null || checker.getRoot() == null)
      {
         Log.logger.error(strings[16]);
         return null;
      }

      DataSet nodeToUE = checker.getDataRoot();
      
      if (Feature2.TOUCH_SCREEN.isEnabled())
         nodeToUE = nodeToUE.getTouchNode();
      
      return nodeToUE;
   }
   
   public void refreshView()
   {
      if (this.getCurrentView() == null)
         return;

      this.getCurrentView().revalidate();
      this.getCurrentView().repaint();
   }
   
   /**
    * Clears the selection only when the affected node is the very object selected.
    */
   private void clearIfShowing(DataSet node)
   {
      if (this.sceneView == null) return;
      
      if (this.sceneView.getSelectedNode() == node)
         this.sceneView.clearSelection();
   }
   
   /**
    * Removal, deletion, move, rename and update events all go through clearIfShowing.
    */
   @Override public void onNodeRemoved(ModelEvent event) {
      clearIfShowing((DataSet)event.getNode());
   }

   @Override public void onNodeDeleted(ModelEvent event) {
      clearIfShowing((DataSet)event.getNode());
   }

   @Override public void onNodeMoved(ModelEvent event) 
   {
      clearIfShowing((DataSet)event.getNode());
   }

   @Override public void onNodeRenamed(ModelEvent event) 
   {
      clearIfShowing((DataSet)event.getNode());
   }

   @Override public void onNodeUpdated(ModelEvent event) 
   {
      clearIfShowing((DataSet)event.getNode());
   }

   /**
    * The remaining callbacks are no-ops.
    */
   @Override public void onDebug(ModelEvent event) { }

   @Override public void onOpened(ModelEvent event) { }
   @Override public void onStarted(ModelEvent event) { }
   @Override public void onStopped(ModelEvent event) { }
   @Override public void onPaused(ModelEvent event) { }
   @Override public void onResumed(ModelEvent event) { }
   @Override public void onSaved(ModelEvent event) { }
   @Override public void onLoaded(ModelEvent event) { }
   @Override public void onRefreshed(ModelEvent event) { }
   @Override public void onClosed(ModelEvent event) { }
   @Override public void onCancelled(ModelEvent event) { }
   @Override public void onFailed(ModelEvent event) { }
   @Override public void onWarned(ModelEvent event) { }
   @Override public void onInfoShown(ModelEvent event) { }
   @Override public void onFinished(ModelEvent event) { }

   /**
    * Restores state written as child elements; a null element is ignored.
    */
   public void loadFromXml(Element root)
   {
      if (root == null) return;

      String mode = XmlHelper.getChildText(root, strings[19]);
      String editable = XmlHelper.getChildText(root, strings[1]);

      DataSet model = null;
      PropertyMap map = new PropertyMap();
      map.put(strings[7], this);
      model = OpenProjects.getInstance().parseNode(root);
      if (model != null)
      {
         // Opening goes through openNode, so the node is dispatched to the site with
         // showProjectSelector set to true.
         openNode(model, null, null, true);
         if (strings[18].equals(mode)) 
         {
            if (this.getSceneView() instanceof SceneView)
            {
               // Camera restore runs only when the mode text equals strings[18]; coordinates are
               // three space-separated numbers, e.g. "1.5 0.0 -2.0" gives x=1.5, y=0.0, z=-2.0.
               float zoom = Float.parseFloat(XmlHelper.getChildText(root, strings[27]));
               String coords = XmlHelper.getChildText(root, strings[8]);
               String[] parts = coords.split(" ");
               double x = Double.parseDouble(parts[0].trim());
               double y = Double.parseDouble(parts[1].trim());
               double z = Double.parseDouble(parts[2].trim());
               getSceneView().zoomTo(new Point3d(x, y, z), null, zoom);
            }
         }
      }

      // A stored path is reopened on the site.
      String path = XmlHelper.getChildText(root, strings[24]);
      if (path != null)
      {
         this.site.openPath(path, true);
      }
      
      this.setEditable(editable.equals(strings[28]));
   }

   /**
    * Appends one child element to root holding the node, editable flag, mode, optional camera
    * state and optional site path.
    */
   public void saveToXml(Document doc, Element root)
   {
      Element data = doc.createElement(strings[5]);
      root.appendChild(data);

      DataSet node = this.node;
      final boolean onlineOnly = isOnline();
      OpenProjects.getInstance().saveNode(data, node);

      String editable = (isEditable() ? strings[22] : strings[0]);
      Element e4 = doc.createElement(strings[23]);
      e4.appendChild(doc.createTextNode(editable));
      data.appendChild(e4);
      
      // Mode is strings[25] only for a scene view while offline; a page view, or a scene view
      // while online, gives strings[17].
      String mode = (
         (this.getCurrentView() instanceof SceneView) ?
            (strings[25]) : strings[17]             
         );
      if ((this.getCurrentView() instanceof SceneView) == false) mode = strings[17];
      if ((this.getCurrentView() instanceof SceneView) == true && onlineOnly) mode = strings[17];
      
      Element e1 = doc.createElement(strings[6]);
      e1.appendChild(doc.createTextNode(mode));
      data.appendChild(e1);
      
      if ((this.getCurrentView() instanceof SceneView))
      {
         SceneView sceneView = (SceneView)this.getCurrentView();
         double zoom = sceneView.getZoom();
         // Values are rounded to three decimals, e.g. zoom 1.23456 gives round(1234.56)=1235, then
         // 1.235.
         float zoom2f = Math.round(zoom * 1000.0) / 1000.0f;
         Point3d pos3d = sceneView.getCamera().getTarget(null);
         float xf = Math.round(pos3d.x * 1000.0) / 1000.0f;
         float yf = Math.round(pos3d.y * 1000.0) / 1000.0f;
         float zf = Math.round(pos3d.z * 1000.0) / 1000.0f;
         
         e1 = doc.createElement(strings[11]);
         e1.appendChild(doc.createTextNode(String.valueOf(zoom2f)));
         data.appendChild(e1);

         // Written as "x y z" with single spaces, matching the split(" ") in loadFromXml.
         e1 = doc.createElement(strings[26]);
         e1.appendChild(
            doc.createTextNode(
               String.valueOf(xf) + " " +
               String.valueOf(yf) + " " +
               String.valueOf(zf)
         ));
         data.appendChild(e1);         
      }
      
      String path = this.site.getCurrentPath();
      // An empty or null site path is not written.
      if (path != null && path.equals("") == false)
      {
         e1 = doc.createElement(strings[9]);
         e1.appendChild(doc.createTextNode(String.valueOf(path)));
         data.appendChild(e1);
      }
      
      // Only when Logger2 has no last message is the offline flag written back, to the value it
      // had at the start of this method.
      if (Logger2.getLastMessage() == null)
        HtmlDocumentPanel.setOfflineMode(!onlineOnly);
   }
   
   /**
    * Empty when no node is shown; in debug mode the name is formatted with the node's project
    * name.
    */
   @NotNull
   public String getDisplayName()
   {
      DataSet node = getNode();
      if (node != null)
      {
         String name = node.getDisplayText();
         if (OpenProjects.isDebug())
         {
            ProjectInfo2 project = OpenProjects.findProject(node);
            return String.format(strings[4], project.getName(), name);
         } 

         return name;
      }
      
      return "";
   }
   
   /**
    * 29 entries filled once by the static initializer and read by index throughout the class.
    */
   private static final String[] strings;   

   static 
   {
      final String[] plaintext = new String[29];
      
      int index = 0;
      
      // Offline mode is on from class initialization, before any panel exists.
      setOfflineMode(true);
      
      // the table is stored as length-prefixed, XOR-masked chunks in two blobs
      String blob = "";
      int blobLength = "".length();
      int chunkLength = 6;
      int key = 30;
      int offset = -1;
      boolean secondBlob = false;
      
      // Each chunk is XORed character by character with key ^ mask, mask cycling over seven values
      // by position; the character after a chunk gives the next chunk's length, and after the
      // first blob the loop restarts once on the second with its own key and first length.
      while (true)
      {
         offset++;
         char[] content = blob.substring(offset, offset + chunkLength).toCharArray();
         
         // decrypt
         int position = 0;
         do
         {
            int mask;
            switch (position % 7)
            {
               case 0: { mask = 15; break; }
               case 1: { mask = 33; break; }
               case 2: { mask = 58; break; }
               case 3: { mask = 52; break; }
               case 4: { mask = 25; break; }
               case 5: { mask = 111; break; }
               default: { mask = 112; break; }
            }
            content[position] = (char) (content[position] ^ (key ^ mask));
            position++;
         }
         while (position < content.length);
         
         // handle output
         plaintext[index++] = new String(content).intern();
         
         offset += chunkLength;
         if (offset < blobLength)
         {
            chunkLength = blob.charAt(offset);
            continue;
         }
         
         if (secondBlob)
            break;
         
         // continue with the second blob
         blob = "";
         blobLength = "".length();
         chunkLength = 5;
         key = 11;
         offset = -1;
         secondBlob = true;
      }
      
      strings = plaintext;
   }
   
   /**
    * One static flag shared by every panel.
    */
   public static void setOfflineMode(boolean value) { HtmlDocumentPanel.offlineMode = value; }
   public static boolean isOfflineMode() { return offlineMode; }
   public static boolean isOnline() { return !isOfflineMode(); }
   
   private static boolean offlineMode;

}
