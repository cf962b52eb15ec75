package unnamed;

public class MenuModel2 {}
