/*
 * Returns a new AudioFocusRequest.Builder built with the given focus-gain value.
 */
package com.cymero.tlDev;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {
	public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
		return (new AudioFocusRequest.Builder(focusGain));
	}
}
