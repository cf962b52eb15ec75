package unnamed;

public class ImageTile {}
