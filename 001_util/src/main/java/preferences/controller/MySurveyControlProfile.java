/*
 * Built-in profile named "MySurvey" that holds default camera parameters in memory. These are
 * fixed speed, zoom, inversion, human height and panel rotation-mode values, plus the default
 * bindings of the first-person, static and planar manipulators. It has no backing file, and
 * parseFile reports success without reading, so its values come only from the constructor.
 */
package preferences.controller;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

 public class MySurveyControlProfile extends InputControlProfile
 {
     public MySurveyControlProfile()
     {
         super("MySurvey");

         m_parameters.put(CameraManipulator.CameraParameter.LINEAR_SPEED_3D,"0.5");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED_IN_3D,"5");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_SPEED_IN_3D,"5");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_CONTROL_INVERT_IN_3D,"FALSE");
         m_parameters.put(CameraManipulator.CameraParameter.HEIGHT_HUMAN_METERS,"1.75");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED,"5");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_IN_PANEL_MODE,"MANUAL");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_CONTROL_INVERT,"FALSE");
         m_parameters.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_SPEED,"5");

         // These putAll calls run after the fixed values, so any key also present in a
         // manipulator's defaults replaces the value above; among the manipulators, planar is
         // applied last and wins on shared keys.
         m_parameters.putAll(ManipulatorFirstPerson.getDefaultBindings());
         m_parameters.putAll(ManipulatorStatic.getDefaultBindings());
         m_parameters.putAll(ManipulatorPlanar.getDefaultBindings());
     }

     @Override
     public boolean parseFile() {
         return true;
     }
 }
