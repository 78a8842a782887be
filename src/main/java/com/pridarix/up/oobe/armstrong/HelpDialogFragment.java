/*
 * Frameless dialog that shows help with a close button and a support button. The support button
 * opens the band support page through an ACTION_VIEW intent, and each resume logs a page view.
 */
package com.pridarix.up.oobe.armstrong;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

public class HelpDialogFragment extends DialogFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // DialogFragment only honours setStyle when it is called before the dialog is created, which
    // is why it happens in onCreate.
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.cf);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated with no parent, so container is unused and the dialog window sizes the
    // root.
    View view = WidgetUtil.inflateWithFont(getActivity(), R.layout.eI, null);

    View closeBtn = view.findViewById(R.id.em);
    // Each button is wired only if the layout has it, so a layout lacking either id still shows
    // without error.
    if (closeBtn != null) {
      closeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
    View supportBtn = view.findViewById(R.id.aaE);
    if (supportBtn != null) {
      supportBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Uri uri = Uri.parse(NudgeUrl.getBandSupportUrl(BandManager.BandType.Armstrong));
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          // Started with plain startActivity and no request code, unlike the support buttons in
          // the wizard steps.
          startActivity(intent);
        }
      });
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    //Now, let's track this screen!
    SystemEvent.getPageViewEvent("HelpDialog").save();
  }
}
