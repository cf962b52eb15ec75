package unnamed;

public class MessagePlus {}
