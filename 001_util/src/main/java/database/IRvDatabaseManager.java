package database;

import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureListener;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.sql.Connection;
import java.util.List;

import pov.RvLocator;

import util.orga.RvConfigurationManager;

/**
 * Describes the generic methods that need to be implemented in order to support multiple databases.
 *  
 * This interface is used to provide a logical abstraction between the application code, and the DB-manager specific implementation.
 */
public interface IRvDatabaseManager extends RvDEItemListener, RvDEListener, RvGroupStructureListener {

	/**
	 * Initializes and establishes a connection with the database.
	 *  
	 * @return The connection to the database.
	 */
	public Connection establishDBConnection();

	/**
	 * Creates a record for the given user in the USER table, if no such record exists.
	 * 
	 * @param userName Name of the user.
	 */
	public void createUserIfNeeded(String dbKey, String userName);

	/**
	 * Creates an empty DE.
	 * 
	 * @param deName Name of the DE to be created.
	 * @return The DEID of the DE just created.
	 */
	public int createEmptyDE(String dbKey, String deName);

	/**
	 * Returns the user name based on the user id.
	 * 
	 * @param userId The ID of the user to be looked up.
	 * @return The Name of the user.
	 */
	public String getUserName(String dbKey, int userId);

	/**
	 * Returns the user Id based on the user name.
	 * 
	 * @param userName The name of the user to be looked up.
	 * @return The ID of the user.
	 */
	public int getUserId(String dbKey, String userName);

	/**
	 * Creates a duplicate of a DE.
	 * 
	 * @param deId ID of the DE to duplicate.
	 * @param deName Name of the DE.
	 * @param user User accessing the DB.
	 * @return The deId of the new DE.
	 */
	public int createCopyDE(String dbKey, int deId, String deName, String user);

	/**
	 * Returns the maximum value inside a specific table, for a specific column.
	 */
	public int getMaxId(String dbKey, String table, int field);

	/**
	 * Compute The Number Of Items Inside The DE Project Current Group, For A Given Type.
	 */
	public int getNbItemsOfType(String dbKey, int idType, int gidGroup);
	
	/**
	 * Adds a group in the database.
	 * 
	 * @param group	The group to add in the database.
	 * @param bOverrideCheckout indicates if a group can be added in the database if it is currently checked out
	 */
	public void addGroupInDataBase(RvDEItemGroup group, boolean bOverrideCheckout);
	
	/**
	 * Adds a DEItem in the database.
	 * 
	 * @param DGItem	The DEItem to add in the database.
	 * @throws Exception The exception
	 */
	public void addDEItemInDataBase(RvDEItem DGItem, boolean allowTmp) throws Exception;
	/**
	 * Deletes groups in the database.
	 * 
	 * @param groups	The groups to delete from the database.
	 */
	public void deleteGroups_DUM(List<RvDEItemGroup> groups);
	
	/**
	 * Deletes DEItems in the database.
	 * 
	 * @param DEItems		The DEItems to remove from the database.
	 * @param description	The user given description of the deletion
	 */
	public void deleteDEItems_DUM(List<RvDEItem> DEItems, String description);

	/**
	 * Updates a DEItem
	 * 
	 * @param DEItem	The DEItem to update
	 * @param DEItemFields	The fields of the DEItem to update
	 */
	public void updatePartialDEItem(RvDEItem DEItem, List<String> DEItemFields);
	/**
	 * Updates a list of DEItems
	 * 
	 * @param DEItems	The DEItems to update
	 * @param mgrFieldsToUpdate	Field of all DEItems to update
	 */
	public void updatePartialDEItems(List<RvDEItem> DEItems, RvConfigurationManager mgrFieldsToUpdate);
	
	/**
	 * Commits all transactions so far
	 */
	public void commitAllTransactions();

	/**
	 * Shut-down database engine
	 */
	public boolean shutdownDatabase(String dbKey);
	
	/**
	 * Retrieves a DEItem from the database that corresponds to the given ID. 
	 * @param DEItemId ID of the DEItem to retrieve
	 * @return The corresponding Item or <b><i>null</b></i> if none
	 */
	public Object getItem(int DEItemId);
	
	/**
	 * Retrieves the specific data of a DEItem (POV, non DEItem, Group, Source, Reference) from the database that corresponds to the given ID. 
	 * @param DEItemId ID of the DEItem to retrieve
	 * @return XML RvDEItem string representation.
	 */
	public String getItemSpecificData(int DEItemId);
	
	/**
	 * Check if a locator exists in the database.
	 */
	public boolean locatorExists(RvLocator loc);

	/**
	 * Updates the given field for the given locator.
	 * 
	 * @param loc Locator to update.
	 * @param fieldName	Field to update.
	 */
	public void updatePartialLocator(RvLocator loc, String fieldName);

	/**
	 * Updates the given fields for the given locator.
	 * 
	 * @param loc Locator to update.
	 * @param restrictedFields List of fields to update.
	 */
	public void updatePartialLocator(RvLocator loc, List<String> restrictedFields);

	/**
	 * Updates the given field for the given group.
	 * 
	 * @param group	The group to update.
	 * @param groupField The group field to update
	 * @param bForceUpdate the database will be updated even if the group is not checked-out by the current user 
	 */
	public void updatePartialGroup(RvDEItemGroup group, String groupField, boolean bForceUpdate);
	
	/**
	 * Updates the given fields for the given group.
	 * 
	 * @param group	The group to update.
	 * @param groupFields The group fields to update
	 * @param bForceUpdate the database will be updated even if the group is not checked-out by the current user 
	 */
	public void updatePartialGroup(RvDEItemGroup group, List<String> groupFields, boolean bForceUpdate);
	
	/**
	 * Adds a virtual locator to the database and updates the U_CONFIG table.
	 * 
	 * @param locator The locator to add to the database.
	 * @return True if the operation was successful.
	 */
	public boolean addVirtualLocatorToDB(RvLocator locator);

	/**
	 * Removes a virtual locator from the database (but not the U_CONFIG table).
	 * 
	 * @param locator	The locator to remove.
	 * @param project	The current project.
	 * @return True if the operation was successful.
	 */
	public boolean removeVirtualLocatorFromDB(RvLocator locator, RvProject project);

	public void setMaxIdDEItem(int id);
	public void setMaxIdDEItemGroup(int id);
	
	/**
	 * Gets all locators with source type ALS3D_USER.
	 * 
	 * @param siteStructure SiteStructure needed to create the locator.
	 * @return A list of locators with source type ALS3D_USER.
	 */
	public List<RvLocator> getAllUserDefinedLocators(RvSiteStructure siteStructure);
}
