package me.caldetro.sdk;

import java.util.List;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.models.Stats;

/**
 * Receives the stats list on success, or an ApiError on failure.
 */
public interface ClickstatsListener {
  void onSuccess(List<Stats> pStats);

  void onFailure(ApiError error);
}
