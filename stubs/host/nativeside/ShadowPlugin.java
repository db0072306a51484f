/*
 * Stands in for the game's native side: a Robolectric shadow of com.syreza.shared.Plugin whose
 * notifySignal (native in Plugin) keeps, in order, each code and parameter that the game's native
 * core would receive.
 */
package nativeside;

import android.os.Bundle;

import com.syreza.shared.Plugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Plugin.class)
public class ShadowPlugin {
	public static final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	public static final List<byte[]> params = Collections.synchronizedList(new ArrayList<byte[]>());

	@Implementation
	protected static void notifySignal(int code, byte[] parameter) {
		codes.add(code);
		params.add(parameter);
	}

	/** The Bundle of the last signal received with this code, or null. */
	public static Bundle last(int code) {
		int i = codes.lastIndexOf(code);
		return i < 0 ? null : Plugin.deserialize(params.get(i));
	}

	public static void clear() {
		codes.clear();
		params.clear();
	}
}
