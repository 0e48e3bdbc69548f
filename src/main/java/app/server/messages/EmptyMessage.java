/*
 * Declares a class with no fields or methods.
 */
package app.server.messages;

public class EmptyMessage {
}
