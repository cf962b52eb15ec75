/*
 * Describes a Java 3D appearance as plain fields and moves it between three forms: setters, a
 * compact text description made of "tag::fields" blocks, and a live Appearance. On the instance
 * path, the constructors or hydrateWith parse a description, setters adjust it, getMyDescription
 * writes it back, and createAppearanceInstance builds an Appearance with line, point, polygon and
 * transparency attributes, an optional texture and a Material. Each attribute kind holds either a
 * symbolic key or explicit values, and when a key is present it is written in place of the values.
 * On the static path, getAppearanceKey picks a symbolic key for each kind by probing
 * caller-supplied maps with combinations of element key, status and behaviour, and joins them with
 * newlines. The static createAppearanceInstance reads such a text back and resolves each tag
 * against the same maps.
 */
package util.graphics;

import app.appstate.RvAppState;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Col3f;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

/**
 * Stores Appearance characteristics, with or without texture (internal, no explicit definition).
 * Can be partially or fully instantiate
 */
public class RvAppearanceDescriptor {

	/**
	 * Splits a tag from its value in each block, e.g. "L::w=2.0". Both the parser and
	 * getMyDescriptionAsList use it, and the static createAppearanceInstance splits on the same
	 * literal.
	 */
	private static final String keyValSeparator = "::";

	public static final String lineAttributes = "lineAttributes";
	public static final String pointAttributes = "pointAttributes";
	public static final String polygonAttributes = "polygonAttributes";
	public static final String renderingAttributes = "renderingAttributes";
	public static final String transparencyAttributes = "transparencyAttributes";
	public static final String material = "material";
	public static final String texture = "texture";

	/**
	 * Maps each long identifier to the one-letter tag that prefixes its block. "R" has no instance
	 * fields here and is read only by the static createAppearanceInstance.
	 */
	private static final Map<String /* long identifier */, String /* compact representation */> attributeIndexMap = new HashMap<>();
	static {
		// Compact tag used for each attribute kind in descriptions
		attributeIndexMap.put(lineAttributes, "L");
		attributeIndexMap.put(pointAttributes, "P");
		attributeIndexMap.put(polygonAttributes, "S");
		attributeIndexMap.put(renderingAttributes, "R");
		attributeIndexMap.put(transparencyAttributes, "T");
		attributeIndexMap.put(material, "M");
		attributeIndexMap.put(texture, "I");
	}

	/**
	 * Written as "name::" with an empty value when null. The parser skips that block because
	 * String.split drops the trailing empty part and leaves one element, so a null name reads back
	 * as null.
	 */
	private String m_name;

	// LineAttributes
	private boolean m_bHasLineAttributes;
	/**
	 * Each attribute kind pairs a presence flag with an optional symbolic key. The flag decides
	 * whether a block is written at all, and a non-empty key is written instead of the explicit
	 * values, here the width.
	 */
	private String m_lineAttributesKey;
	private float m_lineWidth;
	// PointAttributes
	private boolean m_bHasPointAttributes;
	private String m_pointAttributesKey;
	private float m_pointSize;
	// PolygonAttributes
	private boolean m_bHasPolygonAttributes;
	private String m_polygonAttributesKey;
	/**
	 * Written as nf=0 or 1, and cullFace and polygonMode as raw PolygonAttributes integer
	 * constants; they are passed unchanged to PolygonAttributes.
	 */
	private boolean m_backFaceNormalFlip;
	private int m_cullFace;
	private int m_polygonMode;
	// Transparency
	private boolean m_bHasTransparencyAttributes;
	private String m_transparencyAttributesKey;
	private float m_transparency;
	// Material
	private String m_materialAttributesKey;
	private Color m_ambientColor;
	private Color m_emissiveColor;
	private Color m_diffuseColor;
	private Color m_specularColor;
	private float m_shininess;
	// Texture-related properties
	private boolean m_bHasTexture;
	private String m_textureKey;
	/**
	 * Used only as the Texture's name and by getTextureSrcFullPath; loading goes through the root
	 * path and sub-path alone.
	 */
	private String m_textureName;  // May contain path in name
	/**
	 * A root passed to the parsing constructor or to createAppearanceInstance takes precedence
	 * over this stored value.
	 */
	private Path m_textureRootPath;
	private Path m_textureSubPath;
	private boolean m_mustGenerateTextureCoordinates;
	// Illumination model
	private Integer m_illuminationModel;
	
	public String getName() {
		return m_name;
	}

	/**
	 * Precondition: a texture name must be set, since Paths.get throws NullPointerException on
	 * null.
	 */
	public Path getTextureSrcFullPath() {
		return Paths.get(m_textureName);
	}

	public boolean hasTexture() {
		return m_bHasTexture;
	}

	public void setMustGenerateTextureCoordinates(boolean val) {
		m_mustGenerateTextureCoordinates = val;
	}

	public boolean mustGenerateTextureCoordinates() {
		return m_mustGenerateTextureCoordinates;
	}

	public void setIlluminationModel(int illumination) {
		m_illuminationModel = illumination;
	}

	/**
	 * Null means no model was given; the value changes lighting and specular handling in
	 * createAppearanceInstance.
	 */
	public boolean isIlluminationModelSet() {
		if (m_illuminationModel != null) {
			return true;
		}
		return false;
	}

	/**
	 * Unboxes the Integer, so it throws NullPointerException when unset; check
	 * isIlluminationModelSet first.
	 */
	public int getIlluminationModel() {
		return m_illuminationModel;
	}

	/**
	 * Setting a key also raises the presence flag so the block is written;
	 * setMaterialAttributesKey has no flag because material is always written.
	 */
	public void setLineAttributesKey(String key) {
		m_bHasLineAttributes = true;
		m_lineAttributesKey = key;
	}

	public void setPointAttributesKey(String key) {
		m_bHasPointAttributes = true;
		m_pointAttributesKey = key;
	}

	public void setPolygonAttributesKey(String key) {
		m_bHasPolygonAttributes = true;
		m_polygonAttributesKey = key;
	}

	public void setTransparencyAttributesKey(String key) {
		m_bHasTransparencyAttributes = true;
		m_transparencyAttributesKey = key;
	}

	public void setMaterialAttributesKey(String key) {
		m_materialAttributesKey = key;
	}

	/**
	 * Raises the texture flag even though this key is stored only for serialization and is never
	 * used to load a texture.
	 */
	public void setTextureKey(String key) {
		m_bHasTexture = true;
		m_textureKey = key;
	}

	////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////

	public RvAppearanceDescriptor() {
		// Defaults: ambient grey at 51 of 255 (20%), black emissive, white diffuse and specular,
		// shininess 64. The parsing constructor keeps any of these that the description does not
		// override.
		m_cullFace = PolygonAttributes.CULL_NONE;
		m_polygonMode = PolygonAttributes.POLYGON_FILL;
		m_ambientColor = new Color(51, 51, 51);
		m_emissiveColor = new Color(0, 0, 0);
		m_diffuseColor = new Color(255, 255, 255);
		m_specularColor = new Color(255, 255, 255);
		m_shininess = 64;
	}

	/**
	 * Explicit copy constructor.
	 */
	public RvAppearanceDescriptor(@NotNull RvAppearanceDescriptor desc) {
		// this() runs first, but every field is then overwritten. Color and Path objects are
		// immutable, so sharing their references gives an independent descriptor.
		this();
		this.m_name = desc.m_name;

		this.m_bHasLineAttributes = desc.m_bHasLineAttributes;
		this.m_lineAttributesKey = desc.m_lineAttributesKey;
		this.m_lineWidth = desc.m_lineWidth;

		this.m_bHasPointAttributes = desc.m_bHasPointAttributes;
		this.m_pointAttributesKey = desc.m_pointAttributesKey;
		this.m_pointSize = desc.m_pointSize;

		this.m_bHasPolygonAttributes = desc.m_bHasPolygonAttributes;
		this.m_polygonAttributesKey = desc.m_polygonAttributesKey;
		this.m_backFaceNormalFlip = desc.m_backFaceNormalFlip;
		this.m_cullFace = desc.m_cullFace;
		this.m_polygonMode = desc.m_polygonMode;

		this.m_bHasTransparencyAttributes = desc.m_bHasTransparencyAttributes;
		this.m_transparencyAttributesKey = desc.m_transparencyAttributesKey;
		this.m_transparency = desc.m_transparency;

		this.m_materialAttributesKey = desc.m_materialAttributesKey;
		this.m_ambientColor = desc.m_ambientColor;
		this.m_emissiveColor = desc.m_emissiveColor;
		this.m_diffuseColor = desc.m_diffuseColor;
		this.m_specularColor = desc.m_specularColor;
		this.m_shininess = desc.m_shininess;

		this.m_bHasTexture = desc.m_bHasTexture;
		this.m_textureKey = desc.m_textureKey;
		this.m_textureName = desc.m_textureName;
		this.m_textureRootPath = desc.m_textureRootPath;
		this.m_textureSubPath = desc.m_textureSubPath;
		this.m_mustGenerateTextureCoordinates = desc.m_mustGenerateTextureCoordinates;
		this.m_illuminationModel = desc.m_illuminationModel;
	}

	public RvAppearanceDescriptor(String fullDescription, boolean bAllowTexture, @Nullable Path textureRootPath, String regex) {
		this();
		// A null description or separator leaves every presence flag false, so the result writes
		// only its name and a default material.
		if (fullDescription == null || regex == null) {
			return;
		}
		// The separator is a regular expression, so characters such as "|" must be escaped; "\n",
		// as used by getAppearanceKey, matches itself.
		String[] blocs = fullDescription.split(regex);
		hydrateWith(blocs, bAllowTexture, textureRootPath);
	}

	/**
	 * Parses blocks such as "S::nf=1;c=0;m=2" or "L::d" into fields. Unknown tags and fields are
	 * ignored, and the texture parts are applied only when bAllowTexture is true.
	 */
	private void hydrateWith(List<String> appKeyAsCollection, boolean bAllowTexture, @Nullable Path textureRootPath) {
		if (RvUtil.isNullOrEmpty(appKeyAsCollection)) {
			return;
		}

		// The caller's root is stored first, so a later "f" field only matters when this argument
		// is null.
		m_textureRootPath = textureRootPath;

		for (Iterator appKeyIt = appKeyAsCollection.iterator(); appKeyIt.hasNext();) {
			String bloc = ((String) appKeyIt.next()).trim();
			// Blocks without "::" are skipped, and so are blocks that split into other than two
			// parts, e.g. "name::" or text containing "::" twice.
			if (bloc == null || bloc.contains(keyValSeparator) == false) {
				continue;
			}
			String[] keyVal = bloc.split(keyValSeparator);
			if (keyVal.length != 2) {
				continue;
			}
			String key = keyVal[0].trim();
			String multival = keyVal[1].trim();

			String[] fields = multival.split(";");
			if (fields == null || fields.length == 0) {
				continue;
			}

			// This first pass only raises presence flags and stores the name. "M" has no flag and
			// "name" keeps the whole value, including any semicolons.
			switch (key) {
				case "name":
					m_name = multival;
					break;
				case "L":
					m_bHasLineAttributes = true;
					break;
				case "P":
					m_bHasPointAttributes = true;
					break;
				case "S":
					m_bHasPolygonAttributes = true;
					break;
				case "T":
					m_bHasTransparencyAttributes = true;
					break;
				case "I":
					if (bAllowTexture) {
						m_bHasTexture = true;
					}
					break;
				default:  // ignore unknown keys
					break;
			}

			// Special fast path to enable symbolic keys (without repetition (inefficient) of any information !)
			if (fields.length == 1 && fields[0].contains("=") == false) {
				// A single field without "=" is a symbolic key. For example, "L::d" sets
				// m_lineAttributesKey to "d" and leaves the width untouched, and the continue
				// skips field parsing.
				String attributeKey = fields[0];
				switch (key) {
					case "L":
						m_lineAttributesKey = attributeKey;
						break;
					case "P":
						m_pointAttributesKey = attributeKey;
						break;
					case "S":
						m_polygonAttributesKey = attributeKey;
						break;
					case "T":
						m_transparencyAttributesKey = attributeKey;
						break;
					case "M":
						m_materialAttributesKey = attributeKey;
						break;
					case "I":
						if (bAllowTexture) {
							m_textureKey = attributeKey;
						}
						break;
					default:  // ignore unknown keys
						break;
				}
				continue;
			}

			// Each "field=value" pair is applied by field name only, whatever the block's tag, so
			// "w=" inside a "P" block still sets the line width. Pairs with no "=" or more than
			// one are skipped.
			for (int k = 0; k < fields.length; k++) {
				String info = fields[k].trim();
				String[] coupledInfo = info.split("=");
				if (coupledInfo == null || coupledInfo.length != 2) {
					continue;
				}

				String fld = coupledInfo[0].trim();
				String val = coupledInfo[1].trim();

				switch (fld) {
					// Attribute fields
					case "w":
						// A malformed number throws NumberFormatException, which escapes the
						// constructor because nothing here catches it.
						m_lineWidth = Float.parseFloat(val);
						break;
					case "s":
						m_pointSize = Float.parseFloat(val);
						break;
					case "nf":
						m_backFaceNormalFlip = (Integer.parseInt(val) == 1);
						break;
					case "c":
						m_cullFace = Integer.parseInt(val);
						break;
					case "m":
						m_polygonMode = Integer.parseInt(val);
						break;
					case "t":
						m_transparency = Float.parseFloat(val);
						break;

					// Optional material attributes
					case "a": {
						// Colours are three space-separated integers from 0 to 255, e.g. "a=51 51
						// 51". Any other count is ignored, and values out of range make Color
						// throw IllegalArgumentException.
						String[] splitStr = val.split(" ");
						if (splitStr != null && splitStr.length == 3) {
							m_ambientColor = new Color(Integer.parseInt(splitStr[0].trim()), Integer.parseInt(splitStr[1].trim()), Integer.parseInt(splitStr[2].trim()));
						}
						break;
					}
					case "e": {
						String[] splitStr = val.split(" ");
						if (splitStr != null && splitStr.length == 3) {
							m_emissiveColor = new Color(Integer.parseInt(splitStr[0].trim()), Integer.parseInt(splitStr[1].trim()), Integer.parseInt(splitStr[2].trim()));
						}
						break;
					}
					case "d": {
						String[] splitStr = val.split(" ");
						if (splitStr != null && splitStr.length == 3) {
							m_diffuseColor = new Color(Integer.parseInt(splitStr[0].trim()), Integer.parseInt(splitStr[1].trim()), Integer.parseInt(splitStr[2].trim()));
						}
						break;
					}
					case "sp": {
						String[] splitStr = val.split(" ");
						if (splitStr != null && splitStr.length == 3) {
							m_specularColor = new Color(Integer.parseInt(splitStr[0].trim()), Integer.parseInt(splitStr[1].trim()), Integer.parseInt(splitStr[2].trim()));
						}
						break;
					}
					case "sh":
						m_shininess = Float.parseFloat(val);
						break;
					case "il":  // illumination
						m_illuminationModel = Integer.parseInt(val);
						break;

					case "fz":  // Optional texture sub-path
						if (bAllowTexture) {
							m_textureSubPath = Paths.get(val);
						}
						break;
					case "f":  // Optional texture root path, unless one is given by the caller
						if (bAllowTexture) {
							// The caller's root wins over "f". For example, with argument /a and
							// "f=/b", the root stays /a.
							m_textureRootPath = textureRootPath != null ? textureRootPath : Paths.get(val);
						}
						break;
					case "n":
						if (bAllowTexture) {
							m_textureName = val;
						}
						break;
					default:  // ignore unknown fields
						break;
				}
			}
		}
	}

	/**
	 * Wraps the array as a list; the null or empty check avoids calling Arrays.asList on null.
	 */
	private void hydrateWith(String[] appKeyAsCollection, boolean bAllowTexture, @Nullable Path textureRootPath) {
		if (RvUtil.isNullOrEmpty(appKeyAsCollection)) {
			return;
		}
		hydrateWith(Arrays.asList(appKeyAsCollection), bAllowTexture, textureRootPath);
	}

	public void setName(String name) {
		this.m_name = name;
	}

	/**
	 * Clears the symbolic key so the explicit values just given are what getMyDescriptionAsList
	 * writes.
	 */
	public void setPolygonAttributes(boolean backFaceNormalFlip, int cullFace, int polygonMode) {
		this.m_bHasPolygonAttributes = true;
		this.m_polygonAttributesKey = null;
		this.m_backFaceNormalFlip = backFaceNormalFlip;
		this.m_cullFace = cullFace;
		this.m_polygonMode = polygonMode;
	}

	public void setTransparencyAttributes(float fVal) {
		this.m_bHasTransparencyAttributes = true;
		this.m_transparencyAttributesKey = null;
		this.m_transparency = fVal;
	}

	/**
	 * Components are floats from 0 to 1, and Color throws IllegalArgumentException outside that
	 * range. Emissive colour can only be set by parsing.
	 */
	public void setAmbientColor(float r, float g, float b) {
		this.m_ambientColor = new Color(r, g, b);
	}

	public void setDiffuseColor(float r, float g, float b) {
		this.m_diffuseColor = new Color(r, g, b);
	}

	public void setSpecularColor(float r, float g, float b) {
		this.m_specularColor = new Color(r, g, b);
	}

	public void setShininess(float shininess) {
		this.m_shininess = shininess;
	}

	/**
	 * Sets the explicit texture parts but leaves m_textureKey alone, so an earlier key would still
	 * be written in their place.
	 */
	public void setTexture(String textureName, Path textureRootPath, Path textureSubPath) {
		this.m_bHasTexture = true;
		this.m_textureName = textureName;
		this.m_textureRootPath = textureRootPath;
		this.m_textureSubPath = textureSubPath;
	}

	/**
	 * Writes blocks in a fixed order: name, L, P, S, T, I, M. Only flagged kinds appear, except
	 * that name and M are always present.
	 */
	public List<String> getMyDescriptionAsList() {
		List<String> appKeyAsList = new ArrayList<>();

		appKeyAsList.add("name" + keyValSeparator + (m_name != null ? m_name : ""));

		if (m_bHasLineAttributes) {
			if (!RvUtil.isNullOrEmpty(m_lineAttributesKey)) {
				appKeyAsList.add("L" + keyValSeparator + m_lineAttributesKey);
			} else {
				appKeyAsList.add("L" + keyValSeparator + "w=" + RvUtil.roundMilli(m_lineWidth));
			}
		}

		if (m_bHasPointAttributes) {
			if (!RvUtil.isNullOrEmpty(m_pointAttributesKey)) {
				appKeyAsList.add("P" + keyValSeparator + m_pointAttributesKey);
			} else {
				appKeyAsList.add("P" + keyValSeparator + "s=" + RvUtil.roundMilli(m_pointSize));
			}
		}

		if (m_bHasPolygonAttributes) {
			if (!RvUtil.isNullOrEmpty(m_polygonAttributesKey)) {
				appKeyAsList.add("S" + keyValSeparator + m_polygonAttributesKey);
			} else {
				// For example, backFaceNormalFlip true with cullFace 0 and polygonMode 2 gives
				// "S::nf=1;c=0;m=2", which the parser reads back field by field.
				appKeyAsList.add("S" + keyValSeparator + "nf=" + (m_backFaceNormalFlip ? 1 : 0) + ";c=" + m_cullFace + ";m=" + m_polygonMode);
			}
		}

		if (m_bHasTransparencyAttributes) {
			if (!RvUtil.isNullOrEmpty(m_transparencyAttributesKey)) {
				appKeyAsList.add("T" + keyValSeparator + m_transparencyAttributesKey);
			} else {
				appKeyAsList.add("T" + keyValSeparator + "t=" + RvUtil.roundMilli(m_transparency));
			}
		}

		if (m_bHasTexture) {
			if (!RvUtil.isNullOrEmpty(m_textureKey)) {
				appKeyAsList.add("I" + keyValSeparator + m_textureKey);
			} else {
				String str = "I" + keyValSeparator;
				// mustInsertSep places ";" only between present parts, e.g. "I::n=a.png;f=/tex".
				// With all three null the block is "I::", which the parser skips.
				boolean mustInsertSep = false;
				if (m_textureName != null) {
					str += (mustInsertSep ? ";" : "") + "n" + "=" + m_textureName;
					mustInsertSep = true;
				}
				if (m_textureRootPath != null) {
					str += (mustInsertSep ? ";" : "") + "f" + "=" + m_textureRootPath.toString();
					mustInsertSep = true;
				}
				if (m_textureSubPath != null) {
					str += (mustInsertSep ? ";" : "") + "fz" + "=" + m_textureSubPath.toString();
					mustInsertSep = true;
				}
				appKeyAsList.add(str);
			}
		}

		String str;

		if (m_materialAttributesKey != null) {
			appKeyAsList.add("M" + keyValSeparator + m_materialAttributesKey);
		} else {
			str = "M" + keyValSeparator;
			// Colours are written as integer 0–255 channels, matching the parser's "r g b" form;
			// shininess is rounded through roundMilli.
			str += "a=" + m_ambientColor.getRed() + " " + m_ambientColor.getGreen() + " " + m_ambientColor.getBlue();
			str += ";d=" + m_diffuseColor.getRed() + " " + m_diffuseColor.getGreen() + " " + m_diffuseColor.getBlue();
			str += ";e=" + m_emissiveColor.getRed() + " " + m_emissiveColor.getGreen() + " " + m_emissiveColor.getBlue();
			str += ";sp=" + m_specularColor.getRed() + " " + m_specularColor.getGreen() + " " + m_specularColor.getBlue();
			str += ";sh=" + RvUtil.roundMilli(m_shininess);
			if (m_illuminationModel != null) {
				str += ";il=" + m_illuminationModel;
			}
			appKeyAsList.add(str);
		}

		return appKeyAsList;
	}

	public String getMyDescription(String regex) {
		List<String> appKeyAsList = getMyDescriptionAsList();
		if (RvUtil.isNullOrEmpty(appKeyAsList)) {
			return null;
		}
		// Joins with the separator taken literally, so parsing it back only works when the same
		// string is also a regex that matches itself, as "\n" does.
		return String.join(regex, appKeyAsList);
	}

	/**
	 * Full Appearance instanciation
	 */
	public Appearance createAppearanceInstance(RvCanvas3D canvas, Path textureRootPath) {
		// Builds a new Appearance from the explicit values only: the symbolic attribute keys are
		// not consulted here, and the canvas argument is not read.
		Appearance app = new Appearance();

		// Java 3D allows capabilities to be set only before the object is live or compiled, so
		// they are all granted up front to permit later swapping of material, attributes and
		// texture.
		app.setCapability(Appearance.ALLOW_MATERIAL_READ);
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);

		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);

		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

		// A non-null argument overrides the stored root for this call only; the field itself is
		// unchanged.
		Path textureRootPathToConsider = (textureRootPath != null) ? textureRootPath : this.m_textureRootPath;

		if (m_name != null) {
			app.setName(m_name);
		}

		if (m_bHasLineAttributes) {
			LineAttributes la = new LineAttributes();
			la.setLineWidth(m_lineWidth);
			app.setLineAttributes(la);
		}

		if (m_bHasPointAttributes) {
			PointAttributes pa = new PointAttributes();
			pa.setPointSize(m_pointSize);
			app.setPointAttributes(pa);
		}

		if (m_bHasPolygonAttributes) {
			PolygonAttributes pola = new PolygonAttributes();
			pola.setBackFaceNormalFlip(m_backFaceNormalFlip);
			pola.setCullFace(m_cullFace);
			pola.setPolygonMode(m_polygonMode);
			app.setPolygonAttributes(pola);
		}

		if (m_bHasTransparencyAttributes) {
			TransparencyAttributes ta = new TransparencyAttributes();
			// FASTEST mode with the stored value, e.g. "T::t=0.5" gives transparency 0.5.
			ta.setTransparencyMode(TransparencyAttributes.FASTEST);
			ta.setTransparency(m_transparency);
			app.setTransparencyAttributes(ta);
		}

		// Create Texture instance
		if (m_bHasTexture && textureRootPathToConsider != null) {
			TextureResource res = TextureResource.getTextureResource(textureRootPathToConsider, m_textureSubPath);
			Texture t = (res != null && res.exists()) ? res.tryToLoadNow() : null;
			if (t != null) {
				if (m_mustGenerateTextureCoordinates) {
					app.setTexCoordGeneration(new TexCoordGeneration());
				}
				if (m_textureName != null) {
					t.setName(m_textureName);
				}
				app.setTexture(t);
			}
		}

		// Models 0 and 1 overwrite this descriptor's own specular and shininess, so a later
		// getMyDescription writes "sp=0 0 0" and the rounded shininess 1.
		if (m_illuminationModel != null && (m_illuminationModel <= 1)) {
			// set specular to black and shininess to 1
			setSpecularColor(0, 0, 0);
			setShininess(1f);
		}

		Material m = new Material();
		m.setAmbientColor(RvDisplay3DManager.Color2DToCol3f(m_ambientColor));
		m.setEmissiveColor(RvDisplay3DManager.Color2DToCol3f(m_emissiveColor));
		m.setDiffuseColor(RvDisplay3DManager.Color2DToCol3f(m_diffuseColor));
		m.setSpecularColor(RvDisplay3DManager.Color2DToCol3f(m_specularColor));
		m.setShininess(m_shininess);
		// Lighting is off only for model 0; it is on when the model is unset or at least 1. Model
		// 1 therefore gives lit surfaces with no highlight.
		m.setLightingEnable(m_illuminationModel == null || m_illuminationModel >= 1);
		app.setMaterial(m);

		return app;
	}

	/**
	 * Changes the texture root path and sub-path.
	 */
	public void changeTexturePath(Path rootPath, Path subPath) {
		m_textureRootPath = rootPath;
		m_textureSubPath = subPath;
	}

	/**
	 * Copies texture file to the given folder.
	 */
	public static Path copyTextureToFolder(String textureSrcFullPath, Path outputDirectory) {
		if (RvUtil.isNullOrEmpty(textureSrcFullPath) || outputDirectory == null) {
			return null;
		}

		File srcFile = new File(textureSrcFullPath);
		if (!srcFile.exists()) {
			return null;
		}

		String textureName = srcFile.getName();
		Path textureDestFullPath = outputDirectory.resolve(textureName);

		try {
			// The folder is created first so the copy has a destination; any failure here falls
			// into the same catch.
			RvUtilFile.ensureFolderExists(outputDirectory);

			FileUtils.copyFile(new File(textureSrcFullPath), textureDestFullPath.toFile());
			return textureDestFullPath;
		} catch (Exception e) {
			Rvlog.logger.error("Unable to copy texture " + textureSrcFullPath + " to " + textureDestFullPath);
			return null;
		}
	}

	/////////////////////////////////
	// PREPOOL COLOR / ATTRIBUTES
	////////////////////////////////

	private static Object getAttribute(String key, Map<String, ?> hashT) {
		return hashT.get(key);
	}

	/**
	 * Returns the value of the first key present in order. The check uses containsKey, so a key
	 * mapped to null still ends the search and returns null.
	 */
	private static Object getAttribute(String[] keys, Map<String, ?> hashT) {
		for (int i = 0; i < keys.length; i++) {
			if (hashT.containsKey(keys[i])) {
				return hashT.get(keys[i]);
			}
		}
		return null;
	}

	/**
	 * Same probe as the array overload of getAttribute, but returns the matching key, which
	 * getAppearanceKey stores as a symbolic key.
	 */
	private static String getAttributeMatchKey(String[] keys, Map<String, ?> hashT) {
		for (int i = 0; i < keys.length; i++) {
			if (hashT.containsKey(keys[i])) {
				return keys[i];
			}
		}
		return null;
	}

	/**
	 * Builds an Appearance from the newline-separated text of getAppearanceKey. Each "tag::value"
	 * line picks a shared map entry, a clone of a default, or nothing for "n".
	 */
	public static Appearance createAppearanceInstance(String appKey,
			Map<String, TransparencyAttributes> transparencyAttributesHT,
			Map<String, PolygonAttributes> polygonAttributesHT,
			Map<String, LineAttributes> lineAttributesHT,
			Map<String, PointAttributes> pointAttributesHT,
			Map<String, Material> materialsHT,
			LineAttributes lineAttributesDefault,
			RenderingAttributes renderingAttributesDefault,
			float lineSizeDefault,
			float lineSizeDefaultHovered,
			float lineSizeDefaultSelected,
			float materialShininessDefault
	) {
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_MATERIAL_READ);
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);

		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);

		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

		// Lines without "::" or with an empty value are skipped, e.g. "name::". Only the first two
		// "::" parts are read.
		String[] description = appKey.split("\n");
		for (String line: description) {
			String[] tmpSplit = line.trim().split("::");
			if (tmpSplit == null || tmpSplit.length < 2) {
				continue;
			}
			String tag = tmpSplit[0].trim();
			String val = tmpSplit[1].trim();

			switch (tag) {
				case "L":
					LineAttributes la;
					switch (val) {
						case "n":
							break;
						case "dS":
							// The default is cloned so that changing the width does not alter the
							// shared default, whereas map entries are set directly and shared
							// between appearances.
							la = (LineAttributes) lineAttributesDefault.cloneNodeComponent(true);
							la.setLineWidth(lineSizeDefaultSelected);
							app.setLineAttributes(la);
							break;
						case "dH":
							la = (LineAttributes) lineAttributesDefault.cloneNodeComponent(true);
							la.setLineWidth(lineSizeDefaultHovered);
							app.setLineAttributes(la);
							break;
						case "d":
							la = (LineAttributes) lineAttributesDefault.cloneNodeComponent(true);
							la.setLineWidth(lineSizeDefault);
							app.setLineAttributes(la);
							break;
						default:
							la = (LineAttributes) getAttribute(val, lineAttributesHT);
							if (la != null) {
								app.setLineAttributes(la);
							}
							break;
					}
					break;

				case "P":
					// Default and "n" point keys add no PointAttributes, leaving Java 3D's point
					// defaults.
					switch (val) {
						case "d":
						case "n":
						case "dH":
						case "dS":
						case "dSV":
							break;
						default:
							app.setPointAttributes((PointAttributes) getAttribute(val, pointAttributesHT));
							break;
					}
					break;

				case "S":
					switch (val) {
						case "n":
							break;
						default:
							app.setPolygonAttributes((PolygonAttributes) getAttribute(val, polygonAttributesHT));
							break;
					}
					break;

				case "T":
					// "n" is looked up as an ordinary map key, but its entry is applied only when
					// its transparency is exactly 0 or 1; other values still apply whatever the
					// map holds, possibly null.
					TransparencyAttributes ta = (TransparencyAttributes) getAttribute(val, transparencyAttributesHT);
					switch (val) {
						case "n":
							if (ta != null && (ta.getTransparency() == 0f || ta.getTransparency() == 1f)) {
								app.setTransparencyAttributes(ta);
							}
							break;
						default:
							app.setTransparencyAttributes(ta);
							break;
					}
					break;

				case "M":
					// Parses an inline colour "d+r,g,b", e.g. "d+255,127,0", by dropping the
					// two-character prefix. The result is a material from those channels with the
					// default shininess.
					if (val.startsWith("d+")) {
						String[] tmpSplit2 = val.substring("d:".length()).trim().split(",");
						int r = Integer.parseInt(tmpSplit2[0].trim());
						int g = Integer.parseInt(tmpSplit2[1].trim());
						int b = Integer.parseInt(tmpSplit2[2].trim());
						Material material = RvDisplay3DManager.getMaterial(r, g, b, materialShininessDefault);
						app.setMaterial(material);
					} else {
						app.setMaterial((Material)getAttribute(val, materialsHT));
					}
					break;

				case "R":
					switch (val) {
						case "n":
							break;
						default:
							// Any value other than "n" applies the one shared default; the value
							// itself is not looked up.
							app.setRenderingAttributes(renderingAttributesDefault);
							break;
					}
					break;

				default:
					break;
			}
		}

		return app;
	}

	/**
	 * Reuses the existing Material when there is one, changing its colour in place; otherwise it
	 * attaches a new one. Either way the same Appearance is returned.
	 */
	public static Appearance setColor(@NotNull Appearance app, @NotNull Col3f col3) {
		if (app.getMaterial() == null) {
			Material material = RvDisplay3DManager.getMaterial(col3);
			app.setMaterial(material);
		} else {
			RvDisplay3DManager.setColor(app.getMaterial(), col3);
		}
		return app;
	}

	public static Appearance setColor(@NotNull Appearance app, @NotNull Color col) {
		return setColor(app, RvDisplay3DManager.Color2DToCol3f(col));
	}

	/**
	 * Chooses a symbolic key for each attribute kind and returns the description text. Equal
	 * inputs give equal text, which the static createAppearanceInstance can turn back into an
	 * Appearance.
	 */
	public static String getAppearanceKey(RvAppState.ElementStatus status,
										  String key,
										  String behaviorType,
										  boolean isAssemblyPart,
										  String textureKey,
										  Color basisColor,
										  RvCanvas3D canvas,
										  boolean bForceSemiTransparency,
										  Map<String, TransparencyAttributes> transparencyAttributesHT,
										  Map<String, PolygonAttributes> polygonAttributesHT,
										  Map<String, LineAttributes> lineAttributesHT,
										  Map<String, PointAttributes> pointAttributesHT,
										  Map<String, Material> materialsHT
	) {
		/// On compose une cle qui contient la forme, suffixe #Status et eventuellement d'autres flags
		String[] keys = new String[4];
		int ctr = 0;
		// Candidates run from most to least specific. For key "K" and behaviour "B" they are
		// "K+status+B", "K+status", "K+B", "K"; the first one found in a map wins.
		keys[ctr++] = key + "+" + RvAppState.elementStatusTxt(status) + "+" + behaviorType;
		keys[ctr++] = key + "+" + RvAppState.elementStatusTxt(status);
		keys[ctr++] = key + "+" + behaviorType;
		keys[ctr++] = key;

		RvAppearanceDescriptor appDescr = new RvAppearanceDescriptor();

		// LineAttributes
		String LineAttributesKey = getAttributeMatchKey(keys, lineAttributesHT);
		// Without a map match, line widths fall back by status: "dS" for both selection states,
		// "dH" for hovered, "d" otherwise.
		if (LineAttributesKey == null) {
			switch (status) {
				case SELECTED:
					LineAttributesKey = "dS";
					break;
				case SELECTED_VERTEX:
					LineAttributesKey = "dS";
					break;
				case HOVERED:
					LineAttributesKey = "dH";
					break;
				case UNSELECTED:
				default:
					LineAttributesKey = "d";
					break;
			}
		}
		appDescr.setLineAttributesKey(LineAttributesKey);

		// PointAttributes
		String PointAttributesKey = getAttributeMatchKey(keys, pointAttributesHT);
		// Points also fall back by status, but selected-vertex gets its own "dSV"; all of these
		// add no PointAttributes when built.
		if (PointAttributesKey == null) {
			switch (status) {
				case SELECTED:
					PointAttributesKey = "dS";
					break;
				case SELECTED_VERTEX:
					PointAttributesKey = "dSV";
					break;
				case HOVERED:
					PointAttributesKey = "dH";
					break;
				case UNSELECTED:
				default:
					PointAttributesKey = "d";
					break;
			}
		}
		appDescr.setPointAttributesKey(PointAttributesKey);

		// Surface
		String PolygonAttributesKey = getAttributeMatchKey(keys, polygonAttributesHT);
		if (PolygonAttributesKey == null) {
			PolygonAttributesKey = "n";
		}
		appDescr.setPolygonAttributesKey(PolygonAttributesKey);

		// Transparency
		String TransparencyAttributesKey = null;
		// This behaviour bypasses the map probe: unselected elements get "SURFACE_TRANSPARENT",
		// and every other status gets "BEHAVIOR_HOVERED_ONLY".
		if ("BEHAVIOR_HOVERED_ONLY".equals(behaviorType)) {
			if (status == RvAppState.ElementStatus.UNSELECTED) {
				TransparencyAttributesKey = "SURFACE_TRANSPARENT";
			} else {
				TransparencyAttributesKey = "BEHAVIOR_HOVERED_ONLY";
			}
		} else {
			TransparencyAttributesKey = getAttributeMatchKey(keys, transparencyAttributesHT);
		}

		// Fall back to neutral transparency when the canvas does not allow transparency
		if (canvas != null && !canvas.allowAppearanceAttribute("TRANSPARENCY") && !bForceSemiTransparency) {
			TransparencyAttributes ta = (TransparencyAttributes) getAttribute(keys, transparencyAttributesHT);
			if (ta != null && ta.getTransparency() != 1.0f) {
				TransparencyAttributesKey = "n";
			}
		}
		if (TransparencyAttributesKey == null) {
			TransparencyAttributesKey = "n";
		}
		appDescr.setTransparencyAttributesKey(TransparencyAttributesKey);

		// Material / Couleur
		String MaterialKey = getAttributeMatchKey(keys, materialsHT);
		// Selected-vertex always gets a computed colour, even when a material key matches.
		if (MaterialKey == null || status == RvAppState.ElementStatus.SELECTED_VERTEX) {
			Color3f col = RvDisplay3DManager.getMaterialColor(status, isAssemblyPart, key, basisColor, canvas);
			// Channels are truncated, not rounded. For example, colour (1.0, 0.5, 0.0) gives
			// r=255, g=127, b=0 and the key "d+255,127,0".
			int r = (int) (255f * col.x), g = (int) (255f * col.y), b = (int) (255f * col.z);
			MaterialKey = "d+" + r + "," + g + "," + b;
		}
		appDescr.setMaterialAttributesKey(MaterialKey);

		// Texture (neutre dans ce cas)
		String TextureKey = "n";
		appDescr.setTextureKey(TextureKey);

		// Identifier global : comporte les clefs d'apparence.
		return appDescr.getMyDescription("\n");
	}

	public Path getTextureRootPath() {
		return m_textureRootPath;
	}

	/**
	 * Creates a textured appearance descriptor.
	 */
	public static RvAppearanceDescriptor createTexturedAppearanceDescriptor(String materialName, boolean bWithTransparency, String texturePath) {
		// Transparency is added only on request, and polygons get back-face normal flipping with
		// no culling and filled mode.
		RvAppearanceDescriptor currentAppearance = new RvAppearanceDescriptor();
		if (bWithTransparency) {
			currentAppearance.setTransparencyAttributes(1f);
		}
		currentAppearance.setPolygonAttributes(true, PolygonAttributes.CULL_NONE, PolygonAttributes.POLYGON_FILL);
		currentAppearance.setName(materialName);
		Path tPath = Paths.get(texturePath);
		// The full texture path serves both as the texture name and as the root, with no sub-path,
		// so createAppearanceInstance locates the resource from that path alone.
		currentAppearance.setTexture(tPath.toString(), tPath, null);
		return currentAppearance;
	}
}
