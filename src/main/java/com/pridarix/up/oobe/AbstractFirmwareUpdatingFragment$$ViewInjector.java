/*
 * Binds the fragment's header text, subtext, band image, busy indicator and support link views
 * from the given source by resource id, then attaches debounced click listeners that call the
 * fragment's header and support-link handlers; reset clears the bound view fields.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class AbstractFirmwareUpdatingFragment$$ViewInjector<T extends AbstractFirmwareUpdatingFragment>
  implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    target.mHeaderText = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.DA, "field 'mHeaderText'"), R.id.DA, "field 'mHeaderText'"));
    target.mSubText = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.DK, "field 'mSubText'"), R.id.DK, "field 'mSubText'"));
    target.mBandLookingForImage = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.SC, "field 'mBandLookingForImage'"), R.id.SC, "field 'mBandLookingForImage'"));
    target.mBusyIndicator = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.ed, "field 'mBusyIndicator'"), R.id.ed, "field 'mBusyIndicator'"));
    // The support link is kept in a field as well as given a click listener, so the field must be
    // assigned before the listener is attached to it further down.
    target.mSupportLink = ((View)finder.findRequiredView(source, R.id.DL, "field 'mSupportLink' and method 'onSupportLinkClicked'"));
    ((View) finder.findRequiredView(source, R.id.DC, "method 'onHeaderClicked'")).setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.onHeaderClicked();
      }
    });
    target.mSupportLink.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.onSupportLinkClicked();
      }
    });
  }
  
  /**
   * Only the five view fields are nulled; the click listeners stay attached to the views
   * themselves.
   */
  @Override
  public void reset(T target)
  {
    target.mHeaderText = null;
    target.mSubText = null;
    target.mBandLookingForImage = null;
    target.mBusyIndicator = null;
    target.mSupportLink = null;
  }
}
