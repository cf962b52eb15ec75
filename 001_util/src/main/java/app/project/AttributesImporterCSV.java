/*
 * Imports per-item attributes from a CSV file into the project's items: the first column names the
 * items, and every other header names a property or metadata key to set. validate reads the table
 * and gathers all items under the project's default group node. It then applies each row to the
 * unlocked items with a matching name, fires a metadata-modified event on each changed item, and
 * reports counts through the message manager and a process-result window. ProcessResult holds the
 * outcome and rejects tables with bad headers or fewer than two header columns, in which case
 * nothing is applied. updateLog and the two properties (CSV path and log) feed the dialog's status
 * text.
 */
package app.project;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import io.util.RvUtilFormat;
import io.util.TableCSV;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import notifications.NotificationsUtil;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.orga.RvMessageManager;

public class AttributesImporterCSV extends ImporterCSV {
    /**
     * May be null through the constructors, but validate reads the project's group structure from
     * it, so it must be set before validate runs.
     */
    @Nullable
    private final RvProject m_project;
    
    /**
     * Never null: a new manager is created when none is given. It gathers every message that
     * showProcess later displays.
     */
    @NotNull
    private RvMessageManager m_msgManager;

    // Resource
    private static final String ATTRIB_ADDED = new RvTranslation("Project.CSVImporter.ATTRIB_ADDED").toString();
    private static final String ATTRIB_KEY = new RvTranslation("Project.CSVImporter.ATTRIB_KEY").toString();
    private static final String ITEM_NUMBER_AFFECTED = new RvTranslation("Project.CSVImporter.ITEM_NUMBER_AFFECTED").toString();
    private static final String ITEM_NOTFOUND = new RvTranslation("Project.CSVImporter.ITEM_NOTFOUND").toString();
    private static final String ITEM_NOTFOUND_LIST = new RvTranslation("Project.CSVImporter.ITEM_NOTFOUND_LIST").toString();
    private static final String ITEM_DUPLICATE = new RvTranslation("Project.CSVImporter.ITEM_DUPLICATE").toString();
    private static final String ITEM_DUPLICATE_INFO = new RvTranslation("Project.CSVImporter.ITEM_DUPLICATE_INFO").toString();
    private static final String ITEM_LOCKED = new RvTranslation("Project.CSVImporter.ITEM_LOCKED").toString();

    // Property
    private IProperty[] m_properties = {
    		IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", ImporterCSV::getPathToCSV, ImporterCSV::setPathToCSV, p->IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG",  ImporterCSV::getLog, AttributesImporterCSV::setLog, p->IProperty.EditableState.ENABLED),
            };
    
    /**
     * The LOG entry of m_properties, used to fire a change event whenever the log text is
     * replaced.
     */
    @NotNull
    private IProperty m_logger;
    
    public AttributesImporterCSV(@Nullable RvProject rvProject, @Nullable RvMessageManager msgManager)
    {
        m_project = rvProject;
        // Index 1 must stay the LOG property in m_properties, or log change events would go to the
        // wrong property.
        m_logger = m_properties[1];
        if (msgManager == null)
            m_msgManager = new RvMessageManager();
        else
            m_msgManager = msgManager;
    }

    public AttributesImporterCSV()
    {
        this(null, null);
    }

    @Override
    public boolean setLog(String sMessage) 
    {
        // The old text is captured before the base class replaces m_log, so the change event can
        // carry the previous value.
        String logOld = m_log;
        super.setLog(sMessage);
        dispatchPropertyChange(m_logger, logOld);
        return true;
    }
    
    @Override
    protected boolean validate() {
        // Items are taken from the default group child of the structure's root, and the CSV path
        // is re-read from the property at every validation.
        RvGroupStructureNode rootNode = m_project.getGroupStructure().root().getDefaultGroupChildNode();
        List<RvDEItem> items = getItemList(rootNode);
        Path pathToCSV =  getPathToCSV();
        TableCSV table = TableCSV.readItemsCSV(pathToCSV);
        ProcessResult result = applyAllOperations(items, table);
       
        // On a header error the messages logged so far, including the error, are shown, and false
        // is returned; no item has been touched at this point.
        if(!result.ok) {
        	showProcess();
            return false;
        }
        // Events are fired only after every row has been applied; an item matched by several rows
        // is in the list, and gets an event, once per row.
        for (RvDEItem item : result.itemsModified) {
            item.fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
        }
        
        manageProcessResult(result.itemNameColumnHeader(), result);
        return true;
    }
    
    /**
     * Collected into a list because each CSV row scans all items again.
     */
    private List<RvDEItem> getItemList(RvGroupStructureNode rootNode) {
        RvDEItemGroup root = rootNode.getItemGroup();
        Stream<RvDEItem> streamItems = root.itemStreamRecursive();
        return streamItems.toList();
    }
     
    /**
     * Column i of each row is written to the property named by header i; column 0 is the item
     * name. Example: header [Name, Color, Weight] and row [P1, red, 5] set Color=red and Weight=5
     * on every unlocked item named P1. Matches are added to itemsModified once per row, so repeats
     * are possible.
     */
    public ProcessResult applyAllOperations(List<RvDEItem> items, TableCSV table) {
        ProcessResult result = new ProcessResult(table);
        if (!result.ok)
            return result;
        
        List<String[]> operations = table.itemOps();
        String[] propertyNames = table.getHeaderCaptions().toArray(String[]::new);
        for (String[] op : operations) {
            String itemName = op[0];
            // items with this name that are not locked
            List<RvDEItem> itemsToApply = filterItems(items, result, itemName);
            for (RvDEItem it : itemsToApply) {
                for (int i = 1; i < op.length; i++) {
                	 String propName = propertyNames[i];
                	 String propValue = op[i];
                	 IProperty.setPropertyOrMeta(it, propName, propValue);
                }
            }
            result.itemsModified.addAll(itemsToApply);
        }
        return result;
    }
        
    /**
     * Names match exactly and case-sensitively. A name counts as not found only when no item has
     * it; locked matches are not "not found" but are logged as locked and left out.
     */
    private List<RvDEItem> filterItems(List<RvDEItem> items , ProcessResult result, String itemName) {
        List<RvDEItem> itemsToApply = items.stream()
        	.filter(it -> it.name().equals(itemName))
            .toList();
        
        if(itemsToApply.isEmpty()) 
            result.idsNotFound.add(itemName);
        
        return itemsToApply.stream()
                .filter(it -> !checkItemLocked(it, result.itemsLocked))
                .toList();
        
    }
    
  /**
   * Has a side effect: each locked match appends its name, so a locked item named in two rows is
   * counted twice.
   */
  private boolean checkItemLocked(RvDEItem item, List<String> itemLocked) {
     if(item.isLocked()) {
         itemLocked.add(item.name());
         return true;
     }
     return false;
 }

    // class pour stocker les resultat de l'importation de attribute
    public class ProcessResult{
        /**
         * True only when checkError found nothing and there are at least two header captions: the
         * item-name column plus one attribute.
         */
        public final boolean ok;
        public final List<RvDEItem> itemsModified = new ArrayList<>();
        public final List<String> itemsLocked = new ArrayList<>();
        public final List<String> attList = new ArrayList<>();
        public final List<String> idsNotFound = new ArrayList<>();
       
        /**
         * Building a result already logs the CSV path and any header error, so each validation
         * adds these lines to the message manager.
         */
        public ProcessResult(TableCSV table){
            boolean isOk = !checkError(table);
            attList.addAll(table.getHeaderCaptions());
            ok = isOk && attList.size() >= 2;
        }    
        /**
         * The first caption is the column holding item names; it exists whenever ok is true.
         */
        public String itemNameColumnHeader() { return attList.get(0); } 
       
        /**
         * An error is an empty header, a null caption, or a caption count that differs from the
         * table's column count.
         */
        private boolean checkError(TableCSV table) {
            boolean isError = false;
            StringBuilder csvInfo = new StringBuilder(new RvTranslation("Project.CSVImporter.CSV_INFO").toString());
            csvInfo.append(" : ").append(table.getPathCSV().toString());
            m_msgManager.logMessage(NotificationsUtil.MessType.INFO.getKey(), csvInfo.toString());
            List<String> headerCaptions = table.getHeaderCaptions();
                if (!headerCaptions.isEmpty() && !headerCaptions.contains(null)) {
                    int numCols = headerCaptions.size();
                    if (numCols != table.numCols()) {
                        m_msgManager.logMessage(NotificationsUtil.MessType.ERROR.getKey(), new RvTranslation("Project.CSVImporter.CSV_ERROR").toString());
                        isError = true;
                    }
                } else {
                    m_msgManager.logMessage(NotificationsUtil.MessType.ERROR.getKey(), new RvTranslation("Project.CSVImporter.HEADER_ERROR").toString());
                    isError = true;
                }
               
            return isError;
        }
    }
    
    /**
     * Logs the key column, then every other caption as an added attribute, the modified, not-found
     * and locked counts, each missing name and each duplicate, then shows the window.
     */
    private void manageProcessResult(String key, ProcessResult parameterObject){
        m_msgManager.logMessage(ATTRIB_KEY, key);
        parameterObject.attList.forEach(att -> {
            if(!att.equals(key))
                m_msgManager.logMessage(ATTRIB_ADDED, att);
        });
        m_msgManager.logMessage(ITEM_NUMBER_AFFECTED, Integer.toString(parameterObject.itemsModified.size()));
        m_msgManager.logMessage(ITEM_NOTFOUND, Integer.toString(parameterObject.idsNotFound.size()));
        parameterObject.idsNotFound.forEach(item -> m_msgManager.logMessage(ITEM_NOTFOUND_LIST, item));
        Map<String, Integer> duplicateItem = findDuplicateItems(parameterObject.itemsModified);
        for (Map.Entry<String, Integer> item : duplicateItem.entrySet()) {
            m_msgManager.logMessage(ITEM_DUPLICATE, String.format(ITEM_DUPLICATE_INFO, item.getKey(), item.getValue()) );
        }
        m_msgManager.logMessage(ITEM_LOCKED, Integer.toString(parameterObject.itemsLocked.size()));
        showProcess();
    }
    
    /**
     * Counts names seen more than once among the modified items. Example: names A, B, A, A give
     * {A=3}: the second A stores 1+1=2, the third 2+1=3, and B is left out.
     */
    private Map<String, Integer> findDuplicateItems(List<RvDEItem> itemModified) {
    	 Map<String, Integer> duplicateItem = new HashMap<>();
         Set<String> uniqueElements = new HashSet<>();  
         for(RvDEItem item : itemModified) {
        	 if(!uniqueElements.add(item.name())) 
        		 duplicateItem.put(item.name(), duplicateItem.getOrDefault(item.name(), 1) + 1);
         }
         
         return duplicateItem;
    }
    
    private void showProcess() {
    	RvTranslation title = new RvTranslation("MySurvey_Core.ttc.importAttributes");
        RvTranslation header= new RvTranslation("MySurvey_Core.ttc.importResult");
        
        RvAppState.getCurrent().showProcessResult(title, header, m_msgManager.getAllMessagesAsString());
    }

    /**
     * When not ready, a reason is added first (no CSV path, or a path without the CSV extension),
     * then the not-ready line; the lines are joined with newlines and set through setLog so a
     * change event fires.
     */
    @Override
    protected void updateLog() {
    	 Path pathToCSV = getPathToCSV();
    	 List<RvTranslation> list = new ArrayList<>();
         if(canValidate()){
        	 list.add(new RvTranslation("Project.CSVImporter.ready"));
         } else {
        	 if (!hasCSV()) 
				 list.add(new RvTranslation("Project.CSVImporter.noCSVPath", pathToCSV));
        	 else if(!RvUtilFormat.EXT_CSV.isFileExtension(pathToCSV))
				 list.add(new RvTranslation("Project.CSVImporter.badCSVPath", pathToCSV));
        	 
			 list.add(new RvTranslation("Project.CSVImporter.notReady"));
         }
         setLog(list.stream().map(RvTranslation::toString).collect(Collectors.joining("\n")));
    }
    
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(m_properties);
    }

    @Override
    public String contextDependentType() {
        return "Project.CSVImporter";
    }
    
    @Override
    protected String getTitleTranslateID() {
        return "Project.CSVImporter.attributesWindowTitle";
    }
    
    @Override
    protected String getPreferenceKey() {
        return "AttributesImporterCSV";
    }

}
