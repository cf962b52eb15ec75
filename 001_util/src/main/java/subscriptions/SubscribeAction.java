/*
 * Actions a user can pick for a subscription; the renderer translates their lowercase names.
 */
package subscriptions;

enum SubscribeAction
{
    UNKNOWN, SUBSCRIBE, UPDATE, IGNORE;
}
