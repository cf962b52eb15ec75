package unnamed;

public class TitleEvent {
    private PropertyMap source = null;
    private MatchResult title = null;

    public TitleEvent(PropertyMap _source) {
        source = _source;
    }

    public TitleEvent(MatchResult _title) {
        title = _title;
    }

    public PropertyMap getSource() {
        return source;
    }

    public MatchResult getTitle() {
        return title;
    }
}
