package me.caldetro.sdk;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.models.Earnings;

/**
 * Receives the earnings object on success, or an ApiError on failure.
 */
public interface EarningsListenter {
  void onSuccess(Earnings earnings);

  void onFailure(ApiError error);
}
