/*
 * Contract for judging share ownership and deriving a share's SharedStatus.
 */
package subscriptions;

import app.deitem.RvDEItemGroup;

public interface WorkflowManager {

    boolean isMine(SubscriptionObject subObj);

    RvDEItemGroup.SharedStatus getMetadata(SubscriptionObject subscriptionObject);
}
