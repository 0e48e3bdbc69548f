/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package app.server.messages;

public class Placeholder {
}
