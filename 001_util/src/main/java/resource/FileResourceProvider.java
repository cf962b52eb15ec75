package resource;

import java.nio.file.Path;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class FileResourceProvider implements ISource<Path> {

	final Path m_root;
	private final StreamResource.Source m_kind;

	/**@param kind the used enum constant so we can give it back in the descriptor
	 * @param pathRoot an absolute path to the root of this resource provider.
	 * */
	public FileResourceProvider(StreamResource.Source kind, Path pathRoot) {
		m_kind = kind;
		m_root = pathRoot;
	}

	/**
	 * key is resolved against the root; an absolute key replaces the root completely.
	 */
	@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {

		if(!RvUtil.isNullOrEmpty(params))
			Rvlog.logger.warn("unused params while getting file (%s|%s) : %s", m_kind, key, params);
		return new FileResource(m_root.resolve(key), m_kind, key, manager);
	}


}
