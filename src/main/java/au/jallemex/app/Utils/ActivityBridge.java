package au.jallemex.app.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Hands a bundle to the next screen without putting it in the intent, whose size is limited. The
 * bundle is written to a file in the cache folder and the intent carries only the file's key; the
 * receiving screen reads it back once and the file is deleted.
 */
public class ActivityBridge {

    private static final String EXTRA_BRIDGE_KEY = "activity_bridge_key";
    private static final String BRIDGE_FOLDER = "activity_bridge";

    private Context context;

    public ActivityBridge(Context context) {
        this.context = context;
    }

    public void putData(Bundle bundle, Intent intent) {
        try {
            File folder = new File(context.getCacheDir(), BRIDGE_FOLDER);
            if (!folder.exists())
                folder.mkdirs();
            String key = UUID.randomUUID().toString();
            FileOutputStream out = new FileOutputStream(new File(folder, key));
            try {
                out.write(CustomerSharedPreferenceConstant.bundleToBytes(bundle));
            } finally {
                out.close();
            }
            intent.putExtra(EXTRA_BRIDGE_KEY, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bundle put for this intent, or null when the intent came without one.
     */
    public Bundle getData(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_BRIDGE_KEY) == null)
            return null;
        File file = new File(new File(context.getCacheDir(), BRIDGE_FOLDER), intent.getStringExtra(EXTRA_BRIDGE_KEY));
        if (!file.exists())
            return null;
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0)
                        break;
                    read += count;
                }
            } finally {
                in.close();
                file.delete();
            }
            return CustomerSharedPreferenceConstant.bytesToBundle(bytes, context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
