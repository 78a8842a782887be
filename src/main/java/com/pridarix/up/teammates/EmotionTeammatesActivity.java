/*
 * Reads a JSON emotion list from the launching intent's "EMOTION" bundle and parses it into a
 * StoreEmotions object. It then shows that list in an EmotionTeammatesView under a fixed action
 * bar title. If the intent, bundle, JSON string or parsed result is null, no content view is set.
 */
package com.pridarix.up.teammates;

import android.content.Intent;
import android.os.Bundle;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;

public class EmotionTeammatesActivity extends UpActivity
{
    private static final String TAG = "armstrong.profile.EmotionTeammatesActivity";
    private int emotionType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        JBLog.debug(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getBundleExtra("EMOTION");
            if (data != null) {
                final String json = data.getString("EMOTION_LIST", null);

                if (json != null) {
                    StoreEmotions emotionList = (StoreEmotions)new Builder(StoreEmotions.class).createFromJson(json);
                    if (emotionList != null) {
                        // getInt returns 0 when "emotion_type" is absent. The view treats 0 as "no
                        // icon" because it only sets the image for values above 0.
                        emotionType = data.getInt("emotion_type");

                        EmotionTeammatesView profileView = new EmotionTeammatesView(this, emotionType,
                                emotionList.getEmotions());

                        setActionBarTitleRes(R.string.Vu);

                        setContentView(profileView);
                    }
                }
            }
        }            
    }
 
}
