/*
 * Groups tasks by their start milestone, then runs the milestones in order, with a cap per
 * milestone on how many tasks may run at once. initialize builds one configuration manager per
 * milestone, holding a "TASKS" list and a matching "STARTED FLAGS" list, and subscribes the
 * manager to every task. start() launches milestone 0. After that, each completion, cancellation
 * or resume of a task calls followup, which starts more unstarted tasks of the current milestone
 * up to the cap. Once every task in that milestone is done or cancelled, followup starts the next
 * milestone. Outcomes reach registered listeners as events that carry the type, status, milestone
 * index, global progress and sometimes the task.
 */
package tasks.taskmanager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvTaskManager implements RvTaskListener {
    /**
     * Status codes sent with EVENT_TYPE_FOLLOWUP events and returned by followup;
     * RvTaskManagerEvent.isFinish checks for type 2 with status 3, which is
     * FOLLOWUP_SUCCESSFULL_ALL_DONE.
     */
    public static final int FOLLOWUP_SUCCESSFULL_IDLE = 1;
    public static final int FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED = 2;
    public static final int FOLLOWUP_SUCCESSFULL_ALL_DONE = 3;
    public static final int FOLLOWUP_SUCCESSFULL_TASK_COMPLETED = 4;//intermediate event sent when a task is completed, before the final followup event
    public static final int FOLLOWUP_FAILED_MILESTONE_NULL = 5;
    public static final int FOLLOWUP_FAILED_MANAGER_NULL = 6;
    public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_INDEX_OUT_OF_BOUND = 7;
    public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL = 8;
    public static final int FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY = 9;
    
    /**
     * Return codes of startMilestone, also sent as the status of EVENT_TYPE_START_MILESTONE
     * events; their values overlap the followup codes, so a listener must check the event type
     * before reading the status.
     */
    public static final int START_MILESTONE_SUCCESSFULL = 1;
    public static final int START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND = 2;
    public static final int START_MILESTONE_FAILED_MANAGER_NULL = 3;
    public static final int START_MILESTONE_FAILED_TASK_LIST_EMPTY = 4;

    /**
     * Values stored under "EVENT TYPE" in every dispatched event.
     */
    public static final int EVENT_TYPE_START_MILESTONE = 1;
    public static final int EVENT_TYPE_FOLLOWUP = 2;
    
    /**
     * Name of the single milestone created when the constructor gets no milestone list or an empty
     * one.
     */
    private static final String firstMilestoneDefaultName = "START";
    /**
     * Cap used for that default milestone when no cap list, or an empty one, is supplied.
     */
    private static final int nbMaxRunningTasksAllowedDefault = 1;
    
    //
    // -------------------------
    // data members
    // -------------------------
    //
    private List<RvTask> taskList = new ArrayList<RvTask>();//keep a list of all tasks
    /**
     * Returns the internal list itself, not a copy; taskCompleted uses its size to compute
     * progress and its contents to check task ownership.
     */
    public List<RvTask> getTaskList() {
        return taskList;
    }
    /**
     * Returns null for an unknown milestone name, and also for a listed milestone that got no task
     * in initialize, because the "TASKS" list is only stored when a first task is put there.
     */
    public List<RvTask> getTaskList(String milestone) {
        RvConfigurationManager mgr = (RvConfigurationManager)milestoneManager.getConfigurationItem(milestone);
        if(mgr == null) {
            return null;
        }
        return (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
    }

    /**
     * Milestone names in execution order; position i here pairs with position i of
     * nbMaxRunningTasksAllowedPerMilestone.
     */
    private List<String> orderedMilestoneList = new ArrayList<String>();
    private List<Integer> nbMaxRunningTasksAllowedPerMilestone = new ArrayList<Integer>();
    
    /**
     * Position in orderedMilestoneList of the milestone being run; set by startMilestone and read
     * by followup and by every dispatched event.
     */
    private int currentMilestoneIndex = 0;
    
    /**
     * Maps each milestone name to its own configuration manager, which holds the "TASKS" and
     * "STARTED FLAGS" lists for that milestone.
     */
    private RvConfigurationManager milestoneManager = new RvConfigurationManager();
    
    /**
     * Share of tasks completed, raised by 1/taskList.size() on each completion; with 4 tasks it
     * reads 0.25, 0.5, 0.75 and then 1.0.
     */
    private double globalProgress = 0;
    
    //
    // -------------------------
    // Listeners management
    // -------------------------
    //
    private final EventListenerList m_listeners = new EventListenerList();
    /**
     * A listener that is already registered (same reference) is not added again, so each listener
     * gets every event just once.
     */
    public void addListener(RvTaskManagerListener l) {
        RvTaskManagerListener[] listeners = m_listeners.getListeners(RvTaskManagerListener.class);
        for(int i = 0; i < listeners.length; i++)
            if(listeners[i] == l)
                return;
        m_listeners.add(RvTaskManagerListener.class, l);
    }//addListener
    
    public void removeListener(RvTaskManagerListener l) {
        m_listeners.remove(RvTaskManagerListener.class, l);
    }//removeListener

    //remove all listeners !
    public void removeAllListeners() {
        if(m_listeners == null) return;
        RvTaskManagerListener[] listeners = m_listeners.getListeners(RvTaskManagerListener.class);
        for(int i = 0; i < listeners.length; i++) {
            m_listeners.remove(RvTaskManagerListener.class, listeners[i]);
        }
    }//removeAllListeners

    public RvTaskManagerListener[] getListeners() {
        return m_listeners.getListeners(RvTaskManagerListener.class);
    }//getListeners
    
    /**
     * Gives every milestone the same cap, or gives a single entry when no milestones are given,
     * which initialize then uses for the default milestone; for example, 3 milestones with cap 2
     * give [2, 2, 2].
     */
    public RvTaskManager(List<RvTask> taskList,
                         List<String> milestoneList,
                         int nbMaxRunningTasksAllowed) {
        List<Integer> nbMaxRunningTsks = new ArrayList<Integer>();
        if((milestoneList == null) || (milestoneList.size() == 0)) {
            nbMaxRunningTsks.add(nbMaxRunningTasksAllowed);
        }
        else {
            for(int i = 0; i < milestoneList.size(); i++) {
                nbMaxRunningTsks.add(nbMaxRunningTasksAllowed);
            }
        }
        
        initialize(taskList,
                   milestoneList,
                   nbMaxRunningTsks);
    }//constructor
    
    /**
     * The cap list is copied as it is and read by milestone position in startMilestone and
     * followup, so it needs at least one entry per milestone.
     */
    public RvTaskManager( List<RvTask> taskList,
            List<String> milestoneList,
            List<Integer> nbMaxRunningTasksAllowedPerMilestone )
    {
		initialize(taskList,
		milestoneList,
		nbMaxRunningTasksAllowedPerMilestone);
    }//constructor
    
    /**
     * Copies the inputs into fresh lists, so later changes to the caller's lists don't alter the
     * plan; taskList must not be null, since addAll is called on it.
     */
    private void initialize( List<RvTask> taskList,
							 List<String> milestoneList,
							 List<Integer> nbMaxRunningTasksAllowedPerMilestone )
    {
		this.taskList = new ArrayList<RvTask>();
		this.taskList.addAll(taskList);
		
		orderedMilestoneList = new ArrayList<String>();
		this.nbMaxRunningTasksAllowedPerMilestone = new ArrayList<Integer>();
		if(milestoneList != null) {
        	orderedMilestoneList.addAll(milestoneList);
        	// The cap list is copied only alongside a non-null milestone list, and in that case it
        	// must also be non-null.
        	this.nbMaxRunningTasksAllowedPerMilestone.addAll(nbMaxRunningTasksAllowedPerMilestone);
		}
        
        //check if there's at least one milestone
        if(orderedMilestoneList.size() == 0) {
            // With no milestones, a single default milestone is created, capped by the first
            // supplied cap if there is one, otherwise by 1.
            orderedMilestoneList.add(firstMilestoneDefaultName);
            if((nbMaxRunningTasksAllowedPerMilestone == null) || (nbMaxRunningTasksAllowedPerMilestone.size() == 0)) {
                this.nbMaxRunningTasksAllowedPerMilestone.add(nbMaxRunningTasksAllowedDefault);
            }
            else {
                this.nbMaxRunningTasksAllowedPerMilestone.add(nbMaxRunningTasksAllowedPerMilestone.get(0));
            }
        }
        
        //first of all, create the complete milestone data structure
        milestoneManager = new RvConfigurationManager();
        {
            //add one data manager per milestone
            for(String milestone : orderedMilestoneList) {
                // A manager is created for every milestone before tasks are placed, so that the
                // loop below can look up each task's milestone by name.
                RvConfigurationManager mgr = new RvConfigurationManager();
                milestoneManager.setConfigurationItem(milestone, mgr);
            }
            
            //now put each tasks to its own startMilestone
            for(RvTask task : this.taskList) {
                // A task with no start milestone goes to the first milestone; a name that is not
                // in the list has no manager here, so mgr would be null.
                String startMilestone = task.startMilestone();
                if(task.startMilestone() == null) {//no startMilestone set for this task
                    startMilestone = orderedMilestoneList.get(0);
                }
                RvConfigurationManager mgr = (RvConfigurationManager)milestoneManager.getConfigurationItem(startMilestone);
                List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
                if(tasksInThisMilestone == null) {
                    tasksInThisMilestone = new ArrayList<RvTask>();
                    mgr.setConfigurationItem("TASKS", tasksInThisMilestone);
                }
                tasksInThisMilestone.add(task);
                // The subscription lets this task's completion, cancellation and resume drive
                // followup.
                task.addListener(this);
            }//for
            
            //add one more flag-data manager
            //to know if tasks in this milestone have already been started
            for(String milestone : orderedMilestoneList) {
                // Each milestone that has tasks gets flags in the same order as its TASKS list,
                // all false at first; startMilestone and followup set a flag to true when they
                // launch the task at that position.
                RvConfigurationManager mgr = (RvConfigurationManager)milestoneManager.getConfigurationItem(milestone);
                List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
                if(tasksInThisMilestone != null) {
                    List<Boolean> startedFlags = new ArrayList<Boolean>();
                    for(RvTask task : tasksInThisMilestone) {
                        startedFlags.add(false);
                    }//for
                    mgr.setConfigurationItem("STARTED FLAGS", startedFlags);
                }
            }//for
        }//init milestone manager
    }//initialize
    

    //
    // -------------------------
    // Business management
    // -------------------------
    //
    public void deallocate() {
        //clear the internal task list (contains references to all RvTasks so they won't get deallocated until we remove all now)
        if(taskList != null) {
            // After deallocate the manager must not be started or followed up again, because
            // start, followup and nbTasksCurrentlyRunning read these fields.
            taskList.clear();
            taskList = null;
        }
        
        //clear the milestones list
        if(orderedMilestoneList != null) {
            orderedMilestoneList.clear();
            orderedMilestoneList = null;
        }
        
        //clear the milestones MaxnbRunningTasks list
        if(nbMaxRunningTasksAllowedPerMilestone != null) {
            nbMaxRunningTasksAllowedPerMilestone.clear();
            nbMaxRunningTasksAllowedPerMilestone = null;
        }
        
        //clear the milestones manager
        if(milestoneManager != null) {
        	milestoneManager.removeAllConfigurationItems();
            milestoneManager = null;
        }
        
        //finally remove all listeners so that we have no deallocation issues
        removeAllListeners();
    }//deallocate
     
    /**
     * Returns null only when the list is null or empty; an index outside a non-empty list makes
     * get throw IndexOutOfBoundsException, which getEventString catches.
     */
    public String milestone(int index) {//access the previously registered task manager ordered milestone list
        String str = null;
        if(!RvUtil.isNullOrEmpty(orderedMilestoneList)) {
            str = orderedMilestoneList.get(index);
        }
        return str;
    }//milestone(int)
    
    public List<String> milestones() {//access the previously registered task manager ordered milestone list
        // Returns the live internal list, not a copy.
        return orderedMilestoneList;
    }//milestones()

    public int start() {
        // Launches the first milestone; later milestones are started from followup.
        return startMilestone(0);
    }
    
    /**
     * Returns START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND when the index is past the last milestone;
     * followup reads that as all milestones finished. Any other path ends in
     * START_MILESTONE_SUCCESSFULL.
     */
    public int startMilestone(int milestoneIndex) {
        
        //check if there is any tasks for this particular milestone, and also check if it is a valid milestone index
        if((RvUtil.isNullOrEmpty(orderedMilestoneList) && milestoneIndex > 0) //if list null, only milestone with index 0 is valid
            || milestoneIndex >= orderedMilestoneList.size()) { //otherwise milestone index must be within bounds !
            return START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND;
        }
        
        // Set before the skip recursion below, so that events and later followup calls refer to
        // the milestone that is really running.
        currentMilestoneIndex = milestoneIndex;
        
        String currentMilestone = milestone(currentMilestoneIndex);
        RvConfigurationManager mgr= (RvConfigurationManager)milestoneManager.getConfigurationItem(currentMilestone);

        
        //check if the dataManager exist for this milestone, otherwise skip to the next one
        if(mgr == null) {
            dispatchEvent(EVENT_TYPE_START_MILESTONE, START_MILESTONE_SUCCESSFULL);
            return startMilestone(milestoneIndex + 1);
        }
        List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
        
        int nbTasksInThisMilestone = 0;
        if(tasksInThisMilestone != null) {
        	nbTasksInThisMilestone = tasksInThisMilestone.size();
        }
        // An empty milestone sends a start event and recurses into the next one; for example, with
        // milestones A (no tasks) and B, startMilestone(0) sends an event for A, then starts B and
        // returns B's result.
        if(nbTasksInThisMilestone == 0) {//no tasks in this milestone, skip to the next one
            dispatchEvent(EVENT_TYPE_START_MILESTONE, START_MILESTONE_SUCCESSFULL);
            return startMilestone(milestoneIndex + 1);
        }

        //check the current nb of tasks already started
        int nbCurrentlyRunning = nbTasksCurrentlyRunning();//includes all the running tasks on all milestones !
        
        // The running count covers every milestone, and at least one new task is allowed even when
        // the count already reaches the cap; for example, cap 3 with 1 running allows 2, and cap 3
        // with 4 running allows 1.
        int nbNewTasksAllowed = 1;//default value
        int nbMaxRunningTasksAllowed = nbMaxRunningTasksAllowedPerMilestone.get(currentMilestoneIndex);
        if(nbCurrentlyRunning < nbMaxRunningTasksAllowed) {
            nbNewTasksAllowed = nbMaxRunningTasksAllowed - nbCurrentlyRunning;
        }

        List<Boolean> startedFlags = (ArrayList<Boolean>)mgr.getConfigurationItem("STARTED FLAGS");

        int ctr = 0;
        // Tasks are taken from the front of the list, so the flag at position ctr belongs to the
        // task at ctr; the loop stops at the allowed count or at the first task already done.
        for(RvTask task : tasksInThisMilestone) {
            if(ctr >= nbNewTasksAllowed) {
                break;
            }
            if(task.isDone()) {
                break;
            }
            startedFlags.set(ctr, true);
            task.execute();
            ctr++;
        }//for

        // Sent after the tasks are launched, with currentMilestoneIndex pointing at this
        // milestone.
        dispatchEvent(EVENT_TYPE_START_MILESTONE, START_MILESTONE_SUCCESSFULL);
                                
        return START_MILESTONE_SUCCESSFULL;
    }//startMilestone(int)
    
    //this function handles only one cycle !
    //ie it handles the case when a started task is finished, then a new task in the current startMilestone is started
    //when all the tasks in the currentMilestone are done or cancelled, triggers the next milestone
    private int followup(RvTask completedTask) {
        
        // Works on the milestone recorded by the latest startMilestone; completedTask is null when
        // called after a cancel or a resume, and then no TASK_COMPLETED event is sent.
        String currentMilestone = milestone(currentMilestoneIndex);
        if(currentMilestone == null) {
            dispatchEvent(EVENT_TYPE_FOLLOWUP, FOLLOWUP_FAILED_MILESTONE_NULL);
            return FOLLOWUP_FAILED_MILESTONE_NULL;
        }
        
        RvConfigurationManager mgr = (RvConfigurationManager)milestoneManager.getConfigurationItem(currentMilestone);
        
        if(mgr == null) {
            dispatchEvent(EVENT_TYPE_FOLLOWUP, FOLLOWUP_FAILED_MANAGER_NULL);
            return FOLLOWUP_FAILED_MANAGER_NULL;
        }
        
        List<RvTask> tasksInThisMilestone = null;
        tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
        
        if(completedTask != null) {
            //first check if all tasks in the milestone are finished/cancelled
            int nbTasksdone = 0;
            for(RvTask task : tasksInThisMilestone) {
                if(task.isDone() || task.isCancelled()) {
                    nbTasksdone++;
                }
            }
            // An intermediate event carrying the finished task, sent before any new task or
            // milestone is started; the final followup event comes later in this method.
            dispatchEvent(EVENT_TYPE_FOLLOWUP, FOLLOWUP_SUCCESSFULL_TASK_COMPLETED, completedTask);
        }

        //check if there are still more tasks to execute in this milestone
        //and if additionnal threads can be started
        
        boolean bStartNextMilestone = false;
        
        // A milestone with no tasks ends the run if it is the last one; otherwise it moves on to
        // the next milestone.
        if(tasksInThisMilestone == null || tasksInThisMilestone.size() == 0) {//no tasks in this milestone ?
            if(currentMilestoneIndex == (orderedMilestoneList.size() - 1)) {//end of the milestone list
                Rvlog.logger.error("followup : ALLDONE!");
                dispatchEvent(EVENT_TYPE_FOLLOWUP, FOLLOWUP_SUCCESSFULL_ALL_DONE);
                return FOLLOWUP_SUCCESSFULL_ALL_DONE;
            }
            else {
                bStartNextMilestone = true;
            }
        }
        else {
            int nbCurrentlyRunning = nbTasksCurrentlyRunning();
            int nbMaxRunningTasksAllowed = nbMaxRunningTasksAllowedPerMilestone.get(currentMilestoneIndex);
            // Nothing is launched and no milestone change is considered unless the running count,
            // over all milestones, is below this milestone's cap; otherwise the result is IDLE and
            // a later task event checks again.
            if(nbCurrentlyRunning < nbMaxRunningTasksAllowed) {
                //is there still some tasks in this milestone that must be started ?
                List<Boolean> startedFlags = (ArrayList<Boolean>)mgr.getConfigurationItem("STARTED FLAGS");
                
                int nbToStart = 0;
                for(Boolean flag : startedFlags) {
                    if (flag == false) {
                        nbToStart++;
                    }
                }
                // Every task here has been launched; the next milestone starts only if each one is
                // done or cancelled, and a single task still running keeps the result IDLE.
                if(nbToStart == 0) {//we can now trigger the next milestone if any...
                
                    bStartNextMilestone = true;
                    for(RvTask task : tasksInThisMilestone) {
                        if(!task.isDone() && !task.isCancelled()) {
                            bStartNextMilestone = false;
                        }
                    }
                }
                else {
                    // Always at least 1 here, because the running count is below the cap; for
                    // example, cap 2 with 1 running and 3 unstarted tasks starts just the first
                    // unstarted one.
                    int nbNewTasksAllowed = nbMaxRunningTasksAllowed - nbCurrentlyRunning;
                
                    int ctr = 0;
                    int nbNewStarted = 0;
                    
                    // Tasks are chosen by isStarted, and ctr counts every position, so the flag
                    // that is set belongs to the task just executed.
                    for(RvTask task : tasksInThisMilestone) {
                        if(!task.isStarted()) {
                            task.execute();
                            startedFlags.set(ctr, true);
                            nbNewStarted++;
                            if(nbNewStarted == nbNewTasksAllowed) {
                                break;
                            }
                        }
                        ctr++;
                    }//for
                }
            }
        }//else
        
        if(bStartNextMilestone) {
            //triggers the next milestone (if any)
            int currStatus = FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED;
            // startMilestone returns either SUCCESSFULL, reported here as NEXT_MILESTONE_STARTED,
            // or INDEX_OUT_OF_BOUND, which means the last milestone is finished and becomes
            // ALL_DONE.
            int startMilestoneStatus = startMilestone(currentMilestoneIndex+1); //next milestone
            switch(startMilestoneStatus) {
                
                case START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND://no more milestone
                    
                    currStatus = FOLLOWUP_SUCCESSFULL_ALL_DONE;
                    break;
                    
                case START_MILESTONE_FAILED_MANAGER_NULL:
                    
                    currStatus = FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL;
                    break;

                case START_MILESTONE_FAILED_TASK_LIST_EMPTY:
                    
                    currStatus = FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY;
                    break;
            }
            
            // Sent after any start-milestone events raised by the call above, so listeners see the
            // new milestone start before this result.
            dispatchEvent(EVENT_TYPE_FOLLOWUP, currStatus);
            return currStatus;
        }
        else {
            //do nothing, tasks are still running somewhere
            //status is : FOLLOWUP_SUCCESSFULL_IDLE
            dispatchEvent(EVENT_TYPE_FOLLOWUP, FOLLOWUP_SUCCESSFULL_IDLE);
            return FOLLOWUP_SUCCESSFULL_IDLE;
        }
    }//followup
    
    /**
     * Counts tasks that are started but neither done nor cancelled, across every milestone; for
     * example, 5 started, 2 done and 1 cancelled give 2. A task both done and cancelled is
     * subtracted only once.
     */
    public int nbTasksCurrentlyRunning() {
        int nbStarted = 0;
        int nbDone = 0;
        int nbCancelled = 0;
        
        for(String milestone : orderedMilestoneList) {
            RvConfigurationManager mgr = (RvConfigurationManager)milestoneManager.getConfigurationItem(milestone);
            List<RvTask> tasksInThisMilestone = (ArrayList<RvTask>)mgr.getConfigurationItem("TASKS");
            if(tasksInThisMilestone != null) {
                for(RvTask task : tasksInThisMilestone){
                    if(task.isStarted()) {
                        nbStarted++;
                        if(task.isDone()) {
                            nbDone++;
                        }
                        else if(task.isCancelled()) {
                            nbCancelled++;
                        }
                    }
                }
            }
        }
        
        return (nbStarted - nbDone - nbCancelled);
    }//nbTasksCurrentlyRunning
    
    
    //
    // -------------------------
    // notification management
    // -------------------------
    //
 
    //generate & dispatch the event to the registered listeners
    public void dispatchEvent(int type,
                              int status,
                              RvTask task,
                              int milestoneIndex,
                              double progress)//generate the correct event + dispatch
    {
        // One event is built on the first listener and shared by all of them, so nothing is
        // allocated when no one listens; the milestone index and progress stored are read from the
        // fields, not from the parameters.
        RvTaskManagerEvent event = null;
        // getListeners returns a fresh array, so a listener can remove itself inside fireEvent
        // without disturbing this loop.
        for(RvTaskManagerListener listener : getListeners()) {
            if(event == null) {
                RvConfigurationManager dataMgr = new RvConfigurationManager();
                dataMgr.setConfigurationItem("TASK MANAGER", this);
                dataMgr.setConfigurationItem("EVENT TYPE", type);
                dataMgr.setConfigurationItem("EVENT STATUS", status);
                dataMgr.setConfigurationItem("MILESTONE INDEX", currentMilestoneIndex);
                dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);
                if(task != null) {
                    dataMgr.setConfigurationItem("TASK", task);
                }
                event = new RvTaskManagerEvent(dataMgr);
            }
            listener.fireEvent(event);
        }
    }//dispatchEvent
    
    public void dispatchEvent(int type,
                              int status)//generates a default event
    {
        // Event without a task, used for every status except TASK_COMPLETED.
        dispatchEvent(type, status, null, currentMilestoneIndex, globalProgress);
    }//dispatchEvent(int,int)
    
    public void dispatchEvent(int type,
                              int status,
                              RvTask task) //generates an event for the associated completed task
    {
        // Event that also stores the task under "TASK".
        dispatchEvent(type, status, task, currentMilestoneIndex, globalProgress) ;
    }//dispatchEvent(int,int,RvTask)
    
    //
    // -------------------------
    // RvTaskListener implementation
    // -------------------------
    //
    
    @Override
    public void statusModified(RvTaskEvent e) {
        
    }//statusModified
    
    /**
     * Status, inner data, progress and pause notifications change nothing here; only completion,
     * cancellation and resume call followup.
     */
    @Override
    public void innerDataModified(RvTaskEvent e) {
        
    }//innerDataModified
    
    @Override
    public void progressModified(RvTaskEvent e) {
        
    }//progressModified
    
    /**
     * Adds one share of progress, then unsubscribes from the task; a task not in taskList is
     * logged and skipped without calling followup. With an empty task list, followup runs with a
     * null task.
     */
    @Override
    public void taskCompleted(RvTaskEvent e) {
        //refresh global progress
        
        RvTask currentTask = null;
        if(!RvUtil.isNullOrEmpty(taskList)) {
            RvConfigurationManager dataManager = e.dataManager();
            currentTask = (RvTask)dataManager.getConfigurationItem("TASK");
            globalProgress += 1.0/taskList.size();
            
            //remove the subscription to this task's events
            if(currentTask != null) {
                currentTask.removeListener(this);
                
                //check if it belongs to our list of tasks
                if(taskList.indexOf(currentTask) == -1) {
                    Rvlog.logger.error("Task " + currentTask.name() + " shouldn't report to this TaskManager");
                    //doesn't report to this task manager instance
                    return;
                }
            }
        }
        
        followup(currentTask);
    }//taskCompleted
    
    @Override
    public void taskCancelled(RvTaskEvent e) {
        // A cancellation adds no progress and sends no TASK_COMPLETED event, but followup still
        // runs so the freed slot can be used or the milestone can end.
        RvTask currentTask = null;
        if(!RvUtil.isNullOrEmpty(taskList)) {
            RvConfigurationManager dataManager = e.dataManager();
            currentTask = (RvTask)dataManager.getConfigurationItem("TASK");
            
            //remove the subscription to this task's events
            if(currentTask != null) {
                currentTask.removeListener(this);
            }
        }     
        
        followup(null);//follow-up over here...
    }//taskCancelled
    
    @Override
    public void taskPaused(RvTaskEvent e) {
        
    }//taskPaused
    
    /**
     * A resume changes the running count, so followup checks again whether more tasks can start or
     * the milestone can end.
     */
    @Override
    public void taskResumed(RvTaskEvent e) {
        followup(null);
    }//taskResumed
    
    
    //
    // -------------------------
    // Event decoding... (for debug)
    // -------------------------
    //
    
    public static String getEventString(RvTaskManagerEvent e) {
        // Builds readable text from an event's stored fields; a null event or a null data manager
        // gives an empty string.
        if(e == null) {
            return "";
        }
        
        RvConfigurationManager dataMgr = e.dataManager();
        
        if(dataMgr == null) {
            return "";
        }
        
        RvTaskManager taskManager = (RvTaskManager)dataMgr.getConfigurationItem("TASK MANAGER");
        // These casts unbox Integer values stored by dispatchEvent, so the keys must be present.
        int eventType = (int)dataMgr.getConfigurationItem("EVENT TYPE");
        int eventStatus = (int)dataMgr.getConfigurationItem("EVENT STATUS");
        int milestoneIndex = (int)dataMgr.getConfigurationItem("MILESTONE INDEX");
        
        String str = "";
        switch(eventType) {
            case EVENT_TYPE_START_MILESTONE:
                //current milestone's name... just in case...
                try {
                    // milestone() can throw for an index outside the list; in that case the catch
                    // leaves out the milestone name.
                    str = "Starting milestone "+taskManager.milestone(milestoneIndex)+" : ";
                }
                catch(Exception ex) {
                    str = "Starting milestone : ";
                }
                switch(eventStatus) {
                    case START_MILESTONE_SUCCESSFULL:
                        str += "successfull";
                        break;
                        
                    case START_MILESTONE_FAILED_INDEX_OUT_OF_BOUND:
                        str += "failed (index out of bounds)";
                        break;
                        
                    case START_MILESTONE_FAILED_MANAGER_NULL:
                        str += "failed (manager null)";
                        break;
                    
                    case START_MILESTONE_FAILED_TASK_LIST_EMPTY:
                        str += "failed (task list empty)";
                        break;
                }
                break;

            case EVENT_TYPE_FOLLOWUP:
                str = "Followup : ";
                switch(eventStatus) {
                    case FOLLOWUP_SUCCESSFULL_IDLE:
                        str += "(idle)";
                        break;
                        
                    case FOLLOWUP_SUCCESSFULL_NEXT_MILESTONE_STARTED:
                        //current milestone's name... just in case...
                        try {
                            // Same fallback: without a valid name, the text reports only the
                            // status.
                            str += "successfull (next milestone started) : "+taskManager.milestone(milestoneIndex);
                        }
                        catch(Exception ex) {
                            str += "successfull (next milestone started)";
                        }
                        break;
                        
                    case FOLLOWUP_SUCCESSFULL_ALL_DONE:
                        str += "successfull (all done)";
                        break;
                        
                    case FOLLOWUP_SUCCESSFULL_TASK_COMPLETED:
                        str += "successfull (task completed)";
                        break;
                        
                    case FOLLOWUP_FAILED_MILESTONE_NULL:
                        str += "failed (milestone null)";
                        break;
                        
                    case FOLLOWUP_FAILED_MANAGER_NULL:
                        str += "failed (manager null)";
                        break;
                        
                    case FOLLOWUP_FAILED_NEXT_MILESTONE_INDEX_OUT_OF_BOUND:
                        str += "failed (next milestone index out of bounds)";
                        break;
                        
                    case FOLLOWUP_FAILED_NEXT_MILESTONE_MANAGER_NULL:
                        str += "failed (next milestone manager null)";
                        break;
                        
                    case FOLLOWUP_FAILED_NEXT_MILESTONE_TASK_LIST_EMPTY:
                        str += "failed (next milestone task list empty";
                        break;
                }
                break;
            
        }//switch eventType
        
        return str;
    }//getEventString
    
}//class RvTaskManager
