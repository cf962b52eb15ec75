/*
 * Builds a Swing toolbar of radio buttons that put the application into item-creation modes, plus
 * one split button for annotations. create() takes one of two paths: addAllButtons adds a fixed
 * set through addRadioButton, whose listeners call performAction directly, while createAllButtons
 * reads EDIT_BUTTON configuration lines into m_editButtons and three parallel lists that share one
 * index. Clicks on configured buttons go through actionPerformed to performItemEditButtonAction,
 * which starts creation through the app state and then calls updateButtons to resynchronise
 * selection and enabled state. The annotation split button and its feature list are static, so
 * every instance shares the ones built last.
 */
package components.toolbars;

import app.annotation.RvAnnotationStructure;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import main.MySurvey_Core;

import org.apache.commons.io.FilenameUtils;

import properties.IProperty;
import properties.SplitButton;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.RvWrapLayout;
import util.components.ButtonFeatures;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;

public class ItemToolBar extends MsToolBar implements ActionListener
{
  private static final long serialVersionUID = 1L;
  /**
   * Used as a pseudo action command when an annotation favourite is clicked, so updateButtons can
   * tell annotation mode apart from the configured buttons' commands.
   */
  private static final String ANNOTATION = "ANNOTATION";

  protected boolean m_bEditorMode = false;

  @Nullable private ButtonGroup m_grpRadios  = null;


  private JRadioButton m_btnNavigate;

  /**
   * Holds only buttons built from configuration lines; its index matches the index in the three
   * lists below, which performAction(int, int, JRadioButton) relies on.
   */
  @Deprecated private java.util.List<JRadioButton> m_editButtons         = new ArrayList<>();

  @Deprecated private java.util.List<String>       m_itemClassNameEditButtons          = new ArrayList<>();
  @Deprecated private java.util.List<Integer>      m_itemClassIdEditButtons = new ArrayList<>();
  @Deprecated private java.util.List<String>       m_itemClassParametersEditButtons    = new ArrayList<>();


  /**
   * Last action command other than MODE_VIEW handled by performItemEditButtonAction; MODE_VIEW
   * never overwrites it.
   */
  public String    m_latestActionCommand = "MODE_VIEW";

  /**
   * Static, so each call to addAnnotationSplitButton replaces the button and feature list seen by
   * every instance and by the static getters.
   */
  private static SplitButton m_annotationSplitButton;
  private static List<ButtonFeatures> m_annotationButtonFeatures;

  public boolean isEditorMode()   {return this.m_bEditorMode;}


  public static SplitButton getAnnotationSplitButton()
  {
    return m_annotationSplitButton;
  }


  public static List<ButtonFeatures> getAnnotationButtonFeatures()
  {
    return m_annotationButtonFeatures;
  }





  /**
   * The buttons are created before the wrap layout is installed; the layout then arranges them
   * left-aligned and wraps them when the toolbar is too narrow.
   */
  ItemToolBar(MySurvey_Core I_core, int I_nOrientation)
  {
    super (I_core, I_nOrientation);
this.create();

    this.m_bEditorMode = this.getAppState().getEditorMode();


 RvWrapLayout wLayout = new RvWrapLayout(FlowLayout.LEFT);
 this.setLayout(wLayout);

  }

  @Override
  public final boolean create()
  {
    if (this.m_bEditorMode)
      this.m_grpRadios = new ButtonGroup();

    // Passes null for the create-mode class before any button exists, so no earlier creation class
    // is still set when the first click computes prevClassId.
    getAppState().processChangeInApplication(RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, null);

    try
    {
      if (isEditorMode())
      {
        Rvlog.logger.info("LAUNCH.txt ToolBar Item lines ignored because of Manager context.");
        this.addAllButtons();
      }
      else
      {
        this.createAllButtons();
      }
    }
    catch(Exception e)
    {
      Rvlog.logger.error("Error creating TOOLBAR!");
      Rvlog.logger.error(e.getLocalizedMessage());
    }
    return true;
  }

  // Each EDIT_BUTTON entry: className#actionCmd#icon#tooltip[#classId[#params]]
 @Deprecated
  private void createAllButtons()
  {
    Iterator<String> itr;
    String           buttonDescription;
    String           className;

    // The configuration item is cast to a list of strings unchecked, with one entry per
    // EDIT_BUTTON line.
    List<String> buttonDescriptionList = (List<String>)this.m_core.getFilenameManager().getConfigurationItem("EDIT_BUTTON");

    for (itr = buttonDescriptionList.iterator(); itr.hasNext(); )
    {
      buttonDescription = itr.next();

      String [] tmpSplit = buttonDescription.split("#");
      // Lines with fewer than four '#'-separated fields are skipped without a log message.
      if (tmpSplit != null && tmpSplit.length >= 4)
      {
        className    = tmpSplit[0].trim();

        String actionCmd = tmpSplit[1].trim();
        String baseicon  = tmpSplit[2].trim();
        RvTranslation tooltip    = new RvTranslation(null, tmpSplit[3].trim());

        // A missing fifth field leaves the class id at -1; a fifth field that does not parse as an
        // integer drops the whole line, e.g. "pt#MODE_X#pt#Tip#abc" adds nothing.
        int classId = -1;
        if (tmpSplit.length >= 5)
        {
          try
          {
           classId = Integer.parseInt(tmpSplit[4].trim());
          }
          catch(Exception e)
          {
           continue;
          }
        }

        String classParams = "";
        if (tmpSplit.length >= 6)
         classParams = tmpSplit[5].trim();

        // Three icon names come from one base: "point" gives "point", "point_O" and "point_B".
        List<String> iconstate = ButtonFeatures.createIconStates( baseicon,
                                                               baseicon + "_O",
                                                               baseicon + "_B");
        // A line with class id 3202 becomes the shared annotation split button and adds no entry
        // to the parallel lists, so it is never matched by action command.
        if( classId==3202)
        {
          this.addAnnotationSplitButton();
          continue;
        }

       JRadioButton button = ButtonFeatures.createRadioButton(
                         RvTranslation.EMPTY, iconstate,
                         getPathIcons(), actionCmd,
                         null, tooltip, this.getCurrentIconSize());
       button.addActionListener(this);
       // Only the MODE_VIEW button starts out selected.
       button.setSelected(actionCmd.equals("MODE_VIEW"));

       // The button is recorded even when it is not shown (class 3425 without the RFTAG feature),
       // so the four lists keep the same length and index.
       this.m_editButtons.add(button);
       if (classId==3425)
       {
         if (Feature.RFTAG.isAvailable())
           this.add(button);
       }
       else
         this.add(button);

       this.m_itemClassNameEditButtons.add(className);
       this.m_itemClassIdEditButtons  .add(classId);
       this.m_itemClassParametersEditButtons   .add(classParams);
      }
    }
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Sources that are not radio buttons count as selected and always run the action.
    boolean isSelected = true;

    Object source;
    if( (source=e.getSource()) instanceof JRadioButton)
    {
      JRadioButton radioButton = (JRadioButton)source;
      isSelected = radioButton.isSelected();
    }

    if(isSelected)
    {
      String actionCommand = e.getActionCommand();
      this.performItemEditButtonAction(actionCommand);
    }
    else
    {
      // Deselecting a radio button does not switch modes; the app state's panic handling is
      // applied to the active component instead.
      getAppState().processPanicKey(getAppState().activeComponent());
    }
  }



  @Override
  public void removeAll()
  {
    // A fresh group keeps buttons added after clearing from being grouped with the removed ones.
    this.m_grpRadios = new ButtonGroup();
    super.removeAll();
  }

  private void addAllButtons ()
  {
    // The navigate button must exist before resetSelection, which dereferences m_btnNavigate; the
    // call order here is also the left-to-right order on the toolbar.
    addButtonNavigate();
    resetSelection();

    addButtonAnnotation();
    addButtonText();
    addButtonSnapshot();
    addButtonPoint();
    addButtonSegment();

    addButtonPolyLine();
    addButtonRectangle();
    addButtonPolygon();
    addButtonCircle();

    addButtonCylinder();
    addButtonCylinder1Pivot();
    addButtonCylinder2Pivots();
    addButtonCone();
    addButtonSphere();
    addButtonTube();

    addButtonRF();

    addButtonTrihedron();

    addButtonBB();

    addButtonPOI();
  }



  /**
   * Navigate, point, segment and trihedron are added in either mode; POI depends only on the 3D
   * panel; every other add method adds nothing in editor mode.
   */
  public void addButtonNavigate()
  {
    m_btnNavigate = addRadioButton("navigate", "MODE_VIEW", 0);
  }

  public void addButtonAnnotation()
  {
    if (!m_bEditorMode)
      addRadioButton ("annotation", "MODE_CREATE_ANNOTATIONS_3D", 3202);
  }

  public void addButtonText()
  {
    if (!m_bEditorMode)
    addRadioButton ("zoneTexte", "MODE_CREATE_TEXT_AREA", 3204);
  }

  public void addButtonSnapshot()
  {
    if (!m_bEditorMode)
      addRadioButton ("snapshot", "MODE_CREATE_PHOTO", 3203);
  }

  public void addButtonPoint()
  {
    addRadioButton ("point", "MODE_CREATE_POINT", 3201);
  }

  public void addButtonSegment()
  {
    // Segment, polyline, rectangle and polygon share class id 3105 and differ only in the
    // parameter string passed to creation.
    addRadioButton ("segment", "MODE_CREATE_SEGMENTS", 3105, "isSegment:1");
  }

  public void addButtonPolyLine()
  {
    if (!m_bEditorMode)
      addRadioButton ("polyligne", "MODE_CREATE_POLYLINES", 3105);
  }

  public void addButtonRectangle()
  {
    if (!m_bEditorMode)
    addRadioButton ("rectangle", "MODE_CREATE_RECTANGLES_3D", 3105, "isRectangle:1");
  }

  public void addButtonPolygon()
  {
    if (!m_bEditorMode)
    addRadioButton ("polygone", "MODE_CREATE_POLYGONS", 3105, "isSurface:1");
  }

  public void addButtonCircle()
  {
    if (!m_bEditorMode)
    addRadioButton ("Cercle", "MODE_CREATE_CIRCLE", 3306);
  }

  public void addButtonCylinder()
  {
    if (!m_bEditorMode && Feature.VolumeObjectCreation.isAvailable())
      addRadioButton ("cylindreL", "MODE_CREATE_CYLINDERS", 3430, "createMode:manual");
  }

  public void addButtonCylinder1Pivot()
  {
    // The three cylinder buttons share class id 3430 and select their variant through the
    // createMode parameter.
    if (!m_bEditorMode)
    addRadioButton ("cylindre1P", "MODE_CREATE_CYLINDERS_AUTOFIT_ONE_PIVOT", 3430, "createMode:autofit1pivot");
  }

  public void addButtonCylinder2Pivots()
  {
    if (!m_bEditorMode)
    addRadioButton ("cylindre2P", "MODE_CREATE_CYLINDERS_AUTOFIT", 3430, "createMode:autofit2pivots");
  }

  public void addButtonCone()
  {
    if (!m_bEditorMode && Feature.VolumeObjectCreation.isAvailable())
      addRadioButton ("cone", "MODE_CREATE_CONE", 3413, "createMode:manual");
  }

  public void addButtonSphere()
  {
    if (!m_bEditorMode && Feature.VolumeObjectCreation.isAvailable())
      addRadioButton ("sphere", "MODE_CREATE_SPHERE", 3408);
  }

  public void addButtonTube()
  {
    if (!m_bEditorMode)
    addRadioButton ("piping", "MODE_CREATE_TUBE", 3424, "radius:0.1");
  }

  public void addButtonRF()
  {
    if (!m_bEditorMode && Feature.RFTAG.isAvailable())
      addRadioButton ("rfitem", "MODE_CREATE_RF", 3425, "geometry:3408,radius:0.15,center:0 0 0");
  }

  public void addButtonTrihedron()
  {
    addRadioButton ("trihedron", "MODE_CREATE_TRIHEDRON", 1005);
  }

  public void addButtonBB()
  {
    // Uses class id 3408 as the sphere button does, but with createMode:autofit, and needs the 3D
    // panel instead of the volume feature.
    if (!m_bEditorMode && this.getAppState().canDisplay3DPanel())
      addRadioButton("cube", "MODE_CREATE_BOUNDING_BOX", 3408, "createMode:autofit");
  }

  public void addButtonPOI()
  {
    if (this.getAppState().canDisplay3DPanel())
      addRadioButton ("poicercle", "MODE_CREATE_SNAPSHOT", 1002);
  }

  public void resetSelection()
  {
    m_btnNavigate.setSelected(true);
  }

  @NotNull public JRadioButton addRadioButton(@NotNull String baseicon, @NotNull String tooltipLeaf, int classId)
  {
    return addRadioButton(baseicon, tooltipLeaf, classId, null);
  }

  @NotNull public JRadioButton addRadioButton(@NotNull String baseicon, @NotNull String tooltipLeaf, int classId, @Nullable String params)
  {
    // tooltipLeaf serves both as the last part of the translation key and as the button's action
    // command.
    final RvTranslation trTooltip = new RvTranslation("System.Edit_Button.ttc." + tooltipLeaf);


    List<String>  iconstate = ButtonFeatures.createIconStates(baseicon,
                                                             baseicon + "_O",
                                                             baseicon + "_B");
    final String  actionCmd = tooltipLeaf;
    JRadioButton button = ButtonFeatures.createRadioButton(
                         RvTranslation.EMPTY, iconstate,
                         getPathIcons(), actionCmd,
                         null, trTooltip, this.getCurrentIconSize());

    // The previous create-mode class is read when the click happens, not when the button is built;
    // these buttons are not in m_editButtons, so updateButtons and applyLicenseFeatures leave them
    // alone.
    button.addActionListener(ev -> {
      RvDEItem itemPrev = getAppState().itemCreateModeClass();
      final int prevClassId = (itemPrev != null) ? itemPrev.classId() : -1;
      performAction(prevClassId, classId, params);
    });

    // Adding to the group makes the buttons mutually exclusive, so selecting one clears the
    // others.
    m_grpRadios.add(button);
    this.add(button);

    return button;
  }

  public void addAnnotationSplitButton()
  {
    Integer iconSize = this.getCurrentIconSize();
    RvAnnotationStructure s = RvAppState.getCurrent().annotationStructure();
    List<RvAnnotationStructure.AnnotationFavoriteData> lFavoriteDatas = s.loadFavoriteJson();
    updateButtonFeatures(lFavoriteDatas);
    // The button is sized from the icon size, e.g. 32 gives 56 by 40 pixels.
    m_annotationSplitButton = new SplitButton(m_annotationButtonFeatures,
                                              new Dimension(iconSize + 24, iconSize+8));
    this.add(m_annotationSplitButton);
  }

  public void updateButtonFeatures(List<RvAnnotationStructure.AnnotationFavoriteData> lFavoriteDatas)
  {
    // Replaces the static list, so a button created earlier keeps the list object it was given.
    this.m_annotationButtonFeatures = new ArrayList<>();

    IRvProject project = RvProjectManager.getCurrent().getMainProject();
    java.nio.file.Path annotationPathInProject = RvConfiguration.getcurrent().get_ANNOTATIONFOLDER_PATH(project);

    // The empty case takes its folder from RvConfiguration, the favourites case below from
    // MySurveyConfiguration.
    if (lFavoriteDatas.isEmpty())
    {
      // With no favourites there is one default feature for annotation.png. The path is joined
      // with Path.resolve.
      manageEmptyfavoriteDataList(annotationPathInProject);
      return;
    }

    IRvProject main = RvProjectManager.getCurrent().getMainProject();
    Path base = MySurveyConfiguration.getcurrent().get_ANNOTATIONFOLDER_PATH(main);
    for(RvAnnotationStructure.AnnotationFavoriteData data : lFavoriteDatas)
    {
      // Each favourite's icon path is the annotation folder, then the favourite's path, then its
      // category id; the category id is also the button label.
      Path annotationPath = base.resolve(data.path()).resolve(data.categoryId());

      ButtonFeatures features = new ButtonFeatures( new RvNonTranslation(data.categoryId()),
                                                   new RvTranslation("System.Edit_Button.ttc.MODE_CREATE_ANNOTATIONS_3D"),
                                                   "",
                                                   annotationPath.toString(),
                                                   getCurrentIconSize(),
                                                   IProperty.EditableState.ENABLED,
                                                   true,
                                                   JButton.class,
                                                   null,
                                                   null,
                                                   getAnnotationButtonFeatureAction());


      m_annotationButtonFeatures.add(features);
    }
  }

private void manageEmptyfavoriteDataList(Path annotationPathInProject)
{
  // The label is the base name of "annotation.png", matching the category-id labels used for
  // favourites.
  ButtonFeatures features = new ButtonFeatures( new RvNonTranslation(RvUtilFile.getBaseName("annotation.png")),
                                               new RvTranslation("System.Edit_Button.ttc.MODE_CREATE_ANNOTATIONS_3D"),
                                               "",
                                               annotationPathInProject.resolve("annotation.png").toString(),
                                               getCurrentIconSize(),
                                               IProperty.EditableState.ENABLED,
                                               true,
                                               JButton.class,
                                               null,
                                               null,
                                               getAnnotationButtonFeatureAction());


  this.m_annotationButtonFeatures.add(features);
}

private Action getAnnotationButtonFeatureAction()
{
  Action action = new AbstractAction("")
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Only starts annotation creation when no creation is in progress; otherwise the click
      // triggers panic handling on this action.
      if(!getAppState().createMode())
      {
        RvDEItem itemPrev = getAppState().itemCreateModeClass();
        final int prevClassId = (itemPrev != null) ? itemPrev.classId() : -1;

        Object source = e.getSource();
        Icon i = null;
        if(source instanceof JButton)
        {
          JButton button = (JButton) source;
          i = button.getIcon();
        }
        else if(source instanceof SplitButton)
        {
          SplitButton splitB = (SplitButton) source;
          i = splitB.getMainButton().getIcon();
        }

        // The annotation id is the file name taken from the icon's string form, falling back to
        // "annotation.png" when the source had no icon.
        String iconName = FilenameUtils.getName(i!=null ? i.toString() : "annotation.png");

        RvAnnotationStructure.currentlySelectedAnnotationId = iconName;

        // Starts creation with class 3202 and empty parameters, then resynchronises the toolbar
        // under the ANNOTATION command; unless a configured button uses that command, no list
        // button matches.
        performAction(prevClassId, 3202, "");
        performItemEditButtonAction(ItemToolBar.ANNOTATION);

      }
      else
      {
        getAppState().processPanicKey(this);
      }
    };
  };

  return action;
}

  @Override
  public boolean applyLicenseFeatures()
  {

    // In editor mode the whole toolbar is rebuilt instead of toggling buttons.
    if (this.m_bEditorMode)
    {
      this.reCreate();
      return true;
    }

    // Checks run in order and a later match overrides an earlier one; a command that matches no
    // prefix stays visible and enabled. Prefix matching means MODE_CREATE_CYLINDERS also covers
    // MODE_CREATE_CYLINDERS_AUTOFIT.
    for(JRadioButton jb : m_editButtons)
    {
      String actionString = jb.getActionCommand();
      boolean functionallowed = true;

      if (actionString.startsWith ("MODE_CREATE_POINT_SETS"))
        functionallowed = Feature.CloudSegmentation.isAvailable();

      if (actionString.startsWith ("MODE_CREATE_CYLINDERS"))
        functionallowed = Feature.VolumeObjectCreation.isAvailable();

      if (actionString.startsWith ("MODE_CREATE_CONE"))
        functionallowed = Feature.VolumeObjectCreation.isAvailable();

      if (actionString.startsWith ("MODE_CREATE_SPHERE"))
        functionallowed = Feature.VolumeObjectCreation.isAvailable();

      if (actionString.startsWith ("MODE_CREATE_CUBE"))
        functionallowed = Feature.VolumeObjectCreation.isAvailable();

        if (actionString.startsWith ("MODE_CREATE_BOUNDING_BOX"))
        functionallowed = this.getAppState().canDisplay3DPanel();

        if (actionString.startsWith ("MODE_CREATE_SNAPSHOT"))
        functionallowed = this.getAppState().canDisplay3DPanel();


      // Hidden buttons are also disabled.
      jb.setVisible(functionallowed);
      jb.setEnabled(functionallowed);
    }
    return true;
  }


  @Deprecated
  public void performItemEditButtonAction(String actionCommand)
  {
    RvDEItem prev = getAppState().itemCreateModeClass();
    final int prevClassId = (prev != null) ? prev.classId() : -1;


    // Every button with a matching command is tried, so duplicate commands in the configuration
    // each start creation.
    for(int iButton = 0; iButton < m_editButtons.size(); iButton++)
    {
      final JRadioButton button = m_editButtons.get(iButton);

      if(actionCommand.equals(button.getActionCommand()))
      {
            // If creation does not start, the toolbar is resynchronised as view mode, e.g.
            // clicking the active creation button again returns false and selects navigate.
            if( !this.performAction(prevClassId, iButton, button) )
            {
         actionCommand = "MODE_VIEW";
            }
      }
    }
    
      updateButtons(actionCommand);
      
    if((actionCommand!=null) && !actionCommand.equals( "MODE_VIEW"))
      this.m_latestActionCommand = actionCommand;
  }

  @Deprecated
  public boolean performAction(int prevClassId, int iButton, JRadioButton button)
  {
    // iButton is an index into the parallel lists, not a class id.
    final int itemClassId     = m_itemClassIdEditButtons    .get(iButton);
    final String itemClassParams = m_itemClassParametersEditButtons.get(iButton);

    boolean ret = this.performAction(prevClassId, itemClassId, itemClassParams);
    if(ret)
    {
      // The button is only selected after creation actually started.
      button.setSelected(true);
    }
    return ret;
  }

  public boolean performAction(int prevClassId, int itemClassId, String itemClassParams)
  {
      // Same item class already in creation: nothing to start
      if((itemClassId > 0) && (itemClassId == prevClassId))
      {
        return false;
      }

      // Ids of zero or below, such as navigate's 0 or an unset -1, always reach the app state.
      // Parameters are not compared, so with 3105 active, clicking polygon (3105, isSurface:1)
      // returns false.
      return getAppState().tryStartItemManualCreation(itemClassId, itemClassParams);
  }

  public void updateButtons(String actionName)
  {
    // In editor mode only the navigate selection is restored; enabled states are not changed.
    if( this.m_bEditorMode)
    {
      if ("MODE_VIEW".equals(actionName))
        resetSelection();
      return;
    }

      RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

      final RvDEElement selectedNode = RvSelectionManager.getSelectedElement();
      final boolean isSomeItemSelected = (selectedNode != null);
      boolean bCurrentActionIsTranslation = false;
      boolean bCurrentActionIsRotation = false;

      // Translation or rotation only counts when an element is selected.
      if (editContextManager != null)
        switch (editContextManager.actionType)
        {
          case TRANSLATE:
            bCurrentActionIsTranslation = isSomeItemSelected;
            break;
          case ROTATE:
            bCurrentActionIsRotation = isSomeItemSelected;
            break;

          default:
            break;
        }

      if(actionName==null)
        return;


        // Other modes can be entered only from view mode, outside quick mode and with no active
        // translation or rotation.
        final boolean editActionsAvailable =
            !this.getAppState().isQuickMode() &&
            !bCurrentActionIsRotation && 
            !bCurrentActionIsTranslation && 
            actionName.equals("MODE_VIEW");
          
        JRadioButton button;
        for ( Iterator<JRadioButton> itr = this.m_editButtons.iterator();  itr.hasNext();  )
        {
          button = itr.next();
          // Exactly the buttons whose command equals actionName are selected. E.g. with
          // MODE_CREATE_POINT, point stays selected and enabled, view stays enabled and all other
          // configured buttons are disabled.
          button.setSelected(button.getActionCommand().equals(actionName));

          if(button.getActionCommand().equals("MODE_VIEW"))
          {
            button.setEnabled(true);
          }
          else
          {
            button.setEnabled(
                    editActionsAvailable
                  || button.getActionCommand().equals(actionName));
          }
        }

          // m_annotationSplitButton is created only for a configuration line with class 3202.
          // Without one, there is nothing to update.
          if (m_annotationSplitButton == null)
            return;
          // The split button is usable when modes can be changed, or while annotation mode itself
          // is active.
          m_annotationSplitButton.setEnabled(
              editActionsAvailable
                ||
                actionName.equals(ANNOTATION));
            if(actionName.equals(ANNOTATION))
            {
              // During annotation mode the drop-down is disabled.
              m_annotationSplitButton.setEnabledDropDown(false);
            }
  }
  
  @Deprecated
  public void selectViewModeButton()
  {
    // Selects view mode and enables every other configured button without consulting the app state
    // or licence features.
    for(JRadioButton button : m_editButtons)
    {
       final String actionCmd = button.getActionCommand();
       if(actionCmd.equals("MODE_VIEW"))
         button.setSelected(true);
       else
       {
         button.setSelected(false);
         button.setEnabled(true);
       }
    }
  }
}
