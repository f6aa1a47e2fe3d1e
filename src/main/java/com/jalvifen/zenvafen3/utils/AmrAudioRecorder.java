/*
 * Captures PCM audio on a background thread and reports elapsed time and a decibel level after
 * each read. When capture stops, it encodes all the collected PCM to AMR with AmrUtils and writes
 * the result to outputPath. The constructor sizes the buffer and builds an AudioRecord; prepare
 * rebuilds it, marks it READY and calls start2, which starts the reading thread. markStopped and
 * pause only clear the state and recording flag shared with that thread. The thread then leaves
 * its loop, releases the AudioRecord, encodes, saves and calls the listener, so another prepare is
 * needed to record again.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalvifen.zenvafen3.config.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

public class AmrAudioRecorder {
    // 录制中设置为true，录制结束时设置为false
    private boolean recording;
    /**
     * Bytes asked for per read. With 16-bit mono at 8000 Hz, 320 bytes hold 160 samples, which is
     * 20 ms of audio.
     */
    private static final int BUFFER_SIZE = 320;
    /**
     * Only the first entry is read, so every AudioRecord here runs at 8000 Hz.
     */
    private final static int[] SAMPLE_RATES = {8000, 11025, 22050, 44100};
    private RecorderListener listener;
    /**
     * Grows by the wall time of each read step and is reset only by finishInit.
     */
    private long elapsedMillis = 0;
    private String TAG = "AmrAudioRecorder";
    private AudioRecord audioRecord;
    private State state;
    private byte[] buffer;
    private String outputPath;
    /**
     * Set by deleteOutputFile so the recording thread deletes the file again once saving ends.
     */
    private boolean deleteOnStop = false;
    /**
     * When false, the save seeks to the end of the file and appends; when true, it writes from
     * offset zero. The value is also passed to AmrUtils.encodeToAmr.
     */
    private boolean restartFile;
    /**
     * Minimum buffer size reported by AudioRecord, used both for the AudioRecord and for the byte
     * buffer.
     */
    private int bufferSize;
    private int sampleRate;
    /**
     * Chooses a Bluetooth SCO input over the built-in microphone when start2 sets the preferred
     * device.
     */
    private boolean voiceCommunication = false;
    private int audioSource;
    private int channelConfig;
    private int audioFormat;


    /**
     * Errors are logged and never thrown, so a failed constructor leaves no usable AudioRecord and
     * a null state.
     */
    public AmrAudioRecorder(int audioSource, int channelConfig, int audioFormat, String outputPath) {
        this.outputPath = outputPath;
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        try {
            sampleRate = SAMPLE_RATES[0];
            bufferSize = BUFFER_SIZE * 3;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);
            // ERROR_BAD_VALUE means AudioRecord rejects this rate, channel and format combination.
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
				Log.e("AmrAudioRecorder","bufferSize error");
				return;
			}
            recreateAudioRecord(audioSource, channelConfig, audioFormat);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the first input device of the given type, or null. Passing null to
     * setPreferredDevice clears any preference. This needs AppConfig's application context to be
     * set.
     */
    private AudioDeviceInfo findAudioDevice(int deviceFlag, int deviceType) {
        AudioManager audioManager = (AudioManager) AppConfig.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] adis = audioManager.getDevices(deviceFlag);
        Log.i(TAG, "findAudioDevice: adis = " + adis);
        for (AudioDeviceInfo adi : adis) {
            Log.i(TAG, "findAudioDevice: adi.getType() = " + adi.getType());
            if (adi.getType() == deviceType) {
                return adi;
            }
        }
        return null;
    }

    /**
     * Synchronized with release2 so the two never tear down the same AudioRecord at once. An
     * existing record is stopped and released three times, 100 ms apart, with errors swallowed,
     * which adds about 300 ms before the new one is built.
     */
    private synchronized void recreateAudioRecord(int audioSource, int channelConfig, int audioFormat) throws Exception {
        if (audioRecord != null) {
            for (int i = 0; i < 3; i++) {
                try {
                    if (null != audioRecord) {
                        audioRecord.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != audioRecord) {
                            audioRecord.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            audioRecord = null;
        }
		audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
				audioFormat, bufferSize);
		if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// Throws before buffer and state are touched, so prepare passes the failure to its
			// caller with the state unchanged.
			throw new Exception("AudioRecord initialization failed");
		}
		buffer = new byte[bufferSize];

        state = State.INITIALIZING;
        Log.w("AmrAudioRecorder", "sampleRate=" + sampleRate + ",bufferSize="
                + bufferSize);
    }

    /**
     * Clears restartFile, so each prepare after a stop appends a new segment to the same output
     * file. Does nothing once the state is ERROR.
     */
    public void prepare() throws Exception {
        if (state != State.ERROR) {
            recreateAudioRecord(audioSource, channelConfig, audioFormat);
            state = State.READY;
            restartFile = false;
            start2();
        }
    }

    /**
     * Sets deleteOnStop as well as deleting the file, so a recording still being saved is removed
     * again when its thread finishes.
     */
    public void deleteOutputFile() {
        if (!TextUtils.isEmpty(outputPath)) {
            try {
                File file = new File(outputPath);
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteOnStop = true;
        }
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public State getState2() {
        return state;
    }

    public boolean isVoiceCommunication() {
        return voiceCommunication;
    }

    /**
     * Only ends the reading loop. The thread then saves and releases, so resuming means calling
     * prepare, which appends.
     */
    public void pause() {
        markStopped();
    }

    /**
     * Acts only in INITIALIZING. On success it creates the output directory, sets restartFile so
     * the next save overwrites from offset zero, and resets elapsed time; otherwise it moves to
     * ERROR.
     */
    public void finishInit() {
        if (state == State.INITIALIZING) {
            if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                    & (outputPath != null)) {
                File dbFile = new File(outputPath);
                File dir = dbFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                restartFile = true;
                elapsedMillis = 0;
                state = State.READY;
            } else {
                state = State.ERROR;
            }
        }
    }

    /**
     * Called twice on a normal save: before encoding and again in the thread's finally block.
     * onReleased fires only when a record was present, so the second call does not notify again.
     */
    public synchronized void release2() {
        Log.w(TAG, "release() 释放资源");
        recording = false;
        state = State.STOPPED;
        if (null != audioRecord) {
            try {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != audioRecord) {
                            audioRecord.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // The field is cleared even if stop or release throws, so later calls skip the
                // teardown.
                audioRecord = null;
            }
            if (listener != null) {
                listener.onReleased(AmrAudioRecorder.this);
            }
        }
    }

    public void setVoiceCommunication(boolean isSpeaker) {
        this.voiceCommunication = isSpeaker;
	}
	
	public void setListener(RecorderListener listener) {
		this.listener = listener;
    }

    /**
     * Works only in READY; any other state logs and moves to ERROR. prepare skips ERROR and
     * finishInit acts only in INITIALIZING, so nothing in this class leaves ERROR.
     */
    public void start2() {
        if (state == State.READY) {
            recording = true;
            if(Build.VERSION.SDK_INT >= 23){
                audioRecord.setPreferredDevice(findAudioDevice(AudioManager.GET_DEVICES_INPUTS, voiceCommunication ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BUILTIN_MIC));
            }
            audioRecord.startRecording();
            state = State.RECORDING;
            // Keeps all PCM in memory until the loop ends, so memory use grows with recording
            // length.
            Thread recordingThread = new Thread() {
                @Override
                public void run() {
                    byte[] pcmAllByteArray = null;
                    ByteArrayOutputStream pcmByteArrayOutputStream = new ByteArrayOutputStream();
                    long endTime, recordTime = System.currentTimeMillis();
                    // Either markStopped or release2 ends the loop, but a read already in progress
                    // is allowed to finish first.
                    while (recording && state == AmrAudioRecorder.State.RECORDING) {
                        // Blocks until up to 320 bytes arrive in the buffer shared with the
                        // recorder.
                        int readSize = audioRecord.read(buffer, 0, BUFFER_SIZE);
                        // These two codes are skipped without being counted in the elapsed time.
                        if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                                || readSize == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }

                        // Taken after the blocking read, so each step's elapsed time includes the
                        // wait for data.
                        endTime = System.currentTimeMillis();

                        double amplitude = 0.0D;
                        try {
                            pcmByteArrayOutputStream.write(buffer, 0, readSize);
                            int shortCount = readSize / 2;
                            double sum = 0;
                            // 累加 16 位小端采样的绝对值
                            for (int i = 0; i < shortCount; i++) {
                                // Builds each sample low byte first. Example: bytes 0x10 and 0xFF
                                // give 0xFF10, which is -240 as a short, adding 240 to sum.
                                short curSample = (short) ((buffer[i * 2] & 0xff) | (buffer[i * 2 + 1] & 0xff) << 8);
                                sum += Math.abs(curSample);
                            }

                            // 由采样绝对值之和得到音量大小，再换算成分贝
                            amplitude = sum / shortCount;

                            double dbAmplitude = 0;
                            if (amplitude > 0) {
                                // The mean absolute sample is turned into decibels and truncated.
                                // Example: a mean of 1000 gives 60, and the largest possible mean,
                                // 32768, gives 90. A zero-byte read makes amplitude NaN, which
                                // fails the > 0 test, so 0 is reported.
                                dbAmplitude = (int) (20 * Math.log10(amplitude));
                            }
                            elapsedMillis += (endTime - recordTime);
                            if (dbAmplitude == Double.NaN) {
                                return;
                            }
                            // Moves the start mark so the next step adds only its own duration.
                            recordTime = endTime;
                            // onProgress runs on the recording thread, not on the caller's thread.
                            if (listener != null) {
                                listener.onProgress(elapsedMillis,
                                        dbAmplitude);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        pcmAllByteArray = pcmByteArrayOutputStream.toByteArray();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pcmAllByteArray);
                        pcmByteArrayOutputStream.close();
                        Log.w(TAG, "正在保存录音数据到本地文件中,pcm数据包大小:" + pcmAllByteArray.length);
                        // When nothing was captured, no file is written and onFileSaved is not
                        // called.
                        if (byteArrayInputStream.available() <= 0) {
                            Log.w(TAG, "无录音数据:" + byteArrayInputStream.available());
                        } else {
                            final byte[][] amrArray = new byte[1][];
                            amrArray[0] = new byte[0];

                            Log.w(TAG, getName() + "等待pcm转amr完成。。。");
                            // Frees the microphone before the encoding step, which may take a
                            // while.
                            release2();
                            try {
                                // Only Errors are caught here, and they leave the empty array that
                                // counts as failure below. Exceptions go to the outer catch.
                                amrArray[0] = AmrUtils.encodeToAmr(byteArrayInputStream, restartFile);
                            } catch (Error e){
                                e.printStackTrace();
                            }

                            Log.w(TAG, "amr音频流转换完成！");

                            byteArrayInputStream = null;
                            pcmAllByteArray = null;

                            // A failed encoding is reported with the configured path and a size of
                            // 0.
                            if (amrArray[0] == null || amrArray[0].length == 0) {
                                Log.e(TAG, "pcm转amr失败!!!");
                                if (listener != null) {
                                    listener.onFileSaved(outputPath, 0);
                                }
                            } else {
                                File outFile = new File(outputPath);

                                Log.w(TAG, "录音文件: " + outputPath);
                                if (!outFile.exists()) {
                                    if (!outFile.createNewFile()) {
                                        Log.e(TAG, "录音文件创建失败!!!");
                                    }
                                }

                                Log.w(TAG, getName() + "正在往录音文件中添加音频数据");

                                // Mode "rw" creates the file if it is still missing, so the failed
                                // createNewFile above only logs.
                                RandomAccessFile saveFile = new RandomAccessFile(outFile, "rw");
                                if (!restartFile) {
                                    saveFile.seek(outFile.length());
                                }
                                saveFile.write(amrArray[0], 0, amrArray[0].length);

                                // Reads back the first 6 bytes only for the log line below; the
                                // result does not change the outcome. A file shorter than 6 bytes
                                // makes readFully throw, and the outer catch reports size 0.
                                saveFile.seek(0);
                                byte[] temp = new byte[6];
                                saveFile.readFully(temp);
                                saveFile.close();

                                String headerStr = ByteUtils.bytesToHex(temp);
                                Log.w(TAG, "录音文件大小: " + outFile.length()
                                        + " 文件头："
                                        + headerStr
                                        + " 是否AMR:"
                                        + "2321414D520A".equals(headerStr));

                                if (listener != null) {
                                    // The size reported is the whole file, including segments
                                    // appended by earlier recordings.
                                    listener.onFileSaved(outFile.getAbsolutePath(), outFile.length());
                                }
                            }

                            amrArray[0] = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        if (listener != null) {
                            listener.onFileSaved(outputPath, 0);
                        }
                    }finally {
                        // Runs after every save attempt. deleteOnStop is cleared after
                        // deleteOutputFile, because that call sets it to true again.
                        release2();
                        if (deleteOnStop) {
                            deleteOutputFile();
                            deleteOnStop = false;
                        }
                    }

                }
            };
            recordingThread.start();
		} else {
			Log.e("start()", "start() called on illegal state");
			state = State.ERROR;
		}
	}
	
	/**
	 * Either of these two writes alone ends the recording thread's loop.
	 */
	public void markStopped() {
		state = State.STOPPED;
		recording = false;
    }

    /**
     * onProgress and onFileSaved are called on the recording thread; onReleased is called on
     * whichever thread runs release2.
     */
    public interface RecorderListener {
        void onProgress(long elapsedTime, double amplitude);

        void onReleased(AmrAudioRecorder recorder);

        void onFileSaved(String outFilePath, long fileSize);

    }

    /**
     * In this class, state moves from INITIALIZING to READY through prepare or finishInit, then to
     * RECORDING through start2, then to STOPPED through markStopped or release2. Only start2 and
     * finishInit set ERROR.
     */
    public enum State {
        /**
         * 录音器已被创建但还没调用prepare()
         */
        INITIALIZING,
        /**
         * 录音器已准备好开始录音
         */
        READY,
        /**
         * 录音中
         */
        RECORDING,
        /**
         * 录音器出现错误，必须停止并重新创建录音器
         */
        ERROR,
        /**
         * 录音器已停止，想要开始录音必须重新创建
         */
        STOPPED
    }
}
