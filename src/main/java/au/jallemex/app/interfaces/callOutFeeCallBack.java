package au.jallemex.app.interfaces;

/**
 * Hands the call out fee chosen in the failed job dialog back to the finish job screen.
 */
public interface callOutFeeCallBack {
    void setCallOutFee(int callOutFee);
}
