/*
 * Event carrying named data in an RvConfigurationManager; setEventData and getEventData delegate
 * to its item storage, keyed by string.
 */
package app;

import java.util.Objects;

import rv3D.NotNull;

import util.orga.RvConfigurationManager;

/**
 * A generic event containing a data object
 */
@Deprecated//Program to the message pattern
public class RvGenericEvent extends RvEvent {

    // Must never be null
    private @NotNull
    RvConfigurationManager m_dataManager=new RvConfigurationManager();


    // ============================= CONSTRUCTOR ====================================


    public RvGenericEvent(){

    }

    public RvGenericEvent(@NotNull RvConfigurationManager dataManager){

        // requireNonNull throws NullPointerException on null, keeping the field non-null as its
        // initializer does.
        m_dataManager= Objects.requireNonNull(dataManager);
    }
    public RvGenericEvent(String key, Object obj){

        // Stores the pair in the default manager from the field initializer, which runs before
        // this body.
        setEventData(key,obj);
    }



    // ============================= ACCESSORS / ITEMS ====================================


    public @NotNull RvConfigurationManager dataManager() {
        return m_dataManager;
    }

    public void setEventData(String key, Object obj){

        m_dataManager.setConfigurationItem(key, obj);
    }
    public Object getEventData(String key){

        return m_dataManager.getConfigurationItem(key);
    }
}
