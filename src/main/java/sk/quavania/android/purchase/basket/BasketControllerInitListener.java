/*
 * A single callback without arguments, signalling that initialisation has completed.
 */
package sk.quavania.android.purchase.basket;

/**
 * Hears that BasketController.InitBuilder.build has finished and the controller can be used.
 */
public interface BasketControllerInitListener {

    void onInitFinished();
}
