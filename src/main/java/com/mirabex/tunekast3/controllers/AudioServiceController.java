/*
 * Singleton that reports whether any music is playing on the device, read from the system
 * AudioManager through the injected Application context.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class AudioServiceController {
	@Inject
	private Application application;

	/** 1 (playing) while music is active on the device, else 0 (stopped). */
	public int getRawAudioServiceState() {
		return ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).isMusicActive() ? 1 : 0;
	}
}
