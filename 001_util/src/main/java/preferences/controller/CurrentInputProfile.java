/*
 * Represents the user's live input setup as a profile tied to a fixed "Current" bindings file in
 * the user binding folder. Writing does not use the inherited parameter map. It serializes every
 * input binding from the global configuration, then the first-person and static manipulator
 * settings. It uses the same "::" key/value delimiter and "*" comment marker that the base parser
 * reads. parseFile reports success without reading, so the file always reflects live state rather
 * than being loaded back.
 */
package preferences.controller;

import input.InputBinding;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.ILineWriter;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;

public class CurrentInputProfile extends InputControlProfile
{
    public static final String CURRENT_BINDINGS_FILENAME = "Current";

    public static final String DEFAULT_FILENAME = CURRENT_BINDINGS_FILENAME + BINDING_EXT.getDotExt();

    public CurrentInputProfile()
    {
        super(RvTranslation.getString("Configuration_Dialog.InputControlsPanel.Profile.CurrentProfile"));

        // The name is "Current" plus the binding extension, which is why searchBindingProfiles
        // skips this exact file when listing saved profiles.
        File file = MySurveyConfiguration.getcurrent().getUserBindingFolderPath().resolve(DEFAULT_FILENAME).toFile();

        RvUtilFile.ensureFileExists(file);

        m_bindingFile = file;
    }

    @Override
    public boolean writeFile()
    {
        return writeCurrentProfile(m_bindingFile);
    }

    @Override
    public boolean parseFile()
    {
        return true;
    }

    @Override
    public boolean writeFile(OutputStream stream)
    {
        // PrintWriter buffers its output, so the flush below is required; the stream is left open
        // for the caller to close.
        PrintWriter printWriter = new PrintWriter(stream);

        boolean ret = createWriter().writeConfig(printWriter);

        printWriter.flush();

        return ret;
    }

    /**
     * Static because it reads only global configuration and manipulator settings, never instance
     * state, so writeCurrentProfile can use it without an instance.
     */
    private static ILineWriter createWriter()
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
                for (InputBinding binding : RvConfiguration.getBindingsAll()) writeLine(pw, binding.writeLine());
                ManipulatorFirstPerson.writeSettings(this, pw);
                ManipulatorStatic.writeSettings(this, pw);
            }
        };
    }
    
    /**
     * Returns false for a null destination or one that cannot be created; otherwise it writes to
     * any given file, not just this profile's own file.
     */
    public static boolean writeCurrentProfile(File destination)
    {
        if (destination == null || !RvUtilFile.ensureFileExists(destination)) return false;

        return createWriter().writeConfigFile(destination);
    }
}
