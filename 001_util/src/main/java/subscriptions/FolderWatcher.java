/*
 * Watches folders and single files through one java.nio WatchService and hands every create,
 * modify or delete event to the subclass's handleFile. A whole folder gets its own registered
 * WatchKey. A single file is watched through its parent folder's key, and events are filtered by
 * full path. A single-thread scheduler calls poll once per second, draining folder keys first and
 * then file keys. The key lists are changed by callers of startWatching and stopWatching while the
 * scheduler thread reads them.
 */
package subscriptions;

import app.appstate.RvAppState;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

public abstract class FolderWatcher
{
    
    /**
     * The executor creates its thread when the constructor schedules poll, so getNameThread runs
     * inside this class's constructor, before a subclass's own fields are set.
     */
    private final ThreadFactory m_factory = (r) -> {
        Thread th = new Thread(r);
        th.setName(getNameThread());
        return th;
    };
    
    @NotNull
    protected final ScheduledExecutorService m_exeService = Executors.newSingleThreadScheduledExecutor(m_factory);
    
    @NotNull
    protected final RvAppState m_appState;
    
    @NotNull
    protected final List<WatchKey> m_watchedFolders;
    
    @NotNull
    protected final List<FileWatcher> m_watchedFiles;
    
    @NotNull
    protected final WatchService m_watcher;
    
    protected abstract String getNameThread();
    
    
    /**
     * Used both as the first delay and as the period, in seconds.
     */
    protected final int getPollDelay() {
        
        return 1;
        
    }
    
    public FolderWatcher( @NotNull RvAppState appState) throws IOException
    {
        
        m_appState = Objects.requireNonNull(appState);
        
        m_watchedFolders = new ArrayList<>();
        
        m_watchedFiles = new ArrayList<>();
        
        m_watcher = FileSystems.getDefault().newWatchService();
        
        // Polling starts here, so events can reach handleFile as soon as anything is watched.
        m_exeService.scheduleAtFixedRate(this::poll, getPollDelay(), getPollDelay(), TimeUnit.SECONDS );
        
    }
    
    
    protected RvUtil.Result poll()
    {
        // scheduleAtFixedRate stops all later runs once a run throws, so catching Exception keeps
        // the one-second polling alive after a failing handleFile.
        try
        {
            handleWatchedFiles();
            
        }
        catch (Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            
            return RvUtil.Result.FAIL;
            
        }
        
        return RvUtil.Result.SUCCESS;
        
    }
    
    protected void handleWatchedFiles()
    {
        for (var watchFolder : m_watchedFolders)
        {
            // With a null file, every event on a whole-folder key is dispatched.
            handleWatcher(watchFolder, null);
            
        }
        
        // Files in the same folder share one key, so each key is drained once and its events are
        // matched against every watched file on that key. As in CollaborativeSystemManager's
        // handleWatcher, each file is handled once per poll.
        List<WatchKey> polledKeys = new ArrayList<>();
        
        // Two files /d/a.txt and /d/b.txt share key K. The first one drains K and dispatches an
        // event for each path once. The second finds K in polledKeys and skips it. A second event
        // for a.txt in the same poll is dropped, and events for unwatched siblings such as c.txt
        // are discarded.
        List<Path> handledFiles = new ArrayList<>();
        
        for (var watchFile : m_watchedFiles)
        {
            var key = watchFile.folderWatcher();
            
            if (polledKeys.contains(key)) continue;
            
            polledKeys.add(key);
            
            for (var e : key.pollEvents())
            {
                // OVERFLOW events carry no Path context and are skipped, as they are in
                // handleWatcher.
                if (!(e.context() instanceof Path)) continue;
                
                Path pathFull = ((Path) key.watchable()).resolve((Path) e.context());
                
                if (handledFiles.contains(pathFull)) continue;
                
                for (var other : m_watchedFiles)
                {
                    if (other.folderWatcher().equals(key) && pathFull.equals(other.file()))
                    {
                        handleEvent(e, pathFull);
                        
                        handledFiles.add(pathFull);
                        
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The file argument narrows dispatch to one path. handleWatchedFiles only passes null.
     */
    protected void handleWatcher(WatchKey watchFolder, @Nullable Path file)
    {
        Path p, dirParent, pathFull;
        
        Object o;
        
        for (var e : watchFolder.pollEvents())
        {
            if ((o = e.context()) instanceof Path)
            {
                p = (Path) o;
                
                dirParent = (Path) watchFolder.watchable();
                
                pathFull = dirParent.resolve(p);
                
                // when watching a single file, ignore events for its siblings
                if (file != null && !pathFull.equals(file))
                    continue;
                
                handleEvent(e, pathFull);
                
            }
        }
    }
    
    protected final void handleEvent(@NotNull WatchEvent<?> e, @NotNull Path p)
    {
        Rvlog.logger.debug("[WATCHER] Detected file watcher event: {} ({})", p, e.kind());
        
        // Only ENTRY_CREATE, ENTRY_MODIFY and ENTRY_DELETE are registered, so after the
        // Path-context filter the kind is one of these. handleFile's result is ignored.
        handleFile(p.toFile(), ( WatchEvent.Kind< Path > ) e.kind());
        
    }
    
    protected RvUtil.Result startWatchingFolder(@Nullable File folder)
    {
        var addFolderWatch = checkThenCreateFolderWatcher(folder);
        
        if (addFolderWatch == null) return RvUtil.Result.FAIL;
        
        // Registering the same directory again with one WatchService returns the existing key, so
        // a repeated folder yields SKIP.
        if (m_watchedFolders.contains(addFolderWatch)) return RvUtil.Result.SKIP;
        
        m_watchedFolders.add(addFolderWatch);
        
        return RvUtil.Result.SUCCESS;
        
    }
    
    /**
     * Returns null for a null folder, a non-directory or a failed registration. The last case is
     * also logged here.
     */
    public WatchKey checkThenCreateFolderWatcher(@Nullable File folder)
    {
        WatchKey addFolderWatch;
        
        if (folder == null) return null;
        
        if ( ! folder.isDirectory() ) return null;
        
        addFolderWatch = createFolderWatcher(folder);
        
        if (addFolderWatch == null)
        {
            Rvlog.logger.error("[SHARE] Error: Could not create watcher for: " + folder);
            
            return null;
            
        }
        
        return addFolderWatch;
        
    }
    
    public final RvUtil.Result startWatching(@Nullable File f)
    {
        if (f == null) return RvUtil.Result.FAIL;
        
        // Anything that is not currently a directory, including a path that does not exist yet, is
        // treated as a file. For /d/new.txt, the folder /d is registered and a later create event
        // for that path is dispatched.
        if (f.isDirectory()) return startWatchingFolder(f);
        
        else return startWatchingFile(f);
        
    }
    
    protected RvUtil.Result startWatchingFile(@NotNull File file)
    {
        Rvlog.logger.debug("[WATCHER] Adding file watcher: {}", file);
        
        // A bare file name has no parent, so it ends in FAIL.
        File folder = file.getParentFile();
        
        var addFolderWatch = checkThenCreateFolderWatcher(folder);
        
        if (addFolderWatch == null) return RvUtil.Result.FAIL;
        
        var fileWatcher = new FileWatcher(addFolderWatch, file.toPath());
        
        if (m_watchedFiles.contains(fileWatcher)) return RvUtil.Result.SKIP;
        
        m_watchedFiles.add(fileWatcher);
        
        return RvUtil.Result.SUCCESS;
        
    }
    
    /**
     * Only whole-folder keys are cancelled and forgotten. Entries in m_watchedFiles stay in place.
     */
    public void stopWatchingAll()
    {
        for (var watchFolder : m_watchedFolders)
        {
            stopFolderWatch(watchFolder);
            
        }
        
        m_watchedFolders.clear();
        
    }
    
    /**
     * The path must equal the registered folder path exactly, with no normalisation. Only
     * whole-folder watches are searched, and returning right after the removal keeps the loop from
     * continuing over the changed list.
     */
    public boolean stopWatching(@NotNull Path folder)
    {
        Path path;
        
        Watchable watchable;
        
        for (var watchFolder : m_watchedFolders)
        {
            if ((watchable = watchFolder.watchable()) instanceof Path)
            {
                path = (Path) watchable;
                
                if (path.equals(folder))
                {
                    
                    stopFolderWatch(watchFolder);
                    
                    m_watchedFolders.remove(watchFolder);
                    
                    return true;
                    
                }
            }
        }
        
        return false;
        
    }
    
    
    @Nullable
    protected WatchKey createFolderWatcher(@NotNull File folder)
    {
        try
        {
            // Returns the key the rest of the class polls. An IOException is logged and turned
            // into null so that callers report FAIL.
            return folder.toPath().register(m_watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            
        }
        catch (IOException e)
        {
            Rvlog.logger.error("[SHARE] Error: ShareFolder_Load path not found  folder : {}", folder);
            
            Rvlog.logger.error(e.toString());
            
            return null;
            
        }
        
    }
    
    protected void stopFolderWatch(@Nullable WatchKey oldKey)
    {
        if (oldKey != null) oldKey.cancel();
        
    }
    /**
     * Called on the scheduler thread, once per dispatched event, with the full path of the
     * affected entry.
     */
    protected abstract RvUtil.Result handleFile(@NotNull File file, WatchEvent.Kind< Path > kind);
    
}
