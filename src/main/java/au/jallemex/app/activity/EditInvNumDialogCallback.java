package au.jallemex.app.activity;

/**
 * Hands the invoice number entered in EditInvNumDialog back to the booking screen, with the dialog
 * so the screen can close it or show a message in it.
 */
public interface EditInvNumDialogCallback {
    void returnInvoiceNum(String invoiceNum, EditInvNumDialog dialog);
}
