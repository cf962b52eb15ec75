package unnamed;

import rv3D.Nullable;

/**
 * An {@link AbstractStore} with attributes, a timestamp and an owner.
 */
public abstract class StatefulStore extends AbstractStore {
  /** The attributes of this store, created on first use. */
  protected @Nullable XmlProperties attributes;
  public @Nullable XmlProperties getAttributes() { return attributes; }

  protected long timestamp = 0L;
  @Nullable
  protected OutputFormat owner;

  private static int[] cipherKey;
  static { if(getCipherKey2() == null) setCipherKey2(new int[2]); }
  
  public long getTimestamp() { return timestamp; }
  
  @Nullable
  public OutputFormat getOwner() { return owner; }

  /**
   * Set an attribute of this store, creating the attributes first if needed.
   */
  public void setAttribute(String key, Object value, boolean left) {
    if( attributes != null) {
      attributes.set(key, value);
    }
    else {
      attributes = new XmlProperties();
      attributes.set(key, value);
    }
  }
  
  public static void setCipherKey2(int[] key) {
    cipherKey = key;
  }
  
  public static int[] getCipherKey2() {
    return cipherKey;
  }
}
