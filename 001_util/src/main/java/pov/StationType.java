/*
 * Maps station type names and their alias strings to enum constants; SCANUHD and UNDEFINED have no
 * aliases.
 */
package pov;

import util.gen.RvUtil;
import util.logging.Rvlog;

public enum StationType
{
  PANO   ("PANO"),
  SCAN   (new String[] {"SCAN","E57","PTX", "XYZ"}),
  UHD    ("UHD", "PANO-HD"),
  SCANUHD(),
  UNDEFINED();
  
  StationType( String ... strings )
  {
    m_bDisplayed=true;
    m_sTypes = strings;
  }
  
  private boolean m_bDisplayed=true;
  private String[] m_sTypes;
  public boolean isDisplayed() { return m_bDisplayed; }
  /**
   * Falls back to the constant's name when the alias array is empty.
   */
  public String getDefaultString() { return RvUtil.safeIndex(m_sTypes, 0, name()); }
  public String[] getStrings() { return m_sTypes; }
  /**
   * Matches aliases only, case-sensitively; the constant name is not checked, and null returns
   * false.
   */
  public boolean isCompatible(String sInType)
  {
    if (sInType == null) return false;
    for(String sType : m_sTypes)
      if(sInType.equals(sType)) return true;
    
    return false;
  }
  
  /**
   * Tries each constant's name, then its aliases, in declaration order, so "PANO-HD" gives UHD; a
   * null argument throws.
   */
  public static StationType getTypeFromString (String sType)
  {
    for(StationType type : StationType.values())
    {
      if (sType.equals(type.name()))
        return type;
      for(String sT : type.getStrings())
      {
        if (sType.equals(sT))
          return type;
      }
    }
    Rvlog.logger.error("Unknown StationType: " + sType);
    return UNDEFINED;
  }
}
