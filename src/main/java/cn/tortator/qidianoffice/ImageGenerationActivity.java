/*
 * Reuses the video generation screen unchanged under a separate activity class.
 */
package cn.tortator.qidianoffice;

public final class ImageGenerationActivity extends VideoGenerationActivity {
}
