package unnamed;

public class PartitionRef {}
