package util.pointcloud;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.files.CloudFileFormat;
import io.files.FileFormatStyle;
import io.files.IFileExporterEnumValue;
import io.octree.RvPointCloudIndexingOctree;
import io.project.IRvProject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

//Gather utilities related to point-clouds (generic item)
public class RvUtilPointCloud 
{
	//Progress bookkeeping for a task that may be cancelled from another thread
	public static class TaskProgress
	{
		public int taskProgressAtTheBeginningOfTheProcess=0; //Note: sometime there is a task launching another task, in which cases the calling task progression is very important. This field is the reference
		public float remainingProgressBeforeFinalisation=0f;
		public int taskProgressSoFar=0;
		public float taskProgressSoFarFloat=0f;
	}
	
	//Utility to start the progress bar of a task, with expecting a cancellation of the task from another thread
	//Returns null when the task is already requesting cancellation
	public static TaskProgress startTaskProg(RvTask task)
	{
		TaskProgress taskProgress = new TaskProgress();
		//------------------------------------------------------
		taskProgress.taskProgressSoFar = 0;
		if(task!=null)
			taskProgress.taskProgressSoFar = task.getTaskProgress();
		// Progress left to spend before finalising, e.g. a task already at 30 leaves 70. With no
		// task this is 100.
		taskProgress.remainingProgressBeforeFinalisation = 100 - taskProgress.taskProgressSoFar; 
		taskProgress.taskProgressSoFarFloat = taskProgress.taskProgressSoFar;
		// A task already asked to stop still gets marked cancellable, and then null is returned,
		// so callers must treat null as "stop now".
		if(task!=null && task.isRequestingCancellation())
		{
			task.setCancellable(true);
			return null;
		}
		else
		if(task!=null)
			task.setCancellable(true);
		return taskProgress;
	}
	
	//Generate and save an octree from an item, using simulation to generate a point cloud from a 3D model
	//Use with care because it works in a synchronous way (which may take lots of time!)
	public static boolean createOctreeFromItem(final Path workspaceFolder, Random randGen, final double voxelSize, final double coordPrecision,
			final RvDEItem item, final Path rootFolderSIOC)
	{
		//Transform data to a flat point cloud in memory
		List<IRvSpatialIndexingRecord> records = item==null ? null : item.simulateToPointCloud(voxelSize, coordPrecision, randGen);
		
		return createOctreeFromPoints(workspaceFolder, records, rootFolderSIOC);
	}
	
	//Generate and save an octree from a given list of points
	//Use with care because it works in a synchronous way (which may take lots of time!)
	public static boolean createOctreeFromPoints(final Path workspaceFolder, final List<IRvSpatialIndexingRecord> records,
			final Path rootFolderSIOC)
	{
		// Null and empty lists both end here, so the octree is never built from nothing and the
		// output folder is left as it was.
		if(RvUtil.isNullOrEmpty(records))
		return false;	//Not expected, something was wrong in the program
		
		//Computes the bounding-box
		RvBoundingBox bb = new RvBoundingBox();
		// The box is computed from the records in memory and handed to the octree builder.
		// createOctreeFromFile passes null instead and leaves that work to the builder.
		bb.add(records);
		
		//Save to a flat file
		CloudFileFormat format = CloudFileFormat.XYZ;
		RvUtilFile.ensureFolderExists(workspaceFolder);
		Path workingPath = workspaceFolder.resolve("_tmp");
		// The flat file is written inside "_tmp", so the deletion of the working folder at the end
		// also removes it.
		final Path cloudFilePath = workingPath.resolve("flatList"+format.getExtensionMain().getDotExt());
		RvConfigurationManager mgr = RvPointCloudBaseSupportFields.createPointCloudFile(records, cloudFilePath, null, format);
		if(mgr==null) return false;	//Not expected, something was wrong in the program
		
		//Generate the octree
		final Path tmpFolder = workingPath.resolve("_tmp");
		RvUtilFile.ensureFolderExists(tmpFolder);
		RvUtilFile.ensureFolderExists(rootFolderSIOC);
		// Both folders are emptied before the build, so files from an earlier run in
		// rootFolderSIOC are lost even when the build then fails.
		RvUtilFile.cleanDirectory(tmpFolder);
		RvUtilFile.cleanDirectory(rootFolderSIOC);
		// The fixed 100 and the null task mean no progress is reported and nothing can cancel this
		// build.
		boolean bSuccess = RvPointCloudIndexingOctree.createSIOCsync(cloudFilePath, format, tmpFolder, rootFolderSIOC, bb, null, 100, null);
		
		//Cleanup all data
		try {FileUtils.deleteDirectory(workingPath.toFile());} catch (IOException e) {Rvlog.logger.error("error in createOctreeFromItem"); Rvlog.logger.error(Rvlog.toString(e));}
		
		return bSuccess;
	}
	
	//Generate and save an octree from a cloud file
	//Use with care because it works in a synchronous way (which may take lots of time!)
	public static boolean createOctreeFromFile(final Path workspaceFolder, final Path srcCloudFilePath,
			final Path rootFolderSIOC, RvTask task, final int progressPercentToReach)
	{
		IRvFileExt.RvFileExt ext = RvUtilFile.getExtension(srcCloudFilePath);
		IFileExporterEnumValue f = FileFormatStyle.CLOUD.getByExt(ext);
		// Only extensions that map to a CloudFileFormat are accepted. Any other extension returns
		// false before a folder is created or cleaned.
		if(!(f instanceof CloudFileFormat)) return false;
		CloudFileFormat format = (CloudFileFormat)f;
		
		//Generate the octree
		RvUtilFile.ensureFolderExists(workspaceFolder);
		Path workingPath = workspaceFolder.resolve("_tmp");
		final Path tmpFolder = workingPath.resolve("_tmp");
		RvUtilFile.ensureFolderExists(tmpFolder);
		RvUtilFile.ensureFolderExists(rootFolderSIOC);
		RvUtilFile.cleanDirectory(tmpFolder);
		RvUtilFile.cleanDirectory(rootFolderSIOC);
		// The source file sits outside the working folder, so the cleanup below leaves it in
		// place. Progress goes up to progressPercentToReach on the given task.
		boolean bSuccess = RvPointCloudIndexingOctree.createSIOCsync(srcCloudFilePath, format, tmpFolder, rootFolderSIOC, null, task, progressPercentToReach, null);
		
		//Cleanup all data
		try {FileUtils.deleteDirectory(workingPath.toFile());} catch (IOException e) {Rvlog.logger.error("error in createOctreeFromItem"); Rvlog.logger.error(Rvlog.toString(e));}
		
		return bSuccess;
	}
	
	//Given a camera as eye point, a target point to look at and a cloud of point, find the angular closest point of the cloud
	public static Points.Point3d getAngularClosestPoint(List<Points.Point3d> points, final IRvProject pointsRefProject, Points.Point3d eye, Points.Point3d pointInSight, IRvProject pickRayRefProject)
	{
		if(RvUtil.isNullOrEmpty(points)) return null;	//Nothing in the point cloud...
		
		//Note: points are in point cloud frame, eye and target must be changed to the point cloud frame
		
		Points.Point3d aPointOfTheCloudFoundWithDepthBuffer = null; 
		
		//Change to the point cloud frame
		Points.Point3d eyeToConsider = new Points.Point3d(eye);
		Points.Point3d pointInSightToConsider = new Points.Point3d(pointInSight);
		// With both projects null the eye and target stay as given, which assumes they already use
		// the frame of the points.
		if(pickRayRefProject!=null || pointsRefProject!=null)	//If any change is needed...
		{
			//Matrice of the point cloud
			Matrices.Mat4d transitionMtx = RvProjectManager.getCurrent().getTransitionMatrixFast(pickRayRefProject, pointsRefProject);
			// A null matrix leaves the eye and target untransformed, with no error.
			if(transitionMtx!=null)
			{
				transitionMtx.transform(eyeToConsider);
				transitionMtx.transform(pointInSightToConsider);
			}
		}

		//Compute the ray
		Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(eyeToConsider, pointInSightToConsider);
		// A null direction, as when the eye and target coincide, returns null even though the
		// cloud is not empty.
		if(dir==null) return null;	//Nothing to do if the view direction is wrong (eye and point in sigh are identical...)
		
		//Find the angular closest point: the point that minimizes its distance to the view ray is considered good enough
		double normMin = Double.MAX_VALUE;
		for(Points.Point3d P : points)
		{
			//Vector from the eye to the current point
			Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(eyeToConsider, P);
			// Points that coincide with the eye are skipped. If every point does, the result is
			// null.
			if(V==null) continue;
			
			//Distance to the view ray: project the vector on the plane orthogonal to the ray, and store the norm when it is minimal 
			Vectors.Vector3d proj = RvUtilGeom.projectionSurPlan(V, dir, false);
			double norm = RvUtilGeom.norme(proj);
			// Strict less-than keeps the first of several points with equal angles.
			if(norm < normMin)
			{
				if(aPointOfTheCloudFoundWithDepthBuffer==null)
					aPointOfTheCloudFoundWithDepthBuffer = new Points.Point3d();
				// A copy is returned, so the caller cannot change a point of the list through it.
				aPointOfTheCloudFoundWithDepthBuffer.set(P.x, P.y, P.z);
				normMin = norm;
			}
		}
		
		return aPointOfTheCloudFoundWithDepthBuffer;
	}
	
	//A normal transformation, from one IRvProject to an other (it computes the matrix and then apply the transformation), in case the matrix is alway needed, it might be more optimum to directly use the matrix-vector multiplication
	public static List<IRvSpatialIndexingRecord> getTransformedPoints(final List<IRvSpatialIndexingRecord> records, final IRvProject srcProject, final IRvProject destProject)
	{
		if(RvUtil.isNullOrEmpty(records)) return null;
		
		// The result is always a new list, but with a null matrix it holds the same record objects
		// as the input.
		List<IRvSpatialIndexingRecord> recordsInDestProject = new ArrayList<>();
		//Transform
		Matrices.Mat4d mtx = RvProjectManager.getTransitionMatrix(srcProject, destProject);
		if(mtx!=null)
		{
			//Transform!
			for(IRvSpatialIndexingRecord record : records)
			{
				Points.Point3d P = record.getCoordsD();
				// The matrix is applied to the point returned by getCoordsD. Whether that changes
				// the source record depends on whether getCoordsD returns a copy.
				mtx.transform(P);
				recordsInDestProject.add(new IRvSpatialIndexingRecord.Coord3D(P));
			}
		}
		else
		recordsInDestProject.addAll(records);
		
		return recordsInDestProject;
	}
}
