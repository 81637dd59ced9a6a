package com.zoho.zcp.cache.cp.proxy;

/**
 *
 * This ZcpCachePropagationType class is used for cache propagation. Changes in
 * cache are notified to the listeners registered via ZcpCachePublisher, which inform the
 * associated cache holders.
 */
public enum ZcpCachePropagationType {
    // Category Cache
    CATEGORY_CHANGE("CATEGORY_CHANGE"),
    // Redis Configurations
    REDIS_POOL_REINIT("REDIS_POOL_REINIT"),
    // Shard Template
    SHARD_TEMPLATE_RELOAD("SHARD_TEMPLATE_RELOAD");


    private String type;

    /**
     * Listeners receive this string in onChange, so it must stay stable even if a constant is
     * renamed.
     */
    ZcpCachePropagationType(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
