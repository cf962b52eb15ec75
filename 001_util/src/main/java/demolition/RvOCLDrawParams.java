package demolition;

import java.awt.Color;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import demolition.RvDemoManager.OctreeProjectionType;

import util.logging.Rvlog;

/**Struct class, encapsulating the data needed to represent any OCL layer throughout this component.
 * The class fields should be everything needed to calculate and optimize an OCL vector for export,
 * as well as the drawing parameters used to display it in a stream painter class.
 */
public class RvOCLDrawParams {
	/**Default alignment value.
	 */
	public static final float DEFAULT_ALIGN = -1;

	protected byte m_iPatternType = 0;
	protected float m_fLineSpacing, m_fLineWidth;
	protected Color m_color1, m_color2;
	/**Align line 1/block 1 of fill hatches i.e. the line with color1.
	 */
	protected float m_fAlign;


	/**Set a desired density of pixels per cm for a nice-looking fill pattern outcome.
	 */
	protected float m_fPixelDensityRatio;

	protected float m_fBrush;


	protected byte m_iEnhanceLevel;
	protected byte m_iMaxDistance;

	protected OctreeProjectionType m_type;




	public RvOCLDrawParams setPatternType(byte iPatternType) { m_iPatternType=iPatternType; return this; }
	public byte getPatternType() { return m_iPatternType; }

	public RvOCLDrawParams setLineSpacing(float fLineSpacing) { m_fLineSpacing=fLineSpacing; return this; }
	public float getLineSpacing() { return m_fLineSpacing; }

	public RvOCLDrawParams setLineWidth(float fLineWidth) { m_fLineWidth=fLineWidth; return this; }
	public float getLineWidth() { return m_fLineWidth; }

	public RvOCLDrawParams setColor1(Color color1) { m_color1=color1; return this; }
	public Color getColor1() { return m_color1; }

	public RvOCLDrawParams setColor2(Color color2) { m_color2=color2; return this; }
	public Color getColor2() { return m_color2; }

	public RvOCLDrawParams setAlign(float fAlign) { m_fAlign=fAlign; return this; }
	public float getAlign() { return m_fAlign; }

	public RvOCLDrawParams setDensity(float fPixelDensityRatio) { m_fPixelDensityRatio=fPixelDensityRatio; return this; }
	public float getDensity() { return m_fPixelDensityRatio; }

	public RvOCLDrawParams setBrush(float fBrush) { m_fBrush = fBrush; return this; }
	public float getBrush() { return m_fBrush; }

	public RvOCLDrawParams setEnhance(byte iEnhanceLevel) { m_iEnhanceLevel = iEnhanceLevel; return this; }
	public byte getEnhance() { return m_iEnhanceLevel; }

	public RvOCLDrawParams setMaxDistance(byte iMaxDistance) { m_iMaxDistance=iMaxDistance; return this; }
	public byte getMaxDistance() { return m_iMaxDistance; }

	public RvOCLDrawParams setType(OctreeProjectionType type) {m_type=type; return this;}
	public OctreeProjectionType getType() {return m_type;}


	/* ----------------- CONSTRUCTORS ------------------ */

	public RvOCLDrawParams() {
		this(RvDemoManager.OctreeProjectionType.VIRTUAL);
	}

	/**Construct a default set of parameters for tools/color/etc.
	 * @param type projection type the defaults are chosen for
	 */
	public RvOCLDrawParams(OctreeProjectionType type) {
		m_type = type;

		switch (type) {
		// No break here: DISABLED logs the error and then falls through to the VIRTUAL defaults.
		case DISABLED:
			Rvlog.logger.error("RvOCLDrawParams should not be called when projections are DISABLED!");
		default:
		case VIRTUAL:		init(0, DEFAULT_ALIGN);
			initAdvanced(1.2f, 1.4f, (byte)2, (byte)10);
			break;
		// DEMO_PATCH uses pattern 2, a dark primary color with a lighter secondary color, and a
		// brush of 1.0 instead of VIRTUAL's 1.4.
		case DEMO_PATCH:	init(2, DEFAULT_ALIGN);
			initAdvanced(1.2f, 1.0f, (byte)2, (byte)10);
			break;
		case DEMO_HQ_FLATTEN:
			init(0, DEFAULT_ALIGN);
			initAdvanced(1.3f, 1.0f, (byte)2, (byte)10);	//higher density ratio
			break;
		}
	}

	/**Construct the given parameters.
	 */
	public RvOCLDrawParams(OctreeProjectionType type, byte patternType, float lineSpacing, float lineWidth, Color color1, Color color2) {
		m_type = type;
		m_iPatternType = patternType;
		m_fLineSpacing = lineSpacing;
		m_fLineWidth = lineWidth;
		m_color1 = color1;
		m_color2 = color2;
	}

	/**Construct the object from the given string out of the file.
	 */
	public RvOCLDrawParams(OctreeProjectionType type, String dataStr) {
		m_type = type;

		//Extract the string data within the {}
		int start = dataStr.indexOf("{")+1;
		int end = dataStr.lastIndexOf("}");
		// Text outside the outermost braces is ignored; a string without braces gives start 0 and
		// end -1, and substring throws.
		String sInternal = dataStr.substring( start, end );

		//Read the string data:
		String[] sWords = sInternal.split(";");
		int i = 0;

		// Fields must appear in this order, which matches serialize(PrintWriter); a missing field
		// throws ArrayIndexOutOfBoundsException.
		m_fAlign = Float.parseFloat(sWords[i++]);
		m_fLineSpacing = Float.parseFloat(sWords[i++]);
		m_fLineWidth = Float.parseFloat(sWords[i++]);
		m_fPixelDensityRatio = Float.parseFloat(sWords[i++]);
		m_iEnhanceLevel = Byte.parseByte(sWords[i++]);
		m_iMaxDistance = Byte.parseByte(sWords[i++]);
		m_iPatternType = Byte.parseByte(sWords[i++]);
		// Colors are stored as packed ARGB ints, and are parsed with their alpha kept.
		m_color1 = new Color(Integer.parseInt(sWords[i++]), true);
		m_color2 = new Color(Integer.parseInt(sWords[i++]), true);
		//optional brush width, defaults to 1
		m_fBrush = i<sWords.length ? Float.parseFloat(sWords[i++]) : 1f;
	}

	/**Safe copy constructor
	 */
	public RvOCLDrawParams(RvOCLDrawParams src) {
		// Colors are copied into new Color objects so the copy shares no Color instance with the
		// source; a null color in the source throws here.
		this(src.m_type, src.m_iPatternType, src.m_fLineSpacing, src.m_fLineWidth, new Color(src.m_color1.getRGB(), true), new Color(src.m_color2.getRGB(), true));
		setAlign(src.m_fAlign).setDensity(src.m_fPixelDensityRatio).setBrush(src.getBrush()).setEnhance(src.m_iEnhanceLevel).setMaxDistance(src.m_iMaxDistance);
	}

	/**Common script to initialize the drawing type.
	 */
	public void init(int patternType, float fAlign) {
		switch (patternType) {
		case 0:
			m_color1 = new Color(64, 64, 64, 64);
			m_color2 = new Color(64, 64, 64, 64);
			break;
		case 1:
			m_color1 = new Color(16, 160, 16, 50);
			m_color2 = new Color(16, 16, 16, 16);
			break;
		case 2:
			m_color1 = new Color(64, 64, 64, 64);
			m_color2 = new Color(160, 160, 160, 160);
			break;
		case 3:
			m_color1 = new Color(64, 64, 64, 64);
			m_color2 = new Color(153, 153, 0, 100);
			break;
		default:
			Rvlog.logger.error("createDrawParams unknown pattern type: "+ patternType);
			m_color1 = new Color(0xff,0,0, 100);//F00 BASIC RED
			m_color2 = new Color(0xff,0,0, 100);//F00 BASIC RED
			// Unknown pattern types fall back to type 0 but keep the red error colors so the
			// problem shows on screen.
			patternType= 0;
			break;
		}
		// Every pattern type resets spacing to 0.2 and width to 0.05, overwriting earlier values.
		m_fLineSpacing = 0.2f;
		m_fLineWidth = 0.05f;

		m_iPatternType= (byte)patternType;
		m_fAlign = fAlign;
	}
	/**Advanced parameter set.
	 * @param fPixelDensityRatio level of refinement of the pattern over existing pixel resolution.
	 * @param fBrush brush width of the fill.
	 * @param iEnhanceLevel line enhancement parameter for eroding/thickening lines
	 * @param iMaxDistance max distance, up to 127
	 */
	public void initAdvanced(float fPixelDensityRatio, float fBrush, byte iEnhanceLevel, byte iMaxDistance) {
		m_fPixelDensityRatio = fPixelDensityRatio;
		m_fBrush = fBrush;
		m_iEnhanceLevel = iEnhanceLevel;
		m_iMaxDistance = iMaxDistance;
	}

	/**The serialized form of this post layer vector record in a vector file.
	 * Uses floats and integers to serialize all the parameters as human-readable strings.
	 *
	 * @param outFileprinter stream to write the data to
	 */
	public void serialize(PrintWriter outFileprinter) {
		String del = ";";
		// The prefix carries the projection type name, for example APP_OCL_DP_DEMO_PATCH::{...};
		// the parsing constructor skips everything up to the brace, so the type must be supplied
		// separately.
		outFileprinter.print("APP_OCL_DP_"+m_type.name()+"::{");
		outFileprinter.print(
			m_fAlign+del+m_fLineSpacing+del+m_fLineWidth+del+m_fPixelDensityRatio+del+
			m_iEnhanceLevel+del+m_iMaxDistance+
			del+m_iPatternType+
			del+m_color1.getRGB()+del+
			m_color2.getRGB()+del+m_fBrush);

		outFileprinter.println("}");
	}

	/**Serialize the draw params into the given buffer.
	 */
	public void serialize(ByteBuffer buff) {
		// The two zero bytes pad the header to 4 bytes; the record is 28 bytes in all (4 + 6 × 4).
		// Density and max distance are not written in this form.
		buff.put(m_iPatternType).put(m_iEnhanceLevel).put((byte)0).put((byte)0)
			.putFloat(m_fLineSpacing).putFloat(m_fLineWidth)
			.putInt(m_color1.getRGB()).putInt(m_color2.getRGB())
			.putFloat(m_fAlign).putFloat(m_fBrush);
	}
}
