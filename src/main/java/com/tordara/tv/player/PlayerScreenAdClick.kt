package com.tordara.tv.player

import com.tordara.tv.data.Ad
import com.tordara.tv.data.Api

/** Reports an ad click; failures are ignored. */
internal suspend fun reportAdClick(ad: Ad) {
    // The result is discarded; callers cannot tell whether the report succeeded.
    runCatching { Api.service.adClick(ad.id) }
}
