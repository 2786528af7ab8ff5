package au.jallemex.app.entities;

import java.util.ArrayList;

/**
 * One hour of the availability list with the start times (slots) that can be booked in it,
 * whether the row is opened, and which of its slots is picked (1 to 4, 0 for none).
 */
public class AvailablePeriod {

    private String start;
    private ArrayList<String> sloats;
    private boolean expand;
    private int selected_slot;

    public AvailablePeriod() {
    }

    public void setStart(String start) {
        this.start = start;
    }

    public ArrayList<String> getSloats() {
        return sloats;
    }

    public void setSloats(ArrayList<String> sloats) {
        this.sloats = sloats;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getSelected_slot() {
        return selected_slot;
    }

    public void setSelected_slot(int selected_slot) {
        this.selected_slot = selected_slot;
    }
}
