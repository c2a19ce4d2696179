/*
 * Holds fixed command byte arrays, a builder for the volume-set command and a parser for replies.
 * READ_MSG reads the first four characters of a reply as its ID and takes the value from the
 * single byte at index 4. It forwards that value to HaHomeActivity through the static handler or
 * the static GainFlag field.
 */
package com.oppo.ha1control;

import android.os.Message;

/**
 * 将与硬件有关的发送或读取数据的协议PROTOCOL写在此类中
 */
public class HaProtocol {
	// Debugging
	private static final String TAG = "HaProtocol";
	private static final boolean D = false;

	/**
	 * Each SEND_ command is six bytes: the same four-byte prefix, a one-byte key code, and the
	 * byte 10 that also ends SEND_VOL.
	 */
	public static final byte[] SEND_POWER = 	{83, 75, 69, 89, 118,10};
	public static final byte[] SEND_MUTE = 		{83, 75, 69, 89, 67, 10};
	public static final byte[] SEND_PREV = 		{83, 75, 69, 89, 84, 10};
	public static final byte[] SEND_PLAY = 		{83, 75, 69, 89, 20, 10};
	public static final byte[] SEND_NEXT = 		{83, 75, 69, 89, 80, 10};
	public static final byte[] SEND_VOL_DOWN_REPEAT = {83, 75, 69, 89, 24, 10};
	public static final byte[] SEND_VOL_UP_REPEAT = {83, 75, 69, 89, 21, 10};
	
	public static final byte[] SEND_VOL_DOWN = 	{83, 75, 69, 89, 23, 10};
	public static final byte[] SEND_VOL_UP = 	{83, 75, 69, 89, 19, 10};
	public static final byte[] SEND_USB_DAC = {	83, 75, 69, 89, 48, 10};
	public static final byte[] SEND_MOBILE = 	{83, 75, 69, 89, 49, 10};
	public static final byte[] SEND_COAXIAL = 	{83, 75, 69, 89, 50, 10};
	public static final byte[] SEND_AES = 		{83, 75, 69, 89, 51, 10};
	public static final byte[] SEND_XLR = 		{83, 75, 69, 89, 52, 10};
	public static final byte[] SEND_BT = 		{83, 75, 69, 89, 53, 10};
	public static final byte[] SEND_RCA = 		{83, 75, 69, 89, 54, 10};
	public static final byte[] SEND_OPTICAL = 	{83, 75, 69, 89, 55, 10};
	public static final byte[] SEND_DIMMER = {83, 75, 69, 89, 95, 10};
	 
	/**
	 * The GET_ queries are five bytes, each ending in 0x0A like the commands above.
	 */
	public static final byte[] GET_VOL = 		{0x47,0x56,0x4F,0x4C,0x0A};
	public static final byte[] GET_AUD_SRC = 	{0x47, 0x53, 0x52, 0x43, 0x0A};
	public static final byte[] GET_GAIN_FLAG = 	{0x47, 0x47, 0x41, 0x4E, 0x0A};/*获取增益标志*/

	//生成设置音量的命令："SVOL" + 音量的十进制字符 + 换行符
	public byte[] SEND_VOL(int _vol){
		// Example: _vol 25 gives the two digit bytes of "25", so the result is 4 + 2 + 1 = 7
		// bytes. A negative volume would add a minus-sign byte, and nothing here limits the range.
		String strVol = String.valueOf(_vol);
		//字符转byte
		byte[] volBytes = strVol.getBytes();
		
		byte[] pocketVol = {83, 86, 79, 76};
		byte[] next = {10};//0a
		
		//三个数组合成新数组
		byte[] sendByte = new byte[pocketVol.length + volBytes.length + next.length];
		System.arraycopy(pocketVol, 0, sendByte, 0, pocketVol.length);
		System.arraycopy(volBytes, 0, sendByte, pocketVol.length, volBytes.length);
		System.arraycopy(next, 0, sendByte, pocketVol.length + volBytes.length, next.length);
		return sendByte;
	}
	
	/**
	 * 读取返回数据，AVOL，ASRC，AGAN
	 * @param _byte 收到的数据
	 * @return 1：音量，2：音源，3：增益标志，-1：未识别
	 */
	
	public synchronized int READ_MSG(byte[] _byte){
		int flag = -1;
		// A reply needs at least five bytes: the four-character ID plus one value byte.
		if (_byte == null || _byte.length < 5) {
			return flag;
		}
		byte moveVol[] = new byte[5];
		// The bytes are decoded with the platform default charset.
		String mResultDes = new String(_byte);
		// Checked on the decoded string because invalid or multi-byte sequences can yield fewer
		// characters than bytes.
		if (mResultDes.length() < 4) {
			return flag;
		}
		String mValueID = String.valueOf(mResultDes.subSequence(0, 4));
		int mResultVol;
		// Any four-character ID that contains "VOL" is treated as a volume reply. The raw byte at
		// index 4 is the volume, sent as MESSAGE_GET_VOL. Java bytes are signed, so values of 128
		// and above arrive negative.
		if (mValueID.equals("AVOL") || mValueID.contains("VOL")) {
			mResultVol = _byte[4];
			System.out.println(mResultVol);
			Message msg = new Message();
			msg.what = HaHomeActivity.MESSAGE_GET_VOL;
			msg.arg1 = mResultVol;
			HaHomeActivity.mHandler.sendMessage(msg);		
			flag = 1;
		}else if (mValueID.equals("ASRC")) {
			// The value byte is copied into a zero-filled five-byte buffer, and trim drops the
			// trailing zero characters. So a reply whose byte 4 is the character '3' gives "3" and
			// source 3. A non-digit byte sends nothing, but the method still returns 2.
			moveVol[0] = _byte[4];
			String resultDes = new String(moveVol).trim();
			System.out.println(resultDes);
			int resultSource;
			if (resultDes != null && resultDes.length() > 0 && Character.isDigit(resultDes.charAt(0))) {
				resultSource = Integer.parseInt(resultDes);
				// The reply is sent as MESSAGE_GET_SRC, with arg1 holding the source and arg2 set to 1.
				HaHomeActivity.mHandler.sendMessage(HaHomeActivity.mHandler.obtainMessage(HaHomeActivity.MESSAGE_GET_SRC, resultSource, 1));
			}	
			flag = 2;
		}else if (mValueID.equals("AGAN")) {
			moveVol[0] = _byte[4];//4位返回只能返回0-9
			String resultDes = new String(moveVol).trim();
			int resultSource;
			if (resultDes != null && resultDes.length() > 0 && Character.isDigit(resultDes.charAt(0))) {
				// Stored straight into HaHomeActivity's static field rather than sent as a
				// message, so no handler is notified of the new gain flag.
				resultSource = Integer.parseInt(resultDes);
				HaHomeActivity.GainFlag = resultSource;
			}
			flag = 3;
		}
		return flag;
	}
}
