package unnamed;

import rv3D.Nullable;

class ProgressRelay extends Task {
   final FileTransfer callback;

   ProgressRelay(FileTransfer callback, CellPanel panel) {
      super(panel);
      this.callback = callback;
   }

   @Override
   public void onUpdate(@Nullable Float value, @Nullable String message) {
      super.getProgressTarget().accept(value, message);
      if (value != null && progressDialog != null) {
         progressDialog.setProgress(value);
      }

      if (message != null) {
         customButton.setStatusText(message);
      }

   }
}
