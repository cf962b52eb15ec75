package unnamed;

public class NoticePanel {}
