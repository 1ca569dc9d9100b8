/*
 * Keeps shifts in insertion order; getShifts returns the live list, so callers' changes show here.
 */
package com.brasatix.biz.timecard;

import java.util.ArrayList;

public class ShiftList {

    ArrayList<Shift> shifts = new ArrayList<>();

    public ArrayList<Shift> getShifts() {
        return shifts;
    }
    
    public void addShift(Shift newShift) {
        shifts.add(newShift);
    }


}
