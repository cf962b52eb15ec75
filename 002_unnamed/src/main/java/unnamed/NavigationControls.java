/*
 * Builds a floating bar of navigation buttons for a view panel and decides where the bar's rounded
 * shape sits. create() makes the bar, and addButtons() walks the requested ButtonKind list in
 * order, calling one adder per kind. Each adder loads icons from iconDir at iconSize, wraps them
 * in an RvButton or RvSwitchButton, attaches a click action that acts on the panel or on
 * application state, and appends the button as a child. Two-state buttons share bindToggle, which
 * swaps idle and hover paints according to a live query. Movement groups are built as a nested,
 * initially hidden NavigationControls, and a switch button shows or hides that group.
 */
package unnamed;

import rv3D.NotNull;

import ui.immediate.PaintHelpers.ImgPaint;
import ui.immediate.PaintHelpers;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.RvContainer;
import ui.immediate.RvButton;
import ui.immediate.Separator;
import ui.immediate.RvSwitchButton;

import app.appstate.RvAppState;
import pov.RvLocator;
import util.gen.RvUtil;
import view.gen.CanvasMovements;
import view.gen.RvPanelEvent;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Bar of navigation buttons for a view panel.
 */
public class NavigationControls extends RvContainer {
  /**
   * Pixel size passed to PaintHelpers.image for every icon loaded here.
   */
  private static final int iconSize = 30;

  private static final Path iconDir;
  private static final Paint fillPaint;
  private static final Paint borderPaint;
  private static final Paint highlightPaint;

  /**
   * Vertical placement factor used only when the bar is CENTER-aligned. It is 0 after either
   * constructor and 1 after create(), so only bars made through create() are centred vertically.
   */
  private float fraction = 0;
  private Alignment alignment = Alignment.CENTER;

  /**
   * Table of the paths, tooltip keys and log messages that this class reads by index. It is filled
   * once in the static block, before iconDir is derived from it.
   */
  private static final String[] strings;
  static {
    // decodes the string table from two encoded blocks
    String[] table = new String[64];
    int count = 0;
    String data = "";
    int length = data.length();
    int chunk = 18;
    int pos = -1;
    int key = 110;
    boolean secondBlock = false;
    // Each pass takes the next chunk of the current block and XORs every char with the key and a
    // seven-char mask. It stores the interned result, then reads the char after the chunk as the
    // next chunk's length. When the first block runs out, the same steps run once over the second
    // block with its own key, and the loop ends after that block.
    while (true) {
      char[] chars = data.substring(++pos, pos + chunk).toCharArray();
      int index = 0;
      do {
        chars[index] ^= key ^ "\t\u0061\u0074\u006a\u0064\u006f\u007br"
            .charAt(index % 7);
      } while (++index < chars.length);
      table[count++] = new String(chars).intern();
      if ((pos += chunk) < length) {
        chunk = data.charAt(pos);
      } else if (!secondBlock) {
        secondBlock = true;
        data = "";
        length = data.length();
        chunk = 18;
        pos = -1;
        key = 43;
      } else
        break;
    }
    strings = table;
    // The icon directory is made from two table entries, so it must be set after the table is
    // filled.
    iconDir = Paths.get(strings[8], strings[0]);
    // The three shades share an RGB value and differ in alpha (250, 150, 250) or brightness. They
    // serve as the default hover, idle and pressed paints.
    fillPaint = new Color(160, 160, 160, 250);
    borderPaint = new Color(160, 160, 160, 150);
    highlightPaint = new Color(180, 180, 180, 250);
  }

  /**
   * The hover paint is the opaque grey, the pressed paint is the lighter grey and the idle paint
   * is the translucent grey. fraction stays 0 here, so create() sets it afterwards.
   */
  NavigationControls(BaseViewPanel p, Alignment alignment) {
    super(p);
    this.m_hover = fillPaint;
    this.m_pressed = highlightPaint;
    this.m_idle = borderPaint;
    this.alignment = alignment;
  }

  /**
   * Copies the panel, paints and margin from another bar. alignment keeps its CENTER default and
   * fraction stays 0, so a copy's centred y works out to 0. addMoveButtons uses this to build
   * nested groups.
   */
  NavigationControls(NavigationControls other) {
    super(other.m_panel);
    this.m_hover = other.m_hover;
    this.m_pressed = other.m_pressed;
    this.m_idle = other.m_idle;
    this.m_margin = other.m_margin;
  }

  /** The view panel this bar was made for. */
  BaseViewPanel view() {
    // The cast assumes the panel given to the constructor was a BaseViewPanel, which both
    // constructors ensure.
    return (BaseViewPanel) getPanel();
  }

  @Override
  protected boolean layoutMe() {
    return false;
  }

  @Override
  protected int getBlanketEventMask() {
    // The mask is built from the mouse-pressed type combined with the mouse-released type. These
    // are the same two event types each button here is created with.
    return ViewEventType.EVT_TYPE_MOUSE_PRESSED
        .mask(new ViewEventType[] {ViewEventType.EVT_TYPE_MOUSE_RELEASED});
  }

  @Override
  public int getHeight() {
    return super.getHeight();
  }

  private Integer currentIndex() {
    // Reads the parent's width through getWidth, with 0 passed as the fallback for a missing
    // parent. getLocalShape uses the result as the horizontal offset.
    return RvUtil.defaultIfNull(m_parent, ImmediateModeComponent::getWidth, 0);
  }

  @Override
  public RoundRectangle2D getLocalShape(Dimension r) {
    int height = getHeight();
    int width = getWidth();
    int x = currentIndex() + 1;
    int y = 5;
    if (Alignment.CENTER.equals(alignment)) {
      y = (int) (fraction * (r.height - height) / 2.0f);
    }
    return new RoundRectangle2D.Double(x, y, width, height, 10, 10);
  }

  /**
   * Builds a hidden child bar that copies t's paints and holds the buttons for kind k. The caller
   * must add it to a parent and provide a way to show it.
   */
  private static NavigationControls addMoveButtons(NavigationControls t, ButtonKind k) {
    NavigationControls c = new NavigationControls(t);
    c.setVisible(false);
    for (RvButton b : buttonsFor(t.view(), k)) {
      c.addChild(b);
    }
    return c;
  }

  /**
   * MOVE_AROUND yields eight camera-reset buttons. MOVE_LEGACY yields four move buttons and then
   * falls through to add the two ZOOM buttons, six in all. ZOOM alone yields two, and any other
   * kind gives an empty list.
   */
  private static List<RvButton> buttonsFor(BaseViewPanel p, ButtonKind k) {
    List<RvButton> b = new ArrayList<>();
    switch (k) {
      case MOVE_AROUND:
        b.add(frontButton(p, CanvasMovements.FRONT, strings[6]));
        b.add(frontButton(p, CanvasMovements.RIGHT, strings[11]));
        b.add(frontButton(p, CanvasMovements.BACK, strings[42]));
        b.add(frontButton(p, CanvasMovements.LEFT, strings[41]));
        b.add(frontButton(p, CanvasMovements.UP, strings[15]));
        b.add(frontButton(p, CanvasMovements.DOWN, strings[17]));
        b.add(frontButton(p, CanvasMovements.LEFT_45, strings[26]));
        b.add(frontButton(p, CanvasMovements.RIGHT_45, strings[12]));
        break;
      case MOVE_LEGACY:
        b.add(moveButton(p, MoveDirection.MOVE_RIGHT, strings[49]));
        b.add(moveButton(p, MoveDirection.MOVE_LEFT, strings[27]));
        b.add(moveButton(p, MoveDirection.MOVE_UP, strings[57]));
        b.add(moveButton(p, MoveDirection.MOVE_DOWN, strings[51]));
        // falls through: legacy movement also gets the forward and backward buttons
      case ZOOM:
        b.add(moveButton(p, MoveDirection.MOVE_FORWARD, strings[55]));
        b.add(moveButton(p, MoveDirection.MOVE_BACKWARD, strings[20]));
        break;
      default:
        break;
    }
    return b;
  }

  /**
   * The same image serves for normal and rollover. The tooltip key is a table prefix followed by
   * the movement's enum name, and a click calls resetView with that movement.
   */
  private static RvButton frontButton(BaseViewPanel p, CanvasMovements d, String reference) {
    ImgPaint a = PaintHelpers.image(iconDir.resolve(reference), iconSize, p);
    RvButton c = new RvButton(a, a, Color.DARK_GRAY.brighter(),
        new LocalizedMessage(strings[52].concat(d.name())),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    c.setClickAction(r -> p.resetView(d));
    return c;
  }

  /**
   * Same construction as frontButton, but a click applies the MoveDirection to the panel. The
   * tooltip uses a different prefix plus the direction's name.
   */
  private static RvButton moveButton(BaseViewPanel p, MoveDirection d, String reference) {
    ImgPaint a = PaintHelpers.image(iconDir.resolve(reference), iconSize, p);
    RvButton c = new RvButton(a, a, Color.DARK_GRAY.brighter(),
        new LocalizedMessage(strings[28].concat(d.name())),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    c.setClickAction(r -> d.apply(p));
    return c;
  }

  /**
   * Sets fraction to 1 before adding buttons, so a CENTER-aligned bar is centred vertically in the
   * area given to getLocalShape.
   */
  public static NavigationControls create(@NotNull BaseViewPanel p, List<ButtonKind> l,
      Alignment alignment) {
    NavigationControls c = new NavigationControls(p, alignment);
    c.fraction = 1;

    addButtons(c, l);
    return c;
  }

  /**
   * A null bar or list adds nothing. Children are appended in list order, so the list order is the
   * on-screen order. Each case calls the adder shown next to it, not one picked by the kind's
   * name. FOREIGN_STATIONS adds its button only when OpenProjects reports foreign stations, and
   * kinds not listed are ignored.
   */
  private static void addButtons(NavigationControls c, List<ButtonKind> l) {
    if (c != null && l != null)
      for (ButtonKind k : l)
        switch (k) {
          case SEPARATOR:
            addSeparator(c);
            break;
          case HUMAN_HEIGHT:
            addHumanHeightButton(c);
            break;
          case LOCALIZE_ON_2D:
            addScreenshotButton(c);
            break;
          case MOVE_LEGACY:
            addLegacyMoveButton(c);
            break;
          case FLY_WALK:
            addLocalizeButton(c);
            break;
          case MOVE_AROUND:
            addFlyWalkButton(c);
            break;
          case PROJECTION_CAMERA:
            addProjectionButton(c);
            break;
          case RESET_VIEW:
            addSwitchButton(c);
            break;
          case SCREENSHOT:
            addResetButton(c);
            break;
          case DISPLAY_POINT_CLOUD:
            addStationButtons(c);
            break;
          case SWITCH_STATIONS:
            addViewButtons(c);
            break;
          case ZOOM:
            addZoomButtons(c);
            break;
          case DISPLAY_AUTOLOAD:
            addAutoloadButton(c);
            break;
          case FOREIGN_STATIONS:
            if (OpenProjects.hasForeignStations())
              addDisplayButton(c);
            break;
          case DISPLAY_STATIONS:
            addPointCloudButton(c);
            break;
          default:
            break;
        }
  }

  /**
   * Appends the two forward/backward move buttons directly to this bar, not to a hidden group.
   */
  private static void addZoomButtons(NavigationControls c) {
    for (RvButton b : buttonsFor(c.view(), ButtonKind.ZOOM)) {
      c.addChild(b);
    }
  }

  /**
   * Adds two buttons, one stepping the panel back in its history and one stepping it forward. Each
   * click looks up the view afresh and does nothing if it is null.
   */
  private static void addViewButtons(@NotNull NavigationControls c) {
    String logo = strings[34];
    String animation = strings[23];
    String solvable = strings[47];
    addButton(c, logo, animation, solvable, t -> {
      BaseViewPanel p = c.view();
      if (p != null) {
        p.backInHistory();
      }
    });
    logo = strings[39];
    animation = strings[44];
    solvable = strings[1];
    addButton(c, logo, animation, solvable, t -> {
      BaseViewPanel p = c.view();
      if (p != null) {
        p.forwardInHistory();
      }
    });
  }

  /**
   * One button whose click asks the current application state to make a screenshot panel from this
   * bar's view.
   */
  private static void addResetButton(NavigationControls c) {
    String logo = strings[5];
    String animation = strings[45];
    String solvable = strings[29];
    addButton(c, logo, animation, solvable, t -> RvAppState.getCurrent().makeScreenshotPanel(c.view()));
  }

  /**
   * The click locates the view's locator on the key plan, passing true for both flags. It skips
   * the call when the view or its locator is null.
   */
  private static void addScreenshotButton(NavigationControls c) {
    String logo = strings[18];
    String animation = strings[32];
    String solvable = strings[50];
    addButton(c, logo, animation, solvable, t -> {
      BaseViewPanel p = c.view();
      RvLocator e = p != null ? p.locator() : null;
      if (e != null) {
        RvAppState.getCurrent().locatePovLocatorOnKeyPlan(e, true, true);
      }
    });
  }

  /**
   * When nc is null, this first builds a CENTER-aligned bar on v from a null kind list, which
   * addButtons leaves empty, and then adds the single button. It returns the bar that was used, so
   * callers can chain further additions.
   */
  public static NavigationControls addButton(NavigationControls nc, BaseViewPanel v, String l, String i, String ih, Consumer<RvPanelMouseEvent> r) {
    if (nc == null)
      nc = create(v, null, Alignment.CENTER);
    addButton(nc, l, i, ih, r);
    return nc;
  }

  /**
   * Uses separate normal and rollover icons. The click resets the view's camera position, reading
   * the view at click time.
   */
  private static void addSwitchButton(NavigationControls nc) {
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[63]), iconSize, nc);
    ImgPaint rollover = PaintHelpers.image(iconDir.resolve(strings[10]), iconSize, nc);
    RvButton button = new RvButton(icon, rollover, Color.DARK_GRAY, new LocalizedMessage(strings[61]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    button.setClickAction(r -> nc.view().resetCameraPosition());
    nc.addChild(button);
  }

  /**
   * The shared path for simple buttons: l is the tooltip key, and i and ih are icon names resolved
   * against iconDir for the normal and rollover images. The button is appended last among the
   * bar's children.
   */
  public static void addButton(NavigationControls c, String l, String i, String ih, Consumer<RvPanelMouseEvent> r) {
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(i), iconSize, c);
    ImgPaint rollover = PaintHelpers.image(iconDir.resolve(ih), iconSize, c);
    RvButton button = new RvButton(icon, rollover, Color.DARK_GRAY, new LocalizedMessage(l),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    button.setClickAction(r);
    c.addChild(button);
  }

  private static void addSeparator(RvContainer c) {
    Separator sep = new Separator();
    PaintHelpers.setAllPaints(sep, Color.BLACK);
    c.addChild(sep);
  }

  /**
   * The icon follows whether the view is in PERSPECTIVE. A click switches PERSPECTIVE to
   * ORTHOGRAPHIC; any other projection is set to PERSPECTIVE.
   */
  private static void addProjectionButton(NavigationControls c) {
    RvButton button = new RvButton(iconSize, new LocalizedMessage(strings[22]));
    bindToggle(button, PaintHelpers.image(iconDir.resolve(strings[43]), iconSize, c),
        PaintHelpers.image(iconDir.resolve(strings[3]), iconSize, c),
        () -> c.view().getProjection() == ProjectionType.PERSPECTIVE);
    button.setClickAction(r -> {
      BaseViewPanel view = c.view();
      if (view.getProjection() == ProjectionType.PERSPECTIVE) {
        view.setProjection(ProjectionType.ORTHOGRAPHIC);
      } else {
        view.setProjection(ProjectionType.PERSPECTIVE);
      }
    });
    c.addChild(button);
  }

  private static void addAutoloadButton(NavigationControls c) {
    // With the feature disabled, no button is added at all.
    if (!Feature2.ImportAutoload.isEnabled())
      return;

    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[24]), iconSize, c);
    RvButton button = new RvButton(icon, icon, Color.DARK_GRAY, new LocalizedMessage(strings[37]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);

    // The button is added even without an active project or active autoload document, but then it
    // has no tooltip change, toggle paints or click action. The same is true when the view is
    // neither a Selection nor a MapCanvas. A click sets the 3D or map flag to the opposite of
    // isDrawnIn(v), passing true as the third argument.
    ProjectInfo2 p = OpenProjects.instance().activeProject();
    if (p != null) {
      ProjectDocument g = p.getCatalog().getDocument(ElementType.AutoloadFiles);
      BaseViewPanel v = c.view();

      if (g != null && g.isActive()) {
        button.setTooltipText(new LocalizedMessage(strings[59]));

        ImgPaint rollover = PaintHelpers.image(iconDir.resolve(strings[4]), iconSize, c);
        if (v instanceof Selection) {
          bindToggle(button, rollover, icon, () -> g.isDrawnIn3D());
          button.setClickAction(r -> g.setProperty(ItemProperty.DRAWN_IN_3D, !g.isDrawnIn(v), true));
        } else if (v instanceof MapCanvas) {
          bindToggle(button, rollover, icon, () -> g.isDrawnInMap());
          button.setClickAction(r -> g.setProperty(ItemProperty.DRAWN_IN_MAP, !g.isDrawnIn(v), true));
        }
      }
    }
    c.addChild(button);
  }

  /**
   * Flips the application's foreign-stations flag on each click, passing true. The icon follows
   * that same flag through bindToggle.
   */
  private static void addDisplayButton(NavigationControls c) {
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[62]), iconSize, c);
    ImgPaint rollover = PaintHelpers.image(iconDir.resolve(strings[19]), iconSize, c);
    RvButton button = new RvButton(icon, rollover, Color.DARK_GRAY, new LocalizedMessage(strings[60]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    button.setClickAction(r -> ApplicationState.instance().setForeignStationsShown(!ApplicationState.instance().isForeignStationsShown(), true));
    bindToggle(button, icon, rollover, () -> ApplicationState.instance().isForeignStationsShown());
    c.addChild(button);
  }

  private static void addPointCloudButton(NavigationControls c) {
    // Adds nothing in restricted mode. It also adds nothing when there are no stations and
    // stations are not set to always show.
    if (ApplicationState.instance().isRestricted()
        || (OpenProjects.instance().stations(true).isEmpty() && !ApplicationState.instance().alwaysShowStations()))
      return;

    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[13]), iconSize, c);
    RvButton toggle = new RvButton(icon, icon, Color.DARK_GRAY.brighter(), new LocalizedMessage(strings[14]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    // The click reads c.view() at click time, while the toggle query below is bound to the view
    // found when the button is built.
    toggle.setClickAction(r -> {
      BaseViewPanel b = c.view();
      b.setShowPointsOfViewEnabled(!b.isEnabledShowPointsOfView(), true);
    });
    ImgPaint cloudSel = icon;
    ImgPaint cloudOff = PaintHelpers.image(iconDir.resolve(strings[25]), iconSize, c);
    BooleanSupplier query = c.view()::isEnabledShowPointsOfView;
    bindToggle(toggle, cloudSel, cloudOff, query);
    c.addChild(toggle);
  }

  /**
   * Logs and adds nothing when there is no ApplicationState instance.
   */
  private static void addStationButtons(NavigationControls c) {
    ApplicationState b = ApplicationState.instance();
    if (b == null) {
      Logger2.LOG.error(strings[16]);
      return;
    }

    // h is true when any project returned by projects(true) has a main campaign octree. It picks
    // the tooltip and whether the icon changes with state.
    boolean h = OpenProjects.instance().projects(true).stream()
        .anyMatch(p -> p.getMainCampaignOctree() != null);

    LocalizedMessage m = h ? new LocalizedMessage(strings[21])
        : new LocalizedMessage(strings[38]);
    RvButton toggle = new RvButton(iconSize, m);

    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[54]), iconSize, c);
    // The click asks the current application state to show or hide the main campaign point clouds
    // of all projects in the 3D frame. It passes the opposite of whether some are displayed now.
    toggle.setClickAction(r -> RvAppState.getCurrent().doDisplayAllProjectsMainCampaignPointClouds(!c.view().isSomeMainCampaignPointCloudsDisplayed(), RvAppState.FrameType.VIEW3D));

    if (h) {
      ImgPaint activeIcon = PaintHelpers.image(iconDir.resolve(strings[53]), iconSize, c);
      BooleanSupplier q = c.view()::isSomeMainCampaignPointCloudsDisplayed;

      bindToggle(toggle, activeIcon, icon, q);
      c.addChild(toggle);
    } else {
      // Without an octree the same icon is used for both states, so the button's look does not
      // change when clicked.
      bindToggle(toggle, icon, icon, c.view()::isSomeMainCampaignPointCloudsDisplayed);
      c.addChild(toggle);
    }
  }

  /**
   * Needs a Selection view. Otherwise it logs an error and adds nothing. The icon follows
   * isFlyMode and a click toggles fly mode.
   */
  private static void addLocalizeButton(NavigationControls nc) {
    BaseViewPanel p = nc.view();
    if (!(nc.view() instanceof Selection)) {
      Logger2.LOG.error(strings[33]);
      return;
    }

    Selection v = (Selection) p;
    RvButton button = new RvButton(iconSize, new LocalizedMessage(strings[48]));

    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[2]), iconSize, nc);
    bindToggle(button, PaintHelpers.image(iconDir.resolve(strings[36]), iconSize, nc), icon,
        v::isFlyMode);
    button.setClickAction(r -> v.toggleFlyMode());
    nc.addChild(button);
  }

  /**
   * Needs a Selection view. Otherwise it logs an error and adds nothing. A click calls
   * toHumanHeight on that view.
   */
  private static void addHumanHeightButton(NavigationControls c) {
    BaseViewPanel p = c.view();
    if (!(c.view() instanceof Selection)) {
      Logger2.LOG.error(strings[58]);
      return;
    }

    Selection v = (Selection) p;
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[31]), iconSize, c);
    RvButton button = new RvButton(icon, icon, Color.DARK_GRAY.brighter(), new LocalizedMessage(strings[40]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    button.setClickAction(r -> v.toHumanHeight());
    c.addChild(button);
  }

  /**
   * The idle paint is a condition over selected and deselected driven by query. The hover paint
   * uses the same pair swapped, so idle and hover always show opposite images for the current
   * state.
   */
  private static void bindToggle(@NotNull RvButton toggle, @NotNull Paint selected,
      @NotNull Paint deselected, @NotNull BooleanSupplier query) {
    PaintHelpers.setIdlePaint(toggle, PaintHelpers.condition(selected, deselected, query));
    PaintHelpers.setHoverPaint(toggle, PaintHelpers.condition(deselected, selected, query));
  }

  /**
   * The hidden MOVE_AROUND group is added before its switch button. The switch's click flips the
   * group's visibility, so the group starts hidden and the first click shows it.
   */
  private static void addFlyWalkButton(NavigationControls c) {
    NavigationControls moveButtons = addMoveButtons(c, ButtonKind.MOVE_AROUND);
    c.addChild((ImmediateModeComponent) moveButtons);

    NavigationControls controlledAddEntry = moveButtons;
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[30]), iconSize, c);
    ImgPaint offColor = PaintHelpers.image(iconDir.resolve(strings[9]), iconSize, c);
    RvSwitchButton toggle = new RvSwitchButton(icon, icon, offColor, Color.DARK_GRAY.brighter(),
        new LocalizedMessage(strings[35]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    toggle.setClickAction(r -> controlledAddEntry.setVisible(!controlledAddEntry.isVisible()));
    c.addChild((ImmediateModeComponent) toggle);
  }

  /**
   * Same pattern with the MOVE_LEGACY group of six buttons: the group starts hidden and is added
   * first, and the switch button toggles its visibility.
   */
  private static void addLegacyMoveButton(NavigationControls c) {
    NavigationControls moveButtons = addMoveButtons(c, ButtonKind.MOVE_LEGACY);
    c.addChild((ImmediateModeComponent) moveButtons);

    NavigationControls controlledAddEntry = moveButtons;
    ImgPaint icon = PaintHelpers.image(iconDir.resolve(strings[7]), iconSize, c);
    ImgPaint offColor = PaintHelpers.image(iconDir.resolve(strings[56]), iconSize, c);
    RvSwitchButton toggle = new RvSwitchButton(icon, icon, offColor, Color.DARK_GRAY.brighter(),
        new LocalizedMessage(strings[46]),
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED,
        RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    toggle.setClickAction(r -> controlledAddEntry.setVisible(!controlledAddEntry.isVisible()));
    c.addChild((ImmediateModeComponent) toggle);
  }
}
