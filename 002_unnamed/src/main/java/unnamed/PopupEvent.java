package unnamed;

public class PopupEvent {}
