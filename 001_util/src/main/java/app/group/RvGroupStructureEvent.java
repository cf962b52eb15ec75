/*
 * Carries the details of one group-structure change to listeners. The item event type and the
 * light-operation flag are fixed at construction. The source item, structure node, affected groups
 * and items, modification detail, matrix and flags are optional and set afterwards. Each setter
 * returns the same instance, so a sender can chain calls straight after the constructor. Fields
 * that are never set stay null or false, so readers must allow for both.
 */
package app.group;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;

import java.util.List;

import rv3D.NotNull;

import tuples.Matrices;

public class RvGroupStructureEvent {

    /**
     * Stages an operation can be reported in; an event reports UNKNOWN until setStage is called.
     */
    public enum EventStage {UNKNOWN, BEGIN, MIDDLE, END, ABORT}

    private boolean bUpdateDB;

    private RvDEItem item;

    private final boolean isLightOperation;
    /**
     * Kept non-null by starting at UNKNOWN, but setStage stores whatever it is given, so callers
     * must not pass null.
     */
    @NotNull
    private EventStage stage = EventStage.UNKNOWN;
    private RvGroupStructureNode node;
    private List<RvDEItemGroup> concernedGroups;
    private List<RvDEItem> concernedItems;
    private RvDEItemGroup.GroupModificationDetail modifDetail;
    /**
     * Final, so the type can only be chosen through a constructor.
     */
    private final RvDEItemEvent.Type m_type;
    /**
     * Null unless setMatrix is called; isRelative is a separate flag the sender sets alongside it.
     */
    private Matrices.Mat4d matrix;
    private boolean isRelative;
    @Deprecated
    private boolean isInnerSystem;

    public RvDEItemEvent.Type type() {
        return m_type;
    }

    public List<RvDEItemGroup> getConcernedGroups() {
        return concernedGroups;
    }

    public RvDEItemGroup.GroupModificationDetail getModifDetail() {
        return modifDetail;
    }

    public RvGroupStructureEvent setModifDetail(RvDEItemGroup.GroupModificationDetail modifDetail) {
        this.modifDetail = modifDetail;
        return this;
    }

    public RvGroupStructureEvent setUpdateDB(boolean bUpdateDB) {
        this.bUpdateDB = bUpdateDB;
        return this;
    }

    public RvGroupStructureEvent setConcernedGroups(List<RvDEItemGroup> concernedGroups) {
        this.concernedGroups = concernedGroups;
        return this;
    }

    public RvGroupStructureEvent setConcernedItems(List<RvDEItem> concernedItems) {
        this.concernedItems = concernedItems;
        return this;
    }

    public RvGroupStructureEvent setItem(RvDEItem item) {
        this.item = item;
        return this;
    }

    public RvGroupStructureEvent setNode(RvGroupStructureNode node) {
        this.node = node;
        return this;
    }

    public List<RvDEItem> getConcernedItems() {
        return concernedItems;
    }

    /***
     * @see #getConcernedItems()
     * @see #getConcernedGroups()
     * @return null is possible
     */
    public RvGroupStructureNode getGroupStructureNode() {
        return node;
    }

    /***
     * source item of the event
     * @return
     */
    public RvDEItem item() {
        return item;
    }

    public boolean isLightOperation() {
        return isLightOperation;
    }

    public EventStage getStage() {
        return stage;
    }

    public RvGroupStructureEvent setStage(EventStage stage) {
        this.stage = stage;
        return this;
    }

    public Matrices.Mat4d getMatrix() {
        return matrix;
    }

    public RvGroupStructureEvent setMatrix(Matrices.Mat4d matrix) {
        this.matrix = matrix;
        return this;
    }

    public boolean isRelative() {
        return isRelative;
    }

    public RvGroupStructureEvent setRelative(boolean val) {
        this.isRelative = val;
        return this;
    }

    public boolean isInnerSystem() {
        return isInnerSystem;
    }

    public RvGroupStructureEvent setInnerSystem(boolean val) {
        this.isInnerSystem = val;
        return this;
    }

    /**
     * Shorthand for a non-light operation of the given type.
     */
    public RvGroupStructureEvent(RvDEItemEvent.Type type) {
        this(type, false);
    }

    public RvGroupStructureEvent(RvDEItemEvent.Type type, boolean isLightOperation) {
        this.m_type = type;
        this.isLightOperation = isLightOperation;
    }
}
