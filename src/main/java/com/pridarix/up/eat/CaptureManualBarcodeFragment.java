/*
 * Lets the user type a barcode by hand and hands it to the host activity, which must implement
 * FoodItemListener. A text watcher shows the save menu item only while the text is exactly 12 or
 * 13 characters long, and stores the text each time that holds. Choosing save hides the keyboard,
 * pops this fragment off the back stack and passes the stored barcode to the listener. Home
 * cancels, committing food scans only when no entry existed. The other menu item just returns to
 * scanning.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.WidgetUtil;

public class CaptureManualBarcodeFragment extends UpFragment {
    private static final String TAG = "armstrong.eat.CaptureManualBarcodeActivity";
	private View contentView;
	private FoodItemListener listener;
	/**
	 * Read from the "Entry_Exist" argument. When true, cancelEntry does nothing.
	 */
	private boolean entryExists;
	/**
	 * Held from onCreateOptionsMenu so the watcher can toggle the save item. It stays null until
	 * the menu is created.
	 */
	private Menu menu;
	/**
	 * Last text whose length was 12 or 13. Later edits to other lengths do not clear it.
	 */
	private String barcode;
	private TextWatcher barcodeWatcher;

	/**
	 * Digit counts of the UPC-A and EAN-13 barcode formats.
	 */
	private static final int UPC_A_LENGTH = 12;
	private static final int EAN_13_LENGTH = 13;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Make sure that container activity impement the callback interface
        try {
            listener = (FoodItemListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a missing FoodItemListener fails at
            // attach time instead of at the first callback.
            throw new ClassCastException(activity.toString() + " must implement FoodItemListener");
        }
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    JBLog.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		getUpActivity().setActionBarTitleRes(R.string.Hl);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			entryExists = bundle.getBoolean("Entry_Exist");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
										Bundle savedInstanceState) {
		JBLog.debug(TAG, "onCreateView()");
		// Reused if the view survives. onDestroyView nulls it, so the next call inflates a fresh
		// layout.
		if(contentView == null) {
			contentView = inflater.inflate(R.layout.dV, container, false);		
		}
		return contentView;
	}
	
	@Override
	public void onStart() {
		JBLog.debug(TAG, "onStart()");
		super.onStart();
		
		EditText barcodeEditText = (EditText)getView().findViewById(R.id.yB);
		
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(barcodeEditText, 0);
		barcodeEditText.requestFocus();

		// onStart runs each time the fragment restarts. Removing the old watcher first keeps the
		// EditText from collecting several watchers.
		barcodeEditText.removeTextChangedListener(barcodeWatcher);
		barcodeWatcher = new TextWatcher() {
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable edit) {
				// Before the options menu exists, edits are not recorded.
				if((edit != null) && (menu != null)) {
					int length = edit.length();
					MenuItem captureBarcode = menu.findItem(R.id.IL);
					// Example: at 12 characters the save item appears and barcode is stored. A
					// 13th character stores the new text, and a 14th hides the item.
					if((length == EAN_13_LENGTH) ||
						(length == UPC_A_LENGTH)) {
						if(!captureBarcode.isVisible()) {
							captureBarcode.setVisible(true);
						}
						
						barcode = edit.toString();
	                    JBLog.debug(TAG, "manual entered barcode = " + barcode);	                    
					}
					else {
						if(captureBarcode.isVisible())
							captureBarcode.setVisible(false);
					}
				}
			}
		};
		barcodeEditText.addTextChangedListener(barcodeWatcher);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    JBLog.debug(TAG, "onDestroy()");
	    contentView = null;
	    menu = null;
	    barcode = null;
	    listener = null;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    JBLog.debug(TAG, "onDestroyView()");
	    
	    WidgetUtil.recycleView(contentView);
	    contentView = null;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
        JBLog.debug(TAG, "onResume");
        listener.setCurrentFragment(this);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		inflater.inflate(R.menu.b, menu);
		// Hidden until the watcher sees a valid length.
		menu.findItem(R.id.IL).setVisible(false);
	}
	
	protected void cancelEntry() {
		if(!entryExists) {
			final EditText barcodeEditText =(EditText)getView().findViewById(R.id.yB);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
			imm.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
	
			getFragmentManager().popBackStack();
            listener.commitFoodScans();
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
				case android.R.id.home:
				    JBLog.debug(TAG, "HOME : Cancel entered barcode manually!");
					cancelEntry();
					break;
				case R.id.IL:
				    JBLog.debug(TAG, "Save entered barcode manually!");	
		            
					final EditText barcodeEditText =(EditText)getView().findViewById(R.id.yB);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
					imm.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
	
					getFragmentManager().popBackStack();
					listener.setTitle(barcode);
					break;
				// Returns to scanning without passing any barcode to the listener.
				case R.id.IN:
				    JBLog.debug(TAG, "GO BACK to SCAN Entry");						
					EditText etext =(EditText)getView().findViewById(R.id.yB);
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
					inputManager.hideSoftInputFromWindow(etext.getWindowToken(), 0);
	
					getFragmentManager().popBackStack();
					break;
		}
		return super.onOptionsItemSelected(item);
	}
}
