package com.almelia.bobdroid;

import java.io.Serializable;

/**
 * Holds one named mood entry of three color ints that the adapter's picker edits in place; it is
 * Serializable so that whole entries can be stored or passed as one object.
 */
public class MoodColorItem implements Serializable
{
	/**
	 * Fixed so that serialized entries stay readable while the class's fields stay compatible.
	 */
	private static final long serialVersionUID = -8258199360477429075L;
	private String colorName;
    
    /**
     * Package-private and mutable, so other classes in the package can change colors without going
     * through the setters.
     */
    int color1 = 0;
    int color2 = 0;
    int color3 = 0;

    public MoodColorItem(String name, int colorValue1, int colorValue2, int colorValue3) {
        super();
        colorName = name;
        color1 = colorValue1;
        color2 = colorValue2;
        color3 = colorValue3;
    }


    public String getColorName() {
        return colorName;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }
    
    public int getColor3() {
        return color3;
    }
    
    
    
    public void setColor1(int col)
    {
    	color1 = col;
    }
    
    public void setColor2(int col)
    {
    	color2 = col;
    }
    
    public void setColor3(int col)
    {
    	color3 = col;
    }
}
