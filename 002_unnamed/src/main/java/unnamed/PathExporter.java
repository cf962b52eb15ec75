/*
 * Turns point data into a converted point-cloud output directory, and offers related geometry
 * helpers. exportItems writes an in-memory list to a temporary XYZ file and passes it, with its
 * bounding box, to PointCloudLoader.convert. exportCloud picks a parse format from the input file
 * name and converts that file directly, forwarding a task for progress. Both build a scratch tree
 * under the work directory, empty the conversion and output directories first, and delete the
 * scratch tree afterwards. Throwables are rethrown unchanged through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import org.apache.commons.io.FileUtils;

public class PathExporter {
   /**
    * Filled once by the static block below: entries 2 to 4 name scratch paths and the input file,
    * and entries 0 and 1 are the messages logged when scratch cleanup fails.
    */
   private static final String[] strings;

   // Decodes the packed string table: two packed parts, each split into length-prefixed chunks.
   static {
      String[] decoded = new String[5];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u001d';
      int key = 81;
      boolean secondPart = false;
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 127;
                  break;
               case 1:
                  mask = 86;
                  break;
               case 2:
                  mask = 4;
                  break;
               case 3:
                  mask = 122;
                  break;
               case 4:
                  mask = 32;
                  break;
               case 5:
                  mask = 14;
                  break;
               default:
                  mask = 2;
                  break;
            }
            chars[i] = (char)(chars[i] ^ (key ^ mask));
            i++;
         } while (i < chars.length);
         decoded[count++] = new String(chars).intern();
         offset += chunkLength;
         if (offset < packedLength) {
            chunkLength = packed.charAt(offset);
         } else if (!secondPart) {
            packed = "";
            packedLength = "".length();
            chunkLength = '\b';
            key = 62;
            secondPart = true;
            offset = -1;
         } else {
            break;
         }
      }
      strings = decoded;
   }

   /**
    * Marks any given task finished and returns null for a cancelled one. For percent 40, remaining
    * becomes 60 and completed 40; with no task, remaining is 100 and the others stay 0.
    */
   public static ProgressState newProgress(Task task) {
      ProgressState progress = new ProgressState();
      progress.percent = 0;
      if (task != null) {
         progress.percent = task.getPercent();
      }

      progress.remaining = 100 - progress.percent;
      progress.completed = progress.percent;
      if (task != null && task.isCancelled()) {
         task.setFinished(true);
         return null;
      } else {
         if (task != null) {
            task.setFinished(true);
         }

         return progress;
      }
   }

   /**
    * A null source gives a null list, which exportItems rejects with false.
    */
   public static boolean exportRandomized(Path workDir, Random random, double lower, double upper, ProjectItem source, Path output) {
      return exportItems(workDir, source == null ? null : source.generate(lower, upper, random), output);
   }

   /**
    * Returns false for a null or empty list or an unwritten input file, otherwise whatever the
    * conversion reports.
    */
   public static boolean exportItems(Path workDir, List<CloudPoint> items, Path output) {
      try {
         if (!CollectionUtil.isEmpty((Collection<?>)items)) {
            // The bounds cover every input point and go to the converter; exportCloud passes none.
            SceneBox bounds = new SceneBox();
            bounds.extend(items);
            ParseOptions options = ParseOptions.XYZ;
            FileUtil.createDirectories(workDir);
            Path tempDir = workDir.resolve(strings[4]);
            String extension = options.getFormat().getExtension();
            Path inputFile = tempDir.resolve(strings[3] + extension);
            RecordSet records = FileRecords.write(items, inputFile, null, options);
            if (records == null) {
               return false;
            } else {
               Path convertDir = tempDir.resolve(strings[4]);
               FileUtil.createDirectories(convertDir);
               FileUtil.createDirectories(output);
               // Emptying both targets means anything already in the output directory is lost.
               FileUtil.clearDirectory(convertDir);
               FileUtil.clearDirectory(output);
               boolean converted = PointCloudLoader.convert(inputFile, options, convertDir, output, bounds, null, 100, null);

               // A cleanup failure is only logged; the conversion result is still returned.
               try {
                  FileUtils.deleteDirectory(tempDir.toFile());
               } catch (IOException e) {
                  Log.logger.error(strings[1]);
                  Log.logger.error(Log.stackTrace(e));
               }

               return converted;
            }
         } else {
            return false;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns false without touching any directory when the file name maps to no parse format or no
    * runtime flags are set.
    */
   public static boolean exportCloud(Path workDir, Path input, Path output, Task task, int maxProgress) {
      try {
         NameFilter filter = FileUtil.nameFilterOf(input);
         int[] flags = RuntimeFlags.current();
         LicenseSource source = FileFilters.CLOUD.match(filter);
         if (source instanceof ParseOptions) {
            ParseOptions options = (ParseOptions)source;
            if (flags != null) {
               FileUtil.createDirectories(workDir);
               Path tempDir = workDir.resolve(strings[2]);
               Path convertDir = tempDir.resolve(strings[4]);
               FileUtil.createDirectories(convertDir);
               FileUtil.createDirectories(output);
               FileUtil.clearDirectory(convertDir);
               FileUtil.clearDirectory(output);
               boolean converted = PointCloudLoader.convert(input, options, convertDir, output, null, task, maxProgress, null);

               try {
                  FileUtils.deleteDirectory(tempDir.toFile());
               } catch (IOException e) {
                  Log.logger.error(strings[0]);
                  Log.logger.error(Log.stackTrace(e));
               }

               return converted;
            }
         }

         return false;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns a copy of the candidate closest to the line through start and end, or null when there
    * are no candidates or no direction vector. start and end are copied before being moved into
    * the target project's frame, so the caller's points stay unchanged.
    */
   public static Point3d findNearest(List<Point3d> candidates, ProjectInfo2 targetInfo, Point3d start, Point3d end, ProjectInfo2 sourceInfo) {
      int[] flags = RuntimeFlags.current();
      if (CollectionUtil.isEmpty((Collection<?>)candidates)) {
         return null;
      } else {
         Point3d nearest = null;
         Point3d from = new Point3d(start);
         Point3d to = new Point3d(end);
         if (sourceInfo != null || targetInfo != null) {
            Mat4d transform = OpenProjects.getInstance().findTransform(sourceInfo, targetInfo);
            if (transform != null) {
               transform.transform(from);
               transform.transform(to);
            }
         }

         Vector3d direction = GeometryUtil.vectorBetween(from, to);
         if (direction == null) {
            return null;
         } else {
            double bestDistance = Double.MAX_VALUE;
            for (Point3d candidate : candidates) {
               Vector3d offset = GeometryUtil.vectorBetween(from, candidate);
               if (offset == null && flags != null) {
                  continue;
               }

               // The cross product's length is the perpendicular distance times the direction's
               // length, a factor shared by all candidates, so the ranking holds. For a line from
               // the origin along (1,0,0), candidate (2,3,0) scores 3.
               double distance = GeometryUtil.length((Vector3)GeometryUtil.cross(offset, direction, false));
               // Strict comparison keeps the first of equally distant candidates.
               if (distance < bestDistance) {
                  if (nearest == null) {
                     nearest = new Point3d();
                  }

                  // Coordinates are copied into a point owned by this method, so the result never
                  // aliases a list element.
                  nearest.set(candidate.x, candidate.y, candidate.z);
                  bestDistance = distance;
               }
            }

            return nearest;
         }
      }
   }

   /**
    * Returns null for a null or empty list. Without a transform the result is a new list of the
    * same items; otherwise each position is transformed and wrapped in a new PointItem.
    */
   public static List<CloudPoint> transformAll(List<CloudPoint> items, ProjectInfo2 sourceInfo, ProjectInfo2 targetInfo) {
      int[] flags = RuntimeFlags.current();
      if (CollectionUtil.isEmpty((Collection<?>)items)) {
         return null;
      } else {
         List result = new ArrayList();
         Mat4d transform = OpenProjects.transformBetween(sourceInfo, targetInfo);
         if (transform != null) {
            Iterator iterator = items.iterator();
            // Without flags the first item is taken before the end check, and the originals are appended afterwards.
            boolean checkNext = flags != null;
            while (true) {
               if (checkNext) {
                  if (!iterator.hasNext()) {
                     if (flags == null) {
                        break;
                     }

                     return result;
                  }

                  checkNext = false;
               } else {
                  Point3d point = ((CloudPoint)iterator.next()).getPosition();
                  transform.transform(point);
                  result.add(new PointItem(point));
                  checkNext = true;
               }
            }
         }

         result.addAll(items);
         return result;
      }
   }

   /**
    * The unchecked cast lets a checked throwable pass without a throws clause; the return type
    * only lets callers write throw sneakyThrow(e). It never returns normally.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
