package unnamed;

public class LicenseReader {}
