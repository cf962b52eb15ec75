package util.components.properties;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import properties.IRvPropertyManagerUpdateable;
import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * Various stuff round component properties
 * update and creation
 */
public abstract class RvPropertyComponent extends JPanel implements ActionListener
{
   //
   // Attributes
   //

   /**
    * Constant value for default
    */
   protected static final String DEFAULT = "Default";   
   
   /**
    * Property provider
    */
   protected IRvPropertyProvider m_provider;

   /**
    * Full recreate wished at next update fields
    */
   protected boolean m_recreateAll = false;

   /**
    * While true, the updateFields overloads return without refreshing, so a change this component
    * itself started does not rebuild its own fields.
    */
   private boolean m_isActionInitiator = false;
   
   /**
    * The application state
    */
   protected RvAppState m_appState = null;
   
   //
   // Accessors
   //
   
   public RvAppState getAppState()
   {
      return m_appState;
   }

   public synchronized void setActionInitiator(boolean val) 
   {
      m_isActionInitiator = val;
   }
   
   public boolean isActionInitiator()
      { return m_isActionInitiator; }
   
   //
   // Methods public
   //

   /**
    * Provider to be used
    */
   public void setProvider(@Nullable IRvPropertyProvider provNew)
   {
      // A null provider skips the same-provider check and is always stored, clearing the provider
      // and flagging a rebuild.
      if (provNew != null)
      {
         IRvPropertyProvider provOld = m_provider;

         // Compare after resolving the assembly, so selecting a different node that maps to the
         // current group does not force a rebuild.
         provNew = getProviderAssembly(provNew);

         if (provOld != null && provOld == provNew)
            return;
      }

      m_provider = provNew;
      flagForRecreate();
   }

   /**
    * Set flag that full rebuid is needed
    */
   public void flagForRecreate()
   {
      m_recreateAll = true;
   }

   /**
    * For an RvDENode object, we don't consider the node itself but the first visible node below,
    * if that one is an item group.
    * Otherwise the given provider is returned unchanged.
    */
   private IRvPropertyProvider getProviderAssembly(IRvPropertyProvider prov)
   {
      // For a node whose first visible node is an item group, the group becomes the provider and
      // is told to dispatch a LIST_ASSEMBLY change first.
      if (prov instanceof RvDENode node)
      {
         RvDENode firstVisibleNode = node.getFirstVisibleNode();

         if (firstVisibleNode instanceof RvDEItemGroup)
         {
            RvDEItemGroup group = (RvDEItemGroup) firstVisibleNode;
            group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, null);

            return group;
         }
      }
      return prov;
   }

   /**
    * Set the provider, only if the current provider is a given one
    * @param providerToCompare Current provider must be this one to apply setting
    * @param providerToSet New provider for settings
    * @return true if provider has been set
    */
   public boolean setProviderIf(IRvPropertyProvider providerToCompare, IRvPropertyProvider providerToSet)
   {
      // Reference comparison; the swap happens only if the current provider is exactly this
      // instance.
      if (m_provider == providerToCompare)
      {
         setProvider(providerToSet);
         return true;
      }
      return false;
   }
   
   /**
    * Bind properties to a property panel table
    * @param forThisClass For all providers of this class
    * @param thisUpdateable Supply this updateable field
    */
   protected void plugPropertyManager(Class<? extends IRvPropertyProvider> forThisClass, IRvPropertyManagerUpdateable thisUpdateable)
   {
      // The map is static, so a plug from any instance applies to all components, and a second
      // plug for the same class replaces the first.
      s_matchings.put(forThisClass, thisUpdateable);
   }
   
   /**
    * The matchings between provider class and property manager plugged for this class   
    */
   protected static Map<Class<? extends IRvPropertyProvider>, IRvPropertyManagerUpdateable> s_matchings = new HashMap<>();

   //
   // Constructor
   //
   public RvPropertyComponent(RvAppState appState)
   {
      m_appState = appState;
   }
   
   //
   // Methods public static
   //

   /**
    * Create an empty property panel
    */
   public static JPanel createPropertyPanelBlank()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
      panel.setOpaque(true);
      panel.setPreferredSize(new Dimension(300, 100));

      JPanel panelSection = new JPanel(new GridBagLayout());
      panelSection.setOpaque(true);
      panel.add(panelSection);
      panelSection.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createTitledBorder(""),
         BorderFactory.createEmptyBorder(5, 5, 5, 5)));

      JLabel label = new JLabel(RvTranslation.getString("PM_Properties.ttc.emptyPanel"), SwingConstants.CENTER);
      label.setForeground(Color.red);
      GridBagConstraints gc = RvUtilComponent.createGbc(0, 0);
      panelSection.add(label, gc);

      return panel;
   }

   //
   // Methods public abstract
   //

   /**
    * Update the field according to the provider 
    */
   public abstract void updateFields();
   
   //
   // Methods public
   //

   
   /**
    * Action performed
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      // do nothing actually
   }

   //
   // Methods : update communication managed
   //
   
   /**
    * Update fields on the property table if the given provider
    * is the property table model's provider.
    */
   public void updateFields(IRvPropertyProvider provider)
   {
      if (isActionInitiator())
         return;
      
      // Reference comparison: events from other providers, even equal ones, are ignored.
      if (provider != m_provider)
         return;

      updateFields();
   }

   /**
    * Update fields if the DE item is the current provider, and the item event is not a light event
    * @param e
    */
   public void updateFieldsItem(RvDEItemEvent e)
   {
      if (isActionInitiator())
         return;

      // Null events and light operations never trigger a refresh.
      if (e == null || e.isLightOperation())
         return;

      if (e.item() != m_provider)
         return;

      updateFields();
   }

   /**
    * Update fields for group events 
    * @param e
    */
   public void updateFieldsItemGroup(RvGroupStructureEvent e)
   {
      if (isActionInitiator())
         return;
      
      // A group event without a structure node is ignored rather than dereferenced.
      if (e == null || e.getGroupStructureNode() == null)
         return;
      
      if (e.getGroupStructureNode().getItemGroup() != m_provider)
         return;
      
      updateFields();
   }
   
   /**
    * Refresh the component
    */
   public void refresh()
   {
      // Flag first so the following update does a full rebuild rather than an incremental one.
      flagForRecreate();
      updateFields();
   }
}
