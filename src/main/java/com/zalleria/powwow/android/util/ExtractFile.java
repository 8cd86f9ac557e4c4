/*
 * Splits HOME_PATH/packetId/powwow.pow into packet.dat and sound.mp4 in the same folder. The
 * source starts with a 4-byte packet length read with ByteUtils.toIntLittle, then 4 more bytes
 * that are read and skipped. That many packet bytes follow, and the rest of the file is the sound.
 * Errors are only logged.
 */
package com.zalleria.powwow.android.util;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ExtractFile {

	public static void extractFile(long packetId){

		File cPowwowFile = new File(Utils.mApps.HOME_PATH + "/" + packetId +  "/powwow.pow");
		File cPacketFile = new File(Utils.mApps.HOME_PATH + "/" + packetId +  "/packet.dat");
		File cSoundFile = new File(Utils.mApps.HOME_PATH + "/" + packetId +  "/sound.mp4");

		byte buf[] = new byte[1024];
		FileInputStream cFileIn = null;
		FileOutputStream cFileOut = null;
		try {
			cFileIn = new FileInputStream(cPowwowFile);

			byte[] szPacket = new byte[4];
			cFileIn.read(szPacket);

			byte[] szExt = new byte[4];
			cFileIn.read(szExt);

			int unRead;

			int nPacket = ByteUtils.toIntLittle(szPacket, 0);

			int nPos = 0;
			cFileOut = new FileOutputStream(cPacketFile);
			while (true) {
				int nState;

				// Full buffers while more than 1024 bytes remain, then only the remainder, so no
				// sound bytes reach packet.dat; e.g. nPacket=2500 reads 1024, 1024, then 452.
				if (nPacket - nPos > 1024) {
					nState = cFileIn.read(buf);
					cFileOut.write(buf, 0, nState);
				} else {
					nState = cFileIn.read(buf, 0, nPacket - nPos);
					if (nState == -1)
						throw new EOFException("packet data truncated");
					cFileOut.write(buf, 0, nState);
				}

				nPos += nState;

				// With nPacket 0 the first pass reads and writes 0 bytes, then breaks here.
				if (nPos >= nPacket)
					break;
			}

			cFileOut.close();

			cFileOut = new FileOutputStream(cSoundFile);

			// Everything after the packet, up to end of file, becomes sound.mp4.
			while ((unRead = cFileIn.read(buf)) != -1) {
				cFileOut.write(buf, 0, unRead);
			}

			cFileOut.close();
			cFileIn.close();

		} catch (Exception e) {
			Log.d("1234", "error extract:" + e.toString());
		} finally {
			// Closes whatever stays open when an exception skipped the explicit close calls above.
			Utils.closeQuietly(cFileOut);
			Utils.closeQuietly(cFileIn);
		}
	}
}
