package unnamed;

public class Event5 {
}
