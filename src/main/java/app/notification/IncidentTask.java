package app.notification;

/**
 * When run, cancels notification 1222 through the notifier.
 */
public class IncidentTask implements Runnable {
  public final TripNotifier notifier;

  public IncidentTask(TripNotifier notifier) {
    this.notifier = notifier;
  }

  @Override
  public void run() {
    this.notifier.cancel(1222);
  }
}
