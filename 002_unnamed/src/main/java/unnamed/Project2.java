package unnamed;

import app.project.RvProject;
import java.nio.file.Path;
import rv3D.Nullable;

/** The project of package unnamed: an RvProject seen through its coordinate frame. */
public class Project2 extends RvProject implements ProjectInfo2 {

    public Project2(@Nullable String name, Path rootPath, boolean readConfig) {
        super(name, rootPath, readConfig);
    }
}
