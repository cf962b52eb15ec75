package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;
import org.apache.commons.io.output.CountingOutputStream;
import org.jogamp.vecmath.Quat4f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PoseXmlWriter {

	public PoseXmlWriter(Path path) {
		this.path = path;
	}

	public boolean saveTransform(Mat4d transform) {
		Mat3f matrix = new Mat3f();
		transform.get(matrix);

		Vector3d translation = new Vector3d();
		transform.get(translation);

		return writeTransform(matrix, translation);
	}

	public boolean writeTransform(Mat3f matrix, Vector3d translation) {
		try {
			File file = path.toFile();
			E57Header state = Offsets.readState(file);
			Document document = Offsets.parseDocument(Offsets.openStream(file, state));

			if (document == null) {
				return false;
			}

			Element root = document.getDocumentElement();
			root.normalize();

			List<Node> bones = XmlHelper.toNodeList(root.getElementsByTagName(strings[0]));
			if (CollectionUtil.isEmpty(bones)) {
				bones = new ArrayList<>(1);

				Element boneHierarchyNode = (Element) root.getElementsByTagName(strings[13]).item(0);
				if (boneHierarchyNode == null) {
					throw new IOException(strings[9]);
				}

				Element bonesNode = (Element) boneHierarchyNode.getElementsByTagName(strings[14]).item(0);
				if (bonesNode == null) {
					throw new IOException(strings[22]);
				}

				Element bone = XmlHelper.appendTextChild(bonesNode, strings[15], "");
				bones.add(bone);
			}

			Quat4f rotation = new Quat4f();
			rotation.set(matrix);

			for (Node node : bones) {
				Element bone = (Element) node;

				bone.setAttribute(strings[20], strings[26]);

				Element localTransform = (Element) bone.getElementsByTagName(strings[7]).item(0);
				if (!(localTransform instanceof Element)) {
					localTransform = XmlHelper.appendTextChild(bone, strings[3], "");
				}

				localTransform.setTextContent("");
				localTransform.setAttribute(strings[24], strings[6]);

				Element rotationX = XmlHelper.appendTextChild(localTransform, "", String.valueOf(rotation.x));
				rotationX.setAttribute(strings[24], strings[10]);
				Element rotationY = XmlHelper.appendTextChild(localTransform, "", String.valueOf(rotation.y));
				rotationY.setAttribute(strings[24], strings[8]);
				Element rotationZ = XmlHelper.appendTextChild(localTransform, "", String.valueOf(rotation.z));
				rotationZ.setAttribute(strings[24], strings[8]);
				Element rotationW = XmlHelper.appendTextChild(localTransform, "", String.valueOf(rotation.w));
				rotationW.setAttribute(strings[24], strings[8]);

				Element transformAll = (Element) bone.getElementsByTagName(strings[19]).item(0);
				if (!(transformAll instanceof Element)) {
					transformAll = XmlHelper.appendTextChild(bone, strings[11], "");
				}

				transformAll.setAttribute(strings[24], strings[6]);
				transformAll.setTextContent("");
				Element transformAllX = XmlHelper.appendTextChild(transformAll, "", String.valueOf(translation.x));
				transformAllX.setAttribute(strings[24], strings[8]);
				Element transformAllY = XmlHelper.appendTextChild(transformAll, "", String.valueOf(translation.y));
				transformAllY.setAttribute(strings[24], strings[8]);
				Element transformAllZ = XmlHelper.appendTextChild(transformAll, "", String.valueOf(translation.z));
				transformAllZ.setAttribute(strings[24], strings[8]);
			}

			root.normalize();

			try (AtomicFileStream out = new AtomicFileStream(file, state.start, state.length);
					CountingOutputStream counting = new CountingOutputStream(out);) {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();

				transformer.setOutputProperty(strings[25], strings[1]);
				transformer.setOutputProperty(strings[5], strings[4]);

				transformer.setOutputProperty(strings[23], strings[18]);
				transformer.setOutputProperty(strings[21], strings[16]);
				transformer.setOutputProperty(strings[12], "");

				transformer.transform(new DOMSource(root), new StreamResult(counting));

				state.size = counting.getByteCount();
			}

			state.fileLength = file.length();
			Offsets.writeState(file, state);
			
			return true;
		} catch (TransformerException e) {
			Log.Logger2.error(strings[17]);
			Log.Logger2.error(Log.stackTraceOf(e));
		} catch (IOException e) {
			Log.Logger2.error(strings[2]);
			Log.Logger2.error(Log.stackTraceOf(e));
		}

		return false;
	}

	private Path path;
	private static final String[] strings;

	// Decodes the XOR-obfuscated string table, stored as two length-prefixed blocks
	static {
		String[] decoded = new String[27];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0004';
		int key = 1;
		boolean secondPart = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ (key ^ new int[] { 84, 109, 98, 9, 123, 27, 10 }[k % 7]));
				k++;
			} while (k < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0006';
			pos = -1;
			key = 79;
			secondPart = true;
		}
		strings = decoded;
	}

}
