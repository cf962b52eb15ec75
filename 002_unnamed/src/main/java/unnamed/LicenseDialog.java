package unnamed;

public class LicenseDialog {}
