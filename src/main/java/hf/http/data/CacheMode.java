/*
 * Enumerates the cache strategies a request may follow, from network-only to cache-only and mixes
 * of both.
 */
package hf.http.data;

public enum CacheMode {
    REQUEST_NETWORK_FAILED_READ_CACHE, // 请求网络获取失败，读取缓存
    NONE_CACHE_REQUEST_NETWORK, // 不使用缓存，只从网络获取
    ONLY_READ_CACHE, // 只读取缓存
    ONLY_REQUEST_NETWORK, // 只从网络获取
    CACHE_THEN_REQUEST_NETWORK, // 有缓存先展示，再请求查看是否有缓存更新，即请求2次
    REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE, // 请求网络，未修改，响应304，读取缓存
    REQUEST_NETWORK_BY_CACHE,
}
