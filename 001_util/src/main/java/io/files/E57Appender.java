/*
 * Rewrites the sensor pose stored in the XML section of an existing E57 file, in place. It reads
 * the binary header, extracts and parses the XML and sets rotation and translation on every pose
 * element, creating one if none exists. It then serializes the XML back at the header's XML offset
 * and rewrites the header with the new lengths. The Mat4d overload splits a 4x4 transform into its
 * rotation and translation parts and delegates.
 */
package io.files;

import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.io.output.CountingOutputStream;
import org.jogamp.vecmath.Quat4f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuples.Matrices;
import tuples.Vectors;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class E57Appender {

	/**
	 * The E57 file that is read and overwritten in place.
	 */
	private Path m_path;

	public E57Appender(final Path path) {
		m_path = path;
	}

	/**
	 * update the pose element structure from xml
	 * @param mtx
	 * @return success
	 */
	public boolean updatePoseElement(final Matrices.Mat4d mtx) {
		// The 3x3 part and the translation column of the matrix are passed on separately.
		final Matrices.Mat3d rotMat = new Matrices.Mat3d();
		mtx.get(rotMat);
		final Vectors.Vector3d transMat = new Vectors.Vector3d();
		mtx.get(transMat);
		return updatePoseElement(rotMat, transMat);
	}

	/**
	 * update the pose element structure from xml
	 * @param rotation
	 * @param translation
	 * @return success
	 */
	@SneakyThrows
	public boolean updatePoseElement(final Matrices.Mat3d rotation, final Vectors.Vector3d translation) {
		try {
			final File file = m_path.toFile();
			final E57IO.Header header = E57IO.readHeader(file);

			// The header's offsets locate the XML bytes; a null parse result returns false before
			// anything is written.
			final byte[] xmlBytes = E57IO.extractXMLBytes(file, header);
			final Document xml = E57IO.readXML(xmlBytes);
			if (xml == null) return false;

			final Element document = xml.getDocumentElement();
			document.normalize();
			// Matches pose elements at any depth, and all of them receive the same rotation and
			// translation.
			List<Node> allPoses = RvXmlHelper.asList(document.getElementsByTagName("pose"));
			if (RvUtil.isNullOrEmpty(allPoses)) {
				// Without any pose, one is created under the first vectorChild of the first
				// data3D. If either node is missing, the IOException is caught below and the file
				// is left untouched.
				allPoses = new ArrayList<>(1);
				// no pose node we have to create one
				final Element dataNode = (Element) document.getElementsByTagName("data3D").item(0);
				if (dataNode == null) throw new IOException("can't find a data3D node");

				final Element vectorNode = (Element) dataNode.getElementsByTagName("vectorChild").item(0);
				if (vectorNode == null) throw new IOException("can't find a vectorNode node");

				allPoses.add(RvXmlHelper.appendChild(vectorNode, "pose", ""));
			}

			// The rotation is stored as a quaternion with x, y, z and w children.
			final Quat4f q = new Quat4f();
			q.set(rotation);

			for (final Node node : allPoses) {
				final Element poseElement = (Element) node;

				poseElement.setAttribute("type", "Structure");
				// The first existing rotation child is reused; otherwise a new one is appended.
				Node rotNode = poseElement.getElementsByTagName("rotation").item(0);
				if (rotNode instanceof Element == false) {
					rotNode = RvXmlHelper.appendChild(poseElement, "rotation", "");
				}
				Element element = (Element) rotNode;

				// clear inner Text Content
				element.setTextContent("");

				element.setAttribute("type", "Structure");
				Element child = RvXmlHelper.appendChild(element, "x", String.valueOf(q.x));
				child.setAttribute("type", "Float");
				child = RvXmlHelper.appendChild(element, "y", String.valueOf(q.y));
				child.setAttribute("type", "Float");
				child = RvXmlHelper.appendChild(element, "z", String.valueOf(q.z));
				child.setAttribute("type", "Float");
				child = RvXmlHelper.appendChild(element, "w", String.valueOf(q.w));
				child.setAttribute("type", "Float");

				// Translation follows the same reuse-or-create rule, and its children are cleared
				// before x, y and z are written.
				Node transNode = poseElement.getElementsByTagName("translation").item(0);
				if (transNode instanceof Element == false) {
					transNode = RvXmlHelper.appendChild(poseElement, "translation", "");
				}
				// clear inner Text Content if any
				element = (Element) transNode;
				element.setAttribute("type", "Structure");
				element.setTextContent("");

				child = RvXmlHelper.appendChild(element, "x", String.valueOf(translation.x));
				child.setAttribute("type", "Float");
				child = RvXmlHelper.appendChild(element, "y", String.valueOf(translation.y));
				child.setAttribute("type", "Float");
				child = RvXmlHelper.appendChild(element, "z", String.valueOf(translation.z));
				child.setAttribute("type", "Float");
			}
			document.normalize();
			// write the new xml.
			try (E57IO.E57OutputStream out = new E57IO.E57OutputStream(file, header.pageSize, header.xmlPhysicalOffset);
					CountingOutputStream cos = new CountingOutputStream(out)) {
				final Transformer tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.INDENT, "yes");
				tr.setOutputProperty(OutputKeys.METHOD, "xml");
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty(OutputKeys.VERSION, "1.0");
				tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				tr.transform(new DOMSource(document), new StreamResult(cos));
				final long lengthBefore = header.xmlLogicalLength;
				// The logical length is the count of serialized XML bytes. For example, 5000 bytes
				// of output set xmlLogicalLength to 5000.
				header.xmlLogicalLength = cos.getByteCount();
			}
			// The physical length is taken from the file after writing, because the new XML can
			// make the file larger.
			header.filePhysicalLength = file.length();
			// The header is rewritten last so that its lengths describe the XML just written.
			E57IO.updateHeader(file, header);
			return true;
		} catch (final TransformerException e) {
			Rvlog.logger.error("error writing the XML");
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (final IOException ioEx) {
			Rvlog.logger.error("error in E57 appender :");
			Rvlog.logger.error(Rvlog.toString(ioEx));
		}
		return false;
	}

}
