/*
 * Compile-time feature switches that turn app sections on or off: a few flags are set by hand and
 * the rest are derived from them, so the right-drawer and settings entries follow the activities
 * tab. All are static final boolean constants built from literals, so Java inlines their values
 * into the code that reads them, and any code using them must be recompiled after a change.
 */
package com.quavivia.mobile.rehau.coredata;

public class SwitchConstants {

    // unique functionality converting switch
    @SuppressWarnings("unused")
    public static final boolean isUserOfSecondaryType       = false;

    // user data
    public static final boolean isUserProfileAvailable      = true;
    public static final boolean isMainTabAvailable			= true;
    public static final boolean isCheckinTabAvailable       = false;
    public static final boolean isScanTabAvailable          = true;
    public static final boolean isMyCompanyTabAvailable     = true;
    public static final boolean isSpendTabAvailable         = false;
    public static final boolean isPrizesTabAvailable        = true;
    // - MainActivity left drawer
    public static final boolean isLeftDrawerAvailable       = true;

    /**
     * True if either the check-in tab or the spend tab is enabled; with both false, as now, every
     * flag derived from it below is false as well.
     */
    public static final boolean isActivitiesTabAvailable = isCheckinTabAvailable || isSpendTabAvailable;
    /**
     * True only when check-in, spend and my-company tabs are all off; with isMyCompanyTabAvailable
     * true this is currently false.
     */
    public static final boolean isRightDrawerAvailable = !isCheckinTabAvailable && !isSpendTabAvailable && !isMyCompanyTabAvailable;

    // right drawer setup
    public static final boolean isFavouriteSectionAvailable = isActivitiesTabAvailable;
    /**
     * These saved-item entries, like the sharing, settings and other sections below, simply copy
     * isActivitiesTabAvailable, so enabling check-in or spend turns them all on together.
     */
    public static final boolean isSavedEventsTabAvailable = isActivitiesTabAvailable;
    public static final boolean isSavedRewardsTabAvailable = isActivitiesTabAvailable;
    public static final boolean isSavedNewsTabAvailable = isActivitiesTabAvailable;
    public static final boolean isSavedOffersTabAvailable = isActivitiesTabAvailable;
    public static final boolean isUsedOffersTabAvailable = isActivitiesTabAvailable;

    public static final boolean isSharingSectionAvailable = isActivitiesTabAvailable;
    public static final boolean isSharingFacebookAvailable = isActivitiesTabAvailable;
    public static final boolean isSharingTwitterAvailable = isActivitiesTabAvailable;

    public static final boolean isSettingsSectionAvailable = isActivitiesTabAvailable;
    public static final boolean isSettingsPolicyAvailable = isActivitiesTabAvailable;
    public static final boolean isSettingsTermsAvailable = isActivitiesTabAvailable;
    public static final boolean isSettingsContactUsAvailable = isActivitiesTabAvailable;
    public static final boolean isSettingsAboutUsAvailable = isActivitiesTabAvailable;
    public static final boolean isSettingsLogoutAvailable = isActivitiesTabAvailable;

    public static final boolean isOtherSectionAvailable = isActivitiesTabAvailable;
    @SuppressWarnings("unused")
    public static final boolean isExtendedProfileAvailable = isActivitiesTabAvailable;

    @SuppressWarnings("unused")
    public static final boolean isPlumberPrincipalAvailable = true;

    @SuppressWarnings("unused")
    public static final boolean isVersionSectionAvailable = isActivitiesTabAvailable;

    /**
     * Set directly rather than derived, so it stays on whatever the tab switches say.
     */
    public static final boolean isPlumberLinksAvailable = true;

    // use map view for products
    @SuppressWarnings("unused")
    public static final boolean isProductMapViewAvailable = true;
}
