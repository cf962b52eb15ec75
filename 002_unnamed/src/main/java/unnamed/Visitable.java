/*
 * A Visitable exposes a BaseViewPanel source and, by default, passes itself to AppContext.visit.
 */
package unnamed;

import rv3D.NotNull;

public interface Visitable {
    default void accept(@NotNull AppContext appContext) {
        appContext.visit(this);
    }

    BaseViewPanel getSource();
}
