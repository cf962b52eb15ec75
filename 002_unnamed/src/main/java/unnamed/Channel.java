package unnamed;

/** A data channel of a scene object; shown in the object's properties by its text. */
public class Channel {
}
