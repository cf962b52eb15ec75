/*
 * Packs the boolean status of an RvElement into bits of one long: per-view drawing, overlay
 * display, editing permissions, picking, mouse reaction, transparency, live movement and clash
 * contribution. A static block gives each flag a consecutive bit index, and the public int masks
 * are built from those indices. A default mask seeds both new instances and clear(). Setters pass
 * a bit index to RvUtil.setField and store the returned long, while getters pass a mask to
 * RvUtil.isAnyFieldTrue. Two string builders list the set flags by name for logging.
 */
package app.deitem;

import java.util.ArrayList;
import java.util.List;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Maintains status flags about a <b>RvElement</b>. The convention of naming fields follows the Java Bean naming convention.
 */
public class RvElementStatusFlag
{
    /**
     * Bit positions, left blank here and assigned in the static block below; assignment order
     * follows declaration order, so isDrawnOnPOV is bit 0 and isClashContributor is bit 21.
     */
    private final static byte FIELD_INDEX_isDrawnOnPOV;
    private final static byte FIELD_INDEX_isDrawnOnTopView;
    private final static byte FIELD_INDEX_isDrawnOn3DView;
    private final static byte FIELD_INDEX_isDrawnByDefault;
    private final static byte FIELD_INDEX_isPickingContributor;
    private final static byte FIELD_INDEX_displayOverlayComments;
    private final static byte FIELD_INDEX_displayOverlayName;
    private final static byte FIELD_INDEX_alwaysOverlayDrawComments;
    private final static byte FIELD_INDEX_alwaysOverlayDrawName;
    private final static byte FIELD_INDEX_allowsEditingInTopView;
    private final static byte FIELD_INDEX_allowsEditingInPovView;
    private final static byte FIELD_INDEX_allowsEditingIn3DView;
    private final static byte FIELD_INDEX_isGeometryConstrained;
    private final static byte FIELD_INDEX_isPointLike;
    private final static byte FIELD_INDEX_allowsCommentsEditing;
    private final static byte FIELD_INDEX_allowsCommentHandlerTargetModify;
    private final static byte FIELD_INDEX_unreferencedInModelOctree;
    private final static byte FIELD_INDEX_isMouseReact;
    private final static byte FIELD_INDEX_isDisplayTransp;
    private final static byte FIELD_INDEX_isPickable;
    private final static byte FIELD_INDEX_isMovingLive;
    private final static byte FIELD_INDEX_isClashContributor;

    //Add field above, not below

    // Assigns consecutive bit indices to the fields in declaration order
    static
    {
        // The counter starts at 0 and is post-incremented, so each flag takes the current value
        // and the next flag gets one higher; after the 22 assignments it holds 22.
        byte nextBitIndex = 0;
        FIELD_INDEX_isDrawnOnPOV = nextBitIndex++;
        FIELD_INDEX_isDrawnOnTopView = nextBitIndex++;
        FIELD_INDEX_isDrawnOn3DView = nextBitIndex++;
        FIELD_INDEX_isDrawnByDefault = nextBitIndex++;
        FIELD_INDEX_isPickingContributor = nextBitIndex++;
        FIELD_INDEX_displayOverlayComments = nextBitIndex++;
        FIELD_INDEX_displayOverlayName = nextBitIndex++;
        FIELD_INDEX_alwaysOverlayDrawComments = nextBitIndex++;
        FIELD_INDEX_alwaysOverlayDrawName = nextBitIndex++;
        FIELD_INDEX_allowsEditingInTopView = nextBitIndex++;
        FIELD_INDEX_allowsEditingInPovView = nextBitIndex++;
        FIELD_INDEX_allowsEditingIn3DView = nextBitIndex++;
        FIELD_INDEX_isGeometryConstrained = nextBitIndex++;
        FIELD_INDEX_isPointLike = nextBitIndex++;
        FIELD_INDEX_allowsCommentsEditing = nextBitIndex++;
        FIELD_INDEX_allowsCommentHandlerTargetModify = nextBitIndex++;
        FIELD_INDEX_unreferencedInModelOctree = nextBitIndex++;
        FIELD_INDEX_isMouseReact = nextBitIndex++;
        FIELD_INDEX_isDisplayTransp = nextBitIndex++;
        FIELD_INDEX_isPickable = nextBitIndex++;
        FIELD_INDEX_isMovingLive = nextBitIndex++;
        FIELD_INDEX_isClashContributor = nextBitIndex++;
        //TODO: Add more above, not below

        if(nextBitIndex > 64)
        {
            // Reached only if more than 64 indices are assigned, more than the 64 bits of the long
            // field can hold; it logs and carries on rather than throwing.
            Rvlog.logger.error("Bit flag overflow! " + nextBitIndex);
        }
    }

    /**
     * Single-bit masks built from the indices; they must stay below the static block, since
     * reading a blank final before its assignment does not compile. Example: index 3 gives
     * FIELD_isDrawnByDefault = 1 << 3 = 8. The mask for bit 0 is named FIELD_isDrawn.
     */
    public final static int FIELD_isDrawn = 1 << FIELD_INDEX_isDrawnOnPOV;
    public final static int FIELD_isDrawnOnTopView = 1 << FIELD_INDEX_isDrawnOnTopView;
    public final static int FIELD_isDrawnOn3DView = 1 << FIELD_INDEX_isDrawnOn3DView;
    public final static int FIELD_isDrawnByDefault = 1 << FIELD_INDEX_isDrawnByDefault;
    public final static int FIELD_isPickingContributor = 1 << FIELD_INDEX_isPickingContributor;
    public final static int FIELD_displayOverlayComments = 1 << FIELD_INDEX_displayOverlayComments;
    public final static int FIELD_displayOverlayName = 1 << FIELD_INDEX_displayOverlayName;
    public final static int FIELD_alwaysOverlayDrawComments = 1 << FIELD_INDEX_alwaysOverlayDrawComments;
    public final static int FIELD_alwaysOverlayDrawName = 1 << FIELD_INDEX_alwaysOverlayDrawName;
    public final static int FIELD_allowsEditingInTopView = 1 << FIELD_INDEX_allowsEditingInTopView;
    public final static int FIELD_allowsEditingInPovView = 1 << FIELD_INDEX_allowsEditingInPovView;
    public final static int FIELD_allowsEditingIn3DView = 1 << FIELD_INDEX_allowsEditingIn3DView;
    public final static int FIELD_isGeometryConstrained = 1 << FIELD_INDEX_isGeometryConstrained;
    public final static int FIELD_isPointLike = 1 << FIELD_INDEX_isPointLike;
    public final static int FIELD_allowsCommentsEditing = 1 << FIELD_INDEX_allowsCommentsEditing;
    public final static int FIELD_allowsCommentHandlerTargetModify = 1 << FIELD_INDEX_allowsCommentHandlerTargetModify;
    public final static int FIELD_unreferencedInModelOctree = 1 << FIELD_INDEX_unreferencedInModelOctree;
    public final static int FIELD_isMouseReact = 1 << FIELD_INDEX_isMouseReact;
    public final static int FIELD_isDisplayTransp = 1 << FIELD_INDEX_isDisplayTransp;
    public final static int FIELD_isPickable = 1 << FIELD_INDEX_isPickable;
    public final static int FIELD_isMovingLive = 1 << FIELD_INDEX_isMovingLive;
    public final static int FIELD_isClashContributor = 1 << FIELD_INDEX_isClashContributor;

    /**
     * Flags set on a new or cleared instance are bits 3, 4, 10, 11, 14, 15, 17 and 19. That gives
     * 8+16+1024+2048+16384+32768+131072+524288 = 707608 (0xACC18). None of the three per-view
     * drawn bits is set, so an element is drawn on no view until a setter or the three-argument
     * constructor turns one on.
     */
    private static final long DEFAULT_STATUS_FLAG =
            FIELD_allowsEditingInPovView |
                    FIELD_allowsEditingIn3DView |
                    FIELD_isDrawnByDefault |
                    FIELD_isPickingContributor |
                    FIELD_allowsCommentsEditing |
                    FIELD_allowsCommentHandlerTargetModify |
                    FIELD_isMouseReact |
                    FIELD_isPickable
            ;

    /**
     * Holds every flag as one bit at its FIELD_INDEX position; all reads and writes go through the
     * RvUtil helpers.
     */
    private long m_statusFlag;

    /**
     * Starts from the default flag set by calling clear().
     */
    public RvElementStatusFlag()
    {
        clear();
    }

    public RvElementStatusFlag(boolean bShowIn3D, boolean bShowInPovView, boolean bShowInTopView)
    {
        // Defaults are loaded first, so only the three per-view drawn bits can differ from a
        // default instance. For example, (true, false, true) adds bits 2 and 1, giving 707608 + 4
        // + 2 = 707614.
        this();
        setDrawnOn3DView(bShowIn3D);
        setDrawnOnPovView(bShowInPovView);
        setDrawnOnTopView(bShowInTopView);
    }

    public RvElementStatusFlag(RvElementStatusFlag elemStatusFlag)
    {
        this();
        // Copies the primitive long, so later changes to either instance do not affect the other.
        // A null source gives the defaults, the same state this() already set.
        m_statusFlag = elemStatusFlag != null ? elemStatusFlag.m_statusFlag : DEFAULT_STATUS_FLAG;
    }

    /**
     * Resets every flag to DEFAULT_STATUS_FLAG, dropping any bit outside it and restoring each bit
     * inside it.
     */
    public void clear()
    {
        m_statusFlag = DEFAULT_STATUS_FLAG;
    }

    /**
     * Passes the mask together with the current flags to RvUtil; every public getter comes through
     * here with one of the single-bit FIELD_ masks.
     */
    private boolean isAnyFieldTrue(final long MASK)
    {
        return RvUtil.isAnyFieldTrue(MASK, m_statusFlag);
    }

    /**
     * Delegates to RvUtil with the mask and current flags, in the same way as isAnyFieldTrue.
     */
    private boolean areAllFieldsTrue(final long MASK)
    {
        return RvUtil.areAllFieldsTrue(MASK, m_statusFlag);
    }

    /**
     * Takes a bit index, not a mask, and replaces m_statusFlag with the long RvUtil returns, so
     * callers must pass a FIELD_INDEX_ constant rather than a FIELD_ mask.
     */
    private void setField(final byte FIELD_INDEX, final boolean VAL)
    {
        m_statusFlag = RvUtil.setField(FIELD_INDEX, VAL, m_statusFlag);
    }

    /**
     * Each public setter forwards one FIELD_INDEX_ constant and the requested value to setField.
     */
    public void setDisplayOverlayComments(boolean val)
    {
        setField(FIELD_INDEX_displayOverlayComments, val);
    }

    public void setDisplayOverlayName(boolean val)
    {
        setField(FIELD_INDEX_displayOverlayName, val);
    }

    public void setGeometryConstrained(boolean val)
    {
        setField(FIELD_INDEX_isGeometryConstrained, val);
    }

    public void setPointLike(boolean val)
    {
        setField(FIELD_INDEX_isPointLike, val);
    }

    public void setAllowsCommentsEditing(boolean val)
    {
        setField(FIELD_INDEX_allowsCommentsEditing, val);
    }

    public void setAllowsCommentHandlerTargetModify(boolean val)
    {
        setField(FIELD_INDEX_allowsCommentHandlerTargetModify, val);
    }

    public void setAlwaysOverlayDrawComments(boolean val)
    {
        setField(FIELD_INDEX_alwaysOverlayDrawComments, val);
    }

    public void setAlwaysOverlayDrawName(boolean val)
    {
        setField(FIELD_INDEX_alwaysOverlayDrawName, val);
    }

    public void setAllowsEditingInTopView(boolean val)
    {
        setField(FIELD_INDEX_allowsEditingInTopView, val);
    }

    public void setAllowsEditingInPovView(boolean val)
    {
        setField(FIELD_INDEX_allowsEditingInPovView, val);
    }

    public void setAllowsEditingIn3DView(boolean val)
    {
        setField(FIELD_INDEX_allowsEditingIn3DView, val);
    }

    public void setDrawnByDefault(boolean val)
    {
        setField(FIELD_INDEX_isDrawnByDefault, val);
    }

    /**
     * Writes bit 0, the bit that isDrawnOnPovView reads through the FIELD_isDrawn mask.
     */
    public void setDrawnOnPovView(boolean val)
    {
        setField(FIELD_INDEX_isDrawnOnPOV, val);
    }

    public void setUnreferencedInModelOctree(boolean val)
    {
        setField(FIELD_INDEX_unreferencedInModelOctree, val);
    }

    public void setDrawnOnTopView(boolean val)
    {
        setField(FIELD_INDEX_isDrawnOnTopView, val);
    }

    public void setDrawnOn3DView(boolean val)
    {
        setField(FIELD_INDEX_isDrawnOn3DView, val);
    }

    public void setPickingContributor(boolean val)
    {
        setField(FIELD_INDEX_isPickingContributor, val);
    }

    public void setMouseReact(boolean val)
    {
        setField(FIELD_INDEX_isMouseReact, val);
        // Reads the bit back right after writing it and logs an error if the stored value differs
        // from the requested one; the logged value is val XOR the read-back value.
        if(val != isMouseReact())
        {
            Rvlog.logger.error(Boolean.valueOf(val ^ isMouseReact()));
        }
    }

    public void setDisplayTransp(boolean val)
    {
        setField(FIELD_INDEX_isDisplayTransp, val);
    }

    public void setPickable(boolean val)
    {
        setField(FIELD_INDEX_isPickable, val);
    }

    public void setIsMovingLive(boolean val)
    {
        setField(FIELD_INDEX_isMovingLive, val);
    }

    public void setIsClashContributor(boolean val)
    {
        setField(FIELD_INDEX_isClashContributor, val);
    }

    /**
     * Each getter tests one single-bit mask through isAnyFieldTrue.
     */
    public boolean allowsEditingInTopView()
    {
        return isAnyFieldTrue(FIELD_allowsEditingInTopView);
    }

    public boolean allowsEditingInPovView()
    {
        return isAnyFieldTrue(FIELD_allowsEditingInPovView);
    }

    public boolean allowsEditingIn3DView()
    {
        return isAnyFieldTrue(FIELD_allowsEditingIn3DView);
    }

    public boolean isCommentOverlayShown()
    {
        return isAnyFieldTrue(FIELD_displayOverlayComments);
    }

    public boolean allowCommentHandlerTargetModify()
    {
        return isAnyFieldTrue(FIELD_allowsCommentHandlerTargetModify);
    }

    public boolean alwaysOverlayDrawComments()
    {
        return isAnyFieldTrue(FIELD_alwaysOverlayDrawComments);
    }

    public boolean alwaysOverlayDrawName()
    {
        return isAnyFieldTrue(FIELD_alwaysOverlayDrawName);
    }

    public boolean isGeometryConstrained()
    {
        return isAnyFieldTrue(FIELD_isGeometryConstrained);
    }

    public boolean isPointLike()
    {
        return isAnyFieldTrue(FIELD_isPointLike);
    }

    public boolean allowsCommentsEditing()
    {
        return isAnyFieldTrue(FIELD_allowsCommentsEditing);
    }

    public boolean isDrawnByDefault()
    {
        return isAnyFieldTrue(FIELD_isDrawnByDefault);
    }

    public boolean isDrawnOnTopView()
    {
        return isAnyFieldTrue(FIELD_isDrawnOnTopView);
    }

    /**
     * Reads bit 0 through FIELD_isDrawn, the mask built from FIELD_INDEX_isDrawnOnPOV.
     */
    public boolean isDrawnOnPovView()
    {
        return isAnyFieldTrue(FIELD_isDrawn);
    }

    public boolean isDrawnOn3DView()
    {
        return isAnyFieldTrue(FIELD_isDrawnOn3DView);
    }

    public boolean isPickingContributor()
    {
        return isAnyFieldTrue(FIELD_isPickingContributor);
    }

    public boolean isUnreferencedInModelOctree()
    {
        return isAnyFieldTrue(FIELD_unreferencedInModelOctree);
    }

    public boolean isMouseReact()
    {
        return isAnyFieldTrue(FIELD_isMouseReact);
    }

    public boolean isNameOverlayShown()
    {
        return isAnyFieldTrue(FIELD_displayOverlayName);
    }

    public boolean isPickable()
    {
        return isAnyFieldTrue(FIELD_isPickable);
    }

    public boolean isDisplayTransp()
    {
        return isAnyFieldTrue(FIELD_isDisplayTransp);
    }

    public boolean isMovingLive()
    {
        return isAnyFieldTrue(FIELD_isMovingLive);
    }

    public boolean isClashContributor()
    {
        return isAnyFieldTrue(FIELD_isClashContributor);
    }

    @Override
    public String toString()
    {
        // Collects the names of set flags in a fixed order that differs from bit order, then joins
        // them with commas; with no listed flag set the result is an empty string. For a default
        // instance this yields
        // allowsCommentsEditing,allowCommentHandlerTargetModify,allowsEditingInPovView,allowsEditingIn3DView,isDrawnByDefault,isPickingContributor,isMouseReact.
        List<String> descAsList = new ArrayList<>();
        if(isCommentOverlayShown())
            descAsList.add("isCommentOverlayShown");
        if(isNameOverlayShown())
            descAsList.add("isNameOverlayShown");
        if(isGeometryConstrained())
            descAsList.add("isGeometryConstrained");
        if(isPointLike())
            descAsList.add("isPointLike");
        if(allowsCommentsEditing())
            descAsList.add("allowsCommentsEditing");
        if(allowCommentHandlerTargetModify())
            descAsList.add("allowCommentHandlerTargetModify");
        if(alwaysOverlayDrawComments())
            descAsList.add("alwaysOverlayDrawComments");
        if(alwaysOverlayDrawName())
            descAsList.add("alwaysOverlayDrawName");
        if(allowsEditingInTopView())
            descAsList.add("allowsEditingInTopView");
        if(allowsEditingInPovView())
            descAsList.add("allowsEditingInPovView");
        if(allowsEditingIn3DView())
            descAsList.add("allowsEditingIn3DView");
        if(isDrawnByDefault())
            descAsList.add("isDrawnByDefault");
        if(isDrawnOnPovView())
            descAsList.add("isDrawnOnPovView");
        if(isUnreferencedInModelOctree())
            descAsList.add("isUnreferencedInModelOctree");
        if(isDrawnOnTopView())
            descAsList.add("isDrawnOnTopView");
        if(isDrawnOn3DView())
            descAsList.add("isDrawnOn3DView");
        if(isPickingContributor())
            descAsList.add("isPickingContributor");
        if(isDisplayTransp())
            descAsList.add("isDisplayTransp");
        if(isMouseReact())
            descAsList.add("isMouseReact");
        if(isMovingLive())
            descAsList.add("isMovingLive");
        if(isClashContributor())
            descAsList.add("isClashContributor");
        //TODO: Add more status here, not below

        return String.join(",", descAsList);
    }

    /** Creates a simpler reporting string for quick logging*/
    public String toStringLight()
    {
        // Checks only the drawing, transparency and mouse flags, in this order; a default instance
        // gives isDrawnByDefault,isMouseReact.
        List<String> descAsList = new ArrayList<>();
        if(isDrawnByDefault())
            descAsList.add("isDrawnByDefault");
        if(isDrawnOnPovView())
            descAsList.add("isDrawnOnPovView");
        if(isDrawnOnTopView())
            descAsList.add("isDrawnOnTopView");
        if(isDrawnOn3DView())
            descAsList.add("isDrawnOn3DView");
        if(isDisplayTransp())
            descAsList.add("isDisplayTransp");
        if(isMouseReact())
            descAsList.add("isMouseReact");

        return String.join(",", descAsList);
    }
}
