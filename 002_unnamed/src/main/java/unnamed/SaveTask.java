package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import javax.swing.JOptionPane;

class SaveTask extends Task {
   final ViewUtils owner;
   private final String titleKey;
   private final ProjectDocument item;
   private final LocalizedMessage title;
   private final double minValue;
   private final double maxValue;
   private final boolean flag;
   private static final String[] STRINGS;

   SaveTask(ViewUtils owner, CellPanel panel, String titleKey, ProjectDocument item, LocalizedMessage title, double minValue, double maxValue, boolean flag) {
      super(panel);
      this.owner = owner;
      this.titleKey = titleKey;
      this.item = item;
      this.title = title;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.flag = flag;
   }

   @Override
   public Integer doInBackground() {
      // a non-zero flag ends the export after each shown result
      int stopFlag = ViewUtils.flag();
      super.doInBackground();
      int progress = 0;
      this.publish(progress);
      if (progressDialog != null) {
         progressDialog.open(true, true, true, LocalizedMessage.format(this.titleKey), 0);
         ExecuteAction action = new ExecuteAction(this, "");
         progressDialog.setCancelAction(action);
      }

      export: {
         try {
            Path folder = Paths.get(this.item.getLocation().getPath());
            ParseOptions format = ParseOptions.XYZ;
            String baseName;
            if (!CollectionUtil.isBlank(this.item.getName())) {
               baseName = this.item.getName();
            } else {
               baseName = STRINGS[6];
            }

            Path file = folder.resolve(baseName + format.getFormat().getExtension());
            int itemCount = this.item.getItemCount();
            if (itemCount == 0) {
               JOptionPane.showMessageDialog(this.owner.getView().getFrame(), this.title.toString(), STRINGS[3], JOptionPane.INFORMATION_MESSAGE);
               if (stopFlag != 0) {
                  break export;
               }
            }

            double step = 100 / itemCount;
            CloudWriter writer = new CloudWriter(file, format, this.minValue, this.maxValue, this.flag, new Random());
            BooleanValue cancelled = new BooleanValue(false);
            this.item.forEachItem((element) -> {
               if (this.isAborted()) {
                  this.setAborted(true);
                  cancelled.setValue(true);
               } else {
                  element.exportTo(writer, this.progressDialog, step);
               }
            });
            writer.finish();
            if (cancelled.getValue()) {
               JOptionPane.showMessageDialog(this.owner.getView().getFrame(), STRINGS[1], this.title.toString(), JOptionPane.INFORMATION_MESSAGE);
               FileUtil.delete(file);
               if (stopFlag != 0) {
                  break export;
               }
            }

            String message = STRINGS[5] + file.toString() + STRINGS[2];
            if (JOptionPane.showConfirmDialog(this.owner.getView().getFrame(), message, this.title.toString(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
               this.setProgress(Math.min(progress, 0));
               Path target = folder.resolve(STRINGS[0]).resolve(baseName);
               boolean exported = PathExporter.exportCloud(folder.resolve(STRINGS[4]), file, target, this, 100);
               if (exported) {
                  JOptionPane.showMessageDialog(this.owner.getView().getFrame(), STRINGS[8] + target.toString(), this.title.toString(), JOptionPane.INFORMATION_MESSAGE);
                  if (stopFlag != 0) {
                     break export;
                  }
               }

               JOptionPane.showMessageDialog(this.owner.getView().getFrame(), STRINGS[7], this.title.toString(), JOptionPane.INFORMATION_MESSAGE);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.setProgress(Math.min(100, 100));
      this.publish(Math.min(100, 100));
      if (progressDialog != null) {
         progressDialog.setActive(false);
      }

      return null;
   }

   @Override
   public void onDone() {
   }

   static {
      // decodes the string table
      String[] values = new String[9];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0004';
      int position = -1;

      outer:
      while (true) {
         int key = 33;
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
                           chunkLength = '\u001e';
                           position = -1;
                     }

                     key = 100;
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
                        mask = 114;
                        break;
                     case 1:
                        mask = 72;
                        break;
                     case 2:
                        mask = 73;
                        break;
                     case 3:
                        mask = 38;
                        break;
                     case 4:
                        mask = 81;
                        break;
                     case 5:
                        mask = 91;
                        break;
                     default:
                        mask = 28;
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
