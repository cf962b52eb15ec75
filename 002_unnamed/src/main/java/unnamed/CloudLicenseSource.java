/*
 * Supplies defaults marking a license source as cloud-stored and usable online, not only offline.
 */
package unnamed;

public interface CloudLicenseSource extends LicenseSource {
@Override
default FileTypeRegistry getStorageType() {
    return FileTypeRegistry.CLOUD;
}

@Override
default boolean isOfflineOnly() {
    return false;
}
}
