package au.jallemex.app.interfaces;

/**
 * Called when a customer property value is added, edited or selected in the properties list.
 */
public interface OnSelectPropertiesField {
    void onAddPropertiesField(int propertyId, int customerPropertyId, String customerPropertyName, String valueExtraDetails);
    void onEditPropertiesField(int customerPropertyId, String customerPropertyName, int propertyId, int position, String valueExtraDetails);
    void onSelectPropertiesField();
}
