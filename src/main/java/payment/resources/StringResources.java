/*
 * Fixed int ids for string resources, named after their resource entries. Ids like these go to
 * Context.getText, as PaymentDialog.setPositiveButtonResource does. They must match the packaged
 * resource table, or the lookup throws Resources.NotFoundException or returns the wrong text.
 */
package payment.resources;

public final class StringResources {
    public static final int dlg_msg_payment_success = 2131755553;
    public static final int dream_sapps_body_authenticating_ing = 2131755554;
    public static final int mids_sapps_header_samsung_in_app_purchase_abb = 2131755580;
    public static final int mids_sapps_header_update_galaxy_apps = 2131755581;
    public static final int mids_sapps_pop_a_new_version_is_available_galaxy_apps_will_be_updated_to_the_latest_version_to_complete_this_purchase = 2131755582;
    public static final int mids_sapps_pop_an_invalid_installation_of_in_app_purchase_has_been_detected_check_and_try_again = 2131755583;
    public static final int mids_sapps_pop_an_invalid_value_has_been_provided_for_samsung_in_app_purchase = 2131755584;
    public static final int mids_sapps_pop_payment_canceled = 2131755585;
    public static final int mids_sapps_pop_unable_to_open_samsung_in_app_purchase_msg = 2131755586;
    public static final int mids_sapps_pop_unknown_error_occurred = 2131755587;
}
