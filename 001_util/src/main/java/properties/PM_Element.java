/*
 * Builds the property-panel layout for scene elements as lists of field descriptors: a header,
 * principal fields with comments and hyperlink, and a body. The body is a photo-viewer button,
 * then the parent's body fields, then one collapsible section holding position/orientation and
 * subclass-supplied sub-fields. Subclasses shape that section through isOrientable,
 * getBodySubFields, getBodyTitle or getTransformationFields. Collapsed state for the
 * transformation, bounding-box and body sections lives in static AtomicBooleans, so all panels
 * built from this class share it and reopen in the state last chosen.
 */
package properties;

import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import object.obj3d.volumes.RvGenericBoxItem;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtil;

public abstract class PM_Element extends PM_Base
{

  @Override
  public  PM_FieldSection getHeaderFields(IRvPropertyProvider provider)
  {
    // The parent's header section becomes the first entry of a wider header; a static-geometry row
    // is appended only when the provider reports true, a null value counting as false.
    PM_FieldSection fieldSection = super.getHeaderFields(provider);

    List<IFieldDescriptor> subs = new ArrayList(List.of(fieldSection));

    { // STATIC GEOM
      Object obj = provider.getValue(RvDEElement.ElementProperty.STATIC_GEOMETRY);
      if (RvUtil.defaultIfNull((Boolean)obj, false))
      {
        PM_FieldDescriptor fdStatic = new PM_FieldDescriptor(
              new RvTranslation("PM_RvBase.ttc.staticGeometry"),
              RvDEElement.ElementProperty.STATIC_GEOMETRY,
              provider,
              RvUtilComponent.getMigLabel());
        subs.add(fdStatic);
      }
    } // STATIC GEOM
    IFieldDescriptor[] fds = subs.toArray(new IFieldDescriptor[subs.size()]);
    // The new header has a null caption and id 0, and uses the s_migHeader constraints;
    // PM_FieldSection lays the entries out.
    return new PM_FieldSection(null, 0, s_migHeader, fds);
  }

  @Override
  public List<IFieldDescriptor> getPrincipleFields(
        IRvPropertyProvider provider,
        IProperty.EditableState bGroup,
        IProperty.EditableState bComments,
        IProperty.EditableState bCommentsEye,
        IProperty.EditableState bLink)
  {
    List<IFieldDescriptor> list = super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink);
    // Comment and hyperlink rows are added only for elements; other providers get the parent's
    // fields unchanged.
    if (provider instanceof RvDEElement element)
    {
      // When comments are hidden, createCommentsTFD returns null and that null is still added to
      // the list.
      list.add(createCommentsTFD(element, bComments, bCommentsEye));
      if (bLink != IProperty.EditableState.HIDDEN)
      {
        Action actHyper = new AbstractAction("")
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            element.openHyperPath();
          }
        };
        list.add(TypeField.createHyperPathDescriptor(
              new RvTranslation("PM_RvDEItem.ttc.labelLink"),
              RvDEElement.ElementProperty.HYPERLINK,
              RvDENode.NodeProperty.FOLLOW_LINK,
              element,
              actHyper));
      }
    }
    return list;
  }

  private PM_TextFieldDescriptor createCommentsTFD(
        RvDEElement element,
        IProperty.EditableState bComments,
        IProperty.EditableState bCommentsEye)
  {
    if (bComments == IProperty.EditableState.HIDDEN)
    {
      return null;
    }
    // The eye toggle has four icon states and follows bCommentsEye; the text area itself follows
    // bComments.
    List<String> listToggleIcons = ButtonFeatures.createIconStates(
          "oeil_gris_16", "oeil_orange_16", "oeil_gris_16", "oeil_orange_16");
    ButtonFeatures ftCommentEye = new ButtonFeatures(
          RvTranslation.EMPTY,
          RvTranslation.EMPTY,
          null,
          listToggleIcons,
          16,
          bCommentsEye,
          false,
          JToggleButton.class,
          null,
          null,
          TextFeatures.ACTION_NONE);

    TextFeatures ftCommentText = new TextFeatures(
          RvTranslation.EMPTY,
          RvTranslation.EMPTY,
          bComments,
          JTextArea.class,
          null,
          false);
    RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
    // The comment area's height ranges from 25px to 100px with 40px preferred, growing and
    // filling; the rest is based on the label constraints.
    RvConstraints.Mig migComment = new RvConstraints.Mig(migName).vert("[25px:40px:100px, grow, fill]");

    PM_TextFieldDescriptor commentSection = new PM_TextFieldDescriptor(
          new RvTranslation("PM_RvDEItem.ttc.labelComments"),
          RvDEBase.BaseProperty.COMMENT,
          RvDEBase.BaseProperty.SHOWCOMMENT,
          element,
          migComment,
          ftCommentText,
          ftCommentEye);
    return commentSection;
  }

  /**
   * Collapsed flags shared by every instance: true means collapsed, so the transformation section
   * starts open and the bounding-box and body sections start closed.
   */
  protected static AtomicBoolean s_bTrans = new AtomicBoolean(false);
  protected static AtomicBoolean s_bBB = new AtomicBoolean(true);
  private static AtomicBoolean s_bElement = new AtomicBoolean(true);

  /**
   * Returning false keeps the Euler-angle field visible but disabled in the transformation
   * section.
   */
  protected boolean isOrientable()
  {
    return true;
  }

  /**
   * Transient elements and system or default groups get no photo-viewer button; the group test
   * keeps any true result from the element test.
   */
  private boolean ignoreAttachment(IRvPropertyProvider provider)
  {
    boolean ignoreAttachment = false;
    if (provider instanceof RvDEElement element)
    {
      ignoreAttachment = RvDE.isTransient(element);
    }
    if (provider instanceof RvDEItemGroup group)
    {
      ignoreAttachment = ignoreAttachment || group.isSystemGroup() || group.isDefaultGroup();
    }
    return ignoreAttachment;
  }

  @Override
  public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
  {
    List<IFieldDescriptor> vFields = new ArrayList();
    if (!ignoreAttachment(provider))
    {
      final ButtonFeatures ftPhoto = new ButtonFeatures(new RvTranslation("RvPhotoPanel.visionneuse1", "..."),
            RvTranslation.EMPTY,
            (String)null,
            0,
            IProperty.EditableState.ENABLED,
            true,
            JButton.class);
      vFields.add(new PM_ButtonFieldDescriptor(RvTranslation.EMPTY,
            RvDEElement.ElementProperty.SHOW_PHOTO_VIEWER,
            provider,
            ftPhoto,null));
    }

    // The body order is fixed: photo button first, then the parent's fields, then this class's
    // section.
    vFields.addAll(super.getBodyFields(provider));

    List<IFieldDescriptor> subs = new ArrayList();
    // Center is always editable here; orientation is enabled or disabled by isOrientable but never
    // hidden.
    IFieldDescriptor secTransformation = getTransformationFields(
          IProperty.EditableState.ENABLED,
          isOrientable() ?
                IProperty.EditableState.ENABLED :
                IProperty.EditableState.DISABLED,
          provider);
    if (secTransformation != null)
    {
      subs.add(secTransformation);
    }

    getBodySubFields(provider, subs);
    PM_FieldSection secItem = new PM_FieldSection(getBodyTitle(), subs).collapsable(s_bElement);
    // An empty section is left out entirely, e.g. when there is no transformation and, outside the
    // development environment, no sub-fields.
    if (!secItem.isEmpty())
    {
      vFields.add(secItem);
    }
    return vFields;
  }

  @NotNull
  public RvTranslation getBodyTitle()
  {
    return new RvTranslation("PM_RvDEElement.ttc.bodyTitle");
  }

  /**
   * Hook for subclasses to append sections; the default adds only the bounding-box section, which
   * itself appears only in the development environment.
   */
  protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
  {

    addBBFields(provider, subs);
  }

  public IFieldDescriptor getTransformationFields(
        IProperty.EditableState bCenter,
        IProperty.EditableState bEuler,
        IRvPropertyProvider provider)
  {
    return getTransformationFieldsStatic(bCenter, bEuler, provider);
  }

  public static IFieldDescriptor getTransformationFieldsStatic(
        IProperty.EditableState bCenter,
        IProperty.EditableState bEuler,
        IRvPropertyProvider provider)
  {
    // child("") supplies the empty cell constraint used for fields that carry no constraints of
    // their own.
    RvConstraints.Mig migTransform = new RvConstraints.Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][]");
    {
      migTransform.child("");
    }
    // The caption mentions orientation only when the Euler field is shown.
    String stringID = (bEuler != IProperty.EditableState.HIDDEN ?
          "PM_RvDEItem.ttc.pos_orientation" :
          "PM_RvDEItem.ttc.pos");
    // Hidden fields become null entries, which the section renders as blank cells; e.g. center
    // ENABLED and Euler HIDDEN give the caption key ending in ttc.pos and the entries [center,
    // null].
    PM_FieldSection section = new PM_FieldSection(
          new RvTranslation(stringID),
          3,
          migTransform,
          (bCenter != IProperty.EditableState.HIDDEN ?
                new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.CENTER, provider) :
                null),
          (bEuler != IProperty.EditableState.HIDDEN ?
                new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.EULER_ANGLES, provider) :
                null));
    section.collapsable(s_bTrans);
    return section;
  }

  private void addBBFields(@NotNull IRvPropertyProvider provider, List<IFieldDescriptor> subs)
  {
    // Bounding-box rows are added only in the development environment; elsewhere subs is left
    // unchanged.
    if (!RvDebug.isDevelopmentEnvironment())
    {
      return;
    }
    RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
    // The dimensions, max point and min point rows share one label constraint object.
    IFieldDescriptor[] afdBB = new IFieldDescriptor[]{
          new PM_FieldDescriptor(
                new RvTranslation("PM_RvDEItem.ttc.labelDims"),
                RvGenericBoxItem.BoxProperty.DIMENSIONS,
                provider,
                mig),
          new PM_FieldDescriptor(
                new RvTranslation("PM_RvDEElement.ttc.labelPointMax"),
                RvDEElement.ElementProperty.POS_MAX,
                provider,
                mig),
          new PM_FieldDescriptor(
                new RvTranslation("PM_RvDEElement.ttc.labelPointMin"),
                RvDEElement.ElementProperty.POS_MIN,
                provider,
                mig)
    };
    PM_FieldSection section = new PM_FieldSection(
          new RvTranslation("PM_RvDEElement.ttc.labelAABB"),
          3,
          null,
          afdBB);
    section.collapsable(s_bBB);
    subs.add(section);
  }
}
