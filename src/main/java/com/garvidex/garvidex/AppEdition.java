package com.garvidex.garvidex;

/**
 * The edition this build is: the premium build is the PRO edition. The free edition's limits are
 * checked against it (AppUtils.isFreeVersion / isProVersion).
 */
public final class AppEdition {

    public enum Edition {FREE, PRO}

    /**
     * Compared by identity with == across the app; this build is fixed at PRO.
     */
    public static final Edition edition = Edition.PRO;

    private AppEdition() {
    }
}
