package unnamed;

class RenderTask extends Task {
   private final ConfigEvent source;
   private final float scale;
   private final double minX;
   private final double minY;
   private static final String title;

   RenderTask(CellPanel panel, ConfigEvent source, float scale, double minX, double minY) {
      super(panel);
      this.source = source;
      this.scale = scale;
      this.minX = minX;
      this.minY = minY;
   }

   @Override
   public Integer doInBackground() {
      super.doInBackground();
      this.publish(0);
      if (progressDialog != null) {
         progressDialog.open(true, true, true, LocalizedMessage.format(title), 0);
         UpdateAction action = new UpdateAction(this, "");
         progressDialog.setCancelAction(action);
      }

      try {
         ElementUpdater.update(this.source, this.scale, this.minX, this.minY, this, 100.0F, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.setProgress(Math.min(100, 100));
      this.publish(100);
      if (progressDialog != null) {
         progressDialog.setActive(false);
      }

      return null;
   }

   static {
      // decodes the title
      char[] chars = "".toCharArray();
      int charCount = chars.length;
      int index = 0;
      int key = 44;
      boolean checkDone = charCount > 1;

      while (true) {
         if (!checkDone) {
            int charIndex = index;
            while (true) {
               int mask;
               switch (index % 7) {
                  case 0:
                     mask = 11;
                     break;
                  case 1:
                     mask = 106;
                     break;
                  case 2:
                     mask = 62;
                     break;
                  case 3:
                     mask = 87;
                     break;
                  case 4:
                     mask = 110;
                     break;
                  case 5:
                     mask = 119;
                     break;
                  default:
                     mask = 113;
               }

               chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
               ++index;
               if (key != 0) {
                  break;
               }

               charIndex = key;
            }

            checkDone = true;
            continue;
         }

         if (charCount <= index) {
            title = new String(chars).intern();
            break;
         }

         checkDone = false;
      }
   }
}
