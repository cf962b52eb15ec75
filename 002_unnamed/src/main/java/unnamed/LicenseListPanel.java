package unnamed;

public class LicenseListPanel {}
