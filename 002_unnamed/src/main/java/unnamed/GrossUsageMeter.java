package unnamed;

public class GrossUsageMeter {
}
