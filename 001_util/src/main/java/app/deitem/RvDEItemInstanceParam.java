/*
 * Holds the input data, project, hydrate flag, version id, format and texture root path as public
 * mutable fields, all set by its one constructor.
 */
package app.deitem;

import app.project.RvProject;

import java.nio.file.Path;

import rv3D.Nullable;

public class RvDEItemInstanceParam {
	public Object inputData;
	public RvProject project;
	public boolean bHydrate;
	public String versionId;
	public String format;
	public Path textureRootPath;

	/**
	 * The textureRootPath argument may be null; every argument is stored as given.
	 */
	public RvDEItemInstanceParam(Object inputData, RvProject project, boolean bHydratate, String versionId, String format, @Nullable Path textureRootPath) {
		this.inputData = inputData;
		this.bHydrate = bHydratate;
		this.versionId = versionId;
		this.format = format;
		this.project = project;
		this.textureRootPath = textureRootPath;
	}
}
