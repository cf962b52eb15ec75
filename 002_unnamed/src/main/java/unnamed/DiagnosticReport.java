package unnamed;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;
import orys.object.RvElementGCItem;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import util.images.IRvFileExt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Creates a report text for a source object and exports it, with its files, into an archive.
 */
@SuppressWarnings({"StringBufferField", "WeakerAccess"})
public class DiagnosticReport
        {

        public final static Path tempDir;

        public AppPaths environment;
        @NotNull
        public File inputFile;
        @Nullable
        public File outputDir;
        public RvDEElement source;
        public ProjectInfo2 project;
        @Deprecated
        public BiConsumer<Float, String> progressListener;
        public boolean verbose;
        @Nullable
        public String title;
        public String email;
        public String userId = SettingsRegistry.getSeparator();
        public String version;
        public Date createdDate;
        public String buildVersion;
        /**
         * Passed on to the exporter as its compression flag
         */
        private boolean compressed;
        @Nullable
        public Mat4d extraInfo;

        private String reportText;
        public boolean failed = false;

        @NotNull
        public Reporter statusListener = (Reporter) MessageHost.create(null, strings[29], -1f);

        public byte[] getReportBytes()
                {
                return reportBytes;
                }

        public void setReportBytes(byte[] reportBytes)
                {
                this.reportBytes = reportBytes;
                }

        private byte[] reportBytes;

        public void addFileMapping(@NotNull Path path, Path rel) {
            fileMap.put(path, rel);
        }

        private boolean copyAttachments = true;
        private boolean recursive = true;

        // Maps source files to their destination paths below the output folder
        private Map<Path, Path> fileMap = new HashMap<>();

        private static final String[] strings;

        public void setStatusListener(Reporter statusListener)
                {
                this.statusListener = statusListener;
                }

        public DiagnosticReport()
                {
                }

        public DiagnosticReport(RvDEElement source,
                                AppPaths environment,
                                File inputFile,
                                File outputDir,
                                ProjectInfo2 project,
                                BiConsumer<Float, String> progressListener,
                                boolean verbose,
                                String title,
                                String userId,
                                String email,
                                String version,
                                Date createdDate,
                                String buildVersion, boolean compressed,
                                Mat4d extraInfo)
                {
                this.source = source;
                this.environment = environment;
                this.inputFile = Objects.requireNonNull(inputFile);
                this.outputDir = outputDir;
                this.project = project;
                this.progressListener = progressListener;
                this.verbose = verbose;
                this.title = title;
                this.userId = userId;
                this.email = email;
                this.version = version;
                this.createdDate = createdDate;
                this.buildVersion = buildVersion;
                setCompressed(compressed);
                this.extraInfo = extraInfo;
                }

        public DiagnosticReport(RvDEElement source,
                                byte[] reportBytes,
                                AppPaths environment,
                                File inputFile,
                                File outputDir,
                                ProjectInfo2 project,
                                BiConsumer<Float, String> progressListener,
                                boolean verbose,
                                String title,
                                String userId,
                                String version,
                                Date createdDate,
                                String buildVersion,
                                Mat4d extraInfo)
                {
                this.source = source;
                this.reportBytes = reportBytes;
                this.environment = environment;
                this.inputFile = Objects.requireNonNull(inputFile);
                this.outputDir = outputDir;
                this.project = project;
                this.progressListener = progressListener;
                this.verbose = verbose;
                this.title = title;
                this.userId = userId;
                this.version = version;
                this.createdDate = createdDate;
                this.buildVersion = buildVersion;
                this.extraInfo = extraInfo;
                }

        /**
         * Executes both export and compression and notifies the {@link #statusListener},
         * if available.
         */
        public boolean execute()
                {
                long startTime = 0;
                if (source instanceof RvDEItemGroup)
                        ((RvDEItemGroup)source).forceGroupIds_NoEventFired(new AtomicLong(startTime), 1);

                buildReportText();

                CompletableFuture<Boolean> task = runAsync();
                boolean result = false;

                try
                        {
                        result = task.get();
                        if (statusListener != null)
                                if (result)
                                        statusListener.status(strings[27]);
                                else
                                        statusListener.status(strings[26]);

                        }
                catch (InterruptedException e)
                        {
                        String msg = Arrays.toString(e.getStackTrace());
                        if (statusListener != null)
                                statusListener.error(msg);
                        Thread.currentThread().interrupt();

                        }
                catch (ExecutionException e)
                        {
                        if (statusListener != null)
                                statusListener.error(Log.format(e));
                        }
                return result;
                }

        private void buildReportText()
                {
                if (this.reportText == null)
                        {
                        this.reportText = buildReport();
                        appendExtraInfo();
                        }
                else
                        this.reportText = finalizeText(this.reportText, source);
                }

        public static String finalizeText(@NotNull String report, RvDEElement sourceEvent)
                {

                BooleanValue entireArchive = new BooleanValue(false);

                if (sourceEvent instanceof RvDEItemGroup)
                        ((RvDEItemGroup)sourceEvent).forAllItemsRecursive(e ->
                        {
                        if (entireArchive.getValue()) return; // if true already do nothing

                        if (!(e instanceof RvElementGCItem)) return;
                        entireArchive.setValue(true);
                        });
                else if (sourceEvent instanceof RvElementGCItem)
                        entireArchive.setValue(true);

                report = replaceSection(report, strings[0], entireArchive.getValue() ? "" : "");
                return report;
                }

        public void appendExtraInfo()
                {
                Mat4d m4 = project != null ? project.getMatrix(false) : null;

                if (m4 != null)
                        {
                        String mat4String = MatUtil.toText(m4);
                        appendReportText(strings[5] + mat4String + strings[31]);
                        }

                if (extraInfo != null)
                        {
                        String s = MatUtil.toText(extraInfo);
                        appendReportText(strings[14] + s + strings[31]);
                        }
                }

        @NotNull
        private String buildReport()
                {
                if (this.environment == null)
                        this.environment = AppPaths.getDefault();

                String reportText = buildHeader();

                reportText = finalizeText(reportText, source);

                return reportText;
                }

        protected String buildHeader()
                {
                String buildPath = environment.getBuildPath();
                String pathInfo = PlatformInfo.isHosted() ? buildPath : environment.getPathInfo();

                String dateStr = DateTimeUtils.formatDateWith(createdDate != null ? createdDate : new Date(), strings[36]);

                StringBuilder report = new StringBuilder();
                report.append(strings[15]).append((PlatformInfo.isHosted() ? getHostInfo() : buildVersion))
                                .append(strings[13]).append(SettingsRegistry.getSuffix()).append(strings[31]).append(strings[38]).append(FeatureLicence.getLicenceType().getName()).append(strings[31])
                                .append(strings[1]).append(buildPath).append(strings[31])
                                .append(strings[25]).append((PlatformInfo.isHosted() ? buildPath : version)).append(strings[31])
                                .append(strings[10]).append(pathInfo).append(strings[31])
                                .append(strings[21]).append(dateStr).append(strings[31]);
                if (project != null) {
                    report.append(strings[30]).append(project.getName()).append(strings[31])
                                    .append(strings[2]).append(project.describe(true)).append(strings[31]);
                        }
                report.append(strings[4]).append(source.name()).append(strings[31])
                                .append(strings[20]).append(source.id()).append(strings[31]);

                Date now = new Date();

                Date timestamp = source.dateCreation();
                timestamp = (timestamp != null) ? timestamp : now;
                report.append(strings[3]).append(timestamp.getTime()).append(strings[31]);

                timestamp = source.dateLastModified() != null ? source.dateLastModified() : now;
                report.append(strings[16]).append(timestamp.getTime()).append(strings[31]);

                report.append(strings[22]).append(Feature2.Sharing2All.getState()).append(strings[31])
                                .append(strings[33]).append(title != null ? title : strings[32]).append(strings[31])
                                .append(strings[37]).append(userId).append(strings[31]);

                final String header = report.toString();
                return header;
                }

        private String getHostInfo()
                {
                return strings[12].concat(PlatformInfo.getHostName());
                }

        private CompletableFuture<Boolean> runAsync()
                {
                return CompletableFuture.supplyAsync(this::processReport);
                }

        private boolean processReport()
                {
                boolean result = false;

                if (source == null)
                        return false;

                RvAppState sett = RvAppState.getCurrent();
                progressListener = progressListener == null ? statusListener : progressListener;

                File outputSubDir;
                String baseName;

                IRvFileExt nameFilter = RvUtilFormat.EXT_MSB;
                baseName = FilenameUtils.getBaseName(inputFile.getName());

                String extension = FilenameUtils.getExtension(inputFile.getName());
                if (CollectionUtil.isEmpty(extension))
                        extension = RvUtilFormat.EXT_MSZ.getExt();

                File dir = inputFile.getParentFile();
                dir = (outputDir != null && !outputDir.getAbsolutePath().equals(""))
                                ? outputDir : dir;
                outputSubDir = new File(dir, baseName);

                FileUtil.prepareDirectory(outputSubDir.toPath(), false);

                try
                        {
                        if (copyAttachments)
                                {
                                if (fileMap.size() > 0)
                                        {
                                        for (Map.Entry<Path, Path> e : fileMap.entrySet())
                                                {
                                                // Copy each mapped file into the output folder
                                                Path path = e.getKey();
                                                Path contentRelativePath = e.getValue();
                                                contentRelativePath = contentRelativePath.getParent(); // truncate filename
                                                copyFileToDir(path, outputSubDir.toPath(), contentRelativePath);
                                                }
                                        }
                                else
                                        fileMap = collectFiles(source, inputFile, outputSubDir, recursive);

                                // hand the file map to each contained item
                                Consumer<RvDEItem> consumer = (item) -> item.onTextureIndirectionSet(this.fileMap);
                                if (source instanceof RvDEItemGroup)
                                        ((RvDEItemGroup)source).forAllItemsRecursive(consumer);
                                else if (source instanceof RvDEItem)
                                        consumer.accept((RvDEItem)source);
                                }

                        RvIoBinaryRV3D.writeObjectsTxtFile(source, outputSubDir);
                        }
                catch (Exception ex)
                        {
                        if (statusListener != null)
                                statusListener.error(strings[19]);

                        Log.Logger2.error(Log.format(ex));
                        return false;
                        }

                if (reportBytes == null)
                        {
                        boolean includeAttachment = source instanceof RvDEItem;
                        String archiveExtension;

                        archiveExtension = sett != null ? sett.userName() : "";

                        // Note - may fail without raising an error - test condition is that report bytes is null
                        reportBytes = RvIoBinaryRV3D.saveBinary(source, true, includeAttachment, archiveExtension, outputSubDir.toPath(), baseName, nameFilter,
                                        userId, email, sett, verbose, progressListener, failed, isCompressed(), false);
                        if (reportBytes == null)
                                {
                                if (statusListener != null)
                                        statusListener.error(strings[7]);

                                Log.Logger2.error(strings[11]);
                                return false;
                                }
                        }
                else
                        {
                        // write the given report bytes to outputSubDir using baseName
                        File bugReportArchive = new File(outputSubDir, nameFilter.ensureAppend(baseName, false));
                        try (FileOutputStream fos = new FileOutputStream(bugReportArchive))
                                {
                                fos.write(reportBytes);
                                }
                        catch (FileNotFoundException ex)
                                {
                                if (statusListener != null)
                                        statusListener.error(strings[23]);

                                Log.Logger2.error(Log.format(ex));
                                }
                        catch (IOException ex)
                                {
                                if (statusListener != null)
                                        statusListener.error(strings[34]);

                                Log.Logger2.error(Log.format(ex));
                                }
                        }
                result = compressFile(inputFile, getReportText(), outputSubDir, statusListener);

                return result;
                }

        /**
         * Copies a file into a folder below the output directory
         *
         * @param filepath        path to file of interest
         * @param outputDirectory path to output dir
         * @param destPath        folder in outputDirectory to copy into, may be null
         * @return The destination path of the file relative to the outputDirectory
         */
        public static Path copyFileToDir(@NotNull Path filepath, @NotNull Path outputDirectory, Path destPath) {
            Path outputPath = null;

            File file = filepath.toFile();
            if (!file.exists()) return outputPath;

            String filename = file.getName();
            outputPath = (destPath != null) ? destPath.resolve(filename) : Paths.get(filename);

            // filename does not include the path
            Path subdir = (destPath != null) ? outputDirectory.resolve(destPath) : outputDirectory;

            Path copyTo = outputDirectory.resolve(outputPath);
            try {
                FileUtil.ensureDirectory(subdir);

                FileUtils.copyFile(file, copyTo.toFile());
            } catch (Exception e) {
                Log.Logger2.error(strings[6] + filepath + strings[35] + copyTo);
            }
            return outputPath;
        }

        /*
        Collects the files of the root object together with their destination paths
         */

        private static Map<Path, Path> collectFiles(@NotNull RvDEElement root, @NotNull File inputFile, @NotNull File outputDir, boolean _recursive)
                {
                Map<Path, Path> map = new HashMap<>();

                if (root instanceof RvDEItem)
                        ((RvDEItem)root).copyTexturesInLocalFolder(map, inputFile, outputDir.toPath(), tempDir, _recursive);

                else if (root instanceof RvDEItemGroup)
                        ((RvDEItemGroup)root).forAllItemsRecursive(item -> item.copyTexturesInLocalFolder(map, inputFile, outputDir.toPath(), tempDir, _recursive));

                return map;
                }

        /**
         * Compresses all content from outputSubDir
         * <p>
         * Deletes outputSubDir afterwards and moves the compressed archive into the folder
         * of inputFile; the archive extension is taken from inputFile
         */
        public static boolean compressFile(@NotNull File inputFile, String bugReportZipName, @NotNull File outputSubDir, Reporter reporter) {
            boolean result = true;

            String ext = FilenameUtils.getExtension(inputFile.getName());

            NameFilter fileFilter = new NameFilter(ext);
            if (CollectionUtil.isEmptyFilter(fileFilter))
                fileFilter = new NameFilter(RvUtilFormat.EXT_MSZ.getExt());

            File dir = inputFile.getParentFile(); // where to save the compression archive
            Boolean success = ExtensionChecker.compress(outputSubDir.toPath().toAbsolutePath(), bugReportZipName, fileFilter, reporter != null ? true : false);

            // delete original subdir
            if (outputSubDir.exists())
                FileUtil.deleteDirectory(outputSubDir.toPath(), true);

            if (!success) {
                if (reporter != null) reporter.error(strings[17] + outputSubDir);
                return false;
            }

            // rename file in dir
            File output = new File(outputSubDir.getAbsolutePath() + fileFilter);
            if (output.exists()) {
                File renamed = new File(dir, output.getName());

                try {
                    // move will delete renamed if present if Option REPLACE_EXISTING specified
                    Files.move(output.toPath(), renamed.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    result = false;
                    if (reporter != null) reporter.error(strings[28] + renamed.toPath());
                    Log.Logger2.error(Log.format(e));
                }
            }
            return result;
        }

        public boolean isCompressed()
                {
                return compressed;
                }

        public void setCompressed(boolean compressed)
                {
                this.compressed = compressed;
                }

        public String getReportText()
                {
                return reportText;
                }

        public void setReportText(String reportText)
                {
                this.reportText = reportText;
                if (this.source != null)
                        this.reportText = finalizeText(this.reportText, this.source);
                }

        /*
         * Splits text by a marker value; if title occurs then the current section containing
         * title is replaced by the new section; otherwise appends the new section at the end of text.
         * The marker is appended to the end of each section; if text is empty then
         * returns the new section only
         */
        public static String replaceSection(String text, @NotNull String title, @NotNull String content)
                {
                String marker = strings[18];
                String section = title + strings[9] + content + marker;
                String newText;

                if (CollectionUtil.isEmpty(text)) return section;

                String[] split = text.split(marker);
                if (split == null || split.length == 0)
                        return text + section;

                newText = "";
                boolean append = true;
                for (String line : split)
                        {
                        String[] param = line.split(strings[24]);
                        boolean match = title.equals((param != null && param.length == 2) ? param[0].trim() : null);
                        if (match)
                                {
                                // replace section
                                newText += section;
                                append = false;
                                }
                        else
                                newText += line + marker;

                        }

                if (append)
                        newText += section;

                return newText;
                }

        /**
         * Returns the String value for a key, or null if the key is not found
         */
        public static String findValue(String text, String key)
                {
                if (text == null || key == null)
                        return null;

                String[] lines = text.split(strings[31]);
                if (CollectionUtil.isEmptyArray(lines)) return null;

                for (String line : lines)
                        {
                        String[] param = line.split(strings[13]);
                        if (CollectionUtil.isEmptyArray(param)) continue;

                        boolean match = key.equals(param[0].trim());
                        if (match)
                                {
                                // top level match found to key
                                String value = param.length > 1 ? param[1].trim() : "";
                                for (int j = 2; j < param.length; j++)
                                        {
                                        // rejoin parts of the value that contained the delimiter
                                        value += strings[13] + param[j];
                                        }
                                return value;
                                }
                        }

                return null;
                }

        public void appendReportText(String moreText)
                {
                String s = getReportText();
                s += moreText;
                setReportText(s);
                }

        static
            {
            // decodes the string table, stored in two parts with their own chunk length and key
            String[] strs = new String[39];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0007';
            int key = 45;
            boolean lastPart = false;
            int pos = -1;
            while (true)
                {
                pos++;
                char[] cs = data.substring(pos, pos + chunkLength).toCharArray();
                int u = 0;
                do
                    {
                    cs[u] = (char) (cs[u] ^ (key ^ switch (u % 7)
                            {
                            case 0 -> 18;
                            case 1 -> 40;
                            case 2 -> 48;
                            case 3 -> 44;
                            case 4 -> 127;
                            case 5 -> 30;
                            default -> 117;
                            }));
                    u++;
                    }
                while (u < cs.length);

                strs[count++] = new String(cs).intern();

                pos += chunkLength;
                if (pos < dataLength)
                    {
                    chunkLength = data.charAt(pos);
                    continue;
                    }
                if (lastPart)
                    break;

                lastPart = true;
                data = "";
                dataLength = "".length();
                chunkLength = '\u0010';
                key = 14;
                pos = -1;
                }

            strings = strs;
            tempDir = Paths.get(strings[8]);
            }
        }
