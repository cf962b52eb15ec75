/*
 * Marker interface with no members, implemented by MySurveyUser.
 */
package system;

public interface IRvUser
{
}
