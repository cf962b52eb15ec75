package util.geom;

import app.project.RvProject;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import properties.IRvPropertyProvider;

import rv3D.Nullable;

import tuples.Matrices;

import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * A named coordinate system of a project: a frame given by its inner-to-parent matrix, the
 * parent being named by the type of the system.
 * <ul>
 * <li>NATIVE: from the data of the project to its native system</li>
 * <li>COMMON: from the native system to the common system</li>
 * <li>LOCAL: from the common system to a local system</li>
 * <li>USER_DEFINED: from the data of the project to a system of the user</li>
 * </ul>
 */
public interface IRvCoordinateSystem extends IRvPropertyProvider {

    /** Type of a coordinate system, with its name in the coordinate systems files */
    enum CoordinateSystemType {
        NATIVE("NATIVE"),
        COMMON("COMMON"),
        LOCAL("LOCAL"),
        USER_DEFINED("USER");

        private final String m_typeXML;

        CoordinateSystemType(String typeXML) {
            m_typeXML = typeXML;
        }

        public String getTypeXML() {
            return m_typeXML;
        }

        /** @return the system a system of this type is placed in: the data of the project, the native or the common system (see above) */
        public Basis getParent() {
            switch (this) {
                case COMMON:
                    return Basis.NATIVE;
                case LOCAL:
                    return Basis.WORLD;
                default:
                    return Basis.PROJECT;
            }
        }

        /** @return the type of the name, null if unknown */
        @Nullable
        public static CoordinateSystemType fromXML(@Nullable String typeXML) {
            for (CoordinateSystemType type : values()) {
                if (type.m_typeXML.equalsIgnoreCase(typeXML) || type.name().equalsIgnoreCase(typeXML)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Ancestor systems a matrix can be expressed in */
    enum Basis {
        PROJECT, NATIVE, WORLD
    }

    Matrices.Mat4d getTransformInnerToParent();

    Matrices.Mat4d getTransformParentToInner();

    void setMatInnerToParentCS(Matrices.Mat4d matInnerToParentCS);

    CoordinateSystemType getType();

    void setType(CoordinateSystemType type);

    Object getUserData();

    void setUserData(Object userData);

    RvMetadataSet getSafeMetadataSet();

    String getSystemName();

    void setSystemName(String val);

    IRvProject getProject();

    void setProject(IRvProject project);

    void setCommentCS(String strComment);

    String getCommentCS();

    @Override
    default String contextDependentType() {
        return "Coordinate system";
    }

    /** Copies the name, type, project, user data and matrix of the system */
    default void set(IRvCoordinateSystem cs) {
        setSystemName(cs.getSystemName());
        setType(cs.getType());
        setProject(cs.getProject());
        setUserData(cs.getUserData());
        setMatInnerToParentCS(cs.getTransformInnerToParent());
    }

    /** The system becomes its parent */
    default void setIdentity() {
        Matrices.Mat4d mat = new Matrices.Mat4d();
        mat.setIdentity();
        setMatInnerToParentCS(mat);
    }

    /** @return the matrix from the data of the project to this system */
    default Matrices.Mat4d getProjectToInner() {
        IRvProject project = getProject();
        if (project == null) {
            return getTransformParentToInner();
        }
        return project.calculateMatDataProjectToInner(getTransformParentToInner(), getType());
    }

    /** @return the matrix from the common system to this system */
    default Matrices.Mat4d getCommonToInner() {
        IRvProject project = getProject();
        Matrices.Mat4d matCommonToData = project == null ? null : RvMatrixTransformation.invert(project.getMatDataToCommon(false));
        return RvMatrixTransformation.prod(getProjectToInner(), matCommonToData);
    }

    /** @return the matrix from this system to the common system */
    default Matrices.Mat4d getInnerToCommon() {
        return RvMatrixTransformation.invert(getCommonToInner());
    }

    @Nullable
    default Object getMetadata(String key) {
        return getSafeMetadataSet().getMetadata(key);
    }

    /** @return the metadata as text, null if absent */
    @Nullable
    default String getStringMetadata(String key) {
        Object value = getMetadata(key);
        return value == null ? null : value.toString();
    }

    /** @return true if both systems have the same name in the same project */
    default boolean isSameNameAndProject(@Nullable IRvCoordinateSystem cs) {
        return cs != null && Objects.equals(getSystemName(), cs.getSystemName()) && getProject() == cs.getProject();
    }

    /** @return the name of the system, followed by the name of its project */
    default String getNameInfo() {
        IRvProject project = getProject();
        return project == null ? getSystemName() : getSystemName() + " (" + project.getName() + ")";
    }

    /** @return the matrix from the system source to the system dest, through the common system */
    static Matrices.Mat4d calcTransitionMatrix(IRvCoordinateSystem csSource, IRvCoordinateSystem csDest) {
        return RvMatrixTransformation.prod(csDest.getCommonToInner(), csSource.getInnerToCommon());
    }

    /** @return the project-to-inner matrix of the system as an xml Matrix element */
    static String getMatProjectToInnerXML(IRvCoordinateSystem cs) {
        Matrices.Mat4d mat = cs.getProjectToInner();
        return "<Matrix type=\"matrix\">" + (mat == null ? "" : RvMatrixTransformation.getStringMatrix(mat)) + "</Matrix>";
    }

    /** Writes the inner-to-parent matrix of the system as the text of the element */
    static void writeInnerToParentXML(IRvCoordinateSystem cs, Element matrixEl) {
        Matrices.Mat4d mat = cs.getTransformInnerToParent();
        matrixEl.setTextContent(mat == null ? "" : RvMatrixTransformation.getStringMatrix(mat));
    }

    /**
     * Reads a coordinate systems file: CoordSys elements with type, name, optional description,
     * author, date and a Matrix (inner to parent). The root may name the default system in its
     * attribute "default".
     *
     * @return the systems of the file, null if it can't be read
     */
    @Nullable
    static RvProject.CoordinateSystemSet load(File file, IRvProject project) {
        if (file == null || !file.exists()) {
            return null;
        }
        Document doc = RvXmlHelper.parseXMLFile(file);
        if (doc == null) {
            Rvlog.logger.error("Cannot read coordinate systems file " + file);
            return null;
        }
        Element root = doc.getDocumentElement();
        List<IRvCoordinateSystem> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("CoordSys");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element el)) {
                continue;
            }
            CoordinateSystemType type = CoordinateSystemType.fromXML(RvXmlHelper.getTextValue(el, "type"));
            if (type == null) {
                Rvlog.logger.error("Unknown coordinate system type in " + file + ": " + RvXmlHelper.getTextValue(el, "type"));
                continue;
            }
            RvCoordinateSystem cs = new RvCoordinateSystem(project, type);
            String name = RvXmlHelper.getTextValue(el, "name");
            if (name != null) {
                cs.setSystemName(name);
            }
            for (String key : new String[] { "description", "author", "date" }) {
                String value = RvXmlHelper.getTextValue(el, key);
                if (value != null) {
                    cs.getSafeMetadataSet().addMetadata(key, value);
                }
            }
            Matrices.Mat4d mat = RvMatrixTransformation.parseMatrix(RvXmlHelper.getTextValue(el, "Matrix"));
            if (mat != null) {
                cs.setMatInnerToParentCS(mat);
            }
            list.add(cs);
        }
        String nameDefault = root.getAttribute("default");
        return new RvProject.CoordinateSystemSet(list, nameDefault.isEmpty() ? null : nameDefault);
    }
}
