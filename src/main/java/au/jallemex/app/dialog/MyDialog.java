/*
 * Gathers static factories for four other dialog fragments. Each one creates the fragment, passes
 * the arguments to that dialog's own setter and returns it. No Bundle is used, so the values live
 * only in the new instance.
 */
package au.jallemex.app.dialog;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.newbooking.ServicesResponseNewBooking;
import au.jallemex.app.db.table.Unavailable;

import java.util.Date;

public class MyDialog extends DialogFragment {

    ServicesResponseNewBooking.ServicesNewBookingObject servicesNewBookingObject;


    public static UpdateUnavailableDialog newInstanceOFUpdateUnavailableDialog(Unavailable unavailable, Date date) {
        UpdateUnavailableDialog f = new UpdateUnavailableDialog();
        f.setUpdateUnavailableDialog(unavailable, date);
        return f;
    }

    public static UnavailableDialog newInstanceOFUnavailableDialog(Date date) {
        UnavailableDialog f = new UnavailableDialog();
        f.setUnavailableDialog(date);
        return f;
    }

    /**
     * The return type is only DialogFragment, so callers see the base type.
     */
    public static DialogFragment newInstanceOFDialogConfirmDeleteUnavailable(Unavailable unavailable) {
        DialogConfirmDeleteUnavailable f = new DialogConfirmDeleteUnavailable();
        f.setDialogConfirmDeleteUnavailable(unavailable);
        return f;
    }

    /**
     * The discussion type, its object and the isCallNetwork flag are passed on unchanged.
     */
    public static DialogFragment newInstanceOFDialogDiscussionConfirmDelete(Utils.DiscussionType discussionType, Object object, boolean isCallNetwork) {
        DialogDiscussionConfirmDelete f = new DialogDiscussionConfirmDelete();
        f.setDialogInfo(discussionType, object, isCallNetwork);
        return f;
    }
}
