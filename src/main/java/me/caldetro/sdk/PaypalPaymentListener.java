package me.caldetro.sdk;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.models.PaypalCredentials;

/**
 * Receives PayPal credentials on success, or an ApiError on failure.
 */
public interface PaypalPaymentListener {
  void onSuccess(PaypalCredentials credentials);

  void onFailure(ApiError error);
}
