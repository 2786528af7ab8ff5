package au.jallemex.customer.interfaces;

/**
 * Told when a file download of a message finished, with its status and the message position.
 */
public interface FinishDownloadListener {
    void refreshAfterFinishDownload(String status, int position);
}
