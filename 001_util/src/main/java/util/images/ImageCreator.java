/*
 * Builds OpenCV matrices of a set width, height and channel type, and converts them to a
 * BufferedImage or a Java3D image component. The base build checks that OpenCV is available and
 * allocates the matrix. Flat overrides it to fill every pixel with one colour, and Gradient fills
 * each row with a colour blended from top to bottom. The static create methods default to RGB,
 * while flatColor and gradientTo derive a new creator that copies size and type from an existing
 * one.
 */
package util.images;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.ImageComponent2D;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import tuples.Col3f;
import tuples.Tuple3;

import util.gen.RvUtil;
import util.opencv.RvUtilOCVMat;

/**image creator class that can construct openCV images
 * You can build a {@link Flat} colored image by calling create
 * You can build a {@link Gradient} from another Base image/colored image
 *
 * @see Flat
 * @see Gradient*/
public abstract class ImageCreator {

	protected final int m_width;
	protected final int m_height;
	private final Type m_type;

	public enum Type {
		/**
		 * RGBA maps to four unsigned 8-bit channels and RGB to three.
		 */
		RGBA(CvType.CV_8UC4), RGB(CvType.CV_8UC3);
		int cvType;
		Type(int cvType) {this.cvType = cvType;}
	}

	public static final Col3f DEFAULT_COLOR = Col3f.from(Color.BLUE);

	protected ImageCreator(int width, int height) {
		this(width, height, Type.RGB);
	}

	protected ImageCreator(int width, int height, Type type) {
		this.m_width  = width;
		this.m_height = height;
		m_type=type;
	}

	public final ImageComponent2D buildJ3D() {
		// Goes through buildBuffered and so through build, which means the subclass fill is
		// applied before the Java3D conversion.
		return RvUtilImage.imageToCmp(buildBuffered());
	}

	public final BufferedImage buildBuffered() {
		return RvUtilOCVMat.matCVToimg(build());
	}

	public Mat build() {
		// Every creator needs OpenCV, so this throws before any matrix is made if initialisation
		// fails.
		if(!RvUtilImage.initOCV())
			throw new UnsupportedOperationException("ImageCreators only work with openCV");
		// Mat takes rows before columns, so height comes first.
		return new Mat(m_height, m_width, m_type.cvType);
	}

	public static Flat create(int width, int height){
		return create(width, height, DEFAULT_COLOR);
	}

	public static Flat create(int width, int height, Col3f color){
		return new Flat(width, height, Type.RGB, color);
	}

	public static Gradient create(int width, int height, Col3f top, Col3f bottom){
		return new Gradient(width, height, Type.RGB, top, bottom);
	}

	public Flat flatColor(Col3f color) {
		return new Flat(this, color);
	}

	public static class Flat extends ImageCreator {
		private final Col3f m_color;

		Flat(ImageCreator base, Col3f color) {
			this(base.m_width, base.m_height, base.m_type, color);
		}

		Flat(int width, int height, Type type, Col3f color) {
			super(width, height, type);
			this.m_color = color;
		}

		/**@return a gradient creator which starts with/based on this flat image */
		public Gradient gradientTo(Col3f other) {
			// The gradient starts from this flat colour at the top and inherits this creator's
			// size and type.
			return new Gradient(this, this.m_color, other);
		}

		@Override public Mat build() {
			final Mat b = super.build();
			// Like Gradient, the colour is passed as blue,green,red in 0..255 with alpha 255.
			final Color c = m_color.get();
			b.setTo(new Scalar(c.getBlue(), c.getGreen(), c.getRed(), 255));
			return b;
		}

	}

	public static class Gradient extends ImageCreator {

		private Col3f m_topColor, m_bottomColor;

		Gradient(ImageCreator base, Col3f topColor, Col3f bottomColor) {
			super(base.m_width, base.m_height, base.m_type);
			this.m_topColor = topColor;
			m_bottomColor = bottomColor;
		}

		Gradient(int width, int height, Type type, Col3f topColor, Col3f bottomColor) {
			super(width, height, type);
			this.m_topColor = topColor;
			m_bottomColor = bottomColor;
		}

		@Override public Mat build() {
			final Mat b = super.build();
			for (int line = 0; line < m_height; line++) {
				// t runs from 0 up to just below 1. For example, height 4 gives 0, 0.25, 0.5 and
				// 0.75, so the last row stops short of the pure bottom colour.
				final float t = (float) line / m_height;
				final Scalar lineColor = toScalar(RvUtil.lerp(m_topColor, m_bottomColor, t));
				b.row(line).setTo(lineColor);
			}
			return b;
		}

		private Scalar toScalar(Tuple3 color) {
			final Color c = new Col3f(color).get();
			return new Scalar(c.getBlue(), c.getGreen(), c.getRed(), 255);
		}

	}

}
