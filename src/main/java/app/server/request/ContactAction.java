/*
 * Actions a contact request can name; KeyRequest builds bodies for four.
 */
package app.server.request;

public enum ContactAction {
	BLOCK,
	UNBLOCK,
	REMOVE,
	ADD,
	REFUSE,
	UNREFUSE,
	INVALID
}
