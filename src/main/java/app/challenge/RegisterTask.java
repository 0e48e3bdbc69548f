package app.challenge;

/**
 * State of the challenge registration. isRunning is true while RegisterRequestCodeService or
 * RegisterService waits for the server, so RegisterChallengeActivity shows its loading dialog
 * again when it resumes meanwhile.
 */
public class RegisterTask {

    public static boolean isRunning = false;
}
