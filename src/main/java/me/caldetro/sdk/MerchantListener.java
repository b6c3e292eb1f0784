package me.caldetro.sdk;

import java.util.List;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.models.Merchant;

/**
 * Receives the merchant list on success, or an ApiError on failure.
 */
public interface MerchantListener {
  void onSuccess(List<Merchant> pMerchants);

  void onFailure(ApiError error);
}
