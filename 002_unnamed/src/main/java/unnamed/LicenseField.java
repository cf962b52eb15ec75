package unnamed;

/** The signed fields of a project licence. */
public enum LicenseField {
	PROJECTID, LICCODE, LICDNS, LICHWID, KEYSTRING;
}
