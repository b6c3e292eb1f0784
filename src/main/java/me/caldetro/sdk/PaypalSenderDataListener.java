package me.caldetro.sdk;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.models.PaypalSenderData;

/**
 * Receives PayPal sender data on success, or an ApiError on failure.
 */
public interface PaypalSenderDataListener {
  void onSuccess(PaypalSenderData senderData);

  void onFailure(ApiError error);
}
