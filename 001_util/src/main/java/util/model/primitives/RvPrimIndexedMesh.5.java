package util.model.primitives;

import algo.detection.RvAlgoTexture;
import app.project.RvProject;

import io.obj.RvIoOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jogamp.vecmath.TexCoord2f;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvUtil;
import util.graphics.RvAppearanceDescriptor;
import util.images.IRvFileExt;
import util.indexation.RvSpatialIndexingHelper;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;

/**
 * Primitive describing an indexedmesh (list of vertices for each and every triangles).<br>
 *
 */
public class RvPrimIndexedMesh extends RvPrimitive
{
    /**Vertices this primitive is made of*/
    public Points.Point3d[] tabVerticesLocal;

    /**Normals for each vertex of this primitive*/
    public Vectors.Vector3f[] tabNormalsLocal = null;

    /**The list of indexed groups this primitive is composed of. It is possible to create a primitive with only one group of faces*/
    public List<RvIndexedGroup> indexedGroups = new ArrayList<RvIndexedGroup>();

    /**Storage for texture coordinates for each vertex of the mesh*/
    public TexCoord2f[] tabTextureCoordinates = null;

    /**Map used to store appearance information (e.g. texture...etc) for faces of this primitive*/
    public Map<String, RvAppearanceDescriptor> appearanceInfo;

    /**
     * List-backed vertex storage, read by getVertex only when tabVerticesLocal is null or empty.
     */
    public List<Points.Point3d> verticesLocal = new ArrayList<Points.Point3d>();

    public List<TexCoord2f> textureCoordinates = new ArrayList<TexCoord2f>();

    public List<Vectors.Vector3f> normalsLocal = new ArrayList<Vectors.Vector3f>();


    /**
     * createPrimitiveFromString
     * @param lines
     *   the primitive under a string form
     * @param bAllowTexture
     * @param textureRootPath
     *   acceptable root path for texture path definitions within file
     * @param project
     * @return
     */
    public static RvPrimIndexedMesh createPrimitiveFromString(Collection<String> lines, boolean bAllowTexture, @Nullable Path textureRootPath, IRvProject project)
    {
        RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
        prim.tabVerticesLocal = null;
        prim.tabNormalsLocal = null;
        prim.tabTextureCoordinates = null;
        prim.indexedGroups = new ArrayList<RvIndexedGroup>();
        int vertexCtr = 0;
        int texCoordCtr = 0;
        int normalCtr = 0;
        RvIndexedGroup currGroup = null;
        String currGroupFormat = "";

        String tag, dataStr;
        String[] tmpSplit;
        String insideWhat = "";
        File srcFile = null;

        // Each line is either a tag line "TAG::data" or a data line belonging to the last tag
        // seen; the tag sets insideWhat and the data lines that follow are routed by it.
        for (String line : lines)
        {
            // Only a line that splits into exactly two parts carries data, so "A::B::C" gives an
            // empty dataStr, and parsing a count from it then throws NumberFormatException.
            tmpSplit = line.split("::");
            tag = tmpSplit[0];
            if (tmpSplit.length == 2)
                dataStr = tmpSplit[1];
            else
                dataStr = "";

            switch (tag)
            {
                case "FILENAME":
                    // A FILENAME line ends the parse at once: lines after it are never read, and
                    // anything built from earlier lines is discarded.
                    srcFile = new File(dataStr.trim());
                    IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(srcFile);
                    switch (ext.getExt().toUpperCase())
                    {
                        case "OBJ":
                            //load obj file
                            Matrices.Mat4d matNatifRealToData = project.getMatNativeToData(true);
                            List<RvPrimIndexedMesh> primitives = RvIoOBJ.readPrimitives(
                                    srcFile,
                                    matNatifRealToData,
                                    false,
                                    bAllowTexture);
                            // When the reader returns a non-null list, only its first element is
                            // kept. An empty list makes get(0) throw IndexOutOfBoundsException.
                            if (primitives != null)
                            {//first primitive in list is kept
                                prim = primitives.get(0);
                                return prim;
                            }
                        // A null result from the OBJ reader falls through to here, so an OBJ that
                        // gives no primitives returns null, just as the unhandled extensions do.
                        case "VTK":
                        case "E57":
                        default:
                            break;
                    }
                    return null;

                case "GROUP":
                    currGroup = new RvIndexedGroup("");
                    currGroupFormat = dataStr.trim();
                    // Groups are added in file order, so the face lines that follow attach to the
                    // most recent GROUP tag.
                    prim.indexedGroups.add(currGroup);
                    insideWhat = "insideGroup";
                    continue;
                case "VERTICES":
                    // The count is capped by the total number of input lines, because each element
                    // takes one line. The cap stops a huge declared count from allocating a huge
                    // array. Data lines beyond the count overflow the array and throw
                    // ArrayIndexOutOfBoundsException.
                    prim.tabVerticesLocal = new Points.Point3d[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabVertex";
                    continue;
                case "NORMALS":
                    prim.tabNormalsLocal = new Vectors.Vector3f[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabNormal";
                    continue;
                case "TCOORDS":
                    prim.tabTextureCoordinates = new TexCoord2f[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabTexCoord";
                    continue;
                default://nothing to do
                    break;
            }

            // Lines that come before any section tag, or carry an unknown tag, fall through every
            // case and are ignored.
            switch (insideWhat)
            {
                case "insideTabVertex":
                    // coords is not used; the whole line is handed to readCoordinatesRealToMotor.
                    String coords[] = line.trim().split(" ");
                    prim.tabVerticesLocal[vertexCtr] = RvIoBinaryRV3D.readCoordinatesRealToMotor(line);
                    vertexCtr++;
                    break;

                case "insideTabNormal":
                    Vectors.Vector3f n = new Vectors.Vector3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(line));
                    //make the normal unitary
                    n.normalize();
                    prim.tabNormalsLocal[normalCtr] = n;
                    normalCtr++;
                    break;

                case "insideTabTexCoord":
                    String[] strSplit2 = line.trim().split(" ");
                    // A texture coordinate line needs at least two space-separated floats, or
                    // parsing throws. Extra tokens are ignored.
                    TexCoord2f textureCoordinates = new TexCoord2f(Float.parseFloat(strSplit2[0].trim()), Float.parseFloat(strSplit2[1].trim()));
                    prim.tabTextureCoordinates[texCoordCtr] = textureCoordinates;
                    texCoordCtr++;
                    break;

                case "insideGroup":
                    if (currGroup == null)
                        break;
                    // A group data line reads "material#face#face...". Token 0 is the material and
                    // each later token is one face, made of space-separated corners.
                    String[] strSplit = line.trim().split("#");
                    String material = strSplit[0];
                    String appName = prim.registerAppearance(material, bAllowTexture, textureRootPath);
                    for (int f = 1; f < strSplit.length; f++)
                    {
                        strSplit2 = strSplit[f].trim().split(" ");

                        // The format letters come from the GROUP tag: c = vertex, t = texture
                        // coordinate, n = normal. A format without "c" yields no faces for that
                        // group.
                        boolean bThisFaceHasVertices = currGroupFormat.contains("c");
                        if (!bThisFaceHasVertices)
                            continue;
                        boolean bThisFaceIsTextured = currGroupFormat.contains("t");
                        boolean bThisFaceHasNormals = currGroupFormat.contains("n");
                        List<Integer> vertexIndices = new ArrayList<Integer>();
                        List<Integer> textureCoordinateIndices = null;
                        if (bThisFaceIsTextured)
                            textureCoordinateIndices = new ArrayList<Integer>();
                        List<Integer> normalIndices = null;
                        if (bThisFaceHasNormals)
                            normalIndices = new ArrayList<Integer>();
                        RvIndexedFace face;
                        int tind, nind;
                        String[] tmpSplit2;

                        // The corner layout follows the format, e.g. "ctn" expects "v/t/n" per
                        // corner, such as "3/7/2". An unrecognised order, for example "cnt",
                        // matches no case, so no face is built.
                        switch (currGroupFormat)
                        {
                            case "c":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                }
                                break;
                            case "cn":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    nind = Integer.parseInt(tmpSplit2[1].trim());
                                    // A -1 index means "absent" and drops normals for the whole
                                    // face. Once the flag is false, later corners add nothing,
                                    // though the list may already hold indices from earlier
                                    // corners.
                                    if (nind != -1 && bThisFaceHasNormals)
                                        normalIndices.add(nind);
                                    else
                                        bThisFaceHasNormals = false;
                                }
                                break;
                            case "ct":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    tind = Integer.parseInt(tmpSplit2[1].trim());
                                    // A -1 index drops texturing for the rest of the face in the
                                    // same way, leaving a possibly partial index list.
                                    if (tind != -1 && bThisFaceIsTextured)
                                        textureCoordinateIndices.add(tind);
                                    else
                                        bThisFaceIsTextured = false;
                                }
                                break;
                            case "ctn":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    tind = Integer.parseInt(tmpSplit2[1].trim());
                                    if (tind != -1 && bThisFaceIsTextured)
                                        textureCoordinateIndices.add(tind);
                                    else
                                        bThisFaceIsTextured = false;
                                    nind = Integer.parseInt(tmpSplit2[2].trim());
                                    if (nind != -1 && bThisFaceHasNormals)
                                        normalIndices.add(nind);
                                    else
                                        bThisFaceHasNormals = false;
                                }
                                break;
                            default:
                                break;
                        }

                        if (!RvUtil.isNullOrEmpty(vertexIndices))
                        {
                            // Every index is checked against the arrays already declared, so
                            // VERTICES, TCOORDS and NORMALS sections must appear before the GROUP
                            // that uses them.
                            if (!indicesInRange(vertexIndices, prim.tabVerticesLocal)
                                    || !indicesInRange(textureCoordinateIndices, prim.tabTextureCoordinates)
                                    || !indicesInRange(normalIndices, prim.tabNormalsLocal))
                                throw new NumberFormatException("Face index out of range");
                            // The face gets the appearance name that registerAppearance returned
                            // for this line's material, which need not be the raw material string.
                            face = new RvIndexedFace(vertexIndices, textureCoordinateIndices, normalIndices, appName);
                            currGroup.addFace(face);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return prim;
    }

    private static int parseCount(String str, int maxCount)
    {
        int count = Integer.parseInt(str.trim());
        // A zero count is allowed and gives an empty array, so any face index into it fails the
        // range check.
        if (count < 0 || count > maxCount)
            throw new NumberFormatException("Invalid element count: " + count);
        return count;
    }

    private static boolean indicesInRange(List<Integer> indices, Object[] tab)
    {
        // A null index list means the attribute is absent and always passes. A non-empty list
        // against a null array fails.
        if (indices == null)
            return true;
        for (Integer i : indices)
        {
            if (tab == null || i == null || i < 0 || i >= tab.length)
                return false;
        }
        return true;
    }

    /**
     * addDescriptionLine
     * @param lines
     * @param aLine
     * @param nbCharacters
     * @param lineSeparatorLength
     * @return
     *   nb of characters used to store the content of all the lines up till now
     */
    private static int addDescriptionLine(List<String> lines, String aLine, int nbCharacters, int lineSeparatorLength)
    {
        // A null line or a null list leaves the running count unchanged, so nothing is counted
        // that was not stored.
        if (aLine != null && lines != null)
        {
            lines.add(aLine);
            nbCharacters += aLine.length() + lineSeparatorLength;
        }
        return nbCharacters;
    }

    /**
     * appendPrimitive
     * @param lines
     * @param nbCharacters
     * @param lineSeparatorLength
     * @param bCheckCapacity
     * @param maxCapacityAllowed
     * @return
     *   -1 if need to check capacity and parameter is not large enough, nb of characters (the actual string length is <=) if capacity large enough to store this primitive or if we do not care about having a minimum capacity
     */
    @Override
    public int appendPrimitive(List<String> lines, int nbCharacters, int lineSeparatorLength, boolean bCheckCapacity, int maxCapacityAllowed)
    {
        int nbCharactersReturned = nbCharacters;

        // With no groups there are no faces, so no arrays are written at all, even if vertices
        // exist.
        boolean bHasVertices = indexedGroups.size() > 0 ? hasVertices() : false;
        boolean bHasNormals = indexedGroups.size() > 0 ? hasNormals() : false;
        boolean bHasTCoords = indexedGroups.size() > 0 ? hasTextureCoordinates() : false;
        Points.Point3d[] verticesLocal = bHasVertices ? tabVerticesLocal : null;
        Vectors.Vector3f[] normalsLocal = bHasNormals ? tabNormalsLocal : null;
        TexCoord2f[] textureCoordinates = bHasTCoords ? tabTextureCoordinates : null;
        Map<String, Boolean> appearancesAlreadyDescribed = null;
        if (appearanceInfo != null)
        {
            appearancesAlreadyDescribed = new HashMap<String, Boolean>();
            for (Map.Entry<String, RvAppearanceDescriptor> entry : appearanceInfo.entrySet())
            {
                String key = entry.getKey();
                appearancesAlreadyDescribed.put(key, new Boolean(false));
            }
        }
        //==============
        String faceFormat = "";
        if (bHasVertices)
            faceFormat += "c";
        if (bHasTCoords)
            faceFormat += "t";
        if (bHasNormals)
            faceFormat += "n";

        /*write vertices*/
        if (bHasVertices)
        {
            nbCharactersReturned = addDescriptionLine(lines, "VERTICES:: " + verticesLocal.length, nbCharactersReturned, lineSeparatorLength);
            // The capacity is checked after every appended line. On -1 the lines added so far stay
            // in the caller's list.
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (Points.Point3d P : verticesLocal)
            {
                nbCharactersReturned = addDescriptionLine(lines, RvIoBinaryRV3D.writeCoordinatesMotorToReal(P), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }
        /*write texture coordinates*/
        if (bHasTCoords)
        {
            nbCharactersReturned = addDescriptionLine(lines, "TCOORDS:: " + textureCoordinates.length, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (TexCoord2f tc : textureCoordinates)
            {
                nbCharactersReturned = addDescriptionLine(lines, String.valueOf(tc.x) + " " + String.valueOf(tc.y), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }
        /*write normals*/
        if (bHasNormals)
        {
            nbCharactersReturned = addDescriptionLine(lines, "NORMALS:: " + normalsLocal.length, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (Vectors.Vector3f n : normalsLocal)
            {
                nbCharactersReturned = addDescriptionLine(lines, RvIoBinaryRV3D.writeCoordinatesMotorToReal(n.x, n.y, n.z), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }

        //define which lists to write when writing the faces
        boolean bWriteVertices = false, bWriteNormals = false, bWriteTCoords = false;
        // A format without "c" (no vertices) matches no case, and every write flag stays false.
        switch (faceFormat)
        {
            case "c":
                bWriteVertices = true;
                //nothing more to write...
            break;
            case "cn":
                bWriteVertices = true;
                bWriteNormals = true;
            break;
            case "ct":
                bWriteVertices = true;
                bWriteTCoords = true;
            break;
            case "ctn":
                bWriteVertices = true;
                bWriteTCoords = true;
                bWriteNormals = true;
            break;
        }
        boolean m_bAppearanceIsCustom = false;
        // appCustomKey is computed but never written into the output.
        String appIsCustomStr = (String) metadataset.getMetadata("APP IS CUSTOM");
        if (appIsCustomStr != null && "1".equals(appIsCustomStr))
        {
            m_bAppearanceIsCustom = true;
        }
        String appCustomKey = "";
        if (m_bAppearanceIsCustom)
        {
            appCustomKey = "[CUSTOM]";
        }

        for (RvIndexedGroup g : indexedGroups)
        {
            // Every group is written with the same format, taken from the whole primitive rather
            // than from the group itself.
            nbCharactersReturned = addDescriptionLine(lines, "GROUP:: " + faceFormat, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            // The running total for faces is tracked apart from nbCharactersReturned, so that the
            // check can stop partway through one long line. It omits the "#" separators, so it can
            // undercount by one character per face.
            int nbCharactersSoFar = nbCharactersReturned;
            StringBuilder facesDesc = new StringBuilder("");
            nbCharactersSoFar += facesDesc.length();
            for (RvIndexedFace face : g.faces)
            {
                List<Integer> vIndices = face.vertexIndices;
                List<Integer> nIndices = face.normalIndices;
                List<Integer> tIndices = face.textureCoordinateIndices;

                // Each face is prefixed with "#", which leaves an empty material token 0 when the
                // line is read back by createPrimitiveFromString.
                facesDesc.append("#");
                List<String> faceLines = new ArrayList<String>();

                int nbPts = face.vertexIndices.size();

                String aLine;
                switch (faceFormat)
                {
                    case "c":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            faceLines.add(aLine);
                        }
                    break;
                    case "cn":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //normals
                            if (bWriteNormals)
                            {
                                // A face without normals writes -1 for every corner, which the
                                // parser reads back as "no normals".
                                aLine += "/" + (!RvUtil.isNullOrEmpty(nIndices) ? nIndices.get(obLoop) : -1);
                            }
                            // Corners are joined by single spaces, matching the parser's split on
                            // " ".
                            faceLines.add(aLine);
                        }
                    break;
                    case "ct":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //texture coordinates
                            if (bWriteTCoords)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(tIndices) ? tIndices.get(obLoop) : -1);
                            }
                            faceLines.add(aLine);
                        }
                    break;
                    case "ctn":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //texture coordinates
                            if (bWriteTCoords)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(tIndices) ? tIndices.get(obLoop) : -1);
                            }
                            //normals
                            if (bWriteNormals)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(nIndices) ? nIndices.get(obLoop) : -1);
                            }
                            faceLines.add(aLine);
                        }
                    break;
                }

                //write on one simple line, separated by white spaces
                String faceDescription = String.join(" ", faceLines);
                facesDesc.append(faceDescription);

                nbCharactersSoFar += faceDescription.length();
                if (bCheckCapacity && nbCharactersSoFar > maxCapacityAllowed) return -1;
            }
            // All of a group's faces go on one line, so that line's length can be large. It is
            // counted only once, here.
            nbCharactersReturned = addDescriptionLine(lines, facesDesc.toString(), nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
        }

        return nbCharactersReturned;
    }

    /**
     * createAndApplyTextureToFace
     * @param f
     * @param refProject
     * @param textureDirectory
     * @param textureName
     * @param texCoordCtr
     *   base texture coordinate index
     * @param spatialIndexingHelper
     * @param bUsingPanoForTextures
     * @param precisionTexture
     * @param searchHalfThickness
     * @param maxTextureSizeAllowed
     * @param bInformAppState
     * @param progressBar
     * @return
     *   updated texture coordinate counter (value<=base value if algorithm did not modify the content of all the tabTextureCoordinates array)
     */
    public int createAndApplyTextureToFace(
            RvIndexedFace f,
            RvProject refProject,
            String textureDirectory,
            String textureName,
            int texCoordCtr,
            RvSpatialIndexingHelper spatialIndexingHelper,
            boolean bUsingPanoForTextures,
            double precisionTexture,
            double searchHalfThickness,
            int maxTextureSizeAllowed,
            boolean bInformAppState,
            RvProgressBar progressBar)
    {
        // Only the outer contour is filled in; the list holds no hole rings.
        List<RvArrayPoint3f> contourAndHolesInDataSys = new ArrayList<RvArrayPoint3f>();
        RvArrayPoint3f poly = new RvArrayPoint3f();
        contourAndHolesInDataSys.add(poly);
        //build polygon
        for (Integer index : f.vertexIndices)
        {
            // The face is built in data coordinates: local vertices are moved by transformMatrix
            // when one is set.
            Points.Point3f PinDataSys = new Points.Point3f(tabVerticesLocal[index]);
            if (transformMatrix != null)
                transformMatrix.transform(PinDataSys);
            poly.add(PinDataSys);
        }

        //STEP 1: create texture buffer using algorithm class
        RvConfigurationManager textureMgr = RvAlgoTexture.createAndApplyTextureToFace(
                contourAndHolesInDataSys,
                refProject,
                spatialIndexingHelper,
                bUsingPanoForTextures,
                false,//bForStlTransport
                precisionTexture,
                searchHalfThickness,
                maxTextureSizeAllowed,
                bInformAppState,
                progressBar);
        // On any failure the counter is returned unchanged, and the face keeps its current
        // material and texture indices.
        if (textureMgr == null)
            return texCoordCtr;//if texture creation failed, just keep same texture coordinate index

        BufferedImage textureBuffer = null;
        List<List<TexCoord2f>> textureCoordinates = null;
        textureBuffer = (BufferedImage) textureMgr.getConfigurationItem("textureBuffer");
        textureCoordinates = (List<List<TexCoord2f>>) textureMgr.getConfigurationItem("textureCoordinates");
        if (textureBuffer == null || textureCoordinates == null)
            return texCoordCtr;
        String textureFormat = textureMgr.getString("textureFormat", "");
        String textureExtension = textureMgr.getString("textureExtension", "");
        //STEP 2: write texture buffer on disk
        String materialName = textureName;
        Path textureDirPath = Paths.get(textureDirectory);
        RvUtilFile.ensureFolderExists(textureDirPath);
        Path texturePath = textureDirPath.resolve(materialName + textureExtension);
        String texturePathStr = texturePath.toString();
        File outputfile = texturePath.toFile();
        try
        {
            // A write failure is only printed. The face is still relinked to the texture path
            // below, even though the file may not exist.
            ImageIO.write(textureBuffer, textureFormat, outputfile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        //STEP 3: link this texture file to the appropriate faces (material)
        f.material = materialName;

        //STEP4: update texture coordinates
        List<TexCoord2f> texCoords = textureCoordinates.get(0);
        int texCoordCtrUpdated = texCoordCtr;
        for (TexCoord2f texCoord : texCoords)
        {
            // tabTextureCoordinates must already be large enough: each coordinate is written from
            // texCoordCtr onward, e.g. a base of 10 with 4 coordinates fills 10..13 and returns
            // 14.
            tabTextureCoordinates[texCoordCtrUpdated] = texCoord;
            // Indices are appended to those the face already has, not substituted for them.
            f.addTextureCoordinateIndex(texCoordCtrUpdated);
            texCoordCtrUpdated++;
        }
        //STEP5: create the associated appearance of this textured geometry
        RvAppearanceDescriptor currentAppearance = RvAppearanceDescriptor.createTexturedAppearanceDescriptor(
                materialName,
                true,
                texturePathStr);
        if (appearanceInfo == null)
            appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
        // The appearance is keyed by texture name, so a second call with the same name replaces
        // the first descriptor.
        appearanceInfo.put(materialName, currentAppearance);

        return texCoordCtrUpdated;
    }

    @Override
    public Points.Point3d getVertex(int i)
    {
        // The array takes priority over the list. An out-of-range i throws rather than returning
        // null.
        if (!RvUtil.isNullOrEmpty(tabVerticesLocal))
            return tabVerticesLocal[i];
        if (!RvUtil.isNullOrEmpty(verticesLocal))
            return verticesLocal.get(i);
        return null;
    }

}
