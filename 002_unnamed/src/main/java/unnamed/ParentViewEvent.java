package unnamed;

public class ParentViewEvent {}
