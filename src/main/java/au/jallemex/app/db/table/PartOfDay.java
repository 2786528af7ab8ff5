package au.jallemex.app.db.table;

/**
 * A named part of the day with its 24-hour "HH:mm" begin and end, offered in a spinner; toString
 * gives the name.
 */
public class PartOfDay {

    private String part;
    private String begin;
    private String end;

    public PartOfDay() {
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return part;
    }
}
