/*
 * Receives the id of a button together with the combination view that changed.
 */
package app.picker;

import android.view.View;

public interface Callback {
	
	public void onChanged(int buttonId, View combination);

}
