/*
 * Guides the user through plugging in a band with a ViewFlipper of pages, and resets the current
 * band when the fragment is created. Next and previous controls step the flipper, a band action
 * button passes a band type back to the host LaunchActivity, and a help button opens the help URL
 * in a viewing app.
 */
package com.pridarix.up.oobe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

public class OOBETroublePluggingBandFragment extends UpFragment implements View.OnClickListener {
	
	private TextView nextView;
	private ViewFlipper flipper; 
	private Button bandActionButton;
	private Button helpButton;
	private ImageView previousImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Any current band is reset on creation; with no current band nothing happens.
	    JBand band = BandManager.getInstance().getCurrentBand();
	    if (band != null) {
	        band.reset();
	    }
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View roomView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dH, null);

		// Initialize the view flipper
		flipper = (ViewFlipper) roomView.findViewById(R.id.FY);
		
		nextView = (TextView) roomView.findViewById(R.id.NX);
		nextView.setOnClickListener(this);
		
		bandActionButton = (Button) roomView.findViewById(R.id.cW);
		bandActionButton.setOnClickListener(this);
		
		helpButton = (Button) roomView.findViewById(R.id.kb);
		helpButton.setOnClickListener(this);
		
		previousImage = (ImageView) roomView.findViewById(R.id.cN);
		previousImage.setOnClickListener(this);
		return roomView;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.NX: { //next
			flipper.showNext();
			break;
		}
		case R.id.cN: { //previous
			flipper.showPrevious();
			break;
		}
		case R.id.cW: { //band action button
			JBand band = BandManager.getInstance().getCurrentBand();
			if (band == null) {
				break;
			}
			// Comparing ordinals gives the same result as comparing the enum constants. A Pottier
			// band selects Pottier, a Spitz band selects Thorpe, and any other type selects
			// nothing. The host must be a LaunchActivity, or the cast throws.
			if (band.getBandType().ordinal() == BandManager.BandType.Pottier.ordinal()) {
				((LaunchActivity)getActivity()).selectBandType(BandManager.BandType.Pottier.ordinal());	
			} else if (band.getBandType().ordinal() == BandManager.BandType.Spitz.ordinal()) {
				((LaunchActivity)getActivity()).selectBandType(BandManager.BandType.Thorpe.ordinal());	
			}
			break;
		}
		case R.id.kb: { //help
			// The help URL is always the Armstrong one, whatever the current band type.
			Uri uri = Uri.parse(NudgeUrl.getHelpUrl(BandManager.BandType.Armstrong));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
		}
	}
}
