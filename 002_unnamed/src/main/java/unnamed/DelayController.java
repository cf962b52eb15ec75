package unnamed;

public class DelayController {
}
