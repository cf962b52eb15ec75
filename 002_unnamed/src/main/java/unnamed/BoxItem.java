package unnamed;

public class BoxItem {}
