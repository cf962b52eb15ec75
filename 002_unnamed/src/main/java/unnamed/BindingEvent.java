package unnamed;

/** An event published on the bus of a {@link ComponentBinding} for the value it binds (see AncestorHandler). */
public interface BindingEvent {
}
