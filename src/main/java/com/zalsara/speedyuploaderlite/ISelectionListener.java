/*
 * Callback interface that reports a selected or deselected state as one boolean.
 */
package com.zalsara.speedyuploaderlite;

public interface ISelectionListener 
{
	public abstract void onSelectedListener(boolean isSelected);
}
