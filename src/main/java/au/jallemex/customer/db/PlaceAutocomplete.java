package au.jallemex.customer.db;

/**
 * A single autocomplete prediction from the Places client: the place id, the whole address and
 * its two display lines.
 */
public class PlaceAutocomplete {

    public CharSequence placeId;
    public CharSequence full_address;
    public CharSequence primary_address;
    public CharSequence secondary_address;

    public PlaceAutocomplete(CharSequence placeId, CharSequence full_address, CharSequence primary_address, CharSequence secondary_address) {
        this.placeId = placeId;
        this.full_address = full_address;
        this.primary_address = primary_address;
        this.secondary_address = secondary_address;
    }
}
