/*
 * Runs point-cloud detection jobs (cylinder, plane or sphere) one at a time on a single background
 * thread and notifies registered listeners. createJob builds a job and pushJob queues it. A task
 * repeating every 50 ms takes the oldest queued job, lists it as running and runs doDetectionJob,
 * then removes the job and refreshes the current selection. The queue, the running list and the
 * listener list are static and shared by all callers. The queue and the running list are guarded
 * by synchronizing on the lists themselves.
 */
package algo.detection;

import app.appstate.RvSelectionManager;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import campaign.RvAcquisitionCampaign;

import io.project.IRvProject;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import resource.RvDepthBuffer;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;

public class RvDetectionFactory 
{
	private static final ThreadFactory factory = r -> {
		  Thread ret = new Thread(r);
		  ret.setName("Automatic detection thread");
		  return ret;
		};	
		
	private static final ScheduledExecutorService s_jobManager;
	
	/**
	 * Jobs waiting to run; manageDetectionJobs takes them from index 0, so they run in the order
	 * they were pushed.
	 */
	private static List<RvDetectionJob> s_jobStack = new ArrayList<RvDetectionJob>();
	
 	/**
 	 * Handle of the repeating manageDetectionJobs task; pushJob reschedules it if it was cancelled
 	 * or has finished.
 	 */
 	private static ScheduledFuture<?> s_schedule;

 	/**
 	 * Jobs taken from the queue and not yet terminated.
 	 */
 	private static List<RvDetectionJob> s_runningJobs = new ArrayList<RvDetectionJob>();
 	
	// Detection progress listeners
	private static List<RvDetectionListener> s_listeners = new CopyOnWriteArrayList<RvDetectionListener>();
	
	static
	{
		s_jobManager = Executors.newSingleThreadScheduledExecutor(factory);
		// The polling task starts when the class loads, with no initial delay and a 50 ms period.
		s_schedule = s_jobManager.scheduleAtFixedRate(RvDetectionFactory::manageDetectionJobs, 0, 50, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * True when any job is queued or running; each list is read under its own lock.
	 */
	public static boolean isJobWaitingOrRunning()
	{
		boolean value = false;
		synchronized (s_jobStack)
		{
			value = s_jobStack.size() > 0;
		}
		if (value)
			return value;
		synchronized(s_runningJobs)
		{
			value = s_runningJobs.size() > 0;
		}
		return value;
	}
	

	public static void addDetectionListener(RvDetectionListener listener)
	{
		// A listener already present is not added again, so it is notified once per event.
		if (s_listeners.contains(listener))
			return;
		s_listeners.add(listener);
	}
	
	public static void removeDetectionListener(RvDetectionListener listener)
	{
		if (!s_listeners.contains(listener))
			return;
		s_listeners.remove(listener);
	}

	/**
	 * Calls the listeners in registration order. An exception from one is logged and the remaining
	 * listeners are still called. Null events are dropped.
	 */
	public static void fireEvent(RvDetectionEvent event)
	{
		if (event == null)
			return;

		if (RvUtil.isNullOrEmpty(s_listeners))
			return;

		for (RvDetectionListener listener : s_listeners)
		{
			try
			{
				listener.onEventDetection(event);
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error in fireEvent when firing on a " + listener.getClass().getSimpleName());
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}	
	
	/**
	 * Runs c on the single detection thread, so it never overlaps a detection job and waits behind
	 * one in progress.
	 */
	public static<T> Future<T> submitCallable(Callable<T> c)
	{
		return s_jobManager.submit(c);
	}

	public static Future<?> submitCallable(Runnable r)
	{
		return s_jobManager.submit(r);
	}

	/**
	 * Rescheduling the polling task first, when it is no longer active, ensures the queued job
	 * will be picked up.
	 */
	public static void pushJob(RvDetectionJob me)
	{
		synchronized (s_jobStack)
		{
			synchronized (s_schedule)
			{
				if ((s_schedule==null)||(s_schedule.isCancelled()||s_schedule.isDone()))
				{
					s_schedule = s_jobManager.scheduleAtFixedRate(() -> manageDetectionJobs(), 0, 50, TimeUnit.MILLISECONDS);
				}				
			}
			s_jobStack.add(me);
		}
	}
	
	/**
	 * Processes at most one job per run. Every Throwable is caught and logged because
	 * ScheduledExecutorService does not run a periodic task again once it throws, which would stop
	 * all later jobs.
	 */
	private static void manageDetectionJobs()
	{
		try
		{
			long timeStarted = System.currentTimeMillis();
			
			RvDetectionJob job = null;
			synchronized (s_jobStack)
			{
				if (!s_jobStack.isEmpty())
				{
					job = s_jobStack.get(0);					
					s_jobStack.remove(job);
				}
			}
	
			if (job != null)
			{
				synchronized (s_runningJobs)
				{
					if (!s_runningJobs.contains(job))
						s_runningJobs.add(job);
				}

				try
				{
					// Jobs run from the queue always pass item index 1.
					doDetectionJob(job, 1);
				}
				catch (RuntimeException e)
				{
					// doDetectionJob's own progress-bar cleanup is skipped when it throws, so the
					// bar is hidden here before the exception goes to the outer handler.
					RvProgressBar.undisplay(job.progressBar);
					throw e;
				}
				finally
				{
					// Marks the job terminated and removes it from the queue and the running list,
					// even after a failure.
					job.terminate(true);
				}
				
				if (RvSelectionManager.getCurrent()!= null)
				{
					RvSelectionManager.getCurrent().refreshPM();
				}
				
				long l = System.currentTimeMillis() - timeStarted;
			}
		}
		catch(Throwable t)
		{
			Rvlog.logger.error(Rvlog.toString(t));
		}
	}

	public static void removeJob(@NotNull RvDetectionJob job)
	{
		synchronized (s_jobStack)
		{
			if (!s_jobStack.isEmpty())
			{
				s_jobStack.remove(job);
			}
		}
		synchronized (s_runningJobs)
		{
			s_runningJobs.remove(job);
		}
	}
	
	
	/**
	 * Takes the pivot from the cloud point under the mouse when none was preset, then runs the
	 * detector chosen by detectionType. It then advances the progress bar by the job's range and
	 * hides it. Returns the detector's message or a no-point message; an unknown type runs nothing
	 * and returns null.
	 */
	public static String doDetectionJob(@NotNull RvDetectionJob event, int itemIndex)
	{		
		// The starting progress is truncated to an int before the job's range is added at the end.
		int progressAtStart = (int) RvProgressBar.getProgress(event.progressBar);
		
		// le pivot peut avoir été initialisé à l'avance
		
		String returnMsg = null;
		
		if ((event.pivot == null) && (event.mousePosition != null) && (event.canvas!= null) && (event.canvas.panel() != null) )
		{
			RvPickPointInfo rec = event.canvas.panel().getHoveredPointOfTheCloud(event.mousePosition.x, event.mousePosition.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, event.bFilteredWithMask, event.mask, false);
			event.pivot = rec!=null ? rec.getPoint() : null;
			if (event.pivot != null)
			{
				// The picked point is converted with common2Data into the job's reference project,
				// and pivotTowards becomes the unit vector between the pivot and the camera in
				// that project.
				event.pivot = IRvProject.common2Data(event.pivot, event.pivotRefProject);
				Point3d eye = event.canvas.getCameraCoordinates(event.pivotRefProject);
				event.pivotTowards = RvUtilGeom.vecteurUnitaire(event.pivot, eye);				
			}
		}

		Path algoResultPath = event.algoResultDirectory!=null ? event.algoResultDirectory : null;
		
		switch (event.detectionType)
		{
		case RvDetectionJob.TYPE_CYLINDER:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
				break;
			}

			// initialisation des éléments d'optimisation
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
			returnMsg = RvAlgoCylinderDetection.detectCylinder(event, itemIndex, temporarilyLoadedOctreeNodes);
			RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedOctreeNodes);
			
			break;

		case RvDetectionJob.TYPE_PLANE:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
				break;
			}
			returnMsg = RvAlgoPlaneDetection.detectStructurePlane(event,
							event.spatialIndexingHelper, 
							event.pivot, 
							event.pivotTowards, event.pivotRefProject, 2, event.bFilteredWithMask, event.mask, algoResultPath, event.userData, event.parentGsNode, itemIndex);
			break;
			
		case RvDetectionJob.TYPE_SPHERE:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
				break;
			}
			returnMsg = RvAlgoSphere.detectSphere(event,
							event.spatialIndexingHelper, 
							event.pivot, 
							event.pivotTowards, event.pivotRefProject, 2, event.bFilteredWithMask, event.mask, algoResultPath, event.userData, event.parentGsNode, itemIndex);
			break;
		}

		if ( event.progressBar != null)
		{
			// A job starting at 20 with a range of 30 leaves the bar at 50.
			RvProgressBar.setProgress(event.progressBar, progressAtStart + event.progressRange);
			event.progressBar.setIndeterminate(false);
		}

		RvProgressBar.undisplay(event.progressBar);
		
		return returnMsg;
	}

	/**
	 * Builds a job without queuing it; pivotTowards is computed only when both a canvas and a
	 * point are given. In debug mode with a root result path, the job gets the folder
	 * rootResultPath/group path/job name, with _tmp used when the name is null. That folder is
	 * created if needed and emptied, and building it reads parentGsNode, which must not be null.
	 */
	public static RvDetectionJob createJob(int detectionType, String resultName, RvCanvas3D canvas, Point3d pInRefProject, RvProject refProject, Object detectionParams, Point mousePosition, RvLocator locator, @NotNull RvGroupStructureNode parentGsNode, Path rootResultPath, RvProgressBar progressBar, String actionDisplayName, double progressAtStart, double progressRange)
	{
		Point3d eye = (canvas!=null) ? canvas.getCameraCoordinates(refProject) : null;
		Vector3d pivotTowards = null;
		
		if ((eye != null) && (pInRefProject != null))
		{
			pivotTowards = RvUtilGeom.vecteurUnitaire(pInRefProject, eye);			
		}

		RvDetectionJob job = new RvDetectionJob(resultName, 
												progressBar, 
												actionDisplayName, 
												progressAtStart, 
												progressRange, 
												pivotTowards, detectionParams, detectionType, pInRefProject, refProject, mousePosition, canvas, locator);

		if ( (Feature.DebugMode.isAvailable()) && (rootResultPath != null))
		{
			
			String groupPath = parentGsNode.getItemGroup().path();
			Path resultPath = rootResultPath;
			resultPath = resultPath.resolve(groupPath);
			resultPath = resultPath.resolve((job.name != null) ? job.name : "_tmp");
			
			RvUtilFile.ensureFolderExists(resultPath, false);
			job.algoResultDirectory = resultPath;
			RvUtilFile.ensureEmptyDirectory(job.algoResultDirectory, false);
		}

		job.parentGsNode = parentGsNode;

		return job;
	}
	
	/**
	 * One detection request with its pivot, viewing direction, mask settings and progress
	 * reporting; doDetectionJob passes the whole job to the chosen detector.
	 */
	public static class RvDetectionJob
	{
		public static final int TYPE_CYLINDER = 1;
		public static final int TYPE_PLANE = 2;
		public static final int TYPE_SPHERE = 3;

		public int detectionType;
		public Point3d pivot;
		public Vector3d pivotTowards;
		public RvProject pivotRefProject;
		public Point mousePosition;
		public RvLocator sourceLocator; // null si pas attaché à un locator		
		public Path algoResultDirectory;
		public RvGroupStructureNode parentGsNode;
		public String name;
		public Object userData;
		public RvCanvas3D canvas;
		public RvSpatialIndexingHelper spatialIndexingHelper;
		public boolean bFilteredWithMask;
		public int mask;
		public RvProgressBar progressBar;
		public double progressRange;
		public RvAlgoDetectionHelper helper;

		/**
		 * Set by requestTerminate or terminate; no shown code clears it after construction.
		 */
		protected boolean isTerminated;

		public void requestTerminate()
		{
			isTerminated = true;
		}

		/**
		 * Marks the job terminated and removes it from both the queue and the running list.
		 */
		private void terminate(boolean bRemoveFromStack)
		{
			requestTerminate();
			removeJob(this);
		}

		public boolean isTerminated()
		{
			return isTerminated;
		}

		public void deleteAlgoResultDirectory()
		{
			if (algoResultDirectory != null)
			{
				RvUtilFile.deleteDirNotSymLinks(algoResultDirectory, true);
			}
		}

		public RvDetectionJob()
		{
			super();
		}
		
		/**
		 * Displays the progress bar at progressAtStart and makes it indeterminate when the job
		 * owns the whole 0 to 100 range. userData receives detectionParams. The spatial index
		 * comes from the reference project's main acquisition campaign and is null without one.
		 */
		public RvDetectionJob(String resultName, RvProgressBar progressBar, String actionDisplayName, double progressAtStart, double progressDedicatedRange, Vector3d pivotTowards, Object detectionParams, 
				int detectionType, Point3d pInRefProject, RvProject refProject, Point mousePosition, RvCanvas3D canvas, RvLocator locator)
		{
			super();
			
			isTerminated = false;			
			this.name = resultName;
			this.progressBar = progressBar;
			
			RvProgressBar.prepareAndDisplay(progressBar, actionDisplayName, progressAtStart);	
			
			progressRange = progressDedicatedRange;
			
			if ((progressBar!=null)&&(progressAtStart == 0)&&(progressDedicatedRange == 100))
			{
				progressBar.setIndeterminate(true);
			}			
			
			this.pivotTowards = pivotTowards;
			this.userData = detectionParams;
			this.detectionType = detectionType;
			this.pivot = pInRefProject;
			this.pivotRefProject = refProject;
			this.mousePosition = mousePosition; // may be null
			this.canvas = canvas; // may be null
			this.sourceLocator = locator; // may be null
			
			RvAcquisitionCampaign mainCampaign = ((refProject!=null) ? refProject.getMainAcquisitionCampaign() : null);
			this.spatialIndexingHelper = (mainCampaign!=null) ? mainCampaign.spatialIndexingHelper() : null;
		}	
	}
}
