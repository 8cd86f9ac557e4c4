/*
 * Serializable poll model with string header fields, counts and answer items. getTempItemList
 * keeps one editable template list per polltype in itemlistMap, and the temp getters read the
 * selected entry of that list. itemlist holds the answer items, which are counted, joined into "|"
 * strings, sorted by itemidx and given progress percentages relative to the most answered item.
 * The two static maps give color resource ids by item number.
 */
package com.zalleria.powwow.android.poll;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.util.Utils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Poll implements Serializable  {
	private static final long serialVersionUID = 943769539767781924L;
	/**
	 * Sorts by ascending itemidx.
	 */
	private static final Comparator<PollAnswerItem> itemIndexComparator = new Comparator<PollAnswerItem>() {
		@Override
		public int compare(PollAnswerItem left, PollAnswerItem right) {
			return left.itemidx - right.itemidx;
		}
	};
	/**
	 * Item numbers 1 to 10 mapped to color resources.
	 */
	public static final Map<Integer, Integer> ITEM_COLORS0 = new HashMap<Integer, Integer>() {
	    private static final long serialVersionUID = 1L;
	    {
	        put(1, R.color.poll_item1);
	        put(2, R.color.poll_item2);
	        put(3, R.color.poll_item3);
	        put(4, R.color.poll_item4);
	        put(5, R.color.poll_item5);
	        put(6, R.color.poll_item6);
	        put(7, R.color.poll_item7);
	        put(8, R.color.poll_item8);
	        put(9, R.color.poll_item9);
	        put(10, R.color.poll_item10);
	    }
	};	

	/**
	 * Only item numbers 1 and 2 have entries here.
	 */
	public static final Map<Integer, Integer> ITEM_COLORS1 = new HashMap<Integer, Integer>() {
	    private static final long serialVersionUID = 1L;
	    {
	        put(1, R.color.poll_item2);
	        put(2, R.color.poll_item3);	        
	    }
	};	
	
	public String svctype = "0";
	public String polltype = "0";
	
	public String pollno = "";
	public String polluserno;	
	public String title; 
	public String category;
	public String startdatetime;
	public String enddatetime;
	public String guesttype;	
	public String description; 
	public String email; 
	public String telno;
	public String pollkey;
	public String updatetime;
	public String ipaddr;
	public String userkey; 
	public String usernm;	
	public String pollgroupno;
	
	public int answerusercnt;
	public int answertotalcnt;
	public int allowcnt;
	
	public List<PollAnswerItem> itemlist; 
	public HashMap<String, List<PollAnswerItem>> itemlistMap = new HashMap<String, List<PollAnswerItem>>();		
	
	public int totalUserCount = 0;
	public int maxAnswerUserCount = 0;
	
	public Poll() {
		super();
		this.pollgroupno = "0";
		this.guesttype = "0"; 
		this.userkey ="YOUR_USER_KEY"; 
		this.pollkey = "YOUR_POLL_KEY";
		this.usernm = "test";	
	}

	/**
	 * itemlist must be set, or this throws NullPointerException.
	 */
	public int getSelectedItemCount() {
		int cnt = 0;
		for (int i=0; i < this.itemlist.size(); i++) { 
			if (itemlist.get(i).isSelected)
				cnt++;
		}
		return cnt;
	}
	
	/**
	 * Built once per polltype and cached: type "0" gets ten items numbered 1 to 10 with the fourth
	 * (itemidx 4) selected, type "1" gets two items with the first selected, and any other type
	 * gets an empty list.
	 */
	public List<PollAnswerItem> getTempItemList() {
		List<PollAnswerItem> list = itemlistMap.get(polltype);
		if (list == null) {
			list = new ArrayList<PollAnswerItem>();	
			this.itemlistMap.put(polltype, list);
			if (polltype.equals("0")) {
				 for (int i = 1; i <= 10; i++) 
					 list.add(new PollAnswerItem("","","", i, "",0,"", String.valueOf(i)));
				list.get(3).isSelected = true;
			} else if (polltype.equals("1")) {
				list.add(new PollAnswerItem("","","", 1, "",0,"", "O/X" ));
				list.add(new PollAnswerItem("","","", 2, "",0,"", Utils.getString(R.string.agree_disagree)));
				list.get(0).isSelected = true;
			}
		}
		return list;
	}	
	
	/**
	 * Joins the item names with "|", for example "A|B|C"; an empty list gives "".
	 */
	public String getItems() {
		String r = "";
		for (int i=0; i< this.itemlist.size(); i++) {
			if( i < this.itemlist.size()-1)
				r += this.itemlist.get(i).itemnm + "|";
			else
				r += this.itemlist.get(i).itemnm;
		}
		return r;
	}	
	
	/**
	 * Returns the itemidx of the first selected template item, or 0 if none is selected;
	 * getTempItemList must have run for the current polltype, or the lookup gives null.
	 */
	public int getTempItemCount() {
		List<PollAnswerItem> list = itemlistMap.get(polltype);
		for (int i=0; i < list.size(); i++) {
			if( list.get(i).isSelected )
				return list.get(i).itemidx;
		}
		return 0;
	}
	
	public String getTempItemText() {
		List<PollAnswerItem> list = itemlistMap.get(polltype);
		for (int i=0; i < list.size(); i++) {
			if( list.get(i).isSelected )
				return list.get(i).itemnm;
		}
		return "";
	}	
	
	/**
	 * Joins pollitemno of the selected items with "|", or gives "" if none is selected.
	 */
	public String getSelectedItems() {
		String r = "";
		for (int i=0; i < this.itemlist.size(); i++) {
			if (itemlist.get(i).isSelected) {
				if( r.equals("") ) 
					r = this.itemlist.get(i).pollitemno; 
				else
					r += "|"+this.itemlist.get(i).pollitemno;
			}
		}
		return r;
	}
	
	public void sort() {
		Collections.sort(itemlist, itemIndexComparator);
	}

	/**
	 * Example: answer counts 3 and 6 give a maximum of 6 and progress 50 and 100; items with zero
	 * answers keep their previous progress.
	 */
	public void setProgress() {
		for (PollAnswerItem item : itemlist) {
			this.maxAnswerUserCount = ( item.answercnt > this.maxAnswerUserCount ) ? item.answercnt : this.maxAnswerUserCount; 
		}
		for (PollAnswerItem item : itemlist) {
			if ( item.answercnt > 0) 
				item.progress = (int)((float)item.answercnt / (float)this.maxAnswerUserCount * 100);
		}
	}
	
	/**
	 * An empty string gives the poll_time text plus the current time as HH:mm; a null string
	 * throws inside the try, is printed, and leaves the title unchanged.
	 */
	public void setTitle(String s) {
		try {
			if (s.length() == 0) {
				Date now = Wenote.getNow();
				DateFormat df = new SimpleDateFormat("HH:mm");
				this.title = Utils.getString(R.string.poll_time) + " " + df.format(now);
			} else {
				this.title = s;
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

}
