/*
 * Shows a list of RvPivot objects in a Swing JXTable and lets the user edit them, converting each
 * pivot's stored coordinates to the current coordinate system for display and back again on edit.
 * PivotPointManager builds the table model for one item, wraps it in the table, installs a
 * measurement cell editor, and passes add, refresh and lookup calls on to the model. The model
 * holds the pivot list, the index of the active row and the last pivot it saw in edit mode. Each
 * call to getValueAt reads the selection manager's current coordinate system. The nested enum
 * fixes the column layout: each constant's ordinal is its model column index.
 */
package components.pivotPointEdition;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvPivot;
import app.site.RvTransformations;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

import rv3D.NotNull;

import tuples.Points.Point3d;

import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

// Pivot point Manager
public class PivotPointManager {

    /**
     * Assigned only in the constructor, so the null checks in the forwarding methods below never
     * see null in the shown code.
     */
    private PivotPointTableModel m_tableModel;
    private final JXTable m_pivotPointsTable;
    private final RvDEItem m_item;

    // the model of the table
    static class PivotPointTableModel extends AbstractTableModel {

        private static final long serialVersionUID = -1849750454719642016L;

        // the list of pivot points
        List<RvPivot> m_listPivotPointRecords = new ArrayList<>();
        // the index of the current active pivot point
        private int m_currentActiveRecord = -1;
        // the pivot point currently being edited
        private RvPivot m_currentEditRecord = null;
        /**
         * Supplies the related project for the data-system conversions in toDisplayedCoords and
         * fromDisplayedCoords.
         */
        private RvDEItem m_item;

        public RvPivot getCurrentActiveRecord() {
            // An index of -1 means no row is active, and getRecord turns it into null.
            return getRecord(m_currentActiveRecord);
        }

        public RvPivot getCurrentEditRecord() {
            // Only getValueAt assigns this, when it reads the edit-mode cell, so it holds the last
            // pivot the table rendered in edit mode.
            return m_currentEditRecord;
        }

        public PivotPointTableModel(@NotNull RvDEItem item) {
            m_item = item;
        }

        public List<RvPivot> getlist() {
            // Returns the backing list itself, so outside changes fire no table event until
            // refresh is called.
            return m_listPivotPointRecords;
        }

        public RvPivot getRecord(int rowIndex) {
            // Only -1 maps to null; any other out-of-range index throws from List.get.
            return rowIndex == -1 ? null : m_listPivotPointRecords.get(rowIndex);
        }

        /**
         * @param record if null then a new empty pivot is added
         */
        public void addRecord(RvPivot record) {
            if (record == null) {
                record = new RvPivot();
            }
            m_listPivotPointRecords.add(record);

            // Reports a full data change rather than a row insert, so listeners reload every row.
            fireTableDataChanged();

        }

        @Override
        public boolean isCellEditable(int rowIndex, int colIndex) {
            final RvPivot pivot = getRecord(rowIndex);
            if (pivot == null) {
                return false;
            }
            // The active and public cells stay editable even on a pivot whose isEditable is false;
            // every other column follows that flag.
            switch (PivotPointColumn.get(colIndex)) {
                case activeColumn:
                case publicColumn:// always editable
                    return true;
                default:
                    break;
            }
            return pivot.isEditable();
        }

        // force a broadcast to any listeners that informs subscribers to reload the table. This is a convinience for
        // clients to do a hard-reset.
        public void refresh() {
            fireTableDataChanged();

        }

        /**
         * Removing a row shifts later rows down, so m_currentActiveRecord is moved with them, or
         * cleared when the active row itself is removed.
         */
        public void removeRow(int i) {
            // Example: with row 3 active, removing row 1 makes row 2 active, removing row 3 gives
            // -1, and removing row 5 leaves it at 3. m_currentEditRecord is not touched here.
            m_listPivotPointRecords.remove(i);
            if (i == m_currentActiveRecord) {
                m_currentActiveRecord = -1;
            } else if (i < m_currentActiveRecord) {
                m_currentActiveRecord--;
            }
            fireTableDataChanged();
        }

        /**
         * The pivot's x, y and z are stored values. Data-system pivots go through the project
         * conversion using cs, while other pivots use motorToReal, which does not use cs.
         */
        private Point3d toDisplayedCoords(@NotNull RvPivot pivot, RvCoordinateSystem cs) {
            final double xMotor = pivot.getX();
            final double yMotor = pivot.getY();
            final double zMotor = pivot.getZ();

            Point3d displayedCoords;
            if (pivot.isInDataSystem()) {
                // convert the coordinates to the current coordinate system frame
                displayedCoords = IRvProject.fromProjectDataToSystemReal(xMotor, yMotor, zMotor, m_item.getRelatedProject(), cs);
            } else {
                // convert the motor coordinates to real coordinates
                displayedCoords = RvTransformations.motorToReal(xMotor, yMotor, zMotor);
            }

            return displayedCoords;
        }

        /**
         * Reverses toDisplayedCoords. The branch follows the pivot's isInDataSystem flag at the
         * moment of the write.
         */
        private Point3d fromDisplayedCoords(@NotNull Point3d displayedCoords, RvCoordinateSystem cs, @NotNull RvPivot pivot) {
            Point3d coords;
            if (pivot.isInDataSystem()) {
                // convert the coordinates into the raw values (data project, as presented by the coordinates system manager)
                coords = IRvProject.fromSystemRealToProjectData(displayedCoords, cs, m_item.getRelatedProject());
            } else {
                // convert the coordinates into the motor values
                coords = RvTransformations.realToMotor(displayedCoords);
            }
            return coords;
        }

        /**
         * Reads the point back through getValueAt, so it uses the same conversion as the display.
         * Returns null if the row is out of range or any component is null, for example when
         * getValueAt caught an exception.
         */
        private Point3d getDisplayedCoords(int rowIndex) {
            // get displayed value
            if ((rowIndex >= 0) && (rowIndex < getRowCount())) {
                Double x = null, y = null, z = null;
                Object valCoord = getValueAt(rowIndex, PivotPointColumn.XColumn.ordinal());
                // Coordinate cells may hold an RvMeasurement or a boxed double; measurements
                // become plain metres.
                if (valCoord instanceof RvMeasurement) {
                    valCoord = ((RvMeasurement) valCoord).convertTo(UnitOfLength.METRE).doubleValue();
                }
                // Any other non-null type makes this cast throw, and setValueAt's catch then logs
                // it.
                x = (Double) valCoord;

                valCoord = getValueAt(rowIndex, PivotPointColumn.YColumn.ordinal());
                if (valCoord instanceof RvMeasurement) {
                    valCoord = ((RvMeasurement) valCoord).convertTo(UnitOfLength.METRE).doubleValue();
                }
                y = (Double) valCoord;

                valCoord = getValueAt(rowIndex, PivotPointColumn.ZColumn.ordinal());
                if (valCoord instanceof RvMeasurement) {
                    valCoord = ((RvMeasurement) valCoord).convertTo(UnitOfLength.METRE).doubleValue();
                }
                z = (Double) valCoord;
                if ((x != null) && (y != null) && (z != null)) {
                    Point3d displayedCoords = new Point3d(x, y, z);
                    return displayedCoords;
                }
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return m_listPivotPointRecords.size();
        }

        @Override
        public int getColumnCount() {
            // Ten columns are shown, ordinals 0 to 9. This relies on defaultColumn being the last
            // constant.
            return PivotPointColumn.values().length - 1;//to exclude the default column
        }

        @Override
        public String getColumnName(int columnIndex) {
            // An index outside the enum falls back to defaultColumn, whose name is the empty
            // string.
            return PivotPointColumn.get(columnIndex).getName();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return PivotPointColumn.get(columnIndex).getClassType();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final RvPivot pivot = getRecord(rowIndex);
            if (pivot == null) {
                return null;
            }

            try {
                // Fetched for every cell, including columns that are not coordinates. If it
                // throws, the cell is logged and shown as null.
                final RvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

                // Computed before the switch, so a conversion failure nulls the cell of any
                // column, not only X, Y and Z.
                final Point3d displayedCoords = toDisplayedCoords(pivot, currCS);
                boolean isEditMode;
                switch (PivotPointColumn.get(columnIndex)) {
                    case activeColumn:
                        // The active state comes from the row index and is not stored on the
                        // pivot, so at most one row shows true.
                        if (rowIndex == m_currentActiveRecord) {
                            return true;
                        }
                        return false;
                    case publicColumn:
                        return pivot.isPublic();
                    case idColumn:
                        return pivot.getId();
                    case nameColumn:
                        return pivot.getName();
                    case XColumn:
                        return displayedCoords.x;
                    case YColumn:
                        return displayedCoords.y;
                    case ZColumn:
                        return displayedCoords.z;
                    case inDataSysColumn:
                        return pivot.isInDataSystem();
                    case commentColumn:
                        return pivot.getComment();
                    case editModeColumn:
                        // only one element can be in edit mode
                        isEditMode = pivot.isInEditMode();
                        // update current edit record
                        if (isEditMode) {
                            // Rendering this cell is what records the edit pivot that setValueAt
                            // later turns off.
                            m_currentEditRecord = getRecord(rowIndex);
                        }
                        return pivot.isInEditMode();

                    default:
                        return null;
                }
            } catch (Exception e) {
                Rvlog.logger.error("Error in PivotPointTableModel.getValueAt" + e.getMessage());
                return null;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            try {
                // Unlike getRecord, an index of -1 throws here; the catch below logs it. The null
                // check covers null entries in the list.
                final RvPivot pivot = m_listPivotPointRecords.get(rowIndex);
                if (pivot == null) {
                    return;
                }

                // The current displayed point is taken first so that editing one axis keeps the
                // other two. Example: for displayed (1, 5, 7), setting X to 2 converts (2, 5, 7)
                // back to stored values.
                final Point3d displayedCoords = getDisplayedCoords(rowIndex);
                final RvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

                boolean update = true;
                switch (PivotPointColumn.get(columnIndex)) {
                    case activeColumn:
                        // Only true moves the active index; false leaves it unchanged.
                        boolean isActive = (boolean) value;
                        if (isActive) {
                            m_currentActiveRecord = rowIndex;
                        }

                        break;
                    case publicColumn:
                        boolean isPublic = (boolean) value;
                        pivot.setPublic(isPublic);
                        break;
                    case idColumn:
                        // The cast needs the value to be a Long.
                        pivot.setId((long) value);
                        break;
                    case nameColumn:
                        pivot.setName((String) value);
                        break;
                    case XColumn:
                        if (displayedCoords != null) {
                            if (value instanceof RvMeasurement) {
                                // Converted to metres, matching getDisplayedCoords, so displayed
                                // coordinates are metres.
                                value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
                            }
                            displayedCoords.x = (double) value;
                            final Point3d coord = fromDisplayedCoords(displayedCoords, currCS, pivot);
                            pivot.setPosition(coord);
                        }
                        break;
                    case YColumn:
                        if (displayedCoords != null) {
                            if (value instanceof RvMeasurement) {
                                value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
                            }
                            displayedCoords.y = (double) value;
                            final Point3d coord = fromDisplayedCoords(displayedCoords, currCS, pivot);
                            pivot.setPosition(coord);
                        }
                        break;
                    case ZColumn:
                        if (displayedCoords != null) {
                            if (value instanceof RvMeasurement) {
                                value = ((RvMeasurement) value).convertTo(UnitOfLength.METRE).doubleValue();
                            }
                            displayedCoords.z = (double) value;
                            final Point3d coord = fromDisplayedCoords(displayedCoords, currCS, pivot);
                            pivot.setPosition(coord);
                        }
                        break;
                    case inDataSysColumn:
                        // Changing the flag does not convert the stored coordinates, so the same
                        // stored numbers are then read through the other conversion.
                        boolean isInDataSys = (boolean) value;
                        pivot.setInDataSystem(isInDataSys);
                        break;
                    case commentColumn:
                        pivot.setComment((String) value);
                        break;
                    case editModeColumn:
                        boolean isEditMode = (boolean) value;
                        // Turns off the previously recorded edit pivot before switching this one
                        // on, keeping to one pivot in edit mode. The previous pivot's row is not
                        // reported as updated here.
                        if (isEditMode && m_currentEditRecord != null) {
                            // force prev to false before setting new Edit Mode
                            m_currentEditRecord.setInEditMode(false);
                        }
                        pivot.setInEditMode(isEditMode);
                        break;
                    default:
                        // Unknown columns fire no update event.
                        update = false;
                        break;
                }

                if (update) {
                    fireTableRowsUpdated(rowIndex, rowIndex);
                }
            } catch (Exception e) {
                Rvlog.logger.error("Error in PivotPointTableModel.setValueAt" + e.getMessage());
            }
        }

        /**
         * The declaration order is the model column order: getValueAt, setValueAt and
         * getDisplayedCoords index by ordinal.
         */
        public static enum PivotPointColumn {
            activeColumn("Actif", Boolean.class), publicColumn("Public", Boolean.class),
            idColumn("ID", long.class), nameColumn("Nom", String.class),
            XColumn("X", RvMeasurement.class), YColumn("Y", RvMeasurement.class),
            ZColumn("Z", RvMeasurement.class), inDataSysColumn("Global", Boolean.class),
            commentColumn("Description", String.class), editModeColumn("Editer", Boolean.class),
            defaultColumn("", null);

            private String name = "";
            private Class<?> classType = null;

            private PivotPointColumn(String name, Class<?> classType) {
                this.name = name;
                this.classType = classType;
            }

            /**
             * A linear scan. Unknown indices give defaultColumn, whose class type is null.
             */
            public static PivotPointColumn get(int index) {
                for (PivotPointColumn col : values()) {
                    if (col.ordinal() == index) {
                        return col;
                    }
                }
                return defaultColumn;
            }

            public String getName() {
                return name;
            }

            public int getIndex() {
                return ordinal();
            }

            public Class<?> getClassType() {
                return classType;
            }
        }
    }

    public PivotPointTableModel getPivotPointsTableModel() {
        return m_tableModel;
    }

    public JXTable getPivotPointsTable() {
        return m_pivotPointsTable;
    }

    /**
     * The model must exist before the table wraps it. Cells whose column class is RvMeasurement
     * (X, Y and Z) use the custom editor.
     */
    public PivotPointManager(@NotNull RvDEItem item) {
        m_item = item;
        m_tableModel = new PivotPointTableModel(m_item);
        m_pivotPointsTable = new JXTable(m_tableModel);
        // custom editor for measurement cells
        m_pivotPointsTable.setDefaultEditor(RvMeasurement.class, new MeasurementCellEditor());

    }

    public PivotPointTableModel getTableModel() {
        return getPivotPointsTableModel();
    }

    public List<RvPivot> getListOfPivotPointRecords() {
        return getPivotPointsTableModel().getlist();
    }

    /**
     * Zero preferred, minimum and maximum widths hide the column while it stays in the model. The
     * index is a position in the table's column model.
     */
    public void setColumInvisible(int columnIndex) {
        if (getPivotPointsTableModel() == null) {
            return;
        }
        final TableColumnModel columnModel = getPivotPointsTable().getColumnModel();
        columnModel.getColumn(columnIndex).setPreferredWidth(0);
        columnModel.getColumn(columnIndex).setMinWidth(0);
        columnModel.getColumn(columnIndex).setMaxWidth(0);
    }

    public void refresh() {
        PivotPointTableModel model = getPivotPointsTableModel();
        if (model != null) {
            model.refresh();
        }
    }

    public void addPivotPoint(RvPivot rec) {
        PivotPointTableModel model = getPivotPointsTableModel();
        if (model != null) {
            model.addRecord(rec);
        }
    }

    public void setActiveRecordIndex(int selectedPivotIndex) {
        // Writes the index directly, with no bounds check and no table event, so the active cell
        // shows the change only after a repaint or refresh.
        m_tableModel.m_currentActiveRecord = selectedPivotIndex;
    }

    public int getActiveRecordIndex() {
        return m_tableModel.m_currentActiveRecord;
    }

    /**
     * Has the same -1-to-null rule as the model's getRecord.
     */
    public RvPivot getRecord(int rowindex) {
        PivotPointTableModel model = getPivotPointsTableModel();
        if (model != null) {
            return model.getRecord(rowindex);
        }
        return null;
    }

}
