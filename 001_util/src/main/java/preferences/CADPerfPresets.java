/*
 * Three fixed CAD display performance presets, each pairing a translation key for its caption with
 * a triangle budget, a minimum display size and a forced-display distance. toString resolves the
 * key through RvTranslation, so a preset is shown by its translated label.
 * CADPerfParams.reduceToPreset compares its three numbers against these constants in declaration
 * order and returns the first full match.
 */
package preferences;

import util.RvTranslation;

/**
 * Presets values for CAD display performance.
 */
public enum CADPerfPresets implements I3DCADPerfParams {

  POWERFUL("DisplayParameters_Dialog.ttc.CADPreset.powerful", 15, 1, 20),
  MEDIUM("DisplayParameters_Dialog.ttc.CADPreset.medium", 7, 5, 10),
  SMALL("DisplayParameters_Dialog.ttc.CADPreset.small", 1, 10, 5);

  private String m_text;
  private int m_triangleBudget;
  private int m_minSizeDisplay;
  private int m_distanceForceDisplay;

  CADPerfPresets(String text, int triangleBudget, int minSizeDisplay, int distanceForceDisplay) {
    m_text = text;
    m_triangleBudget = triangleBudget;
    m_minSizeDisplay = minSizeDisplay;
    m_distanceForceDisplay = distanceForceDisplay;
  }

  @Override
  public String getText() {
    return m_text;
  }

  @Override
  public int getTriangleBudget() {
    return m_triangleBudget;
  }

  @Override
  public int getMinSizeDisplay() {
    return m_minSizeDisplay;
  }

  @Override
  public int getDistanceForceDisplay() {
    return m_distanceForceDisplay;
  }

  /** Preset captions are fixed. */
  @Override
  public void setText(String text) {
  }

  /**
   * Numeric setters change the enum constant itself, so the new value is seen by every holder of
   * that preset.
   */
  @Override
  public void setTriangleBudget(int triangleBudget) {
    m_triangleBudget = triangleBudget;
  }

  @Override
  public void setMinSizeDisplay(int minSizeDisplay) {
    m_minSizeDisplay = minSizeDisplay;
  }

  @Override
  public void setDistanceForceDisplay(int distanceForceDisplay) {
    m_distanceForceDisplay = distanceForceDisplay;
  }

  @Override
  public String toString() {
    return RvTranslation.getString(m_text);
  }
}
