/*
 * Wraps the configuration manager built by RvTaskManager.dispatchEvent and reads the type and
 * status back from it, giving 0 for both when it holds no manager. The status string joins them as
 * "type.status", for example "2.3" for the followup all-done event, which is exactly the case
 * isFinish reports as true.
 */
package tasks.taskmanager;

import util.orga.RvConfigurationManager;

public class RvTaskManagerEvent {
    private RvConfigurationManager dataManager = null;
    
    public RvTaskManagerEvent (RvConfigurationManager dataManager) {
        this.dataManager = dataManager;
    }//constructor
    
    public RvConfigurationManager dataManager() {
        return dataManager;
    }//dataManager
    
    public int getType() {
        if(dataManager == null) {
            return 0;
        }
        return (int)dataManager.getConfigurationItem("EVENT TYPE");
    }//getType

    public int getStatus() {
        if(dataManager == null) {
            return 0;
        }
        return (int)dataManager.getConfigurationItem("EVENT STATUS");
    }//getStatus

	public String getStatusString(){
		return String.valueOf(getType()) + "." + String.valueOf(getStatus());
	}
	
    public Boolean isFinish() {
        if(getType() == 2 && getStatus() == 3) return true; // Cf RvTaskManager.java
        return false;
    }//true when the whole milestones of all tasks are done.    
}//class RvTaskManagerEvent
