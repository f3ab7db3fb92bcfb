/*
 * Base screen that subclasses configure through abstract hooks. onCreate first inflates the
 * subclass layout through setContentView(), then, if the toolbar is enabled, installs R.id.toolbar
 * as the action bar and shows an up arrow when a parent is reachable. ParentNavigation decides
 * reachability and the up target: the first class name in the subclass's parent list that differs
 * from the activity's own class. Tapping home restarts that screen with FLAG_ACTIVITY_CLEAR_TOP
 * and finishes this one.
 */
package kawasaki.ninja;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findViewById below, since the toolbar lives in the subclass's
		// layout.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = ParentNavigation.parentClassName(this);
		// With no parent, home falls through to the default handling.
		if (item.getItemId() == android.R.id.home && parent != null) {
			Intent intent = new Intent().setClassName(this, parent);
			// CLEAR_TOP brings back a parent instance already on the task stack instead of
			// stacking a new one above this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ParentNavigation {
		// The first screen of the parent list that is not the activity itself, or null.
		static String parentClassName(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				if (!name.equals(activity.getClass().getName())) {
					return name;
				}
			}
			return null;
		}

		/**
		 * The style argument is not read; reachability depends only on the parent list.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return parentClassName(activity) != null;
		}
	}
}
