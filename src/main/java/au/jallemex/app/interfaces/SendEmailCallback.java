package au.jallemex.app.interfaces;

/**
 * The choices of the send email dialog.
 */
public interface SendEmailCallback {
    void sendInvoicePreviewBookingEmail(boolean isInvoice);
    void sendEstimateEmail();
    void sendJobPhotos();
    void sendEmailForms();
}
