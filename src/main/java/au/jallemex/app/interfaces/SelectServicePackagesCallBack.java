package au.jallemex.app.interfaces;

import au.jallemex.app.api.respone.ServicePackage;

/**
 * Result of picking a service package.
 */
public interface SelectServicePackagesCallBack {
    void onSuccess(ServicePackage servicePackage);
    void onFailed();
}
