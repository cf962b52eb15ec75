/*
 * Holds one animation capacity parameter: a name, an enable flag, a constraint flag and a float
 * min, max and step. writeBinary writes the six fields in a fixed order, and readBinary reads them
 * back in that same order, so the two must stay aligned. writeBinaryVR delegates to writeBinary,
 * so both outputs are identical. Stream errors are logged at debug level and swallowed.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import util.logging.Rvlog;

/**
 * définit un paramètre de capacité d'animation
 *
 */
public class AnimationCapacityParameter {
	/**
	 * Defaults to an empty string because writeUTF throws NullPointerException on null, and the
	 * catch would then drop this whole parameter from the stream.
	 */
	public String name = "";
	public boolean bEnable = false;
	public boolean bConstraint = false;
	public float min = 0.0f;
	public float max = 0.0f;
	public float step = 0.0f;

	/**
	 * Keeps the defaults: disabled, unconstrained, and min, max and step all 0.
	 */
	public AnimationCapacityParameter() {
	}

	public AnimationCapacityParameter(String name, boolean bEnable, boolean bConstraint, float min, float max,
			float step) {
		this.name = name;
		this.bEnable = bEnable;
		this.bConstraint = bConstraint;
		this.min = min;
		this.max = max;
		this.step = step;
	}

	/**
	 * Makes the same assignments as the full constructor, so an existing instance can be reset in
	 * place.
	 */
	public void setDrivingCapacityParameter(String name, boolean bEnable, boolean bConstraint, float min, float max,
			float step) {
		this.name = name;
		this.bEnable = bEnable;
		this.bConstraint = bConstraint;
		this.min = min;
		this.max = max;
		this.step = step;
	}

	/**
	 * Ecriture des valeurs des capacités d'animation de la cinematique (position de
	 * base) dans fichier binaire
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			// Byte layout: writeUTF writes a 2-byte length followed by modified UTF-8, each
			// boolean takes 1 byte, and each float takes 4 bytes. A name of "X" therefore gives 3
			// + 1 + 1 + 12 = 17 bytes.
			data_out.writeUTF(name);
			data_out.writeBoolean(bEnable);
			data_out.writeBoolean(bConstraint);
			data_out.writeFloat(min);
			data_out.writeFloat(max);
			data_out.writeFloat(step);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * idem writeBinary, pour la version VR
	 */
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			// Delegates, so the VR layout is exactly the regular one.
			writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		} catch (Exception e) {
			Rvlog.logger.debug(e.toString());
		}

	}

	/**
	 * lecture depuis flux binaire
	 */
	public void readBinary(DataInputStream dis, String versionId) {
		// A null stream leaves every field unchanged.
		if (dis == null)
			return;

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			// If a read fails partway, for example at end of stream, the fields read so far keep
			// their new values and the rest keep their old ones.
			name = dis.readUTF();
			bEnable = dis.readBoolean();
			bConstraint = dis.readBoolean();
			min = dis.readFloat();
			max = dis.readFloat();
			step = dis.readFloat();
		} catch (Exception e) {
			Rvlog.logger.debug(e.toString());
		}
	}
}
