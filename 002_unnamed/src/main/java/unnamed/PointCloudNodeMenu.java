package unnamed;

public class PointCloudNodeMenu {}
