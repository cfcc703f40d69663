/*
 * A stateless singleton that inserts one row per impression into promotion_impression. Each call
 * opens its own helper and closes it.
 */
package com.igaworks.adbrixtracersdk.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * Promotion impressions whose tracking failed, kept to be sent again.
 */
public class CPEPromotionImpressionDAO {
    private static final CPEPromotionImpressionDAO instance = new CPEPromotionImpressionDAO();

    public static CPEPromotionImpressionDAO getInstance() {
        return instance;
    }

    /**
     * A plain insert: the same impression stored twice makes two rows.
     */
    public void setImpressionData(Context context, int campaignKey, int resourceKey, String spaceKey, String createdAt) {
        ContentValues values = new ContentValues();
        values.put("campaign_key", campaignKey);
        values.put("resource_key", resourceKey);
        values.put("space_key", spaceKey);
        values.put("created_at", createdAt);
        TracerDBHelper helper = new TracerDBHelper(context);
        helper.getWritableDatabase().insert(TracerDBHelper.PROMOTION_IMPRESSION, null, values);
        helper.close();
    }
}
