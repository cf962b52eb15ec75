package unnamed;

public class RuntimeState {}
