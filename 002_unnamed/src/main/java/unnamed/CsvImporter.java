package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points.Point3d;

import java.net.URI;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CsvImporter extends BaseTask {
    
    @Nullable private Project2 project;
    @NotNull private Setting logOption;
    @NotNull private HelpInfo reporter;
    private StringBuilder logBuffer;
    
    public static String[] shortHeaders;
    public static String[] fullHeaders;
    
    public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    
    private Setting[] options;

    private static String msgImported;
    private static String msgReading;
    private static String msgRowLabel;
    private static String msgInvalid;
    private static String msgInvalidDetail;
    private static String msgMismatch;
    private static String msgError;
    private static String msgNoData;
    private static String msgCount;
    private static String msgData;
    
    private static final String[] strings;

    public CsvImporter(@Nullable Project2 project, @Nullable HelpInfo reporter) {
        this.options = new Setting[]{Accessor.create(ColumnKind.PATH, strings[17], BaseTask::getInputPath, BaseTask::readValue, (ignored) -> {
            return EditMode.ENABLED;
        }), Accessor.create(ColumnKind.STRING_LOG, strings[42], BaseTask::getFallback, CsvImporter::setSourceName, (ignored) -> {
            return EditMode.ENABLED;
        })};
        this.project = project;
        this.logBuffer = new StringBuilder();
        this.logOption = this.options[1];
        if (reporter == null) {
            reporter = new HelpInfo();
        }

        this.reporter = reporter;
    }

    public CsvImporter() {
        this((Project2)null, (HelpInfo)null);
    }

    private void parseRows(Project2 project, String[][] rows, List<PointRecord> records) throws ParseException {
        String[][] allRows = rows;
        int rowCount = rows.length;
        int index = 0;

        while(index < rowCount) {
            String[] row = allRows[index];
            PointRecord record = this.buildRecord(project, row);
            if (record != null) {
                records.add(record);
            }

            ++index;
        }

    }

    private void applyEntries(Project2 project, List<PointRecord> records) {
        ProjectDocument document = project.getRoot().getDocument();
        Cache cache = document != null ? document.getCache() : null;
        Iterator iterator = records.iterator();

        while(iterator.hasNext()) {
            PointRecord record = (PointRecord)iterator.next();
            String fieldValue = (String)record.getField(strings[41]);
            String[] pathParts = CollectionUtil.isEmpty(fieldValue) ? new String[0] : fieldValue.split("");
            Cache selected = cache != null ? cache.select(pathParts, true, true, true, true) : null;
            record.setFlag(strings[41], false);
            ProjectDocument target = this.selectSection(cache, selected);
            record.setDocument(target, (String)null);
        }

        if (cache != null) {
            cache.getBus().fire(ChangeType.STRUCTURE_MODIFIED, cache, false, null);
        }
    }

    @Nullable
    private ProjectDocument selectSection(@Nullable Cache cache, @Nullable Cache selected) {
        return cache == null ? null : (selected != null ? selected.getSection() : cache.getSection());
    }

    private PointRecord buildRecord(Project2 project, String[] row) throws ParseException {
        String key = "";
        String fieldValue = "";
        StringBuilder notes = new StringBuilder();
        String uriText = "";
        String unusedText = "";
        double unusedX = 0.0D;
        double unusedY = 0.0D;
        double unusedZ = 0.0D;

        double x;
        double y;
        double z;
        String unit;
        if (row.length == 8) {
            String[] keyParts = row[0].trim().split("");
            key = keyParts[keyParts.length - 1];
            fieldValue = row[1].trim();
            x = this.parseNumber(row[2].trim());
            y = this.parseNumber(row[3].trim());
            z = this.parseNumber(row[4].trim());
            unit = row[5].trim();
            uriText = row[6].trim();
            notes.append(row[7].trim());
        } else {
            if (row.length != 21) {
                this.appendLog(row);
                return null;
            }

            key = row[0].trim();
            fieldValue = row[2].trim();
            notes.append(row[16].trim());
            uriText = row[17].trim();
            x = this.parseNumber(row[3].trim());
            y = this.parseNumber(row[4].trim());
            z = this.parseNumber(row[5].trim());
            unit = row[19].trim();
        }

        Point3d point = null;
        PointRecord record = null;
        if (project != null) {
            point = project.toPoint(x, y, z, true);
            record = new PointRecord(ApplicationState.getInstance(), project);
        } else {
            point = new Point3d(x, y, z);
            record = new PointRecord();
        }

        Date now = new Date();
        record.setCreated(now);
        record.setModified(now);
        record.setKey(key, false);
        record.setPoint(point, null, false);
        record.setNotes(notes.toString(), false, false);
        record.setUri(new Explorer(uriText, URI.class), false);
        record.setUnit(unit, false, true);
        record.setField(strings[13], (Object)fieldValue, false);
        return record;
    }

    public PointRecord parseRow(String[] row) throws ParseException {
        return this.buildRecord((Project2)null, row);
    }

    private void appendLog(String[] row) {
        String joined = String.join("", row);
        StringBuilder entry = new StringBuilder();
        entry.append("\n");
        entry.append(LocalizedMessage.format(msgRowLabel, new Object[0])).append(row[0].trim()).append("\n");
        entry.append(LocalizedMessage.format(msgData, new Object[0])).append("\n").append(joined).append("\n");
        this.logBuffer.append(entry);
    }

    private double parseNumber(@Nullable String text) {
        return DataUtil.toDouble(text, 0.0D);
    }

    @Override
    public boolean setSourceName(String name) {
        String previous = this.projectButton;
        super.setSourceName(name);
        this.refreshOption(this.logOption, previous);
        return true;
    }

    private boolean runImport() {
        Path path = this.getInputPath();
        CsvFile csv = CsvFile.read(path);
        this.reporter.report(LocalizedMessage.format(msgReading, new Object[0]), path.toString());
        List records = new ArrayList();
        if (this.checkEmpty(csv)) {
            return false;
        } else {
            String[][] rows = csv.getRows();
            List headers = csv.getHeaders();
            if (!this.matchHeaders(headers, shortHeaders, fullHeaders, this.reporter)) {
                return false;
            } else {
                try {
                    this.parseRows(this.project, rows, records);
                } catch (ParseException e) {
                    this.reporter.report(LocalizedMessage.format(msgError, new Object[0]), e.toString());
                    e.printStackTrace();
                }

                if (!records.isEmpty()) {
                    this.applyEntries(this.project, records);
                }

                this.reporter.report(LocalizedMessage.format(msgCount, new Object[0]), Integer.toString(records.size()));
                if (!CollectionUtil.isBlank(this.logBuffer)) {
                    this.reporter.report(LocalizedMessage.format(msgImported, new Object[0]), this.logBuffer.toString());
                    this.reporter.report(LocalizedMessage.format(msgInvalid, new Object[0]), LocalizedMessage.format(msgInvalidDetail, new Object[0]));
                }

                return true;
            }
        }
    }

    public boolean matchHeaders(List<String> headers, String[] shortExpected, String[] fullExpected, HelpInfo log) {
        String[] ordered;
        if (headers.size() == shortHeaders.length) {
            return this.checkValues(headers, shortExpected, log);
        } else if (headers.size() == fullHeaders.length) {
            ordered = new String[fullExpected.length];

            for(int index = 0; index < fullExpected.length; ++index) {
                if (headers.contains(fullExpected[index])) {
                    ordered[index] = headers.get(index);
                }
            }

            return this.checkValues(Arrays.asList(ordered), fullExpected, log);
        } else {
            log.report(LocalizedMessage.format(msgInvalid, new Object[0]), LocalizedMessage.format(msgInvalidDetail, new Object[0]));
            return false;
        }
    }

    private boolean checkValues(List<String> values, String[] expected, HelpInfo log) {
        boolean valid = true;
        int index = 0;

        while(index < expected.length) {
            if (!CollectionUtil.matches(values.get(index), expected[index], true)) {
                log.report(LocalizedMessage.format(msgMismatch, new Object[0]), expected[index]);
                valid = false;
            }

            ++index;
        }

        if (!valid) {
            log.report(LocalizedMessage.format(msgInvalid, new Object[0]), LocalizedMessage.format(msgInvalidDetail, new Object[0]));
        }

        return valid;
    }

    private boolean checkEmpty(CsvFile csv) {
        boolean empty = CollectionUtil.isEmpty(csv.getRows());
        if (empty) {
            this.reporter.report(LocalizedMessage.format(msgError, new Object[0]), LocalizedMessage.format(msgNoData, new Object[0]));
        }

        return empty;
    }

    @Override
    protected boolean execute() {
        this.reporter.reset();
        boolean result = this.runImport();
        this.logSummary();
        return result;
    }

    private void logSummary() {
        LocalizedMessage title = new LocalizedMessage(strings[35]);
        LocalizedMessage message = new LocalizedMessage(strings[0]);
        ApplicationState.getInstance().addMessage(title, message, this.reporter.getSummary());
    }

    @Override
    protected void validate() {
        Path path = this.getInputPath();
        List<LocalizedMessage> messages = new ArrayList<>();
        if (this.isUnset()) {
            messages.add(new LocalizedMessage(strings[19]));
        } else {
            if (!this.exists()) {
                messages.add(new LocalizedMessage(strings[6], path));
            } else if (!ReportWriter.groupLabelJ.matches(path)) {
                messages.add(new LocalizedMessage(strings[47], path));
            }

            messages.add(new LocalizedMessage(strings[12]));
        }

        String text = messages.stream().map(LocalizedMessage::toString).collect(Collectors.joining("\n"));
        this.setSourceName(text);
    }

    @Override
    public Stream<Setting> streamOptions() {
        return Stream.of(this.options);
    }

    @Override
    public String getDisplayName() {
        return strings[5];
    }

    @Override
    protected String getDescription() {
        return strings[24];
    }

    @Override
    protected String getCategory() {
        return strings[15];
    }

    static {
        String[] decoded = new String[49];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 30;
        int position = -1;
        int key = 40;
        boolean secondPart = false;

        while(true) {
            ++position;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // the first character is decoded before the length is checked
            do {
                chars[index] = (char)(key ^ chars[index] ^ (index % 7 == 0 ? 116 : (index % 7 == 1 ? 124 : (index % 7 == 2 ? 76 : (index % 7 == 3 ? 116 : (index % 7 == 4 ? 89 : (index % 7 == 5 ? 5 : 120)))))));
                ++index;
            } while(index < chars.length);

            decoded[count++] = (new String(chars)).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }

            // the second block is decoded with another key
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 30;
            position = -1;
            key = 4;
            secondPart = true;
        }

        strings = decoded;
        CsvImporter.shortHeaders = new String[]{strings[34], strings[1], "", "", "", strings[31], strings[30], strings[46]};
        CsvImporter.fullHeaders = new String[]{
                strings[20], strings[29], strings[44],
                strings[8], strings[16], strings[39], strings[28],
                strings[43], strings[33], strings[32],
                strings[38], strings[4], strings[48],
                strings[22], strings[2], strings[23], strings[21],
                strings[7], strings[27], strings[10], strings[18]
        };
        msgImported = strings[36];
        msgReading = strings[25];
        msgRowLabel = strings[37];
        msgInvalid = strings[26];
        msgInvalidDetail = strings[9];
        msgMismatch = strings[45];
        msgError = strings[11];
        msgNoData = strings[14];
        msgCount = strings[40];
        msgData = strings[3];

    }
}
