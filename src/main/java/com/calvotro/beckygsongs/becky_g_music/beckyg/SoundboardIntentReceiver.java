/*
 * Receives broadcasts and returns without acting on them, since its onReceive body is empty.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
    
}
