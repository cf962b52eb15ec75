package unnamed;

public class DataHolder2 {
    public ProjectItem settings;
    public Document3 model;

    protected DataHolder2() {}
}
