package app.image;

/** Where the data of a resource is kept (as 001 resource.Resource.BackingDataType). */
public enum Kind { FILE, STREAM, IN_JAR_STREAM, ZIP_STREAM, RAM }
