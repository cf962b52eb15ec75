/*
 * Defaults for formats that hold item groups: GROUP style, no subfolder, and transformation and
 * primitive reconstruction allowed. prepareConvert loads a group and empties the output file.
 * convert then exports that group to the output, taking the VSZ flag and version from the import
 * parameters.
 */
package io.files;

import app.deitem.RvDEItemGroup;

import io.RVIO;

import java.io.File;

import util.RvUtilFile;

public interface IGroupFileFormat extends IFileFormat
{
    @Override
    default boolean needsSubfolder() { return false; }

    @Override
    default FileFormatStyle getStyle() { return FileFormatStyle.GROUP; }


    default boolean canBeTransformed(){ return true; }
    /**
     * Follows canBeTransformed unless overridden.
     */
    default boolean canInvertYZ(){ return canBeTransformed(); }

    default boolean canAutoDetect(File f) { return false; }

    /** whether things like primitive detection may reconstruct prims */
    default boolean canReconstructPrim() { return true; }

    /** does this format allow transformation of the objects */
    default boolean canTransform(){return true;}

    @Override
    boolean equals(Object obj);

    /**
     * Returns null if loading gives no group or the output file cannot be made empty. The file is
     * checked only after a successful load. If the parameters carry an item watcher, it visits
     * every item recursively before the group is returned.
     */
    default RvDEItemGroup prepareConvert(RvImportOperation parameters, File output) throws RvImportOperation.LoadException
    {
        final RvDEItemGroup group = parameters.load();
        if ( group == null
          || !RvUtilFile.ensureEmptyFile(output)) return null;
        if ( parameters.hasItemWatcher ) group.forAllItemsRecursive( parameters.itemWatcher);
        return group;
    }

    /**
     * Fills a fresh exporter with the output file, the group, the VSZ flag and the version file
     * when one is set, and returns the result of export(). Apart from the parameters, it reads no
     * state from this format.
     */
    default boolean convert(RvImportOperation parameters, File output, RvDEItemGroup group)
	{
    	RvExportOperation exporter = RVIO.emptyExporter();
    	exporter.destination = output;
    	exporter.elem = group;
    	exporter.setVSZ(parameters.isVsz);
    	if (parameters.m_versionFile!=null)exporter.versionId = parameters.m_versionFile;
    	
		return  exporter.export();
	}

}
