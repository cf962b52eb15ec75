package util.indexation;

/**
 * THis enumeration is used to assign IDs to the various attributes
 * associated with a {@link RvLocator}.
 */
public enum LocatorAttributes
{
  UNDEFINED (0),
  NAME  (1),
  PREFIX (2),
  TRANSFORMATION(3),
  DATE_SURVEY(4),
  VIEW(100),
  DIMS_CANVAS (101),
  DIMS (102),
  POINT_RECORD_ATT(105),
  IMAGE  (110);

  private short m_iID;

  public short getID()
  { return m_iID; }

  LocatorAttributes(int iID)
  {
    // IDs are stored as short; the values used here all fit well within that range.
    m_iID = (short) iID;
  }

  /**
   * Unknown IDs map to UNDEFINED rather than null, so callers never need a null check. The search
   * is linear over all values.
   */
  public static LocatorAttributes find(short iID)
  {
    for (LocatorAttributes val : LocatorAttributes.values())
    {
      if (val.getID() == iID) return val;
    }
    return UNDEFINED;
  }
}
