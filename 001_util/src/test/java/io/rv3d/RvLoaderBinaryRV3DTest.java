package io.rv3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvLoaderBinaryRV3DTest
{
  @Test
  void attachedDataMapSkipsFolderEntries(@TempDir Path dir) throws Exception
  {
    // a share file zipped with its folder entries, as zip tools write them
    File msz = dir.resolve("share.msz").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(msz)))
    {
      for (String name : List.of("site.msb", "ATTACHEDFILES/", "ATTACHEDFILES/12/", "ATTACHEDFILES/12/photo.jpg",
          "ATTACHEDFILES/12/notes/a.txt"))
      {
        zip.putNextEntry(new ZipEntry(name));
        if (!name.endsWith("/"))
          zip.write(name.getBytes());
        zip.closeEntry();
      }
    }
    Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> map = RvLoaderBinaryRV3D.getAttachedDataMap(msz);
    assertEquals(List.of("12"), List.copyOf(map.keySet()));
    assertEquals(List.of(Paths.get("photo.jpg"), Paths.get("notes", "a.txt")),
        map.get("12").stream().map(RvLoaderBinaryRV3D.ZipEntryData::entrySubPathInZip).toList());
  }
}
