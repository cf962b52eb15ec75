/*
 * Builds the property-panel fields for a segmentation tag and manages its reference point cloud.
 * getBodyFields lists the hide-source, prefer-imported, imported-file and point-count fields, then
 * the parent item's fields. It ends with a side-by-side row of extract, import and clear buttons,
 * whose actions call exportCloud, importCloud and clearCloud on the item. importCloud can first
 * offer to clear an already attached cloud, then asks for a path and runs the import as an RvTask
 * tied to the application's main progress bar.
 */
package properties;

import app.appstate.RvAppState;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import tag.object.RvSegmentationItem;
import tag.object.RvSegmentationItem.SegmentationProperty;

import tasks.RvTask;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

/**
 * Handles segmentation tag properties
 */
public class PM_RvSegmentationItem extends PM_RvDEItem {

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		List<IFieldDescriptor> subs = new ArrayList<>();

		RvConstraints.Mig migButton = null;
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		RvConstraints.Mig migButtonGroup = RvUtilComponent.getSideBySide();

		// Cast once here, so a provider that is not an RvSegmentationItem fails while the fields
		// are being built. All three button actions keep this item reference.
		RvSegmentationItem item = (RvSegmentationItem) provider;

		// These two descriptors take no layout constraints, unlike the labelled fields that
		// follow.
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.hideSourcePoints"), SegmentationProperty.HIDE_SOURCE_POINTS, provider));
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.preferImported"), SegmentationProperty.PREFER_IMPORTED, provider));
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.importedFile"), SegmentationProperty.IMPORTED_FILE, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.pointcloudNum"), SegmentationProperty.NUM_POINTS, provider, migLabel));


		Action actExport = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				exportCloud(item);
			}
		};
		ButtonFeatures ftExport = new ButtonFeatures(
				new RvTranslation("PM_RvDEItem.ttc.pointcloudExtract"),
				(RvTranslation)null,
				(String)null,  //action name
				(String)null, //icon name
				32,
				IProperty.EditableState.ENABLED,
				true,
				JButton.class,
				(Cursor)null, //cursor
				(String)null,
				actExport
				);

		Action actImport = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				importCloud(item);
			}
		};
		ButtonFeatures ftImport = new ButtonFeatures(
				new RvTranslation("PM_RvDEItem.ttc.pointcloudImport"),
				(RvTranslation)null,
				(String)null,  //action name
				(String)null, //icon name
				32,
				IProperty.EditableState.ENABLED,
				true,
				JButton.class,
				(Cursor)null, //cursor
				(String)null,
				actImport
				);

		Action actClear = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				clearCloud(item);
			}
		};
		ButtonFeatures ftClear = new ButtonFeatures(
				new RvTranslation("PM_RvDEItem.ttc.pointcloudClear"),
				(RvTranslation)null,
				(String)null,  //action name
				(String)null, //icon name
				32,
				IProperty.EditableState.ENABLED,
				true,
				JButton.class,
				(Cursor)null, //cursor
				(String)null,
				actClear
				);

		List<IFieldDescriptor> vList = new ArrayList<>();

		// One untitled section with an empty component holds the three buttons side by side. It is
		// appended after the parent fields.
		vList.add(new PM_FieldSection(null, 0, migButtonGroup, EMPTY_COMPONENT,
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SegmentationProperty.EXTRACT, provider, ftExport, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SegmentationProperty.IMPORT, provider, ftImport, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SegmentationProperty.CLEAR, provider, ftClear, migButton)
				));
		subs.addAll(super.getBodyFields(provider));
		subs.addAll(vList);

		return subs;

	}

	/**
	 * Null items are ignored; otherwise the export is left entirely to the item.
	 */
	protected void exportCloud(RvSegmentationItem selectedItem) {
		if (selectedItem == null) {
			return;
		}
		selectedItem.exportReferencePointCloud();
	}

	protected void importCloud(RvSegmentationItem selectedItem) {
		if (selectedItem == null) {
			return;
		}

		// The user is asked only when a file name is already attached. OK clears the current cloud
		// first. Cancel keeps it, but the import still goes on to the path prompt.
		if (!RvUtil.isNullOrEmpty(selectedItem.attachedFileName())) {
			if (JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(),
					RvTranslation.getString("PointCloud.ttc.Reload"),
					RvTranslation.getString("PointCloud.ttc.Reload.title"),
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				clearCloud(selectedItem);
			}
		}

		Path userProvidedPath = RvSegmentationItem.askPath(selectedItem, true);
		// A null or empty path ends the import before any task is created.
		if (RvUtil.isNullOrEmpty(userProvidedPath)) {
			return;
		}

		RvProgressBar mainProgressBar = RvAppState.getCurrent().mainProgressBar();
		final RvTask task = new RvTask(mainProgressBar) {
			// Publishes 0 before the import and 100 after it, with no intermediate values from
			// this method. The task itself is handed to importPointCloud.
			@Override public Integer doInBackground() {
				super.doInBackground();

				int progress = 0;
				publish(new Integer[] {progress});
				
				selectedItem.importPointCloud(userProvidedPath, this, true);

				//set to completion
				progress = 100;
				getNotif().setPercent(Math.min(progress, 100));

				publish(new Integer[] {Math.min(progress, 100)});
				
				// The progress bar may be null; when it is present, its components are hidden once
				// the import returns.
				if (m_progressBar != null) {
					m_progressBar.setMyComponentsVisible(false);
				}
				return null;
			}
		};

		task.execute();
	}

	/**
	 * Null items are ignored; otherwise the item unloads its reference cloud, with true passed
	 * through.
	 */
	protected void clearCloud(RvSegmentationItem selectedItem) {
		if (selectedItem == null) {
			return;
		}
		selectedItem.unloadReferencePointCloud(true);
	}

}
