package me.caldetro.sdk;

import me.caldetro.sdk.api.ApiError;

/**
 * Success carries no payload; failures arrive as an ApiError.
 */
public interface PaypalListener {
  void onSuccess();

  void onFailure(ApiError error);
}
