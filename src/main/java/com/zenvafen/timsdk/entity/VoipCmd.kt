/*
 * Maps VoIP call signalling commands to bit patterns stored in a message's extra database type
 * field, and recovers a command from such a field by mask matching. Every pattern sets bit
 * 0x8000_0000, and the video flag 0x0100_0000 is added separately by addVoipType.
 */
package com.zenvafen.timsdk.entity

import androidx.annotation.Keep

@Keep
enum class VoipCmd(val extraDbType: Long) {

    Voip_Call(0x8000_0000),
    Voip_Call_Cancel(0xC000_0000),                                   // 主叫取消呼叫消息
    Voip_Call_Agree(0xE000_0000),                                    // 被叫接受呼叫消息
    Voip_Call_Reject(0xF000_0000),
    Voip_Call_Reject_InFaceTime(0xF000_0001),                        // 接收通话请求时正在通话被忙
    Voip_Call_Reject_DND(0xF000_0003),                               // 接收通话请求时 处于勿扰状态
    Voip_Call_Reject_OnlyWifi(0xF000_0007),                          // 接收通话请求时只允许wifi
    Voip_Call_Reject_LowPower(0xF000_000F),                          // 接收通话请求时低电量不允许接听
    Voip_Call_Reject_DeviceLock(0xF000_001F),                        // 接收通话请求时手机锁位置 不允许通话
    Voip_Call_End(0xF800_0000);

    companion object {
        /**
         * Walks the constants from the last declared back and returns the first one whose bits
         * are all set in extraDbType, so the most specific command wins (every pattern holds the
         * bits of Voip_Call). A value without bit 0x8000_0000, such as 0 or 0x0100_0000, matches
         * nothing and yields null.
         */
        fun findCmdByExtraDbType(extraDbType: Long): VoipCmd? {
            for (cmd in values().reversed()) {
                val itemType = extraDbType and cmd.extraDbType
                if (itemType == cmd.extraDbType) return cmd
            }

            return null
        }

        fun isVoip(extraDbType: Long): Boolean {
            return findCmdByExtraDbType(extraDbType) != null
        }


        /**
         * Only voipType 1 adds the video bit. For example, addVoipType(0x8000_0000, 1) gives
         * 0x8100_0000. Any other voipType returns extraDbType unchanged.
         */
        fun addVoipType(extraDbType: Long, voipType: Int): Long {
            var extraType = 0L
            when (voipType) {
                1 -> extraType = 0x01000000L
            }
            return extraDbType or extraType
        }

        fun isVideoVoip(extraDbType: Long): Boolean {
            // Infix and binds tighter than ==, so this compares 0x8100_0000 with extraDbType's
            // call bit and video bit.
            return VoipCmd.Voip_Call.extraDbType or 0x01000000 == extraDbType and 0x81000000

        }

    }
}
