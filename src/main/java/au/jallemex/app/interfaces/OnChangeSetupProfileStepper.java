package au.jallemex.app.interfaces;

/**
 * Lets the steps of the profile setup move the stepper on.
 */
public interface OnChangeSetupProfileStepper {
    void onConfirmServiceStep(boolean isAvailableServices);
    void onConfirmWorkingHours();
}
