/*
 * Application class that only runs WyApplication's startup, adding no behavior.
 */
package com.game;

import com.lorlenix.sdk.api.WyApplication;

public class GameApplication extends WyApplication
{

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
