package algo.detection;

import app.project.RvProject;

import java.nio.file.Path;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.components.RvProgressBar;
import util.indexation.RvSpatialIndexingHelper;
import util.orga.RvMessageManager;

public class RvAlgoDetectionHelper
{
	/**
	 * Voxel sizes in metres when coordinates are in metres: 0.01 is 1 cm.
	 */
	static public final float voxel1cm = 0.01f;
	static public final float voxel5cm = 0.05f;
	static public final float voxel10cm = 0.1f;
	
	static public final float voxelArea1cm = voxel1cm * voxel1cm;
	static public final float voxelVolume1cm = voxel1cm * voxel1cm * voxel1cm;

	protected Point3d searchPivot = null;

	public Vector3d searchTowards = null;

	protected RvProject refProject = null;
	
	public boolean minecraftMode = false;

	/** Résultat universel de l'algorithme : le ou les objets produits par exemple */
	public Path algoResultPath = null;


	public Point3d getSearchPivot()
	{
		return searchPivot;
	}

	public void setSearchPivot(Point3d P, RvProject project)
	{
		// Copying P keeps later changes to the caller's point from moving the pivot.
		searchPivot = new Point3d(P);	// On utilise une copie
		refProject = project;
	}

	public RvProject getRefProject()
	{
		return refProject;
	}
	
	private RvSpatialIndexingHelper spatialIndexingHelper = null;
	public RvSpatialIndexingHelper getSpatialIndexingHelper()
	{
		return spatialIndexingHelper;
	}

	/* paramètres utiles à l'algo d'extraction d'objet */
	public boolean saveAlgoStepResults = false;		// Vraie si sauvegarde le fichier résultat
	
	/** Barre de progression */
	public RvProgressBar progressBar = null;
	public float progressRange = 0;

	/** Permet à l'algorithme d'envoyer divers messages, l'utilisateur peut y avoir accès */
	public RvMessageManager messageManager = null;

	/** Nom complet de l'item en cours d'analyse */
	public String itemKey = "";

	/** Référence du thread de détection lancé (peut être null) */
	public RvDetectionFactory.RvDetectionJob job = null;

	/**
	 * Reports true when either the progress bar was cancelled or the job has ended; long algorithm
	 * loops should poll this.
	 */
	public boolean isTerminated()
	{
		if(RvProgressBar.isActionCancelled(progressBar)) return true;
		if(job!=null && job.isTerminated()) return true;
		return false;
	}

	/**
	 * A null helper counts as never terminated.
	 */
	public static boolean isTerminated(RvAlgoDetectionHelper helper)
	{
		if(helper!=null && helper.isTerminated()) return true;
		return false;
	}

	/** Constructeur de classe */
	public RvAlgoDetectionHelper(RvDetectionFactory.RvDetectionJob job)
	{
		spatialIndexingHelper = null;
		messageManager = new RvMessageManager();
		this.job = job;
		// Links the job back to this helper, so the job and the helper refer to each other.
		if(job!=null) job.helper = this;
	}



	public void setSpatialIndexingHelper(RvSpatialIndexingHelper sih)
	{
		spatialIndexingHelper = sih;
	}
}
