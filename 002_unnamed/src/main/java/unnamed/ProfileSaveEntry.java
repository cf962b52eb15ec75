package unnamed;

public class ProfileSaveEntry {}
