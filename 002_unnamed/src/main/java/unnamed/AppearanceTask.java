package unnamed;

import java.util.Iterator;
import java.util.List;

class AppearanceTask extends Task {
   private final List items;

   AppearanceTask(List items) {
      super();
      this.items = items;
   }

   @Override
   public Integer doInBackground() {
      int[] flags = Cache.flags();
      if (!CollectionUtil.isEmpty(this.items)) {
         Iterator iterator = this.items.iterator();
         // without flags the first element is taken before any hasNext check
         boolean checkNext = flags != null;

         while (true) {
            if (checkNext) {
               if (!iterator.hasNext()) {
                  break;
               }

               checkNext = false;
            } else {
               ProjectItem item = (ProjectItem) iterator.next();
               item.notifyChanged(ChangeType.APPEARANCE_MODIFIED, false);
               checkNext = true;
            }
         }
      }

      return 0;
   }
}
