package spider.szc;

/**
 * Stand-in for the camera SDK's callback interface (the vendor's native SDK is not available).
 * The stand-in's worker threads call it as the SDK would: dimensionChanged once, then per frame
 * getColorBuffer / fill (RGB565, two pixels per int) / frameReady, onProgress during playback,
 * and allocateAudioBuffer / audioReady for live audio (16-bit mono 8 kHz PCM).
 */
public interface ColorArray {
	void onProgress(int thousandth, int milliseconds);

	boolean dimensionChanged(int width, int height);

	int[] getColorBuffer();

	void frameReady();

	byte[] allocateAudioBuffer();

	void audioReady(int len);
}
