package unnamed;

/**
 * The textures a text label is drawn with: its colour and depth maps, and the masks and patches
 * (colour, depth) laid over it.
 */
public enum TextureLayer {
	TEXT_COLOR, TEXT_DEPTH, TEXT_MASK_Z, TEXT_PATCH_COLOR_Z, TEXT_PATCH_DEPTH_Z
}
