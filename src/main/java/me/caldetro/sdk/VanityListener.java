package me.caldetro.sdk;

import me.caldetro.sdk.api.models.BaseListener;
import me.caldetro.sdk.models.Vanity;

/**
 * Receives the vanity link on success, or an ApiError on failure.
 */
public interface VanityListener extends BaseListener {
  void onSuccess(Vanity vanity);
}
