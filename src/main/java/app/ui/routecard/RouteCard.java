package app.ui.routecard;

import java.util.Calendar;

/**
 * One card of the route list: a day's driving (DAY) or the running total (ALL). RouteCardsActivity
 * fills it and RouteCardAdapter shows it.
 */
public class RouteCard {

    public enum Period {
        DAY, ALL
    }

    public Period period;
    /** The day of a DAY card; null for the current day and for the total card. */
    public Calendar date;
    public float score;
    public float maxSpeed;
    public float odometer;
    public int totalIncidents;
    public int cornerIncidents;
    public int accelerationIncidents;
    public int useWhileDrivingIncidents;
    public int speedIncidents;
}
