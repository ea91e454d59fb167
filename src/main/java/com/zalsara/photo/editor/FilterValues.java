package com.zalsara.photo.editor;

/**
 * Keep track of parameter values for the various image
 * processing filters (contrast, brightness etc).
 */
public class FilterValues {
    private int mCurrentValue;
    private int mMinValue;
    private int mMaxValue;
    private int mEffectId;
    
    public FilterValues() {
    }
    
    /**
     * @param minValue Smallest allowed value
     * @param maxValue Largest allowed value
     */
    public void init(int minValue, int maxValue, int id) {
    	mMinValue = minValue;
    	mMaxValue = maxValue;
    	mEffectId = id;
    }
    
    public void setCurrentValue(int value) {
    	mCurrentValue = value;
    }
    
    public int getCurrentValue() { return mCurrentValue; }
    public int getMin() { return mMinValue; }
    public int getMax() { return mMaxValue; }
    
    /**
     * Seek bar span across both sides of zero. For example, min -100 and max 100 give 200.
     */
    public int getMaxSeekbarValue() {
    	return (Math.abs(mMinValue) + mMaxValue);
    }
    
    /**
     * Midpoint of the seek bar. For -100..100 this is 100, which calculateValue maps to 0.
     */
    public int getNeutral() {
    	return getMaxSeekbarValue() / 2;
    }
    
    public int getEffectId() { 
    	return mEffectId; 
    }

}
