package unnamed;

import annotations.NonNull;

public interface Visitable {
    default void accept(@NonNull AppContext appContext) {
        appContext.visit(this);
    }

    BaseViewPanel getSource();
}
