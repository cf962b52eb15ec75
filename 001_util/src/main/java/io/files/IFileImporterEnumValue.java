/*
 * Import side of a file format: loading a group through an RvImportOperation, import availability,
 * the extension check for reading, and adding import dialog filters.
 */
package io.files;

import app.deitem.RvDEItemGroup;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

import util.images.IRvFileExt;

public interface IFileImporterEnumValue
{

    RvDEItemGroup load(RvImportOperation importer);

    boolean isImportAvailable();

    default boolean knowsHowToRead(File file) { return knowsHowToRead(file.getName()); }

    /**
     * Uses the importer's file, then its name, and ends in the IRvFileExt overload that
     * implementations supply.
     */
    default boolean knowsHowToRead(RvImportOperation importer) { return knowsHowToRead(importer.getFile()); }

    boolean knowsHowToRead(IRvFileExt ext);

    default boolean knowsHowToRead(String fileName) { return knowsHowToRead(new IRvFileExt.RvFileExt(fileName)); }

    /**
     * Unlike the export version, this returns nothing, so callers can only see the result through
     * the lists they pass.
     */
    void addImportFiltersToList(List<ExtensionFileFilter> list, List<IRvFileExt> vExts);

    void addImportFiltersToListFX(List<FileChooser.ExtensionFilter> list, List<String> vExts);

}
