package unnamed;

public class Container2 {}
