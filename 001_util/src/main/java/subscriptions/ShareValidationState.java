/*
 * Lists the validation states a share can be in, each with a display name, a description and an
 * icon path that ShareStatusCellRenderer shows.
 */
package subscriptions;

public enum ShareValidationState
{
    
    UDEFINED("Undef", "undef", "undef"), ERROR("Erreur", "Erreur survenue sur le partage", "icons/dialogues/warning_small.png"), PENDING("À valider", "Partage soumis à validation", "icons/dialogues/warning_small.png"), 
    REFUSED("Refusé", "Partage refusé lors du contrôle", "icons/dialogues/deleted.png"), VALIDATED("Validé", "Partage validé", "icons/dialogues/check_ok_small.png");
    
    private String  m_sName        = "";
    private String  m_sDescription = "";
    private String  m_sIconName    = "";

    ShareValidationState(final String name, final String description, final String iconName)
    {
        m_sName = name;
        m_sDescription = description;
        m_sIconName = iconName;
    }

    public String getName()
    {
        return m_sName;
    }

    /**
     * Returns the ordinal, so reordering the constants changes every index.
     */
    public int getIndex()
    {
        return ordinal();
    }

    public String geticonName()
    {
        return m_sIconName;
    }

    public String getDesciption()
    {
        return m_sDescription;
    }
}
