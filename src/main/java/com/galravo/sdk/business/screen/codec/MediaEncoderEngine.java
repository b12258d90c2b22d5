/*
 * Turns a MediaProjection into an MP4 file on a thread of its own. setMediaEncoder must come
 * before start, which runs record on that thread. record builds the encoders, muxer and virtual
 * displays, then loops feeding microphone sound and draining the encoders until stop sets the
 * flag. drain holds encoded samples in mPendingSamples until every expected track has its format
 * and the muxer has started. screenShot may run on another thread while recording, sharing the
 * ImageReader through a volatile field and a lock on the engine. onEncoderEnd comes only after
 * everything has been released.
 */
package com.galravo.sdk.business.screen.codec;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.galravo.base.util.StFileUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the screen of a MediaProjection into an MP4 file with MediaCodec and MediaMuxer: an H.264
 * encoder fed by a virtual display through its input surface, and, when asked, an AAC encoder fed
 * by the microphone. A second virtual display mirrors the screen into an ImageReader for
 * screenShot. All recording work runs on one thread of its own, which calls the listener.
 */
public class MediaEncoderEngine {
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    // The same settings as ScreenRecordHelper's MediaRecorder: about 1 Mbit/s at 24 frames per
    // second, mono AAC at 16 kHz and 64 kbit/s.
    private static final int VIDEO_BIT_RATE = 1024 * 1024;
    private static final int FRAME_RATE = 24;
    private static final int SAMPLE_RATE = 16000;
    private static final int AUDIO_BIT_RATE = 64000;
    /**
     * Each dequeue waits at most 10 ms, so when the encoders are idle the record loop soon gets
     * back to checking mStopRequested.
     */
    private static final long TIMEOUT_US = 10_000;
    /** How long the encoders may take to hand back their last buffers once input has ended. */
    private static final long END_TIMEOUT_MS = 3000;

    private final IEncoderListener mListener;
    private MediaEncoderInfo mMediaEncoderInfo;
    /**
     * Written by the caller's thread in stop and start, and read by the recording thread, hence
     * volatile.
     */
    private volatile boolean mStopRequested;
    /**
     * Published by the recording thread once the mirror display exists and cleared first in its
     * cleanup; screenShot reads it from other threads.
     */
    private volatile ImageReader mImageReader;
    private MediaMuxer mMuxer;
    /**
     * 1 for video only and 2 with audio; the muxer starts when mTracksAdded reaches this number.
     */
    private int mTracksExpected;
    private int mTracksAdded;
    private boolean mMuxerStarted;
    /**
     * Counts samples actually handed to the muxer; a count of 0 at the end turns the recording
     * into a failure.
     */
    private int mSamplesWritten;
    /** Samples that came out before every track was known, written once the muxer starts. */
    private final List<Sample> mPendingSamples = new ArrayList<>();

    /**
     * Every engine event goes to this listener, so it must not be null.
     */
    public MediaEncoderEngine(IEncoderListener listener) {
        mListener = listener;
    }

    /**
     * record reads this once when its thread begins, so setting it during a recording affects only
     * the next one.
     */
    public void setMediaEncoder(MediaEncoderInfo mediaEncoderInfo) {
        mMediaEncoderInfo = mediaEncoderInfo;
    }

    public void start() {
        mStopRequested = false;
        // record runs on this new thread, so every listener call arrives off the caller's thread.
        new Thread(this::record, "MediaEncoderEngine").start();
    }

    /**
     * Ends the recording; onEncoderEnd follows once the file is finished.
     */
    public void stop() {
        // Only raises the flag: the loop in record ends after its current drain passes, then the
        // encoders are flushed for up to END_TIMEOUT_MS.
        mStopRequested = true;
    }

    /**
     * Saves the latest mirrored frame as an image file. Nothing is saved before the recording has
     * started or when no frame has arrived yet.
     */
    public void screenShot(String outPath) {
        // Read into a local once, so that the null check and the use below see the same reader
        // even if record clears the field meanwhile.
        ImageReader reader = mImageReader;
        if (reader == null) {
            return;
        }
        Bitmap bitmap;
        // record closes the reader under the same lock, so a frame is never copied while the
        // reader is being closed.
        synchronized (this) {
            Image image;
            try {
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                return;
            }
            if (image == null) {
                return;
            }
            // RGBA_8888 images have a single plane holding all four channels.
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            // Rows may be padded past width * pixelStride; the bitmap takes them whole and is then
            // cut back to the image size.
            int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
            // Example: width 720 and pixelStride 4 with rowStride 3072 give a rowPadding of 192
            // bytes, so the padded bitmap is 720 + 48 = 768 pixels wide.
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height,
                    Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            // Closing the image returns it to the reader, which holds at most two, so later frames
            // can keep arriving.
            image.close();
            bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        }
        // The file is written outside the lock, so slow disk work never holds up the reader's
        // cleanup.
        StFileUtil.getInstance().saveBitmap2File(bitmap, outPath);
    }

    private void record() {
        MediaEncoderInfo info = mMediaEncoderInfo;
        MediaProjection projection = info.getMediaProjection();
        Track video = null;
        Track audio = null;
        AudioRecord mic = null;
        Surface inputSurface = null;
        VirtualDisplay display = null;
        VirtualDisplay imageDisplay = null;
        ImageReader reader = null;
        int code = 0;
        String msg = "";
        // These are reset for each run, so a second recording with the same engine starts with no
        // tracks or samples left over.
        mMuxerStarted = false;
        mSamplesWritten = 0;
        mTracksAdded = 0;
        mPendingSamples.clear();
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, info.getWidth(), info.getHeight());
            // The surface color format makes the encoder take frames from its input surface
            // instead of from byte buffers.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // An I-frame interval of 1 second gives a key frame about every 24 frames.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video = new Track(MediaCodec.createEncoderByType(VIDEO_MIME));
            video.codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The MediaCodec API requires the input surface to be created after configure and
            // before start.
            inputSurface = video.codec.createInputSurface();
            if (info.isRecordAudio()) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                audio = new Track(MediaCodec.createEncoderByType(AUDIO_MIME));
                audio.codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Mono 16-bit PCM, with a buffer of at least 4096 bytes even when the device's
                // minimum is smaller.
                mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
            }
            // Creates the output file at videoPath; nothing is written to it until the muxer
            // starts.
            mMuxer = new MediaMuxer(info.getVideoPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTracksExpected = audio == null ? 1 : 2;
            mListener.onEncoderReady();

            // Draws the mirrored screen straight into the encoder's input surface, so video needs
            // no feeding here.
            display = projection.createVirtualDisplay("ScreenRecord", info.getWidth(), info.getHeight(),
                    info.getDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
            // A second display at the same size feeds the ImageReader, which keeps up to two RGBA
            // frames for screenShot.
            reader = ImageReader.newInstance(info.getWidth(), info.getHeight(), PixelFormat.RGBA_8888, 2);
            imageDisplay = projection.createVirtualDisplay("ScreenShot", info.getWidth(), info.getHeight(),
                    info.getDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
            // The reader is published only after its display exists, so screenShot never sees a
            // reader with no source.
            mImageReader = reader;
            video.codec.start();
            if (audio != null) {
                audio.codec.start();
                mic.startRecording();
            }
            mListener.onEncoderStart();

            // Each pass feeds and drains audio, then drains video; every drain returns once its
            // encoder has nothing ready.
            while (!mStopRequested) {
                if (audio != null) {
                    feedAudio(audio, mic, false);
                    drain(audio);
                }
                drain(video);
            }
            // Ends the surface-fed video stream; the audio stream is ended instead by an empty
            // buffer carrying the end-of-stream flag.
            video.codec.signalEndOfInputStream();
            if (audio != null) {
                feedAudio(audio, mic, true);
            }
            long end = System.currentTimeMillis() + END_TIMEOUT_MS;
            // Stops once both tracks have seen end of stream, or after END_TIMEOUT_MS, whichever
            // comes first.
            while (!(video.ended && (audio == null || audio.ended)) && System.currentTimeMillis() < end) {
                drain(video);
                if (audio != null) {
                    drain(audio);
                }
            }
            if (mSamplesWritten == 0) {
                throw new IllegalStateException("没有录到画面");
            }
            // Stopping the muxer finishes the MP4 file; it is only reached when samples were
            // written.
            mMuxer.stop();
        } catch (Exception e) {
            code = 1;
            // Any failure reports code 1, and the message becomes the text "null" when the
            // exception has none.
            msg = String.valueOf(e.getMessage());
        } finally {
            // Cleared before anything is released, so a new screenShot call returns at once
            // instead of using a closing reader.
            mImageReader = null;
            if (mic != null) {
                mic.release();
            }
            release(video);
            release(audio);
            if (display != null) {
                display.release();
            }
            if (imageDisplay != null) {
                imageDisplay.release();
            }
            synchronized (this) {
                if (reader != null) {
                    reader.close();
                }
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (mMuxer != null) {
                try {
                    mMuxer.release();
                } catch (Exception ignored) {
                    // The muxer was never started; there is nothing left to free.
                }
                mMuxer = null;
            }
            if (projection != null) {
                // The projection is ended here, so each recording needs a new one in its
                // MediaEncoderInfo.
                projection.stop();
            }
        }
        // Runs after all cleanup, for success and failure alike.
        mListener.onEncoderEnd(code, msg);
    }

    /**
     * Hands one buffer of microphone sound to the audio encoder, or the end of the stream.
     */
    private void feedAudio(Track audio, AudioRecord mic, boolean end) {
        // When no input buffer frees up within 10 ms, this pass feeds nothing.
        int index = audio.codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = audio.codec.getInputBuffer(index);
        buffer.clear();
        // A negative error from read counts as 0 bytes, and the end call always queues 0 bytes
        // with the end-of-stream flag.
        int read = end ? 0 : Math.max(mic.read(buffer, buffer.capacity()), 0);
        // Stamped with the time the sound was heard, the clock the screen frames use as well.
        long ptsUs = System.nanoTime() / 1000 - read / 2 * 1_000_000L / SAMPLE_RATE;
        // Keeps input times strictly increasing; the first buffer passes because inputPtsUs starts
        // at -1.
        audio.inputPtsUs = Math.max(ptsUs, audio.inputPtsUs + 1);
        audio.codec.queueInputBuffer(index, 0, read, audio.inputPtsUs,
                end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /**
     * Moves what the encoder has produced into the muxer.
     */
    private void drain(Track track) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Loops until the encoder has nothing ready or the track has ended, so one call empties
        // everything available.
        while (!track.ended) {
            int index = track.codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Returning here gives the other track and the stop check their turn.
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track.index = mMuxer.addTrack(track.codec.getOutputFormat());
                // With audio, the first format raises the count to 1 and the second to 2, which
                // starts the muxer and flushes the held samples in arrival order.
                if (++mTracksAdded == mTracksExpected) {
                    mMuxer.start();
                    mMuxerStarted = true;
                    for (Sample sample : mPendingSamples) {
                        mMuxer.writeSampleData(sample.track.index, ByteBuffer.wrap(sample.data), sample.info);
                        mSamplesWritten++;
                    }
                    mPendingSamples.clear();
                }
                continue;
            }
            if (index < 0) {
                // Other negative status values carry no data and are skipped.
                continue;
            }
            ByteBuffer data = track.codec.getOutputBuffer(index);
            // Codec config data is already part of the output format the track was added with.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0
                    && bufferInfo.presentationTimeUs > track.outputPtsUs) {
                track.outputPtsUs = bufferInfo.presentationTimeUs;
                // Narrows the buffer to the valid bytes, which both writeSampleData and the Sample
                // copy read.
                data.position(bufferInfo.offset);
                data.limit(bufferInfo.offset + bufferInfo.size);
                if (mMuxerStarted) {
                    mMuxer.writeSampleData(track.index, data, bufferInfo);
                    mSamplesWritten++;
                } else {
                    // The bytes are copied because the buffer goes back to the encoder on the next
                    // line.
                    mPendingSamples.add(new Sample(track, data, bufferInfo));
                }
            }
            track.codec.releaseOutputBuffer(index, false);
            // A buffer flagged end of stream ends the track even when it carried no data.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                track.ended = true;
            }
        }
    }

    /**
     * Stops the codec if it was started, then always releases it; a null track is ignored.
     */
    private static void release(Track track) {
        if (track == null) {
            return;
        }
        try {
            track.codec.stop();
        } catch (Exception ignored) {
            // Not started: release alone frees it.
        }
        track.codec.release();
    }

    private static final class Track {
        final MediaCodec codec;
        /**
         * The muxer track index, -1 until the output format arrives.
         */
        int index = -1;
        boolean ended;
        /**
         * Time of the last queued input buffer, used to keep the next one later.
         */
        long inputPtsUs = -1;
        /**
         * Time of the last sample passed on to the muxer or queue, used to drop out-of-order
         * output.
         */
        long outputPtsUs = -1;

        Track(MediaCodec codec) {
            this.codec = codec;
        }
    }

    private static final class Sample {
        final Track track;
        final byte[] data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(Track track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            this.track = track;
            // Copies exactly size bytes from the buffer's current position, which drain set to the
            // sample's offset, so the stored info uses offset 0.
            data = new byte[bufferInfo.size];
            buffer.get(data);
            info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }
}
