/*
 * Finishes an import once a group tree has been loaded into memory. It first applies rule-driven
 * post-processing (auto-assembly, then metadata rules), then decides how the result is kept. When
 * the group sits in a group structure but is not stored in the DB, it registers transient data,
 * first re-exporting non-native input (or any input when forced) into an MSZ file. It then
 * compiles colors, marks loading as done, checks octree sizing and fires structure events. All
 * options live in public fields set by the constructor. finalizeImportAttributes is the entry
 * point and runs the helpers in a fixed order; the texture indirection map must be filled before
 * that call, because its entries are copied into the export operation.
 */
package io;

import algo.octree.RvModel3DOctree;

import app.de.RvDEBase;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.util.Pair;

import notifications.IRvNotifProgress;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.parsing.IElementCode;
import util.components.parsing.ParserRules;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.gen.RvBoundingBox;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Options are public fields read directly by the instance helpers, so a field changed after
 * construction changes what finalizeImportAttributes does.
 */
public class ImportFinalizer 
{
    //---------------------------------------------------------------//
    // MEMBERS
    //---------------------------------------------------------------//
    
    public RvDEItemGroup m_highestLevelGroup;
    /**
     * Source file of the import; when null, the MSZ file name is built from the group name
     * instead.
     */
    public File m_inputFilename;
    public IGroupFileFormat m_inputFileFormat;
    /**
     * m_bAddedToGroupStructure gates all transient handling. m_bStoreInDB picks between clearing
     * transient indices and registering transient data. Events are fired during rule application
     * only when both are true.
     */
    public boolean m_bAddedToGroupStructure, m_bStoreInDB, m_bAddTransientDataToProject, m_bWriteTransientData;
    public boolean m_bOneSingleGroup;
    public RvGroupStructureNode m_fatherGroupNode;
    /**
     * Recorded on the transient data only in the branch without MSZ conversion, and only when
     * non-null.
     */
    public Matrices.Mat4d m_mtxUserToProjMotor;
    public boolean m_bReadOnly;
    public boolean m_bFireEventGroupAdded;
    /**
     * Raw imported content: handed to the MSZ export, or stored unchanged as the transient buffer
     * when no conversion happens.
     */
    public byte[] m_bytes;
    /**
     * Forces MSZ conversion even when the input extension is native.
     */
    public boolean m_bForceCreateMSZ;
    /**
     * Used only when no MSZ conversion happens; conversion replaces it with "complete".
     */
    public String m_internalFormat;
    public String m_versionId;
    /**
     * Only its metadata set is used; a new RvMetadataSet is built from it for the registered
     * transient data.
     */
    public RvTransientData m_relatedData;

    //---------------------------------------------------------------//
    // INIT
    //---------------------------------------------------------------//
    
    public static record InfoPathMSZ( Path pathMSZ, Path userPath, boolean deleteUserPathWhenDone ) {};
    
    // Needed for MSZ export
    private Map< Path/*srcTexturePathAndName*/, Path/*destTextureSubPathAndNameInMSZ*/ > m_texturePathIndirectSrcToMszMap = new HashMap<>();
    /**
     * Keyed by source path, so adding the same source twice keeps only the last destination.
     */
    public void addTextureIndirection( @NotNull Path srcTexturePathAndName, Path destTextureSubPathAndNameInMSZ ) {
        m_texturePathIndirectSrcToMszMap.put( srcTexturePathAndName, destTextureSubPathAndNameInMSZ );
    }
    /**
     * Replaces the whole map with the caller's instance; entries added to it afterwards are still
     * seen at export time.
     */
    public void setTextureIndirectionMap( Map< Path, Path > map ) {
        m_texturePathIndirectSrcToMszMap = map;
    }

    
    /**
     * Stores every argument without validation; the null checks on the group and father node
     * happen in finalizeImportAttributes.
     */
    public ImportFinalizer(RvDEItemGroup highestLevelGroup,
                           File inputFilename,
                           IGroupFileFormat inputFileFormat,
                           boolean bAddedToGroupStructure,
                           boolean bStoreInDB,
                           boolean bAddTransientDataToProject,
                           boolean bWriteTransientData,
                           boolean bOneSingleGroup,
                           RvGroupStructureNode fatherGroupNode,
                           Matrices.Mat4d mtxUserToProjMotor, //can be null
                           boolean bReadOnly,
                           boolean bFireEventGroupAdded,
                           byte[] bytes,
                           boolean bForceCreateMSZ,
                           String internalFormat,
                           String versionId,
                           RvTransientData relatedData)
    {
        m_highestLevelGroup = highestLevelGroup;
        m_inputFilename = inputFilename;
        m_inputFileFormat = inputFileFormat;
        m_bAddedToGroupStructure = bAddedToGroupStructure;
        m_bStoreInDB = bStoreInDB;
        m_bAddTransientDataToProject = bAddTransientDataToProject;
        m_bWriteTransientData = bWriteTransientData;
        m_bOneSingleGroup = bOneSingleGroup;
        m_fatherGroupNode = fatherGroupNode;
        m_mtxUserToProjMotor = mtxUserToProjMotor;
        m_bReadOnly = bReadOnly;
        m_bFireEventGroupAdded = bFireEventGroupAdded;
        m_bytes = bytes;
        m_bForceCreateMSZ = bForceCreateMSZ;
        m_internalFormat = internalFormat;
        m_versionId = versionId;
        m_relatedData = relatedData;
    }
    
    /**
     * Returns the registered transient data, or null when the group is stored in the DB, is not
     * added to a group structure, or when validation or MSZ path resolution fails. Rules are
     * always applied before any transient handling.
     */
    public RvTransientData finalizeImportAttributes() 
    {
        // This early return happens before any change to the tree, so nothing is partially
        // finalized.
        if ( m_highestLevelGroup == null || m_fatherGroupNode == null ) {
            Rvlog.logger.error( "[finalizeImportAttributes] m_highestLevelGroup or m_fatherGroupNode is null & should not be" );
            return null;
        }
        
        // Listeners are notified of rule-driven changes only for groups that are both in a
        // structure and stored in the DB.
        final boolean bFireEvent = m_bAddedToGroupStructure && m_bStoreInDB;
        applyRulesPost( m_highestLevelGroup, bFireEvent );
        
        RvTransientData data = null;
            if ( m_bAddedToGroupStructure )
            {   
                final RvProject project = m_fatherGroupNode.getRelatedProject();
                Matrices.Mat4d mtxUserToProjToRecord = null;
                if ( m_bStoreInDB ) {
                    // DB-backed items do not keep transient indices, so they are cleared on the
                    // whole tree.
                    m_highestLevelGroup.forAllItemsRecursive( RvDEItem::clearTransientIndices );
                }
                else {
                    File inputFilenameToConsider = m_inputFilename;
                    IGroupFileFormat inputFileFormatToConsider = m_inputFileFormat;
                    final IRvFileExt.RvFileExt extension = IRvFileExt.RvFileExt.getExtension( inputFilenameToConsider );
                    // Any non-native extension is converted into an MSZ binary. For example, a
                    // non-native input becomes a new MSZ file, and the transient data then points
                    // to that file rather than to the original.
                    final boolean bCloneExternalFilesIntoRV3DBinary
                        = !RvUtilFormat.isNative( extension );
                    byte[] bytesBinaryRV3D = null;
                    String internalFormatBinaryRV3D = null;
                    String versionIdBinaryRV3D = null;
                    if ( bCloneExternalFilesIntoRV3DBinary || m_bForceCreateMSZ ) {
                        // If we have a filename, we use it; else we use the group name
                        final String filename = m_inputFilename != null ? m_inputFilename.getName() : m_highestLevelGroup.name();
                        // Passing true makes a temporary directory when there is no project, so a
                        // path can still be found outside a project.
                        final InfoPathMSZ infoDestPathMSZ = getDestinationPathMSZ( filename, project, true );
                        // Returning here skips color compilation, doneLoading and events, although
                        // the rules have already changed the tree.
                        if ( infoDestPathMSZ == null ) return null;
                        final Path destPathMSZ = infoDestPathMSZ.pathMSZ();
                        final boolean bDeleteAfter = infoDestPathMSZ.deleteUserPathWhenDone();
                        if ( destPathMSZ == null ) return null;
                        // From here on the MSZ file and format stand in for the original input in
                        // the transient registration.
                        inputFilenameToConsider = destPathMSZ.toFile();
                        inputFileFormatToConsider = GroupFileFormat.MSZ;
                        final Path userDir = infoDestPathMSZ.userPath();

                        File tmpFolder = null;
                        final RvGroupStructureNode gsNode = m_highestLevelGroup.getGroupStructureNode();

                        versionIdBinaryRV3D = RvSystemDef.get_Version_File_MSB();
                        internalFormatBinaryRV3D = "complete";

                        final boolean bIncludeAttachedFiles = false;

                        final RvExportOperation op = new RvExportOperation();
                        IRvNotifProgress notif = op.notif;
                        notif.setText( "Converting to MSZ..." );
                        notif.setTitle( "Conversion" );
                        // Set data converted to MSZ
                        op.setBytes( m_bytes );
                        op.destination = inputFilenameToConsider;
                        op.tmpFolder = tmpFolder;
                        op.internalFileFormat = internalFormatBinaryRV3D;
                        op.versionId = versionIdBinaryRV3D;
                        op.elem = m_highestLevelGroup;
                        op.isExportAttachedFiles = bIncludeAttachedFiles;
                        op.progressHandler = null;
                        // The exported buffer is written with its transient start index reset.
                        op.m_bResetTransientBufferStartIndex = true;

                        // let op know how to map the textures to the same files in the msb!
                        for ( Map.Entry<Path, Path> entry : m_texturePathIndirectSrcToMszMap.entrySet() ) {
                            op.addTextureIndirection( entry.getKey(), entry.getValue() );
                        }

                        op.setVSZ( false );
                        final boolean bResult = op.export();

                        // The exported bytes are taken whether or not the export succeeded; a
                        // failure is reported only through the notifier.
                        bytesBinaryRV3D = op.getBytes();
                        // A temporary directory (created when there was no project) is removed
                        // recursively once the export is finished.
                        if ( bDeleteAfter ) {
                            notif.addInfo( "Deleting the TEMP file: "+inputFilenameToConsider );
                            RvUtilFile.deleteDirNotSymLinks( userDir, true );
                        }
                        if ( bResult ) {
                            if ( !bDeleteAfter )
                                notif.addInfo( "Succesfully exported file: "+inputFilenameToConsider );
                        }
                        else
                            notif.addError( "Error while exporting group ' "+
                                 m_highestLevelGroup.name()+" ' into file ' "+inputFilenameToConsider+" ' : "+op.notif.createReportHeader() );

                        // The geometry has been written to the MSZ, so unneeded geometry is freed
                        // across the structure node's items.
                        gsNode.forAllItemsRecursive( item -> { item.freeUnecessaryGeometry(); } ); // Free memory

                        // Converted data records no user-to-project matrix, so any existing matrix
                        // on the transient stays unchanged.
                        mtxUserToProjToRecord = null;
                    }
                    else {
                        // Native input without forced conversion keeps the original bytes, format
                        // string, version and matrix.
                        bytesBinaryRV3D = m_bytes;
                        internalFormatBinaryRV3D = m_internalFormat;
                        versionIdBinaryRV3D = m_versionId;
                        mtxUserToProjToRecord = m_mtxUserToProjMotor;
                    }

                    //
                    // Register new transient data
                    //

                    final RvDEItemGroup groupSystem = m_fatherGroupNode.getItemGroup();
                    final RvSystemDef.SystemGroup type = RvSystemDef.SystemGroup.get( groupSystem );
                    // A missing system group is only logged, and only when the data is meant for
                    // the project and no CLI run is active; registration continues with the NULL
                    // type.
                    if ( type == RvSystemDef.SystemGroup.NULL && m_bAddTransientDataToProject && !RvDebug.isCLIRunning() ) {
                        Rvlog.logger.error( "Could not obtain system group for transient: {}", inputFilenameToConsider );
                    }
                    
                    // Registration is keyed by path and project, so an existing entry may be
                    // reused and its fields overwritten below.
                    data = RvTransientDataManager.getOrCreateRegisteredData( inputFilenameToConsider.toPath(), type, project );
                    if ( m_relatedData != null ) {
                        data.metadataSet = new RvMetadataSet( m_relatedData.metadataSet );
                    }
                    // The format is stored as the main extension string of the MSZ format or of
                    // the original format.
                    data.format = inputFileFormatToConsider.getExtensionMain().getExt();
                    data.setSystemGroup( groupSystem );
                    data.setRootGroup( m_highestLevelGroup );
                    m_highestLevelGroup.setRelatedTransientData( data );
                    // The group id is narrowed to int for storage.
                    data.rootGroupId = (int)m_highestLevelGroup.id();
                    data.bOneSingleGroup = m_bOneSingleGroup;
                    data.bReadOnly = m_bReadOnly;
                    data.buffer = bytesBinaryRV3D;
                    data.versionId = versionIdBinaryRV3D;
                    data.internalFormat = internalFormatBinaryRV3D;

                    // Update matrix only if one is set
                    if ( mtxUserToProjToRecord != null ) {
                        data.setMatUserToProjMotor( mtxUserToProjToRecord );
                    }

                    // Writing happens only when there is a project and both the project flag and
                    // the write flag are set.
                    if ( m_bAddTransientDataToProject && project != null && m_bWriteTransientData ) {
                        project.writeImportedTransients();
                    }
                }
                // Runs in both the DB and the non-DB branch, but only for groups added to a
                // structure.
                setCapabilities();
            }
            
            // Compile color
            final List< RvDEItemGroup > changedGroups = new ArrayList<>();
            // compileColor fills changedGroups, which fireEvents later reports in the color event.
            m_highestLevelGroup.compileColor( changedGroups );

            m_highestLevelGroup.doneLoading();

            handleModelOctree();
            fireEvents( changedGroups );
            
            // data stays null unless the non-DB branch above ran.
            return data; // may be null
    }
    
    // -------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------

    public static InfoPathMSZ getDestinationPathMSZ( final String filename, final RvProject project, final boolean bCreateUserPathIfNeeded ) {
        // We have a user path when it is a proj
        Pair<Path, Boolean> userDirInfo = getDestinationPath( project, bCreateUserPathIfNeeded );
        // A null here means temporary directory creation failed; it is passed straight up to the
        // caller.
        if ( userDirInfo == null ) return null;
        final Path userDir = userDirInfo.getKey();
        final boolean bDeleteAfter = userDirInfo.getValue();

        // In any case, we use MSZ
        final IGroupFileFormat destFormat = GroupFileFormat.MSZ;
        final IRvFileExt.RvFileExt ext = destFormat.getExtensionMain();
        // The base name drops the directory and extension; for example "scan.obj" gives "scan",
        // and the MSZ extension is then applied.
        final String shortName = FilenameUtils.getBaseName( filename );

        // getNonDuplicateFileName picks a name in userDir that does not collide with an existing
        // file.
        return new InfoPathMSZ( RvUtilFile.getNonDuplicateFileName( shortName, userDir, ext ).toPath(), userDir, bDeleteAfter );
    }
    /**
     *
     * @param project
     * @param bCreateUserPathIfNeeded
     * @return The user path we should write into a Pair with boolean if it should be deleted after
     */
    public static Pair<Path, Boolean> getDestinationPath( final RvProject project, final boolean bCreateUserPathIfNeeded ) {
        // With no project and no creation requested, the result is a Pair holding a null path and
        // false, not null.
        Path userDir = null;
        boolean bDeleteAfter = false;
        if ( project != null )
            userDir = Paths.get( project.getDE().DEDirectory() );
        else if ( bCreateUserPathIfNeeded ) {
            try {
                // The temporary directory is flagged for deletion after use; on failure the
                // exception is logged and null is returned.
                userDir = RvUtilFile.createTempDirHolding( "MSZ", 10.0f );
                bDeleteAfter = true;
            }
            catch ( Exception e ) {
                Rvlog.logger.error( Rvlog.toString( e ) );
                return null;
            }
        }
        return new Pair<Path, Boolean>( userDir, new Boolean( bDeleteAfter ) );
    }

    /**
     * Read-only imports get setCapabilityReadOnly; transient (non-DB) imports that are writable
     * become read-only-deletable; DB-stored writable imports keep their capabilities.
     */
    public void setCapabilities() {
        if ( m_bReadOnly ) {
            m_highestLevelGroup.setCapabilityReadOnly( false, true );
        }
        else if ( m_bStoreInDB == false ) {
           m_highestLevelGroup.setCapabilityReadOnlyDeletable( true );
        }
    }

    /**
     * Only logs a diagnostic; it never modifies the group or the octree.
     */
    public void handleModelOctree() {
        final RvModel3DOctree modelOctree = m_highestLevelGroup.getRelatedGroupStructure() != null ?
                                            m_highestLevelGroup.getRelatedGroupStructure().getModel3DOctree() :
                                            null;
        if ( modelOctree == null )
            return;

        final RvBoundingBox bb = m_highestLevelGroup.getBoundingBox();
        final int nbItems = m_highestLevelGroup.nbItemsRecursive();
        final boolean bValidBB = RvBoundingBox.isValid( bb );

        // Large imports squeezed into under twice the octree's tiny size are flagged. For example,
        // a tiny size of 0.01 gives a 0.02 limit, so 1500 items whose bounding box has a longest
        // side of 0.015 log an error.
        if ( bValidBB && nbItems > 1000 && bb.lengthMax() < 2.0*modelOctree.getTinySize() )
        {
            Rvlog.logger.error( "Imported group contains "+
                                nbItems+
                                " items compacted in a very small bounding box"+
                                " (max dimension is "+bb.lengthMax()+")" );
        }
    }

    /**
     * The two events are independent; when both flags are set, GROUP_ADDED is fired before
     * GROUP_COLOR_MODIFIED.
     */
    public void fireEvents( final List< RvDEItemGroup > changedGroups ) {
        RvGroupStructure groupStructure = m_highestLevelGroup.getRelatedGroupStructure();

        if ( m_bFireEventGroupAdded && groupStructure != null )
        {
            final RvGroupStructureEvent e = new RvGroupStructureEvent( RvDEItemEvent.Type.GROUP_ADDED, false )
                                                .setNode( m_highestLevelGroup.getGroupStructureNode() );
            groupStructure.fireEvent( e );
        }

        // The color event is sent only for DB-stored groups, even when changedGroups is empty.
        if ( m_bStoreInDB && groupStructure != null )
        {
            final RvGroupStructureEvent e = new RvGroupStructureEvent( RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false )
                                                .setConcernedGroups( changedGroups );
            groupStructure.fireEvent( e );
        }
    }
    
    //---------------------------------------------------------------//
    // STATIC
    //---------------------------------------------------------------//
    
    /**
     * Apply a set of addons related rules;<br>
     * directly modify groupRoot data where applicable.
     * 
     * @param groupRoot the root group to scan for applicable rules
     * @param bFireEvent set event state on element change (will notify listeners)
     * @return always true
     */
    public static boolean applyRulesPost( final RvDEItemGroup groupRoot, final boolean bFireEvent ) {
        // Assembly runs before metadata rules, so the metadata pass sees the tree after
        // assembling.
        autoAssemble( groupRoot, bFireEvent );
        applyRulesMetaData( groupRoot, bFireEvent );
        return true;
    }
    
    //
    // auto assemble
    //
    /**
     * Assemble all groups that are marked for auto-assembling in @groupRoot
     * 
     * @param groupRoot
     * @param bFireEvent 
     */
    private static void autoAssemble( final RvDEItemGroup groupRoot, final boolean bFireEvent ) {
        // Groups are collected first and assembled afterwards, so the tree is not changed while
        // forAllChildrenRecursive walks it.
        final List< RvDEItemGroup > vToAssemble = new ArrayList<>();
        // Listing loop
        groupRoot.forAllChildrenRecursive( groupChild -> {
            applyAssembleRules( groupChild, vToAssemble );
        } );
        // Apply assembling
        for ( final RvDEItemGroup groupAssemble : vToAssemble ) {
            // Skip already locked
            if ( groupAssemble.isLocked() ) continue;
            if ( groupAssemble.isAssembly() ) continue;
            groupAssemble.assemble( bFireEvent );
        }
    }
    /**
     * Consume a node applicable rule and list group to assemble
     * 
     * @param group
     * @param vToAssemble
     * @return the result of walking the rule nodes for the group
     */
    public static boolean applyAssembleRules( final RvDEItemGroup group, final List< RvDEItemGroup > vToAssemble ) {
        // Every ASSEMBLY action that matches adds the group, so the list may hold the same group
        // more than once.
        final Consumer< RuleNode > whatToApply = nodeRuleAction -> {
            final RuleAction a = (RuleAction)nodeRuleAction;
            if ( a.getType() != RuleAction.RuleActionType.ASSEMBLY ) return;
            vToAssemble.add(group);
            Rvlog.logger.debug( "[RULES] Action: Assemble group "+group.name() );
        };

        final RvRuleManager man = RvRuleManager.getCurrent();
        // Per-group debug output appears only at rule-manager verbosity above 2.
        if ( man.verbosity() > 2 ) {
            Rvlog.logger.debug( "[RULES] Applying custom auto-assembly rules for "+group.name() );
        }
        // The result is whatever walkNodes reports; the assembly list is filled as a side effect.
        return man.walkNodes( whatToApply, group );
    }
    
    // 
    // Rule OP: add group metadata
    //
    /**
     * Apply metadata rules for all items in groupRoot; directly modifies
     * the groupRoot
     * 
     * @param groupRoot
     * @param bFireEvent 
     */
    private static void applyRulesMetaData( final RvDEItemGroup groupRoot, final boolean bFireEvent ) {
        // Each element is handled independently through applyElemRulesMetaData.
        groupRoot.forAllElementsRecursive( (elem) -> { applyElemRulesMetaData( elem, bFireEvent ); } );
    }
    
    protected static boolean applyElemRulesMetaData( @Nullable final RvDEBase elem, final boolean bFireEvent ) {
        // A null element is skipped before any rule or flag is looked at.
        if ( elem == null ) return false;
        final Consumer< RuleNode > whatToApply = (final RuleNode nodeRuleAction) -> {
            final RuleAction a = (RuleAction)nodeRuleAction;
            if ( a.getType() != RuleAction.RuleActionType.ADD_META_IMPORT ) return;
            final List< IElementCode > vParams = a.getParams();
            // Actions with fewer than two parameters are logged and skipped; parameters after the
            // second are ignored.
            if ( vParams.size() < 2 ) {
                Rvlog.logger.error( "[RULES] Missing property args for adding metadata to item: "+
                                    elem.name() );
                return;
            }
            final String sKey = vParams.get( 0 ).getWord();
            final String sValue = vParams.get( 1 ).getWord();
            // The first parameter's word becomes the key and the second's the value.
            elem.addMetadata( sKey, sValue, bFireEvent );
                Rvlog.logger.debug( String.format(
                        "[RULES] Action: adding metadata %s = %s", sKey, sValue ) );
        };
        
        // Runs before the rule walk, so metadata added by this element's rules is not turned into
        // properties in this call.
        addKeysAsProps( elem );

        final RvRuleManager man = RvRuleManager.getCurrent();
        if ( man.verbosity() > 2 ) {
            Rvlog.logger.debug( "[RULES] Applying custom metadata rules for "+elem.name() );
        }
        return man.walkNodes( whatToApply, elem );
    }
    /**
     * If flag is set, make all metadata keys manual props properties
     * 
     * @param elem
     * @return false if global inactive, true if active (does not reflect exec success)
     */
    private static boolean addKeysAsProps( @NotNull final RvDEBase elem ) {
        final String sFlagVal = ParserRules.getGlobal( ParserRules.FlagKeys.METADATA_KEY_AS_PROP.name() );
        // The check is exact and case-sensitive: only "TRUE" enables it, and a null flag disables
        // it.
        if ( !"TRUE".equals( sFlagVal ) )
            return false;
        final ParserRules parser = RvRuleManager.getCurrent().getParser();
        elem.forEachMetadata( (k, v) -> {
            // Only entries whose key and value are both Strings become parser attributes.
            if ( k instanceof String sPropKey && v instanceof String )
                parser.addAttribute( sPropKey );
        } );
        return true;
    }
}
