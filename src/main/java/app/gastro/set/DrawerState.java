/*
 * Maps integer drawer codes to states, each paired with a display string resource.
 */
package app.gastro.set;

import pl.com.galnolix.android.androbonownik.R;

public enum DrawerState {
    pml0_Closed(0, R.string.drawer_state_closed),
    pml1_Open(1, R.string.drawer_state_open),
    pml2_OpenWithCard(2, R.string.drawer_state_open_with_card);

    private final int code;
    private final int resourceId;

    private DrawerState(int code, int resourceId) {
        this.code = code;
        this.resourceId = resourceId;
    }

    /**
     * Any code not listed falls back to pml0_Closed, so fromCode(5) returns the closed state.
     */
    public static DrawerState fromCode(int srcCode) {
        for (DrawerState drawerState : values()) {
            if (drawerState.code == srcCode) {
                return drawerState;
            }
        }

        return DrawerState.pml0_Closed;
    }

    public int getCode() {
        return this.code;
    }
}
