package au.jallemex.app.models;

/**
 * The rate the customer gave to one rating tag, with the tag's id and name.
 */
public class RatingObject {

    private float rate;
    private int tag_id;
    private String name;

    public RatingObject(float rate, int tag_id, String name) {
        this.rate = rate;
        this.tag_id = tag_id;
        this.name = name;
    }

    public float getRate() {
        return rate;
    }

    public int getTag_id() {
        return tag_id;
    }

    public String getName() {
        return name;
    }
}
