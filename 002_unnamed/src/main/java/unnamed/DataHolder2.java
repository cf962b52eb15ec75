/*
 * Plain holder that pairs a ProjectItem with a ProjectDocument through public fields.
 */
package unnamed;

public class DataHolder2 {
    public ProjectItem settings;
    public ProjectDocument model;

    protected DataHolder2() {}
}
