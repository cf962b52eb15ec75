/*
 * Three user property keys, company, mail and name, as plain constants.
 */
package unnamed;

public enum PropertyKey2 {
	USER_COMPANY, USER_MAIL, USER_NAME;
}
