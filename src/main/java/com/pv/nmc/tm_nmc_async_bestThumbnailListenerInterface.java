package com.pv.nmc;

/** <p>Receives the result of tm_nmc_common_j.tm_nmc_get_best_thumbnail_uri_async_jni.</p>
 */
public interface tm_nmc_async_bestThumbnailListenerInterface
{
    /**
     * @param nContext         Context the request was made on.
     * @param nAsyncId         Request id.
     * @param strResultUri     URI of the thumbnail, null or empty if none was found.
     * @param strOriginalSize  Size of the original image as "WIDTHxHEIGHT".
     * @param strScaledSize    Size of the scaled image as "WIDTHxHEIGHT".
     * @param nResult          Result code of the request, 0 on success.
     */
    void resultCallback(int nContext, int nAsyncId, String strResultUri, String strOriginalSize, String strScaledSize, int nResult);
}
