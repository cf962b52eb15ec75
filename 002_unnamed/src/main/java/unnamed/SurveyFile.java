package unnamed;

import io.xml.RvXmlHelper;

import rv3D.NotNull;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SurveyFile extends InstallableApp {
    private InstallableApp base;
    private SurveyFile parent;
    private String surveyName;
    private ExportMode exportMode = ExportMode.NONE;
    private DisplayOptions exportOptions = null;
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[25];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\r';
        int offset = -1;
        outer:
        while (true) {
            int key = 40;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 95;
                            break;
                        case 1:
                            mask = 72;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 120;
                            break;
                        case 4:
                            mask = 1;
                            break;
                        case 5:
                            mask = 76;
                            break;
                        default:
                            mask = 23;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0002';
                        offset = -1;
                        break;
                }
                key = 101;
                offset++;
                chunk = encoded.substring(offset, offset + chunkLength);
                mode = 0;
            }
        }
    }

    public SurveyFile(SurveyFile other, String newName) {
        this(resolvePath(other).resolve(newName));
        this.setMSL(true);
        this.setProjectID(newName);
        this.setParent(other);
    }

    public SurveyFile(Path storageDir) {
        super(inDocuments(storageDir));
        ConfigFiles.readWorkspaceFile(this);
    }

    /** The directory, checked to lie in the user's documents (the check runs before the super constructor). */
    private static Path inDocuments(Path storageDir) {
        if (!storageDir.startsWith(new UserDocumentsDirectories().getDocumentsPath())) {
            throw new IllegalArgumentException("");
        }
        return storageDir;
    }

    public SurveyFile(InstallableApp app) {
        this(resolvePath(app));
        Path tempDir = this.getPath();

        if (app instanceof SurveyFile) {
            setParent((SurveyFile) app);
        } else {
            boolean base = !isNamed();
            setBase(app, base);
        }

        setPath(tempDir);
        if (!isNamed()) {
            setProjectID(createProjectID(io.project.IRvProject.ProjectType.MY_SURVEY));
        }
    }

    private static Path resolvePath(InstallableApp app) {
        if (app instanceof SurveyFile) {
            return app.getPath();
        }
        return resolveRoot(app.getProjectID(true));
    }

    public static SurveyFile from(InstallableApp app) {
        if (app instanceof SurveyFile) {
            return (SurveyFile) app;
        }
        return new SurveyFile(app);
    }

    private static Path resolveRoot(String name) {
        return new UserDocumentsDirectories().getDocumentsPath().resolve(name);
    }

    @Override
    public boolean hasManifestFile() {
        return false;
    }

    @Override
    public boolean isSubProject() {
        return getParent2() != null;
    }

    @Override
    public boolean getActive() {
        return base.getActive();
    }

    @Override
    public boolean checkInstalled() {
        if (base == null) {
            return false;
        }

        return base.checkInstalled();
    }

    @Override
    protected boolean doesHaveAccessConfig() {
        return false;
    }

    @Override
    public boolean needsUpdate() {
        return base.needsUpdate();
    }

    @Override
    public @NotNull String getDisplayName() {
        InstallableApp parent = getBase();

        if (parent != null) {
            return parent.getDisplayName();
        }

        return STRINGS[12];
    }

    @Override
    public boolean isPresent() {
        Path manifest = getPath().resolve(admin.Definitions.adminProjectFileName);

        if (!getBase().isPresent()) {
            return false;
        }

        return FileUtil.exists(manifest);
    }

    @Override
    public File getSiteStructureFile(boolean includeParent) {
        return base.getSiteStructureFile(includeParent);
    }

    @Override
    public boolean validate() {
        throw new UnsupportedOperationException(STRINGS[11]);
    }

    @Override
    public final void setParentProjectID(String name) {
        throw new UnsupportedOperationException(STRINGS[3]);
    }

    public boolean matchesPath(@NotNull Path path) {
        return super.saveTo(path, PathMode.MYP);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SurveyFile)) {
            return false;
        }

        if (base == null) {
            if (!super.equals(o)) {
                return false;
            }

            SurveyFile other = (SurveyFile) o;
            if (other.base != null) {
                return false;
            }

            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        SurveyFile other = (SurveyFile) o;
        if (!base.equals(other.base)) {
            return false;
        }

        return true;
    }

    public void setSurveyName(String surveyFileName) {
        this.surveyName = surveyFileName;
    }

    public void linkParent(Map<String, SurveyFile> myps) {
        String fileName = this.surveyName;

        if (fileName != null) {
            SurveyFile parent = myps.get(fileName);
            setParent(parent);
        }
    }

    public Path getOutputPath() {
        return resolveOutputPath((Path) null);
    }

    public Path resolveOutputPath(Path basePath) {
        if (basePath == null) {
            basePath = getBase().getManifestFile().toPath().getParent().getParent();
        }

        if (!basePath.endsWith(getOutputName())) {
            basePath = basePath.resolve(getOutputName());
        }

        return basePath;
    }

    public String getOutputName() {
        String inputName = getName();
        String cleanName = inputName.replaceAll(STRINGS[18], "");
        return STRINGS[7] + cleanName;
    }

    @Override
    public String getParentProjectID() {
        if (parent != null) {
            return parent.tempPath();
        }
        return super.getParentProjectID();
    }

    @Override
    public void setProperty(String key, String value) {
        if (key.equals(STRINGS[5]) || key.equals(STRINGS[4])) {
            Log.logger.debug(STRINGS[10]);
            return;
        }
        super.setProperty(key, value);
    }

    @Override
    public Element createElement(Document xml) {
        Element root = xml.createElement(STRINGS[0]);
        root.setAttribute(STRINGS[17], DateTimeUtils.yearNow());
        root.setAttribute(STRINGS[16], BuildInfo.getVersionText());

        if (exportMode.isEnabled()) {
            RvXmlHelper.addElementToXML(xml, root, STRINGS[24], STRINGS[8]);
        }

        Element optionsNode = xml.createElement(STRINGS[2]);
        optionsNode.setAttribute(STRINGS[15], Boolean.toString(exportOptions.expanded));
        optionsNode.setAttribute(STRINGS[13], Boolean.toString(exportOptions.sorted));
        optionsNode.setAttribute(STRINGS[22], exportOptions.level.toString());
        optionsNode.setAttribute(STRINGS[21], exportMode.name());
        optionsNode.setAttribute(STRINGS[6], STRINGS[19]);
        root.appendChild(optionsNode);

        SurveyFile parent = getParent2();
        if (parent != null) {
            Element parentNode = xml.createElement(STRINGS[9]);
            PixelSize size = new PixelSize(parent.getStations(), parent.getCountUHD());
            RvXmlHelper.addElementToXML(xml, parentNode, STRINGS[23], parent.tempPath());
            RvXmlHelper.addElementToXML(xml, parentNode, STRINGS[14], parent.getName());
            RvXmlHelper.addElementToXML(xml, parentNode, STRINGS[20], Integer.toString(size.getWidth()));
            RvXmlHelper.addElementToXML(xml, parentNode, STRINGS[1], Integer.toString(size.getHeight()));
            root.appendChild(parentNode);
        }

        return root;
    }

    public final void setParent(SurveyFile newParent) {
        parent = newParent;

        if (newParent != null) {
            attachBase(newParent.getBase(), false, false);
            setPath(newParent.getPath().resolve(getProjectID(true)));
            newParent.copyTo(this, false, false, false);
        } else {
            setBase((InstallableApp) null, false);
            setPath(resolveRoot(tempPath()));
        }

        super.setParentProjectID("");
    }

    public InstallableApp getBase() {
        return base;
    }

    public SurveyFile getParent2() {
        return parent;
    }

    public final void setBase(InstallableApp base, boolean setDisplayName) {
        attachBase(base, setDisplayName, true);
    }

    public final void attachBase(InstallableApp base, boolean setDisplayName, boolean save) {
        this.base = base;

        if (base != null) {
            base.copyTo(this, setDisplayName, false, save);
        }
    }

    public void setExportOptions(ExportMode mode, DisplayOptions options) {
        this.exportMode = mode;
        this.exportOptions = options;
    }

    public void exportTo(Component parentFrame, ExportProfile settings, UserDocumentsDirectories directories) {
        ExportProfile copy = null;

        if (settings != null) {
            copy = new ExportProfile(
                    parentFrame,
                    directories, BuildInfo.getVersionText(), this);
            copy.copyFrom(settings);
            String fileName = admin.CryptHelper.createCryptokey(copy.getStyle(), copy.getSuffix(), copy.getExtension());
            setBrand(fileName);
            File output = ConfigFiles.resolveOutputFile(parentFrame, directories, this);
            copy.setOutput(output.toPath());
        }

        setProfile(copy);
    }
}
