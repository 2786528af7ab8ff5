package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.ServicesProducts;

/**
 * Called with the product picked from the products list.
 */
public interface OnSelectProducts {
    void onSelectProducts(ServicesProducts servicesProducts);
}
