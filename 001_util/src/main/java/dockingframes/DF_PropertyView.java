/*
 * Docking-frames view that shows a property component inside a scroll pane under a translated
 * title, with an empty action source placed to the left on the dockable. setView gives it content;
 * until then component() returns null.
 */
package dockingframes;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JScrollPane;

import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.properties.RvPropertyComponent;

public class DF_PropertyView extends DF_Background {


    private RvPropertyComponent component;

    @Override
    public RvPropertyComponent component() {
        return component;
    }

    /**
     * Empty source hinted to the left of the dockable; installed once in the constructor and never
     * filled here.
     */
    private DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT), new DockAction[0]);

    public DF_PropertyView(@NotNull final MySurvey_Core core, String placeHolder) {
        super(core, new Path(placeHolder));

        setActionOffers(source);

        setLayout(new BorderLayout());

        updateTitleIcon();
    }

    public void setView(RvPropertyComponent component) {
        // Stored before wrapping, so component() returns the same object that the scroll pane
        // shows.
        this.component = component;

        // Each call replaces the scroll pane of an earlier call. The viewport is made opaque so
        // its blue background is painted.
        JScrollPane scrollPane = new JScrollPane(this.component);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.getViewport().setBackground(new Color(150, 150, 250));
        // Clearing the content pane leaves only the new scroll pane, and revalidate lays it out.
        getContentPane().removeAll();
        this.add(scrollPane);
        getContentPane().revalidate();

        this.setTitleText(Translation.getString("DF_PropertyView.ttc.1"));
    }

    /**
     * Returns no relative icon path for this view.
     */
    @Nullable
    @Override
    protected java.nio.file.Path getIconPathRel() {
        return null;
    }
}
