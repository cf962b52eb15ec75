package render;

/** Which faces of a surface are culled when it is drawn. */
public enum CullMode
{
	/** the usual culling of the renderer */
	STANDARD
}
