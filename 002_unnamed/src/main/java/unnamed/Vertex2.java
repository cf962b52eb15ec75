package unnamed;

import tuples.Points.Point3f;
import tuples.Vectors.Vector4f;

import java.util.ArrayList;

public class Vertex2 {
	public Vector4f position = new Vector4f();
	public int index = 0;

	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	public void setW(int w) {
		position.w = w;
	}

	public void setIndex(int i) {
		index = i;
	}

	public float getX() {
		return position.x;
	}

	public float getY() {
		return position.y;
	}

	public float getZ() {
		return position.z;
	}

	public int getW() {
		return (int) position.w;
	}

	public int getIndex() {
		return index;
	}

	public Vertex2(Vector4f v, int index) {
		this.position.set(v);
		this.index = index;
	}

	public Vertex2(float x, float y, float z, int abgr, int index) {
		setPosition(x, y, z);
		setW(abgr);
		this.index = index;
	}

	public Vertex2(Vertex2 copy) {
		this.position.set(copy.position);
		this.index = copy.index;
	}

	public Vertex2() {
	}

	private static final String[] strings;

	// strings are stored as XOR-encoded chunks; every chunk after the first is preceded by its length
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 7) {
					case 0:
						key = 89;
						break;
					case 1:
						key = 91;
						break;
					case 2:
						key = 88;
						break;
					case 3:
						key = 103;
						break;
					case 4:
						key = 64;
						break;
					case 5:
						key = 70;
						break;
					default:
						key = 88;
						break;
				}
				chars[i] = (char) (chars[i] ^ (127 ^ key));
				i++;
			} while (i < chars.length);

			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= packedLength)
				break;
			else
				chunkLength = packed.charAt(pos);
		}
		strings = decoded;
	}

	public static int bytesPerVertex(String format) {
		if (format.equals(strings[0])) {
			return 11;
		} else {
			return 20;
		}
	}

	public static byte[] encodeAll(ArrayList<Vertex2> source, String format, Point3f offsets, int max) {
		CloudOctreeNode.loadFlags();
		if (source == null || source.size() == 0)
			return null;

		int count = bytesPerVertex(format);
		byte[] result = new byte[count * source.size()];

		int cursor = 0;
		for (Vertex2 v : source) {
			cursor = v.writeTo(result, format, offsets, max, cursor);
		}

		return result;
	}

	public int writeTo(byte[] buffer, String format, Point3f offsets, int max, int cursor) {
		/*
		 * Packed layout, every byte shifted by -128:
		 * [hi x][lo x][hi z][lo z][hi y][lo y] [r][g][b]
		 * [index hi][index lo]
		 */

		int[] indices = CloudOctreeNode.loadFlags();

		if (format.equals(strings[2])) {
			try {
				float xp = -offsets.x, yp = offsets.z, zp = offsets.y;
				float x = -(position.x - xp), z = position.y - yp, y = position.z - zp;
				int byteMax = 256 * 256;
				float xf = x * byteMax / max, yf = z * byteMax / max, zf = y * byteMax / max;
				int xi = (int) xf, yi = (int) yf, zi = (int) zf;
				int xh = xi / 256, yh = yi / 256, zh = zi / 256;
				if (xh == 256)
					xh = 255;
				if (yh == 256)
					yh = 255;
				if (zh == 256)
					zh = 255;
				int xv = xi - 256 * xh, yv = yi - 256 * yh, zv = zi - 256 * zh;
				byte hix = (byte) (xh - 128), hiy = (byte) (yh - 128), hiz = (byte) (zh - 128);
				byte lox = (byte) (xv - 128), loy = (byte) (yv - 128), loz = (byte) (zv - 128);
				buffer[cursor] = hix;
				cursor++;
				buffer[cursor] = lox;
				cursor++;
				buffer[cursor] = hiz;
				cursor++;
				buffer[cursor] = loz;
				cursor++;
				buffer[cursor] = hiy;
				cursor++;
				buffer[cursor] = loy;
				cursor++;
				int abgr = getW();
				int r = (abgr >> 16) & 0xFF, g = (abgr >> 8) & 0xFF, b = abgr & 0xFF;
				byte r0 = (byte) (r - 128), g0 = (byte) (g - 128), b0 = (byte) (b - 128);
				buffer[cursor] = r0;
				cursor++;
				buffer[cursor] = g0;
				cursor++;
				buffer[cursor] = b0;
				cursor++;
				int idx = index;
				int idx1 = idx / 256, idx0 = idx - 256 * idx1;
				byte idx01 = (byte) (idx1 - 128), idx00 = (byte) (idx0 - 128);
				buffer[cursor] = idx01;
				cursor++;
				buffer[cursor] = idx00;
				return cursor + 1;

			} catch (Exception e0) {
				Log.logger.debug(Log.describe(e0));
				if (indices != null)
					return cursor;
			}
		}

		byte[] bytes = CollectionUtil.toBytes(-(int) (position.x * 1000));
		for (int i = 0; i < 4; i++)
			buffer[cursor + i] = bytes[i];
		cursor += 4;

		bytes = CollectionUtil.toBytes((int) (position.z * 1000));
		for (int i = 0; i < 4; i++)
			buffer[cursor + i] = bytes[i];
		cursor += 4;

		bytes = CollectionUtil.toBytes((int) (position.y * 1000));
		for (int i = 0; i < 4; i++)
			buffer[cursor + i] = bytes[i];
		cursor += 4;

		bytes = CollectionUtil.toBytes(getW());
		for (int i = 0; i < 4; i++)
			buffer[cursor + i] = bytes[i];
		cursor += 4;

		bytes = CollectionUtil.toBytes(index);
		for (int i = 0; i < 4; i++)
			buffer[cursor + i] = bytes[i];

		cursor += 4;
		return cursor;
	}

	public static Vertex2 readFrom(byte[] blob, String format, Point3f offsets, int max, int stride, int[] cursor) {
		/*
		 * Packed layout, every byte shifted by -128:
		 * [hi x][lo x][hi z][lo z][hi y][lo y] [r][g][b]
		 * [index hi][index lo]
		 */

		int[] indices = CloudOctreeNode.loadFlags();

		int jump = bytesPerVertex(format);
		if (!(cursor[0] + jump <= blob.length))
			return null;

		float x, y, z, w;
		int index = 0;
		byte[] bytes = new byte[4];
		float xp = -offsets.x, yp = offsets.z, zp = offsets.y;
		for (int cursI = cursor[0]; cursI < blob.length; cursI += jump) {
			if (!(cursI * jump % stride == 0)) {
				cursor[0] += jump;
				continue;
			}

			if (format.equals(strings[0])) {
				byte[] buffer = new byte[11];
				for (int i = 0; i < buffer.length; i++)
					buffer[i] = blob[cursI + i];
				float xf, yf, zf;
				int[] hp = { buffer[0] + 128, buffer[2] + 128, buffer[4] + 128 };
				int[] vp = { buffer[1] + 128, buffer[3] + 128, buffer[5] + 128 };
				int xh = hp[0], yh = hp[1], zh = hp[2];
				int xl = vp[0], yl = vp[1], zl = vp[2];
				int xi = (xh & 0xFF) << 8 | (xl & 0xFF);
				int yi = (zh & 0xFF) << 8 | (zl & 0xFF);
				int zi = (yh & 0xFF) << 8 | (yl & 0xFF);

				int r = buffer[6] + 128, g = buffer[7] + 128, b = buffer[8] + 128;
				int abgr = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
				int idx1 = buffer[9] + 128, idx0 = buffer[10] + 128;
				index = (idx1 & 0xFF) << 8 | (idx0 & 0xFF);
				if (xi == 0 && yi == 0 && zi == 0) {
					Log.logger.error(strings[1]);
				}

				xf = (float) xi * max / 65536;
				yf = (float) yi * max / 65536;
				zf = (float) zi * max / 65536;
				x = xp - xf;
				y = yp + yf;
				z = zp + zf;
				w = abgr;
				// without loader flags the unpacked layout below is read instead
				if (indices != null) {
					Vertex2 vertex = new Vertex2(x, y, z, (int) w, index);
					cursor[0] += jump;
					return vertex;
				}
			}
			for (int i = 0; i < 4; i++)
				bytes[i] = blob[cursI + i];
			x = -(float) CollectionUtil.toInt(bytes) / 1000;
			for (int i = 0; i < 4; i++)
				bytes[i] = blob[cursI + 4 + i];
			z = CollectionUtil.toInt(bytes) / 1000.0F;
			for (int i = 0; i < 4; i++)
				bytes[i] = blob[cursI + 8 + i];
			y = CollectionUtil.toInt(bytes) / 1000.0F;
			for (int i = 0; i < 4; i++)
				bytes[i] = blob[cursI + 12 + i];
			w = CollectionUtil.toInt(bytes);
			for (int i = 0; i < 4; i++)
				bytes[i] = blob[cursI + 16 + i];
			index = CollectionUtil.toInt(bytes);

			Vertex2 vertex = new Vertex2(x, y, z, (int) w, index);
			cursor[0] += jump;
			return vertex;
		}

		return null;
	}
}
