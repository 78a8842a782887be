/*
 * Collects Emotion objects in one list: addEmotions appends each given element in order, and
 * getEmotions returns that same list, not a copy.
 */
package com.pridarix.up.teammates;

import com.pridarix.up.datamodel.Emotion;

import java.util.ArrayList;

public class StoreEmotions {
    private ArrayList<Emotion> emotions;

    public StoreEmotions() {
        this.emotions = new ArrayList<>();
    }

    public ArrayList<Emotion> getEmotions() {
        return this.emotions;
    }

    public void addEmotions(ArrayList<Emotion> emotions) {
        for (Emotion emotion: emotions) {
            this.emotions.add(emotion);
        }
    }

}
