package lib.core.app.scan.camera;

/**
 * The text read by a CameraScanner scan.
 */
public class ScanResult {

    public final String content;

    public ScanResult(String content) {
        this.content = content;
    }
}
