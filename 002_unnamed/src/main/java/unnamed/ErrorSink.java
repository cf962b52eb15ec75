package unnamed;

public interface ErrorSink {
}
