package app.notification;

/**
 * When run, cancels notification 1222 through the handler.
 */
public class IncidentTask implements Runnable {
  public final TripNotifier handler;

  public IncidentTask(TripNotifier handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    this.handler.cancel2(1222);
  }
}
