package planning.my4DElement.tasks;

import app.RvGenericEvent;

/** Event envoye par la structure de tache en cas de modifications de celle ci
 */
public class RvMy4DTaskStructureEvent extends RvGenericEvent
{
	/**  Constructor 
	 */
	public RvMy4DTaskStructureEvent()
	{
	}

}
