/*
 * Runs a set of detection jobs as one background task with an optional progress bar. The
 * constructor records each job as ONGOING, subscribes to the detection factory's events and pushes
 * the jobs. doInBackground then polls once per second until no job is ONGOING or PENDING, and then
 * tears down. Job states change only in onEventDetection, which marks jobs finished, writes or
 * deletes their result files, updates the percentage and forwards each event to the caller's
 * callback. cancelMe asks unfinished jobs to stop and remembers them, so their results are
 * discarded once they report completion.
 */
package algo.detection;

import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

public class RvDetectionTask extends RvTask implements RvDetectionListener {

  /**
   * Recorded state of each job of this task; the task counts as running while any entry is ONGOING
   * or PENDING.
   */
  private Map<RvDetectionFactory.RvDetectionJob, RvDetectionProgressInfo.DetectionState> mapJobStatus = new HashMap<>();
  /**
   * Jobs asked to stop by cancelMe; when one of them reports completion its result directory is
   * deleted instead of logged.
   */
  private Set<RvDetectionFactory.RvDetectionJob> jobAbortRequested = new HashSet<>();
  private String displayName;

  /**
   * Optional caller callback, handed every event that carries progress info.
   */
  private Consumer<RvDetectionProgressInfo> whatToDoDuringProcess;

  public RvDetectionTask(@NotNull List<RvDetectionFactory.RvDetectionJob> jobsToPerform, String actionDisplayName,
      @Nullable RvProgressBar progressBar,
      Consumer<RvDetectionProgressInfo> whatToDoOnEventDetection) {
    super(progressBar);
    // Subscribing comes before the jobs are pushed, so events raised by those jobs can reach this
    // listener.
    this.plugToDetectionEvents();
    this.displayName = actionDisplayName != null ? actionDisplayName : "DETECTION TASK";
    for (RvDetectionFactory.RvDetectionJob job : jobsToPerform) {
      this.mapJobStatus.put(job, RvDetectionProgressInfo.DetectionState.ONGOING);
      RvDetectionFactory.pushJob(job);
    }
    this.whatToDoDuringProcess = whatToDoOnEventDetection;
  }

  @Override
  public Integer doInBackground() { // NB: push jobs first in constructor
    super.doInBackground();

    RvProgressBar progressBar = this.getProgressBar();
    if (progressBar != null) {
      // The progress bar's cancel button routes to cancelMe, which only requests termination; the
      // loop below still waits for the jobs to report completion.
      Action action = new AbstractAction("") {
        @Override
        public void actionPerformed(ActionEvent e) {
          cancelMe();
        }
      };
      progressBar.setCancelAction(action);
    }

    RvProgressBar.prepareAndDisplay(progressBar, this.displayName, 0);
    if (progressBar != null) {
      // With a single job there is no fraction of finished jobs to show, so the bar is
      // indeterminate; with several jobs onEventDetection drives the percentage.
      progressBar.setIndeterminate(this.mapJobStatus.size() == 1);
    }

    boolean bDone = false;
    while (!bDone) {
      try {
        Thread.sleep(1000); // to save CPU
      } catch (InterruptedException e) {
        // An interrupt is only logged; polling continues until the running count reaches zero.
        Rvlog.logger.debug(Rvlog.toString(e));
      }

      int nbJobsRunning = nbRunningJobs();
      // With an empty job list this holds on the first check, so the task ends after about one
      // second.
      if (nbJobsRunning == 0) {
        RvProgressBar.undisplay(this.getProgressBar());
        // Reached only once every job has finished, whether it succeeded, failed or was aborted.
        cancelMeHard();
        bDone = true;
        break;
      }
    }
    return null;
  }

  /**
   * Counts jobs still ONGOING or PENDING; the finished states put by onEventDetection are not
   * counted.
   */
  private int nbRunningJobs() {
    int nbJobsStillRunning = 0;
    for (Map.Entry<RvDetectionFactory.RvDetectionJob, RvDetectionProgressInfo.DetectionState> entry : this.mapJobStatus
        .entrySet()) {
      if (entry.getValue() == RvDetectionProgressInfo.DetectionState.ONGOING
          || entry.getValue() == RvDetectionProgressInfo.DetectionState.PENDING) {
        nbJobsStillRunning++;
      }
    }
    return nbJobsStillRunning;
  }

  private void plugToDetectionEvents() {
    RvDetectionFactory.addDetectionListener(this);
  }

  private void unplugToDetectionEvents() {
    RvDetectionFactory.removeDetectionListener(this);
  }

  @Override
  public void cancelMe() {
    this.m_isRequestingCancellation = true;
    for (Map.Entry<RvDetectionFactory.RvDetectionJob, RvDetectionProgressInfo.DetectionState> entry : this.mapJobStatus
        .entrySet()) {
      RvDetectionFactory.RvDetectionJob job = entry.getKey();
      RvDetectionProgressInfo.DetectionState state = entry.getValue();
      // Only unfinished jobs are asked to terminate; jobs already finished keep their results.
      if (state == RvDetectionProgressInfo.DetectionState.ONGOING
          || state == RvDetectionProgressInfo.DetectionState.PENDING) {
        job.requestTerminate();
        this.jobAbortRequested.add(job);
      }
    }
    // The bar turns indeterminate with a stopped label while the jobs wind down.
    if (this.getProgressBar() != null) {
      this.getProgressBar().setIndeterminate(true);
      String cancelDisplayName = RvTranslation.getString("Detection.ttc.actionStopped");
      this.getProgressBar().setInfoLabel(cancelDisplayName);
      this.getProgressBar().setVisible(true, false, true);
    }
  }

  /**
   * Final teardown from doInBackground: restores the determinate bar, drops the listener and only
   * then runs the base cancellation.
   */
  private void cancelMeHard() {
    if (this.getProgressBar() != null) {
      this.getProgressBar().setIndeterminate(false);
    }
    unplugToDetectionEvents();
    super.cancelMe();
  }

  @Override
  public void done() {
    super.done();
    unplugToDetectionEvents();
  }

  /************************************************************
   * onEventDetection methods
   ************************************************************/
  @Override
  public void onEventDetection(RvDetectionEvent e) {
    // Events without progress info are ignored entirely, so the callback does not see them either.
    RvDetectionProgressInfo progressInfo = e != null ? e.getProgressInfo() : null;
    if (progressInfo == null) {
      return;
    }
    RvDetectionFactory.RvDetectionJob job = progressInfo.getDetectionJob();
    if (job != null) {
      boolean isJobAborted = this.jobAbortRequested.contains(job);

      RvDetectionProgressInfo.DetectionState status = progressInfo.getState();
      // Only the two finished states are handled; any other state leaves the recorded status
      // unchanged.
      switch (status) {
      case DONE_SUCCESS:
      case DONE_FAIL:
        // A job stopped by cancelMe has its result directory removed even when it reports success.
        if (isJobAborted) {
          job.deleteAlgoResultDirectory();
        } else {
          // Otherwise the helper's messages are written to results.log inside the result
          // directory, when the job has one.
          if (job.algoResultDirectory != null) {
            Path logPath = job.algoResultDirectory.resolve("results.log");
            job.helper.messageManager.writeAllKeys(logPath.toString());
          }
        }
        this.mapJobStatus.put(job, status);
        break;
      }
    }
    // Percentage of finished jobs; for example, 4 jobs with 1 still running give 100 * (4 - 1) / 4
    // = 75.
    this.setProgress((int) Math.min((100.0 * (this.mapJobStatus.size() - nbRunningJobs()) / this.mapJobStatus.size()), 100.0));

    if (this.whatToDoDuringProcess != null) {
      this.whatToDoDuringProcess.accept(progressInfo);
    }
  }

  /**
   * Creates one detection job from the given parameters and runs it in a new RvDetectionTask,
   * returning that task after executing it.
   */
  public static RvTask launchDetectionAction(int detectionType, String resultName, RvCanvas3D canvas,
      Points.Point3d pInRefProject, RvProject refProject, List<RvSpatialIndexingHelper> sihs,
      Object detectionParams,
      java.awt.Point mousePosition,
      RvLocator locator,
      RvGroupStructureNode parentGsNode,
      Path rootResultPath, RvProgressBar progressBar, String actionDisplayName,
      double progressAtStart, double progressRange,
      Consumer<RvDetectionProgressInfo> whatToDoDuringProcess) {
    List<RvDetectionFactory.RvDetectionJob> jobsToPerform = new ArrayList<>();
    RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(detectionType, resultName, canvas,
        pInRefProject, refProject, detectionParams, mousePosition, locator, parentGsNode, rootResultPath,
        progressBar, actionDisplayName, progressAtStart, progressRange);
    // If the factory returns no job, the task still starts with an empty list and ends on its
    // first poll.
    if (job != null) {
      jobsToPerform.add(job);
    }

    RvTask task = new RvDetectionTask(jobsToPerform, actionDisplayName, progressBar, whatToDoDuringProcess);
    task.execute();
    return task;
  }

}
