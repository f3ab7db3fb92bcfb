package kawasaki.ninja;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// Keeps the given dp between the tiles of the grid, half on each side of a tile.
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int half;

	public GridSpacingDecoration(Context context, float dp) {
		half = Math.round(dp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(half, half, half, half);
	}
}
