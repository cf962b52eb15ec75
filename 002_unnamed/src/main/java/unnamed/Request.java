package unnamed;

/** What a shared file item asks of the user: the steps of creating, sharing, validating or refusing it. */
public enum Request {
	VALIDATION, CREATION, MODIFICATION, ASK_FOR_VALIDATION, SHARE, SHARE_WITH_VALIDATION, FINALIZE_REFUSAL,
	FINALIZE_VALIDATION, REFUSAL_IS_SENT, DELETION, REFUSAL
}
