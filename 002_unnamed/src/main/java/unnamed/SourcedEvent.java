package unnamed;

public class SourcedEvent extends Event3 {

    public PovPanel source;

    public SourcedEvent(PovPanel source) {
        this.source = source;
    }

}
