/*
 * Declares a single method, get, that supplies a value of type T.
 */
package util.provider;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface ValueProvider<T> {

	@KeepForSdk
	T get();
}
