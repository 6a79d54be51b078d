/*
 * Decodes a video stream into a Surface and an audio stream into an AudioTrack using two
 * MediaCodec decoders, with the audio playback position acting as the clock for video. initVideo
 * and initAudio create each codec once. queueVideoNal and queueAudio copy data into codec input
 * buffers. drainVideo renders, delays or drops decoded frames against getAudioPositionMs, and
 * drainAudio writes decoded PCM to an AudioTrack it builds when the output format is reported. The
 * keyFrameSeen flag is shared by the init, stop and queue steps, and firstAudioPtsUs links audio
 * output to video timing. Failures go out as numeric codes through ErrorNotifier to the weakly
 * held callback.
 */
package cn.com.telnotor.fastmedia.sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;
import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.flv.tag.meta.MetadataTag;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.ErrorNotifier;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class MediaDecoder {
    public final static String TAG = MediaDecoder.class.getSimpleName();

    /**
     * Width and height from stream metadata, read only when initVideo first creates the codec, so
     * setting it later does not resize an existing decoder.
     */
    public MetadataTag videoSize = null;

    // Audio
    private AudioTrack audioTrack = null;
    private MediaCodec audioCodec = null;

    /**
     * Arrays from the getInputBuffers/getOutputBuffers API, indexed by the indices the codec
     * dequeues and refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] audioInputBuffers = null;
    private ByteBuffer[] audioOutputBuffers = null;

    private MediaCodec videoCodec = null;

    private ByteBuffer[] videoInputBuffers = null;
    private ByteBuffer[] videoOutputBuffers = null;

    /**
     * Kept so resumeVideo can reconfigure the stopped codec with the same format.
     */
    private MediaFormat videoFormat;
    /**
     * Presentation time of the first decoded audio buffer; zero means no audio has been output
     * yet, which turns off drainVideo's wait loop. Volatile so drainVideo reads the value
     * drainAudio writes.
     */
    private volatile long firstAudioPtsUs = 0;
    private int fpsCounter = 0;
    private long lastFpsSecond = 0;
    /**
     * False until an IDR unit is queued; while false, queueVideoNal drops everything except SPS,
     * PPS and IDR units. Cleared on each codec start and by stopVideo.
     */
    private boolean keyFrameSeen = false;
    /**
     * Held weakly so the decoder does not keep the callback reachable; ErrorNotifier receives the
     * reference itself.
     */
    private WeakReference callbackRef;

    private boolean videoReady = false;
    private boolean audioReady = false;

    public MediaDecoder(Handler.Callback callback){
        callbackRef = new WeakReference(callback);
    }

    public synchronized boolean isVideoReady(){
        return videoReady && videoCodec != null;
    }

    /**
     * Creates the codec only once and later calls reuse it. Without metadata the format defaults
     * to 1280x720. Reports error 31 for an unknown codec id and 32 when no codec could be started.
     */
    public synchronized boolean initVideo(Surface surface, NalUnit sps, NalUnit pps) {
        // The mime type comes from the codec id in PlayerConfig.videoConfig, not from the sps and
        // pps arguments, and it is checked on every call, even when a codec already exists.
        String videoMimeType = FlvTag.getVideoMimeType(FlvTag.getVideoCodecId(PlayerConfig.videoConfig));
        if(videoMimeType == null){
            ErrorNotifier.sendMessage(callbackRef, 31);
            return false;
        }

        if (videoCodec == null) {
            try {
                Log.d(TAG, "video: init videoCodec.");
                videoCodec = MediaCodec.createDecoderByType(videoMimeType);
                videoFormat = MediaFormat.createVideoFormat(videoMimeType,videoSize != null ? videoSize.getWidth() : 1280,videoSize != null ? videoSize.getHeight() : 720);

                videoCodec.configure(videoFormat, surface, null, 0);
                videoCodec.start();

                videoInputBuffers = videoCodec.getInputBuffers();
                videoOutputBuffers = videoCodec.getOutputBuffers();

                keyFrameSeen = false;


                // SPS and then PPS are queued before any frame, each retried up to 10 times with a
                // 30 ms sleep when no input buffer is free, so a busy codec can hold this
                // synchronized call for about 600 ms. The logged n is the number of retries left,
                // and a final -1 is not treated as failure.
                int sps_queueRet = queueVideoNal(sps);
                int n = 10;
                while (sps_queueRet == -1 && n > 0) {
                    Thread.sleep(30);
                    sps_queueRet = queueVideoNal(sps);
                    n--;
                }
                Log.d(TAG, "video sps == " + " " + n);

                int pps_queueRet = queueVideoNal(pps);
                n = 10;
                while (pps_queueRet == -1 && n > 0) {
                    Thread.sleep(30);
                    pps_queueRet = queueVideoNal(pps);
                    n--;
                }
                Log.d(TAG, "video pps == " + " " + n);
                videoReady = true;
            } catch (Exception e) {
                // The half-built codec is released so the null check below reports error 32 and a
                // later call can try again.
                Log.e(TAG, "e = " + e.getMessage());
                if (videoCodec != null) {
                    videoCodec.release();
                    videoCodec = null;
                }
            }
        }
        if (videoCodec == null) {
            ErrorNotifier.sendMessage(callbackRef, 32);
            return false;
        } else
            return true;
    }

    /**
     * Restarts a codec stopped by stopVideo on a possibly new surface, reusing videoFormat and
     * resending the SPS and PPS kept in PlayerConfig with the same retry loop as initVideo.
     * Because stopVideo cleared keyFrameSeen, frames are skipped again until the next IDR.
     * Failures report error 33.
     */
    public synchronized void resumeVideo(Surface surface){
        try {
            videoCodec.configure(videoFormat, surface, null, 0);
            videoCodec.start();

            videoInputBuffers = videoCodec.getInputBuffers();
            videoOutputBuffers = videoCodec.getOutputBuffers();

            int queueSPS = queueVideoNal(PlayerConfig.sps);
            int n = 10;
            while (queueSPS == -1 && n > 0) {
                Thread.sleep(30);
                queueSPS = queueVideoNal(PlayerConfig.sps);
                n--;
            }
            Log.d(TAG, "video sps == " + " " + n);

            int queuePPS = queueVideoNal(PlayerConfig.pps);
            n = 10;
            while (queuePPS == -1 && n > 0) {
                Thread.sleep(30);
                queuePPS = queueVideoNal(PlayerConfig.pps);
                n--;
            }
            Log.d(TAG, "video pps == " + " " + n);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Config video codec failed when resume playing, message = " + e.getMessage());
            ErrorNotifier.sendMessage(callbackRef, 33);
        }
    }

    public void setVideoSize(MetadataTag tag) {
        videoSize = tag;
    }


    /**
     * Returns 0 for a unit skipped before the first key frame, -1 when no input buffer frees up
     * within 10 microseconds (the unit is then not consumed), or else the input buffer index used.
     */
    public int queueVideoNal(NalUnit nal) {
        ByteBuffer nalBuffer = nal.buffer.duplicate();

        //skip first frames that can't be IDR Frame.
        if(!keyFrameSeen){
            // Types 7 and 8 pass so parameter sets reach the codec first. Only type 5 ends the
            // skipping, so non-IDR slices at the start of a stream are lost until its first IDR.
            if(nal.nalType == 7 /*SPS*/ || nal.nalType == 8 /*PPS*/ || nal.nalType == 5 /*IDR*/){
                if(nal.iFrame){
                    keyFrameSeen = true;
                }
                Log.d(TAG, "nal is IFrame: " + nal.iFrame);
            }else {
                Log.d(TAG, "skip Frame: " + nal.nalType);
                return 0;
            }
        }

        int inputBufIndex = videoCodec.dequeueInputBuffer(10);
        if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return -1;
        }

        // Input buffers are reused, so writing starts at 0. put copies a duplicate, so the SPS and
        // PPS kept for resumeVideo still hold their bytes.
        videoInputBuffers[inputBufIndex].position(0);
        videoInputBuffers[inputBufIndex].put(nalBuffer);

        // Timestamps are multiplied by 1000 to microseconds. codecConfig takes precedence over
        // keyFrame, so a unit with both flags is sent only as codec config.
        videoCodec.queueInputBuffer(inputBufIndex, 0, nal.size, nal.timestamp * 1000, nal.codecConfig
                ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : nal.keyFrame
                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

        return inputBufIndex;
    }

    public int getVideoInputBufferCount() {
        if (videoInputBuffers != null)
            return videoInputBuffers.length;
        return 0;
    }

    /**
     * Handles at most one decoded frame per call and returns at once when none is ready, because
     * the first dequeue does not wait.
     */
    public void drainVideo() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int outputBufIndex = videoCodec.dequeueOutputBuffer(bufferInfo, 0);
        // After a buffers-changed notice the array is refreshed and the dequeue is retried with a
        // 20 microsecond timeout.
        while (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "output buffer changed. ");
            videoOutputBuffers = videoCodec.getOutputBuffers();
            outputBufIndex = videoCodec.dequeueOutputBuffer(bufferInfo, 20);
        }

        if (outputBufIndex < 0) return;

        // wait while the frame is ahead of the audio clock
        while (firstAudioPtsUs > 0 && bufferInfo.presentationTimeUs / 1000 - getAudioPositionMs() > 50) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        // drop frames that are too late compared to the audio clock
        if (bufferInfo.presentationTimeUs / 1000 - getAudioPositionMs() < -50) {
            videoCodec.releaseOutputBuffer(outputBufIndex, false);
            Stats.H264CurrentPictures_dropped++;
            return;
        } else {
            videoCodec.releaseOutputBuffer(outputBufIndex, true);
            if(Stats.FirstVideoFrameTimeStamp == 0){
                Stats.FirstVideoFrameTimeStamp = System.currentTimeMillis();
            }
            Stats.H264CurrentPictures_all++;
        }

        // Counts rendered frames per wall-clock second: while the second is unchanged the counter
        // grows, and the first frame of a new second publishes the previous count as Stats.fps and
        // restarts at 1. Example: 24 frames during second 100 publish fps 24 at the first frame of
        // second 101. A gap with no frames is never published as zero.
        long thisSecond = System.currentTimeMillis() / 1000;
        if (thisSecond - lastFpsSecond == 0) {
            lastFpsSecond = thisSecond;
            fpsCounter++;
        } else {
            Stats.fps = fpsCounter;
            lastFpsSecond = thisSecond;
            fpsCounter = 1;
        }
    }

    public synchronized boolean isAudioReady(){
        return audioReady && audioCodec != null;
    }

    /**
     * Configures the codec from the sample rate and channel count in PlayerConfig.audioConfig with
     * no output surface; the AudioTrack is built later by drainAudio from the decoder's reported
     * format. Error 34 is sent whenever no codec exists after the attempt.
     */
    public synchronized void initAudio() {
        //audio
        String audioMimeType = FlvTag.getAudioMimeType(FlvTag.getAudioCodecId(PlayerConfig.audioConfig));
        if (audioCodec == null) {
            try {
                Log.d(TAG, "audio: init audioCodec.");
                int sampleRate = FlvTag.getAudioFreq(PlayerConfig.audioConfig);

                audioCodec = MediaCodec.createDecoderByType(audioMimeType);
                MediaFormat format = MediaFormat.createAudioFormat(audioMimeType, sampleRate, FlvTag.getAudioChannels(PlayerConfig.audioConfig));

                audioCodec.configure(format, null, null, 0);
                audioCodec.start();

                audioInputBuffers = audioCodec.getInputBuffers();
                audioOutputBuffers = audioCodec.getOutputBuffers();

                audioReady = true;
            } catch (Exception e) {
                if (audioCodec != null) {
                    audioCodec.release();
                    audioCodec = null;
                }
            }
        }
        if (audioCodec == null) {
            ErrorNotifier.sendMessage(callbackRef, 34);
        }
    }

    /**
     * Returns -1 without consuming the tag when no input buffer is free right away, otherwise the
     * buffer index. Each call also drains at most one output buffer, so audio output advances only
     * as tags are queued.
     */
    public int queueAudio(FlvTag tag) {

        int tagDataSize = tag.dataSize;
        int ts = tag.timestamp;
        ByteBuffer data = tag.data;

        // The first payload byte is always skipped, and for audio codec id 10 one more. Example: a
        // 200-byte tag with codec 10 is read from position 2 and queued as 198 bytes.
        int offset = tag.getAudioCodec() == 10 ? 1 : 0;

        int inputBufIndex = audioCodec.dequeueInputBuffer(0);
        if (inputBufIndex < 0)
            return -1;


        data.position(1 + offset);
        audioInputBuffers[inputBufIndex].position(0);
        audioInputBuffers[inputBufIndex].put(data);
        // The timestamp is widened to long before multiplying, so large millisecond values do not
        // overflow int.
        audioCodec.queueInputBuffer(inputBufIndex, 0, tagDataSize - 1 - offset, ts * 1000L, 0);

        drainAudio();

        return inputBufIndex;
    }

    /**
     * Takes one output buffer if one is available; a buffers-changed notice is followed by a
     * single retry that waits up to 1000 microseconds.
     */
    private void drainAudio() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            audioOutputBuffers = audioCodec.getOutputBuffers();
            outputBufIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 1000);
        }
        // The AudioTrack is rebuilt to match the reported rate and channel count, with 16-bit PCM
        // at the minimum buffer size, and starts at PlayerConfig.volume. Nothing is written on
        // this call because the index is negative.
        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = audioCodec.getOutputFormat();
            Log.d(TAG, "New format " + newFormat);
            int sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int channelConfig = (channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(PlayerConfig.volume, PlayerConfig.volume);
            Log.d(TAG, "PlayerConfig.volume = " + PlayerConfig.volume);
            audioTrack.play();
        }
        if (outputBufIndex >= 0) {

            ByteBuffer outBuf = audioOutputBuffers[outputBufIndex];
            // Copies bufferInfo.size bytes from the buffer's current position, then restores that
            // position before the buffer is returned to the codec.
            final byte[] chunk = new byte[bufferInfo.size];
            int pos = outBuf.position();
            outBuf.get(chunk); // Read the buffer all at once
            outBuf.position(pos); // Rewind it to the start
            audioTrack.write(chunk, 0, chunk.length); // Write to the audio
            // track

            if (firstAudioPtsUs == 0) {
                firstAudioPtsUs = bufferInfo.presentationTimeUs;
            }
            audioCodec.releaseOutputBuffer(outputBufIndex, false);
        }
    }

    /**
     * Derived from frames played by the AudioTrack, not from decoded timestamps. Example: 88,200
     * frames at 44,100 Hz give 2000 ms; 0 before any track exists.
     */
    public long getAudioPositionMs() {
        long pos = 0;
        if (audioTrack != null) {
            pos = (long) (((double) audioTrack.getPlaybackHeadPosition() / audioTrack.getSampleRate()) * 1000);
        }
        return pos;
    }

    public synchronized void pauseAudio(){
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }
    public synchronized void resumeAudio(){
        if (audioTrack != null) {
            audioTrack.play();
        }
    }


    /**
     * Stops without releasing, so resumeVideo can configure and start the same codec; clearing
     * keyFrameSeen makes the restarted decoder wait for an IDR again. Exceptions from stop are
     * ignored.
     */
    public void stopVideo(){
        if(videoCodec != null){
            try{
                keyFrameSeen = false;
                videoCodec.stop();
            }catch (Exception e){
            }
        }
    }

    /**
     * Each stop and release is wrapped so a throwing call still lets the fields be cleared, and
     * the audio track is stopped and released together with the audio codec. Afterwards initVideo
     * and initAudio create new codecs.
     */
    public synchronized void release() {
        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Exception e) {
            } finally {
                try {
                    videoCodec.release();
                } catch (Exception e) {
                } finally {
                    videoCodec = null;
                    videoReady = false;
                }
            }
        }

        if (audioCodec != null) {
            try {
                audioCodec.stop();
                audioTrack.stop();
            } catch (Exception e) {
            } finally {
                try {
                    audioCodec.release();
                    audioTrack.release();
                } catch (Exception e) {
                } finally {
                    audioCodec = null;
                    audioTrack = null;
                    audioReady = false;
                }
            }
        }

        videoInputBuffers = null;
        videoOutputBuffers = null;

        audioInputBuffers = null;
        audioOutputBuffers = null;

    }

    /**
     * Unmuting sets volume 1.0, not the last value given to setVolume or PlayerConfig.volume.
     */
    public synchronized void setMute(boolean mute) {
        if (audioTrack != null) {
            if (mute)
                audioTrack.setStereoVolume(0, 0);
            else
                audioTrack.setStereoVolume(1, 1);
        }
    }

    /**
     * Applies only to the current track; a track rebuilt by drainAudio starts again at
     * PlayerConfig.volume.
     */
    public synchronized void setVolume(float v) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(v, v);
        }
    }

}
