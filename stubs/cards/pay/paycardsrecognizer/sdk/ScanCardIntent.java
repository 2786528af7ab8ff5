// Stand-in for the PayCards card recognizer (cards.pay:paycardsrecognizer), which no registry serves.
// The Intent names the recognizer's scan screen, which does not exist on this host; a scan result
// comes back as a Card under the extra "RESULT_PAYCARDS_CARD".
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

public class ScanCardIntent {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Intent build() {
            return new Intent().setClassName(context, "cards.pay.paycardsrecognizer.sdk.ScanCardActivity");
        }
    }
}
