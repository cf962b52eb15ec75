package unnamed;

public interface SelectionFilter
{    
   boolean accepts(SelectionItem item);
   
   // optional hook, does nothing by default
   default void handle(EmbeddedPanel owner) { }
}
