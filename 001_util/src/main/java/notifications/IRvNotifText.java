/*
 * Notification whose text can be set, with null marked as allowed.
 */
package notifications;

import rv3D.Nullable;

public interface IRvNotifText extends IRvNotification {

	@Override
	void setText(@Nullable String sText);
	
}
