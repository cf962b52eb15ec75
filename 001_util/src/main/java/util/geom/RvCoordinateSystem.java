/*
 * Holds a named, typed cartesian frame that belongs to a project, and exposes its name, comment
 * and geometry through the generic property get/set interface shared with nodes and items. The
 * geometry itself lives in the RvCartesianSystem superclass; this class adds project, type, name,
 * comment, user data and a metadata set. Each property request is routed by trying the property
 * families in turn through prop.as, and each family's switch handles only a few members, logging
 * the rest as unhandled. The comment accessors go through the same setValue and getValue paths, so
 * both read and write m_comment.
 */
package util.geom;

import app.de.RvDEBase;
import app.de.RvDENode;
import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvCoordinateSystem extends RvCartesianSystem implements IRvCoordinateSystem {

    private CoordinateSystemType m_type;

    private IRvProject m_project;//holding the project
    private String m_name			="";
    private String m_comment		="";
    private Object m_userData;
    /**
     * Assigned only here, so getSafeMetadataSet never returns null.
     */
    private RvMetadataSet m_metadataSet=new RvMetadataSet();

    @Override
    public CoordinateSystemType getType() { return m_type; }
    @Override
    public void setType(CoordinateSystemType type){ m_type=type; }

    @Override
    public Object getUserData() { return m_userData; }
    @Override
    public void setUserData(Object userData) { m_userData = userData; }

    @Override
    public RvMetadataSet getSafeMetadataSet(){ return m_metadataSet; }

    @Override
    public void setProject(IRvProject project) {
        m_project = project;
    }

    @Override
    public String getSystemName(){ return m_name; }
    @Override
    public void setSystemName(String val){ m_name=val; }

    @Override
    public IRvProject getProject(){ return m_project; }

    @Override
    public void setCommentCS(String strComment) {
        // Routed through setValue, so a non-String argument is ignored and m_comment is left
        // unchanged.
        setValue(RvDEBase.BaseProperty.COMMENT,strComment,false);
    }
    @Override
    public String getCommentCS(){
        return (String) getValue(RvDEBase.BaseProperty.COMMENT);
    }

    /**
     * Every property reports READ_ONLY whatever the property or context, yet setValue still
     * applies changes made from code.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        return IProperty.EditableState.READ_ONLY;
    }

    public RvCoordinateSystem(RvCartesianSystem cs, IRvProject project, CoordinateSystemType type, String sName, Object userData){
        // Uses the superclass set to copy only the cartesian geometry, so this class's set
        // override and its onAnythingChanged call are not run; the comment starts empty.
        super.set(cs);
        m_project=project;
        m_type=type;
        m_name=sName;
        m_userData=userData;
    }
    public RvCoordinateSystem(IRvProject project, CoordinateSystemType type) {
        m_project=project;
        // The system name defaults to the type's XML name, and the geometry keeps the superclass
        // defaults.
        m_name=type.getTypeXML();
        m_type=type;
        m_userData=null;
    }

    /**
     * Field initializers have already run here, so the overridden set sees a ready metadata set
     * and then fires onAnythingChanged.
     */
    public RvCoordinateSystem(IRvCoordinateSystem cs) {
        set(cs);
    }

    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof IRvCoordinateSystem))
            return false;
        IRvCoordinateSystem system=(IRvCoordinateSystem) obj;
        // Only name, type and project are compared, the project by reference; two systems with the
        // same name, type and project but different origins are equal.
        if(!getSystemName().equals(system.getSystemName()))
            return false;
        if(getType()!=system.getType())
            return false;
        if(getProject()!=system.getProject())
            return false;
        return true;
    }

    @Override
    public void set(IRvCoordinateSystem cs) {
        IRvCoordinateSystem.super.set(cs);
        // Notifies listeners after every full copy, as the copy constructor relies on.
        onAnythingChanged(true);
    }

    //Properties
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Only the CoordSysProperty members are listed, although getValue also answers base, node
        // and item properties.
        return Stream.of(CoordSysProperty.values());
    }

    //get/setvalue
    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        {//common properties between nodes and coordinate systems
            // Families are tried in the order base, coordinate-system, item; the first whose
            // prop.as result is non-null decides the outcome.
            RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
            if (propBase != null) {
                switch (propBase) {
                    case COMMENT:
                        // A non-String value still returns true: setValue(COMMENT, 5, false)
                        // reports success and keeps the old comment.
                        if (newValue instanceof String)
                            m_comment = (String) newValue;
                        return true;
                }
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }
        }
        {
            CoordSysProperty propCS = prop.as(CoordSysProperty.class);
            if (propCS != null) {
                switch (propCS) {
                    case CS_XML:
                        //TODO: do nothing for now
                        return true;
                }
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }
        }
        {//common properties between items and coordinate systems
            // A property outside all three families ends here with an error log and false.
            RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
            if (propItem == null) {
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }
            switch (propItem) {
                case CENTER:
                    // Both float and double points are accepted as the new origin; any other value
                    // type is logged and rejected.
                    if (newValue instanceof Points.Point3f)
                        setOrigin((Points.Point3f) newValue);
                    else if (newValue instanceof Points.Point3d)
                        setOrigin((Points.Point3d) newValue);
                    else {
                        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                        return false;
                    }
                    break;
                case EULER_ANGLES:
                    if (newValue instanceof Vectors.Vector3d) {
                        // The value is used as a Vector3d; the angles replace only the
                        // rotation part, so the translation stays.
                        Vectors.Vector3d rollPitchYawInDataSys = (Vectors.Vector3d) newValue;
                        Matrices.Mat4f matNew = getTransformationMatrix();

                        Matrices.Mat3d matRot = RvMatrixTransformation.getRotationMatrix(rollPitchYawInDataSys);
                        matNew.setRotation(matRot);

                        setValue(RvDEItem.ItemProperty.MATRIX, matNew, bInformWorld);
                        break;
                    } else {
                        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                        return false;
                    }
                // Item properties other than CENTER and EULER_ANGLES, MATRIX included, return
                // false without a log entry.
                default:
                    return false;
            }
            return true;
        }
    }

    @Override
    public Object getValue(IProperty prop) {
        {
            // Node properties are consulted first; SHOWNAME is always false, since a coordinate
            // system never shows its name.
            RvDENode.NodeProperty propNode= prop.as(RvDENode.NodeProperty.class);
            if(propNode!=null) {
                switch(propNode){
                    case SHOWNAME:
                        return false;
                }
                Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
            }
        }
        {//common properties btw nodes and CS
            RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
            if (propBase != null) {
                switch (propBase) {
                    case NAME:
                        // NAME is served from the system name field, not from m_comment or the
                        // metadata set.
                        return getSystemName();
                    case COMMENT:
                        return m_comment;
                    case SHOWCOMMENT:
                        return false;
                }
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
            }
        }
        {
            CoordSysProperty propCS=prop.as(CoordSysProperty.class);
            if (propCS!=null) {
                switch (propCS){
                    case CS_XML:
                        // The XML text is built on each call from this system's transform by the
                        // interface's static helper, not stored.
                        return IRvCoordinateSystem.getMatProjectToInnerXML(this);
                }
                Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
                return null;
            }
        }
        {
            RvDEItem.ItemProperty propItem= prop.as(RvDEItem.ItemProperty.class);
            if(propItem==null) {
                Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
                return null;
            }
            switch(propItem) {
                case CENTER:
                    // Geometry values come straight from the superclass, so they always reflect
                    // the current frame.
                    return origin();
                case EULER_ANGLES:
                    return eulerAngles();
                case AXISX:
                    return axisX();
                case AXISY:
                    return axisY();
                case AXISZ:
                    return axisZ();
                case MATRIX:
                    // MATRIX returns the transform from this system's inner frame to its parent.
                    return getTransformInnerToParent();
            }
            Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
            return null;
        }
    }

    /**
     * Property family handled only by coordinate systems; its members are the ones listed by
     * getAllPropertiesStream.
     */
    public enum CoordSysProperty implements IProperty {
        CS_XML(TypeField.STRING_MULTILINE),
        ;
        /**
         * Tells property consumers what kind of value the member carries; CS_XML is multi-line
         * text.
         */
        private TypeField m_typeField;
        CoordSysProperty(TypeField typeField){m_typeField=typeField;}
        @Override //IProperty
        public TypeField getTypeField() {
            return m_typeField;
        }
    }
}
