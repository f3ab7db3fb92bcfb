// Stand-in for the ad network's content ads, which are not rebuilt here: it shows no ad.
package kawasaki.ninja;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentAds {
	public static void load(Activity activity, LinearLayout layout) {
	}
}
