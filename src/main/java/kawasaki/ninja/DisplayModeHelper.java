package kawasaki.ninja;

import android.content.Context;

public final class DisplayModeHelper {
	// The display's current mode: its orientation.
	public static int getDisplayMode(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
