package au.jallemex.app.interfaces;

import java.util.ArrayList;

/**
 * Result of an upload: done, done with the paths of the uploaded files, or failed.
 */
public interface OnUploadCallBack {
    void onSuccess();
    void onSuccess(ArrayList<String> filePaths);
    void onFailed();
}
