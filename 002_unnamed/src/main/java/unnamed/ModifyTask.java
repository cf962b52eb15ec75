package unnamed;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

class ModifyTask extends Task {
   final Project2 handler;
   private final List entries;
   private final double ratio;
   private final boolean flag;
   private boolean modified;
   private static final String[] STRINGS;

   ModifyTask(Project2 handler, List entries, double ratio, boolean flag) {
      super();
      this.handler = handler;
      this.entries = entries;
      this.ratio = ratio;
      this.flag = flag;
   }

   @Override
   public Integer doInBackground() {
      int[] flags = Project2.loadFlags();
      super.doInBackground();

      try {
         this.modified = false;
         int count = this.entries.size();
         int index = -1;
         Iterator iterator = this.entries.iterator();
         // with flags set the first element is taken before any hasNext check
         // and entries without a document are not skipped
         boolean checkNext = flags == null;

         while (true) {
            if (checkNext) {
               if (!iterator.hasNext()) {
                  return null;
               }

               checkNext = false;
            } else {
               ExportSettings entry = (ExportSettings) iterator.next();
               ++index;
               ProjectDocument document = entry.getDocument();
               Logger logger = Log.Logger2;
               logger.info(STRINGS[3], entry.getName());
               ApplicationState settings = ApplicationState.getInstance();
               if (settings != null) {
                  CellPanel panel = settings.getProgressPanel();
                  if (panel != null) {
                     panel.setIndeterminate(false);
                     CellPanel.setMessage(panel, new LocalizedMessage(STRINGS[0]).toString(), 0.0);
                     panel.setProgress(Math.min(100 * index / count, 100));
                  }
               }

               checkNext = true;
               if (document == null) {
                  logger.error(STRINGS[2], entry.getName());
                  if (flags == null) {
                     continue;
                  }
               }

               this.handler.prepareLoad(entry, document);
               boolean loaded = this.handler.loadData(entry, document, this, this.ratio, this.flag);
               if (loaded) {
                  if (document.getExportSettings() != entry) {
                     logger.error(STRINGS[4], entry.getName());
                  }

                  this.handler.applyMetadata(entry, document);
                  this.modified = true;
               }
            }
         }
      } catch (Exception e) {
         Log.Logger2.error(STRINGS[1], Log.describe(e));
      }

      return null;
   }

   @Override
   public void onDone() {
      ApplicationState settings = ApplicationState.getInstance();
      if (settings != null) {
         CellPanel.reset(settings.getProgressPanel());
         settings.fireEvent(EventType.LOAD_TRANSIENT_DATA_READY, this.handler);
      }

      if (this.modified && !this.flag) {
         this.handler.getGroupStructure().fireEvent(app.deitem.RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
      }

      Log.Logger2.info(STRINGS[5]);
   }

   static {
      // decodes the string table
      String[] values = new String[6];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0016';
      int position = -1;

      outer:
      while (true) {
         int key = 46;
         ++position;
         String chunk = data.substring(position, position + chunkLength);
         int mode = -1;

         while (true) {
            int currentMode = mode;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            int currentKey = key;
            boolean checkDone = charCount > 1;

            while (true) {
               if (checkDone) {
                  if (charCount <= index) {
                     String value = new String(chars).intern();
                     switch (currentMode) {
                        case 0:
                           values[count++] = value;
                           if ((position += chunkLength) < dataLength) {
                              chunkLength = data.charAt(position);
                              break;
                           }

                           STRINGS = values;
                           break outer;
                        default:
                           values[count++] = value;
                           if ((position += chunkLength) < dataLength) {
                              chunkLength = data.charAt(position);
                              continue outer;
                           }

                           data = "";
                           dataLength = "".length();
                           chunkLength = '8';
                           position = -1;
                     }

                     key = 4;
                     ++position;
                     chunk = data.substring(position, position + chunkLength);
                     mode = 0;
                     break;
                  }

                  checkDone = false;
                  continue;
               }

               int charIndex = index;
               while (true) {
                  int mask;
                  switch (index % 7) {
                     case 0:
                        mask = 100;
                        break;
                     case 1:
                        mask = 97;
                        break;
                     case 2:
                        mask = 36;
                        break;
                     case 3:
                        mask = 43;
                        break;
                     case 4:
                        mask = 19;
                        break;
                     case 5:
                        mask = 66;
                        break;
                     default:
                        mask = 85;
                  }

                  chars[charIndex] = (char) (chars[charIndex] ^ (currentKey ^ mask));
                  ++index;
                  if (currentKey != 0) {
                     checkDone = true;
                     break;
                  }

                  charIndex = currentKey;
               }
            }
         }
      }
   }
}
