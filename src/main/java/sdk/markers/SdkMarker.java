package sdk.markers;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Empty marker interface kept for the SDK.
 */
@KeepForSdk
public interface SdkMarker {
}
