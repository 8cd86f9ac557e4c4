package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A moved / erasermoved packet. PlayList keeps one instance and resets it for every packet. The
 * values are strings in packet.dat (RecordPacket stores ""+v), so they are parsed from text.
 */
class Move extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int page;
	public int menuselect;
	public float locationx;
	public float locationy;

	public Move() {
	}

	/**
	 * The wire page is 1-based; this returns it 0-based.
	 */
	public int getPage() {
		return page-1;
	}

	@Override
	public void reset(final JsonObject json) {
		super.reset(json);
		page = (int) number(json, "page");
		menuselect = (int) number(json, "menuselect");
		locationx = number(json, "locationx");
		locationy = number(json, "locationy");
	}

	/**
	 * A missing key gives 0.
	 */
	private static float number(JsonObject json, String name) {
		JsonValue v = json.get(name);
		if (v == null || v.isNull())
			return 0;
		return v.isString() ? Float.parseFloat(v.asString().trim()) : v.asFloat();
	}
}
