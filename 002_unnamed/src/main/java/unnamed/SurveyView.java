package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.io.FileNotFoundException;

public class SurveyView extends SurveyNode {
    public SurveyView(@Nullable ImageRequest req, @Nullable SurveyNode container) {
        this(req, container, 0, 0);
    }

    public SurveyView(@Nullable ImageRequest req, @Nullable SurveyNode container, long localPosStart, long localPosEnd) {
        super(req, container, localPosStart, localPosEnd);
    }

    public SurveyView(@NotNull SurveyView other) {
        super(other);
    }

    @Override
    public SurveyView copy() {
        return new SurveyView(this);
    }

    @Override
    public boolean isWritable() {
        BaseItem src = getItem();
        ImageRequest request = getRequest();

        if (src == null || request == null) {
            return false;
        }

        boolean srcValid = src.isReady();
        boolean selValid = request.isValid();
        boolean valid = srcValid && selValid;
        return valid;
    }

    @Override
    public @NotNull Kind getAccessMode() {
        return Kind.VIEW;
    }

    @Override
    public SurveyNode openChild(FileResource resource) throws FileNotFoundException {
        pathField = new SurveyView(getRequest(), this);
        resource.getChildren().add(pathField);
        pathField.linkTo(this);
        return pathField;
    }

    @Override
    public Accessor getSource() {
        return getItem();
    }

    @Override
    public Document7 getStore() {
        BaseItem item = getItem();

        if (item == null) {
            return null;
        }

        return item.getDocument();
    }
}
