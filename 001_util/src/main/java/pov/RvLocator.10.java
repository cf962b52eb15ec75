package pov;

import app.de.RvDEBase;

import octree.RvPointCloud;

import properties.IProperty;
import properties.TypeField;
import util.gen.RvUtil;

public class RvLocator extends RvPointCloud {

   /**
    * This text has a space where the LocatorProperty constant and its alias have an underscore, so
    * the two strings are not interchangeable.
    */
   public static final String IMAGE_ROTATION = "IMAGE ROTATION";

   /**
    * Each constant carries a Scriptable alias, and most aliases equal the constant's own name.
    * Renaming a constant without its alias, or the reverse, makes the two names differ.
    */
   public enum LocatorProperty implements IProperty {
      @IProperty.Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
      LOC_ID(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
      VERSIONDATE(TypeField.STRING),

      // INFILETYPE is still accepted as an alias of LOC_SOURCE
      @IProperty.Scriptable(aliases =  {"LOC_SOURCE", "INFILETYPE"}, providerClass = RvLocator.class)
      LOC_SOURCE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
      LOC_TYPE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
      LOC_STATUS(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
      LOC_TYPE_DESC(TypeField.STRING),

      @IProperty.Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
      UHD_SOURCE(TypeField.PATH),

      @IProperty.Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
      IMAGE_DIRECTORY(TypeField.STRING),

      @Deprecated
      @IProperty.Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
      CUBEMAP_DIRECTORY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
      POINT_CLOUD_DIRECTORY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
      IMAGE_PREFIX(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
      SUFFIX_GREY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
      SUFFIX_COLOR(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
      SUFFIX_MASK(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
      SUFFIX_DEZOOM(TypeField.STRING),

      @IProperty.Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
      POINT_CLOUD_PREFIX(TypeField.STRING),


      @IProperty.Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
      SCANNER_POSITION(TypeField.POSITION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
      SCANNER_AXIS_X(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
      SCANNER_AXIS_Y(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
      SCANNER_AXIS_Z(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
      ORIGINAL_WIDTH(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
      ORIGINAL_HEIGHT(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
      WIDTH(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
      HEIGHT(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
      IMAGE_LONGITUDE_SUBDIVISION(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
      IMAGE_MARGIN(TypeField.INTEGER),

      /**
       * The spelling "LATTITUDE" is also the script alias, so renaming the constant or the alias
       * changes the name that scripts must use.
       */
      @IProperty.Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
      LIMIT_LATTITUDE(TypeField.SCALE),

      @IProperty.Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
      IMAGE_BLOCK_LOAD_MODE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
      IMAGE_ROTATION(TypeField.ANGLE),


      @IProperty.Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
      BWINTENSITY_MIN(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
      BWINTENSITY_MED(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
      BWINTENSITY_MAX(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
      HYPERLINK(TypeField.STRING),

      @IProperty.Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
      CREATORID(TypeField.STRING),

      @IProperty.Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
      PRODUCERNAME(TypeField.STRING),

      @IProperty.Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
      DATECREATION(TypeField.STRING),

      @IProperty.Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
      PIXEL_TYPE(TypeField.STRING),

     @IProperty.Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
     CALIBRATED(TypeField.STRING),

     @IProperty.Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
     DEPTHBUFFERFORMAT(TypeField.STRING),

     @IProperty.Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
     INFILENAME(TypeField.STRING),


     /**
      * Unlike every other entry, this one names RvDEBase as its provider and has a button type
      * rather than a data type.
      */
     @IProperty.Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
     PICK_ANGLE(TypeField.BUTTON)
     ;


      private TypeField m_typeField;

      /**
       * Every constant must supply its field type. getTypeField returns the value stored here
       * unchanged.
       */
      LocatorProperty(TypeField typeField) {
         m_typeField = typeField;
      }

      @Override
      public TypeField getTypeField() {
         return m_typeField;
      }
   }

   public enum VersionDate {
      /**
       * The stored text uses "dd.MM.yyyy" with "." separators. fromString only normalises input to
       * that form, so a new entry must keep the same separators.
       */
      MSL("17.02.2025"),
      DEFAULT("13.07.2015");


      String dateStr;

      public String getDateStr() {
         return dateStr;
      }

      // "-" and "/" are read as "."; returns the first entry whose date starts with str, DEFAULT otherwise
      static VersionDate fromString(String str) {

         // A null or empty input returns DEFAULT without touching str. The replace calls below
         // therefore never see null.
         if(RvUtil.isNullOrEmpty(str))
            return DEFAULT;

         // Separators are normalised before matching, so "17-02-2025" and "17/02/2025" both
         // resolve to MSL, as "17.02.2025" does.
         str = str.replace("-", ".");
         str = str.replace("/", ".");

         for(VersionDate v : VersionDate.values()) {
            // This is a prefix match, so a partial date such as "17.02" also selects MSL. Entries
            // are tried in declaration order, so if two dates share a prefix, the earlier constant
            // wins.
            if(v.getDateStr().startsWith(str))
               return v;
         }

         // An unrecognised string falls back to DEFAULT rather than failing. Callers cannot tell a
         // bad value from an explicit DEFAULT date.
         return DEFAULT;
      }

      VersionDate(String valueStr) {
         dateStr = valueStr;
      }


   }

   public enum ImageMode {
      COLOR,
      GRAY,
      DEPTH
   }

   public enum ImageFormat {
      /**
       * Each suffix is appended to a file name, so changing one changes which files are looked up.
       * The colour and grey suffixes start with "_", while the depth and normal suffixes start
       * with a space.
       */
      COLOR("_C"),
      GRAY("_G"),
      @Deprecated
      MASK("_MSK"),
      DEPTH(" DEPTH"),
      NORMAL(" NORMAL"),
      DUALNORMAL(" DUAL_NORMAL")
      ;

      private final String m_sSuffix;

      private ImageFormat(String strSuffix) {
         m_sSuffix = strSuffix;
      }

      public String getSuffix() {
         return m_sSuffix;
      }
   }

   public enum LocDataLocation {
      NONE,
      FOLDER,
      MSL
   }

   public enum PublicationStatus {
      UNKNOWN,
      UNCONVERTED,
      LOC_EXTERNAL,
      LOC_RAW,
      DE,
      PATCH,
      PUBLISHED,
      PUBLISHING
   }

   /**
    * An immutable pairing of an int key with a String value. Both fields are final and set only in
    * the constructor.
    */
   private static class IntString {
      final int key;
      final String value;
      public IntString(int key, String value) {
         this.key = key;
         this.value = value;
      }
   }

}
