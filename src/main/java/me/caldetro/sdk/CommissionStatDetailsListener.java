package me.caldetro.sdk;

import java.util.List;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.models.Commission;

/**
 * Receives commission details on success, or an ApiError on failure.
 */
public interface CommissionStatDetailsListener {
  void onSuccess(List<Commission> pCommissions);

  void onFailure(ApiError error);
}
