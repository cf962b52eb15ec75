/*
 * Keeps process-wide licence state in static fields and turns an Edition into a set of enabled
 * Feature2 entries. applyLicence disables every feature, re-enables three that every edition gets,
 * then runs one chain of enable helpers chosen by edition; each helper first calls a smaller
 * helper and then adds or removes features. applyFeatureFlags is meant to run afterwards: it can
 * switch features off from the static boolean switches and logs warnings where the feature state
 * and the switch disagree. Each instance separately wraps a PropertyMap of key/value properties,
 * and the static initializer builds the warning text array and resets every switch to false.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class FeatureLicence
{
	/**
	 * Set to true by the static initializer and by each applyLicence call; only the DISCOVERPLUS
	 * branch sets it back to false.
	 */
	private static boolean ready;
	private static String owner;
	/**
	 * Package-private and UNDEFINED until applyLicence stores the edition; applyLicence's switch
	 * reads this field, not the parameter.
	 */
	static Edition licenceType;

	private static boolean debugEnabled;
	private static boolean planningEnabled;
	private static boolean my4dExtendedEnabled;
	private static boolean my4dSimpleEnabled;
	private static boolean my4dStaticEnabled;
	private static boolean platineDetectionEnabled;
	private static boolean pocFeaturesEnabled;
	private static boolean extraFlag;
	private static boolean rftagEnabled;

	/**
	 * Per-instance storage behind setProperty, getProperty, getObject and isEmpty; the static
	 * licence state does not touch it.
	 */
	private PropertyMap properties = new PropertyMap();

	/**
	 * Assigned in the static initializer from the second entry of messages.
	 */
	final static String defaultLabel;

	public FeatureLicence()
	{
	}

	/** Get a boolean indicating if the Feature Licence Manager is ready
	 *
	 *
	 * @return boolean TRUE if the Feature Licence Manager is ready or FALSE otherwise.
	 */
	public static boolean getReady()
	{
		return ready;
	}

	/** Get the Feature Licence's OWNER property
	 *
	 *
	 * @return The Feature Licence's OWNER property as a String.
	 */
	public static String getOwner()
	{
		return owner;
	}

	/** Set the Feature Licence's OWNER property
	 *
	 * @param owner The Feature Licence's OWNER property as a String.
	 */
	public static void setOwner(String owner)
	{
		FeatureLicence.owner = owner;
	}

	/** Get the Feature Licence's LICENCETYPE property
	 * 
	 * 
	 * @return The Feature Licence's LICENCETYPE property as an Edition.
	 */
	public static Edition getLicenceType()
	{
	    return licenceType;
	}

	public static boolean getDebugEnabled()
	{
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean debugEnabled)
	{
		FeatureLicence.debugEnabled = debugEnabled;
	}

	/**
	 * Resets every feature.
	 */
	public static void applyFeatureDefaults()
	{
		PropertyMap.primaryFlag();
		// Calls reset on every Feature2 constant, in the enum's declaration order.
		for (Feature2 feature : Feature2.values())
		{
			feature.reset();
		}
	}

	public static boolean getPlanningEnabled()
	{
		return FeatureLicence.planningEnabled;
	}

	public static void setPlanningEnabled(boolean enabled)
	{
		FeatureLicence.planningEnabled = enabled;
	}

	public static boolean getMy4dExtendedEnabled()
	{
		return FeatureLicence.my4dExtendedEnabled;
	}

	public static void setMy4dExtendedEnabled(boolean enabled)
	{
		FeatureLicence.my4dExtendedEnabled = enabled;
	}

	public static boolean getMy4dSimpleEnabled()
	{
		return FeatureLicence.my4dSimpleEnabled;
	}

	public static void setMy4dSimpleEnabled(boolean enabled)
	{
		FeatureLicence.my4dSimpleEnabled = enabled;
	}

	public static boolean getMy4dStaticEnabled()
	{
		return FeatureLicence.my4dStaticEnabled;
	}

	public static void setMy4dStaticEnabled(boolean enabled)
	{
		FeatureLicence.my4dStaticEnabled = enabled;
	}

	public static void setPlatineDetectionEnabled(boolean enabled)
	{
		FeatureLicence.platineDetectionEnabled = enabled;
	}

	public static void setExtraFlag(boolean extraFlag) {
		FeatureLicence.extraFlag = extraFlag;
	}

	public static void setRftagEnabled(boolean rftagEnabled) { FeatureLicence.rftagEnabled = rftagEnabled; }

	/**
	 * Disables every feature, then enables the features of the given edition.
	 *
	 * @param edition edition
	 */
	public static void applyLicence(Edition edition)
	{
		// This flag decides whether the switch below stops after the first matching case or keeps
		// running the helpers of all later cases.
		boolean flag = PropertyMap.secondaryFlag();
		ready = true;
		FeatureLicence.licenceType = edition;
		// Captured before the disable loop so enableAdvancedFeatures can put POCFeatures back to
		// the state it had before this call.
		pocFeaturesEnabled = Feature2.POCFeatures.isActive();
		for (Feature2 feature : Feature2.values())
		{
			feature.setEnabled(false);
		}

        // These three stay on for every edition, including UNDEFINED and any other edition that
        // reaches default; only enableSafeFeatures later turns two of them off.
        Feature2.Viewport.setEnabled(true);
        Feature2.BrowseFor_MySurveyXMLFile.setEnabled(true);
		Feature2.LICENCE_AGREEMENT.setEnabled(true);

		// when the flag is set, each case falls through to the next one
		switch (licenceType)
		{
			// EVAL always returns here, whatever the flag: advanced features minus Sharing2All and
			// Export.
			case EVAL: {
				enableSharingRestrictions();
				return;
			}
			// DISCOVERPLUS gets only the base set and leaves ready false; for example, with the
			// flag set it goes on through STANDARD, EXPERT and every later case down to ADMIN.
			case DISCOVERPLUS: {
				enableBaseFeatures();
				ready = false;
				if (!flag) return;
			}
			case STANDARD:     { enableProFeatures(); if (!flag) return; }
			case EXPERT:	   { enableAdvancedFeatures(); if (!flag) return; }
			case MANAGER:      { enableEditingFeatures(); if (!flag) return; }
			// When reached by fall-through from an earlier case, enableViewFeatures switches off
			// features such as Model3DLibrary and view3D that EXPERT had switched on, and the next
			// case switches them back on.
			case EDFSTANDARD:  { enableViewFeatures(); if (!flag) return; }
			case EDFAVANCEE:   { enableVideoFeatures(); if (!flag) return; }
			case SWITCH:	   { enableSafeFeatures(); if (!flag) return; }
			case DISTRIB:	   { enableDebugFeatures(); if (!flag) return; }
			case DAC:          { enablePlatineFeatures(); if (!flag) return; }
			case DACVIEWER:	   { enableDacViewer(); if (!flag) return; }
			// With the flag set, ADMIN and every case that falls into it finish with
			// enableSharingRestrictions, so Sharing2All and Export end up disabled.
			case ADMIN: {
				enableProjectFeatures();
				if (!flag) return;
				enableSharingRestrictions();
				return;
			}
			// A null edition throws NullPointerException at the switch instead of reaching this
			// branch, because switching on a null enum value does so.
			default:
				return;
		}
	}

	private static void enableBaseFeatures()
	{
		Feature2.BrowseFor_MySurveyXMLFile.setEnabled(true);
		Feature2.ObjectCreation.setEnabled(true);
		Feature2.GroupOrganization.setEnabled(true);
		Feature2.ReadFromDatabase.setEnabled(true);
		Feature2.EPCMode.setEnabled(true);
		Feature2.VolumeObjectCreation.setEnabled(true);
		Feature2.AnnotationLibrary.setEnabled(true);
		Feature2.TOUCH_SCREEN.setEnabled(true);
		Feature2.PROP_MAN.setEnabled(true);
		Feature2.UHDMode.setEnabled(true);
		Feature2.ImportAutoload.setEnabled(true);
		Feature2.ReadUserFrontend.setEnabled(true);
		Feature2.DEMOL_VIEW.setEnabled(true);
		Feature2.attribute_rules_assemblies.setEnabled(true);
	}

	private static void enableTouchFeatures()
	{
		// Not called by applyLicence or by any other method in this class.
		enableBaseFeatures();

		Feature2.UHDMode.setEnabled(true);
		Feature2.ImportAutoload.setEnabled(true);
		Feature2.TOUCH_SCREEN.setEnabled(true);
    }

	/**
	 * Used alone by STANDARD and as the basis of most other helpers; Sharing2All and Subscribe2All
	 * stay off here and are turned on only by enableAdvancedFeatures.
	 */
	private static void enableProFeatures()
	{
		enableBaseFeatures();

		Feature2.ProtectedProjectReading.setEnabled(true);
		Feature2.SaveInDatabase.setEnabled(true);
		Feature2.view3D.setEnabled(true);
		Feature2.POINT_CLOUD.setEnabled(true);
		Feature2.Export.setEnabled(true);
		Feature2.Import.setEnabled(true);
		Feature2.Sharing.setEnabled(true);
		Feature2.Sharing2All.setEnabled(false);

		Feature2.Subscription.setEnabled(true);
		Feature2.Subscribe2All.setEnabled(false);
		
		Feature2.VolumeObjectCreation.setEnabled(true);
		Feature2.AnnotationLibrary.setEnabled(true);
		Feature2.SitemapEditing.setEnabled(true);
		
		Feature2.VIDEORECORDING.setEnabled(true);
		Feature2.ExportFormat_CSV.setEnabled(true);

		Feature2.ENHANCED_SCREENSHOT.setEnabled(true);
	}

	private static void enableAdvancedFeatures()
	{
		// Every helper below builds on this one, so a feature enabled here is on for every edition
		// other than DISCOVERPLUS and STANDARD, unless a later helper switches it off.
		enableProFeatures();
		
		Feature2.Model3DLibrary.setEnabled(true);
		Feature2.AllowModuleIntegration.setEnabled(true);
		Feature2.ImportPanoramicImages.setEnabled(true);
		Feature2.ImportPointList.setEnabled(true);
		Feature2.ImportBoxList.setEnabled(true);
		Feature2.Sharing2All.setEnabled(true);
		Feature2.Subscribe2All.setEnabled(true);
		Feature2.OCL.setEnabled(true);
		Feature2.OCR.setEnabled(true);
		Feature2.COLLISION.setEnabled(true);
		Feature2.Piping.setEnabled(true);
		Feature2.AutoDetection.setEnabled(true);
		Feature2.ObjectConstruction.setEnabled(true);
        Feature2.CloudSegmentation.setEnabled(true);
        Feature2.MY4D_EXTENDED.setEnabled(true);
        Feature2.PLANNING.setEnabled(true);
		Feature2.ALL_FORMATS_IO.setEnabled(true);
		// Restores the value captured in applyLicence; calling this helper outside applyLicence
		// reuses whatever value that field last held.
		Feature2.POCFeatures.setEnabled(pocFeaturesEnabled);
	}

	private static void enableEditingFeatures()
	{
		enableAdvancedFeatures();
		
		Feature2.DEMOL_EDIT.setEnabled(true);
		Feature2.MSCREATOR.setEnabled(true);
        Feature2.MSCREATOR_SCAN.setEnabled(true);
	}

	private static void enableViewFeatures()
	{
		// Builds on the pro set rather than the advanced set, then clears features that earlier
		// cases in a fall-through chain may have enabled.
		enableProFeatures();
		
		Feature2.Model3DLibrary.setEnabled(false);
		Feature2.view3D.setEnabled(false);
		Feature2.ObjectConstruction.setEnabled(false);
        Feature2.CloudSegmentation.setEnabled(false);
		Feature2.SitemapEditing.setEnabled(false);
		Feature2.DEMOL_EDIT.setEnabled(false);
		Feature2.AllowModuleIntegration.setEnabled(false);
		Feature2.EXPORT_EDF_DIPDE.setEnabled(true);
	}

	private static void enableVideoFeatures()
	{
		// Running enableAdvancedFeatures again re-enables features that a preceding
		// enableViewFeatures had cleared, so the order of these helpers matters.
		enableAdvancedFeatures();
		
		Feature2.DEMOL_EDIT.setEnabled(true);
		Feature2.VIDEORECORDING.setEnabled(true);
        Feature2.RFTAG.setEnabled(true);
		Feature2.IMPORT_DATAL.setEnabled(false);
		Feature2.EXPORT_EDF_DIPDE.setEnabled(true);
	}

	private static void enableSafeFeatures()
	{
		// Also switches off LICENCE_AGREEMENT and BrowseFor_MySurveyXMLFile, two of the features
		// applyLicence turns on for every edition.
		enableViewFeatures();
		
		Feature2.SafeMode.setEnabled(false);
		Feature2.view3D.setEnabled(true);
		Feature2.POINT_CLOUD.setEnabled(false);
		Feature2.LICENCE_AGREEMENT.setEnabled(false);
		Feature2.ImportAutoload.setEnabled(false);
		Feature2.BrowseFor_MySurveyXMLFile.setEnabled(false);
	}

	private static void enableDebugFeatures()
	{
		// Each of these four helpers calls enableAdvancedFeatures again; IMPORT_DATAL is cleared
		// by enableVideoFeatures and cleared again below.
		enableEditingFeatures();
		enableVideoFeatures();
        enableProjectFeatures();
        enablePlatineFeatures();

        Feature2.DebugMode.setEnabled(true);
		Feature2.SVGIconDisplay.setEnabled(false);
		Feature2.IMPORT_DATAL.setEnabled(false);
		Feature2.CADDEVIATION.setEnabled(true);
	}

	private static void enablePlatineFeatures()
    {
        enableAdvancedFeatures();

        Feature2.PLATINE_DETECTION.setEnabled(true);
    }

	private static void enableProjectFeatures()
	{
		// ProtectedProjectReading is already set by enableProFeatures through this chain, so
		// setting it again changes nothing.
		enableAdvancedFeatures();
		
		Feature2.ProjectEditing.setEnabled(true);
		Feature2.ProjectCreation.setEnabled(true);
		Feature2.ProjectCrypting.setEnabled(true);
		Feature2.ProjectUnCrypting.setEnabled(true);
		Feature2.ProtectedProjectReading.setEnabled(true);
	}

	private static void enableSharingRestrictions()
	{
		// Starts from the full advanced set, then removes broadcast sharing and export.
		enableAdvancedFeatures();

		Feature2.Sharing2All.setEnabled(false);
		Feature2.Export.setEnabled(false);
	}

	/**
	 * Gives every listed import and export format feature the same value; it is not called from
	 * applyLicence.
	 */
	static void setImportExportFormats(boolean enabled)
	{
        Feature2.ImportFormat_DXF.setEnabled(enabled);
        Feature2.ImportFormat_FBX.setEnabled(enabled);
        Feature2.ExportFormat_FBX.setEnabled(enabled);
        Feature2.ImportFormat_OBJ.setEnabled(enabled);
        Feature2.ExportFormat_OBJ.setEnabled(enabled);
		boolean flag = PropertyMap.primaryFlag();
		Feature2.ImportFormat_RVM.setEnabled(enabled);
		Feature2.CUSTOM_RULES.setEnabled(enabled);
		Feature2.ExportFormat_RVM.setEnabled(enabled);
        Feature2.ExportFormat_PDMS_RF.setEnabled(enabled);
		Feature2.ImportFormat_STEP.setEnabled(enabled);
		Feature2.ExportFormat_STEP.setEnabled(enabled);
		Feature2.ImportFormat_STL.setEnabled(enabled);
		Feature2.ExportFormat_STL.setEnabled(enabled);
		Feature2.ImportFormat_VRML.setEnabled(enabled);
		Feature2.ExportFormat_VRML.setEnabled(enabled);
		Feature2.ImportFormat_COLLADA.setEnabled(enabled);
		Feature2.ExportFormat_COLLADA.setEnabled(enabled);
        Feature2.ImportFormat_PARASOLID.setEnabled(enabled);
        Feature2.ExportFormat_PARASOLID.setEnabled(enabled);

        Feature2.ImportFormat_SOLIDWORKS.setEnabled(enabled);
		Feature2.ImportFormat_E57.setEnabled(enabled);
		if (!flag)
		{
			AppLog.log("");
		}
	}

	private static void enableDacViewer()
	{
        enableAdvancedFeatures();
		Feature2.DAC_VIEWER.setEnabled(true);
	}

	/** Applies the configured flags to the matching features
	 *
	 */
	public static void applyFeatureFlags()
	{
		// Deactivate if is not enabled
		applyFeature(Feature2.DebugMode, getDebugEnabled());
		// The switches default to false in the static initializer, so unless their setters ran
		// first each listed feature is disabled; for example, PLANNING enabled by EXPERT is turned
		// off when setPlanningEnabled(true) was not called. Calling applyLicence after this method
		// undoes its changes.
		applyFeature(Feature2.PLATINE_DETECTION, platineDetectionEnabled);
		applyFeature(Feature2.PLANNING, planningEnabled);
		applyFeature(Feature2.MY4D_EXTENDED, my4dExtendedEnabled);
		applyFeature(Feature2.MY4D_SIMPLE, my4dSimpleEnabled);
		applyFeature(Feature2.MY4D_STATIC, my4dStaticEnabled);
		applyFeature(Feature2.RFTAG, rftagEnabled);
	}


	/** Disables the feature when the given value is false and logs a warning when its state differs
	 *
	 * @param feature The feature to modify
	 * @param enabled The state that must be applied to the feature
	 */
	private static void applyFeature(Feature2 feature, boolean enabled)
	{
		// When enabled is false and the flag is set, control continues to the second check below
		// after disabling the feature, instead of returning.
		boolean flag = PropertyMap.secondaryFlag();
		if (!enabled)
		{
			if (feature.isEnabled())
			{
				// Warns only when a feature that was on is being turned off.
				Log.Logger2.warn(messages[3] + feature.getName() + messages[0]);
			}
			feature.setEnabled(false);
			if (!flag) return;
		}
		// Reached for enabled == true: nothing is turned on here, only a warning is logged when
		// the licence left the feature disabled.
		if (!feature.isEnabled())
		{
			Log.Logger2.warn(messages[2] + feature.getName());
		}
	}

	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	public String getProperty(String key)
	{
		// An absent key yields null; otherwise the stored value is returned in its toString form.
		if (!properties.containsKey(key))
		{
			return null;
		}
		return properties.get(key).toString();
	}

	public Object getObject(String key)
	{
		if (!properties.containsKey(key))
		{
			return null;
		}
		// Unlike getProperty, returns the stored object as is.
		return properties.get(key);
	}

	public boolean isEmpty()
	{
		if (properties.size()>0)
			return false;
		else
			return true;
	}

	/**
	 * Returns a new HashSet on each call, so callers may change it without affecting feature
	 * state; for example, after applyLicence(EVAL) the false set contains Export.
	 */
	public static Set<Feature2> getFeaturesWithState(boolean state)
	{
		PropertyMap.primaryFlag();
		Set<Feature2> featureSet = new HashSet<>();
		for (Feature2 F: Feature2.values()) {
			if(F.isEnabled()==state)
				featureSet.add(F);
		}
		return featureSet;
	}

    /**
     * Four entries: indexes 3 and 0 wrap the feature name in the disable warning, index 2 prefixes
     * the not-enabled warning, and index 1 becomes defaultLabel.
     */
    private static final String[] messages;
    static {
        String[] message = new String[4];
        int position = 0;
        String data = "";
        int length = "".length();
        int partLength = '%';
        int offset = -1;
        int key = 69;
        boolean secondPart = false;
        while (true) {
            // offset starts at -1 so the first part begins at index 0; after each part it points
            // at the length char, and this increment skips that char.
            offset++;
            char[] array = data.substring(offset, offset + partLength).toCharArray();
            for (int k = 0; k < array.length; k++) {
                int mask;
                // The mask cycles through seven values by character position within the part, and
                // each character is XORed with key ^ mask.
                switch (k % 7) {
                    case 0: mask = 93; break;
                    case 1: mask = 90; break;
                    case 2: mask = 90; break;
                    case 3: mask = 127; break;
                    case 4: mask = 58; break;
                    case 5: mask = 2; break;
                    default: mask = 122; break;
                }
                array[k] = (char) (array[k] ^ (key ^ mask));
            }
            // The array holds four entries, so more than four parts across both passes would throw
            // ArrayIndexOutOfBoundsException.
            message[position++] = new String(array).intern();
            // the length of the next part is stored in the char following the current part
            if ((offset += partLength) < length) {
                partLength = data.charAt(offset);
                continue;
            }
            // The second pass reuses the same loop with key 68 and a fixed first part length of
            // 20; after it finishes, the loop exits.
            if (!secondPart) {
                data = "";
                length = "".length();
                partLength = 20;
                offset = -1;
                key = 68;
                secondPart = true;
                continue;
            }
            break;
        }
        messages = message;
        defaultLabel = FeatureLicence.messages[1];
        // Runs after messages is filled, so defaultLabel and the default values of every switch
        // and of the owner are set before any static method can be called.
        ready = true;
        owner = "";
        FeatureLicence.licenceType = Edition.UNDEFINED;
        debugEnabled = false;
        planningEnabled = false;
        my4dExtendedEnabled = false;
        my4dSimpleEnabled = false;
        my4dStaticEnabled = false;
        FeatureLicence.platineDetectionEnabled = false;
        extraFlag = false;
        rftagEnabled = false;
    }
}
