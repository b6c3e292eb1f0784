package me.caldetro.sdk.api.models;

import me.caldetro.sdk.api.ApiError;

/**
 * Failure callback shared by the SDK's listeners.
 */
public interface BaseListener {
  void onFailure(ApiError error);
}
