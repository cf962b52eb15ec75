/*
 * Saves a data-element group tree as a zip archive and rebuilds it from one. Writer mirrors the
 * tree as directories: each group writes its binary state to a .group entry, and each child group
 * and item gets its own numbered subdirectory, depth-first. Loader walks the archive's file
 * entries. It turns .group entries into structure nodes, recorded in a map keyed by directory
 * path, and .item_ entries into items attached to the node of their enclosing group directory.
 * Both sides use the same version and format values.
 */
package io.dataformat;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemInstanceParam;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;

import io.CountingDataInputStream;
import io.ImportFinalizer;
import io.MountableZip;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import rv3D.NotNull;

import tuples.Matrices;

import util.RvUtilFile;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public class ArchivedDEGroupIO
{
    private ArchivedDEGroupIO() {}
    
    
    private static final String VERSION = "V1.3";
    private static final String FORMAT = null;

    

    public static class Writer 
    {
        /**
         * Returns true only when elem is a group and the whole tree was written; other elements
         * and any logged failure give false. An existing file is emptied first so none of its old
         * entries end up in the new archive.
         */
        public boolean write(File file, RvDEElement elem,
                             RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS) {
            
            Path zipPath = file.toPath();
            if(file.exists()) {
                Rvlog.warnf("file %s exists. truncating it", zipPath);
                RvUtilFile.truncateFileToZero(file);
            }
            try(MountableZip zfs = new MountableZip(zipPath, 
                                                    MountableZip.MountOptions.AUTO_MOUNT,
                                                    MountableZip.MountOptions.CREATE)
            ){   
                if(elem instanceof RvDEItemGroup) {
                    RvDEItemGroup g = (RvDEItemGroup) elem;
                    Path path = zfs.buildPath();
                    writeGroup(zfs, path, g) ;
                    return true;
                } else {
                    Rvlog.errorf("can only write groups for now");
                    return false;
                }
            } catch (WrappedExceptionError e) {
                Rvlog.errorf(e.getCause(), "error trying to load new format");
            } catch (IOException e) {
                Rvlog.errorf(e, "error trying to load new format");
            } catch (Exception e) {
                Rvlog.errorf(e, "error trying to load new format");
            }

            
            return false;
        }
        
        /**
         * Unchecked carrier that lets write failures escape the forAllChildren/forAllItems
         * lambdas, which cannot throw checked exceptions; being an Error, it passes catch
         * (Exception) blocks until write catches it by type.
         */
        static private class WrappedExceptionError extends Error {
            WrappedExceptionError(Exception e){super(e);}
        }
        
        /**
         * Counters are local to each call, so numbering restarts at 1 per directory; e.g. a root
         * with child groups a and b and item x of class 7 yields /.group, /g1_a/.group,
         * /g2_b/.group and /i1_x/.item_7.
         */
        private void writeGroup(MountableZip zfs, Path path, RvDEItemGroup g) {
            try( DataOutputStream out = new DataOutputStream(zfs.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, path.resolve(".group")))){
                WriteBinaryParameters wbp = createBinaryParams(out);
                g.writeBinary(wbp);
            } catch (Exception e) {
                throw new WrappedExceptionError(e);
            }

            // The number keeps same-named siblings in distinct directories.
            final AtomicInteger groups = new AtomicInteger();
            final AtomicInteger items = new AtomicInteger();
            g.forAllChildren(child->{
                Path p = path.resolve(String.format("g%d_%s", groups.incrementAndGet(), child.name()));
                writeGroup(zfs, p, child);
            });
            g.forAllItems(it->{
                Path p = path.resolve(String.format("i%d_%s", items.incrementAndGet(), it.name()));
                writeItem(zfs, p, it);
            });
        }
        
        private void writeItem(MountableZip zfs, Path path, RvDEItem i) {

            // The class id in the entry name is what Loader parses to choose the item type.
            try( DataOutputStream out = new DataOutputStream(zfs.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, path.resolve(".item_" + i.classId())))){
                var wbp = createBinaryParams(out);
                i.writeBinary(wbp);
            } catch (Exception e) {
                throw new WrappedExceptionError(e);
            }

        }

        private WriteBinaryParameters createBinaryParams(DataOutputStream out) {
            WriteBinaryParameters wbp = new WriteBinaryParameters();
            wbp.setDataOut(out);
            wbp.setVersionId(VERSION);
            wbp.setFormat(FORMAT);
            return wbp;
        }
    }
    public static class Loader
    {
        private final RvImportOperation m_op;

        public Loader(RvImportOperation op) {
            m_op = op;
        }

        /**
         * Returns the root group, or null when the archive has no root .group entry or cannot be
         * read.
         */
        public RvDEItemGroup load() {
            
            try {
                Map<Path, RvGroupStructureNode> mapGroupInfo = new HashMap<>();
                Path zipPath = m_op.getFile().toPath();
                RvGroupStructureNode highestLevelNode;
                // Unmounted once read, so the archive can be mounted again by a later load or save.
                try (MountableZip zfs = new MountableZip(zipPath , MountableZip.MountOptions.AUTO_MOUNT)) {
                    // Entries are handled in walk order, so a directory's .group must be
                    // interpreted before entries beneath it or their parent lookup in the map
                    // finds nothing.
                    zfs.walk(MountableZip.WalkOptions.FILES).forEach(path->interpretFile(zfs, path, mapGroupInfo));
                    highestLevelNode = mapGroupInfo.get(zfs.buildPath());
                }
                if(highestLevelNode != null){
                    RvDEItemGroup highestLevelGroup = highestLevelNode.getItemGroup(); 
                    ImportFinalizer importParams = new ImportFinalizer( highestLevelGroup, m_op.getFile() , GroupFileFormat.MSZ2,
                            true , false , false , false, false, m_op.getFatherGroupNode(), null, m_op.getReadOnly(), m_op.getFireEventGroupAdded() , null, false , FORMAT , VERSION , null);
                    importParams.finalizeImportAttributes();
                    return highestLevelGroup;
                }
                Rvlog.errorf("loaded new format file %s but the top level isn't a group !", zipPath);
            } catch (IOException e) {
                Rvlog.errorf(e, "error trying to load new format");
        }
        return null;
        }
        
        /**
         * Maps a directory to its enclosing directory's node; the archive root has no parent, so
         * its group attaches under the operation's father node.
         */
        private RvGroupStructureNode getParent(Map<Path, RvGroupStructureNode> map, Path p) {
            Path parent = p.getParent();
            if(parent==null) {
                return m_op.getFatherGroupNode();
            } else {
                return map.get(parent);
            }
        }
        
        private void interpretFile(final MountableZip zfs, Path path, Map<Path, RvGroupStructureNode> mapGroups) {
            String name = path.getFileName().toString();

            switch (name) {
            case ".group":
                createGroup(zfs, path, mapGroups);
                break;            

            default:
                   break;            
            }
            String ITEM_FORMAT = ".item_";
            if(name.startsWith(ITEM_FORMAT)) {
                RvDEItem item = createItem(zfs, path, name);
                addItem(path, mapGroups, item);
                finalizeItem(item);
            } else if (!".group".equals(name)) {
                Rvlog.errorf("Unexpected entry path format %s. we only expect .group and .item_{classID}", path);
            }

        }

        private void finalizeItem(RvDEItem item){
        }

        /**
         * path is the item file, so its parent is the i<n>_ directory and that directory's parent
         * holds the owning group; e.g. /g1_a/i1_x/.item_7 attaches to the node stored for /g1_a.
         */
        private void addItem(Path path, Map<Path, RvGroupStructureNode> mapGroups, RvDEItem item) {
            Path itemPath = path.getParent();
            RvGroupStructureNode parent = getParent(mapGroups, itemPath);
            if(parent==null) {
                Rvlog.errorf("no owning group found for item at %s", path);
                return;
            }
            if(parent.relatedDE()==null){ 
                parent.getItemGroup().linkItemToGroup_DUM(item);
            } else {
                parent.relatedDE().processAddItem(item, parent);
            }
        }

        /**
         * Parses the class id from the text after .item_, with -1 as fallback; any failure is
         * logged and gives null.
         */
        private RvDEItem createItem(MountableZip zfs, Path path, String name) {
            try{
                final String ITEM_FORMAT = ".item_";
                int classID = RvUtilParsing.string2Number(name.substring(ITEM_FORMAT.length()), -1).intValue();
                try(CountingDataInputStream ctdis = new CountingDataInputStream(zfs.read(path))){
                    ItemReader reader = new ItemReader(classID, ctdis, path);                    
                    RvDEItemInstanceParam itemInfo = new RvDEItemInstanceParam(reader, null, true, VERSION, FORMAT, null);
                    return RvDEItemLegacyManager.getItemInstance(itemInfo);
                }
            }catch (Exception e) {
                Rvlog.errorf(e, "error trying to load item at %s", path);
            }
            return null;
        }
        /**
         * Reads the entry's leading int and rejects the entry unless it equals the class id from
         * its name; this also advances the stream, so item data is read from after that int.
         * Stream errors become IllegalArgumentException, caught and logged by createItem.
         */
        private static record ItemReader(int classId, @NotNull CountingDataInputStream in, Path path) implements app.deitem.ItemReader {
            public ItemReader{
                try {
                    if(Objects.requireNonNull(in, "").readInt() != classId) {
                        throw new IllegalArgumentException("item class wasn't consistant in " + path.toString());
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("item reader couldn't acces the stream for " + path.toString());
                }
            }
        }

        /**
         * A .group entry describes its containing directory; the resulting node is registered
         * under that directory's path for entries below to find.
         */
        private void createGroup(MountableZip zfs, Path path, Map<Path, RvGroupStructureNode> map) {
            Path groupPath = path.getParent();
            try( var in = new DataInputStream(zfs.read(path))){
                RvConfigurationManager cfg = RvDEItemGroup.readBinaryDum(in, VERSION , FORMAT );
                RvGroupStructureNode parent = getParent(map, groupPath);
                RvGroupStructureNode ret = RvGroupStructureNode.createOrUpdateGroup(null, cfg, m_op.getAppState() , null , null, null , parent , m_op.getAddToDE()  , m_op.getStoreInDB());
                map.put(groupPath, ret);
            }catch (Exception e) {
                Rvlog.errorf(e, "error trying to load group at %s", path);
            }
        }
        
        
    
    }
}
