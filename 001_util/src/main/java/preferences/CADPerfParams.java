package preferences;

import util.RvTranslation;

/** Custom preset values for CAD display performance. */
public final class CADPerfParams implements I3DCADPerfParams {

  private String m_text;
  private int m_triangleBudget;
  private int m_minSizeDisplay;
  private int m_distanceForceDisplay;

  public CADPerfParams() {
    // Budget 1, size 5, distance 10 match no preset, so reduceToPreset keeps these defaults as
    // custom.
    this(1, 5, 10); // default settings
  }

  public CADPerfParams(int triangleBudget, int minSizeDisplay, int distanceForceDisplay) {
    // Stores a translation key, not the text; toString resolves it in the current locale.
    setText("DisplayParameters_Dialog.ttc.CADPreset.custom");
    setTriangleBudget(triangleBudget);
    setMinSizeDisplay(minSizeDisplay);
    setDistanceForceDisplay(distanceForceDisplay);
  }

  public CADPerfParams(I3DCADPerfParams paramsPerf) {
    // Copies the text key too, so params built from a preset keep that preset's caption until
    // setText changes it.
    setText(paramsPerf.getText());
    setTriangleBudget(paramsPerf.getTriangleBudget());
    setMinSizeDisplay(paramsPerf.getMinSizeDisplay());
    setDistanceForceDisplay(paramsPerf.getDistanceForceDisplay());
  }

  @Override
  public String getText() {
    return m_text;
  }

  @Override
  public void setText(String text) {
    m_text = text;
  }

  @Override
  public int getTriangleBudget() {
    return m_triangleBudget;
  }

  @Override
  public void setTriangleBudget(int triangleBudget) {
    m_triangleBudget = triangleBudget;
  }

  @Override
  public int getMinSizeDisplay() {
    return m_minSizeDisplay;
  }

  @Override
  public void setMinSizeDisplay(int minSizeDisplay) {
    m_minSizeDisplay = minSizeDisplay;
  }

  @Override
  public int getDistanceForceDisplay() {
    return m_distanceForceDisplay;
  }

  @Override
  public void setDistanceForceDisplay(int distanceForceDisplay) {
    m_distanceForceDisplay = distanceForceDisplay;
  }

  @Override
  public String toString() {
    return RvTranslation.getString(m_text);
  }

  /**
   * Tests if these params can be reduced to a CADPerfPreset, return that preset if so.
   *
   * @return In case of success, returns a Preset identical to these params, otherwise, return the current.
   */
  @Override
  public I3DCADPerfParams reduceToPreset() {

    // Presets are tried in declaration order and the first whose three values all match wins; the
    // text is not compared.
    for (CADPerfPresets preset : CADPerfPresets.values()) {

      // test if every value matches that preset
      boolean sameBudget = preset.getTriangleBudget() == this.getTriangleBudget();
      boolean sameSize = preset.getMinSizeDisplay() == this.getMinSizeDisplay();
      boolean sameDist = preset.getDistanceForceDisplay() == this.getDistanceForceDisplay();
      if (sameBudget && sameSize && sameDist) {
        return preset; // one preset matches. not need to go any further...
      }
    }

    // Returning this rather than a copy means later edits on the result still change these params.
    return this;
  }
}
