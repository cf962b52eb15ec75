/*
 * An app state whose editor mode is always true; isEditor picks it when "-editor" or "-manager"
 * appears in the arguments, ignoring case.
 */
package main;

public class EditorAppState extends MySurveyAppState
{
	public static boolean isEditor(String[] args)
	{
		for (String arg : args)
		{
			if ("-editor".equalsIgnoreCase(arg))
				return true;
			if ("-manager".equalsIgnoreCase(arg))
				return true;
		}

		return false;
	}

	@Override
	public boolean getEditorMode()
	{
		return true;
	}
}
