package unnamed;

public class Explorer {
}
