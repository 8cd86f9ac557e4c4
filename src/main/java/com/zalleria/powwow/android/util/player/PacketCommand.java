package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.Serializable;
import java.util.Locale;

/**
 * json is set by the JsonObject constructor or by reset(), one of which must run before getCmd().
 */
class PacketCommand implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private JsonObject json;
	
	public PacketCommand(String user_key, String time) {
		
	}
	
	public PacketCommand(JsonObject json) {
		this.json = json;
	}

	public PacketCommand() {
	}
	
	/**
	 * Falls back to "from" when "cmd" is absent. If neither key exists, this throws. Locale.US
	 * keeps the lowercase name the same on every device locale.
	 */
	public String getCmd(){
		JsonValue jv = json.get("cmd");
		if(jv == null){
			jv = json.get("from");
			return jv.asString().toLowerCase(Locale.US);
		}
		return jv.asString().toLowerCase(Locale.US);
	}

	public void reset(final JsonObject json) {
		this.json = json;
	}
}
