/*
 * Base for a settings-style row with a title, a subtitle, a state indicator and an optional
 * expandable content area. Subclasses decide through isExpandable whether a tap toggles that area,
 * and they receive onContentSelected. The constructors read title and subtitle from XML
 * attributes, inflate the row into this view and register it as its own click listener. Expansion
 * state is simply the content area's visibility, and enabled state is pushed down to the title,
 * subtitle and indicator views.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public abstract class EditItemVIew extends LinearLayout implements View.OnClickListener {
    public static final int DEFAULT_TYPE = 0;
    
    private int type;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout expandableContent;
    private ImageView indicatorView;
    
    public EditItemVIew(Context context) {
        super(context);        
        init(null);
    }
    
    public EditItemVIew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    public EditItemVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        String title = null;
        String subtitle = null;
        if(attrs != null) {
            // Indices 0, 1 and 2 of the dZ styleable hold the type, title and subtitle; recycling
            // in finally frees the TypedArray even if reading fails.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.dZ, 0, 0);
            try {
                type = a.getInt(0, DEFAULT_TYPE);
                title = a.getString(1);
                subtitle = a.getString(2);
            } finally {
                a.recycle();
            }
        }
        
        WidgetUtil.inflateWithFont(getContext(), R.layout.bZ, this);
        titleView = (TextView)this.findViewById(R.id.Pl);
        subtitleView = (TextView)this.findViewById(R.id.RJ);
        expandableContent = (LinearLayout)this.findViewById(R.id.iC);
        indicatorView = (ImageView)this.findViewById(R.id.rO);
        
        
        WidgetUtil.applyDefaultTypeface(getContext(), this);
        
        setTitle(title);
        setSubtitle(subtitle);
                
        // The row handles its own clicks, so a later external setOnClickListener call replaces
        // this behaviour.
        this.setOnClickListener(this);
        
        
    }
        
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void setSubtitle(String title) {
        subtitleView.setText(title);
    }
    
    public TextView getTitleView() {
        return titleView;
    }
    
      public TextView getSubtitleView() {
        return subtitleView;
    }
    
    public LinearLayout getExpandableContent() {
        return expandableContent;
    }
    
    @Override
    public void onClick(View v) {
        
        
        // Disabled rows are detected through the subtitle, because setEnabled here records the
        // state on the child views and does not call super.
        if(!subtitleView.isEnabled()) return;
        
        if(!isExpandable()) {
            onContentSelected();
        } else {
            // An expanded row collapses without calling onContentSelected; a collapsed one expands
            // and then calls it, and a non-expandable row only calls it.
            if(isExpanded()) {
                collapse();
            } else {
                expand();
                onContentSelected();
            }
        }
    }
        
    public void expand() {
        if(!isExpanded()) {
            expandableContent.setVisibility(View.VISIBLE);
        }
    }
    
    public void collapse() {
        if(isExpanded()) {
            expandableContent.setVisibility(View.GONE);
        }
    }
    
    public boolean isExpanded() {
        return (expandableContent.getVisibility() == View.VISIBLE);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);        
        // INVISIBLE rather than GONE keeps the indicator's space in the layout while the row is
        // disabled.
        indicatorView.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
        if(!enabled) {
            // Disabling also closes any open content.
            if(isExpanded()) {
                collapse();
            }
        }
    }
    
    public void setErrorState(boolean enable) {
        int color;
        if(enable) {
            color = Color.RED;
            subtitleView.setTextColor(color);
            titleView.setTextColor(color);
        } else {
            // Clearing the error restores the N and M colour resources, not any colour set earlier
            // through the view getters.
            subtitleView.setTextColor(getContext().getResources().getColor(R.color.N));
            titleView.setTextColor(getContext().getResources().getColor(R.color.M));
            
        }
    }
    
    public abstract void onContentSelected();
    public abstract boolean isExpandable();

}
