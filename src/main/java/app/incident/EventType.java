/*
 * Maps each event type to a lowercase string key and back. The two methods are not exact inverses:
 * CORNER_U is written as "corner" and read back as CORNER. Some event types accept more than one
 * key when read. Any key that is not recognised is read as INCIDENT.
 */
package app.incident;

public enum EventType {

    INCIDENT, CORNER, CORNER_U, CORNER_LANE, ACCELERATION,
    BRAKE, SPEED_CITY, SPEED_CITY_TEMP, SPEED_ROAD, USE_WHILE_DRIVING,
    PIN_STOP, PIN_START, PIN_POSITION, GPS_ERROR;

    // Converts an event type to its string key; U-turns share the "corner" key.
    public static String toKey(EventType event) {
        String key;

        switch (event) {
            // CORNER_U has no key of its own here, so a round trip through fromKey turns it into
            // CORNER, even though fromKey does accept "corner_u".
            case CORNER_U:
            case CORNER:
                key = "corner";
                break;
            case CORNER_LANE:
                key = "corner_lane";
                break;
            case PIN_STOP:
                key = "pin_stop";
                break;
            case PIN_START:
                key = "pin_start";
                break;
            case PIN_POSITION:
                key = "pin_position";
                break;
            case GPS_ERROR:
                key = "gps_error";
                break;
            case BRAKE:
                key = "brake";
                break;
            case ACCELERATION:
                key = "acceleration";
                break;
            case SPEED_CITY:
                key = "speed_city";
                break;
            case SPEED_CITY_TEMP:
                key = "speed_city_temp";
                break;
            case SPEED_ROAD:
                key = "speed_road";
                break;
            case USE_WHILE_DRIVING:
                key = "use_while_driving";
                break;
            case INCIDENT:
            // Every constant has its own case above, so this default only catches a constant added
            // without a matching case.
            default:
                key = "incident";
                break;
        }

        return key;
    }

    // Converts a string key to its event type; unknown keys give INCIDENT.
    public static EventType fromKey(String string) {
        EventType sensor;

        // A switch on a String throws NullPointerException when the string is null. Matching is
        // case-sensitive, so "Brake" falls through to INCIDENT.
        switch (string) {
            case "corner_lane":
                sensor = EventType.CORNER_LANE;
                break;
            case "corner_u":
                sensor = EventType.CORNER_U;
                break;
            case "corner":
                sensor = EventType.CORNER;
                break;
            case "brake":
                sensor = EventType.BRAKE;
                break;
            case "acceleration":
                sensor = EventType.ACCELERATION;
                break;
            case "speed_city":
                sensor = EventType.SPEED_CITY;
                break;
            // Both this key and plain "speed_city_temp" give SPEED_CITY_TEMP, but toKey only ever
            // writes back "speed_city_temp".
            case "speed_city_temp_no_show":
                sensor = EventType.SPEED_CITY_TEMP;
                break;
            case "speed_city_temp":
                sensor = EventType.SPEED_CITY_TEMP;
                break;
            case "speed_road":
                sensor = EventType.SPEED_ROAD;
                break;
            case "use_while_driving":
                sensor = EventType.USE_WHILE_DRIVING;
                break;
            case "pin_stop":
            // Each "pint_" key is accepted as an alias of its "pin_" key; toKey only produces the
            // "pin_" form.
            case "pint_stop":
                sensor = EventType.PIN_STOP;
                break;
            case "pin_start":
            case "pint_start":
                sensor = EventType.PIN_START;
                break;
            case "pin_position":
            case "pint_position":
                sensor = EventType.PIN_POSITION;
                break;
            case "gps_error":
                sensor = EventType.GPS_ERROR;
                break;
            case "incident":
            default:
                sensor = EventType.INCIDENT;
                break;
        }
        return sensor;
    }
}
