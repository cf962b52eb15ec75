package unnamed;

public enum RenderStage {
	POST_RENDER;
}
