/*
 * A SourcedEvent that also carries a from and a to BaseItem in public mutable fields.
 */
package unnamed;

public class TransferEvent extends SourcedEvent {

    public BaseItem from;
    public BaseItem to;

    public TransferEvent(BaseItem from, BaseItem to, PovPanel source) {
        super(source);
        this.from = from;
        this.to = to;
    }

}
