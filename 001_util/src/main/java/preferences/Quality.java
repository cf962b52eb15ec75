package preferences;

/** =======================================================
 *   The level of quality of the soft
 * -> quality of rendering (depth buffers on canvas)
 * -> qualty of images loaded in system (cache)
 * The higher the quality, the higher the memory consumption
 *======================================================== */
public enum Quality {

   VERY_LOW, 
   
   LOW, MEDIUM, HIGH,
   
   VERY_HIGH; 

   
   /**clamps to quality**/
   static Quality clamp(int ordinal) {if(ordinal < 0) { return VERY_LOW; }
                                      // Out-of-range ordinals saturate; for example, -3 gives
                                      // VERY_LOW and 9 gives VERY_HIGH.
                                      if(ordinal > VERY_HIGH.ordinal()) { return VERY_HIGH; }
                                      return values()[ordinal];}

   /**
    * The order is by declaration, so reordering the constants changes every comparison and cap.
    */
   public boolean  isBetterThan(final Quality other)
       { if (this.ordinal() > other.ordinal()) return true; else return false; }

   public boolean  isEqualOrBetterThan(final Quality other)
   { if (this.ordinal() >= other.ordinal()) return true; else return false; }

   
   
   
   
   
}
