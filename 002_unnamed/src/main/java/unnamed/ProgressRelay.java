package unnamed;

import rv3D.Nullable;

class ProgressRelay extends Task {
   final FileTransfer callback;

   ProgressRelay(FileTransfer callback, CellPanel panel) {
      super(panel);
      this.callback = callback;
   }

   @Override
   public void onStatus(@Nullable Float value, @Nullable String message) {
      super.onStatus(value, message);
      if (value != null && progressDialog != null) {
         progressDialog.setProgress(Math.round(value));
      }

      if (message != null) {
         callback.getStatus().setText(message);
      }

   }
}
