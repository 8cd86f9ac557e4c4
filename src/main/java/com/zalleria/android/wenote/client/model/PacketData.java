/*
 * Mutable packet record: code, run time, sizes, header and body strings, and optional raw bytes.
 */
package com.zalleria.android.wenote.client.model;

public class PacketData {
	public int UniqueCode;
	public int RunTime = 0;
	public int TotalSize = 0;
	public int HeaderSize = 0;
	public String Header = "";
	public int BodySize = 0;
	public String Body = "";
	public byte[] raw_packet = null;
}
