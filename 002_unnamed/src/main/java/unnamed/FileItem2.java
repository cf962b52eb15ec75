package unnamed;

import java.io.File;

public interface FileItem2 extends TimedElement {

    File getFile();

    boolean isAvailable();
}
