/*
 * Lists the group file formats the program can import and export, one enum constant per format.
 * Each constant passes a display name, a translated type, an editor label, a description and one
 * or more extensions to the constructor, and overrides the IGroupFileFormat hooks: availability
 * checks (mostly feature flags), load through an RvImportOperation, and write through export
 * helpers. Matching a file to a format uses the default knowsAbout, which compares against
 * getExtensions(), so the first extension given is also the main one. canImport scans every
 * GROUP-style format for one that matches the file and is enabled for import.
 */
package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import io.dataformat.ArchivedDEGroupIO;
import io.obj.RvIoOBJ;
import io.rv3d.RvIoBinaryRV3D;
import io.rvm.RvIoAtt;
import io.rvm.RvIoDatal;
import io.rvm.RvIoRVM;
import io.rvm.RvLoaderRVM;
import io.util.RvUtilFormat;

import java.io.File;
import java.util.stream.Stream;

import tuples.Matrices;

import util.RvDebug;
import util.RvTranslation;
import util.components.parsing.ParserRules;
import util.images.IRvFileExt;
import util.orga.Feature;
import util.orga.RvMessageManager;

public enum GroupFileFormat  implements IGroupFileFormat
{
	/**
	 * Import and export follow only the global Import/Export features. Loading builds a binary
	 * reader from the importer's app state and notification sink. write returns false without
	 * writing anything.
	 */
	VSZ         ("VSZ",   RvUtilFormat.s_typeViSu,        "MySurvey", RvUtilFormat.s_descViSu,         RvUtilFormat.EXT_VSZ)
	{
		@Override public boolean isImportAvailable() { return Feature.Import  .isAvailable(); }
		@Override public boolean isExportAvailable() { return Feature.Export  .isAvailable(); }
		@Override public RvDEItemGroup    load (RvImportOperation importer) {
			final RvIoBinaryRV3D binaryIo = new RvIoBinaryRV3D(importer.getAppState(),importer.getNotif());
			return binaryIo.load(importer);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return false;}
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	MSZ         ("MSZ",   RvUtilFormat.s_typeMySurvey,        "MySurvey", RvUtilFormat.s_descMySurvey,     RvUtilFormat.EXT_MSZ)
	{
		// Holds the importer from the latest load call. An enum constant is a single shared
		// instance, so this field is shared by every load of this format.
		private RvImportOperation m_importer;
		@Override public boolean isImportAvailable() { return Feature.Import  .isAvailable(); }
		@Override public boolean isExportAvailable() { return Feature.Export  .isAvailable(); }
		@Override public RvDEItemGroup    load (RvImportOperation importer) {
			m_importer=importer;
			final RvIoBinaryRV3D binaryIo = new RvIoBinaryRV3D(importer.getAppState(),m_importer.getNotif());
			return binaryIo.load(m_importer);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return false;}
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	/**
	 * Two extensions, so EXT_MSZNEXT is the main one. Both directions also need a debug or dev
	 * build, so in other builds no filter is offered and canImport never picks this constant.
	 * Reading and writing both go through ArchivedDEGroupIO.
	 */
	MSZ2        ("MSZ 2", RvUtilFormat.s_typeMySurveyNew,        "MySurvey", RvUtilFormat.s_descMySurvey2 ,   RvUtilFormat.EXT_MSZNEXT, RvUtilFormat.EXT_MSZ2)
	{
		@Override public boolean isImportAvailable() { return RvDebug.isDebugOrDev() && Feature.Import  .isAvailable(); }
		@Override public boolean isExportAvailable() { return RvDebug.isDebugOrDev() && Feature.Export  .isAvailable(); }
		@Override public RvDEItemGroup    load (RvImportOperation importer) 		 { final ArchivedDEGroupIO.Loader l = new ArchivedDEGroupIO.Loader(importer); return l.load(); }
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return new ArchivedDEGroupIO.Writer().write(file, elem, msgmgr, mtxDataToCS); }
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	OBJ         ("OBJ",   RvUtilFormat.s_typeMesh,            "Wavefront", RvUtilFormat.s_descMeshOBJ,     RvUtilFormat.EXT_OBJ)
	{
		@Override public boolean isImportAvailable() { return Feature.ImportFormat_OBJ    .isAvailable(); }
		@Override public boolean isExportAvailable() { return Feature.ExportFormat_OBJ    .isAvailable(); }
		// The reader gets the message manager from the importer, not its notification sink as the
		// binary formats do.
		@Override public RvDEItemGroup    load (RvImportOperation importer) { RvIoOBJ objIo = new RvIoOBJ(importer.getAppState(), importer.getMessageMgr()); return objIo.load(importer ); }
		// Export applies mtxDataToCS; msgmgr is not passed on.
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportOBJ(file, elem, mtxDataToCS); }
		@Override public boolean canReconstructPrim() { return true; }
		// Returns false, so auto-detection never selects OBJ. canReconstructPrim returns true, the
		// same as the interface default.
		@Override public boolean canAutoDetect(File f) { return false; }
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	XML         ("XML",   RvUtilFormat.s_typeProperties,      "MySurvey", RvUtilFormat.s_descProperties,   RvUtilFormat.EXT_XML)
	{
		// Export-only format: load returns null and import is off, so addFilterToList(true, ...)
		// yields no filter.
		@Override public boolean isImportAvailable() { return false; }
		@Override public boolean isExportAvailable() { return Feature.ExportFormat_XML   .isAvailable(); }
		@Override public RvDEItemGroup    load (RvImportOperation importer) 						 { return null; }
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportGroup_XML(file, elem, mtxDataToCS); }
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	CSV         ("CSV",   RvUtilFormat.s_typeProperties,      "MySurvey", RvUtilFormat.s_descProperties,   RvUtilFormat.EXT_CSV)
	{
		@Override public boolean isImportAvailable() { return false; }
		@Override public boolean isExportAvailable() { return Feature.ExportFormat_CSV   .isAvailable(); }
		@Override public RvDEItemGroup    load (RvImportOperation importer) 						 { return null; }
		// Items are first grouped by type through getMapItemsPerType and written under the file's
		// path. needsSubfolder returns true, so callers can give this format its own folder.
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportGroupCSV(file.toPath(), RvUtilFormat.getMapItemsPerType(elem)); }
		@Override public boolean needsSubfolder() { return true; }
		@Override public boolean isCompactLeafNode(){ return false;}
	},
    EDF_DIPDE   ("EDF DIPDE", RvUtilFormat.s_typeEDF_DIPDE, "MySurvey", RvUtilFormat.s_descEDFDIPDE, RvUtilFormat.EXT_TEXT)
    {
        @Override public boolean isImportAvailable() { return false; }
        // Availability comes from its own export feature. write still returns false.
        @Override public boolean isExportAvailable() { return Feature.EXPORT_EDF_DIPDE   .isAvailable(); }
        @Override public RvDEItemGroup    load (RvImportOperation importer) 					     { return null; }
        @Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return false; }
        @Override public boolean needsSubfolder() { return true; }

        @Override public boolean isCompactLeafNode() {
            return false;
        }
    },
    /**
     * Accepts EXT_RVM (the main one) and EXT_RVMA.
     */
    RVM         ("RVM",   RvUtilFormat.s_typeModel3D,         "Aveva",    RvUtilFormat.s_descRVM,          RvUtilFormat.EXT_RVM, RvUtilFormat.EXT_RVMA)
	{
		@Override public boolean isImportAvailable() { return Feature.ImportFormat_RVM.isAvailable(); }
		@Override public boolean isExportAvailable() { return Feature.ExportFormat_RVM.isAvailable(); }
        @Override public RvDEItemGroup load (RvImportOperation importer) {  return RvIoRVM.loadRVM(importer); }
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportGroup_RVM(file, elem, mtxDataToCS); }
		// Auto-detection holds only when the loader finds an internal coordinate system in the
		// file.
		@Override public boolean canAutoDetect(File f) { return RvLoaderRVM.hasInternalCS(f);}
		// Reads the global COMPACT_LEAFNODES parser flag. The match on "TRUE" is exact and
		// case-sensitive, so "true" or an unset flag gives false.
		@Override public boolean isCompactLeafNode(){ return "TRUE".equals( ParserRules.getGlobal( ParserRules.FlagKeys.COMPACT_LEAFNODES.name())); }
	},
	DATAL       ("DATAL",   RvUtilFormat.s_typeModel3D,         "Aveva", RvUtilFormat.s_descPDMS,        RvUtilFormat.EXT_DATAL)
	{
		@Override public boolean isImportAvailable() { return Feature.IMPORT_DATAL   .isAvailable(); }
		@Override public boolean isExportAvailable() { return Feature.ExportFormat_PDMS_RF   .isAvailable(); }
        @Override public RvDEItemGroup load (RvImportOperation importer) { return RvIoDatal.loadDatal(importer); }
		// The trailing false is passed as a fixed argument to exportDATAL.
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportDATAL(file, elem, mtxDataToCS,false ); }
		@Override public boolean isCompactLeafNode(){ return false;}
	},
	/**
	 * Both availability checks return false, so no filter is built and canImport never selects
	 * ATT. Its load and write still call through to RvIoAtt and exportATT when invoked directly.
	 */
	ATT       ("ATT",   RvUtilFormat.s_typeModel3D,         "Aveva", RvUtilFormat.s_descPDMS,        RvUtilFormat.EXT_ATT)
	{
		@Override public boolean isImportAvailable() { return false  ; }
		@Override public boolean isExportAvailable() { return false ; }
		@Override public RvDEItemGroup load (RvImportOperation importer) { return RvIoAtt.loadAtt(importer); }
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) { return RvUtilFormat.exportATT(file, elem, mtxDataToCS); }
		@Override public boolean isCompactLeafNode(){ return false;}

	};


	/**
	 * True only if at least one GROUP format both claims the file by extension and has import
	 * enabled. For example, an OBJ file with ImportFormat_OBJ disabled gives false unless another
	 * group format claims the same extension.
	 */
	public static boolean canImport(File file)
	{
	    return Stream.of(FileFormatStyle.GROUP.getFormats()).anyMatch( g-> g.knowsAbout(file)&& g.isImportAvailable());
	}

	/**
	 * The varargs extensions become the format's extension list in the order given. The field
	 * initializers below run before this body, so every default is always overwritten.
	 */
	GroupFileFormat(String name, RvTranslation type, String editor, RvTranslation description, IRvFileExt.RvFileExt...extensions)
	{
		m_sName=name;
		m_sType=type;
		m_sEditor=editor;
		m_sDescription= description;
        m_extensions = extensions;
    }

	private  String m_sName = "";
	private  RvTranslation m_sType = RvTranslation.EMPTY;
	private  String m_sEditor = "";
	private  RvTranslation m_sDescription = RvTranslation.EMPTY;
    /**
     * getExtensions returns this array itself, not a copy, so a change a caller makes shows up in
     * every later lookup.
     */
    private IRvFileExt.RvFileExt[] m_extensions = new IRvFileExt.RvFileExt[0];
    @Override public String getName() { return m_sName; }
    @Override public RvTranslation getType() { return m_sType; }
    @Override public IRvFileExt.RvFileExt[] getExtensions() { return m_extensions; }
    @Override public String getEditor() { return m_sEditor; }
    @Override public RvTranslation getDescription() { return m_sDescription; }
    /**
     * Produces "name - editor (type)" followed by three spaces; for example RVM gives "RVM - " +
     * editor + " (" + type + ")   ".
     */
    @Override public String toString() { return m_sName+ " - "+m_sEditor +" ("+m_sType+")   "; }

}
