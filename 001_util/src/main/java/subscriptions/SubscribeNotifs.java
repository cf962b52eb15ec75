package subscriptions;

/**
 * Enumeration used to store notifications
 * 
 * From user point of view, notifications are: - a share is waiting for validation - a share was validated - a share was refused - a share was updated
 */
public enum SubscribeNotifs
{
    VALIDATION, REFUSAL, REFUSAL_IS_SENT, ASK_FOR_VALIDATION,
    CREATION, MODIFICATION, DELETION,
    SHARE, SHARE_WITH_VALIDATION, FINALIZE_VALIDATION, FINALIZE_REFUSAL
}
