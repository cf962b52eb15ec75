/*
 * Models one node in a tree of scene items. Each node holds a name, a title, an anchor, an
 * optional effect, an image with its texture, and a property bag. Nodes link through addChild,
 * which sets the child's parent and relative path; getFilePath walks up that tree and findChild
 * walks down it. Title and image changes can notify the owning Workspace's NodeListeners, and each
 * call shares one ValueTriple among them. The class also builds and fills a Swing form for the
 * title, exports itself and its subtree as a transfer tree, and answers invoke calls by method
 * name.
 */
package unnamed;

import rv3D.Nullable;

import resource.ImageResource;
import resource.ResourceManager;
import resource.IOwner;
import resource.TextureResource;

import tuples.Points.Point2d;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import lombok.SneakyThrows;

import org.jogamp.java3d.Texture;

public class SceneNode implements ActionProvider, Invoker, Exportable {

  /**
   * Built once at class load from two packed sources in turn, each XOR-transformed with its own
   * base code and a seven-value cycling key. The second pass begins only after the first source is
   * used up, and it starts with its own first segment length.
   */
  private static final String[] strings;
  static {
    String[] strs = new String[14];
    String idx = "";
    int len = idx.length(), sz = 14, j = -1, count = 0, key = 0, zz = 0,
        yy = 0, code = 125;
    boolean secondBlock = false;
    char[] data = null;
    while (true) {
      String s = idx.substring(++j, j + sz);
      data = s.toCharArray();
      key = 0;
      do {
        zz = key % 7;
        yy = (zz == 0) ? 75
            : (zz == 1) ? 62
                : (zz == 2)
                    ? 23
                    : (zz == 3)
                        ? 117
                        : (zz == 4)
                            ? 71
                            : (zz == 5) ? 74 : 47;
        data[key] = (char) (data[key] ^ (code ^ yy));
        ++key;
      } while (key < data.length);
      s = new String(data).intern();
      strs[count++] = s;
      // More segments remain in the current source, so the next segment's length is read from the
      // char right after this one.
      if ((j += sz) < len) {
        sz = idx.charAt(j);
        continue;
      }
      // Both sources have been processed, so the loop ends. Otherwise the loop switches to the
      // second source.
      if (secondBlock) {
        break;
      }
      // Second block of encoded strings
      secondBlock = true;
      j = -1;
      sz = 2;
      idx = "";
      len = idx.length();
      code = 19;
    }
    strings = strs;
  }

  // Properties

  private XmlProperties properties = new XmlProperties();

  public XmlProperties getProperties() {
    return properties;
  }

  public Object getProperty(String key) {
    return properties.getObject(key);
  }

  public String getStringProperty(String key) {
    return properties.getProperty(key);
  }

  public void setProperty(String key, Object value) {
    properties.set(key, value);
  }

  private Workspace owner;

  public Workspace getOwner() {
    return owner;
  }

  public Object evaluate(String expr) {
    // Passes the expression and this node to PropertyResolver.resolve and returns its result
    // unchanged.
    return PropertyResolver.resolve(expr, this);
  }

  public String getTypeName() {
    return strings[0];
  }

  private String name;

  public String getName() {
    return name;
  }

  @Override
  public Object invoke(String method, String... args) {
    Object result = null;
    // Dispatches on string-table entries: one name returns getName, another returns getTitle, and
    // any other name yields null. A null method throws NullPointerException.
    if (method.equals(strings[12])) {
      result = getName();
    } else if (method.equals(strings[9])) {
      result = getTitle();
    }
    return result;
  }

  private String title;

  public String getTitle() {
    return title;
  }

  // Path built from the titles of the parent nodes
  public Path getFilePath() {
    // A node without a parent maps to an empty path. Each ancestor then adds its own title, so a
    // node whose root is titled A and whose parent is titled B gets A/B. The node's own title is
    // never part of its path.
    if (null == getParent()) {
      return Paths.get("");
    }
    return getParent().getFilePath().resolve(getParent().getTitle());
  }

  private TextureResource textureHandle;

  public TextureResource getTextureHandle() {
    // Add cache listener
    if (!textureHandle.isReady()) {
      textureHandle.addOwner(textureCache).tryToLoadNow();
    }
    return textureHandle;
  }

  /**
   * A single owner shared by every node. setImage frees the old texture from it before claiming
   * the new one.
   */
  private static final IOwner<Texture> textureCache = IOwner.permanent();

  private String relativePath;

  public String getRelativePath() {
    return relativePath;
  }

  private SceneNode parent;
  private List<SceneNode> children = null;

  public SceneNode getParent() {
    return parent;
  }

  public List<SceneNode> getChildren() {
    // Returns an immutable empty list when no child has been added, so children must be added
    // through addChild and not through the returned list.
    return children != null ? children : Collections.emptyList();
  }

  private BufferedImage image = null;

  public Icon getIcon() {
    if (null == image) {
      return null;
    }
    return new ImageIcon(image);
  }

  public Icon getScaledIcon(int height) {
    if (null == image) {
      return null;
    }
    // Images no taller than the target are returned unscaled. Larger ones are scaled to height by
    // height whatever their shape, so a 64x32 image asked for at 16 becomes 16x16.
    if (image.getHeight() <= height) {
      return this.getIcon();
    }
    ImageIcon icon = new ImageIcon(
        image.getScaledInstance(height, height, Image.SCALE_SMOOTH));
    return icon;
  }

  private static final String defaultName = strings[6];

  public SceneNode(Workspace workspace) {
    title = strings[11];
    // Anchor point defaults to the center
    anchor = new Point2d(0.5, 0.5);
    effect = null;
    children = null;
    parent = null;
    owner = workspace;
  }

  private Point2d anchor;

  public Point2d getAnchor() {
    return anchor;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRelativePath(String s) {
    this.relativePath = s;
  }

  public void setParent(SceneNode parent) {
    this.parent = parent;
    // The relative path is only the parent's name, not a chain of names, and clearing the parent
    // resets it to an empty string.
    relativePath = this.parent != null ? this.parent.name : "";
  }

  /**
   * Changes the existing anchor point in place, so anyone holding the result of getAnchor sees the
   * change; for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
   */
  public void setAnchorPosition(double x, double y) {
    // Clamp values into range 0 to 1
    anchor.x = CollectionUtil.clamp(x, 0.0, 1.0);
    anchor.y = CollectionUtil.clamp(y, 0.0, 1.0);
  }

  private CoreKey effect;

  public void setEffect(CoreKey theEffect) {
    effect = theEffect;
  }

  public CoreKey getEffect() {
    return effect;
  }

  public boolean hasChildren() {
    return CollectionUtil.isNotEmpty(children);
  }

  public void setTitle(String title, boolean broadcast) {
    this.title = title;
    if (broadcast) {
      // The ValueTriple is created only when the first listener is reached, so nothing is
      // allocated when no listener is registered. Every listener then receives the same instance
      // through onSelect.
      ValueTriple data = null;
      for (NodeListener listener : owner.getListeners()) {
        if (null == data) {
          data = new ValueTriple(this, null);
        }
        listener.onSelect(data);
      }
    }
  }

  public void setImage(ImageResource img, boolean broadcast) {
    // The image is loaded synchronously for icon use. The texture is then swapped: the old handle
    // is freed from the shared owner before a new one is claimed and loaded in the background.
    image = img.tryToLoadNow();
    if (null != textureHandle) {
      // Skipped on the first call, when no texture handle exists yet.
      textureHandle.freeFrom(textureCache);
    }
    textureHandle = ResourceManager.DEFAULT.getTexture(img)
        .addOwner(textureCache);
    textureHandle.loadAsync();

    // Listeners receive onRefresh with this node as the first value and null as the second.
    if (broadcast) {
      ValueTriple data = null;
      for (NodeListener l : owner.getListeners()) {
        if (null == data) {
          data = new ValueTriple(this, null);
        }
        l.onRefresh(data);
      }
    }
  }

  private boolean selected;

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;

    char star = 9733;
    // Selecting puts the star and a space in front of the title. Deselecting passes the title and
    // the star to StringUtil.lastSegment and trims the result. Both branches broadcast through
    // setTitle.
    if (this.selected) {
      setTitle(star + " " + title, true);
    } else {
      title = StringUtil.lastSegment(title, star).trim();
      setTitle(title, true);
    }
  }

  public void addChild(SceneNode child) {
    // The list is created on first use; setParent then sets the child's relative path to this
    // node's name.
    if (null == children) {
      children = new ArrayList<>();
    }
    this.children.add(child);
    child.setParent(this);
  }

  public boolean matchesName(String other) {
    // An empty own name matches only an empty argument. Otherwise both names lose any extension
    // through FileUtil and are compared ignoring case. In that case other must not be null,
    // because File rejects it.
    if (CollectionUtil.isEmpty(this.name)) {
      return CollectionUtil.isEmpty(other);
    }
    int result = normalizeName(this.name)
        .compareToIgnoreCase(normalizeName(other));
    return (result == 0);
  }

  private String normalizeName(String s) {
    File f = new File(s);
    if (!CollectionUtil.isEmpty(FileUtil.extensionOf(f))) {
      f = FileUtil.stripExtension(f);
    }
    return FileUtil.normalize(f.getName()).toString();
  }

  @Nullable
  public SceneNode findChild(String name) {
    if (children == null) {
      return null;
    }
    if (children.isEmpty()) {
      return null;
    }

    // Searches depth-first in pre-order: each child is tested before its own subtree, and the
    // first match in that order is returned.
    for (SceneNode child : children) {
      if (child.matchesName(name)) {
        return child;
      }
      SceneNode recursiveMatch = child.findChild(name);
      if (recursiveMatch != null) {
        return recursiveMatch;
      }
    }
    return null;
  }

  static public JPanel createPanel(final PropertyMap pm,
      final ChangeAwarePanel comp) {
    final String key = strings[5];
    // A resolver keyed by a string-table entry may supply a ready panel. The default form is built
    // only when it yields null.
    final PropertyResolver pr = new PropertyResolver(key, comp);
    final Object result = pr.resolve(pm);
    if (null != result) {
      return (JPanel) result;
    }
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    panel.setOpaque(true);

    // The outer panel prefers a fixed size of 300 by 100 pixels and stacks its content vertically.
    final Dimension d = new Dimension(300, 100);
    panel.setPreferredSize(d);
    JPanel subPanel = null;
    subPanel = new JPanel(new GridBagLayout());
    subPanel.setOpaque(true);
    panel.add(subPanel);
    TitledBorder titledBorder = BorderFactory
        .createTitledBorder(strings[8]);
    subPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder,
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    // Row 0 holds a left-aligned label in column 0 and a 15-column text field in column 1.
    GridBagConstraints gc = SwingStyles.createCellConstraints(0, 0);
    subPanel.add(new JLabel(strings[3], SwingConstants.LEFT),
        gc);
    gc = SwingStyles.createCellConstraints(1, 0);
    JTextField textField = new JTextField(15);
    subPanel.add(textField, gc);
    // Registers the text field in the caller's map so later code can find it by key.
    pm.put(strings[9], textField);

    return panel;
  }

  public void populateForm(PropertyMap propertyMap) {
    // Builds a lookup map that holds the caller's map and this node. If a resolver matches the
    // component stored in the caller's map, it fills the form and the default path is skipped.
    PropertyMap pm = new PropertyMap();
    pm.put(strings[7], propertyMap);
    pm.put(strings[4], this);
    Object comp = propertyMap.get(strings[13]);
    final PropertyResolver pr = new PropertyResolver(strings[1],
        (ChangeAwarePanel) comp);
    if (null != pr.matches((ChangeAwarePanel) comp, pm)) {
      pr.resolve(pm);
      return;
    }

    // Default path: expects a JTextField under this key and writes the current title into it. A
    // missing entry throws NullPointerException.
    JTextField textField = (JTextField) propertyMap.get(strings[10]);
    textField.setText(this.getTitle());
  }

  @Override
  @SneakyThrows
  public ExportedTreeNode export(boolean isLast) {
    // The tree holds this node first, then one subtree per child in list order. A child whose
    // export fails is logged and left out, and the remaining children still export.
    ExportedTreeNode tree = new ExportedTreeNode();
    tree.add(new ObjectTransferable(this));
    if (null != children) {
      for (SceneNode child : children) {
        try {
          // Children export with false, so only the outermost call that passes true runs finish,
          // once, on the whole tree.
          ExportedTreeNode childResult = child.export(false);
          tree.add(childResult);
        } catch (Exception ex) {
          Logger2.LOG.error(strings[2]);
          Logger2.LOG.error(Logger2.stackTrace(ex));
        }
      }
    }

    if (isLast) {
      tree.finish();
    }
    return tree;
  }

  @Override
  public boolean accepts(Exportable content) {
    // Accepts only other SceneNodes as content.
    return content instanceof SceneNode;
  }
}
