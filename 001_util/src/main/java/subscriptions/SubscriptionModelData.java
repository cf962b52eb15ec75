/*
 * Presents a list of subscription records as a Swing table, one row per record and one column per
 * constant of the nested column enum, in declaration order. Cell values come from the record
 * getters chosen by a switch on the column. Only the selection checkbox can be edited: a change is
 * sent as an ignore or subscribe action to the subscription manager, and then the row is
 * repainted. The list is kept as given, so changes made elsewhere show only after refresh().
 */
package subscriptions;

import app.appstate.RvAppState;
import app.de.RvTransientData;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * DE membre
 * <ul>
 * <li> m_data : La matrice des donnees d'abonnement
 * </ul>
 * 
 *
 */
class SubscriptionModelData extends AbstractTableModel {

	private static final long serialVersionUID = -1849750454719642016L;

	/**
	 * Tableau des donnees
	 */
	private final List<SubscriptionObject> m_data;

	/**
	 * Classe de definition des colonnes de la vue.<br>
	 * classtype : Indique le type de colonne (contient le type de donnee dans la
	 * colonne)
	 * 
	 */
	public enum SubscriptionColumn {

		/**
		 * The column index is the constant's ordinal, so reordering these constants reorders both
		 * the headers and the values.
		 */
		idColumn("Id", long.class),
		selectionColumn("", Boolean.class),
		chargeColumn(RvTranslation.getString("SubscriptionsManager.ttc.load"), Boolean.class),
		stateColumn(RvTranslation.getString("SubscriptionsManager.ttc.state"), ShareState.class),
		fileNameColumn(RvTranslation.getString("SubscriptionsManager.ttc.fileName"), Path.class),
		nameColumn(RvTranslation.getString("SubscriptionsManager.ttc.name"), String.class),
		originColumn(RvTranslation.getString("SubscriptionsManager.ttc.origine"), String.class),
		dateColumn(RvTranslation.getString("SubscriptionsManager.ttc.date"), Date.class), // date d'export
		projectNameColumn(RvTranslation.getString("SubscriptionsManager.ttc.projectName"), String.class), // nom projet
		projectIdColumn(RvTranslation.getString("SubscriptionsManager.ttc.projectId"), String.class), // id projet
		originUserColumn(RvTranslation.getString("SubscriptionsManager.ttc.originUser"), String.class), // utilisateur
		importedIdColumn(RvTranslation.getString("SubscriptionsManager.ttc.importedId"), long.class),
		filteredColumn(RvTranslation.getString("SubscriptionsManager.ttc.filtered"), boolean.class),
		ignoredColumn(RvTranslation.getString("SubscriptionsManager.ttc.ignored"), boolean.class),
		subscriptionState(RvTranslation.getString("SubscriptionsManager.ttc.validationState"), String.class),
		caseColumn(RvTranslation.getString("Dialog_NewShare.ttc.Affaire"), String.class),
		/**
		 * This must stay last, because getColumnCount drops exactly one constant from the count;
		 * it is also returned for indexes that are out of range.
		 */
		defaultColumn(RvTranslation.getString("SubscriptionsManager.ttc.existence"), null) {
			@Override
			public int getIndex() {
				return -1;
			}
		}; // default

		private String name = "";
		
		private Class<?> classType = null;

		SubscriptionColumn(String name, Class<?> classType) {
			this.name = name;
			this.classType = classType;
		}

		/**
		 * With 17 constants, indexes 0 to 16 map directly (16 is defaultColumn itself), and 17 or
		 * more fall back to defaultColumn; a negative index throws instead.
		 */
		public static SubscriptionColumn get(int index) {

			if (SubscriptionColumn.values().length > index) {
				return SubscriptionColumn.values()[index];
			}
			return SubscriptionColumn.defaultColumn;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return index dans le tableau
		 */
		public int getIndex() {
			return ordinal();
		}

		/**
		 * @return the type in the column
		 */
		public Class<?> getClassType() {
			return classType;
		}

	}

	public SubscriptionModelData(List<SubscriptionObject> data) {
		m_data = data;
	}

	public void refresh() {
		this.fireTableDataChanged();
	}

	//
	// Implements DE AbstractTableModel
	//
	@Override
	public int getRowCount() {
		return m_data.size();
	}

	@Override
	public int getColumnCount() {
		// 17 constants minus 1 gives 16 visible columns, indexes 0 to 15.
		return SubscriptionColumn.values().length -1; // on retire le defaultValue
	}

	@Override
	public String getColumnName(int columnIndex) {
		return SubscriptionColumn.get(columnIndex).getName();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return SubscriptionColumn.get(columnIndex).getClassType();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			SubscriptionObject theObject = m_data.get(rowIndex);
			switch (SubscriptionColumn.get(columnIndex)) {
				case idColumn:
					return theObject.getOriginGroupId();
				case selectionColumn:
					// The checkbox is the inverse of the ignored flag, so ticked means subscribed.
					return theObject.isIgnored() ? false: true;
				case chargeColumn:
					return theObject.isLoaded(false);
				case stateColumn:
					if (theObject.isIgnored()) return SubscribeAction.IGNORE ;
					return theObject.getStatePull();
				case fileNameColumn:
					return theObject.getPath();
				case nameColumn:
					return theObject.getGroupname();
				case originColumn:
					return theObject.getSharedAsUser();
				case dateColumn:
					return theObject.getDateModifiedGroup(false);
				case projectNameColumn:
					return theObject.getProjectname();
				case projectIdColumn:
					return theObject.getProjectid();
				case originUserColumn:
					return theObject.getOriginUser();
				case importedIdColumn:
					return theObject.getImportedGroupID();
				case filteredColumn:
					return theObject.isFiltered();
				case ignoredColumn:
					return theObject.isIgnored();
				case subscriptionState:
					// A record with no validation state shows an empty string instead of a name.
					return theObject.getValidationState() == null ? "" : theObject.getValidationState().getName();
				case caseColumn:
					return theObject.getCaseNumber();
				default :
					return null;
			}
		}
		catch (Exception e) {
			// Any failure, such as a row index past the list end, is only logged at debug level,
			// and the cell shows null.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return null;
	}

	/**
	 * Unlike getValueAt, this throws when the row index is out of range.
	 */
	public SubscriptionObject getRecord(int rowIndex) {
		return m_data.get(rowIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		if (columnIndex == SubscriptionColumn.selectionColumn.getIndex())
		{
			SubscriptionObject theObject = m_data.get(rowIndex);
			RvTransientData data = theObject.getTransientData();
			// Records with no transient data can always be toggled.
			if (data == null) {
				return true;
			}

			// The action checked is the one a click would cause: an ignored record would be
			// subscribed, and a subscribed one ignored.
			SubscribeAction actionType = theObject.isIgnored() ? SubscribeAction.SUBSCRIBE : SubscribeAction.IGNORE; 
			return SubscriptionsManager.canProcess(theObject, actionType);
		}

		return false ;
	}


	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		try {
			SubscriptionObject sub = m_data.get(rowIndex);
			boolean update = true;
			switch (SubscriptionColumn.get(columnIndex)) {
				case selectionColumn:
					// Unchecking (false) gives IGNORE and checking gives SUBSCRIBE; a null value
					// fails the unboxing and ends in the catch below.
					boolean bIgnore = !(boolean) aValue ;
					SubscribeAction actionType = bIgnore ? SubscribeAction.IGNORE : SubscribeAction.SUBSCRIBE;
					RvAppState.getCurrent().getSubscriptionMan().processAction(sub, actionType);
					break;
				case defaultColumn:
				default:
					update = false;
					break;
			}
			// Only the selection column notifies listeners, and only for the one edited row.
			if (update) {
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
}
