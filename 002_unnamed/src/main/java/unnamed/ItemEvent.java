package unnamed;

public class ItemEvent {}
