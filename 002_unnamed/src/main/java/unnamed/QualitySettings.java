/*
 * Holds a set of graphics choices (shadow quality, detail level, texture level, vsync and screen
 * size) and moves them between a settings text stream, the live global state in SettingsManager,
 * Preferences and BaseViewPanel, and static caps derived from the JVM's maximum heap. fromSystem
 * snapshots the live globals into an instance, loadStream parses lines into that snapshot,
 * applyMemoryLimits lowers the static caps, and refresh writes the capped values back out. The
 * static backupSettings and loadedSettings keep the state before and after a load, and
 * resetDefaults, restoreBackup and dumpTo read them. While the busy flag is set, refresh does not
 * change the globals.
 */
package unnamed;

import rv3D.NotNull;
import gpu.computing.RvGPUManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

public class QualitySettings {
   /**
    * Static caps shared by every instance; the getters clamp each instance's stored value to
    * these, and applyMemoryLimits lowers them when the heap is small.
    */
   public static QualityLevel maxShadowLevel;
   public static DetailLevel maxDetailLevel;
   /**
    * Cap for textureLevel, and also the starting textureLevel of each new instance, read at the
    * moment that instance is constructed.
    */
   private static DetailLevel maxTextureLevel;
   public final static QualityLevel defaultShadowLevel = QualityLevel.MEDIUM;
   /**
    * Set true in the static initializer and cleared by applyMemoryLimits when the heap is below
    * the MEDIUM memory threshold.
    */
   private static boolean highAllowed;
   private static boolean mediumAllowed;
   /**
    * Filled by the static initializer; entries are used by index as the settings file name, log
    * text, entry key names and the key/value separator.
    */
   private final static String[] stringTable;
   public final static String keyAlpha;
   private final static String keyBeta;
   private final static String keyGamma;
   private final static String keyDelta;
   private final static String keyEpsilon;
   private final static String keyZeta;
   private final static String keyEta;
   private @NotNull
   QualityLevel shadowLevel = defaultShadowLevel;
   private DetailLevel detailLevel = DetailLevel.VERY_LOW;
   /**
    * apply, copyFrom, equals and dumpTo never touch this field, so it keeps the cap that was
    * current when the instance was built.
    */
   private DetailLevel textureLevel = maxTextureLevel;
   /**
    * backupSettings is the live-state snapshot taken before a load that asked for a backup;
    * loadedSettings is the snapshot the stream was parsed into.
    */
   private static QualitySettings backupSettings;
   private static QualitySettings loadedSettings;
   /**
    * Shared flag: while true, refresh leaves the globals alone and loadStream skips its refresh.
    */
   private static final AtomicBoolean busyFlag;
   public int screenWidth = Preferences.getScreenSize(false);
   public int screenHeight = Preferences.getScreenSize(true);
   public boolean vsync = false;

   /**
    * Starts from the current live state; fromSystem uses the five-argument constructor, so this
    * does not recurse.
    */
   public QualitySettings() {
      this.copyFrom(fromSystem());
   }

   public QualitySettings(QualityLevel shadow, DetailLevel detail, boolean vs, int screenWidth, int screenHeight) {
      this.apply(shadow, detail, vs, screenWidth, screenHeight);
   }

   public QualitySettings(QualitySettings a) {
      this.copyFrom(a);
   }

   public static boolean isHighAllowed() {
      return highAllowed;
   }

   public static boolean isMediumAllowed() {
      return mediumAllowed;
   }

   /**
    * Returns the stored level unless it exceeds the static cap. Example: stored HIGH with
    * maxShadowLevel lowered to MEDIUM returns MEDIUM, while the field keeps HIGH, so raising the
    * cap later makes HIGH visible again.
    */
   public QualityLevel getShadowLevel() {
      QualityLevel r = shadowLevel;
      if (r.exceeds(maxShadowLevel)) {
         r = maxShadowLevel;
      }

      return r;
   }

   /**
    * Same clamping as getShadowLevel, against maxDetailLevel.
    */
   public DetailLevel getDetailLevel() {
      DetailLevel r = detailLevel;
      if (r.exceeds(maxDetailLevel)) {
         r = maxDetailLevel;
      }

      return r;
   }

   /**
    * Same clamping as getShadowLevel, against maxTextureLevel.
    */
   public DetailLevel getTextureLevel() {
      DetailLevel r = textureLevel;
      if (r.exceeds(maxTextureLevel)) {
         r = maxTextureLevel;
      }

      return r;
   }

   /**
    * Sets the five persisted fields; textureLevel is left as it is.
    */
   public final void apply(QualityLevel shadow, DetailLevel detail, boolean vs, int screenWidth, int screenHeight) {
      this.shadowLevel = shadow;
      this.detailLevel = detail;
      this.vsync = vs;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
   }

   public final void copyFrom(QualitySettings a) {
      this.apply(a.shadowLevel, a.detailLevel, a.vsync, a.screenWidth, a.screenHeight);
   }

   /**
    * Compares the five persisted fields only; textureLevel plays no part.
    */
   @Override
   public boolean equals(Object b) {
      if (b instanceof QualitySettings) {
         QualitySettings o = (QualitySettings)b;
         if (this.detailLevel != o.detailLevel) {
            return false;
         } else if (this.shadowLevel != o.shadowLevel) {
            return false;
         } else if (this.vsync != o.vsync) {
            return false;
         } else if (this.screenWidth != o.screenWidth) {
            return false;
         } else {
            return this.screenHeight == o.screenHeight;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

   /**
    * Pushes the post-load snapshot into the globals if a load has happened, then returns a fresh
    * snapshot of the live state. Because refresh respects the busy flag, the returned snapshot may
    * differ from loadedSettings.
    */
   public static QualitySettings resetDefaults() {
      if (loadedSettings != null) {
         loadedSettings.refresh(false);
      }

      return fromSystem();
   }

   /**
    * Works like resetDefaults, but pushes the pre-load snapshot instead.
    */
   public static QualitySettings restoreBackup() {
      if (backupSettings != null) {
         backupSettings.refresh(false);
      }

      return fromSystem();
   }

   public static void loadDefaultFile() {
      loadFromDirectory((Path)null);
   }

   /**
    * Reads the settings file named by a table entry inside dirPath and asks loadStream for a
    * backup first; a null path or missing file leaves everything untouched. The try/finally closes
    * the stream and attaches any close error to the primary one, as try-with-resources would.
    */
   public static void loadFromDirectory(Path dirPath) {
      if (dirPath != null) {
         Path filePath = dirPath.resolve(stringTable[2]);
         if (filePath.toFile().exists()) {
            try {
               InputStream is = Files.newInputStream(filePath);
               Throwable primary = null;

               try {
                  loadStream(is, true);
               } catch (Throwable e) {
                  primary = e;
                  throw e;
               } finally {
                  if (is != null) {
                     if (primary != null) {
                        try {
                           is.close();
                        } catch (Throwable closeError) {
                           primary.addSuppressed(closeError);
                        }
                     } else {
                        is.close();
                     }
                  }

               }
            } catch (FileNotFoundException e) {
               // A not-found error is logged as a notice; any other I/O error goes to the error
               // log and the load is abandoned.
               Log.notice(stringTable[9] + dirPath.toString() + stringTable[17]);
            } catch (IOException e) {
               Log.error(Log.describe(e));
            }
         }
      }
   }

   public static boolean isBusy() {
      return busyFlag.get();
   }

   public static void clearBusy() {
      busyFlag.set(false);
   }

   public static void markBusy() {
      busyFlag.set(true);
   }

   /**
    * Order matters: the backup and the base snapshot are both taken before parsing, so keys absent
    * from the stream keep the current live values, and the caps are lowered after parsing so the
    * refresh below clamps the parsed values.
    */
   public static void loadStream(InputStream is, boolean createBackup) {
      if (createBackup) {
         backupSettings = fromSystem();
      }

      loadedSettings = fromSystem();
      parseStream(is);
      applyMemoryLimits();
      if (!isBusy()) {
         loadedSettings.refresh(false);
      }

   }

   /**
    * Feeds each line to loadedSettings.applyEntry, so loadStream must set loadedSettings first. A
    * bad number stops parsing and returns false, but entries already applied stay in place.
    * Closing the Scanner also closes the stream it wraps.
    */
   protected static boolean parseStream(InputStream is) {
      if (is == null) {
         return false;
      } else {
         try {
            Scanner scan = new Scanner(is);
            Throwable primary = null;

            boolean result;
            try {
               while(scan.hasNextLine()) {
                  loadedSettings.applyEntry(scan.nextLine());
               }

               result = true;
            } catch (Throwable e) {
               primary = e;
               throw e;
            } finally {
               if (scan != null) {
                  if (primary != null) {
                     try {
                        scan.close();
                     } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                     }
                  } else {
                     scan.close();
                  }
               }

            }

            return result;
         } catch (NumberFormatException e) {
            Log.error(Log.describe(e));
            return false;
         }
      }
   }

   /**
    * Each check stands alone; when several hold, later assignments overwrite earlier ones. Below
    * the VERYLOW threshold, for example, maxDetailLevel ends as VERY_LOW even if the LOW check has
    * just set LOW.
    */
   protected static void applyMemoryLimits() {
      float maxMem = getMaxMemoryGb();
      float highThreshold = preferences.PerformanceRepresentation.PerfQualities.HIGH.getMemGB();
      // The logged byte count multiplies the GB figure back by 1024 three times, so 2.0 logs as
      // 2147483648.
      Log.Logger2.info(stringTable[15] + (new DecimalFormat(stringTable[3])).format(maxMem) + stringTable[21] + (long)(maxMem * 1024.0F * 1024.0F * 1024.0F) + stringTable[27]);
      if (maxMem < highThreshold) {
         Log.Logger2.info(stringTable[12] + String.format(stringTable[1], preferences.PerformanceRepresentation.PerfQualities.HIGH.getMemGB()) + stringTable[6]);
         maxShadowLevel = QualityLevel.HIGH;
         Log.Logger2.info(stringTable[0]);
         maxTextureLevel = DetailLevel.VERY_LOW;
      }

      if (maxMem < preferences.PerformanceRepresentation.PerfQualities.MEDIUM.getMemGB()) {
         Log.Logger2.info(stringTable[19]);
         maxShadowLevel = QualityLevel.MEDIUM;
         Log.Logger2.info(stringTable[28]);
         highAllowed = false;
         Log.Logger2.info(stringTable[14]);
         mediumAllowed = false;
      }

      if (maxMem < preferences.PerformanceRepresentation.PerfQualities.LOW.getMemGB()) {
         Log.Logger2.info(stringTable[25]);
         maxDetailLevel = DetailLevel.LOW;
      }

      if (maxMem < preferences.PerformanceRepresentation.PerfQualities.VERYLOW.getMemGB()) {
         Log.Logger2.info(stringTable[23]);
         maxDetailLevel = DetailLevel.VERY_LOW;
      }

      // True only when the heap reaches the HIGH threshold.
      SettingsManager.useAltRange = maxMem >= highThreshold;
   }

   /**
    * Divides Runtime.maxMemory by a float equal to 2^30, so a 4294967296-byte heap gives 4.0.
    */
   public static float getMaxMemoryGb() {
      return Runtime.getRuntime().maxMemory() / 1.0737418E9F;
   }

   public static int getProcessorCount() {
      return Runtime.getRuntime().availableProcessors();
   }

   public static float getRenderScale() {
      return RvGPUManager.getInstance().getGBofRAM();
   }

   public static long getTotalBytes() {
      return RvGPUManager.getInstance().getMaxClockFrequency();
   }

   public static long getUsedBytes() {
      return RvGPUManager.getInstance().getMaxComputeUnits();
   }

   /**
    * Derives the detail level from four global flags: VERY_LOW unless lockCursor, enableShader and
    * autoFocus are all true, then MEDIUM if enableLights is also true and LOW if it is not. Shadow
    * level, vsync and screen size are copied as they stand.
    */
   public static QualitySettings fromSystem() {
      QualityLevel a = SettingsManager.getDetailLevel();
      DetailLevel b = DetailLevel.VERY_LOW;
      if (SettingsManager.lockCursor && SettingsManager.enableShader && SettingsManager.autoFocus) {
         if (SettingsManager.enableLights) {
            b = DetailLevel.MEDIUM;
         } else {
            b = DetailLevel.LOW;
         }
      }

      return new QualitySettings(a, b, BaseViewPanel.vsync, Preferences.getScreenSize(false), Preferences.getScreenSize(true));
   }

   /**
    * Writes the clamped levels and the screen size into the globals. LOW or above turns on
    * autoFocus and enableShader, and MEDIUM or above also turns on lockCursor and enableLights.
    * With push set, loadedSettings is then overwritten from the live state, so loadedSettings must
    * already be set.
    */
   public void refresh(boolean push) {
      if (isBusy()) {
         Log.Logger2.warn(stringTable[4]);
      } else {
         DetailLevel l = this.getDetailLevel();
         SettingsManager.autoFocus = SettingsManager.enableShader = l.isAtLeast(DetailLevel.LOW);
         SettingsManager.lockCursor = SettingsManager.enableLights = l.isAtLeast(DetailLevel.MEDIUM);
         SettingsManager.setDetailLevel(this.getShadowLevel());
         Preferences.setScreenSize(false, this.screenWidth);
         Preferences.setScreenSize(true, this.screenHeight);
      }

      if (push) {
         loadedSettings.copyFrom(fromSystem());
      }

   }

   /**
    * Accepts only lines that split into exactly two parts on the table separator; the key is
    * trimmed and upper-cased, but the value is used untrimmed. Unknown keys and all other lines
    * are ignored.
    */
   void applyEntry(String line) {
      String[] args = line.split(stringTable[24]);
      if (args.length == 2) {
         String value = args[1];
         String key = args[0].trim().toUpperCase();
         int entry = -1;
         // Dispatches on the key's hash and confirms with equals, as a string switch does, mapping
         // each known key to an entry number.
         switch(key.hashCode()) {
         case -1935514846:
            if (key.equals(stringTable[18])) {
               entry = 0;
            }
            break;
         case -724945116:
            if (key.equals(stringTable[11])) {
               entry = 1;
            }
            break;
         case -667302909:
            if (key.equals(stringTable[16])) {
               entry = 2;
            }
            break;
         case -571351436:
            if (key.equals(stringTable[10])) {
               entry = 3;
            }
            break;
         case 644820730:
            if (key.equals(stringTable[20])) {
               entry = 4;
            }
         }

         switch(entry) {
         case 0:
            // Any value other than true, in any letter case, gives false.
            this.vsync = Boolean.parseBoolean(value);
            break;
         case 1:
            // An unparsable name falls back to the default given here instead of failing.
            this.shadowLevel = CollectionUtil.parseEnum(QualityLevel.class, value, defaultShadowLevel);
            break;
         case 2:
            // Integer.parseInt throws NumberFormatException on bad input, and parseStream catches
            // it.
            this.screenWidth = Integer.parseInt(value);
            break;
         case 3:
            this.screenHeight = Integer.parseInt(value);
            break;
         case 4:
            this.detailLevel = CollectionUtil.parseEnum(DetailLevel.class, value, DetailLevel.VERY_LOW);
         }
      }

   }

   /**
    * Writes a timestamp line, then each field that differs from backupSettings, or every field
    * when there is no backup. A blank line separates the levels and vsync from the screen size,
    * and textureLevel is not written.
    */
   public void dumpTo(@NotNull PrintWriter os) {
      os.println(stringTable[22] + (new SimpleDateFormat()).format(new Date()));
      boolean hasBackup = backupSettings != null;
      if (!hasBackup || backupSettings.shadowLevel != this.shadowLevel) {
         os.println(stringTable[13] + this.shadowLevel.name());
      }

      if (!hasBackup || backupSettings.detailLevel != this.detailLevel) {
         os.println(stringTable[5] + this.detailLevel);
      }

      if (!hasBackup || backupSettings.vsync != this.vsync) {
         os.println(stringTable[30] + this.vsync);
      }

      os.println("");
      if (!hasBackup || backupSettings.screenWidth != this.screenWidth) {
         os.println(stringTable[34] + this.screenWidth);
      }

      if (!hasBackup || backupSettings.screenHeight != this.screenHeight) {
         os.println(stringTable[33] + this.screenHeight);
      }

   }

   static {
      // Decodes the string table: length-prefixed chunks, each XOR-masked.
      String[] table = new String[36];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      int chunkLength = 24;
      int pos = -1;
      int key = 39;
      boolean lastBlock = false;

      while(true) {
         pos++;
         // Takes chunkLength chars starting at the current position; pos starts at -1 so that the
         // increment above puts the first chunk at 0.
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 55;
               break;
            case 1:
               mask = 110;
               break;
            case 2:
               mask = 86;
               break;
            case 3:
               mask = 81;
               break;
            case 4:
               mask = 16;
               break;
            case 5:
               mask = 52;
               break;
            default:
               mask = 60;
            }

            // Each char is XORed with the run key combined with one of seven masks, chosen by the
            // char's index modulo 7.
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            index++;
         } while(index < chars.length);

         table[count++] = (new String(chars)).intern();
         // The char after each chunk holds the next chunk's length; once the data runs out, the
         // loop either moves to the second run or stops.
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
         }

         if (lastBlock) {
            break;
         }

         // The second run gets new data, a new start length and a new key, and lastBlock makes the
         // next exhaustion end the loop.
         data = "";
         dataLength = "".length();
         chunkLength = 14;
         pos = -1;
         key = 60;
         lastBlock = true;
      }

      stringTable = table;
      keyBeta = stringTable[29];
      keyZeta = stringTable[7];
      keyEpsilon = stringTable[32];
      keyEta = stringTable[8];
      keyGamma = stringTable[35];
      keyAlpha = stringTable[31];
      keyDelta = stringTable[26];
      // The default caps allow HIGH shadows and MEDIUM detail and textures until applyMemoryLimits
      // lowers them.
      maxShadowLevel = QualityLevel.HIGH;
      maxDetailLevel = DetailLevel.MEDIUM;
      maxTextureLevel = DetailLevel.MEDIUM;
      highAllowed = true;
      mediumAllowed = true;
      busyFlag = new AtomicBoolean(false);
   }

}
