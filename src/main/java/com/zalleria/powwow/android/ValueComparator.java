package com.zalleria.powwow.android;

import com.zalleria.powwow.android.models.DataTask;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map keys by a field of the DataTask each key maps to: 0 by date, 1 by title, 2 by name.
 * Any other sortField compares "" with "", so pairs are ordered by key alone.
 */
public class ValueComparator implements Comparator {
	Map values;
	int sortField;
	
	public ValueComparator(Map values, int sortField){
		this.values = values;
		this.sortField = sortField;
	}   
		
	public int compare(Object a, Object b) {
		DataTask ma = (DataTask) values.get(a);
		DataTask mb = (DataTask) values.get(b);

		String ta = "";
		String tb = "";
		if(sortField == 0){
			ta = ma.task_date;
			tb = mb.task_date;
		}
		else if(sortField == 1){
			ta = ma.task_title;
			tb = mb.task_title;
		}
		else if(sortField == 2){
			ta = ma.task_name;
			tb = mb.task_name;
		}
		    
	    // descending order; equal field values are ordered by key
	    if (tb.compareTo(ta) < 0){
	      return -1;
	    } else if (tb.compareTo(ta) > 0){
	      return 1;
	    } else if (a == b || (a != null && a.equals(b))){
	      return 0;
	    } else {
	      return String.valueOf(a).compareTo(String.valueOf(b));
	    }
	}
}
