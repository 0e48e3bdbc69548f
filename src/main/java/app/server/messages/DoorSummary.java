package app.server.messages;

/**
 * Has no members or behavior. Its class name is the upload-queue key of a door summary record
 * ({"summary_data": {...}}), which UploadTask sends to the gateway.
 */
public class DoorSummary {
}
