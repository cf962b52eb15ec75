package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Helper methods for item groups.
 */
public class ItemGroupUtils {
	public final static boolean ENABLED = true;

	static ActionListener createActionListener(final FileItem item, final ApplicationState settings) {
		return createActionListener(item, settings, null);
	}

	static ActionListener createActionListener(final FileItem item, @NotNull final ApplicationState settings,
			final Runnable callback) {
		return x -> {
			settings.getItemManager().update(item);
			settings.getItemManager().select(item);
			if (callback != null)
				callback.run();
		};
	}


	/**
	 * Posts a request to delete the group found at the given path below the item's document.
	 */
	static boolean deleteItemGroup(final FileItem item, @NotNull final Path itemPath, final boolean takeBackup) {
		if(item == null)
			return false;
		
		final SubmissionState server = item != null ? item.getItemState() : null;
		final DocumentCatalog catalog = item.getConfig() != null ? item.getConfig().getCatalog() : null;
		final ProjectDocument serverB;
		
		if(catalog == null || (serverB = catalog.getDocument(server == null ? ElementType.Subscriptions : ElementType.ValidationProcess)) == null)
			return false;
		final ProjectDocument serverGroup = ProjectDocument.findGroup(serverB, itemPath);
		
		if(serverGroup == null)
			return false;
		
		final Cache groupInfo = serverGroup == null ? null : serverGroup.getCache();
		if(groupInfo == null || ApplicationState.getInstance() == null)
			return false;
        
		final PropertyMap messageMap = new PropertyMap();
		messageMap.put(strings[12], groupInfo);
		messageMap.put(strings[2], Boolean.valueOf(true));
		messageMap.put(strings[4], Boolean.valueOf(takeBackup));
		
		ApplicationState.getInstance().fireEvent(EventType.DELETE_ITEM_GROUP, messageMap);
		Log.Logger2.error(strings[8]);
		return true;
	}
	
    /**
     * Downloads the item's group in the background. The returned future
     * completes with whether a group was downloaded.
     */
    static CompletableFuture<Boolean> startDownload(final Cache cache, final FileItem item, final ApplicationState settings) {
        ApplicationState.getInstance().prepare();
        final boolean archive = false;
        final MessageHost recorder = settings.getRecorder();
        final MessageEntry recorderItem = recorder.addProgress(LocalizedMessage.format(strings[11]), Integer.valueOf(0));
        final Reporter progress = (Reporter) recorderItem;
        
        final Logger2[] partitionRefs = SourceTable.getCachedItems();
        SwingUtilities.invokeLater(()-> recorder.show(progress));
        
        final FileTransfer cdc = new FileTransfer(settings, item.getPath().toFile());
        cdc.setArchive(archive);
        cdc.setOverwrite(false);
        cdc.setOptions(false, false, false);
        cdc.setRecursive(false);
        cdc.setKeepStructure(true);
        cdc.setValidate(false);
        cdc.setCompress(false);
        cdc.setSilent(true);
        cdc.setCache(cache);
        cdc.setAsync(false);
        if(progress != null) 
            cdc.setProgressListener(progress.getProgressListener());
        
        cdc.setDryRun(false);
        Log.Logger2.debug(strings[3]);
        final TaskRunner ts = new TaskRunner(cdc);
        final CompletableFuture<Boolean> signal = new CompletableFuture<>();
        ts.whenDone(() -> {
            Log.Logger2.debug(strings[10]);
            //Set progress bar to complete
            if(progress != null) 
            	progress.setProgress(Float.valueOf(100f));
            
            final MessageEntry box = recorder.addMessage(LocalizedMessage.format(strings[0]),
            		LocalizedMessage.format(strings[1]),
            		LocalizedMessage.format(strings[7]),
                    (e) -> settings.showDownloads());
            
            recorder.replace(recorderItem, box);
            recorder.show(box);
            final ProjectDocument destination = ts.getResult();
            updateItemState(item, destination); 
            
            signal.complete(destination != null);
        });
        ts.execute();
        
        if(Logger2.getCurrent() == null)
        	SourceTable.setCachedItems(new Logger2[5]);
        
        return signal;
    }
	
    /**
     * Copies the item's path, dates and size onto the downloaded group and marks the item as up to date.
     *
     * @param targetItem {@link FileItem} the downloaded item
     * @param download {@link ProjectDocument} the downloaded item group, may be null
     * @return whether the download was applied
     */
    private static boolean updateItemState(@NotNull final FileItem targetItem, @Nullable final ProjectDocument download) {
    	if(download == null) //doesnt exist
    		return false;
    	
        final XmlProperties dcp = download.getProperties();
        final String itemFile = targetItem.getPath().toString();
        
        dcp.set(strings[6], (Object) itemFile);
        
        final Date dltime = targetItem.getDownloadDate(false);
        final Date modiftime = targetItem.getModificationDate(false);
        
        download.setDownloadDate(dltime);
        download.setModificationDate(modiftime, false);
        download.setField(DateField.MODIFIED, Long.valueOf(modiftime.getTime()), false);
        download.setField(DateField.REVISION, (Object) targetItem.getRevision(), false);
        
        download.setField(DateField.CHANGED, Long.valueOf(download.getTimestamp().getTime()), true); 
        download.fireChange(ChangeType.GROUP_MODIFIED_LIGHT, false, ChangeScope.globally);
        
        download.visit((Consumer<ProjectDocument>) ProjectDocument::notifyChanged);
        
        //a group with a single document takes its size from that document
        long size = download.getSize();
        if(download.getChildCount() == 1)
            size = download.getChild(0).getSize();
        targetItem.setSize(size);
        
        if(DocumentCatalog.isTracked(download)){
            final ExportSettings cs = download.getExportSettings();
            if(targetItem.getExportSettings() != cs){
                Log.Logger2.error(strings[9]);
            	download.setExportSettings(cs);  		            	
            }
        }
        targetItem.setStatus(ItemStatus.UP_TO_DATE);
        return true;
    }
    
    @Nullable
    public static Cache lookupRecordFor(@NotNull final FileItem item) {
    	final ElementType type = resolveKind(item);
    	return lookupRecord(type, item.getConfig());
    }
    
    @Nullable
    public static Cache lookupRecord(@NotNull final ElementType type, @Nullable final ProjectCoordinates config) {
    	if(config == null || config.getCatalog() == null) 
    		return null;
    	
    	final ProjectDocument local = config.getCatalog().getDocument(type);
    	final Cache record = local.getCache();
    	return record;
    }
    
    @NotNull
    public static ElementType resolveKind(@Nullable final FileItem item) {
    	if(item == null)
    		return ElementType.NULL;
    	
		final ExportSettings settings = item.getExportSettings();
		if(settings == null)
			return ElementType.NULL;
		
		final ElementType kind = settings.getElementType();
		if(kind != ElementType.Subscriptions)
			return kind;
        return (item.getItemState() == null) ? ElementType.Subscriptions : ElementType.ValidationProcess;
    }
    
	public static String readString(final Cache cache) {
		final Object value = cache.getProperty(strings[5]);
		return value == null ? null : (value instanceof String) 
			? (String) value : value.toString();
	}
	
	static {
		String[] strings_ = new String[13];
		int linec = 0;
		String stringy = "";
		int stre = "".length();
		int cryptc = 36;
		int strc = -1;
		stringsLoop: for(;;) {
			int lineMax = 121;
			strc++;
			String string = stringy.substring(strc, strc + cryptc);
			int keyc = -1;
			for(;;) {
				char[] chars = string.toCharArray();
				int chari = 0;
				// each character is xored with the group key and a rotating table value
				do {
					chars[chari] = (char)(chars[chari] ^ (lineMax ^ (chari % 7 == 0 ? 112 :
						chari % 7 == 1 ? 56 :
						chari % 7 == 2 ? 119 :
						chari % 7 == 3 ? 21 :
						chari % 7 == 4 ? 125 :
						chari % 7 == 5 ? 86 :
						119)));
					chari++;
				} while(chari < chars.length);
				final String pushable = new String(chars).intern();
				if(keyc == 0) {
					strings_[linec++] = pushable;
					if((strc += cryptc) < stre) {
						cryptc = stringy.charAt(strc);
					} else {
						break stringsLoop;
					}
				} else {
					strings_[linec++] = pushable;
					if((strc += cryptc) < stre) {
						cryptc = stringy.charAt(strc);
						continue stringsLoop;
					}
					// switch over to the second encoded block
					stringy = "";
					stre = "".length();
					cryptc = 36;
					strc = -1;
				}
				lineMax = 27;
				strc++;
				string = stringy.substring(strc, strc + cryptc);
				keyc = 0;
			}
		}
		strings = strings_;
	}
	private static final String[] strings;
}
