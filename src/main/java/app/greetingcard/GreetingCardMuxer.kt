/*
 * Builds a greeting-card MP4 in outDir by putting a recorded voice track over a video, using
 * FFmpeg. start() picks the route: a voice file under 500 bytes, or no voice file at all, means
 * the video is simply copied to the output, and otherwise a background pipeline runs. That
 * pipeline extracts the video's own audio, lowers its volume, mixes it with the voice, extracts
 * the silent video, and muxes the two into GreetingCard_<id>.mp4. Temporary files carry the
 * GreetingCardTempFile_ prefix and are deleted as each step finishes or fails. Runs are serialized
 * on a class-wide lock, and cancel() works through the cancelled flag together with
 * FFmpeg.cancel().
 */
package app.greetingcard

import android.os.Build
import com.arthenica.mobileffmpeg.FFmpeg
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import java.io.File

class GreetingCardMuxer (
        private val outDir : File,
        private val greetingCardId : String,
        var videoFilePath: String,
        private val audioFilePath: String
) {

    companion object {

        private fun copyToOutput(muxer : GreetingCardMuxer, callback: ((Boolean) -> Unit)?) {
            val inf = File(muxer.videoFilePath)
            val outf = muxer.outputFile()
            // The overwrite flag is true, so a card made again replaces the output file it left.
            inf.copyTo(outf, true)
            callback?.invoke(true)
        }

        private fun mixAudioIntoVideo(muxer : GreetingCardMuxer, callback: ((Boolean) -> Unit)?) {
            // The lock is on the class, so pipelines from different instances run one after
            // another.
            synchronized(GreetingCardMuxer::class.java) {
                // The name ends in "_.aac", which keeps it apart from the lowered-volume file
                // built on a name without the trailing underscore.
                val rawVideoAudioFile = File(muxer.outDir, muxer.tempFilePrefix + "_" + muxer.greetingCardId + "_Src_Video_Extract_Audio_" + ".aac")

                LogUtil.facade.info("GreetingCardMuxer", "从视频文件(${muxer.videoFilePath})中提取原声音频保存到文件: ${rawVideoAudioFile.absolutePath}")
                // This stream-copies only the audio track (-vn drops video) without re-encoding,
                // and -y overwrites a leftover file. A video with no audio track leaves FFmpeg no
                // stream to write, so it fails; the partial file is dropped and the video counts as
                // silent below, while a broken video fails at the video extraction.
                if(!muxer.runFfmpeg("-i ${muxer.videoFilePath} -acodec copy -vn -y ${rawVideoAudioFile.absolutePath}")) {
                    LogUtil.facade.warn("GreetingCardMuxer", "无法从视频中提取音频")
                    muxer.deleteFiles(rawVideoAudioFile)
                }

                // The pipeline goes on only while cancelled is true, which start() sets; after
                // cancel() sets it false, each checkpoint deletes its temporaries and reports
                // false.
                if(!muxer.cancelled) {
                    LogUtil.facade.warn("GreetingCardMuxer", "已取消生成贺卡视频!!!")
                    muxer.deleteFiles(rawVideoAudioFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                var outAudioIsCreated = false
                var outAudio: File? = null
                // An empty or failed extraction is taken to mean the video carries no sound. The
                // caller's voice file is then used directly and never deleted, so
                // outAudioIsCreated stays false.
                if(rawVideoAudioFile.length()==0L) {
                    // the video has no sound of its own, so the voice audio is used as it is
                    outAudio = File(muxer.audioFilePath)
                } else {
                    val lowerRawAudioFile =  File(muxer.outDir, muxer.tempFilePrefix + "_" + muxer.greetingCardId + "_Src_Video_Extract_Audio" + ".aac")
                    // The volume filter scales the amplitude, so 0.08 leaves the original sound at
                    // 8% of its level, and Samsung devices get 20%.
                    val volume = if(Build.BRAND.equals("samsung", ignoreCase = true)) 0.2 else 0.08
                    if(!muxer.runFfmpeg("-i ${rawVideoAudioFile.absolutePath} -filter:a volume=$volume ${lowerRawAudioFile.absolutePath}")) {
                        LogUtil.facade.warn("GreetingCardMuxer", "视频原声音频无法降低音量")
                        muxer.deleteFiles(rawVideoAudioFile, lowerRawAudioFile)
                        callback?.invoke(false)
                        return@synchronized
                    }

                    muxer.deleteFiles(rawVideoAudioFile)
                    if(!muxer.cancelled) {
                        LogUtil.facade.warn("GreetingCardMuxer", "已取消生成贺卡视频!!!")
                        callback?.invoke(false)
                        return@synchronized
                    }

                    // The flag is set before the mix runs, so the later cleanup knows this file
                    // belongs to the pipeline and may be deleted.
                    outAudio = File(muxer.outDir, muxer.tempFilePrefix + "_" + muxer.greetingCardId + "_" + "Out.aac")
                    outAudioIsCreated = true
                    // With duration=first the mix lasts as long as the lowered original audio, so
                    // voice that runs past it is cut. Dropout_transition=2 fades over 2 seconds,
                    // and -strict -2 permits FFmpeg's experimental encoders.
                    if(!muxer.runFfmpeg("-i ${lowerRawAudioFile.absolutePath} -i ${muxer.audioFilePath} -filter_complex amix=inputs=2:duration=first:dropout_transition=2 -strict -2 ${outAudio.absolutePath}")) {
                        LogUtil.facade.warn("GreetingCardMuxer", "视频原声音频与语音音频混音合成失败")
                        muxer.deleteFiles(lowerRawAudioFile)
                        callback?.invoke(false)
                        return@synchronized
                    }

                    muxer.deleteFiles(lowerRawAudioFile)
                    if(!muxer.cancelled) {
                        LogUtil.facade.warn("GreetingCardMuxer", "已取消生成贺卡视频!!!")
                        callback?.invoke(false)
                        return@synchronized
                    }
                }

                // This copies only the video stream (-an drops audio), so the final mux receives
                // exactly one audio track.
                val rawVideoFile = File(muxer.outDir, muxer.tempFilePrefix + "_" + muxer.greetingCardId + "_Src_Video_Extract_Video_" + ".mp4")
                if(!muxer.runFfmpeg("-i ${muxer.videoFilePath} -vcodec copy -an -y ${rawVideoFile.absolutePath}")) {
                    LogUtil.facade.warn("GreetingCardMuxer", "无法提取出无声视频")
                    muxer.deleteFiles(rawVideoFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                // FFmpeg can report success and still write an empty file, so the size is checked
                // on its own.
                if(rawVideoFile.length() <= 0L) {
                    LogUtil.facade.warn("GreetingCardMuxer", "无法提取出无声视频")
                    muxer.deleteFiles(rawVideoFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                if(!muxer.cancelled) {
                    LogUtil.facade.warn("GreetingCardMuxer", "已取消生成贺卡视频!!!")
                    muxer.deleteFiles(rawVideoFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                val outVideoFile = muxer.outputFile()
                // Both streams are copied without re-encoding, so this step only remuxes into the
                // output MP4, and -y overwrites the output of an earlier run.
                if(!muxer.runFfmpeg("-i ${rawVideoFile.absolutePath} -i ${outAudio.absolutePath} -vcodec copy -acodec copy -y ${outVideoFile.absolutePath}")) {
                    LogUtil.facade.warn("GreetingCardMuxer", "音视频合成失败")
                    // The guard stops the caller's own voice file from being deleted when it was
                    // used unmixed.
                    if(outAudioIsCreated) muxer.deleteFiles(outAudio);
                    muxer.deleteFiles(rawVideoFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                if(outVideoFile.length() <= 0L) {
                    LogUtil.facade.warn("GreetingCardMuxer", "音视频合成失败")
                    if(outAudioIsCreated) muxer.deleteFiles(outAudio);
                    muxer.deleteFiles(rawVideoFile)
                    callback?.invoke(false)
                    return@synchronized
                }

                if(outAudioIsCreated) muxer.deleteFiles(outAudio);
                muxer.deleteFiles(rawVideoFile)

                LogUtil.facade.debug("GreetingCardMuxer", "音视频合成成功")

                callback?.invoke(true)
            }
        }
    }

    private val tempFilePrefix = "GreetingCardTempFile_"
    private val outputFilePrefix = "GreetingCard_"

    // set by start() and cleared by cancel(); muxing stops once it is false
    private var cancelled = false

    /**
     * FFmpeg.execute returns 0 on success, and any other code counts as failure.
     */
    private fun runFfmpeg(command : String) : Boolean
    {
        LogUtil.facade.info("GreetingCardMuxer","executeCommand ffmpeg $command")
        val ret = FFmpeg.execute(command)
        LogUtil.facade.info("GreetingCardMuxer","ret = $ret")
        return ret == 0
    }

    private fun deleteFiles(vararg files: File) {
        files.forEach { it.delete() }
    }

    /**
     * The result depends only on outDir and greetingCardId, so both start routes and callers
     * compute the same path.
     */
    fun outputFile() : File {
        return File(outDir,outputFilePrefix + greetingCardId + ".mp4")
    }

    fun start(callback: ((Boolean) -> Unit)?) {
        // A missing audio file has length 0, so it also takes this copy-only route.
        if(File(this.audioFilePath).length() < 500L) {
            ThreadPools.ioExecutor.execute {
                GreetingCardMuxer.copyToOutput(this, callback)
            }
        } else {
            // The directory is created before the pipeline because FFmpeg writes its outputs
            // there.
            if(!outDir.exists()) outDir.mkdirs()
            cancelled = true
            ThreadPools.ioExecutor.execute {
                GreetingCardMuxer.mixAudioIntoVideo(this, callback)
            }
        }
    }

    fun cancel() {
        // FFmpeg.cancel() stops whatever FFmpeg command is running in the process, and the failed
        // step then reports false through the callback.
        cancelled = false
        FFmpeg.cancel()
    }

}
