/*
 * Round-trips the binary RV3D header and point coordinates through in-memory data streams. Points
 * keep motor axes in memory and real axes on disk, with (x, y, z) stored as (-x, z, y), in both
 * binary and text form. The header reader returns its fields in a configuration manager keyed by
 * name, and null for a version it does not accept.
 */
package io.rv3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import notifications.NullNotification;

import org.junit.jupiter.api.Test;

import tuples.Points;
import util.orga.RvConfigurationManager;

class RvIoBinaryRV3DTest
{
  @Test
  void headerAndCoordinatesRoundTrip() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Writes all header fields to one stream in the order the reader expects. The version string
    // is given in upper case and comes back in lower case under VERSIONID.
    RvIoBinaryRV3D.writeHeaderBinary("Plant", "P-01", 17, "Root", new Color(10, 20, 30), "alice", "info", null, out, "V1.1");
    // The point follows the header in the same stream, so it can only be read once
    // readHeaderBinary has consumed the header.
    RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(1.5, 2.5, -3.0, null, out);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    RvConfigurationManager header = RvIoBinaryRV3D.readHeaderBinary(in, NullNotification.NULL);
    assertEquals("v1.1", header.getConfigurationItem("VERSIONID"));
    assertEquals("Plant", header.getConfigurationItem("PROJECTNAME"));
    assertEquals("P-01", header.getConfigurationItem("PROJECTID"));
    assertEquals(17, header.getConfigurationItem("ID"));
    assertEquals("Root", header.getConfigurationItem("NAME"));
    assertEquals(new Color(10, 20, 30), header.getConfigurationItem("GROUPCOLOR"));
    assertEquals("alice", header.getConfigurationItem("SHAREUSER"));
    assertEquals("info", header.getConfigurationItem("ADDITIONAL INFO"));
    // the point follows the header, read back into motor axes
    assertEquals(new Points.Point3f(1.5f, 2.5f, -3f), RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(in, "v1.1"));
    // Once the stream is exhausted, a further read gives null instead of throwing.
    assertNull(RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(in, "v1.1"));
  }

  @Test
  void realAxesOnDiskAndUnknownVersion() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Motor (1, 2, 3) becomes (-1, 3, 2) on disk: x is negated, and y and z swap places.
    RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(1, 2, 3, null, new DataOutputStream(bytes));
    DataInputStream raw = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // stored as (-x, z, y)
    assertEquals(-1f, raw.readFloat());
    assertEquals(3f, raw.readFloat());
    assertEquals(2f, raw.readFloat());
    // The text form uses the same axis order, with the values separated by spaces.
    assertEquals("-1.0 3.0 2.0", RvIoBinaryRV3D.writeCoordinatesMotorToReal(1, 2, 3, 2, null));
    // Reading reverses the mapping: stored (-1, 3, 2) gives x = 1, z = 3, y = 2, which is (1, 2,
    // 3) again.
    assertEquals(new Points.Point3d(1, 2, 3), RvIoBinaryRV3D.readCoordinatesRealToMotor("-1 3 2"));
    // Text with only two values is not a point and gives null.
    assertNull(RvIoBinaryRV3D.readCoordinatesRealToMotor("1 2"));

    ByteArrayOutputStream other = new ByteArrayOutputStream();
    // a file from a newer program version is refused
    new DataOutputStream(other).writeUTF("v999.0");
    NullNotification notif = new NullNotification();
    // A stream that holds only an unaccepted version string gives a null header.
    assertNull(RvIoBinaryRV3D.readHeaderBinary(new DataInputStream(new ByteArrayInputStream(other.toByteArray())), notif));
  }
}
