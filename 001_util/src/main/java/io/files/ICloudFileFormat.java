/*
 * Cloud formats use no subfolder by default and report the CLOUD style.
 */
package io.files;

public interface ICloudFileFormat extends IFileFormat
{

	@Override
	default boolean needsSubfolder() { return false; }

	@Override
    default FileFormatStyle getStyle() { return FileFormatStyle.CLOUD; }

}
