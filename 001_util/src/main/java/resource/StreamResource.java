package resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import rv3D.NotNull;

import util.RvDebug;
import util.config.RvConfiguration;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * A Resource that stores a backing stream of data.
 * 
 * @category lazy_loading
 */
public abstract class StreamResource extends Resource<IStreamSupplier>
{

	//<editor-fold defaultstate="collapsed" desc="Nested classes">
	
	/**
	 * Various valid sources of stream data.
	 * Each ISource gives a short description of how the ResourceManager<br>
	 * (or anything else using an ISource) will retrieve streams of data.
	 */
	public enum Source implements ISource<Path>
	{
		//<editor-fold defaultstate="collapsed" desc="Enum values">
		/** Files relative to the current directory */
		GENERIC {
			// Built once with the enum constant; an empty path resolves keys against the current
			// working directory.
			final transient FileResourceProvider prov = createFileProvider(Paths.get(""));
			@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {return prov.obtain(manager, key, params);}
		},
		/** Files in the RvProject folder, with relative path from project root is the key */
		PROJECT {@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {throw new UnsupportedOperationException("RvProject.obtain() instead.");}	},
		/** Stream is from a zip file */
		ZIP{@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {throw new UnsupportedOperationException("ZipResource.obtainDataSync() instead.");}	},
		APP_FOLDER {
			private transient FileResourceProvider prov = null;
			// Built lazily on first use so the configuration can be read at that time; if there is
			// none, "." is used. Concurrent first calls may each build a provider.
			@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {if (null == prov){
				RvConfiguration c = RvConfiguration.getcurrent();
				Path path = (null==c ? Paths.get(".") : Paths.get(c.get_APPLICATION_PATH()));
				prov = createFileProvider(path);
			}; return prov.obtain(manager, key, params);}
		},
		/** In development reads from bin/PROGRAMDATA/RESOURCES, otherwise from the application package */
		APP_PACKAGE { 
			// Chosen once when the enum initialises: already inside bin, the path is taken
			// relative to it, otherwise bin is prefixed.
			private final transient FileResourceProvider provDev = createFileProvider(StreamResource.isInBin() ? Paths.get("PROGRAMDATA", "RESOURCES") : Paths.get("bin", "PROGRAMDATA", "RESOURCES"));
			@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {
				if (RvDebug.isDevelopmentEnvironment()) {return provDev.obtain(manager, key, params);}
				URL url = Rv_Resourceloader.getResource(key);
				// A missing resource gives a null-source result rather than an exception; the key
				// is not passed on, only a fixed message.
				if (null == url) {return ISource.NULL_SOURCE.obtain(ResourceManager.DEFAULT, "null URL was given");}
				return new AppStreamResource(url, key, manager);	} 
		},  
		/**
		 * Streams from network.
		 */
		NETWORK {@Override public StreamResource obtain(ResourceManager manager, Path key, Object... params) {throw new RvUtilExceptions.NotImplementedException();}	};;

		//<editor-fold defaultstate="collapsed" desc="Constructors/Factories">
		public FileResourceProvider createFileProvider(Path path) {return new FileResourceProvider(this, path);}
		//</editor-fold>
		//<editor-fold defaultstate="collapsed" desc="Accessors">

		/** Creates an {@link ISource} (i.e. ignores RM) that always throws the given error message. */
		public static ISource<String> makeError(String errorMessage) {return (ResourceManager manager, String filepath, Object[] params) -> {throw new UnsupportedOperationException(errorMessage);};}
		//</editor-fold>
		//</editor-fold>
	}
	//</editor-fold>


	/**
	 * Checks whether the current directory is named bin.
	 * Debug use.
	 * @return Whether the environment's current dir is a bin folder
	 */
	public static boolean isInBin() {
		// Collects diagnostics that the finally block logs at debug level whatever the outcome.
		var sb = new StringBuilder("checking current directory (for debug purposes)");
		try {
			var path =  Optional.ofNullable(Paths.get(".")).map(Path::toAbsolutePath).map(Path::normalize);
			sb.append("\n>>>CWD = " +
				path.map(Path::toString).orElse("unknown"));
			
			var fileName = path.map(Path::getFileName).map(Path::toString);
			sb.append("\n>>>fileame = " +
				fileName.orElse("unknown"));

			// Exact, case-sensitive match on the last path element; a root path with no file name
			// counts as not bin.
			var isInBin = fileName.map("bin"::equals).orElse(false);
			final var result = Boolean.TRUE.equals(isInBin);
			sb.append("\n>>> " + (result ? "that's a BIN folder" : "not a bin folder"));
			return result;
		} catch (Exception e) {Rvlog.logger.error("Following exception into isInBin : {}", e.getMessage()); return false;}
		finally {Rvlog.logger.debug("Content parsed :"); Rvlog.logger.debug(sb.toString());}
	}
	
	//<editor-fold defaultstate="collapsed" desc="abstract">
	@Override public abstract StreamDescriptor<? extends Object> getDescriptor();
	/**
	 * Adds an owner to this Resource.
	 * <br>Tagged Override for convenience because of generics.
	 * @param owner to add
	 * @return this
	 */
	@Override public StreamResource addOwner(IOwner<? super IStreamSupplier> owner) {return (StreamResource) super.addOwner(owner);}
	public abstract IRvFileExt getExtension();
	/** Gets the path of the resource as a string. */
	public abstract String getPathString();
	//</editor-fold>

	protected StreamResource(@NotNull ResourceManager manager) {super(IStreamSupplier.class, manager);}

	/**
	 * Builds a descriptor only to validate the source and non-null key, then obtains through the
	 * default manager and loads synchronously, blocking the caller.
	 */
	@SuppressWarnings("exports")
	public static <K> InputStream read(ISource<K> source, K template) throws IOException
	{
		StreamDescriptor<K> descriptor = new StreamDescriptor<K>(source, template);
		return source.obtain(ResourceManager.DEFAULT, descriptor.getKey()).loadNow().get();
	}
}
