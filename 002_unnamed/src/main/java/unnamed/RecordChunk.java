/*
 * Holds a block of double values laid out column by column, one column for each name in the table,
 * and reads cells back by row plus a column index or name. scaleTo turns three chosen columns of a
 * row into a point, and copyTo pushes every named value of a row into a Params object.
 */
package unnamed;

import tuples.Points.Point3d;

public class RecordChunk {
   final Table schema;
   public final int columns;
   /**
    * Indexed as values[nameIndex][row], so the second dimension, sized by the columns argument,
    * counts rows rather than names.
    */
   final double[][] values;
   public int index;

   public RecordChunk(Table table, int columns) {
      this.schema = table;
      this.columns = columns;
      this.values = new double[table.names.size()][columns];
   }

   public Number getValue(int row, String name) {
      // indexOf returns -1 for an unknown name, which makes the array access throw an
      // out-of-bounds exception rather than return null.
      return this.values[this.schema.names.indexOf(name)][row];
   }

   public Number getValue(int row, int column) {
      return this.values[column][row];
   }

   public void scaleTo(int row, int[] indices, boolean cartesian, Point3d target) {
      int[] flags = Util.getFlags();
      // In the cartesian case the three indexed columns are copied as x, y and z; the method
      // returns there only when no flags are set, otherwise the radius path below also runs and
      // rewrites target.
      if (cartesian) {
         target.set(this.getValue(row, indices[0]).doubleValue(), this.getValue(row, indices[1]).doubleValue(), this.getValue(row, indices[2]).doubleValue());
         if (flags == null) {
            return;
         }
      }

      // indices[0] is the length, and MatUtil.setDirection builds a direction from the other two
      // values before it is scaled by that length.
      double radius = this.getValue(row, indices[0]).doubleValue();
      MatUtil.setDirection(this.getValue(row, indices[1]).doubleValue(), this.getValue(row, indices[2]).doubleValue(), target);
      target.scale(radius);
   }

   public void copyTo(int row, Params params) {
      int[] flags = Util.getFlags();
      int column = 0;
      // with flags set, the first column is copied before the bound is checked
      boolean check = flags == null;
      while (!check || column < this.schema.names.size()) {
         // Each schema name gets the value in its own column of the given row.
         params.setParam(this.schema.names.get(column), this.getValue(row, column));
         ++column;
         check = true;
      }
   }
}
