package au.jallemex.customer.entities;

/**
 * One day of the week in a repeat-days list: the name shown, the name the web service expects
 * (e.g. "mon"), its id, whether it is ticked, and whether it may be ticked (days are enabled
 * unless made otherwise).
 */
public class WeekDays {

    private int id;
    private String display_name;
    private String backend_name;
    private boolean selected;
    private boolean enable = true;

    public WeekDays() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getBackend_name() {
        return backend_name;
    }

    public void setBackend_name(String backend_name) {
        this.backend_name = backend_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnable() {
        return enable;
    }
}
