package unnamed;

public class DataHolder2 {
    public Item3 settings;
    public Document3 model;

    protected DataHolder2() {}
}
