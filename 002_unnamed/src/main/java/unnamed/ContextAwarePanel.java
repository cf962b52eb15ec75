/*
 * Panel subclass that only passes its context up to BasePanel.
 */
package unnamed;

public class ContextAwarePanel extends BasePanel {
    public ContextAwarePanel(PanelContext ctx) {
        super(ctx);
    }
}
