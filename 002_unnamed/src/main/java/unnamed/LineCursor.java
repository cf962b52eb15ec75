package unnamed;

/** A record made on the surface of a shape: a point with its colour and normal. */
public class LineCursor extends RecordFormat {
}
