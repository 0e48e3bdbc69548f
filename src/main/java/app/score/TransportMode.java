/*
 * Lists the transport modes that setLastRecognition encodes and stores.
 */
package app.score;

public enum TransportMode {
    VEHICLE, BICYCLE, UNKNOWN
}
