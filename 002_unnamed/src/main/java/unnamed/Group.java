package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonReader;

import app.project.RvProject;
import app.project.RvProjectManager;

/**
 * An item carrying attached media (001 RvPhotoItem): selected alone, it opens the media viewer. Its media
 * list is kept in the JSON file named by its metadata, else "af&lt;id&gt;.json", in the AttachedFiles folder
 * of the main project (001 RvDEElement).
 */
public abstract class Group extends SceneItem implements ActiveTool {

	private static final String ATTACHED_FILE = "ATTACHED_FILE";

	private MediaPlaylist media;

	protected Group() {
	}

	protected Group(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	@Override
	public int addItem(MediaSource source, boolean notify) {
		if (media == null) {
			media = new MediaPlaylist();
		}
		int index = media.size();
		media.add(source);
		if (notify) {
			setModified(true);
		}
		return index;
	}

	@Override
	public void select(int index, boolean notify) {
		if (media.removeAt(index) && notify) {
			setModified(true);
		}
	}

	@Override
	public boolean notifyChanged() {
		Path path = getMediaPath();
		if (MediaPlaylist.save(path, media)) {
			getMetadata().addMetadata(ATTACHED_FILE, path.getFileName().toString());
			return true;
		}
		return false;
	}

	@Override
	public Collection<MediaItem> getItems() {
		if (media == null) {
			return Collections.emptyList();
		}
		return media.getItems().stream().map(this::createItem).filter(Objects::nonNull).toList();
	}

	@Override
	public MediaItem getMediaItem() {
		if (media == null) {
			activate();
		}
		return media == null ? null : createItem(media.findFirstByType(MediaType.IMAGE, MediaType.VIDEO));
	}

	@Override
	public synchronized void activate() {
		try (JsonReader reader = Json.createReader(Files.newBufferedReader(getMediaPath()))) {
			MediaPlaylist list = new MediaPlaylist();
			list.fromJson(reader.readObject());
			media = list;
		} catch (Exception e) {
			Log.Logger2.error(e.getMessage());
		}
	}

	private MediaItem createItem(MediaSource source) {
		if (source == null) {
			return null;
		}
		switch (source.getType()) {
		case IMAGE:
			return new MediaImageItem(source, this);
		case VIDEO:
			return new VideoItem(source, this);
		case URL:
			return new PlaceholderItem(source, this);
		default:
			return null;
		}
	}

	private Path getMediaPath() {
		Object name = getMetadata().getMetadata(ATTACHED_FILE);
		String fileName = name == null ? "af" + getId() + ".json" : name.toString();
		RvProject project = (RvProject) RvProjectManager.getCurrent().getMainProject();
		return project.getDE().dirDE().resolve("AttachedFiles").resolve(fileName);
	}
}
