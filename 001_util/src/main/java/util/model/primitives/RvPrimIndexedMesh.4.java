package util.model.primitives;

import io.rv3d.RvIoBinaryRV3D;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import tuples.Vectors;
import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;

public class RvPrimIndexedMesh extends RvPrimitive
{
   public List<Points.Point3d>		verticesLocal = new ArrayList<>();
   public List<TexCoord2f>		textureCoordinates = new ArrayList<>();
   public List<Vectors.Vector3f>		normalsLocal = new ArrayList<>();
   public List<RvIndexedGroup>		indexedGroups = new ArrayList<>();
   public Points.Point3d[]			tabVerticesLocal;
   public TexCoord2f[]			tabTextureCoordinates = null;
   public Vectors.Vector3f[]			tabNormalsLocal = null;
   public Map<String,RvAppearanceDescriptor>	appearanceInfo; // appearance descriptors by appearance name

   private void writeCoordinateData(DataOutputStream dos, boolean bDoublePrecision, String keyForError) {
      try {
	 boolean bHasVertices = hasVertices();
	 boolean bHasNormals = hasNormals();
	 boolean bHasTCoords = hasTextureCoordinates();
	 Points.Point3d[] verticesLocal = bHasVertices? tabVerticesLocal : null;
	 Vectors.Vector3f[] normalsLocal = bHasNormals? tabNormalsLocal : null;
	 TexCoord2f[] textureCoordinates = bHasTCoords? tabTextureCoordinates : null;

	 // size of vertex array (might be 0)
	 if(bHasVertices) {
	    dos.writeInt(verticesLocal.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write vertex array
	 if(bHasVertices) {
	    for(Points.Point3d P: verticesLocal) {
	       if(bDoublePrecision) {
		  dos.writeDouble(-P.x); dos.writeDouble(P.z); dos.writeDouble(P.y);
	       } else {
		  dos.writeFloat(-(float) P.x); dos.writeFloat((float) P.z); dos.writeFloat((float) P.y);
	       }
	    }
	 }

	 // size of texture coordinate array (might be 0)
	 if(bHasTCoords) {
	    dos.writeInt(textureCoordinates.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write texture coordinate array
	 if(bHasTCoords) {
	    for(TexCoord2f tc: textureCoordinates) {
	       dos.writeFloat(tc.x);
	       dos.writeFloat(tc.y);
	    }
	 }

	 // size of normal array (might be 0)
	 if(bHasNormals) {
	    dos.writeInt(normalsLocal.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write normal array
	 if(bHasNormals) {
	    for(Vectors.Vector3f n: normalsLocal) {
	       dos.writeFloat( -n.x ); 
	       dos.writeFloat( n.z ); 
	       dos.writeFloat( n.y );
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to write to binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
      }
   }
	    
   public static RvPrimIndexedMesh createPrimitiveFromFileBinary(@NotNull File filename, boolean bAllowTexture, boolean bDoublePrecision, @Nullable Path textureRootPath, String keyForError) {
      try {
	 RvPrimIndexedMesh prim = null;
	 try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
	    prim = createPrimitiveFromFileBinary(dis, bAllowTexture, bDoublePrecision, textureRootPath, keyForError);
	 } catch (Exception e) {
	    Rvlog.logger.error(keyForError + ": unable to properly read file " + filename +
	       " => " +
	       e.getMessage());
	 }
	 return prim;
      } catch (Throwable thrown) {
	 throw rethrow$(thrown);
      }
   }
   
   public static RvPrimIndexedMesh createPrimitiveFromFileBinary(DataInputStream dis, boolean bAllowTexture, boolean bDoublePrecision, @Nullable Path textureRootPath, String keyForError) {
      RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
      prim.tabVerticesLocal = null;
      prim.tabNormalsLocal = null;
      prim.tabTextureCoordinates = null;
      prim.indexedGroups = null;
      prim.appearanceInfo = null;
      
      String format = null;
      try {
	 format = RvIoBinaryRV3D.readUTF(dis, "format"); 
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
	 return null;
      }
      if(format.isEmpty()) {
	 Rvlog.logger.error(keyForError + ": Mesh cannot be read correctly and will be ignored ");
	 return null;
      }

      // read vertex array
      try {
	 int nbVertices = RvIoBinaryRV3D.readInt(dis, "nbVertices");
	 if(nbVertices < 0) {
	    throw new IOException("invalid number of vertices: " + nbVertices);
	 }
	 List<Points.Point3d> vertices = new ArrayList<>();
	 for(int i = 0; i < nbVertices; i++) {
	    double x, y, z;
	    if(bDoublePrecision) {
	       x = -RvIoBinaryRV3D.readDouble(dis, null);
	       z = RvIoBinaryRV3D.readDouble(dis, null);
	       y = RvIoBinaryRV3D.readDouble(dis, null);
	    } else {
	       x = -RvIoBinaryRV3D.readFloat(dis, null);
	       z = RvIoBinaryRV3D.readFloat(dis, null);
	       y = RvIoBinaryRV3D.readFloat(dis, null);
	    }
	    vertices.add(new Points.Point3d(x, y, z));
	 }
	 prim.tabVerticesLocal = vertices.toArray(new Points.Point3d[0]);
	 
	 // read texture coordinates
	 int nbTCoords = RvIoBinaryRV3D.readInt(dis, "nbTCoords");
	 if(nbTCoords > 0) {
	    List<TexCoord2f> tCoords = new ArrayList<>();
	    for(int i = 0; i < nbTCoords; i++) {
	       double x = RvIoBinaryRV3D.readFloat(dis, null);
	       double y = RvIoBinaryRV3D.readFloat(dis, null);
	       tCoords.add(new TexCoord2f((float) x, (float) y));
	    }
	    prim.tabTextureCoordinates = tCoords.toArray(new TexCoord2f[0]);
	 }

	 // read normal array
	 int nNormals = RvIoBinaryRV3D.readInt(dis, "nNormals");
	 if(nNormals > 0) {
	    List<Vectors.Vector3f> normals = new ArrayList<>();
	    for(int i = 0; i < nNormals; i++) {
	       double x = -RvIoBinaryRV3D.readFloat(dis, null);
	       double z = RvIoBinaryRV3D.readFloat(dis, null);
	       double y = RvIoBinaryRV3D.readFloat(dis, null);
	       Vectors.Vector3f n = new Vectors.Vector3f((float) x, (float) y, (float) z);
	       n.normalize();
	       normals.add(n);
	    }
	    prim.tabNormalsLocal = normals.toArray(new Vectors.Vector3f[0]);
	 }

	 // continue with faces
	 prim.indexedGroups = new ArrayList<RvIndexedGroup>();
	 int nbGroups = RvIoBinaryRV3D.readInt(dis, "nbGroups");
	 for(int iGroup = 0; iGroup < nbGroups; iGroup++) {
	    RvIndexedGroup currGroup = new RvIndexedGroup("");
	    prim.indexedGroups.add(currGroup);

	    int nbFaces = RvIoBinaryRV3D.readInt(dis, "nbFaces");
	    for(int iFace = 0; iFace < nbFaces; iFace++) {
	       int nbPts = RvIoBinaryRV3D.readInt(dis, null);
	       String appInfo = RvIoBinaryRV3D.readUTF(dis, null);
	       String appName = prim.registerAppearance(appInfo, bAllowTexture, textureRootPath);
	       List<Integer> vertexIndices = format.contains("c")? new ArrayList<Integer>() : null;
	       List<Integer> textureCoordinateIndices = format.contains("t")? new ArrayList<Integer>() : null;
	       List<Integer> normalIndices = format.contains("n")? new ArrayList<Integer>() : null;
	       
	       boolean bThisFaceIsTextured = format.contains("t"); // start optimistic
	       boolean bThisFaceHasNormals = format.contains("n"); // start optimistic
	       switch(format) {
	       case "c":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		  }
		  break;
	       case "ct":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		     int tind = RvIoBinaryRV3D.readInt(dis, null);
		     if(tind != -1 && bThisFaceIsTextured) { // check if we're still OK
			textureCoordinateIndices.add(tind);
		     } else {
			bThisFaceIsTextured = false;
		     }
		  }
		  break;
	       case "cn":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		     int nind = RvIoBinaryRV3D.readInt(dis, null);
		     if(nind != -1 && bThisFaceHasNormals) {// check if we're still OK
			normalIndices.add(nind);
		     } else {
			bThisFaceHasNormals = false;
		     }
		  }
		  break;
	       case "ctn":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));

		     int tind = RvIoBinaryRV3D.readInt(dis, null);
		     if(tind != -1 && bThisFaceIsTextured) { // check if we're still OK
			textureCoordinateIndices.add(tind);
		     } else {
			bThisFaceIsTextured = false;
		     }

		     int nind = RvIoBinaryRV3D.readInt(dis, null);
		     if(nind != -1 && bThisFaceHasNormals) {// check if we're still OK
			normalIndices.add(nind);
		     } else {
			bThisFaceHasNormals = false;
		     }
		  }
		  break;
	       }

	       // finally, assign
	       RvIndexedFace face = new RvIndexedFace(vertexIndices, bThisFaceIsTextured? textureCoordinateIndices : null, bThisFaceHasNormals? normalIndices : null, appName);
	       currGroup.addFace(face);
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file.");
	 Rvlog.logger.error(Rvlog.toString(e));
	 return null;
      }
      return prim;
   }

   public static void skipPrimitiveFromFileBinary(DataInputStream dis, boolean bDoublePrecision, String keyForError) {
      try {
	 String format = dis.readUTF();
	 
	 // read vertices
	 int nbVertices = dis.readInt();
	 for(int i = 0; i < nbVertices; i++) {
	    if(bDoublePrecision) {
	       dis.readDouble(); // x
	       dis.readDouble(); // z
	       dis.readDouble(); // y
	    } else {
	       dis.readFloat(); // x
	       dis.readFloat(); // z
	       dis.readFloat(); // y
	    }
	 }
	 
	 // read texture coordinates
	 int nbTCoords = dis.readInt();
	 if(nbTCoords > 0) {
	    for(int i = 0; i < nbTCoords; i++) {
	       dis.readFloat(); // x
	       dis.readFloat(); // y
	    }
	 }

	 // read normal array
	 int nNormals = dis.readInt();
	 if(nNormals > 0) {
	    for(int i = 0; i < nNormals; i++) {
	       dis.readFloat(); // x
	       dis.readFloat(); // z
	       dis.readFloat(); // y
	    }
	 }

	 // continue with faces
	 int nbGroups = dis.readInt();
	 for(int iGroup = 0; iGroup < nbGroups; iGroup++) {
	    int nbFaces = dis.readInt();
	    for(int iFace = 0; iFace < nbFaces; iFace++) {
	       int nbPts = dis.readInt();
	       dis.readUTF(); // appearance info
	       switch(format) {
	       case "c":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		  }
		  break;
	       case "ct":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       case "cn":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       case "ctn":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       }
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
      }
   }

   private String registerAppearance(String appearanceNameAndDescription, boolean bAllowTexture, @Nullable Path textureRootPath) {
      String appName = null;
      String appDesc = null;

      if(appearanceNameAndDescription == null || "null".equalsIgnoreCase(appearanceNameAndDescription)) return null;

      if(!appearanceNameAndDescription.contains("::")) { 
	 appName = appearanceNameAndDescription;
	 return appName;
      }
	 
   // the RV way: [name of the appearance] :: [type of the appearance] : [OPTIONAL : some other pure RV parameters] :: [type description] :: [modifiers of the type if any] [OPTIONAL : [CUSTOM] at the beginning of the description : this is where we will also add attributes used as user defined variables ]

      String[] tmpSplitApp;
      tmpSplitApp = appearanceNameAndDescription.split("::");
      
      appName = tmpSplitApp[0].trim(); //general name of the appearance
      appDesc = "";
      int test = 0;
      for(int i = 1; i < tmpSplitApp.length; i++) {
	 appDesc += (i > 1? "::" : "") + tmpSplitApp[i].trim();
      }
      if(appDesc != null && appDesc.startsWith("[CUSTOM]")) {
	 metadataset.addMetadata("APP IS CUSTOM", "1"); //if the description starts with the keyword "[CUSTOM]" we flag it in the metadata and remove the keyword
	 appDesc = appDesc.substring("[CUSTOM]".length());
      }

      if(appearanceInfo == null) {
	 appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
      }
      appearanceInfo.put(appName, new RvAppearanceDescriptor(appDesc, bAllowTexture, textureRootPath, "&"));
      return appName;
   }

}
