/*
 * Export side of a file format: writing an element to a file under a coordinate transform, export
 * availability, the extension check for writing, and adding export dialog filters. knowsHowToWrite
 * has overloads for a String name and a File; both reduce to the IRvFileExt form.
 */
package io.files;

import app.de.RvDEElement;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

import tuples.Matrices;

import util.images.IRvFileExt;
import util.orga.RvMessageManager;

public interface IFileExporterEnumValue
{
    /**
     * Returns false unless an implementation overrides it. None of the formats in GroupFileFormat
     * do.
     */
    default boolean write(RvExportOperation op) { return false; }

    boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS);

    boolean isExportAvailable();

    boolean knowsHowToWrite(IRvFileExt ext);

    default boolean knowsHowToWrite(String fileName) { return knowsHowToWrite(new IRvFileExt.RvFileExt(fileName)); }

    /**
     * Uses only the file name, so the directory part never affects the match.
     */
    default boolean knowsHowToWrite(File file) { return knowsHowToWrite(file.getName()); }

    ExtensionFileFilter addExportFiltersToList(List<ExtensionFileFilter> list, List<IRvFileExt> vExts);

    FileChooser.ExtensionFilter addExportFiltersToListFX(List<FileChooser.ExtensionFilter> list, List<String> vExts);
}
