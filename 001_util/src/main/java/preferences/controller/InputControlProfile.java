/*
 * Holds a named input profile: a map from camera parameters to string values, optionally backed by
 * a bindings file. In the file format, each line holds a key and a value separated by "::", and
 * "*" marks comments. parseFile fills the map from such a file, and writeFile writes each map
 * entry back, keyed by the enum constant's name. searchBindingProfiles builds one profile per
 * bindings file in a folder, excludes the current-profile file, and keeps only the profiles that
 * parse. Subclasses reuse the map and override reading or writing.
 */
package preferences.controller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;

import view.gen.CameraManipulator;

public class InputControlProfile
{
    /**
     * Shared by searchBindingProfiles and by CurrentInputProfile's default file name, so both
     * agree on which files count as profiles.
     */
    public static final IRvFileExt BINDING_EXT = new IRvFileExt.RvFileExt("bindings");


    private String m_nameProfile;

    protected File m_bindingFile;

    /**
     * EnumMap iterates in enum declaration order, so written files list parameters in that order
     * whatever order they were put in; null keys are rejected.
     */
    protected Map<CameraManipulator.CameraParameter, String> m_parameters;

    protected InputControlProfile(@NotNull String name)
    {
        // Starts with RvUtilFile.FILE_EMPTY as its file; subclasses either replace m_bindingFile
        // or override reading and writing.
        this(name, RvUtilFile.FILE_EMPTY);
    }

    public InputControlProfile(@NotNull File file)
    {
        this(RvUtilFile.getBaseName(file.getName()), file);
    }

    public InputControlProfile(@NotNull String name, @NotNull File file)
    {
        m_nameProfile = name;

        m_bindingFile = file;

        m_parameters = new EnumMap<>(CameraManipulator.CameraParameter.class);
    }

    public File getFile()
    {
        return m_bindingFile;
    }

    @Override
    public String toString()
    {
        return m_nameProfile;
    }

    public Map<CameraManipulator.CameraParameter, String> getParameters()
    {
        return m_parameters;
    }
    
    public boolean writeFile()
    {
        // No usable file means nothing is written and false is returned.
        if (RvUtil.isNullOrEmpty(m_bindingFile)) return false;
        
        if (!RvUtilFile.ensureFileExists(m_bindingFile)) {
            Rvlog.errorf("Error when we try saving following input profile file {}", m_bindingFile);
            return false;
        }

        return createWriter().writeConfigFile(m_bindingFile);
    }

    public boolean parseFile()
    {
        if (RvUtil.isNullOrEmpty(m_bindingFile)) return false;

        try{
            ILineParser parser = new ILineParser() {
                @Override
                public String getDelimKeyVal() {
                    return "::";
                }

                @Override
                public String getComment() {
                    return "*";
                }

                @Override
                public boolean parseLine(List<String> vParams) {
                    // The first token is the key and the second is the value.
                    if (RvUtil.isNullOrEmpty(vParams)) return false;

                    String key = vParams.get(0);
                    String value = vParams.get(1);

                    // A key that fromString does not recognise yields null, and this line then
                    // reports failure.
                    CameraManipulator.CameraParameter parameter = CameraManipulator.CameraParameter.fromString(key);

                    if (parameter == null) return false;

                    // A later line for the same parameter overwrites the earlier value.
                    m_parameters.put(parameter, value);
                    return true;
                }
            };

            // Read errors surface as IOException; they are logged and reported as a failed parse.
            return RvUtilParsing.parseConfigFile(parser, m_bindingFile);
        }catch (IOException e){
            Rvlog.errorf(e.getMessage());
            return false;
        }
    }

    public static List<InputControlProfile> searchBindingProfiles(Path folderPath)
    {
        List<InputControlProfile>  profiles = new ArrayList<>();

        List<File> files =  RvUtilFile.findFilesByExt(folderPath, BINDING_EXT);

        for(File file : files) {
            // The current-profile file is managed by CurrentInputProfile and is not offered as a
            // saved profile.
            if (file.getName().equals(CurrentInputProfile.DEFAULT_FILENAME)) continue;

            InputControlProfile profile = new InputControlProfile(file);

            // A profile that fails to parse is logged by its name and dropped; the returned list
            // may be empty but is created here, so it is never null.
            if(profile.parseFile()) profiles.add(profile);
            else Rvlog.errorf("Error when we try parsing following profile {0}",profile);
        }

        return profiles;
    }

    public boolean writeFile(OutputStream stream)
    {
        // Flushing matters because PrintWriter buffers; the caller keeps ownership of the stream.
        PrintWriter printWriter = new PrintWriter(stream);

        boolean ret = createWriter().writeConfig(printWriter);

        printWriter.flush();

        return ret;
    }

    private ILineWriter createWriter()
    {
        return new ILineWriter() {
            @Override
            public String getDelimKeyVal() {
                return "::";
            }

            @Override
            public String getComment() {
                return "*";
            }

            @Override
            public void writeLines(PrintWriter pw) {
                // Keys are written with the enum constant's name().
                m_parameters.forEach((keyParameter ,value) -> writeLine(pw, keyParameter.name(), value));
            }
        };
    }
}
