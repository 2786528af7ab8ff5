package au.jallemex.app.interfaces;

/**
 * Called with the company the user picked and the role the user has there.
 */
public interface OnSelectedCompany {
    void onSelectedCompany(int companyId, String userRole);
}
