package tasks;

import app.site.IRvProgress;
import app.site.RvProgressMulti;

import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Base SwingWorker task that passes progress, status, pause, cancel and completion to
 * RvTaskListener instances.
 */
public class RvTask extends SwingWorker<Integer, Integer> 
{

    //////////////////////////////////////////////////////////

    /**
     * is the task allowed to be stopped ? (or otherwise does it's completion depends on internal, external influences of which have to be respected)
     */
    protected boolean m_isCancellable = true;
    /**
     * flag to specify can we begin to close the thread
     */
    protected boolean m_isRequestingCancellation = false;
    /**
     * is the task currently paused
     */
    protected volatile boolean m_isPaused = false;

    protected boolean m_isPauseable = false;

    protected boolean m_isStarted = false;


    protected String m_status = "";

    /**
     * Progress en pourcentage de la tache
     */
    @Nullable
    protected RvProgressMulti m_progress;

    @Nullable
    protected RvProgressBar m_progressBar;

    protected RvConfigurationManager m_userDataManager = new RvConfigurationManager();

    /**
     * a short readable name for this task
     */
    protected String m_name = "";

    /**
     * marker of entreing in the process
     */
    protected String m_startMilestone = "";
    /**
     * marker of quiting the process
     */
    protected String m_finishMilestone = "";

    protected Date m_dateCreation;

    protected Date m_dateEnd;

    @NotNull
    protected IRvNotifProgress m_notif;


    protected StopWatch m_stopWatch;


    /** allows the task to distribute the workload progress without any knowledge of it */
    protected List<String> m_progressStepList;

    /** allows the task to distribute the workload progress without any knowledge of it any more */
    protected RvConfigurationManager m_progressRangeManager;

    /** used by internal methods */
    protected String m_currProgressStep;

    /** allows the task to distribute the workload progress without any knowledge of it */
    protected float m_taskProgressSoFarFloat = 0f;

    /**  allows the progress of this task when notifying its holder. important to cancel that out later */
    protected int m_totalAllocatedProgressSlot = 0;

    //////////////////////////////////////////////////////////
    //                       NULL_PATTERN                   //
    //////////////////////////////////////////////////////////
    public static RvTask NULL()
    {
        // Null-object instance with a default progress bar and a NullNotification.
        return new RvTask();
    }

    //////////////////////////////////////////////////////////
    //                       EVT                            //
    //////////////////////////////////////////////////////////
    /**
     * Event listener container
     */
    @NotNull
    private final EventListenerList m_listeners = new EventListenerList();

    //TODO non threadsafe, optimizable
    private Runnable m_whatTodoWhenDone;

    //////////////////////////////////////////////////////////
    //                       PROG                           //
    //////////////////////////////////////////////////////////
    /**
     * listener component of the progression through the installation steps
     */
    protected IRvTaskProgressListener m_progressListener;

    /**
     * label component of the progression through the installation steps
     */
    @Deprecated
    protected JLabel m_labelProgress;

    @Nullable
    public RvProgressMulti getProg()
    {

        return this.m_progress;
    }

    @Nullable
    public IRvProgress getProgLeaf()
    {
        return m_progress == null ? null : m_progress.getProgLeaf();
    }

    public void setProg(RvProgressMulti prog)
    {
        this.m_progress = prog;
    }

    @Nullable
    public RvProgressBar getProgressBar()
    {
        return m_progressBar;
    }

    protected void setLabelListenText(String strText)
    {
        if (m_labelProgress != null)
            m_labelProgress.setText(strText + " ");
        if (this.m_progressListener != null)
            m_progressListener.setStepText(strText);
    }    

    /**
     * avance le progress d'une étape
     *
     * @return false si le progress est null
     */
    public boolean step(@Nullable RvTranslation trDesc)
    {
        final IRvProgress prog = getProg();
        if (prog == null)
            return false;
        return prog.step(trDesc);
    }

    //////////////////////////////////////////////////////////
    //                       GETTERS                        //
    //////////////////////////////////////////////////////////

    public void setCancellable(boolean cancellable)
    {
        this.m_isCancellable = cancellable;
    }

    public boolean isRequestingCancellation()
    {
        return this.m_isRequestingCancellation;
    }

    public String name()
    {
        return this.m_name;
    }

    public void setName(String name)
    {
        this.m_name = name;
    }

    public String startMilestone()
    {
        return this.m_startMilestone;
    }

    public void setStartMilestone(String startMilestone)
    {
        this.m_startMilestone = startMilestone;
    }

    public String finishMilestone()
    {
        return this.m_finishMilestone;
    }

    public void setFinishMilestone(String finishMilestone)
    {
        this.m_finishMilestone = finishMilestone;
    }

    public StopWatch getStopWatch()
    {
        return this.m_stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch)
    {
        this.m_stopWatch = stopWatch;
    }

    ///////////////
    /// NOTIFS ////
    ///////////////

    /**
     * getter a ideally non null manager
     *
     * @return the manager, never null
     */
    @NotNull
    public IRvNotifProgress getNotif()
    {
        return m_notif;
    }

    /**
     * set a manager if possible and not null
     *
     * @param notif
     */
    public boolean setNotif(@NotNull IRvNotifProgress notif)
    {
        if (notif == null)
            return false;

        m_notif = notif;
        return true;
    }

    public boolean createNotif(String sText, String sTitle)
    {
        IRvNotification notif = RvNotificationsManager.createNotif(sText, sTitle, 0f);
        if (notif instanceof IRvNotifProgress)
        {
            IRvNotifProgress notifProg = (IRvNotifProgress) notif;
            setNotif(notifProg);
            return true;
        }
        return false;

    }

    @Deprecated
    public void setProgressStepList(List<String> list)
    {
        this.m_progressStepList = list;
    }

    /**
     * allows the task to distribute the workload progress without any knowledge of it
     *
     * @param progressRangeManager
     */
    @Deprecated
    public void setProgressRangeManager(RvConfigurationManager progressRangeManager)
    {
        // Stores a normalized copy; the manager passed in is left unchanged.
        this.m_progressRangeManager = getNormalizedProgressRangeManager(progressRangeManager);
    }

    private static RvConfigurationManager getNormalizedProgressRangeManager(RvConfigurationManager pm)
    {
        RvConfigurationManager progressRangeManager = new RvConfigurationManager(pm);

        //normalize range numbers, make them all add up to 1
        {
            float totalProgressSlot = 0f;
            for (int i = 0; i < progressRangeManager.nbConfigurationItems(); i++)
            {
                String key = (String) progressRangeManager.configurationItemKey(i);
                totalProgressSlot += (float) progressRangeManager.getConfigurationItem(key);
            }

            // When every weight is zero, the values stay as given and are not normalized.
            if (totalProgressSlot != 0)
            {
                // Example: weights 1 and 3 become 0.25 and 0.75.
                float ratioToApply = 1f / totalProgressSlot;
                for (int i = 0; i < progressRangeManager.nbConfigurationItems(); i++)
                {
                    String key = (String) progressRangeManager.configurationItemKey(i);
                    progressRangeManager.setConfigurationItem(key, ratioToApply * (float) progressRangeManager.getConfigurationItem(key));
                }
            }

        }
        return progressRangeManager;
    }

    public void setCurrentProgressStep(String progressStep)
    {
        this.m_currProgressStep = progressStep;
    }

    /** sums up to 1f, so that you can add milestones without worrying about the precise weight of e.g the last one  */
    public void setTotalAllocatedProgressSlot(int allocSlot)
    {
        this.m_totalAllocatedProgressSlot = allocSlot;
    }

    /**
     * pour recup t du gestionnaire de donnees d'entre
     */
    public RvConfigurationManager userDataManager()
    {
        return m_userDataManager;
    }

    /**
     * pour modifier du gestionnaire de donnees d'entre
     *
     * @param userDataManager
     */
    public void setUserDataManager(RvConfigurationManager userDataManager)
    {
        this.m_userDataManager = userDataManager;
    }



    //////////////////////////////////////////////////////////
    //                       EVT                            //
    //////////////////////////////////////////////////////////
    public void addListener(RvTaskListener myListener)
    {
        // Identity check, so adding the same listener twice has no effect.
        RvTaskListener[] listenerArray = m_listeners.getListeners(RvTaskListener.class);
        for (int i = 0; i < listenerArray.length; i++)
        {
            if (listenerArray[i] == myListener)
                return;
        }
        m_listeners.add(RvTaskListener.class, myListener);
    }

    public void removeAllListeners()
    {
        RvTaskListener[] listenerArray = m_listeners.getListeners(RvTaskListener.class);
        for (int i = 0; i < listenerArray.length; i++)
        {
            m_listeners.remove(RvTaskListener.class, listenerArray[i]);
        }
    }

    public void removeListener(RvTaskListener myListener)
    {
        m_listeners.remove(RvTaskListener.class, myListener);
    }

    public RvTaskListener[] getListeners()
    {
        return m_listeners.getListeners(RvTaskListener.class);
    }

    //////////////////////////////////////////////////////////
    //                       CONST                          //
    //////////////////////////////////////////////////////////
    public RvTask()
    {
        this(new RvProgressBar());
    }

    public RvTask(@Nullable RvProgressBar progressBar)
    {
        m_progressBar = progressBar;

        m_dateCreation = new Date();
        // The status text is set directly; listeners are not notified from the constructor.
        m_status = "Non démarré";

        m_stopWatch = new StopWatch();
        m_notif = new NullNotification();

        // The progress bar listens for SwingWorker property changes such as setProgress.
        if (m_progressBar != null)
            addPropertyChangeListener(m_progressBar);
    }

    /**
     * arg init constructor
     *
     * @param userDataManager gestionnaire de donnees d'entree
     * @param progressBar     gestionnnaire de progress
     */
    public RvTask(RvConfigurationManager userDataManager, RvProgressBar progressBar)
    {
        this(progressBar);
        setUserDataManager(userDataManager);
    }

    //////////////////////////////////////////////////////////
    //                       CTRL                           // surtout pour ecouter sur swingworker
    //////////////////////////////////////////////////////////

    /**
     * tells the task what to do when ending all its stuff
     *
     * @param whatToDo run once the task is done
     */
    public void setStepToProceedWhenDone(Runnable whatToDo)
    {
        this.m_whatTodoWhenDone = whatToDo;
    }

    //////////////////////////////////////////////////////////
    //                 THREAD CONTROL SETTER                //
    //////////////////////////////////////////////////////////
    public int getTaskProgress()
    {
        return this.getProgress();
    }

    /**
     * @param fPercent
     * @return false if percent is null
     */
    public boolean setPercent(@Nullable Float fPercent)
    {
        if (fPercent == null)
            return false;

        // Clamped to 0..100 and truncated, so 99.9 is reported as 99.
        final int iPercent = (int) RvUtil.clamp(fPercent.floatValue(), 0f, 100f);

        if (m_progressListener != null)
            m_progressListener.setProgres0to1(iPercent / 100f);

        // notify inner changed progression to listeners
        RvTaskEvent event = null;
        // One event is shared by all listeners; none is built when there are no listeners.
        for (RvTaskListener listener : this.getListeners())
        {
            RvConfigurationManager userDataManager = new RvConfigurationManager();
            userDataManager.setConfigurationItem("TASK", this);

            if (event == null)
                event = new RvTaskEvent(userDataManager);
            listener.progressModified(event);
        }

        setProgress(iPercent);

        return true;
    }

    /**
     * pour pourcentage evolutif avec etapes intermediaires
     *
     * @param txt zone info apres l'etape parcourue a droite de la ProgressBar
     */
    public void setLabelText(@Nullable String txt)
    {
        getNotif().setText(txt);
        setLabelListenText(txt);
    }

    /**
     * set the current progress process
     * 
     * @param percentNullable
     * @param descNullable
     */
    public void accept(@Nullable Float percentNullable, @Nullable String descNullable)
    {
        if (percentNullable != null)
        {
            getNotif().setPercent(percentNullable);
        }
        if (descNullable != null)
            setLabelText(descNullable);
    }


    //////////////////////////////////////////////////////////
    //                      DEF METHODS                     //
    //////////////////////////////////////////////////////////

    /**
     * Main method Executed within a different Thread
     */
    @Override
    public Integer doInBackground()
    {
        // the part which must done in an asynchronous way
        this.m_notif.setStartTime();
        this.m_notif.popup();
        m_isStarted=true;

        // The base class does no work and returns null; subclasses override this.
        return null;
    }

    @Override
    public void done()
    {
        // done() runs on the Swing event thread after doInBackground, or after a cancellation.
        m_dateEnd = new Date();
        /// notify all registered listeners that everything's done
        RvTaskEvent event = null;
        for (RvTaskListener listener : this.getListeners())
        {
            RvConfigurationManager userDataManager = new RvConfigurationManager();
            userDataManager.setConfigurationItem("TASK", this);

            if (event == null)
                event = new RvTaskEvent(userDataManager);
            listener.taskCompleted(event);
        }

        // Listeners are dropped after completion, so later events reach nobody.
        removeAllListeners();

        if (m_progressBar != null)
        {
            m_progressBar.acknowledgeDone();
        }

        if (m_whatTodoWhenDone != null)
        {
            m_whatTodoWhenDone.run();
        }

        m_notif.finish();

        // then() is called last, after the notification is finished.
        then();
    }
    
    /** hook called at the very end of done() */
    public void then()
    {
        
    }

    public final void pauseMe()
    {
        // Does nothing unless pausing was enabled; only the flag is set, so the work itself must
        // poll isPaused().
        if (!m_isPauseable)
            return;
        if (!isPaused() && !isDone())
        {
            this.m_isPaused = true;
            RvTaskEvent event = null;
            for (RvTaskListener listener : this.getListeners())
            {
                {
                    RvConfigurationManager userDataManager = new RvConfigurationManager();
                    userDataManager.setConfigurationItem("TASK", this);

                    if (event == null)
                        event = new RvTaskEvent(userDataManager);
                    listener.taskPaused(event);
                }
            }
        }
    }

    public void acknowledgeInnerDataModified()
    {
        // notify all registered listeners that the inner data has been modified
        RvTaskEvent event = null;
        for (RvTaskListener listener : this.getListeners())
        {
            RvConfigurationManager userDataManager = new RvConfigurationManager();
            userDataManager.setConfigurationItem("TASK", this);

            if (event == null)
                event = new RvTaskEvent(userDataManager);
            listener.innerDataModified(event);
        }
    }

    public final void setStatus(String status)
    {
        this.m_status = status;

        // notify all registered listeners that the status has been modified
        RvTaskEvent event = null;
        for (RvTaskListener listener : this.getListeners())
        {
            RvConfigurationManager userDataManager = new RvConfigurationManager();
            userDataManager.setConfigurationItem("TASK", this);

            if (event == null)
                event = new RvTaskEvent(userDataManager);
            listener.statusModified(event);
        }
    }

    public final void resumeMe()
    {
        if (isPaused() && !isDone())
        {
            this.m_isPaused = false;
            RvTaskEvent event = null;
            for (RvTaskListener listener : this.getListeners())
                {
                    RvConfigurationManager userDataManager = new RvConfigurationManager();
                    userDataManager.setConfigurationItem("TASK", this);

                    if (event == null)
                        event = new RvTaskEvent(userDataManager);
                    listener.taskResumed(event);
                }
        }
    }

    /**
     * requests cancellation and waits until the task allows it
     */
    public void cancelMe()
    {
        if (isDone())
            return; // no transition required

        // Work code can poll this flag to finish up and set m_isCancellable.
        this.m_isRequestingCancellation = true;
        boolean bCanBeCancelled = false;
        // Busy-waits every 10 ms until m_isCancellable is true; if it never becomes true, this
        // never returns, and calling it from the thread that must set the flag blocks for good.
        while (bCanBeCancelled == false)
        {
            if (this.m_isCancellable)
            {
                bCanBeCancelled = true;
                this.cancel(true);
                // notify all registered listeners that the task has been cancelled
                {
                    RvTaskEvent event = null;
                    for (RvTaskListener listener : this.getListeners())
                        {
                            {
                                RvConfigurationManager userDataManager = new RvConfigurationManager();
                                userDataManager.setConfigurationItem("TASK", this);
    
                                if (event == null)
                                    event = new RvTaskEvent(userDataManager);
                                listener.taskCancelled(event);
                            }
                        }
                }
            }

            /// try again soon
            try
            {
                // Sleeps once more even after a successful cancel; an interrupt is only logged and
                // the loop keeps going.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
    }

    /**
     * @return m_isPaused
     */
    public final boolean isPaused()
    {
        return this.m_isPaused;
    }
    
    public final boolean isStarted()
    {
        return m_isStarted;
    }

    /**
     * allows the task to distribute the workload progress without any knowledge of it
     *
     * @param sliceProgressTask
     */
    public float aknowledgeProgress(float sliceProgressTask)
    {

        // The whole-percent value before the update, used to skip redundant notifications.
        final int taskProgressSoFar = (int) m_taskProgressSoFarFloat;

        float currMilestoneProgressSlot = 0;

        // Requires setProgressRangeManager first; otherwise m_progressRangeManager is null here
        // and this throws.
        if (m_progressRangeManager.containsConfigurationItem(m_currProgressStep))
            currMilestoneProgressSlot = (float) m_progressRangeManager.getConfigurationItem(m_currProgressStep);
        else
            Rvlog.logger.error("RvTask::aknowledgeProgress : progress manager doesn't know step '" + m_currProgressStep + "'");

        // Example: slot 100, step weight 0.25, slice 0.5 adds 12.5 percent.
        m_taskProgressSoFarFloat += (m_totalAllocatedProgressSlot * currMilestoneProgressSlot) * sliceProgressTask;

        // only notify when the integer percentage actually changes
        if (taskProgressSoFar != (int) m_taskProgressSoFarFloat)
        {
            setPercent(m_taskProgressSoFarFloat);
        }

        return m_taskProgressSoFarFloat;
    }
}
