/*
 * Generates the project's index.html from a template shipped in the application package by filling
 * numbered placeholders: {0} customer logo, {1} owner and site, {2} info text and survey date, {3}
 * producer logo, {4} scenic image, and {5} and {6} that image's width and height. Each image that
 * exists is resized and saved into the _Images folder under the project's STRUCTURE folder.
 * Progress and warnings go to a notification. The public fields start from the project's values in
 * reset and may be edited before createHTML is called.
 */
package app.project;

import app.appstate.RvAppState;

import io.util.RvUtilFormat;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvCreateProjectHTML
{
    // ============================================================= STATIC

    public static final String INDEX_TEMPLATE_HTML = "indexTemplate" + RvUtilFormat.EXT_HTML.getDotExt();
    public static final String INDEX_HTML = "index" + RvUtilFormat.EXT_HTML.getDotExt();
    
    @NotNull 
    protected final RvProject         m_project;
    
    public static final RvTranslation TEXT_INFO = new RvTranslation("PM_RvProject.ttc.infoTextDef");

    /**
     * Relative file names; only PATH_IMAGE_SCENIC is resolved against the images folder by a
     * default getter.
     */
    public Path                       PATH_LOGO_CUSTOMER = Paths.get("Customer_logo.jpg");
    public Path                       PATH_LOGO_PRODUCER = Paths.get("Producer_logo.jpg");

    public Path                       PATH_IMAGE_SCENIC  = Paths.get("image_fond.jpg");

    /**
     * Values substituted into the page; reset fills them and callers may overwrite them before
     * generating.
     */
    public String                     m_sTextInfo;
    public Path                       m_pathLogoCustomer;
    public Path                       m_pathLogoProducer;
    public Path                       m_pathImageScenic;
    
    /**
     * STRUCTURE folder inside the project's data folder; index.html is written here.
     */
    private Path                      m_pathSS;
    /**
     * Images subfolder; every existing source image is copied here under its own file name.
     */
    private Path                      m_pathImages;

    // ============================================================= FIELDS

    public String m_siteOwner;
    public String m_siteName;

    // ============================================================= GETTERS/SETTERS

    public Path getDefImageScenic()
    {
        return m_pathImages.resolve(PATH_IMAGE_SCENIC);
    }

    public Path getDefLogoProducer()
    {
        return m_pathImages.resolve("producer_logo.jpg");
    }

    public Path getDefLogoCustomer()
    {
        return m_pathImages.resolve("customer_logo.jpg");
    }

    // ============================================================= CTOR
    
    public RvCreateProjectHTML(@NotNull RvProject project)
    {
        // m_pathImages depends on m_pathSS, and reset must come last because the default image
        // paths resolve against m_pathImages.
        m_project = Objects.requireNonNull(project);
        m_pathSS = m_project.getFullPathToDataFolder().resolve("STRUCTURE");
        m_pathImages = m_pathSS.resolve("_Images");
        reset();
    }
    
    private void reset()
    {
        m_sTextInfo = TEXT_INFO.toString();
        m_pathLogoCustomer = getDefLogoCustomer();
        m_pathLogoProducer = getDefLogoProducer();
        m_pathImageScenic = getDefImageScenic();
        m_siteOwner = m_project.getSiteowner();
        m_siteName = m_project.getSitename();
    }
    
    // ============================================================= METHODS

    protected boolean createHTML()
    {
        return createHTML(false);
    }
    
    /**
     * With initial set to true, warnings about empty owner, site, info or date are not raised and
     * the displayed page is not refreshed.
     */
    protected boolean createHTML(boolean initial)
    {
        // initial flag skips the empty-field warnings and the page refresh
        
        IRvNotifProgress notif = NotificationsUtil.createAndAddNotification("Creating HTML for project: " + m_project.name());

        Path pathText = Paths.get(INDEX_TEMPLATE_HTML);

        StringDescriptor desc = StringDescriptor.create(StreamResource.Source.APP_PACKAGE, pathText);
        StringResource resHTML = ResourceManager.DEFAULT.getString(desc);
        // A missing template is only logged; the notification is not failed and nothing is
        // written.
        String html = resHTML.tryToLoadNow();
        if (html == null)
        {
            Rvlog.logger.error("Could not load resource " + pathText);
            return false;
        }
        
        html = replaceImageHTML(notif, html, m_pathLogoCustomer, 0, new Dimension(0, 70));

        // Empty values still produce the separator, e.g. an empty owner with site "North" gives "
        // – North".
        html = html.replace("{1}", m_siteOwner + " – " + m_siteName);

        if (!initial && (m_siteOwner.isEmpty() || m_siteName.isEmpty()))
        {
            notif.addWarning("Owner Site and/or Owner Name are empty!");
        }

        String surveyDate = m_project.getSurveyDate(new SimpleDateFormat("MMMM yyyy"));
        if (!surveyDate.isEmpty())
        {
            // Uppercases only the first character, since the formatted month name may start in
            // lower case.
            surveyDate = surveyDate.substring(0, 1).toUpperCase() + surveyDate.substring(1);
        }

        if (!initial && (m_sTextInfo.isEmpty() || surveyDate.isEmpty()))
        {
            notif.addWarning("Project info and/or Survey Date are empty!");
        }

        html = html.replace("{2}", m_sTextInfo + " – " + surveyDate);

        html = replaceImageHTML(notif, html, m_pathLogoProducer, 3, new Dimension(0, 70));
        html = replaceImageHTML(notif, html, m_pathImageScenic, 4, new Dimension(1200, 728));
        
        // Any brace left after substitution, from an unfilled placeholder or elsewhere in the
        // template, aborts before the file is written.
        if (html.contains("{") || html.contains("}"))
        {
            notif.fail("Could not properly parse the HTML file.");
            return false;
        }

        Path pathHTML = m_pathSS.resolve(INDEX_HTML);

        // Written in the Cp1252 encoding, replacing any existing index.html.
        try (PrintStream out = new PrintStream(new FileOutputStream(pathHTML.toFile()), false, "Cp1252"))
        {
            out.print(html);
        }
        catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            notif.addError("Could not write file: " + pathHTML);

            return false;
        }

        // Reports 100 percent, marking the notification as complete.
        notif.accept(100f, null);
        notif.hover();
        
        if (!initial)
        {
            refreshPageHTML();
        }

        return true;
    }
    
    private void refreshPageHTML()
    {
        RvAppState as = RvAppState.getCurrent();
        if (as != null)
        {
            as.siteNodeContainer().refreshPage();
        }
    }

    /**
     * Only a Path source is handled; any other object returns the HTML unchanged. An existing file
     * is loaded, constrained to dimsMax when given, and saved into the images folder. A missing
     * file raises a warning and falls back to 70 by 70, but its name still fills the placeholder.
     */
    public String replaceImageHTML(IRvNotifProgress notif, String html, Object imageSource, int index, @Nullable Dimension dimsMax)
    {
        if (imageSource instanceof Path pathSrc)
        {
            File file = pathSrc.toFile();
            String fileName = file.getName();

            Dimension dims;

            if (file.exists())
            {
                BufferedImage img = RvUtilImage.load(file);

                if (dimsMax != null)
                {
                    img = RvUtilImage.getImageConstrainedSize(img, dimsMax);
                }

                File fileOut = m_pathImages.resolve(fileName).toFile();
                RvUtilImage.saveImage(img, fileOut);
                notif.addInfo(String.format("Copied source image: %s to %s", file, fileOut.toString()));

                dims = new Dimension(img.getWidth(), img.getHeight());
            }
            else
            {
                notif.addWarning("Missing source file: " + file);

                dims = new Dimension(70, 70);
            }

            String indexPlaceholder = String.format("{%d}", index);
            html = html.replace(indexPlaceholder, fileName);
            // Only the scenic image, index 4, also fills the size placeholders {5} and {6}, using
            // the saved image's dimensions or 70 by 70 when the file is missing.
            if (index == 4)
            {
                html = html.replace("{5}", Integer.toString(dims.width));
                html = html.replace("{6}", Integer.toString(dims.height));
            }
        }

        return html;
    }

    /**
     * The same file that createHTML writes.
     */
    public Path getPath()
    {
        return m_pathSS.resolve(INDEX_HTML);
    }

    public Path getPathImages()
    {
        return m_pathImages;
    }
}
