/*
 * Immutable value holding a popup entry's label, icon resource, caller-chosen id and enabled flag;
 * PopupMenu reads the label, icon and flag, while the id is only returned by getId.
 */
package com.zalsara.popupmenu;

public class PopupMenuItem {
    private String _name;
    private int _img;
    private int _id;
    private boolean _enabled;


    public PopupMenuItem(String name, int icon, int id, boolean enabled) {
        _name = name;
        _img = icon;
        _id = id;
        _enabled = enabled;
    }

    public String getName() {
        return _name;
    }

    public int getImg() {
        return _img;
    }
    
    public int getId() {
        return _id;
    }
    
    public boolean getEnabled() {
    	return _enabled;
    }
}
