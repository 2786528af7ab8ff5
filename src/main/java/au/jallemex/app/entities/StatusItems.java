package au.jallemex.app.entities;

/**
 * One entry of the profile status list: its name, its icon text and the colour resource it is
 * drawn in.
 */
public class StatusItems {

    private String name;
    private String icon;
    private int color;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }
}
