package unnamed;

public enum RenderPhase {
	POST_RENDER, PRE_RENDER;
}
