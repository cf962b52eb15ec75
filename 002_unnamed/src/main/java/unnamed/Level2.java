package unnamed;

import rv3D.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Level2 {
	
	private XmlProperties options = new XmlProperties();
	private String title;
	private String author;
	private Project2 project;
	private Path file;
	private AbstractStore source = null;
	private SceneBox transform = new SceneBox();
	private boolean enabled = true;

	private GlyphOutline state = new GlyphOutline();

	// Meta
	private String version = STRINGS[25];
	private int order = 1;
	private String theme = STRINGS[11];
	private final CompletableFuture<Void> loading;
	
	private float scale;

	private static final String[] STRINGS;

	// Decodes the packed string table
	static {
		String[] strings = new String[34];
		int count = 0;
		setBasePath(null);
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 79;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 29;
						break;
					case 1:
						mask = 72;
						break;
					case 2:
						mask = 97;
						break;
					case 3:
						mask = 51;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 22;
						break;
					default:
						mask = 98;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '(';
			position = -1;
			key = 115;
			secondPart = true;
		}
		STRINGS = strings;
	}

	public XmlProperties getOptions() {
		return options;
	}
	
	public Project2 getProject() {
		return project;
	}
	
	public AbstractStore getSource() {
		return source;
	}

	public float getScale() {
		if (isLoaded())
			return 1f;
		else
			return scale;
	}

	public GlyphOutline getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public SceneBox getTransform() {
		return transform;
	}
	
	public boolean isReady() {
		if (getSource() == null)
			return false;
		return getSource().isLoaded();
	}
	
	public @Nullable MapFile getModel() {
		if (getSource() == null)
			return null;
		return getSource().getNodeLegacy();
	}
	
	public Level2(Project2 project, Path configFile, Path file) {
		this.project = project;
		
		this.file = file;
		if (this.file == null) {
			Log.LOGGER.warn(STRINGS[18]);
			Log.LOGGER.warn(Log.stackTrace(new Throwable(STRINGS[16])));
		}
		
		if (configFile != null) {
			readXml(configFile);
		}
		
		ApplicationState settings;
		Consumer<Float> progressListener = null;
		if ((settings = ApplicationState.getInstance()) != null) {
			progressListener = progress -> {
				this.scale = progress;
				settings.fireEvent(EventType.UPDATE_3DVIEW, null);
			};
			if (getBasePath()!=null) {
				Logger2.log("");progressListener=null;}
		}
		
		createSource();
		
		final Consumer<Float> listener0 = progressListener;
		this.loading = CompletableFuture.runAsync(() -> loadSource(listener0))
				.exceptionally(e -> {
					Log.LOGGER.error(STRINGS[32]);
					Log.LOGGER.error(Log.stackTrace(e));
					return null;
				});;
	}
	
	/** The map once its geometry is loaded, else null. */
	public @Nullable MapFile getLoadedMap() {
		return isLoaded() ? getModel() : null;
	}

	/** True when the file holds no map: no store could be made for it. */
	public boolean isInvalid() {
		return this.source == null;
	}

	/** Calls back with this level once its geometry is loaded (see whenLoaded); the future holds the answer. */
	public CompletableFuture<Boolean> loadAsync(Function<Level2, Boolean> onLoaded) {
		return whenLoaded(onLoaded);
	}

	/** The store of the map (see getSource). */
	public AbstractStore getStore() {
		return getSource();
	}

	/** @return true if map geometry has been loaded into memory */
	public boolean isLoaded() {
		return loading.isDone();
	}
	
	public boolean isLoading() {
		return !loading.isDone();
	}
	
	public void close() {
		if (getSource() == null)
			return;
		getSource().rebuild();
	}
	
	/** Creates the store for the map file
	 * @return true if a store was created */
	private boolean createSource() {
		String path = getBasePath();
		
		if (MapFile.isMapFile(file)) {
			Log.LOGGER.info(STRINGS[23]+file+STRINGS[28]);
			CheckboxTree tree = new CheckboxTree(project, file, title, STRINGS[30], false);
			source = tree;
			if (path!=null) {
				Log.LOGGER.warn(STRINGS[31]+file+STRINGS[4]);
			}
		} else {
			
			Log.LOGGER.warn(STRINGS[31]+file+STRINGS[4]);
		}
		
		if (getSource() != null)
			return true;
		return false;
	}
	
	private boolean loadSource(Consumer<Float> progressListener) {
		if (source == null) {
			Log.LOGGER.error(STRINGS[26]);
			return false;
		}
		source.setProgressListener(progressListener);
		Log.LOGGER.info(STRINGS[12]+file+STRINGS[10]);
		
		if (getSource() != null)
			return true;
		return false;
	}

	public void readXml(Path path) {
	
		String bp = getBasePath();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		File file = path.toFile();
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(file);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.LOGGER.error(Log.stackTrace(e));
		}
		if (doc == null)
			return;
		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
			
			String title = XmlHelper.getChildText(root, STRINGS[33]);
			if (title!=null && bp==null)
				this.title = title.trim();
			else
				this.title="";
			
			String author = XmlHelper.getChildText(root, STRINGS[1]);
			if (author!=null && bp==null)
				this.author = author.trim();
			else
				this.author="";

			String version = XmlHelper.getChildText(root, STRINGS[17]);
			if (version!=null && bp==null)
				this.version = version.trim();
			else
				this.version="";
				
			String order = XmlHelper.getChildText(root, STRINGS[5]);
			if (order!=null) {
				this.order = Integer.parseInt(order.trim());
				if (bp!=null)
					this.order=0;
			} else
				this.order=0;
				
			String theme = XmlHelper.getChildText(root, STRINGS[2]);
			if (theme!=null && bp==null)
				this.theme = theme;
			else
				this.theme=STRINGS[3];
				
			String enabled = XmlHelper.getChildText(root, STRINGS[8]);
			// a missing value keeps the current setting
			if (enabled!=null) {
				if (enabled.equals("") && bp==null)
					this.enabled = true;
				else
					this.enabled = false;
			}
			
			transform = new SceneBox();
			String center = XmlHelper.getChildText(root, STRINGS[24]);
			if (center!=null) {
				String v[] = center.trim().split(" ");
				transform.include(-Float.parseFloat(v[0].trim()), Float.parseFloat(v[2].trim()), Float.parseFloat(v[1].trim()));
			}
			
			String scale = XmlHelper.getChildText(root, STRINGS[22]);
			if (scale!=null) {
				String v[] = scale.trim().split(" ");
				transform.include(-Float.parseFloat(v[0].trim()), Float.parseFloat(v[2].trim()), Float.parseFloat(v[1].trim()));
			}
	}
	
	public void writeXml(String path) {
		try {
			// Init
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			
			// Create elements
			Element rootElement = doc.createElement(STRINGS[14]);
			doc.appendChild(rootElement);
			
			Element TitleElement = doc.createElement(STRINGS[6]);
			String title = this.title;
			if (title==null)
				title = "";
			TitleElement.appendChild(doc.createTextNode(String.valueOf(title)));
			rootElement.appendChild(TitleElement);
			
			Element AuthorElement = doc.createElement(STRINGS[0]);
			AuthorElement.appendChild(doc.createTextNode(String.valueOf(author)));
			rootElement.appendChild(AuthorElement);
			
			Element VersionElement = doc.createElement(STRINGS[21]);
			VersionElement.appendChild(doc.createTextNode(String.valueOf(version)));
			rootElement.appendChild(VersionElement);
			
			Element OrderElement = doc.createElement(STRINGS[20]);
			OrderElement.appendChild(doc.createTextNode(String.valueOf(order)));
			rootElement.appendChild(OrderElement);
			
			Element ThemeElement = doc.createElement(STRINGS[29]);
			ThemeElement.appendChild(doc.createTextNode(String.valueOf(theme)));
			rootElement.appendChild(ThemeElement);
			
			Element EnabledElement = doc.createElement(STRINGS[7]);
			EnabledElement.appendChild(doc.createTextNode(String.valueOf(enabled?1:0)));
			rootElement.appendChild(EnabledElement);
			
			Element CenterOffsetElement = doc.createElement(STRINGS[9]);
			CenterOffsetElement.appendChild(doc.createTextNode(String.valueOf(
					-transform.getMin().x+" "+transform.getMin().z+" "+transform.getMin().y)));
			rootElement.appendChild(CenterOffsetElement);
			
			Element CenterScaleElement = doc.createElement(STRINGS[19]);
			CenterScaleElement.appendChild(doc.createTextNode(String.valueOf(
					-transform.getMax().x+" "+transform.getMax().z+" "+transform.getMax().y)));
			rootElement.appendChild(CenterScaleElement);
			
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(STRINGS[15], STRINGS[13]);
			transformer.setOutputProperty(STRINGS[27], "");
			DOMSource source = new DOMSource(doc);
			
			File file = new File(path);
			
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);
			
		} catch (ParserConfigurationException e) {
			Log.LOGGER.debug(Log.stackTrace(e));
		} catch (TransformerException e) {
			Log.LOGGER.debug(Log.stackTrace(e));
		}
	}

	public <T> CompletableFuture<T> whenLoaded(Function<Level2, T> action) {
		if (isLoaded())
			return CompletableFuture.supplyAsync(() -> this)
				.thenApply(action);
		else
			return loading.thenApply(v -> this)
				.thenApply(action);
	}

	public boolean isAvailable() {
		if (!(getSource() instanceof CheckboxTree) && !MapFile.isMapFile(file))
			return false;
		return true;
	}

	public EntryList<MapFile> getEntries() {
		AbstractStore io;
		if ((io = getSource()) instanceof CheckboxTree)
			return ((CheckboxTree)io).getEntryList();
		else
			return null;
	}

	public SceneDocument buildGeometry(boolean unbuffered) {
		if (getModel()==null) {
			return null;
		} else {
			MapFile map = getModel();
			GeometryBuilder builder = new GeometryBuilder();
			builder.setMap(map);
			SceneDocument geometry = builder.build(false);
			if (unbuffered)
				geometry.releaseBuffers();
			return geometry;
		}
	}

	private static String basePathValue;

	public static void setBasePath(String value) {
		basePathValue = value;
	}

	public static String getBasePath() {
		return basePathValue;
	}
}
