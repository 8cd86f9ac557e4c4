package com.zalleria.powwow.android.util.player;

/**
 * A pensetting packet, filled by Gson from the packet body. The values arrive as JSON strings,
 * which Gson reads into the int fields.
 */
class PenSettingCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int menuselect;
	public int pen_r_color;
	public int pen_g_color;
	public int pen_b_color;
	public int pen_line_width;
	public int pen_alpha_width;
	public int mypen_r_color;
	public int mypen_g_color;
	public int mypen_b_color;
	public int mypen_line_width;
	public int mypen_alpha_width;
	public int stamp_kind;
}
