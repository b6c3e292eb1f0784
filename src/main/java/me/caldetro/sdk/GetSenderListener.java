package me.caldetro.sdk;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.Sender;

/**
 * Receives the Sender on success, or an ApiError on failure.
 */
public interface GetSenderListener {
  void onSuccess(Sender sender);

  void onFailure(ApiError error);
}
