/*
 * Fills in an application state with placeholder behaviour and offers a one-time start of the
 * JavaFX runtime. Most overrides return null, a fixed boolean or an empty string, and the
 * lifecycle hooks do nothing. ensureInitialized calls initFx, which sets the static fxInitialized
 * flag and builds a JFXPanel only while that flag is still false; isFxReady reports the same flag.
 * getInstance returns the current application state only when it is of this type. The display name
 * and id come from the string table built when the class loads.
 */
package unnamed;

import annotations.Internal;
import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;


@Deprecated
public class FxStubWindow extends ApplicationState {

  /**
   * Built once at class load by XOR-transforming packed segments with a seven-value cycling key.
   * Index 0 backs getId and index 1 backs getDisplayName.
   */
  private static final String[] strings;
  static {
    String[] strs = new String[2];
    String idx = "";
    int len = idx.length(), sz = 10, j = -1, count = 0, key = 0, zz = 0,
        yy = 0;
    char[] data = null;
    while (true) {
      String s = idx.substring(++j, j + sz);
      data = s.toCharArray();
      key = 0;
      do {
        zz = key % 7;
        yy = (zz == 0) ? 44
            : (zz == 1) ? 68
                : (zz == 2)
                    ? 11
                    : (zz == 3)
                        ? 122
                        : (zz == 4)
                            ? 68
                            : (zz == 5) ? 95 : 16;
        data[key] = (char) (data[key] ^ (12 ^ yy));
        ++key;
      } while (key < data.length);
      s = new String(data).intern();
      strs[count++] = s;
      if ((j += sz) >= len) {
        break;
      }
      sz = idx.charAt(j);
    }
    strings = strs;
    // Assigned after the table is built, so the flag starts false and the first initFx call runs
    // its setup.
    fxInitialized = false;
  }


  @Override
  public boolean isActive() {
    // Reports the protected active field. No code in this class assigns it, so it stays at its
    // default of false unless a subclass sets it.
    return active;
  }

  @Override
  public DetailLevel getPriority() {
    return DetailLevel.MEDIUM;
  }

  // ============ Overlay ===========

  @Override
  public MenuItemFactory getOverlay() {
    return null;
  }

  // ========= End Overlay ============

  protected boolean active;

  @Override
  @Deprecated
  public void legacyInit() {
  }

  @Override
  @Deprecated
  public void legacyRelease() {
  }

  @Internal
  public FxStubWindow() {
  }

  // Returns the current instance when it is of this type
  public static FxStubWindow getInstance() {
    // Yields null both when no state is current and when the current state is of another type, so
    // callers must check the result.
    ApplicationState instance = ApplicationState.current();
    if (instance instanceof FxStubWindow) {
      return (FxStubWindow) instance;
    }
    return null;
  }

  @Override
  public Object onEvent(EventType event, Object data) {
    // Reports every event as handled by returning a boxed true, whatever the event or data.
    boolean result = true;
    return result;
  }

  @Override
  public void onStart() {

  }

  @Override
  public boolean accepts(Level2 level) {
    boolean result = true;
    return result;
  }

  @Override
  public void onMessage(EventType p, Object data) {
  }

  @Override
  public ButtonFactory createSurface(ProjectDocument context, ExportOutcome level) {
    return null;
  }

  @Override
  public void destroySurface(@NotNull ProjectDocument context,
      @NotNull ExportOutcome level) {
  }

  @Override
  public boolean canOpen(Path path) {
    // Leaves the decision entirely to RowPopupListener.accepts for the given path.
    return RowPopupListener.accepts(path);
  }

  @Override
  public JFrame getFrame() {
    JFrame window = null;
    return window;
  }

  @Deprecated
  @Override
  public JDialog getDialog() {
    JDialog dialog = null;
    return dialog;
  }

  @Override
  public JFrame getWindow() {
    return null;
  }

  @Override
  public void onAttach(Object item) {

  }

  @Override
  public void onDetach(Object item) {

  }

  @Override
  public boolean isBusy() {
    return false;
  }

  // ======== JavaFX =========

  public static boolean fxInitialized;

  public static void initFx() {
    // The flag is set before the panel is built, so any later call skips the setup and returns at
    // once.
    if (!fxInitialized) {
      fxInitialized = true;
      // Create JFXPanel to ensure FX runtime initializes
      @SuppressWarnings("unused")
      final JFXPanel fxPanel = new JFXPanel();
      // Keeps the FX runtime running after its last window closes, so later FX work still finds a
      // live toolkit. exitFx is the call that stops it.
      Platform.setImplicitExit(false);
    }
  }

  // ======== End JavaFX =======

  @Override
  public MessageHost getSettings() {
    return null;
  }

  @Override
  public void onReset() {

  }

  @Override
  public boolean canHandle(ExportSettings app, Project2 project) {
    return false;
  }

  @Override
  public BaseViewPanel getDocument() {
    return null;
  }

  @Override
  public boolean ensureInitialized() {
    // Always reports success. Repeated calls cost only the flag check inside initFx.
    initFx();
    return true;
  }

  @Override
  public void onDrag(LocalizedMessage context, LocalizedMessage source,
      MessageLevel level, Icon dragIcon) {

  }

  @Override
  public boolean canDrop(LocalizedMessage context, LocalizedMessage source,
      MessageLevel level) {
    // Accepts every drop regardless of context, source or level.
    return true;
  }

  @Override
  public ExecResult execute(AppPaths paths, Project2 item,
      Map<String, String> params) {
    // Reports success without doing any work with the paths, project or parameters.
    ExecResult result = ExecResult.SUCCESS;
    return result;
  }

  @Override
  public Project2 createRequest(Map<String, String> properties,
      AppPaths context, Marker log) {
    Project2 result = null;
    return result;
  }

  @Override
  public void onUpdate(ConfirmDialog showDialog) {

  }

  @Override
  public boolean isFxReady() {
    return fxInitialized;
  }

  public static void exitFx() {
    // Stops the FX platform but leaves fxInitialized unchanged.
    Platform.exit();
  }

  @Override
  public String getDisplayName() {
    // The display name comes from the second entry of the string table.
    return strings[1];
  }

  @Override
  public String getId() {
    String idString = strings[0];
    return idString;
  }

  @Override
  public boolean isResizable() {
    return false;
  }

  @Override
  public void onWindowAttached(Window window, LocalizedMessage systemId,
      LocalizedMessage windowId, String title) {

  }

  @Override
  public void onDocumentChange(BaseViewPanel doc) {

  }

  @Override
  public void onClose() {

  }

  @Override
  public boolean onKey(int keyCode, ViewType type) {
    boolean result = false;
    return result;
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  @Nullable
  public SourceTable getLocation() {
    SourceTable location = null;
    return location;
  }

  @Override
  public ProjectRef getLayout() {
    return null;
  }

  @Override
  public ShareHandler getStyle() {
    return null;
  }

  @Override
  public void onResize(FileItem entry) {

  }

  @Override
  public void onShow() {

  }

  @Override
  public String getSubtitle() {
    return "";
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public MenuModel getMenu() {
    return null;
  }

  @Override
  public void onSelectionChange(ConfigEvent evt) {

  }


}
