package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import util.logging.Rvlog;

/**
 * Classe définissant la capacité d'animation d'un objet ou d'une cinematique
 * (position de bases)
 *
 */
public class AnimationCapacity {
	/**
	 * The six parameters are written and read in this fixed order: translations X, Y, Z, then
	 * rotations X, Y, Z.
	 */
	public AnimationCapacityParameter translationX = new AnimationCapacityParameter();
	public AnimationCapacityParameter translationY = new AnimationCapacityParameter();
	public AnimationCapacityParameter translationZ = new AnimationCapacityParameter();
	public AnimationCapacityParameter rotationX = new AnimationCapacityParameter();
	public AnimationCapacityParameter rotationY = new AnimationCapacityParameter();
	public AnimationCapacityParameter rotationZ = new AnimationCapacityParameter();

	/**
	 * Ecriture des valeurs des capacités d'animation de la cinematique
	 * (position de base) dans fichier binaire
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		// The write order must match readBinary exactly, since the stream holds no field names or
		// tags.
		try {
			translationX.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			translationY.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			translationZ.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			rotationX.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			rotationY.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			rotationZ.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		} catch (Exception e) {
			// Errors are logged at debug level and not rethrown, so the caller cannot tell when a
			// write was only partial.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * idem writeBinary, pour la version VR
	 */
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			// The VR form writes exactly the same bytes as writeBinary.
			writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * lecture depuis flux binaire
	 */
	public void readBinary(DataInputStream dis, String versionId) {
		// With a null stream, all six parameters keep their current values.
		if (dis == null)
			return;

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			translationX.readBinary(dis, versionId);
			translationY.readBinary(dis, versionId);
			translationZ.readBinary(dis, versionId);
			rotationX.readBinary(dis, versionId);
			rotationY.readBinary(dis, versionId);
			rotationZ.readBinary(dis, versionId);
		} catch (Exception e) {
			// If one read fails, the parameters read before it keep their new values and the later
			// ones keep their old values.
			Rvlog.logger.debug(e.toString());
		}
	}
}
