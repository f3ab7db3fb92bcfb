/*
 * Callback that receives the index of a clicked item.
 */
package kawasaki.ninja;

public interface OnIndexItemClickListener {
	void onIndexItemClick(int index);
}
