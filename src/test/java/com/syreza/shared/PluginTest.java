/*
 * Robolectric tests of Plugin's text form for Bundles and of its nickname filter. They also check
 * that sendSignal records no reply when its parameter cannot be parsed.
 */
package com.syreza.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import nativeside.ShadowPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The rules that every signal rests on: Plugin's text form and the nickname filter.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	@Test
	public void textFormKeepsEveryValueType() {
		Bundle in = new Bundle();
		in.putBoolean("b", true);
		in.putInt("i", -7);
		in.putLong("l", 1L << 40);
		in.putFloat("f", 1.5f);
		in.putDouble("d", 2.25e10);
		// The string embeds Plugin.ns_control_chars, so the round trip has to keep them intact
		// inside a value.
		in.putString("s", "a " + Plugin.ns_control_chars + " z");
		Bundle out = Plugin.deserialize(Plugin.serialize(in));
		assertEquals(6, out.size());
		for (String key : in.keySet()) {
			assertEquals(key, in.get(key), out.get(key));
		}
	}

	@Test
	public void textFormEdges() {
		Bundle unsupported = new Bundle();
		unsupported.putIntArray("a", new int[] {1});
		// An unsupported value type, such as an int array, makes serialize return null rather than
		// skip the entry. A null Bundle serializes as an empty map, and empty bytes read back as
		// an empty Bundle.
		assertNull(Plugin.serialize(unsupported));
		assertEquals("[smap:]", new String(Plugin.serialize(null), StandardCharsets.UTF_8));
		assertTrue(Plugin.deserialize(new byte[0]).isEmpty());
	}

	@Test
	public void truncatedTextThrowsAndSendsNoReply() {
		// The text stops mid-value: deserialize throws, and sendSignal must neither throw nor
		// record a reply.
		byte[] truncated = "[smap:[:key][as:gem".getBytes(StandardCharsets.UTF_8);
		try {
			Plugin.deserialize(truncated);
			throw new AssertionError("no exception");
		}
		catch (StringIndexOutOfBoundsException e) {
		}
		ShadowPlugin.clear();
		Plugin.sendSignal(Plugin.PLUGIN_SIGNAL_TEST, truncated);
		assertTrue(ShadowPlugin.codes.isEmpty());
	}

	@Test
	public void nicknameFilter() {
		Plugin plugin = new Plugin();
		// Whitespace is dropped. A name containing a blocked word, a name of only whitespace, and
		// null all give an empty string.
		assertEquals("JoSmith", plugin.filterNickname(" Jo\tSmith\n"));
		assertEquals("", plugin.filterNickname("myfuckname"));
		assertEquals("", plugin.filterNickname(" "));
		assertEquals("", plugin.filterNickname(null));
	}
}
