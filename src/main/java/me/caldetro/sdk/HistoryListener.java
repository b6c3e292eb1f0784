package me.caldetro.sdk;

import java.util.List;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.models.History;

/**
 * Receives the history list on success, or an ApiError on failure.
 */
public interface HistoryListener {
  void onSuccess(List<History> pHistory);

  void onFailure(ApiError error);
}
