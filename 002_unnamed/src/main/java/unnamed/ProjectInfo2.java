package unnamed;

/** A project seen through its coordinate frame: converts points and directions between frames. */
public interface ProjectInfo2 {}
