/*
 * Converts OpenCV Mat objects to and from the project's 4x4 matrix types and AWT BufferedImage.
 * The matrix copies go column by column and are clipped to the smaller of 4 and the Mat's size.
 * For image-to-Mat conversion, a Mat is allocated with the type chosen by getImgAsMatCVType. It is
 * then filled either by one bulk put or, for int-packed and ABGR byte images, by reordering
 * channels into BGR or BGRA through a chunk buffer written at row and column offsets. Mat-to-image
 * conversion goes the other way, with getMatCVAsImgType choosing the BufferedImage type.
 */
package util.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import rv3D.NotNull;

import tuples.Matrices;

import util.images.RvUtilImage;
import util.images.RvUtilImage.CHANNEL;
import util.logging.Rvlog;

public class RvUtilOCVMat
{
	// 32K pixels per copy chunk (2^3 * 2^12)
	private static final int BUFFER_PX_LENGTH = (1 << 3) << 12;

	private RvUtilOCVMat()
	{
		// no instantiation needed
	}

	public static Mat mat4dToCV(Matrices.Mat4d mat4d)
	{
		Mat matCV = new Mat(4, 4, CvType.CV_64FC1);
		copyMat4dToCV(mat4d, matCV);
		return matCV;
	}

	public static Mat mat4fToCV(Matrices.Mat4f mat4f)
	{
		Mat matCV = new Mat(4, 4, CvType.CV_32FC1);
		copyMat4fToCV(mat4f, matCV);
		return matCV;
	}

	public static Matrices.Mat4d matCVTo4d(Mat matCV)
	{
		Matrices.Mat4d mat4d = new Matrices.Mat4d();
		copyMatCVTo4d(matCV, mat4d);
		return mat4d;
	}

	public static Matrices.Mat4f matCVTo4f(Mat matCV)
	{
		Matrices.Mat4f mat4f = new Matrices.Mat4f();
		copyMatCVTo4f(matCV, mat4f);
		return mat4f;
	}

	/**
	 * Mat element (row j, column i) receives entry j of column i. A Mat smaller than 4x4 receives
	 * only the overlapping part, and a larger one keeps its other elements unchanged.
	 */
	public static void copyMat4dToCV(Matrices.Mat4d mat4d, Mat matCV)
	{
		double[] col = new double[4];
		for (int i = 0; i < Math.min(4, matCV.width()); i++)
		{
			mat4d.getColumn(i, col);

			for (int j = 0; j < Math.min(4, matCV.height()); j++)
				matCV.put(j, i, col[j]);
		}
	}

	public static void copyMat4fToCV(Matrices.Mat4f mat4f, Mat matCV)
	{
		float[] col = new float[4];
		for (int i = 0; i < Math.min(4, matCV.width()); i++)
		{
			mat4f.getColumn(i, col);

			for (int j = 0; j < Math.min(4, matCV.height()); j++)
				matCV.put(j, i, col[j]);
		}
	}

	/**
	 * Only element 0 of each Mat cell is read, and columns beyond the Mat's width are left
	 * unchanged in mat4d.
	 */
	public static void copyMatCVTo4d(Mat matCV, Matrices.Mat4d mat4d)
	{
		double[] col = new double[4];
		for (int i = 0; i < Math.min(4, matCV.width()); i++)
		{
			for (int j = 0; j < Math.min(4, matCV.height()); j++)
				col[j] = matCV.get(j, i)[0];

			mat4d.setColumn(i, col);
		}
	}

	/**
	 * Values are narrowed from double to float when stored.
	 */
	public static void copyMatCVTo4f(Mat matCV, Matrices.Mat4f mat4f)
	{
		float[] col = new float[4];
		for (int i = 0; i < Math.min(4, matCV.width()); i++)
		{
			for (int j = 0; j < Math.min(4, matCV.height()); j++)
				col[j] = (float)matCV.get(j, i)[0];

			mat4f.setColumn(i, col);
		}
	}

	/**
	 * Returns null after logging when canSaveOCV rejects the image; a type it accepts that the
	 * switch does not handle throws UnsupportedOperationException.
	 */
	public static Mat imgToMatCV(BufferedImage img)
	{
		if (!RvUtilImage.canSaveOCV(img))
		{
			Rvlog.errors("trying to convert an image to openCV that we can't : %dx%d px, type %s", img.getWidth(), img.getHeight(),
					RvUtilImage.getImageTypeName(img.getType()));
			return null;
		}

		Mat mat = imgAllocMatCV(img);

		Object imgBuffer = RvUtilImage.getBuffer(img);
		switch (img.getType())
		{
		case BufferedImage.TYPE_INT_RGB ->
		{
			copyImgIntRGB(mat, (int[])imgBuffer);
		}
		case BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB_PRE ->
		{
			copyImgIntARGB(mat, (int[])imgBuffer);
		}
		case BufferedImage.TYPE_INT_BGR ->
		{
			copyImgIntBGR(mat, (int[])imgBuffer);
		}
		// These rasters already use OpenCV's BGR or single-channel byte order, so their bytes go
		// into the Mat in one put without reordering.
		case BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY ->
		{
			mat.put(0, 0, (byte[])imgBuffer);
		}

		case BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_4BYTE_ABGR_PRE ->
		{
			copyImg4ByteABGR(mat, (byte[])imgBuffer);
		}

		default -> throw new UnsupportedOperationException();
		}

		return mat;
	}

	/**
	 * Each pass handles 4 × 32768 bytes, and the target position comes from the pixel index at the
	 * start of the chunk. With a 1000-column Mat, the second chunk starts at byte 131072, which is
	 * pixel 32768, so it is put at row 32, column 768.
	 */
	private static void copyImg4ByteABGR(Mat mat, byte[] imgBuffer)
	{
		int bufferByteLength = BUFFER_PX_LENGTH * 4;
		int imgByteLength = imgBuffer.length;

		byte[] buffCV = new byte[bufferByteLength];

		for (int byteCursor = 0; byteCursor < imgByteLength; byteCursor += bufferByteLength)
		{
            // Read byte-by-byte as "ABGR-pixel" (so 4 bytes...) BUT write BGRA to buffCV
            int bytesToCopy = (byteCursor + bufferByteLength > imgByteLength) ? (imgByteLength - byteCursor) : bufferByteLength;

			for (int byteIndex = 0; byteIndex < bytesToCopy; byteIndex += 4)
			{
                // A = 0, B = 1, G = 2, R = 3

				int imgPos = byteCursor + byteIndex;

                buffCV[byteIndex + 0] = imgBuffer[imgPos + 1]; // B
                buffCV[byteIndex + 1] = imgBuffer[imgPos + 2]; // G
                buffCV[byteIndex + 2] = imgBuffer[imgPos + 3]; // R
                buffCV[byteIndex + 3] = imgBuffer[imgPos + 0]; // A
			}

			int pxCursor = byteCursor / 4;
			int row = pxCursor / mat.cols();
			int col = pxCursor % mat.cols();
			mat.put(row, col, buffCV);
		}
	}

	/**
	 * Each ARGB int is unpacked through getChannel into B, G, R, A bytes, matching the 4-channel
	 * CV_8UC4 layout that imgAllocMatCV allocates for these types.
	 */
	private static void copyImgIntARGB(Mat mat, int[] imgBuffer)
	{
		int pixelLength = BUFFER_PX_LENGTH; // 32k pixels or 128KB in bytes

		byte[] buffCV = new byte[pixelLength * 4];

		for (int cursor = 0; cursor < imgBuffer.length; cursor += pixelLength)
		{
            // Read by ARGB-int pixel but write BGRA to buffCV
            int length = (cursor + pixelLength > imgBuffer.length) ? (imgBuffer.length - cursor) : pixelLength;

			for (int i = 0; i < length; i++)
			{
				int byteIndex = i * 4;
                int pixelARGB = imgBuffer[cursor + i];

                buffCV[byteIndex + 0] = (byte)RvUtilImage.getChannel(pixelARGB, CHANNEL.BLUE);
                buffCV[byteIndex + 1] = (byte)RvUtilImage.getChannel(pixelARGB, CHANNEL.GREEN);
                buffCV[byteIndex + 2] = (byte)RvUtilImage.getChannel(pixelARGB, CHANNEL.RED);
                buffCV[byteIndex + 3] = (byte)RvUtilImage.getChannel(pixelARGB, CHANNEL.ALPHA);
			}

			// A put with a byte array continues past the end of a row into the following rows, so
			// one put per chunk fills consecutive pixels starting at (row, col).
			int row = cursor / mat.cols();
			int col = cursor % mat.cols();
			mat.put(row, col, buffCV);
		}
	}

	/**
	 * The unused high byte is dropped and each pixel is written as 3 bytes in B, G, R order.
	 */
	private static void copyImgIntRGB(Mat mat, int[] imgBuffer)
	{
		int pixelLength = BUFFER_PX_LENGTH;

		byte[] buffCV = new byte[pixelLength * 3];

		for (int cursor = 0; cursor < imgBuffer.length; cursor += pixelLength)
		{
			int length = (cursor + pixelLength > imgBuffer.length) ? (imgBuffer.length - cursor) : pixelLength;

			for (int i = 0; i < length; i++)
			{
				int byteIndex = i * 3;
                int pixelRGB = imgBuffer[cursor + i];

                buffCV[byteIndex + 0] = (byte)RvUtilImage.getChannel(pixelRGB, CHANNEL.BLUE);
                buffCV[byteIndex + 1] = (byte)RvUtilImage.getChannel(pixelRGB, CHANNEL.GREEN);
                buffCV[byteIndex + 2] = (byte)RvUtilImage.getChannel(pixelRGB, CHANNEL.RED);
			}

			int row = cursor / mat.cols();
			int col = cursor % mat.cols();
			mat.put(row, col, buffCV);
		}
	}

	/**
	 * The channel names are swapped relative to copyImgIntRGB because TYPE_INT_BGR packs its
	 * components in reverse order, so the bytes still land in B, G, R order.
	 */
	private static void copyImgIntBGR(Mat mat, int[] imgBuffer)
	{
		int pixelLength = BUFFER_PX_LENGTH;

		byte[] buffCV = new byte[pixelLength * 3];

		for (int cursor = 0; cursor < imgBuffer.length; cursor += pixelLength)
		{
			int length = (cursor + pixelLength > imgBuffer.length) ? (imgBuffer.length - cursor) : pixelLength;

			for (int i = 0; i < length; i++)
			{
				int byteIndex = i * 3;
                int pixelBGR = imgBuffer[cursor + i];

                buffCV[byteIndex + 0] = (byte)RvUtilImage.getChannel(pixelBGR, CHANNEL.RED);
                buffCV[byteIndex + 1] = (byte)RvUtilImage.getChannel(pixelBGR, CHANNEL.GREEN);
                buffCV[byteIndex + 2] = (byte)RvUtilImage.getChannel(pixelBGR, CHANNEL.BLUE);
			}

			int row = cursor / mat.cols();
			int col = cursor % mat.cols();
			mat.put(row, col, buffCV);
		}
	}

	/**
	 * Returns null when the Mat type has no image equivalent or, for int-backed images, when the
	 * channel count is neither 3 nor 4. Reads 16-bit gray data as shorts and any other Mat as
	 * bytes, so only 8-bit data of other types converts faithfully.
	 */
	public static BufferedImage matCVToimg(Mat mat)
	{
		int typeImg = getMatCVAsImgType(mat);

		if (typeImg == -1)
			return null;

		BufferedImage img = new BufferedImage(mat.width(), mat.height(), typeImg);
		// 16-bit gray images are backed by a short array, which is filled directly from the Mat
		// and skips the byte path below.
		if (img.getRaster().getDataBuffer() instanceof DataBufferUShort dbus)
		{
			mat.get(0, 0, dbus.getData());
			return img;
		}
		Object imgBuffer = RvUtilImage.getBuffer(img);

		// The byte count for 8-bit data; e.g. a 640x480 CV_8UC3 Mat gives 640 × 480 × 3 = 921600.
		int iLen = (int)(mat.total() * mat.channels());
		byte[] buffCV = new byte[iLen];
		// All Mat bytes are read out in one get. Byte-backed images (3-byte BGR, byte gray) share
		// OpenCV's layout, so a straight array copy is enough.
		mat.get(0, 0, buffCV);

		if (imgBuffer instanceof byte[])
			System.arraycopy(buffCV, 0, imgBuffer, 0, buffCV.length);
		else if (imgBuffer instanceof int[])
		{
			// Conversion at int-level not byte-level
			if (mat.channels() == 3)
			{
				// Each BGR triple becomes one opaque ARGB int: the bytes at i, i+1 and i+2 are
				// blue, green and red, with alpha fixed at 255.
				for (int i = 0; i < iLen; i += 3)
					((int[])imgBuffer)[i / 3] = RvUtilImage.toARGB(255, buffCV[i + 2], buffCV[i + 1], buffCV[i]);
			}
			else if (mat.channels() == 4)
			{
				// Four-channel data is read as BGRA with alpha at i+3; this path serves CV_8UC4,
				// which getMatCVAsImgType maps to TYPE_INT_ARGB.
				for (int i = 0; i < iLen; i += 4)
					((int[])imgBuffer)[i / 4] = RvUtilImage.toARGB(buffCV[i + 3], buffCV[i + 2], buffCV[i + 1], buffCV[i]);
			}
			else
			{
				Rvlog.logger.error("matCVToimg, Unhandled channel count: " + mat.channels());
				return null;
			}

		}
		else
			Rvlog.logger.error("matCVToimg, Unhandled type: " + mat.type());

		return img;
	}

	/**
	 * Returns -1 after logging for any Mat type other than the 8-bit 1, 3 and 4 channel and 16-bit
	 * gray cases; matCVToimg treats -1 as no conversion.
	 */
	public static int getMatCVAsImgType(Mat mat)
	{
		int iType = -1;

		if (mat.type() == CvType.CV_8UC4)
			iType = BufferedImage.TYPE_INT_ARGB;
		else if (mat.type() == CvType.CV_8UC3)
			iType = BufferedImage.TYPE_3BYTE_BGR;
		else if (mat.type() == CvType.CV_8UC1)
			iType = BufferedImage.TYPE_BYTE_GRAY;
		else if (mat.type() == CvType.CV_16UC1)
			iType = BufferedImage.TYPE_USHORT_GRAY;
		else
			Rvlog.logger.error("Unhandled OCV mat type: " + mat.type());

		return iType;
	}

	/**
	 * Maps image types to the Mat type that the copy routines fill: int-packed RGB and BGR become
	 * 3-channel, and the ARGB and ABGR variants become 4-channel. Unknown types log an error and
	 * return -1.
	 */
	public static int getImgAsMatCVType(@NotNull BufferedImage img)
	{
		int iType = -1;

		switch (img.getType())
		{

		case BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB_PRE -> iType = CvType.CV_8UC4;
		case BufferedImage.TYPE_3BYTE_BGR -> iType = CvType.CV_8UC3;
		case BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_4BYTE_ABGR_PRE -> iType = CvType.CV_8UC4;
		case BufferedImage.TYPE_BYTE_GRAY -> iType = CvType.CV_8UC1;
		case BufferedImage.TYPE_USHORT_GRAY -> iType = CvType.CV_16UC1;
		case BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_BGR -> iType = CvType.CV_8UC3;
		default -> Rvlog.logger.error("Unhandled image type for conversion to OCV: " + img.getType());
		}

		return iType;
	}

	/**
	 * Mat rows correspond to image height and columns to image width.
	 */
	public static Mat imgAllocMatCV(BufferedImage img)
	{
		int iType = getImgAsMatCVType(img);
		return new Mat(img.getHeight(), img.getWidth(), iType);
	}

	/**
	 * True only for a 4x4 CV_64FC1 Mat whose every element equals the matching Mat4d entry
	 * exactly. Doubles are compared with != and no tolerance, so a NaN entry never matches.
	 */
	public static boolean equals(Mat matCV, Matrices.Mat4d mat4d)
	{
		// Check sizes
		if (matCV.size(0) != 4 || matCV.size(1) != 4 || matCV.type() != CvType.CV_64FC1)
			return false;

		// Check data match
		double[] col = new double[4];
		double[] elem = new double[1];

		for (int i = 0; i < 4; i++)
		{
			mat4d.getColumn(i, col);

			for (int j = 0; j < 4; j++)
			{
				matCV.get(j, i, elem);
				if (elem[0] != col[j])
					return false;
			}
		}

		return true;
	}

	/**
	 * The first two dimensions and the type must match before any elements are compared, and each
	 * element is read as a double through get.
	 */
	public static boolean equals(Mat matA, Mat matB)
	{
		// Check sizes
		if (matA.size(0) != matB.size(0) || matA.size(1) != matB.size(1) || matA.type() != matB.type())
			return false;

		// Check data match
		double[] elemA = new double[1];
		double[] elemB = new double[1];

		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				matA.get(j, i, elemA);
				matB.get(j, i, elemB);
				if (elemA[0] != elemB[0])
					return false;
			}
		}

		return true;
	}
}
