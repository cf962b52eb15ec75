package clash;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.Map;

import rv3D.NotNull;

import util.gen.RvUtilFrom;

/*This classes correspond to each element which is under the clash tree
 */
public class ClashDEElement {

    /*********************/
    /*     FIELDS        */
    /*********************/

    /**
     * the threshold parameter for the element
     */
    private double m_threshold;

    /**
     * the id of the corresponding object
     */
    private int m_id;

    /**
     * bIsItem =true if the corresponding is item , false if it is itemgroup;
     */
    private boolean m_bIsItem;

    /**
     * the original path of the source file from which the object is created on the EPB;
     */
    private Path m_transientPath;

    /**
     * the element related to
     */
    private RvDEElement m_element;

    /**
     * The Project which contains the data
     */
    private final IRvProject m_project;

    /**
     * The eventual status of the volume
     */
    private RvClashManager.CLASH_STATUS m_status;

    /*********************/
    /*     CONSTANT      */
    /*********************/
    private static final String ID = "id";
    private static final String CLASS_ID = "classId";
    private static final String CLASH_ENABLE = "clashEnable";

    private static final String THRESHOLD = "threshold";
    private static final String TRANSIENT_FILE = "sourceFile";
    private static final String CLASH_ELEMENT_STATUS = "status";
    private static final String CLASH_ELEMENT_TYPE = "type";
    private static final String CLASH_ELEMENT_NAME = "name";

    /**
     * Built from a live element: starts in CLASH status with the manager's current threshold and
     * no source path.
     */
    public ClashDEElement(@NotNull RvDEElement element) {
        m_id = (int) element.id();
        m_bIsItem = element instanceof RvDEItem;
        m_transientPath = null;// the element comme from the database , but we just use its id
        m_element = element;
        m_project = element.getRelatedProject();
        m_status = RvClashManager.CLASH_STATUS.CLASH;
        m_threshold = RvClashManager.getInstance().getThreshold();
    }

    /**
     * Built from parsed json data; the element is resolved from the project's group structure by
     * id.
     */
    public ClashDEElement(Map<String, Object> data, @NotNull IRvProject project) {

        m_project = project;
        buildClashDEElement(data);

    }

    /**
     * Keys not listed are ignored; casts assume ID is an Integer, THRESHOLD a Double and
     * CLASH_ENABLE a boolean, and a null for these throws.
     */
    protected void buildClashDEElement(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // some property in  the json file may be empty
            switch (key) {
                case ID -> setId((Integer) value);
                case TRANSIENT_FILE -> setTransientPath(value);
                case CLASH_ENABLE -> setStatus(((boolean) value) ? RvClashManager.CLASH_STATUS.CLASH
                        : RvClashManager.CLASH_STATUS.NONE);
                // A present classId marks the entry as an item, a null one as a group.
                case CLASS_ID -> setbIsItem(value != null);
                case THRESHOLD ->    setThreshold((Double) value);
            }
        }

        // now we attach this element to RvDEItem
        attachedDEElement();
    }

    /**
     * Must run after the id and item flag are read, since both choose the lookup.
     */
    private void attachedDEElement() {

        final RvGroupStructure gS = m_project.getDE().getGroupStructure();
        if (isItem() ){
            setElement(gS.getItem(this.getId()));
        }else {
            setElement(gS.getItemGroupById(this.getId()));
        }


    }

    /*********************/
    /*   INTERFACE       */
    /*********************/

    public RvDEElement getElement() {
        return m_element;
    }

    private void setElement(RvDEElement element) {
        this.m_element = element;
    }

    public double getThreshold() {
        return m_threshold;
    }

    private void setThreshold(double threshold) {
        this.m_threshold = threshold;
    }

    public boolean isbIsParticipating() {
        if (m_status == RvClashManager.CLASH_STATUS.CLASH) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isItem() {
        return m_bIsItem;
    }

    private void setbIsItem(boolean bIsItem) {
        this.m_bIsItem = bIsItem;
    }

    private int getId() {
        return m_id;
    }

    private void setId(int id) {
        this.m_id = id;
    }

    private Path getTransientPath() {
        return m_transientPath;
    }

    private void setTransientPath(Object transientPath) {
        this.m_transientPath = RvUtilFrom.toPath(transientPath);
    }

    public RvClashManager.CLASH_STATUS getStatus() {
        return m_status;
    }

    private void setStatus(RvClashManager.CLASH_STATUS status) {
        this.m_status = status;
    }

    /**
     * this method for prepareIHM in RvClashStructureNode
     * use DE Item interface to get the name of the element
     */
    public String getName() {
        return m_element != null ? m_element.name() : "";
    }

    /**
     * Returns the value asked for by a table column; anything unknown is passed on to the element.
     */
    public Object invoke(String functionName, String... params){
        return switch (functionName){
            case CLASH_ELEMENT_STATUS     -> getStatus() == RvClashManager.CLASH_STATUS.CLASH ? true: false;
            case CLASH_ELEMENT_NAME       -> getName();
            case CLASH_ELEMENT_TYPE       -> m_element != null ? m_element.type() : null;
            case  "contextDependentType"  -> contextDependentType();
            case  "getStringStatus"       -> getStringStatus();
            default           -> {
                if (m_element != null){
                    yield m_element.invoke(functionName, params);
                } else
                    yield null;

            }
        };
    }

    private Object getStringStatus() {
        return getStatus() != null ? getStatus().toString() : "";
    }

    /**
     * For groups the group call's result is discarded; the element's own value is always returned.
     */
    private String contextDependentType() {
        if (this.m_element == null) {
            return null;
        }else if (this.m_element instanceof RvDEItemGroup){
            final RvDEItemGroup group = (RvDEItemGroup) m_element;
            group.contextDependentType();
        }
        return  this.m_element.contextDependentType();
    }


    /**
     *  change status from none to clash and otherwise
     */
    public void switchStatus() {
        if (getStatus() == RvClashManager.CLASH_STATUS.CLASH){
            this.setStatus(RvClashManager.CLASH_STATUS.NONE);
        }else {
            this.setStatus(RvClashManager.CLASH_STATUS.CLASH);
        }

        //update json
        RvClashManager.getInstance().writeClashObjectToJsonFile();
        // firexvent
        RvClashManager.getInstance().fireEventStatusChanged(this);
    }



}
