/*
 * Fixed int color resource ids; PaymentDialog resolves text_accent to tint its buttons.
 */
package payment.resources;

public final class ColorResources {

    public static final int text_accent = 2131099872;
    public static final int text_common = 2131099873;

}
