package preferences;

import rv3D.NotNull;

import util.RvTranslation;
import util.picking.CanvasDimensions;

/** =======================================================
 *            The quality of the soft
 * The higher the quality, the higher the memory and processing
 *======================================================== */
public enum QualityDB {

   /**
    * NONE has unknown buffer sizes on both the rendering and the picking side.
    */
   NONE(CanvasDimensions.UNKNOWN, CanvasDimensions.UNKNOWN,
       new RvTranslation("DisplayParameters_Dialog.ttc.pcQuality0")),
   
   /**
    * Each level uses a rendering buffer one step below its picking buffer.
    */
   MEDIUM(CanvasDimensions.Z2, CanvasDimensions.Z, new RvTranslation("DisplayParameters_Dialog.ttc.pcQuality1")),
   
   HIGH(CanvasDimensions.Z, CanvasDimensions.ORIG, new RvTranslation("DisplayParameters_Dialog.ttc.pcQuality2"));
   
   
   
   //the dimension of the rendering depth buffers
   private CanvasDimensions m_eDimRender;
   
   //the dimension of the picking depth buffers
   private CanvasDimensions m_eDimPicking;
   
   //the title to display in prefrerences
   private RvTranslation m_trTitle;
   
   
   /**creates a qulity DB**/
   QualityDB(@NotNull CanvasDimensions eDimRender, @NotNull CanvasDimensions eDimPicking, RvTranslation tr) { 
         m_eDimRender = eDimRender; m_eDimPicking = eDimPicking; m_trTitle = tr; }
   
   
   
   
   /**clamps to quality**/
   static QualityDB clamp(int ordinal) {if(ordinal < 0) { return NONE; }
                                        // The range is 0 to 2; for example, 5 gives HIGH and -1
                                        // gives NONE.
                                        if(ordinal > HIGH.ordinal()) { return HIGH; }
                                        return values()[ordinal];}

   
   
   
   /**
    * The ranking is by declaration order, NONE < MEDIUM < HIGH, which the performance caps rely
    * on.
    */
   public boolean  isBetterThan(final QualityDB other)
       { if (this.ordinal() > other.ordinal()) return true; else return false; }
      
   
   public boolean  isEqualOrBetterThan(final QualityDB other)
       { if (this.ordinal() >= other.ordinal()) return true; else return false; }
      
   
   
   /**@return the render dimension**/ 
   public CanvasDimensions getDimRender() { return m_eDimRender; }
   
   
   /**@return the picking dimension**/
   public CanvasDimensions getDimPicking() { return m_eDimPicking; }
   
   /**@return the nice name of this quality, to be showned in prefs**/
   public RvTranslation getTitle() { return m_trTitle ; }
   
   
      
}
