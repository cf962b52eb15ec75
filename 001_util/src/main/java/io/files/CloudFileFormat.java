/*
 * Enumerates the point-cloud file formats known to the import and export layer. Each constant
 * carries a name, a type label, an editor string, a description and one or more file extensions,
 * all set through the shared constructor. Each constant also reports whether it can be imported or
 * exported. toString composes these values into a display label.
 */
package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import io.util.RvUtilFormat;

import java.io.File;

import preferences.Translation;

import tuples.Matrices;

import util.RvTranslation;
import util.images.IRvFileExt;
import util.indexation.RvOctreeSerializer;
import util.orga.Feature;
import util.orga.RvMessageManager;

public enum CloudFileFormat implements ICloudFileFormat {

	/**
	 * Leica PTS point cloud. It can be imported and exported.
	 */
	PTS("PTS", RvUtilFormat.s_typeCloudFlat, "Leica", RvUtilFormat.s_typeCloudXYZ, RvUtilFormat.EXT_PTS) {

		// PTS is one of only two formats, with XYZ, that report export as available.
		@Override
		public boolean isExportAvailable() { return true; }

		@Override
		public boolean isImportAvailable() { return true; }

		@Override
		public RvDEItemGroup load(final RvImportOperation importer) {
			return null;
		}

		@Override
		public boolean isCompactLeafNode() {
			return false;
		}
	},

	/**
	 * Generic XYZ text point cloud. It can be imported and exported.
	 */
	XYZ("XYZ", RvUtilFormat.s_typeCloudFlat, Translation.getString("Export_Dialog.ttc.Generique"),
			RvUtilFormat.s_typeCloudXYZ, RvUtilFormat.EXT_XYZ, RvUtilFormat.EXT_TEXT) {

		// XYZ accepts both its own extension and the generic text extension.
		@Override
		public boolean isExportAvailable() { return true; }

		@Override
		public boolean isImportAvailable() { return true; }

		@Override
		public RvDEItemGroup load(final RvImportOperation importer) {
			return null;
		}

		@Override
		public boolean isCompactLeafNode() {
			return false;
		}
	},

	/**
	 * Leica PTX gridded point cloud. Only import supported
	 */
	PTX("PTX", new RvTranslation("Export_Dialog.ttc.NuageGridee"), "Leica", RvUtilFormat.s_typeCloudXYZ,
			RvUtilFormat.EXT_PTX) {

		// PTX is import-only, and its type label is a dedicated gridded-cloud translation.
		@Override
		public boolean isExportAvailable() { return false; }

		@Override
		public boolean isImportAvailable() { return true; }

		@Override
		public RvDEItemGroup load(final RvImportOperation importer) {
			return null;
		}

		@Override
		public boolean isCompactLeafNode() {
			return false;
		}
	},

	/**
	 * E57 standard format. Only supported for the import, when the feature is
	 * available.
	 */
	E57("E57", RvUtilFormat.s_typeCloudFlat, Translation.getString("Export_Dialog.ttc.Standard"),
			RvUtilFormat.s_typeCloudFlat, RvUtilFormat.EXT_E57) {

		@Override
		public boolean isExportAvailable() { return false; }

		// Evaluated on each call, so E57 import follows the feature flag at run time.
		@Override
		public boolean isImportAvailable() { return Feature.ImportFormat_E57.isAvailable(); }

		@Override
		public RvDEItemGroup load(final RvImportOperation importer) {
			return null;
		}

		@Override
		public boolean isCompactLeafNode() {
			return false;
		}
	},

	/**
	 * Native octree file format
	 */
	MSO("MSO", RvUtilFormat.s_typeCloudMSO, "MySurvey", RvUtilFormat.s_typeCloudMSO, RvOctreeSerializer.EXT_MSO) {
		// The native octree format can be read but is not offered for export.
		@Override
		public boolean isExportAvailable() { return false; }

		@Override
		public boolean isImportAvailable() { return true; }

		@Override
		public RvDEItemGroup load(final RvImportOperation importer) {
			return null;
		}

		@Override
		public boolean isCompactLeafNode() {
			return false;
		}
	};

	/**
	 * Standalone extension objects; the constants above take theirs from RvUtilFormat and
	 * RvOctreeSerializer instead.
	 */
	public static final IRvFileExt.RvFileExt EXT_PTS = new IRvFileExt.RvFileExt("pts");
	public static final IRvFileExt.RvFileExt EXT_PTX	  = new IRvFileExt.RvFileExt("ptx");
	public static final IRvFileExt.RvFileExt EXT_XYZ	  = new IRvFileExt.RvFileExt("xyz");

	/**
	 * These defaults are always overwritten by the constructor.
	 */
	private String		  m_sName		  = "";
	private RvTranslation m_sType		  = RvTranslation.EMPTY;
	private String		  m_sEditor		  = "";
	private RvTranslation m_sDescription  = RvTranslation.EMPTY;
	private IRvFileExt.RvFileExt[]	  m_extensions	  = new IRvFileExt.RvFileExt[0];

	/**
	 * The argument order is name, type, editor, description and then any number of extensions. PTS
	 * and XYZ pass the flat-cloud type and the XYZ description.
	 */
	CloudFileFormat(final String name, final RvTranslation type, final String editor, final RvTranslation description, final IRvFileExt.RvFileExt ...extensions) {
		this.m_sName = name;
		this.m_sType = type;
		this.m_sEditor = editor;
		this.m_sDescription = description;
		// The varargs array is stored and later returned by getExtensions without copying.
		this.m_extensions = extensions;
	}

	@Override
	public String getName() {
		return m_sName;
	}

	/**
	 * @return the type
	 */
	@Override
	public RvTranslation getType() {
		return m_sType;
	}

	/**
	 * @return the extensions
	 */
	@Override
	public IRvFileExt.RvFileExt[] getExtensions() {
		return m_extensions;
	}

	/**
	 * @return the editor
	 */
	@Override
	public String getEditor() {
		return m_sEditor;
	}

	/**
	 * @return the description
	 */
	@Override
	public RvTranslation getDescription() {
		return m_sDescription;
	}

	@Override
	public String toString() {
		// The label is the name, " - ", the editor, the type in parentheses and three trailing
		// spaces. For XYZ this is "XYZ - ", then the generic editor string, then the flat-cloud
		// type in parentheses.
		return m_sName + " - " + m_sEditor + " (" + m_sType + ")   ";
	}

	/**
	 * @return success
	 */
	@Override
	public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d transform) {
		// No constant overrides write, so every format returns false from this method.
		return false;
	}
}
