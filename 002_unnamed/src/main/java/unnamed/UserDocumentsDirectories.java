package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

/** Path manager for documents, extending application directory paths
 */
public class UserDocumentsDirectories extends AppDirectories
{

    String documentsFolder = docsDirName;

    public String getDocumentsPathString()
    {
        return this.getDocumentsPath()
            .toString();
    }

    public Path getDocumentsPath()
    {
        if(documentsPath != null)
        {
            return documentsPath;
        }
        return FileSystemView.getFileSystemView()
            .getDefaultDirectory()
            .toPath()
            .resolve(documentsFolder);
    }

    /** The documents folder chosen by the user, in place of the default one. */
    private Path documentsPath = null;

    public void setDocumentsPath(Path documentsPath)
    {
        this.documentsPath = documentsPath;
    }

    public Path getFolderPath()
    {
        return getDocumentsPath();
    }

    /** The documents folder, as a path string. */
    public String getDirectoryName()
    {
        return getDocumentsPathString();
    }

    /** The name of the documents folder. */
    public String getBaseName()
    {
        return getDocumentsPath().getFileName().toString();
    }

    /** The root application directory, with a trailing separator. */
    public String getPath()
    {
        return getRootDirectory();
    }

    public Path getAppRoot()
    {
        return Paths.get(getRootDirectory());
    }

    public Path getConfigPath()
    {
        return getConfigDir();
    }

    public Path getDataPath()
    {
        return getDataDir();
    }

    public Path getWorkDir()
    {
        return getWorkDirectory();
    }

    /** Loads the named system configuration file of the folder when it is there (see {@link #loadConfig}); returns its path. */
    public Path setupDirectory(Path root, String name) throws IOException
    {
        loadConfig(root.resolve(name));
        return root.resolve(name);
    }

    /** Reads the configuration file into the system configuration (see RvConfiguration#loadSystemConfigFile); false when it is not there or cannot be read. */
    public boolean loadConfig(Path file)
    {
        return util.config.RvConfiguration.getcurrent().loadSystemConfigFile(file);
    }

    /** Sets the application paths from where the class was started from (see RvConfiguration#initialize_ApplicationPaths). */
    public void init(Class<?> sender)
    {
        util.config.RvConfiguration.getcurrent().initialize_ApplicationPaths(sender);
    }

    public LicenseManager2 getLicenseManager()
    {
        return getAccount();
    }

    public void setLicenseManager(LicenseManager2 licenseManager)
    {
        setAccount(licenseManager);
    }

    public void setProfileStore(ProfileStore profileStore)
    {
        setConfig(profileStore);
    }

    private static final String docsDirName;

    static
    {
        // decodes the folder name
        char[] chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            switch(i % 7)
            {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 86;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char)(chars[i] ^ (53 ^ mask));
        }
        docsDirName = new String(chars).intern();
    }
}
