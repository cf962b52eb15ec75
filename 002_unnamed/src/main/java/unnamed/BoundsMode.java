package unnamed;

public enum BoundsMode {
    BOUNDING_BOX_INTERSECTS_FRUSTUM, EYE_BASED, PROJECT_BB_BERNARD;
}
