package unnamed;

public class Clusterer {
}
