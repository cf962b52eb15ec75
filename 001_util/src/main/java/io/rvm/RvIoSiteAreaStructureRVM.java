/*
 * Reads an RVM file with a console notifier and the project's native-to-data transform. It then
 * wraps each item found on any node of the loaded tree into a local area named after that item.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import tuples.Matrices;

import util.logging.Rvlog;

public class RvIoSiteAreaStructureRVM {

	private RvAppState appState;

	private int nbPrim = 0;
	private int nbPrimNonInst = 0;

	public RvIoSiteAreaStructureRVM(RvAppState appState) {
		this.appState = appState;
	}

	public int getNbPrim() {
		return nbPrim;
	}

	public int getNbPrimNonInst() {
		return nbPrimNonInst;
	}

	public List<RvSiteLocalArea> load(String filename, RvProject project) {

		boolean bOneSingleGroup = false;
		boolean bOneSIngleGroupPerMesh = true;
		boolean bOptimizeMeshes = true;

		IRvNotifProgress notif = new ConsoleNotification();
		RvLoaderRVM loader = new RvLoaderRVM(appState, project, bOneSingleGroup, bOneSIngleGroupPerMesh, bOptimizeMeshes, notif);

		// The loader receives a new matrix built from the project's native-to-data transform.
		Matrices.Mat4d matNatifRealToData = project.getMatNativeToData(true);
		Matrices.Mat4d matrixToApplyToSourceData = new Matrices.Mat4d(matNatifRealToData);

		loader.setMatUserToProjMotor(matrixToApplyToSourceData);

		try {
			loader.load(filename);

		} catch (Exception e) {
			Rvlog.logger.error("Error while reading Area file : " + filename);
			Rvlog.logger.error(e.getMessage());
			// A null result means the read failed; a file with no items gives an empty list
			// instead.
			return null;
		}

		// REBUILD THE AREA FROM THE LOADED RVM
		final List<RvSiteLocalArea> theLocalAreas = new ArrayList<>();

		loader.getRootNode().walk(obs -> {
			List<RvDEItem> items = obs.getItems();
			if (items == null)
				return;
			for (RvDEItem item : items) {
				// Each item is finished before an area wraps it.
				item.doneCreating_DUM();
				RvSiteLocalArea area = new RvSiteLocalArea(null, item);
				area.setName(item.getName());
				theLocalAreas.add(area);
			}
		});

		return theLocalAreas;
	}
}
