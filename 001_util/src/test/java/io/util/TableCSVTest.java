package io.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import notifications.NullNotification;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

class TableCSVTest
{
  static class Row implements IRvPropertyProvider
  {
    final String name; final Integer count; final Double length;
    Row(String name, Integer count, Double length) { this.name = name; this.count = count; this.length = length; }
    @Override public Stream<IProperty> getAllPropertiesStream() { return Stream.of(RowProp.values()); }
    @Override public String contextDependentType() { return "Row"; }
  }

  enum RowProp implements IProperty.IGettable<Row, Object>
  {
    @Scriptable(aliases = {"NAME", "NOM"}, providerClass = Row.class) NAME(r -> r.name),
    @Scriptable(aliases = "COUNT", providerClass = Row.class) COUNT(r -> r.count),
    @Scriptable(aliases = "LENGTH", providerClass = Row.class) LENGTH(r -> r.length);

    private final Function<Row, Object> m_get;
    RowProp(Function<Row, Object> get) { m_get = get; }
    @Override public TypeField getTypeField() { return TypeField.STRING; }
    @Override public Object getValue(Row provider) { return m_get.apply(provider); }
  }

  @Test
  void exportThenReadBackThroughScriptableHeaders(@TempDir Path dir)
  {
    Path file = dir.resolve("items");
    List<Row> rows = List.of(new Row("pipe A", 3, 2.25), new Row("pipe B", null, 0.5));
    assertTrue(TableCSV.exportToCSV(file, rows, "V2", NullNotification.NULL));
    // the ".csv" extension is added to the path
    assertTrue(Files.exists(dir.resolve("items.csv")));

    // the version line comes before the header and must be skipped
    TableCSV table = TableCSV.readItemsCSV(file, 1);
    assertEquals(List.of("NAME", "COUNT", "LENGTH"), table.getHeaderCaptions());
    assertEquals(2, table.numRows());
    assertEquals(3, table.numCols());
    assertEquals("pipe A", table.getValue(0, RowProp.NAME));
    assertEquals("3", table.getValue(0, RowProp.COUNT));
    // decimals are written in French with five digits
    assertEquals(String.format(java.util.Locale.FRENCH, "%.5f", 2.25), table.getValue(0, RowProp.LENGTH));
    // a null value becomes an empty field
    assertEquals("", table.getValue(1, RowProp.COUNT));
    assertNull(table.getValue(2, RowProp.NAME));
  }

  @Test
  void emptyInputsAndMissingFiles(@TempDir Path dir) throws Exception
  {
    Path file = dir.resolve("t.csv");
    // an empty row list deletes the file instead of writing a bare header
    Files.writeString(file, "x");
    assertTrue(TableCSV.exportToCSV(file, List.<Row>of(), NullNotification.NULL));
    assertFalse(Files.exists(file));
    assertThrows(IllegalArgumentException.class, () -> new TableCSV(file, List.<Row>of()));

    // missing file or header without data rows: an empty table
    assertEquals(0, TableCSV.readItemsCSV(dir.resolve("none.csv")).numRows());
    Files.writeString(file, "A;B\n");
    TableCSV headerOnly = TableCSV.readItemsCSV(file);
    assertEquals(List.of("A", "B"), headerOnly.getHeaderCaptions());
    assertEquals(0, headerOnly.numRows());

    // other delimiter, cells trimmed
    Files.writeString(file, "A,B\n 1 , 2\n");
    TableCSV comma = TableCSV.readItemsCSV(file, ",", 0);
    assertEquals("1", comma.getValue(0, 0));
    assertEquals("2", comma.getValue(0, 1));
  }

  @Test
  void shortRowsAndHeaderOnlyFiles(@TempDir Path dir) throws Exception
  {
    Path file = dir.resolve("short.csv");
    // the second row stops before the LENGTH column
    Files.writeString(file, "NAME;COUNT;LENGTH\npipe A;3;2.5\npipe B;4\n");
    TableCSV table = TableCSV.readItemsCSV(file);
    assertEquals("2.5", table.getValue(0, RowProp.LENGTH));
    assertEquals("4", table.getValue(1, RowProp.COUNT));
    assertNull(table.getValue(1, RowProp.LENGTH));
    assertEquals(2, table.itemOps().size());

    // a header without data rows has no operations
    Files.writeString(file, "NAME;COUNT\n");
    assertTrue(TableCSV.readItemsCSV(file).itemOps().isEmpty());
  }
}
