/*
 * Keeps at most one registered CompoundButton checked, like a radio group for arbitrary buttons.
 * All registered buttons share one internal listener that unchecks the previously checked button
 * when another becomes checked, then relays the change to the optional external listener.
 */
package app.picker;

import android.widget.CompoundButton;

public class CheckableGroup {
    private CompoundButton checkedButton = null;
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Set while the group itself changes a button, so the callback that causes is dropped.
     */
    private boolean updating = false;

    private final CompoundButton.OnCheckedChangeListener internalListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                final boolean isChecked) {
            // Callbacks caused by applyChecked stop here, so the external listener never hears of
            // the automatic uncheck.
            if (updating)
                return;
            // only care about checked views
            if (isChecked) {
                // if the view is different then unselect the other view
                if (checkedButton != buttonView) {
                    if (checkedButton != null)
                        applyChecked(checkedButton, false);
                    checkedButton = buttonView;
                }
            }
            if (listener != null)
                listener.onCheckedChanged(buttonView, isChecked);
        }
    };

    private void applyChecked(final CompoundButton compound,
            final boolean checked) {
        updating = true;
        compound.setChecked(checked);
        updating = false;
    }

    /**
     * Registering replaces any listener the button already had. A button that is checked on
     * registration stays checked only if no other button is checked yet; otherwise it is silently
     * unchecked.
     */
    public void register(final CompoundButton compound) {
        compound.setOnCheckedChangeListener(internalListener);
        // unselect this item if another item is already checked
        if (checkedButton != compound && checkedButton != null
                && compound.isChecked())
            applyChecked(compound, false);
        else if (compound.isChecked())
            checkedButton = compound;
    }

    /**
     * Null until some button is checked; it keeps the last checked button even if that button is
     * later unchecked on its own.
     */
    public CompoundButton getCheckedButton() {
        return checkedButton;
    }

    public void setChangeListener(
            final CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
