package com.pv.nmc;

/** <p>Generates thumbnails for the embedded server.</p>
 * @see tm_nmc_common_j#registerTwonkyThumbnailGenerator
 */
public interface tm_nmc_thumbnailGeneratorInterface
{
    /** Writes a thumbnail of a video file; returns 0 on success. */
    int generateVideoThumbnail(String infile, String outfile, int width, int height, int params);

    /** Writes a thumbnail of an image file, turned by rotation degrees; returns 0 on success. */
    int generateImageThumbnail(String infile, String outfile, int width, int height, int rotation);
}
