/*
 * Holds a named LED entry as a name plus two start/end pairs of doubles, hscan and vscan, which
 * are set once in the constructor and read through getters or formatted by toString.
 */
package com.almelia.bobdroid;

public class LEDItem {
    private String name;
    private double hscan_start;
    private double hscan_end;
    private double vscan_start;
    private double vscan_end;

    /**
     * Values are stored exactly as given. There is no check that a start lies below its end, or
     * that name is non-null.
     */
    public LEDItem(String name, double hscan_start, double hscan_end, double vscan_start, double vscan_end) {
        this.name = name;
        this.hscan_start = hscan_start;
        this.hscan_end = hscan_end;
        this.vscan_start = vscan_start;
        this.vscan_end = vscan_end;
    }

    public String getName() {
        return name;
    }

    public double getHscanStart() {
        return hscan_start;
    }

    public double getHscanEnd() {
        return hscan_end;
    }

    public double getVscanStart() {
        return vscan_start;
    }

    public double getVscanEnd() {
        return vscan_end;
    }

    @Override
    public String toString(){
        // For example, new LEDItem("a", 0.0, 1.0, 0.5, 0.75) gives "Name: a Hscan Start: 0.0 Hscan
        // End: 1.0 Vscan Start: 0.5 Vscan End: 0.75", and a null name prints as "null".
        String out = "Name: " + this.name + " Hscan Start: " + this.hscan_start +
                     " Hscan End: " + this.hscan_end + " Vscan Start: " + this.vscan_start +
                     " Vscan End: " + this.vscan_end;
        return out;
    }


}
