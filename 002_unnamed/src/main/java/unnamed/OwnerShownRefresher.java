/*
 * Refreshes a RecordDialog's device choices whenever the watched component is shown, refilling the
 * owner's name-to-panel map from the showing panels and rebuilding the combo box from its names.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.DefaultComboBoxModel;

class OwnerShownRefresher extends ComponentAdapter
{

    @Override
    public void componentShown(ComponentEvent event)
    {
        owner.deviceCombo.removeItem(owner.deviceCombo.getModel());
        owner.devicesByName.clear();
        for(BaseViewPanel panel : AppContext.getInstance()
            .getPanels())
        {
            // Hidden panels are skipped, so only panels visible now are offered.
            if(panel.isShowing())
            {
                owner.devicesByName.put(panel.getPanelName(), panel);
            }
        }

        // Ensures list items match devicesByName
        owner.deviceCombo.setModel(new DefaultComboBoxModel<String>(owner.devicesByName.keySet()
            .toArray(new String[0])));
    }

    final RecordDialog owner;

    OwnerShownRefresher(RecordDialog owner)
    {
        this.owner = owner;
    }
}
