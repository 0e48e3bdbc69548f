package app.server.messages;

/**
 * Only its class name is used, as the tag of queued acknowledgement records.
 */
public class TaskTag {
	
	public TaskTag() {
		// Do nothing
	}
}
