/*
 * Holds one step of a sequential selection: the item classes accepted at that step, the
 * instruction caption shown for it and an optional cursor name, all set through init.
 */
package util.sequential;

import app.appstate.ISelectable;

import java.util.ArrayList;
import java.util.List;

import util.RvTranslation;

public class RvSelectionStage
{
    /**
     * type of items to select
     */
    protected List<Class<? extends ISelectable>> m_vClasses;
    /**
     * captions of this stage
     */
    protected RvTranslation m_tInstructions;

    /**
     * Name of the cursor for this stage; null when the stage is built with the two-argument
     * constructor.
     */
    protected String m_sCursor;

    public RvSelectionStage(List<Class<? extends ISelectable>> vClasses, RvTranslation tInstructions, String sCursor)
    {
        init(vClasses, tInstructions, sCursor);
    }

    public RvSelectionStage(Class<? extends ISelectable> cClass, RvTranslation tInstructions, String sCursor)
    {
        // A single class is wrapped in a new mutable list, so every stage holds its classes the
        // same way.
        List<Class<? extends ISelectable>> vClasses = new ArrayList<>();
        vClasses.add(cClass);
        init(vClasses, tInstructions, sCursor);
    }

    public RvSelectionStage(List<Class<? extends ISelectable>> vClasses, RvTranslation tInstructions)
    {
        init(vClasses, tInstructions, null);
    }

    public void init(List<Class<? extends ISelectable>> vClasses, RvTranslation tInstructions, String sCursor)
    {
        // The list is kept by reference, so later changes the caller makes to it show in this
        // stage.
        m_vClasses = vClasses;
        m_tInstructions = tInstructions;
        m_sCursor = sCursor;
    }

    public List<Class<? extends ISelectable>> getClasses()
    {
        return m_vClasses;
    }

    public void setClasses(List<Class<? extends ISelectable>> vClasses)
    {
        m_vClasses = vClasses;
    }

    public RvTranslation getInstructions()
    {
        return m_tInstructions;
    }

    public void setsInstructions(RvTranslation instructions)
    {
        m_tInstructions = instructions;
    }
}
