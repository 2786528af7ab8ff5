// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart v2 API, not served by any registry).
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
