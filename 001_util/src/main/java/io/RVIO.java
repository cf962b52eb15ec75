package io;

import app.de.RvDE;
import app.group.RvGroupStructure;

import io.files.RvExportOperation;
import io.files.RvImportOperation;

import java.nio.file.Path;

import notifications.IRvNotifProgress;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * IO factory (aka helper) to generate importers &amp; exporters (aka IO operations)
 * for import/export of various data format
 */
public class RVIO
{
	public static RvImportOperation loaderFor(@NotNull Path path)
	{ return loaderFor(path, (IRvNotifProgress) null); }


	public static RvImportOperation loaderFor(@NotNull Path path, @Nullable IRvNotifProgress notif)
	{
		RvImportOperation operation = new RvImportOperation(path.toFile(), notif);
		initializeWithDE(operation, null);
		return operation;
	}


	/** creates an import operation storing its data in the group structure of the given {@link RvDE}, with the given
	 * progress/notification display. if theDE is null, a new {@link RvGroupStructure} is used. */
	public static RvImportOperation loaderFor(@NotNull Path path, @Nullable RvDE theDE, @Nullable IRvNotifProgress notif)
	{
		RvImportOperation operation = new RvImportOperation(path.toFile(), notif);
		initializeWithDE(operation, theDE);
		return operation;
	}


	/** creates an import operation whose output data will be stored in this {@link RvGroupStructure}
	 * if given a null structure, a {@link NullPointerException} is immediately thrown. */
	public static RvImportOperation loaderFor(@NotNull Path path, RvGroupStructure structure)
	{
		RvImportOperation operation = new RvImportOperation(path.toFile());
		initializeWithStructure(operation, structure);
		return operation;
	}


	public static RvImportOperation emptyLoader()
	{
		RvImportOperation importOperation = new RvImportOperation();
		initializeWithDE(importOperation, null);
		return importOperation;
	}


	/**
	 * Without a DE a fresh, unattached group structure receives the imported data, so nothing
	 * appears in an existing project.
	 */
	private static void initializeWithDE(@NotNull RvImportOperation importer, @Nullable RvDE theDE)
	{
		RvGroupStructure structure;
		if (theDE == null)
		{ structure = new RvGroupStructure(false, null); }
		else
		{ structure = theDE.getGroupStructure(); }

		initializeWithStructure(importer, structure);
	}


	private static void initializeWithStructure(@NotNull RvImportOperation importer, @NotNull RvGroupStructure structure)
	{
        // Imported nodes go under the structure root; a null structure fails here with
        // NullPointerException before any other setting.
        importer.setFatherGroupNode(structure.root());
		// The import stays in memory: not stored in the database, not shown in views, read-only,
		// and kept out of the DE.
		importer.setStoreInDB(false);
		importer.setShowInViews(false, false, false);
		importer.setReadOnly(true);
		importer.setEmbedInFilenamedGroup(false);
		// Transient data is added to the project but never written back out.
		importer.setAddTransientDataToProject(true);
		importer.setWriteTransientData(false);
		importer.setAddToDE(false);
	}


	private RVIO() { }


    public static RvExportOperation emptyExporter()
    {
        RvExportOperation exportOperation = new RvExportOperation();
        // The export operation is returned with whatever defaults its constructor gives.
        initialize(exportOperation);
        return exportOperation;
    }

    private static void initialize(RvExportOperation exportOperation)
    {
        // TODO do initialize !
    }
}
