package unnamed;

import java.nio.file.Path;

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
        return FileSystemView.getFileSystemView()
            .getDefaultDirectory()
            .toPath()
            .resolve(documentsFolder);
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
