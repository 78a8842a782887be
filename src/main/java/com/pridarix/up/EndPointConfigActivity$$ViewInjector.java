/*
 * Binds EndPointConfigActivity's view fields with ButterKnife. Each field is looked up in the
 * source by resource id and cast to its type, and a view missing from the layout makes the lookup
 * fail. A debounced click listener on the dI view calls the activity's save method. reset clears
 * the bound fields.
 */
package com.pridarix.up;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class EndPointConfigActivity$$ViewInjector<T extends EndPointConfigActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // The description string names the target field in any error raised when the view is
        // missing or has the wrong type.
        target.rgEndPoint = (RadioGroup) finder.castView((View) finder.findRequiredView(source, R.id.Dg, "field 'rgEndPoint'"), R.id.Dg, "field 'rgEndPoint'");
        target.viewUrlEdits = (View) finder.findRequiredView(source, R.id.gD, "field 'viewUrlEdits'");
        target.etApiUrl = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.io, "field 'etApiUrl'"), R.id.io, "field 'etApiUrl'");
        target.etImageUrl = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.iq, "field 'etImageUrl'"), R.id.iq, "field 'etImageUrl'");
        target.cbScheme = (CheckBox) finder.castView((View) finder.findRequiredView(source, R.id.Fe, "field 'cbScheme'"), R.id.Fe, "field 'cbScheme'");
        ((View) finder.findRequiredView(source, R.id.dI, "method 'onSaveNewEndPoint'")).setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    // The debouncing base class drops clicks that arrive too close together, so
                    // rapid taps do not call onSaveNewEndPoint twice.
                    @Override
                    public void doClick(View view) {
                        target.onSaveNewEndPoint();
                    }
                });
    }

    /**
     * Nulls the five view fields but leaves the click listener on the dI view in place.
     */
    @Override
    public void reset(T target) {
        target.rgEndPoint = null;
        target.viewUrlEdits = null;
        target.etApiUrl = null;
        target.etImageUrl = null;
        target.cbScheme = null;
    }
}
