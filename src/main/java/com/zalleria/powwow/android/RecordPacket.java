/*
 * Records a timed stream of packets for one folder into packet.dat under Utils.mApps.HOME_PATH,
 * then joins it with a sound file into powwow.pow. A packet is built by StartPacket, one or more
 * Insert calls and EndPacket, which frames the JSON into streamBuffer; saveToFile then writes it
 * with its elapsed time, so that order is required. Elapsed time excludes the pauses measured by
 * pause and resume and is forced to grow by at least one millisecond per record. EnCloseFile or
 * cancel closes the stream.
 */
package com.zalleria.powwow.android;

import android.os.Handler;
import android.util.Log;

import com.zalleria.powwow.android.util.ByteUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPacket
{
    public byte [] buffer = new byte[30000];
    public byte [] buff = new byte[1024];
    JSONObject packetJson;
    
    public int  remainSize;
    public int  size;
    public Thread checkUpdate;    
    public Socket socket = null;
    public Handler mHandler = null;
    
    long    startTime;
    long    folderId;
    
    FileOutputStream    output;
    
    String  header = "";
    int     streamLength    = 0;
    int     elapsedTime     = 0;
    int     lastElapsedTime = 0;
    /**
     * Total paused milliseconds, subtracted from every elapsed time; pause and resume must
     * alternate, since resume adds the time since the last pause.
     */
    long pausedDuration = 0;
    /**
     * Holds one framed packet; framing adds 30 bytes with the 14-character header, so a JSON body
     * over 2018 bytes makes System.arraycopy throw.
     */
    byte [] streamBuffer  = new byte[2048];
    
    long pausedAt;
    public void pause() {
    	pausedAt = System.currentTimeMillis();
    }
    
    public void resume() {
    	long currentTime = System.currentTimeMillis();
    	pausedDuration += (currentTime - pausedAt);
    }
    
    public RecordPacket(long folderid){
        folderId = folderid;        
        startTime = System.currentTimeMillis();
        // Any earlier packet.dat for the folder is deleted first, so each instance starts a fresh
        // recording; if opening fails, output stays null and later writes throw.
        File file = new File( Utils.mApps.HOME_PATH + "/" + folderid + "/packet.dat");
        
        if( file.exists() ) file.delete();
        
        try{
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }
        
    }
    
    public void StartPacket(){
        // The record's timestamp is taken when the packet starts, not when it is saved.
        elapsedTime = (int)(System.currentTimeMillis() - startTime - pausedDuration);
        header = "8 bodytype 1 5";        
        packetJson = new JSONObject();
    }
    
    public void Insert(String key, int value ){
        
        try {
            // Every value, numeric or not, is stored as a JSON string, so 3 becomes the string 3.
            packetJson.put(key, "" + value);
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    public void Insert(String key, float value ){
        try {
            packetJson.put(key, "" + value );
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void Insert(String key, String value ){
        try {
            packetJson.put(key, "" + value);
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void EndPacket(){
        String jsonString = packetJson.toString();
        
        // totalSize counts everything after its own field: the two 4-byte size fields, the header
        // and the body. With the 14-character header and a 50-byte body, it is 72.
        int totalSize = jsonString.getBytes().length + header.length() + 8;
        int hSize = header.length();
        int bSize = jsonString.getBytes().length;
        
       
        // Frame layout: a fixed marker int, total size, header size, header bytes, body size, then
        // body bytes. These ints use ByteUtils.toBytes, while the file record fields use
        // toBytesLittle.
        addStream(ByteUtils.toBytes(20051010));        
        addStream(ByteUtils.toBytes(totalSize));        
        addStream(ByteUtils.toBytes(hSize));        
        addStream(header.getBytes());
        addStream(ByteUtils.toBytes(bSize));
        addStream(jsonString.getBytes());
        
        
        Log.d("1234", "make:" + totalSize + "/" + bSize + "/" + jsonString);
        
        
    }
    
    public void PacketClear(){
        streamLength = 0;            
    }
    
    public void addStream( byte a ){
        streamBuffer[streamLength] = a;
        streamLength ++ ;        
    }
    
    public void addStream( byte [] a ){
        System.arraycopy(a, 0, streamBuffer, streamLength, a.length);
        streamLength += a.length;        
    }
    
    public void addStream( byte a[], int offset, int len ){
        System.arraycopy(a, offset, streamBuffer, streamLength, len);
        streamLength += len;
    }
    
    public void saveToFile(){
        // Keep timestamps strictly increasing
        if( elapsedTime < lastElapsedTime ) elapsedTime = lastElapsedTime + 1;
        // If the previous record was at 500 ms and this one computes 480, it is written as 501.
        lastElapsedTime = elapsedTime;
        
        try {
            // Each record is a little-endian elapsed time, a little-endian length, then that many
            // bytes; a failed write is only logged, and the buffer is cleared either way.
            output.write(ByteUtils.toBytesLittle(elapsedTime));        
            output.write(ByteUtils.toBytesLittle(streamLength));
            output.write(streamBuffer, 0, streamLength);
            
            Log.d("1234", "here:" +  streamLength + "/" + elapsedTime);
        } 
        catch (IOException e) {
            Log.d("1234", "Error saveToFile:" + e.toString() );
        }
        
        streamLength = 0;        
    }
    
    public void saveToFile(byte[] data ){
    	if (data == null) {
    		Log.e("", "data argument is null");
    		return;
    	}
    	// Unlike saveToFile(), this overload stamps the record with the current time and writes
    	// the given bytes directly, bypassing streamBuffer.
    	elapsedTime = (int)(System.currentTimeMillis() - startTime - pausedDuration);
    	streamLength = data.length;
        if( elapsedTime < lastElapsedTime ) elapsedTime = lastElapsedTime + 1;
        lastElapsedTime = elapsedTime;
        
        try {
            output.write(ByteUtils.toBytesLittle(elapsedTime));        
            output.write(ByteUtils.toBytesLittle(streamLength));
            output.write(data, 0, streamLength);
            
            Log.d("1234", "here:" +  streamLength + "/" + elapsedTime);
        } 
        catch (IOException e) {
            Log.d("1234", "Error saveToFile:" + e.toString() );
        }
        
        streamLength = 0;        
    }
    
    
    /**
     * Closes packet.dat without building powwow.pow, leaving the packet file on disk.
     */
    public void cancel(){
        try {
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes packet.dat and rebuilds powwow.pow from it: two little-endian size ints, then the
     * packet file's bytes, then the sound file's bytes.
     */
    public void EnCloseFile( File soundFile ){
        try{
            output.flush();
            output.close();
            
            File packetfile = new File( Utils.mApps.HOME_PATH + "/" + folderId + "/packet.dat");
            int soundSize = (int)soundFile.length();
            int packetSize = (int)packetfile.length();
                
            byte [] buff = new byte[1024];
            int len;
                        
            File file = new File( Utils.mApps.HOME_PATH + "/" + folderId + "/powwow.pow");
        
            if( file.exists() ) file.delete();
            
            // Output layout: packet size, sound-file size, packet data, sound-file data
            output = new FileOutputStream(file);            
            output.write(ByteUtils.toBytesLittle(packetSize));
            output.write(ByteUtils.toBytesLittle(soundSize));
            
            FileInputStream     input;
            
            
            input = new FileInputStream(packetfile);
                     
            while  ((len = input.read(buff)) != -1 ){                
                output.write(buff, 0, len);
            }
            input.close();
            
            
            input = new FileInputStream(soundFile);
            
            while  ((len = input.read(buff)) != -1 ){
                output.write(buff, 0, len);
            }
            input.close();
            
            output.close();
                        
            
            
        }
        catch( Exception e ){
            // On any failure, the partly written powwow.pow is closed and deleted, so no truncated
            // output is left; packet.dat is kept.
            Log.e("1234", "Error EnCloseFile:" + e.toString() );
            Utils.closeQuietly( output );
            new File( Utils.mApps.HOME_PATH + "/" + folderId + "/powwow.pow").delete();
        }

    }
    
    
}
